package org.xx.armory.commons;

/**
 * 系统工具类。
 */
public final class SysUtils {

	private SysUtils() {
	}

	/**
	 * 格式化字符串，依次用参数替换模板中的 {@code {}}。
	 *
	 * @param pattern 模板
	 * @param args 参数列表
	 * @return 格式化后的字符串
	 */
	public static String format(String pattern, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int i = pattern.indexOf("{}", from);
			if (i < 0) {
				break;
			}
			sb.append(pattern, from, i).append(arg);
			from = i + 2;
		}
		return sb.append(pattern, from, pattern.length()).toString();
	}

}
