package cn.com.belrezo.kjj.ddmessage.template;

import cn.com.talrevex.kjy.base.api.utils.HttpResult;
import cn.com.belrezo.kjj.ddmessage.template.bean.DDMessageContent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Data
public class DDMessageTemplateImpl implements DDMessageTemplate {

    private static final Logger log = LoggerFactory.getLogger(DDMessageTemplateImpl.class);

    @Resource
    private CloseableHttpClient httpClient;

    private String liveWarnUrl;

    private String testWarnUrl;

    private String oaWarnUrl;

    private void sendMessage(String url, DDMessageContent ddMessageContent) {
        Map<String, Object> param = new HashMap<>();
        // 消息类型
        param.put("msgtype", "text");
        // 消息内容
        Map<String, String> text = new HashMap<>();
        // The text body is the multi-line string built by DDMessageContent.toString().
        text.put("content", ddMessageContent.toString());
        param.put("text", text);
        // at 某用户
        Map<String, Object> at = new HashMap<>();
        // isAtAll goes out only when at least one phone is listed; with no phones only atMobiles
        // is sent.
        if (CollectionUtils.isNotEmpty(ddMessageContent.getAtUserPhone())) {
            at.put("isAtAll", ddMessageContent.getAtAll());
        }
        at.put("atMobiles", ddMessageContent.getAtUserPhone());
        param.put("at", at);
        HttpResult result = post(url, JSON.toJSONString(param));
        // A non-zero errcode is only logged; no failure reaches the caller.
        JSONObject responseBody = JSON.parseObject(result.getContent());
        if (responseBody.getInteger("errcode") != 0) {
            log.error("send ding ding message error ! message = {}, result={}", ddMessageContent, result);
        }
    }


    @Override
    public void sendMessage2LiveWarn(DDMessageContent ddMessageContent) {
        sendMessage(liveWarnUrl, ddMessageContent);
    }

    @Override
    public void sendMessageCesWarn(DDMessageContent ddMessageContent) {
        sendMessage(testWarnUrl, ddMessageContent);
    }

    @Override
    public void sendMessageOaWarn(DDMessageContent ddMessageContent) {
        sendMessage(oaWarnUrl, ddMessageContent);
    }

    private HttpResult post(String url, String requestBody) {
        log.info("发送post请求 params = {}", requestBody);

        HttpPost httpPost = new HttpPost(url);
        // Timeouts are in milliseconds: 1 s to lease a pooled connection, 2 s to connect, 6 s of
        // socket inactivity.
        final RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(6000).setConnectionRequestTimeout(1000).setConnectTimeout(2000).build();
        httpPost.setConfig(requestConfig);
        // 请求头和请求体
        StringEntity stringEntity = new StringEntity(requestBody, StandardCharsets.UTF_8);
        stringEntity.setContentEncoding(StandardCharsets.UTF_8.toString());
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return doSendRequest(httpPost);
    }

    private HttpResult doSendRequest(HttpRequestBase request) {
        // try-with-resources closes the response on every path, including early return and
        // exception.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpResult result = new HttpResult(statusCode);
            // The body is read only for statuses below 300; any other status returns a result
            // without content.
            if (statusCode < 300) {
                result.setContent(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
            }
            return result;
        } catch (Exception e) {
            log.error(" httpclient 发送请求时异常 ：", e);
        }
        return HttpResult.fail();
    }
}
