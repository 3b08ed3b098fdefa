package org.xx.armory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 应用程序基类。
 * <p>
 * 依次执行参数分析、初始化和主循环；JVM 退出时停止并销毁。
 */
public abstract class Application {

	/**
	 * 默认配置的名字
	 */
	private static final String DEFAULT_CONFIGURATION = "application.properties";

	// Index is the level passed to log(): 3 is info, 4 is warning.
	private static final Level[] LEVELS = {Level.FINEST, Level.FINER, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE};

	// LogManager's own shutdown hook resets every named logger, racing the stop in ours; an anonymous
	// logger with its own handler still writes while stopping.
	private final Logger logger = Logger.getAnonymousLogger();

	{
		logger.setUseParentHandlers(false);
		logger.addHandler(new ConsoleHandler());
	}

	private volatile boolean active;

	/**
	 * 执行应用程序：参数分析、初始化和主循环，并注册 JVM 退出时的停止和销毁。
	 *
	 * @param args 程序参数列表
	 * @return 退出码，0 表示正常结束
	 */
	public final int execute(String... args) {
		if (!parseArguments(new ArrayList<>(Arrays.asList(args)))) {
			return 1;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		try {
			initialize();
			executeMain();
			return 0;
		} catch (Exception ex) {
			log(5, "application failed", ex);
			stop();
			return 1;
		}
	}

	private void stop() {
		try {
			shutdown();
			dispose();
		} catch (Exception ex) {
			log(4, "failed to stop application", ex);
		}
	}

	/**
	 * 获取程序名
	 *
	 * @return 程序名
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * 参数分析
	 *
	 * @param args 程序参数列表，分析后只留下未分析的参数
	 * @return 是否成功
	 */
	protected boolean parseArguments(List<String> args) {
		return true;
	}

	/**
	 * 初始化，使应用程序处于活动状态
	 *
	 * @throws Exception 初始化过程中发生的错误
	 */
	public void initialize()
			throws Exception {
		active = true;
	}

	/**
	 * 销毁，结束应用程序的活动状态
	 *
	 * @throws Exception 销毁过程中发生的错误
	 */
	public void dispose()
			throws Exception {
		active = false;
	}

	/**
	 * 判断应用程序是否处于活动状态
	 *
	 * @return 是否处于活动状态
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * 启动
	 *
	 * @throws Exception 启动过程中发生的错误
	 */
	public void start()
			throws Exception {
	}

	/**
	 * 停止
	 *
	 * @throws Exception 停止过程中发生的错误
	 */
	public void shutdown()
			throws Exception {
	}

	/**
	 * 主循环
	 *
	 * @throws Exception 主循环中发生的错误
	 */
	protected void executeMain()
			throws Exception {
	}

	/**
	 * 获取配置的 URL，工作目录中的同名文件优先于类路径中的资源。
	 *
	 * @param name 配置的名字，{@code null} 表示默认配置
	 * @return 配置的 URL
	 * @throws IOException 找不到配置
	 */
	protected URL getConfigurationUrl(String name)
			throws IOException {
		name = name != null ? name : DEFAULT_CONFIGURATION;
		File file = new File(name);
		URL url = file.isFile() ? file.toURI().toURL() : Application.class.getClassLoader().getResource(name);
		if (url == null) {
			throw new FileNotFoundException("configuration not found: " + name);
		}
		return url;
	}

	/**
	 * 记录日志
	 *
	 * @param level 级别：0 到 2 为调试，3 为信息，4 为警告，5 为错误
	 * @param message 消息
	 */
	protected void log(int level, String message) {
		logger.log(LEVELS[level], message);
	}

	/**
	 * 记录日志
	 *
	 * @param level 级别：0 到 2 为调试，3 为信息，4 为警告，5 为错误
	 * @param message 消息
	 * @param ex 异常
	 */
	protected void log(int level, String message, Throwable ex) {
		logger.log(LEVELS[level], message, ex);
	}

}
