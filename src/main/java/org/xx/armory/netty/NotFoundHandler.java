/*
 * Answers every request that reaches it with an empty 404. It also provides respond, the send step
 * that CoreHandler uses for its 200 responses. respond copies the request's keep-alive choice onto
 * the response, sets Content-Length from the readable body bytes, and closes the connection once
 * the write completes when keep-alive is off.
 */
package org.xx.armory.netty;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;

/**
 * 404 处理器。
 * <p>
 * 以 404 Not Found 响应到达的每个请求。
 */
@Sharable
public class NotFoundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

	/**
	 * 响应 404
	 *
	 * @param ctx 处理器上下文
	 * @param request 请求
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
		respond(ctx, request, new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.NOT_FOUND));
	}

	/**
	 * 发送响应，请求不保持连接时在发送后关闭连接。
	 *
	 * @param ctx 处理器上下文
	 * @param request 请求
	 * @param response 响应
	 */
	static void respond(ChannelHandlerContext ctx, FullHttpRequest request, FullHttpResponse response) {
		boolean keepAlive = HttpUtil.isKeepAlive(request);
		// A client that keeps the connection open needs the length to find the end of the body;
		// the empty 404 gets a length of 0.
		HttpUtil.setContentLength(response, response.content().readableBytes());
		HttpUtil.setKeepAlive(response, keepAlive);
		ChannelFuture future = ctx.writeAndFlush(response);
		if (!keepAlive) {
			// The close waits on the write future, so the response is flushed before the
			// connection goes down.
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

}
