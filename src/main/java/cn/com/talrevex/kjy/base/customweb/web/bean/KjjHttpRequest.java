/*
 * Request wrapper that derives most of its data once, in the constructor, from a Netty
 * FullHttpRequest and its channel context. The constructor builds a cleaned URI, splits its query
 * into a multi-value parameter map, copies the body bytes, decodes cookies and captures the peer
 * socket address. Content type and client IP are resolved lazily on first use and then cached in
 * fields. The sync flag starts true; startAsync clears it, and the connection handler reads it to
 * decide whether to force a fallback response. The attribute map carries per-request values
 * between handlers.
 */
package cn.com.talrevex.kjy.base.customweb.web.bean;

import cn.com.talrevex.kjy.base.customweb.util.UrlHelper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriUtils;

@SuppressWarnings("ALL")
public class KjjHttpRequest {

    private static final Logger log = LoggerFactory.getLogger(KjjHttpRequest.class);
    private static final String UNKNOWN = "unknown";

    private final FullHttpRequest fullHttpRequest;

    private final URI uri;

    /**
     * Keeps insertion order and repeated keys. getParameter returns only the first value of a key.
     */
    private final MultiValueMap<String, String> paramMap = new LinkedMultiValueMap<>();

    /**
     * Stays null when the request has no readable body.
     */
    private byte[] requestBody;

    private ContentType contentType;

    private MediaType mediaType;

    private boolean sync = true;

    private KjjHttpResponse response;

    private final ChannelHandlerContext context;

    private InetSocketAddress remoteAddress;

    private List<Cookie> cookies;

    private final Map<String, Object> attribute = new HashMap<>();

    /**
     * Cache for getIpAddr. A null or blank value is resolved again on the next call.
     */
    private String remoteIp;

    public KjjHttpRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
        this.context = ctx;
        this.fullHttpRequest = fullHttpRequest;
        // The URI must be assigned first, because readyUri reads the field.
        this.uri = getUri(fullHttpRequest);
        readyUri();
        // Reading the body advances the ByteBuf reader index, so content() returns a buffer with
        // no readable bytes afterwards.
        readyBody();
        readyCookie();
        readyRemoteAddress();
    }

    private void readyCookie() {
        // parse request Cookies
        String cookieString = getHeader(HttpHeaderNames.COOKIE.toString());
        if (StringUtils.isBlank(cookieString)) {
            cookies = Collections.emptyList();
            return;
        }
        // STRICT decoding returns every cookie in the header as a list, so a name sent twice
        // appears twice.
        cookies = ServerCookieDecoder.STRICT.decodeAll(cookieString);
    }


    private void readyRemoteAddress() {
        SocketAddress socketAddress = context.channel().remoteAddress();
        // For any other kind of address, remoteAddress stays null and getIpAddr then depends on
        // headers alone.
        if (socketAddress instanceof InetSocketAddress) {
            this.remoteAddress = (InetSocketAddress) socketAddress;
        }
    }

    private void readyUri() {
        if (Objects.nonNull(uri)) {
            // The raw query is split first and decoded per piece, so an encoded "%26" or "%3D"
            // inside a value does not act as a separator.
            extractUrlParams(uri.getRawQuery());
        }
    }

    public HttpMethod method() {
        return fullHttpRequest.method();
    }

    public HttpHeaders headers() {
        return fullHttpRequest.headers();
    }

    public ByteBuf content() {
        return fullHttpRequest.content();
    }

    public String uri() {
        return fullHttpRequest.uri();
    }

    /**
     * Splits the query on '&' and on the first '=' of each pair. For "a=1&b=x%3Dy&a=2&flag" this
     * yields a=[1,2], b=[x=y] and flag=[""].
     */
    private void extractUrlParams(String paramsStr) {
        if (StringUtils.isBlank(paramsStr)) {
            return;
        }
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int pos = 0;
        for (char aChar : paramsStr.toCharArray()) {
            // Only the first '=' switches to the value; "k=a=b" gives key k with value "a=b".
            if (aChar == '=' && pos == 0) {
                pos = 1;
            } else if (aChar == '&') {
                pos = 0;
                addParameter(key.toString(), value.toString());
                key.delete(0, key.length());
                value.delete(0, value.length());
            } else {
                if (pos == 0) {
                    key.append(aChar);
                } else {
                    value.append(aChar);
                }
            }
        }
        // The last pair has no trailing '&', so it is committed here.
        addParameter(key.toString(), value.toString());
    }

    private void readyBody() {
        ByteBuf content = fullHttpRequest.content();
        if (content.isReadable()) {
            requestBody = new byte[content.readableBytes()];
            content.readBytes(requestBody);
        }
    }

    private void addParameter(String key, String value) {
        // Blank keys such as those from "&&" or "=x" are dropped. UriUtils.decode throws
        // IllegalArgumentException for a malformed escape such as "%zz", which propagates out of
        // the constructor.
        if(StringUtils.isNotBlank(key)){
            paramMap.add(UriUtils.decode(key, StandardCharsets.UTF_8), UriUtils.decode(value, StandardCharsets.UTF_8));
        }
    }


    @Nullable
    private URI getUri(FullHttpRequest fullHttpRequest) {
        return UrlHelper.decodeAndCleanUriString(fullHttpRequest);
    }

    public ContentType getContentType() {
        // Returns null when no Content-Type header is sent. A value set through setContentType is
        // returned as-is without parsing the header.
        if (Objects.nonNull(contentType) || !headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
            return contentType;
        }
        return contentType = ContentType.parse(headers().get(HttpHeaderNames.CONTENT_TYPE));
    }

    public MediaType getMediaType() {
        if (Objects.nonNull(mediaType) || !headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
            return mediaType;
        }
        return mediaType = MediaType.parseMediaType(headers().get(HttpHeaderNames.CONTENT_TYPE));
    }

    /**
     * Clearing sync tells the connection handler not to force a 503 when dispatch returns; the
     * caller must then finish the response through the returned context. The response must already
     * be set, or the context receives null.
     */
    public KjjContext startAsync() {
        this.sync = false;
        return new KjjContext(this, response);
    }

    public String getRequestURI() {
        // An empty path stands in for a URI that could not be built.
        if (Objects.isNull(uri)) {
            return "";
        }
        return uri.getPath();
    }

    public String getMethod() {
        return fullHttpRequest.method().name();
    }

    public String getQueryString() {
        return uri.getQuery();
    }

    public String getHeader(String key) {
        return headers().get(key);
    }

    public String getIpAddr() {
        if(StringUtils.isBlank(remoteIp)){
            remoteIp = getIpAddrInternal();
        }
        return remoteIp;
    }

    private String getIpAddrInternal(){
        // A forwarding header value takes precedence over the socket peer.
        String ipAddrFromHeader = getIpAddrFromHeader();
        if (StringUtils.isNotBlank(ipAddrFromHeader)) {
            return ipAddrFromHeader;
        }
        if(Objects.isNull(remoteAddress)){
            return null;
        }
        // Returns only the literal address, without the port.
        return remoteAddress.getAddress().getHostAddress();
    }

    public void addAttribute(String name, Object object){
        attribute.put(name, object);
    }

    public String getParameter(String parameterName){
        return paramMap.getFirst(parameterName);
    }

    public Object getAttribute(String key) {
        return attribute.get(key);
    }

    @Override
    public String toString() {
        return "KjjHttpRequest{" +
                ", uri=" + uri +
                ", paramMap=" + paramMap +
                ", contentType=" + contentType +
                ", mediaType=" + mediaType +
                ", sync=" + sync +
                ", remoteAddress=" + getIpAddr() +
                ", cookies=" + cookies +
                ", attribute=" + attribute +
                '}';
    }

    public String getIpAddrFromHeader(){
        String ip = headers().get("x-forwarded-for");
        if (ip != null && ip.trim().length()>0) {
            String[] ips = ip.trim().split(",");
            if (ips.length > 0) {
                ip = ips[0].trim();
            }
        }
        // Each later header is consulted only while the value is still null, empty or "unknown" in
        // any case.
        if (isInvalidIp(ip)) {
            ip = headers().get("X-Real-IP");
        }
        if (isInvalidIp(ip)) {
            ip = headers().get("Proxy-Client-IP");
        }
        if (isInvalidIp(ip)) {
            ip = headers().get("WL-Proxy-Client-IP");
        }
        if (isInvalidIp(ip)) {
            ip = headers().get("Cdn-Src-Ip");
        }
        // An IPv6 value beginning with 0:0:0:0, such as 0:0:0:0:0:0:0:1, is reported as 127.0.0.1.
        // This applies only to header values, not the socket address.
        if (ip != null && ip.startsWith("0:0:0:0")) {
            ip = "127.0.0.1";
        }
        return ip;
    }

    private static boolean isInvalidIp(String ip) {
        return ip == null || ip.length() == 0 || UNKNOWN.equalsIgnoreCase(ip);
    }

    public FullHttpRequest getFullHttpRequest() {
        return this.fullHttpRequest;
    }

    public URI getUri() {
        return this.uri;
    }

    public MultiValueMap<String, String> getParamMap() {
        return this.paramMap;
    }

    public byte[] getRequestBody() {
        return this.requestBody;
    }

    public boolean isSync() {
        return this.sync;
    }

    public KjjHttpResponse getResponse() {
        return this.response;
    }

    public ChannelHandlerContext getContext() {
        return this.context;
    }

    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    public List<Cookie> getCookies() {
        return this.cookies;
    }

    /**
     * Returns the live map, so changes made by callers are seen by getAttribute.
     */
    public Map<String, Object> getAttribute() {
        return this.attribute;
    }

    public String getRemoteIp() {
        return this.remoteIp;
    }

    public void setRequestBody(byte[] requestBody) {
        this.requestBody = requestBody;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setResponse(KjjHttpResponse response) {
        this.response = response;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }
}
