package cn.com.talrevex.kjy.base.api.utils;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * HTTP请求结果
 */
@Data
public class HttpResult {

    /**
     * 请求没有得到响应时的状态码
     */
    public static final int FAIL_STATUS = -1;

    private final int statusCode;

    /**
     * 响应体, 只在状态码小于300时读取
     */
    private String content;

    private Map<String, List<String>> responseHeaders;

    public static HttpResult fail() {
        return new HttpResult(FAIL_STATUS);
    }
}
