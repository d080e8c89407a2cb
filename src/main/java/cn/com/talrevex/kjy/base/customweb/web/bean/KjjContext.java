package cn.com.talrevex.kjy.base.customweb.web.bean;

/**
 * 异步请求的上下文, 由 KjjHttpRequest.startAsync() 返回
 */
public class KjjContext {

    private final KjjHttpRequest request;

    private final KjjHttpResponse response;

    public KjjContext(KjjHttpRequest request, KjjHttpResponse response) {
        this.request = request;
        this.response = response;
    }

    public KjjHttpRequest getRequest() {
        return this.request;
    }

    public KjjHttpResponse getResponse() {
        return this.response;
    }
}
