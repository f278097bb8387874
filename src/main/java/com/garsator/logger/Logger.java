/*
 * A static front for one printer that is created along with the class. Every call goes to that
 * printer, so the tag and Settings that init returns hold for the whole process.
 */
package com.garsator.logger;

/**
 * Entry point: Logger.init(tag) once, then Logger.t(tag).d(..) etc.
 * 入口：先调用Logger.init(tag)，之后使用Logger.t(tag).d(..)等
 */
public final class Logger {
	private static final Printer printer = new LoggerPrinter();

	private Logger() {
	}

	public static Settings init(String tag) {
		return printer.init(tag);
	}

	/* The tag applies to the next log call of this thread only */
	public static Printer t(String tag) {
		// LoggerPrinter.t does not use the method count, so the 0 passed here has no effect.
		return printer.t(tag, 0);
	}
}
