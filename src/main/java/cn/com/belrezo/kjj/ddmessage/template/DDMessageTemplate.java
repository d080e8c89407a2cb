/*
 * Declares the sending operations: one posts to any robot URL, and the shortcuts post to the
 * warning group, the test group or the OA URL. DDMessageTempateImpl implements it.
 */
package cn.com.belrezo.kjj.ddmessage.template;

import cn.com.belrezo.kjj.ddmessage.template.bean.DDMessageContent;

public interface DDMessageTemplate {


    /**
     *
     * @param baseUrl 钉钉机器人url
     * @param ddMessageContent
     */
    void sendMessage(String baseUrl,DDMessageContent ddMessageContent);

    void sendMessage2LiveWarnGroup(DDMessageContent ddMessageContent);

    void sendMessageCesWarnGroup(DDMessageContent ddMessageContent);

    void sendMessage2LiveWarn(DDMessageContent ddMessageContent);

    void sendMessageCesWarn(DDMessageContent ddMessageContent);

    void sendMessageOaWarn(DDMessageContent ddMessageContent);

}
