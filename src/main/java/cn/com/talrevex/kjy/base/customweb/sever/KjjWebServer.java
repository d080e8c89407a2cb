package cn.com.talrevex.kjy.base.customweb.sever;

import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionChain;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 启动类: 参数是要扫描的包(默认 cn.com), 端口取 server.port(默认 8080), 地址取 server.address(默认所有地址)
 */
public class KjjWebServer {

    private static final Logger log = LoggerFactory.getLogger(KjjWebServer.class);

    public static void main(String[] args) throws InterruptedException {
        start(args).closeFuture().sync();
    }

    /**
     * 启动容器和服务, 返回监听的 channel; 关闭它即停止服务并关闭容器
     */
    public static Channel start(String... basePackages) throws InterruptedException {
        KjjAnnotationConfigApplicationContext context = new KjjAnnotationConfigApplicationContext();
        context.scan(basePackages.length == 0 ? new String[]{"cn.com"} : basePackages);
        context.refresh();
        DispatcherHandler dispatcherHandler = new DispatcherHandler(context);
        ExceptionChain exceptionChain = new ExceptionChain();
        Environment environment = context.getEnvironment();
        int port = environment.getProperty("server.port", Integer.class, 8080);
        String address = environment.getProperty("server.address", "0.0.0.0");

        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        Channel channel = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(10 * 1024 * 1024),
                                new KjjChannelInboundHandler(dispatcherHandler, exceptionChain));
                    }
                })
                .bind(address, port).sync().channel();
        log.info("server started on {}", channel.localAddress());
        channel.closeFuture().addListener(future -> {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            context.close();
        });
        return channel;
    }
}
