package cn.com.talrevex.kjy.base.customweb.web.handler.exception;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionChain {

    private static final Logger log = LoggerFactory.getLogger(ExceptionChain.class);

    public void handlerException(KjjHttpRequest request, KjjHttpResponse response, Throwable throwable) {
        log.error("request where uri = {} has exception!", request.uri(), throwable);
        if (!response.isClosed()) {
            response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            response.write("500 INTERNAL SERVER ERROR");
            response.flushAndClose();
        }
    }
}
