package cn.com.talrevex.kjy.base.customweb.sever;

import cn.com.belrezo.kjj.ddmessage.template.DDMessageTemplate;
import cn.com.belrezo.kjj.ddmessage.template.bean.DDMessageContent;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjContext;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import io.netty.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import stub.dingtalk.RobotServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KjjWebServerTest {

    private static RobotServer robot;

    private static Channel server;

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        robot = new RobotServer(0);
        System.setProperty("live.warn.group", robot.getUrl() + "?access_token=web");
        System.setProperty("server.address", "127.0.0.1");
        System.setProperty("server.port", "0");
        server = KjjWebServer.start();
        base = "http://127.0.0.1:" + ((InetSocketAddress) server.localAddress()).getPort();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close().sync();
        robot.stop();
    }

    @Test
    void requestReachesTheMappedMethod() throws IOException {
        assertEquals("200 /echo|x y|hello|abc|203.0.113.9",
                call("POST", "/echo?name=x%20y", "hello", "Cookie", "sid=abc", "X-Forwarded-For", "203.0.113.9, 127.0.0.1"));
        assertEquals("200 /echo|null||null|127.0.0.1", call("POST", "/echo", ""));
        assertEquals("200 /echo|a&b=c||null|127.0.0.1", call("POST", "/echo?name=a%26b=c", ""));
    }

    @Test
    void noMappingForPathOrMethodGives404() throws IOException {
        assertEquals("404 404 NOT FOUND", call("GET", "/nothing", null));
        assertEquals("404 404 NOT FOUND", call("GET", "/echo", null));
    }

    @Test
    void errorsGive500And503And400() throws IOException {
        assertEquals("500 500 INTERNAL SERVER ERROR", call("GET", "/boom", null));
        assertEquals("503 NO RESPONSE", call("GET", "/silent", null));
        assertEquals("400 400 BAD REQUEST", call("GET", "/%zz", null));
    }

    @Test
    void asyncRequestIsAnsweredFromAnotherThread() throws IOException {
        assertEquals("200 async 7", call("GET", "/async?n=7", null));
    }

    @Test
    void warnRouteSendsToTheRobot() throws IOException {
        assertEquals("200 sent: disk full", call("GET", "/warn?msg=disk%20full", null));
        assertEquals("web", robot.getAccepted().get(0).getString("access_token"));
        assertEquals("环境：测试环境\n系统：kjy-liveweb\n模块：example\n详情：disk full\n",
                robot.getAccepted().get(0).getJSONObject("text").getString("content"));
    }

    /**
     * Status, a space and the body.
     */
    private static String call(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(5000);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * The test's own controller; its /warn route is the README's example.
     */
    @RestController
    public static class TestController {

        @Resource
        private DDMessageTemplate ddMessageTemplate;

        @PostMapping("/echo")
        public void echo(KjjHttpRequest request, KjjHttpResponse response) {
            response.write(request.getRequestURI() + "|" + request.getParameter("name") + "|"
                    + (request.getRequestBody() == null ? "" : new String(request.getRequestBody(), StandardCharsets.UTF_8))
                    + "|" + (request.getCookies().isEmpty() ? null : request.getCookies().get(0).value())
                    + "|" + request.getIpAddr());
            response.flushAndClose();
        }

        @GetMapping("/boom")
        public void boom() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/silent")
        public void silent(KjjHttpRequest request) {
        }

        @GetMapping("/async")
        public void async(KjjHttpRequest request) {
            KjjContext context = request.startAsync();
            new Thread(() -> {
                context.getResponse().write("async " + context.getRequest().getParameter("n"));
                context.getResponse().flushAndClose();
            }).start();
        }

        @GetMapping("/warn")
        public void warn(KjjHttpRequest request, KjjHttpResponse response) {
            DDMessageContent content = new DDMessageContent();
            content.setModule("example");
            content.setDetailMessage(request.getParameter("msg"));
            ddMessageTemplate.sendMessage2LiveWarnGroup(content);
            response.write("sent: " + request.getParameter("msg"));
            response.flushAndClose();
        }
    }
}
