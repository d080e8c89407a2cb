package stub.dingtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the DingTalk robot webhook, an outside server: listens on 127.0.0.1, takes
 * POST /robot/send?access_token=... with a text message, prints each message it accepts and
 * answers errcode 0; a missing token, another msgtype or a blank text gets a nonzero errcode.
 * Start: RobotServer PORT
 */
public class RobotServer {

    private final HttpServer server;

    private final List<JSONObject> accepted = Collections.synchronizedList(new ArrayList<>());

    public RobotServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/robot/send", this::send);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RobotServer robot = new RobotServer(Integer.parseInt(args[0]));
        System.out.println("robot stand-in listening on " + robot.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/robot/send";
    }

    /**
     * The accepted messages, each with the access_token it came with.
     */
    public List<JSONObject> getAccepted() {
        return accepted;
    }

    public void stop() {
        server.stop(0);
    }

    private void send(HttpExchange exchange) throws IOException {
        String token = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : StringUtils.split(StringUtils.defaultString(query), '&')) {
            if (pair.startsWith("access_token=")) {
                token = URLDecoder.decode(pair.substring("access_token=".length()), StandardCharsets.UTF_8);
            }
        }
        JSONObject message = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JSONObject text = message == null ? null : message.getJSONObject("text");
        JSONObject answer = new JSONObject();
        if (StringUtils.isBlank(token)) {
            answer.fluentPut("errcode", 1).fluentPut("errmsg", "missing access_token");
        } else if (message == null || !"text".equals(message.getString("msgtype"))) {
            answer.fluentPut("errcode", 2).fluentPut("errmsg", "unsupported msgtype");
        } else if (text == null || StringUtils.isBlank(text.getString("content"))) {
            answer.fluentPut("errcode", 3).fluentPut("errmsg", "blank text content");
        } else {
            JSONObject at = message.getJSONObject("at");
            System.out.println("robot accepted: token=" + token + ", content=" + text.getString("content")
                    + ", atMobiles=" + (at == null ? null : at.get("atMobiles"))
                    + ", isAtAll=" + (at == null ? null : at.get("isAtAll")));
            accepted.add(message.fluentPut("access_token", token));
            answer.fluentPut("errcode", 0).fluentPut("errmsg", "ok");
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
