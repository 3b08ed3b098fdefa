package org.xx.armory.commons;

/**
 * 生命周期，可以启动和停止的对象。
 */
public interface LifeCycle {

	/**
	 * 启动
	 *
	 * @throws Exception 启动过程中发生的错误
	 */
	void start()
			throws Exception;

	/**
	 * 停止
	 *
	 * @throws Exception 停止过程中发生的错误
	 */
	void shutdown()
			throws Exception;

}
