package org.xx.armory.netty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NettyApplication 及其处理器的测试。
 */
class NettyApplicationTest {

	@Test
	void optionsFallBackToDefaults() {
		NettyApplication app = new NettyApplication();
		// "1M" is expected as 1048576 bytes, and "rest" is not an option, so it must stay in the
		// list after parsing.
		List<String> args = new ArrayList<>(List.of("-h", "127.0.0.1", "-p", "18080", "--mcl", "1M", "rest"));
		assertTrue(app.parseArguments(args));
		assertEquals(List.of("127.0.0.1", 18080, 1048576, List.of("rest")),
				List.of(app.getHost(), app.getPort(), app.getMaxContentLength(), args));

		assertTrue(app.parseArguments(new ArrayList<>(List.of("--port", "abc", "--mcl", "5"))));
		assertEquals(List.of("0.0.0.0", 8080, 20 * 1048576), List.of(app.getHost(), app.getPort(), app.getMaxContentLength()));
		// 2048M is 2048 × 1048576 = 2^31, one past Integer.MAX_VALUE, so the expected value is
		// clamped instead of wrapping negative.
		assertTrue(app.parseArguments(new ArrayList<>(List.of("--mcl", "2048M"))));
		assertEquals(Integer.MAX_VALUE, app.getMaxContentLength());

		// "-p" has no value, so parsing must fail and execute returns 1 before the shutdown hook
		// is registered.
		assertEquals(1, app.execute("-p"));
	}

	@Test
	void secondStartIsRefusedAndShutdownRepeats()
			throws Exception {
		NettyApplication app = new NettyApplication();
		app.setHost("127.0.0.1");
		app.setPort(freePort());
		app.start();
		// A second start on a running instance must throw; the two shutdown calls then check that
		// stopping twice does not throw.
		assertThrows(IllegalStateException.class, app::start);
		app.shutdown();
		app.shutdown();
	}

	@Test
	void failedStartExits()
			throws Exception {
		// Holding the port with this socket makes the application's bind fail, and execute must
		// turn that failure into exit code 1.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			assertEquals(1, new NettyApplication().execute("-h", "127.0.0.1", "-p", String.valueOf(taken.getLocalPort())));
		}
	}

	@Test
	void shutdownAfterFailedStartReleasesEventLoops()
			throws Exception {
		// Throwing from createCoreHandler makes start fail after the boss group has been created.
		NettyApplication app = new NettyApplication() {
			@Override
			protected ClosableChannelInboundHandler createCoreHandler()
					throws Exception {
				throw new FileNotFoundException("missing.txt");
			}
		};
		Field boss = NettyApplication.class.getDeclaredField("bossGroup");
		boss.setAccessible(true);
		assertThrows(FileNotFoundException.class, app::start);
		// The group is read after the failed start and before shutdown, so the check sees the
		// group that start created.
		EventLoopGroup group = (EventLoopGroup) boss.get(app);
		app.shutdown();
		assertTrue(group.isShuttingDown());
	}

	@Test
	void servesConfiguredPathsUntilDisposed()
			throws Exception {
		NettyApplication app = new NettyApplication();
		int port = freePort();
		// execute does not return until the application is disposed, so it runs on its own thread
		// and its exit code comes back through the FutureTask.
		FutureTask<Integer> exit = new FutureTask<>(() -> app.execute("-h", "127.0.0.1", "-p", String.valueOf(port), "--mcl", "1M"));
		new Thread(exit).start();

		String index = new String(getClass().getResourceAsStream("/index.html").readAllBytes(), UTF_8);
		String page = request(port, "GET / HTTP/1.1");
		assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("content-type: text/html") && page.endsWith(index), page);
		// The query string is dropped before lookup, so this must give the byte-for-byte same
		// response as "/".
		assertEquals(page, request(port, "GET /?x=1 HTTP/1.1"));
		assertTrue(request(port, "GET /nothing-here HTTP/1.1").startsWith("HTTP/1.1 404 "));
		// 2097152 is 2M, over the 1M limit set by --mcl, so the head alone is answered 413.
		assertTrue(request(port, "POST / HTTP/1.1\r\nContent-Length: 2097152").startsWith("HTTP/1.1 413 "));

		app.shutdown();
		app.dispose();
		// After shutdown and dispose the main loop must end and execute must return 0 within 10
		// seconds.
		assertEquals(0, exit.get(10, TimeUnit.SECONDS));
	}

	@Test
	void coreHandlerServesFilesBesideItsConfiguration(@TempDir Path dir)
			throws Exception {
		Files.writeString(dir.resolve("b.json"), "{\"b\": 1}");
		Path conf = Files.writeString(dir.resolve("site.properties"), "/b.json=b.json\n");
		CoreHandler handler = new CoreHandler(conf.toUri().toURL());
		EmbeddedChannel channel = new EmbeddedChannel(handler);

		channel.writeInbound(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/b.json"));
		FullHttpResponse response = channel.readOutbound();
		// Expects the JDK to guess the type from the ".json" name.
		assertEquals("application/json", response.headers().get("content-type"));
		assertEquals("{\"b\": 1}", response.content().toString(UTF_8));

		handler.close();
		// After close the map is empty, so the request is passed on; with no later handler, it
		// reaches the channel's inbound queue and writeInbound reports true.
		assertTrue(channel.writeInbound(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/b.json")));

		// Rewrites the same configuration to name a file that does not exist, and construction
		// must fail with a message naming it.
		URL missing = Files.writeString(conf, "/c.txt=c.txt\n").toUri().toURL();
		assertTrue(assertThrows(FileNotFoundException.class, () -> new CoreHandler(missing)).getMessage().contains("c.txt"));
	}

	private static int freePort()
			throws Exception {
		// Port 0 makes the system pick a free port, and the socket is closed so the server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// Sends one request head, retrying until the server listens, and reads the response until the server closes.
	private static String request(int port, String head)
			throws Exception {
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.getOutputStream().write((head + "\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
				return new String(socket.getInputStream().readAllBytes(), UTF_8);
			} catch (ConnectException ex) {
				// i starts at 0, so there are up to 51 attempts 100 ms apart, about 5 seconds,
				// before the last ConnectException is rethrown.
				if (i == 50) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

}
