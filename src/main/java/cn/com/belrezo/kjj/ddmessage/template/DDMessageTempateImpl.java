/*
 * Sends text messages to DingTalk robot webhooks. Each shortcut method picks one configured URL
 * and delegates to sendMessage. sendMessage builds the JSON body, posts it through the
 * outside-network client and checks errcode in the reply. The URLs and the HTTP helper are filled
 * through Lombok setters by the bean definition registered at startup.
 */
package cn.com.belrezo.kjj.ddmessage.template;

import cn.com.talrevex.kjy.base.api.utils.HttpClientUtil;
import cn.com.talrevex.kjy.base.api.utils.HttpResult;
import cn.com.belrezo.kjj.ddmessage.template.bean.DDMessageContent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class DDMessageTempateImpl implements DDMessageTemplate{

    private static final Logger log = LoggerFactory.getLogger(DDMessageTempateImpl.class);

    private HttpClientUtil httpClientUtil;

    private String liveWarnGroup;

    private String liveWarnCes;

    private String oaWarnUrl;

    @Override
    public void sendMessage(String url, DDMessageContent ddMessageContent) {

        Map<String,Object> param = new HashMap<>();
        param.put("msgtype","text");
        Map<String,String> text = new HashMap<>();
        // The message text is whatever DDMessageContent's toString renders.
        text.put("content", ddMessageContent.toString());
        param.put("text", text);

        Map<String,Object> at = new HashMap<>();
        // atMobiles is sent only when at least one phone is listed; isAtAll is always sent.
        if(CollectionUtils.isNotEmpty(ddMessageContent.getAtUserPhone())){
            at.put("atMobiles", ddMessageContent.getAtUserPhone());
        }
        at.put("isAtAll", ddMessageContent.getAtAll());
        param.put("at", at);

        // false selects the outside-network client; the timeouts and the JSON content type come
        // from HttpClientUtil.post.
        HttpResult result = httpClientUtil.post(url, JSON.toJSONString(param),false);

        // HttpClientUtil sets no content for a status of 300 or more. fastjson returns null for
        // null input, and the check below counts that as a failure.
        JSONObject responseBody = JSON.parseObject(result.getContent());
        // A failed request or a missing or nonzero errcode is only logged; the caller is not told the
        // send failed.
        if (responseBody == null || !Integer.valueOf(0).equals(responseBody.getInteger("errcode"))) {
            log.error("send ding ding message error ! message = {}, result={}", ddMessageContent, result);
        }
    }

    /**
     * sendMessage2LiveWarnGroup and sendMessage2LiveWarn both post to liveWarnGroup.
     */
    @Override
    public void sendMessage2LiveWarnGroup(DDMessageContent ddMessageContent) {
        sendMessage(liveWarnGroup, ddMessageContent);
    }

    /**
     * sendMessageCesWarnGroup and sendMessageCesWarn both post to liveWarnCes.
     */
    @Override
    public void sendMessageCesWarnGroup(DDMessageContent ddMessageContent) {
        sendMessage(liveWarnCes, ddMessageContent);
    }

    @Override
    public void sendMessage2LiveWarn(DDMessageContent ddMessageContent) {
        sendMessage(liveWarnGroup, ddMessageContent);
    }

    @Override
    public void sendMessageCesWarn(DDMessageContent ddMessageContent) {
        sendMessage(liveWarnCes, ddMessageContent);
    }

    @Override
    public void sendMessageOaWarn(DDMessageContent ddMessageContent) {
        // oaWarnUrl comes from live.warn.oa.
        sendMessage(oaWarnUrl, ddMessageContent);
    }
}
