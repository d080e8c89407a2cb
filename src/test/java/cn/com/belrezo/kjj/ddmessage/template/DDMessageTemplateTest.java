package cn.com.belrezo.kjj.ddmessage.template;

import cn.com.belrezo.kjj.ddmessage.template.bean.DDMessageContent;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stub.dingtalk.RobotServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DDMessageTemplateTest {

    private static RobotServer robot;

    private static AnnotationConfigApplicationContext context;

    private static DDMessageTemplate template;

    @BeforeAll
    static void start() throws IOException {
        robot = new RobotServer(0);
        System.setProperty("live.warn.group", robot.getUrl() + "?access_token=group");
        System.setProperty("live.warn.ces", robot.getUrl() + "?access_token=ces");
        System.setProperty("live.warn.oa", robot.getUrl() + "?access_token=oa");
        context = new AnnotationConfigApplicationContext("cn.com");
        template = context.getBean(DDMessageTemplate.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        robot.stop();
    }

    @BeforeEach
    void clear() {
        robot.getAccepted().clear();
    }

    @Test
    void sendMessagePostsTheTextAndAts() {
        DDMessageContent content = new DDMessageContent();
        content.setModule("直播");
        content.setFunction("开播");
        content.setDetailMessage("推流失败");
        content.addParam("房间", "42");
        content.addPhone("13800000000");
        content.setAtAll(true);

        template.sendMessage(robot.getUrl() + "?access_token=direct", content);

        JSONObject message = robot.getAccepted().get(0);
        assertEquals("direct", message.getString("access_token"));
        assertEquals("text", message.getString("msgtype"));
        assertEquals("环境：测试环境\n系统：kjy-liveweb\n模块：直播\n功能：开播\n详情：推流失败\n房间：42\n",
                message.getJSONObject("text").getString("content"));
        assertEquals(Collections.singletonList("13800000000"), message.getJSONObject("at").getJSONArray("atMobiles"));
        assertTrue(message.getJSONObject("at").getBoolean("isAtAll"));

        DDMessageContent everyone = new DDMessageContent();
        everyone.setAtAll(true);
        template.sendMessage(robot.getUrl() + "?access_token=all", everyone);
        assertTrue(robot.getAccepted().get(1).getJSONObject("at").getBoolean("isAtAll"));
    }

    @Test
    void aRefusedMessageIsOnlyLogged() {
        template.sendMessage(robot.getUrl(), new DDMessageContent());
        template.sendMessage(robot.getUrl().replace("/robot/send", "/missing"), new DDMessageContent());

        assertTrue(robot.getAccepted().isEmpty());
    }

    @Test
    void warningsReachTheirConfiguredGroups() {
        template.sendMessage2LiveWarnGroup(new DDMessageContent());
        template.sendMessage2LiveWarn(new DDMessageContent());
        template.sendMessageCesWarnGroup(new DDMessageContent());
        template.sendMessageCesWarn(new DDMessageContent());
        template.sendMessageOaWarn(new DDMessageContent());

        assertEquals(Arrays.asList("group", "group", "ces", "ces", "oa"),
                robot.getAccepted().stream().map(m -> m.getString("access_token")).collect(Collectors.toList()));
    }
}
