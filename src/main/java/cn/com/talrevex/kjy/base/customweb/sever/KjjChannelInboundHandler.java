/*
 * Netty inbound handler that serves each fully aggregated HTTP request. It wraps the request in a
 * KjjHttpRequest and KjjHttpResponse pair and links the two. A request without a usable URI gets a
 * 400; any other request goes to the shared DispatcherHandler, and anything it throws goes to the
 * ExceptionChain. Afterwards a synchronous request whose response is still open gets a 503
 * fallback, and the total time is recorded under the TOTAL key.
 */
package cn.com.talrevex.kjy.base.customweb.sever;

import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionChain;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Objects;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class KjjChannelInboundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(KjjChannelInboundHandler.class);

    /**
     * Both collaborators are shared by every request read through this handler instance.
     */
    private final DispatcherHandler dispatcherHandler;
    private final ExceptionChain exceptionChain;

    public KjjChannelInboundHandler(DispatcherHandler dispatcherHandler, ExceptionChain exceptionChain) {
        this.dispatcherHandler = dispatcherHandler;
        this.exceptionChain = exceptionChain;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest httpRequest) throws Exception {
        doReader(ctx, httpRequest);
    }

    private void doReader(ChannelHandlerContext ctx, FullHttpRequest httpRequest) {
        // The clock starts before the request is parsed, so the TOTAL time includes building the
        // wrappers.
        StopWatch stopWatch = StopWatchUtil.getAndStart();
        KjjHttpRequest request = new KjjHttpRequest(ctx, httpRequest);
        KjjHttpResponse response = new KjjHttpResponse(ctx, httpRequest);
        // The request keeps this response so that startAsync can pair the two in the KjjContext it
        // returns.
        request.setResponse(response);
        // The URI is null when the raw request URI could not be decoded into a URI. This path
        // returns before the try block, so neither the fallback nor the timing in finally runs for
        // it.
        if (Objects.isNull(request.getUri())) {
            response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
            response.setStatus(HttpResponseStatus.BAD_REQUEST);
            response.write("400 BAD REQUEST");
            response.flushAndClose();
            return;
        }
        try {
            this.dispatcherHandler.handler(request, response);
        } catch (Throwable e) {
            this.exceptionChain.handlerException(request, response, e);
        } finally {
            try {
                // A handler that called startAsync has set sync to false and owns closing the
                // response itself. A synchronous request must have closed its response by now, or
                // it is answered with 503 "NO RESPONSE".
                if (request.isSync() && !response.isClosed()) {
                    log.error("request where uri = {} is not closed right!", httpRequest.uri());
                    response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
                    response.setStatus(HttpResponseStatus.SERVICE_UNAVAILABLE);
                    response.write("NO RESPONSE");
                    response.flushAndClose();
                }
            } catch (Exception e) {
                log.error("request disaster tolerance has error! this must be joker!", e);
            }
            StopWatchUtil.stop(StopWatchUtil.Key.TOTAL, request, stopWatch);
        }
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    /**
     * Logs the channel and the cause, then closes the connection, which drops any response not yet
     * written.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("channel has exception = {}", ctx.channel(), cause);
        ctx.close();
    }
}
