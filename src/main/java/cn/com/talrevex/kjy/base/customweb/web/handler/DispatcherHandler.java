package cn.com.talrevex.kjy.base.customweb.web.handler;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 把请求分发到容器里 Controller 的 @RequestMapping 方法
 */
public class DispatcherHandler {

    private static final Logger log = LoggerFactory.getLogger(DispatcherHandler.class);

    private final List<Mapping> mappings = new ArrayList<>();

    public DispatcherHandler(ApplicationContext applicationContext) {
        for (Object controller : applicationContext.getBeansWithAnnotation(Controller.class).values()) {
            ReflectionUtils.doWithMethods(AopUtils.getTargetClass(controller), method -> {
                RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
                if (requestMapping != null) {
                    for (String path : requestMapping.path()) {
                        mappings.add(new Mapping(path, requestMapping, controller, method));
                        log.info("mapped {} {} to {}", Arrays.toString(requestMapping.method()), path, method);
                    }
                }
            }, ReflectionUtils.USER_DECLARED_METHODS);
        }
    }

    public void handler(KjjHttpRequest request, KjjHttpResponse response) throws Throwable {
        for (Mapping mapping : mappings) {
            if (mapping.matches(request)) {
                Object[] args = Arrays.stream(mapping.method.getParameterTypes())
                        .map(type -> type.isInstance(request) ? request : type.isInstance(response) ? response : null)
                        .toArray();
                ReflectionUtils.makeAccessible(mapping.method);
                try {
                    mapping.method.invoke(mapping.controller, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                return;
            }
        }
        response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
        response.setStatus(HttpResponseStatus.NOT_FOUND);
        response.write("404 NOT FOUND");
        response.flushAndClose();
    }

    private static class Mapping {

        private final String path;

        private final RequestMapping requestMapping;

        private final Object controller;

        private final Method method;

        Mapping(String path, RequestMapping requestMapping, Object controller, Method method) {
            this.path = path;
            this.requestMapping = requestMapping;
            this.controller = controller;
            this.method = method;
        }

        boolean matches(KjjHttpRequest request) {
            return path.equals(request.getRequestURI()) && (requestMapping.method().length == 0
                    || Arrays.stream(requestMapping.method()).anyMatch(m -> m.name().equals(request.getMethod())));
        }
    }
}
