package cn.com.talrevex.wolf.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the URL helper of an outside library that no registry serves: only the member
 * this project calls.
 */
public final class UrlUtils2 {

    private UrlUtils2() {
    }

    /**
     * Appends the params to the url as a URL-encoded query (a space as %20), after '&' when the url
     * already has a query and after '?' otherwise.
     */
    public static String appendParams(String url, Map<String, String> params) {
        String query = params.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
