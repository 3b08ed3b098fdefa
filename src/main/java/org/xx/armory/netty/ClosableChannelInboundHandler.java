package org.xx.armory.netty;

import io.netty.channel.ChannelInboundHandler;

/**
 * 可以关闭的入站处理器。
 * <p>
 * 服务停止监听后关闭，释放处理器持有的资源。
 */
public interface ClosableChannelInboundHandler extends ChannelInboundHandler, AutoCloseable {
}
