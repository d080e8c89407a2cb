package cn.com.talrevex.kjy.base.customweb.util;

import io.netty.handler.codec.http.FullHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.Nullable;

public class UrlHelper {

    private UrlHelper() {
    }

    /**
     * 请求地址转为去掉 . 和 .. 的 URI, getPath() 和 getQuery() 是解码后的; 解析不了时返回 null
     */
    @Nullable
    public static URI decodeAndCleanUriString(FullHttpRequest fullHttpRequest) {
        try {
            return new URI(fullHttpRequest.uri()).normalize();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
