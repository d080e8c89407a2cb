package cn.com.belrezo.kjj.ddmessage.template;

import cn.com.belrezo.kjj.ddmessage.template.bean.DDMessageContent;

/**
 * Each method sends the same content to a different configured warning webhook.
 */
public interface DDMessageTemplate {
    void sendMessage2LiveWarn(DDMessageContent ddMessageContent);

    void sendMessageCesWarn(DDMessageContent ddMessageContent);

    void sendMessageOaWarn(DDMessageContent ddMessageContent);
}
