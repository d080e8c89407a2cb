package cn.com.belrezo.kjj.ddmessage.template.bean;

import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class DDMessageContent implements Serializable {
    private static final long serialVersionUID = 4584970073263033019L;

    /**
     * Set once at class load. The checks run in order, so if several match the last one wins. If
     * none match it stays null and prints as "null".
     */
    private static String evn;

    static {
        if (SpringEnvironmentUtils.isProdEnv()) {
            evn = "线上环境";
        }
        if (SpringEnvironmentUtils.isDevEnv()) {
            evn = "开发环境";
        }
        if (SpringEnvironmentUtils.isTestEnv()) {
            evn = "测试环境";
        }
        if (SpringEnvironmentUtils.isPreEnv()) {
            evn = "预发环境";
        }
    }

    /**
     * 系统
     */
    private String system = "kjy-liveweb";

    /**
     * 模块
     */
    private String module;

    /**
     * 方法
     */
    private String function;

    /**
     * 详细消息
     */
    private String detailMessage;

    /**
     * 其他信息
     */
    private Map<String, String> otherMessage = new HashMap<>();

    /**
     * @指定用户
     */
    private List<String> atUserPhone = new ArrayList<>();

    /**
     * 是否@所有用户
     */
    private Boolean atAll;

    public void addParam(String name, String value) {
        otherMessage.put(name, value);
    }

    /**
     * Any phone added here also makes sendMessage include the atAll flag.
     */
    public void addPhone(String phone) {
        atUserPhone.add(phone);
    }

    /**
     * Environment and system lines always appear; blank module, function and detail are skipped.
     * otherMessage is a HashMap, so its lines need not follow insertion order. For example, module
     * "pay" with detail blank gives three lines.
     */
    @Override
    public String toString() {
        StringBuilder message = new StringBuilder();
        message.append("环境：").append(evn).append("\n");
        message.append("系统：").append(system).append("\n");
        if (StringUtils.isNotBlank(module)) {
            message.append("模块：").append(module).append("\n");
        }
        if (StringUtils.isNotBlank(function)) {
            message.append("功能：").append(function).append("\n");
        }
        if (StringUtils.isNotBlank(detailMessage)) {
            message.append("详情：").append(detailMessage).append("\n");
        }
        if (MapUtils.isNotEmpty(otherMessage)) {
            for (Map.Entry<String, String> param : otherMessage.entrySet()) {
                message.append(param.getKey()).append("：").append(param.getValue()).append("\n");
            }
        }
        return message.toString();
    }
}
