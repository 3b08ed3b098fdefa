package org.xx.armory.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xx.armory.Application;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.SysUtils;

/**
 * 抽象 Netty 应用程序。
 * <p>
 * 用于提供可以独立提供 HTTP 服务能力的程序。
 *
 */
public class NettyApplication extends Application implements LifeCycle {

	/**
	 * 系统常量，表示 1K 字节
	 */
	protected static final int K_BYTES = 1024;

	/**
	 * 系统常量，表示 1M 字节
	 */
	protected static final int M_BYTES = K_BYTES * K_BYTES;

	/**
	 * 默认主机地址
	 */
	protected static final String DEFAULT_HOST = "0.0.0.0";

	/**
	 * 默认端口号
	 */
	protected static final int DEFAULT_PORT = 8080;

	/**
	 * 默认请求内容大小上限，单位字节
	 */
	protected static final int DEFAULT_MAX_CONTENT_LENGTH = 20 * M_BYTES;

	/**
	 * 锁，用于控制程序主循环
	 */
	private final Object activeLock = new Object();

	/**
	 * 主机地址
	 */
	private volatile String host;

	/**
	 * 端口号
	 */
	private volatile int port;

	/**
	 * 请求内容大小上限，单位字节
	 */
	private volatile int maxContentLength;

	/**
	 * Netty 监听通道
	 */
	private volatile Channel channel;

	/**
	 * Netty boss 事件循环对象组
	 */
	private volatile EventLoopGroup bossGroup;

	/**
	 * Netty worker 事件循环对象组
	 */
	private volatile EventLoopGroup workerGroup;

	/**
	 * Netty 入站处理器
	 */
	private volatile ClosableChannelInboundHandler coreHandler;

	/**
	 * 构造函数
	 */
	protected NettyApplication() {
		super();


		this.host = DEFAULT_HOST;
		this.port = DEFAULT_PORT;
		this.maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;

		this.bossGroup = null;
		this.workerGroup = null;
		this.coreHandler = null;

	}

	private static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ignore) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * 启动 Netty 监听
	 *
	 * @throws Exception 启动过程中发生的错误
	 */
	@Override
	public final synchronized void start()
			throws Exception {
		// A second start is refused while a listener channel is bound.
		if (channel != null) {
			throw new IllegalStateException("channel is not null!");
		}

		super.start();

		this.bossGroup = new NioEventLoopGroup(1);
		this.workerGroup = new NioEventLoopGroup();

		channel = null;

		Date tick1 = new Date();

		ServerBootstrap b = new ServerBootstrap()
				.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class);

		// The same two handler instances go into every child pipeline, so they must be shareable
		// across connections; the core handler is kept so shutdown can close it.
		ClosableChannelInboundHandler coreHandler = createCoreHandler();
		ChannelInboundHandler nfHandler = createNotFoundHandler();
		this.coreHandler = coreHandler;

		ChannelFuture cf = b.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch)
					throws Exception {
				// A connection is dropped after 10 seconds with no reads or a write taking over 30
				// seconds.
				// Inbound order: timeouts, decoding, then aggregation into a full request capped
				// at getMaxContentLength() bytes before the core handler; the not-found handler
				// comes last. The aggregator's true flag closes the connection when an Expect
				// header's content would exceed the cap.
				ch.pipeline().
						addLast(new ReadTimeoutHandler(10, TimeUnit.SECONDS)).
						addLast(new WriteTimeoutHandler(30, TimeUnit.SECONDS)).
						addLast(new HttpRequestDecoder()).
						addLast(new HttpResponseEncoder()).
						addLast(new HttpObjectAggregator(getMaxContentLength(), true)).
						addLast(coreHandler).addLast(nfHandler);

			}
		}).option(ChannelOption.SO_BACKLOG, 128)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.bind(getHost(), getPort()).sync();

		Date tick2 = new Date();

		log(3,
				SysUtils.format("server started after {} ms", tick2.getTime() - tick1.getTime()));

		// The channel is set only after bind succeeds, so a failed bind leaves it null.
		channel = cf.channel();

	}

	/**
	 * 停止 Netty 监听
	 *
	 * @throws Exception 停止过程中发生的错误
	 */
	@Override
	public final synchronized void shutdown()
			throws Exception {
		// A repeated shutdown skips this block but still reaches super.shutdown(); the event loops
		// alone are set when the core handler failed to be created.
		if (channel != null || coreHandler != null || bossGroup != null) {
			try {
				if (channel != null && channel.isActive()) {
					// Waits for the listener to close before closing the core handler.
					channel.close().sync();
				}

				channel = null;

				if (coreHandler != null) {
					coreHandler.close();
				}

				coreHandler = null;

				log(3, "server shutdown");

			} catch (InterruptedException ex) {
				log(4, "interrupted while shutting down server", ex);
			} finally {
				// The event loops are released even if closing was interrupted; termination is not
				// awaited.
				bossGroup.shutdownGracefully();
				workerGroup.shutdownGracefully();
				bossGroup = workerGroup = null;
			}
		}

		super.shutdown();
	}

	private static final String OPT_HOST = "h";
	private static final String OPT_HOST_LONG = "host";
	private static final String OPT_PORT = "p";
	private static final String OPT_PORT_LONG = "port";
	private static final String OPT_MAXCONTENTLENGTH = "";
	private static final String OPT_MAXCONTENTLENGTH_LONG = "mcl";

	/**
	 * 参数分析
	 *
	 * @param args 程序参数列表
	 * @return 是否成功
	 */
	@Override
	protected boolean parseArguments(List<String> args) {
		if (!super.parseArguments(args)) {
			return false;
		}

		Options opts = new Options().
				addOption(OPT_HOST, OPT_HOST_LONG, true, "host of listener").
				addOption(OPT_PORT, OPT_PORT_LONG, true, "port of listener").
				addOption(OPT_MAXCONTENTLENGTH, OPT_MAXCONTENTLENGTH_LONG, true, "max content length of request");

		try {
			// Parsing stops at the first unrecognized argument; it and everything after stay in
			// the argument list.
			CommandLine cmdl = new DefaultParser().
					parse(opts, args.toArray(new String[0]),
							null, true);

			String host = cmdl.getOptionValue(OPT_HOST, "").trim().toLowerCase();
			// A missing or non-numeric port gives 0, which setPort turns into 8080.
			int port = NumberUtils.toInt(cmdl.getOptionValue(OPT_PORT_LONG, ""));
			String mcl = cmdl.getOptionValue(OPT_MAXCONTENTLENGTH_LONG, "").trim().toUpperCase();
			int maxContentLength = 0;

			// Only a value ending in M is read, as megabytes: "20M" gives 20. Without the suffix 0
			// is passed and the default applies.
			if (StringUtils.endsWithIgnoreCase(mcl, "M")) {
				maxContentLength = NumberUtils.toInt(StringUtils.substring(mcl, 0, -1), 0);
			}

			setHost(host);
			setPort(port);
			setMaxContentLength(maxContentLength);

			// Leaves only the unparsed arguments for later stages.
			args.clear();
			args.addAll(cmdl.getArgList());

			return true;

		} catch (ParseException | IllegalArgumentException ex) {
			new HelpFormatter().printHelp(getName() + " [options] ...",
					"", opts,
					"", true);
		}

		return false;
	}

	/**
	 * 初始化
	 *
	 * @throws Exception 初始化过程中发生的错误
	 */
	@Override
	public void initialize()
			throws Exception {
		synchronized (activeLock) {
			super.initialize();
		}
	}

	/**
	 * 销毁
	 *
	 * @throws Exception 销毁过程中发生的错误
	 */
	@Override
	public void dispose()
			throws Exception {
		synchronized (activeLock) {
			super.dispose();

			// Wakes the main loop blocked in waitForEver so it can see the application is no
			// longer active.
			activeLock.notifyAll();
		}
	}

	/**
	 * 主循环
	 *
	 * @throws Exception 主循环中发生的错误
	 */
	@Override
	protected void executeMain()
			throws Exception {
		super.executeMain();

		// Blocks after starting until dispose ends the wait or the thread is interrupted.
		start();

		waitForEver();
	}

	private void waitForEver() {
		synchronized (activeLock) {
			// The loop re-checks isActive() after every wakeup; an interrupt returns at once.
			while (isActive()) {
				try {
					activeLock.wait();
				} catch (InterruptedException ignore) {
					return;
				}
			}
		}
	}

	/**
	 * 获取主机地址
	 *
	 * @return 主机地址
	 */
	public final String getHost() {
		return host;
	}

	/**
	 * 设置主机地址
	 *
	 * @param host 要设置的主机地址
	 */
	public final void setHost(String host) {
		host = StringUtils.trimToEmpty(host);
		this.host = !host.isEmpty() ? host : DEFAULT_HOST;
	}

	/**
	 * 获取端口号
	 *
	 * @return 端口号
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * 设置端口号
	 *
	 * @param port 要设置的端口号
	 */
	public final void setPort(int port) {
		this.port = port > 0 ? port : DEFAULT_PORT;
	}

	/**
	 * 获取请求内容大小上限
	 *
	 * @return 请求内容大小上限
	 */
	public final int getMaxContentLength() {
		return maxContentLength;
	}

	/**
	 * 设置请求内容大小上限，单位 M 字节。
	 * <p>
	 * {@code maxContentLength} (单位 M 字节) 小于等于0时，将使用默认的请求内容大小上限。
	 *
	 * @param maxContentLength 请求内容大小上限
	 */
	public final void setMaxContentLength(int maxContentLength) {
		// Takes megabytes and stores bytes: 5 becomes 5 * 1048576 = 5242880; 2048 or more is capped
		// at Integer.MAX_VALUE.
		this.maxContentLength = maxContentLength > 0
				? (int) Math.min((long) maxContentLength * M_BYTES, Integer.MAX_VALUE)
				: DEFAULT_MAX_CONTENT_LENGTH;
	}

	/**
	 * 创建主处理器。
	 *
	 * @return 主处理器
	 * @throws Exception 创建过程中发生的错误
	 */
	protected ClosableChannelInboundHandler createCoreHandler()
			throws Exception {
		return new CoreHandler(getConfigurationUrl(null));
	}

	/**
	 * 创建 404 处理器。
	 *
	 * @return 404 处理器
	 * @throws Exception 创建过程中发生的错误
	 */
	protected ChannelInboundHandler createNotFoundHandler()
			throws Exception {
		return new NotFoundHandler();
	}

	/**
	 * 程序入口
	 *
	 * @param args 程序参数列表
	 */
	public static void main(String[] args) {
		System.exit(new NettyApplication().execute(args));
	}

}
