/*
 * Holds the parts of a notification message and renders them as text, one "label：value" line each.
 * The environment label is fixed once when the class loads, from Spring environment checks.
 * Callers fill fields through the Lombok setters or through addParam and addPhone, then call
 * toString to get the body. The phone list and the atAll flag are carried but never written into
 * the text.
 */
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

/**
 * @description: 钉钉消息内容
 **/
@Data
public class DDMessageContent implements Serializable {
    private static final long serialVersionUID = 4584970073263033019L;

    private static String evn;
    static {
        // The checks run in order and each match overwrites evn, so if several are true the last
        // one wins; if none match, evn stays null and the text shows "环境：null".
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
     * 功能
     */
    private String function;

    /**
     * 详情
     */
    private String detailMessage;

    /**
     * 其它信息
     */
    private Map<String,String> otherMessage = new HashMap<>();

    /**
     * at的用户号码
     */
    private List<String> atUserPhone = new ArrayList<>();

    /**
     * 是否@所有人
     */
    private Boolean atAll;
    /**
     * A repeated name replaces its earlier value, since otherMessage is a HashMap.
     */
    public void addParam(String name,String value){
        otherMessage.put(name,value);
    }

    public void addPhone(String phone){
        atUserPhone.add(phone);
    }

    @Override
    public String toString() {

        StringBuilder message = new StringBuilder();
        message.append("环境：" + evn + "\n");
        message.append("系统：" + system + "\n");
        if (StringUtils.isNotBlank(module)){
            message.append("模块：" + module + "\n");
        }
        if (StringUtils.isNotBlank(function)){
            message.append("功能：" + function + "\n");
        }
        if (StringUtils.isNotBlank(detailMessage)) {
            message.append("详情：" + detailMessage + "\n");
        }
        if (MapUtils.isNotEmpty(otherMessage)) {
            // HashMap iteration has no fixed order, so these extra lines may come out in any order
            // after the detail line.
            for (Map.Entry<String, String> param : otherMessage.entrySet()) {
                message.append(param.getKey() + "：" + param.getValue() + "\n");
            }
        }

        return message.toString();
    }

    
}
