/*
 * Sends HTTP GET and POST requests through one of two injected Apache clients, chosen by a boolean
 * that selects the client marked for inside-network access. The map-based get and post build a
 * request with fixed timeouts and hand it to doSendRequest. doSendRequest collects the status, the
 * UTF-8 body on success and all headers into an HttpResult. The streaming get instead passes the
 * body stream to a caller-supplied function and returns that function's result, or null on error.
 * Exceptions raised while executing requests are logged and not rethrown.
 */
package cn.com.talrevex.kjy.base.api.utils;

import cn.com.talrevex.kjy.base.api.constant.DefaultConstant;
import cn.com.talrevex.wolf.utils.UrlUtils2;
import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 基于apache组件的HTTP工具类
 */
@Component
public class HttpClientUtil {


    private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

    @CanAccessInsideNetwork
    @Resource
    private CloseableHttpClient insideNetWorkHttpClient;

    @Resource
    private CloseableHttpClient httpClient;

    /**
     * get请求
     *
     * @param url
     * @param params
     * @param inside
     * @return HttpResult
     */
    public HttpResult get(String url, Map<String, String> params, boolean inside) {
        // Params are appended only when the map is non-empty; a null or empty map leaves the URL
        // unchanged.
        if (MapUtils.isNotEmpty(params)) {
            url = UrlUtils2.appendParams(url, params);
        }
        log.info("发送get请求 URL= {}", url);
        HttpGet httpGet = new HttpGet(url);
        // Timeouts are in milliseconds: 6000 waiting for data, 1000 to obtain a connection from
        // the pool, and 2000 to connect.
        httpGet.setConfig(RequestConfig.custom().setSocketTimeout(6000)
                .setConnectionRequestTimeout(1000)
                .setConnectTimeout(2000).build());
        return doSendRequest(inside,httpGet);
    }


    /**
     * 获取文本流
     *
     * @param url
     * @param headers
     * @param inside
     * @param function
     * @param <R>
     * @return
     */
    public <R> R get(String url, Map<String, String> headers, boolean inside,
                     Function<InputStream, R> function) {
        HttpGet httpGet = new HttpGet(url);
        if (MapUtils.isNotEmpty(headers)) {
            // setHeader replaces any earlier value with the same name, so each header name is sent
            // once.
            headers.forEach(httpGet::setHeader);
        }
        httpGet.setConfig(RequestConfig.custom().setSocketTimeout(6000)
                .setConnectionRequestTimeout(1000)
                .setConnectTimeout(2000).build());
        CloseableHttpClient httpClient = getHttpClient(inside);
        // try-with-resources closes the response on return. The function must therefore finish
        // reading the stream inside apply, because a stream kept for later use will already be
        // closed.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status of 300 or more, redirects included, returns null without reading the
            // body.
            if (statusCode >= 300) {
                log.error("http request error! code ={}", statusCode);
                return null;
            } else {
                HttpEntity entity = response.getEntity();
                // An exception thrown by the function is caught below, so it also returns null.
                return function.apply(entity.getContent());
            }
        } catch (Exception e) {
            log.error("http request has exception! ", e);
        }
        return null;
    }

    /**
     * post请求
     *
     * @param url
     * @param requestBody
     * @param inside
     * @return HttpResult
     */
    public HttpResult post(String url, String requestBody, boolean inside) {
        // The full request body is written to the info log.
        log.info("发送post请求 URL= {} params = {}", url, requestBody);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(RequestConfig.custom().setSocketTimeout(6000)
                .setConnectionRequestTimeout(1000)
                .setConnectTimeout(2000).build());
        // The body is encoded as UTF-8 and sent as application/json, and the Content-Encoding
        // header is set to utf-8.
        StringEntity stringEntity = new StringEntity(requestBody, DefaultConstant.UTF_8);
        stringEntity.setContentEncoding(DefaultConstant.UTF_8);
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        return doSendRequest(inside,httpPost);

    }


    /**
     * 发送请求
     *
     * @param canVisitLocalNetwork
     * @param request
     * @return
     */
    private HttpResult doSendRequest(boolean canVisitLocalNetwork, HttpRequestBase request) {
        CloseableHttpClient httpClient = getHttpClient(canVisitLocalNetwork);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpResult result = new HttpResult(statusCode);
            // For a status of 300 or more the content stays unset, but the status and headers are
            // still filled in.
            if (statusCode < 300) {
                result.setContent(IOUtils.toString(response.getEntity().getContent(), DefaultConstant.UTF_8));
            }
            Map<String, List<String>> headers = getHeadersFromResponse(response);
            result.setResponseHeaders(headers);
            return result;
        } catch (Exception e) {
            log.error(" httpclient 发送请求时异常 ：", e);
            // Any failure, including timeouts and errors while reading the body, returns
            // HttpResult.fail() instead of throwing.
            return HttpResult.fail();
        }
    }

    /**
     * 获取httpclient
     *
     * @param canVisitLocalNetwork
     * @return
     */
    private CloseableHttpClient getHttpClient(boolean canVisitLocalNetwork) {
        // true returns the inside-network client and false returns the plain httpClient.
        return canVisitLocalNetwork ? insideNetWorkHttpClient : httpClient;
    }

    /**
     * 获取header信息
     *
     * @param response
     * @return
     */
    private Map<String, List<String>> getHeadersFromResponse(CloseableHttpResponse response) {
        Header[] allHeaders = response.getAllHeaders();
        // Keys are header names exactly as received, so names that differ only in letter case get
        // separate keys. Example: two Set-Cookie headers a and b give Set-Cookie -> [a, b].
        return Stream.of(allHeaders).collect(
                Collectors.toMap(NameValuePair::getName, h -> {
                    List<String> list = new ArrayList<>();
                    list.add(h.getValue());
                    return list;
                }, (left, right) -> {
                    left.addAll(right);
                    return left;
                }));
    }


}
