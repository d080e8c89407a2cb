package cn.com.talrevex.kjy.base.customweb.util;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class StopWatchUtil {

    private static final Logger log = LoggerFactory.getLogger(StopWatchUtil.class);

    private StopWatchUtil() {
    }

    public enum Key {
        TOTAL
    }

    public static StopWatch getAndStart() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        return stopWatch;
    }

    public static void stop(Key key, KjjHttpRequest request, StopWatch stopWatch) {
        stopWatch.stop();
        log.info("{} method = {} uri = {} cost = {}ms", key, request.getMethod(), request.uri(), stopWatch.getTotalTimeMillis());
    }
}
