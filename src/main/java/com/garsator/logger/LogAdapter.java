package com.garsator.logger;

/**
 * Android's structure for logs, it is used to provide customization of the log
 * printing and routing various log strategies.
 * Android日志的结构，它用于提供日志打印的自定义和路由的各种日志策略。
 */
public interface LogAdapter {

	/**
	 * One method per Android log priority. Implementations decide where the tag and finished
	 * message are written.
	 */
	void d(String tag, String message);

	void e(String tag, String message);

	void w(String tag, String message);

	void i(String tag, String message);

	void v(String tag, String message);

	void wtf(String tag, String message);
}
