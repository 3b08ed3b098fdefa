/*
 * Serves fixed files over HTTP from memory. The constructor reads a properties configuration whose
 * keys are request paths and whose values are file names resolved against the configuration's own
 * URL, then loads every file and guesses its content type up front. For each request, the path is
 * looked up with its query string removed. A hit is answered 200 with the stored bytes through
 * NotFoundHandler.respond, and a miss is passed on to the next inbound handler. close swaps in an
 * empty map, so every later request falls through.
 */
package org.xx.armory.netty;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 主处理器。
 * <p>
 * 配置是 properties 文件，每个键是请求路径，值是响应该路径的文件，相对配置自身的 URL 解析。
 *
 */
@Sharable
public class CoreHandler extends SimpleChannelInboundHandler<FullHttpRequest> implements ClosableChannelInboundHandler {

	/**
	 * Holds the loaded bytes with their content type, which is application/octet-stream when the
	 * name gives no guess.
	 */
	private record Entry(byte[] content, String contentType) {
	}

	/**
	 * Volatile so that the map swapped in by close on another thread is seen by event loop
	 * threads; each map is filled completely before it is published.
	 */
	private volatile Map<String, Entry> entries;

	/**
	 * 构造函数，加载配置及其中的全部文件。
	 *
	 * @param configurationUrl 配置的 URL
	 * @throws IOException 配置或其中的文件无法读取
	 */
	public CoreHandler(URL configurationUrl)
			throws IOException {
		Properties props = new Properties();
		try (InputStream in = configurationUrl.openStream()) {
			props.load(in);
		}

		// If any listed file cannot be read, the constructor throws before publishing anything, so
		// no handler exists with part of its files loaded.
		Map<String, Entry> entries = new HashMap<>();
		for (String path : props.stringPropertyNames()) {
			String name = props.getProperty(path).trim();
			String contentType = URLConnection.guessContentTypeFromName(name);
			// Relative names resolve against the configuration, e.g. file:/d/site.properties with
			// value b.json opens file:/d/b.json; a missing file makes openStream throw, ending
			// construction.
			try (InputStream in = new URL(configurationUrl, name).openStream()) {
				entries.put(path, new Entry(in.readAllBytes(), contentType != null ? contentType : "application/octet-stream"));
			}
		}
		this.entries = entries;
	}

	/**
	 * 以配置的文件响应请求，未配置的请求交给下一个处理器。
	 *
	 * @param ctx 处理器上下文
	 * @param request 请求
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
		// The query string is stripped before the exact, case-sensitive lookup, so "/?x=1" matches
		// the key "/".
		Entry entry = entries.get(new QueryStringDecoder(request.uri()).path());
		if (entry == null) {
			// Retained because this handler releases the request when it returns.
			ctx.fireChannelRead(request.retain());
			return;
		}
		// wrappedBuffer shares the stored array rather than copying it, so every response for a
		// path reads the same bytes and that array must not be changed.
		FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(entry.content()));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, entry.contentType());
		NotFoundHandler.respond(ctx, request, response);
	}

	/**
	 * 关闭，丢弃加载的文件。
	 */
	@Override
	public void close() {
		// Replaced with an immutable empty map instead of being cleared, so a read still holding
		// the old map is unaffected.
		entries = Map.of();
	}

}
