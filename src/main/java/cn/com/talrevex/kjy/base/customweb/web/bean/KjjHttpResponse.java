package cn.com.talrevex.kjy.base.customweb.web.bean;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

/**
 * 响应, 可以在其它线程(异步)里写回
 */
public class KjjHttpResponse {

    private final ChannelHandlerContext context;

    private final HttpVersion protocolVersion;

    private final StringBuilder body = new StringBuilder();

    private String contentType = MediaType.TEXT_PLAIN_VALUE;

    private HttpResponseStatus status = HttpResponseStatus.OK;

    private volatile boolean closed;

    public KjjHttpResponse(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
        this.context = ctx;
        this.protocolVersion = fullHttpRequest.protocolVersion();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = status;
    }

    public synchronized void write(String text) {
        body.append(text);
    }

    /**
     * 发送完整的响应后关闭连接, 再次调用不做任何事
     */
    public synchronized void flushAndClose() {
        if (closed) {
            return;
        }
        closed = true;
        FullHttpResponse response = new DefaultFullHttpResponse(protocolVersion, status,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType + "; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public boolean isClosed() {
        return closed;
    }
}
