/*
 * Mutable configuration owned by the printer. Each setter returns this, so calls can be chained
 * after Logger.init(tag).
 */
package com.garsator.logger;

/**
 * Logger configuration: the level and the adapter the finished lines go to.
 * 日志配置：日志等级和输出适配器
 */
public final class Settings {
	private LogLevel logLevel = LogLevel.FULL;
	private LogAdapter logAdapter;

	public Settings logLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public Settings logAdapter(LogAdapter logAdapter) {
		this.logAdapter = logAdapter;
		return this;
	}

	public LogAdapter getLogAdapter() {
		// The adapter is created lazily. After reset clears it, the next call creates a fresh
		// AndroidLogAdapter.
		if (logAdapter == null) {
			logAdapter = new AndroidLogAdapter();
		}
		return logAdapter;
	}

	public void reset() {
		logLevel = LogLevel.FULL;
		logAdapter = null;
	}
}
