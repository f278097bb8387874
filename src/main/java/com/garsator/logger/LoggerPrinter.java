/*
 * Turns each logging call into one tag and one text, then hands them to the adapter held in
 * Settings. The tag is the explicit argument if there is one, else the calling thread's one-shot
 * tag from t, else the tag given to init. Messages with arguments go through String.format. JSON
 * and XML input is pretty-printed, or logged with an "Invalid" prefix and the raw input when it
 * cannot be parsed. Only LogLevel.NONE stops output.
 */
package com.garsator.logger;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Printer that formats the message and hands it to the Settings' LogAdapter.
 * 格式化信息并交给Settings中的LogAdapter输出
 */
final class LoggerPrinter implements Printer {
	private static final String DEFAULT_TAG = "PRETTYLOGGER";

	/**
	 * The default tag, shared by all threads. init sets it, and resetSettings puts it back to
	 * DEFAULT_TAG.
	 */
	private String tag = DEFAULT_TAG;
	private final Settings settings = new Settings();
	/**
	 * Holds a separate one-shot tag for each thread. log reads it and removes it, so it covers a
	 * single call.
	 */
	private final ThreadLocal<String> localTag = new ThreadLocal<String>();

	@Override
	public Settings getSettings() {
		return settings;
	}

	@Override
	public Settings init(String tag) {
		// A tag that is only whitespace is rejected too. When this throws, the previous tag stays
		// in place.
		if (tag == null || tag.trim().length() == 0) {
			throw new IllegalArgumentException("tag may not be null or empty");
		}
		this.tag = tag;
		return settings;
	}

	@Override
	public Printer t(String tag, int methodCount) {
		// A null tag leaves the thread's current one-shot tag as it is. methodCount is ignored.
		if (tag != null) {
			localTag.set(tag);
		}
		return this;
	}

	@Override
	public void resetSettings() {
		settings.reset();
		tag = DEFAULT_TAG;
	}

	/**
	 * None of these passes an explicit tag, so the one-shot tag or the init tag applies.
	 */
	@Override public void v(String message, Object... args) { log(Log.VERBOSE, null, format(message, args), null); }
	@Override public void d(String message, Object... args) { log(Log.DEBUG, null, format(message, args), null); }
	@Override public void i(String message, Object... args) { log(Log.INFO, null, format(message, args), null); }
	@Override public void w(String message, Object... args) { log(Log.WARN, null, format(message, args), null); }
	@Override public void e(String message, Object... args) { log(Log.ERROR, null, format(message, args), null); }
	@Override public void wtf(String message, Object... args) { log(Log.ASSERT, null, format(message, args), null); }

	@Override
	public void e(Throwable throwable, String message, Object... args) {
		log(Log.ERROR, null, format(message, args), throwable);
	}

	@Override
	public void d(Object object) {
		// An array is wrapped before deepToString so that primitive arrays print too. For example,
		// int[]{1,2} logs as "[[1, 2]]", while a non-array object logs as its String.valueOf.
		String message = (object != null && object.getClass().isArray())
				? Arrays.deepToString(new Object[] {object}) : String.valueOf(object);
		log(Log.DEBUG, null, message, null);
	}

	@Override
	public void json(String json) {
		String out;
		try {
			// JsonParser throws a RuntimeException on malformed input, and that exception is
			// caught below.
			out = new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
		} catch (RuntimeException e) {
			out = "Invalid Json: " + json;
		}
		log(Log.DEBUG, null, out, null);
	}

	@Override
	public void xml(String xml) {
		String out;
		try {
			// An identity transform with INDENT on re-serializes the XML with line breaks. Any
			// parse or transform exception takes the "Invalid xml" branch.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter w = new StringWriter();
			t.transform(new StreamSource(new StringReader(xml)), new StreamResult(w));
			out = w.toString();
		} catch (Exception e) {
			out = "Invalid xml: " + xml;
		}
		log(Log.DEBUG, null, out, null);
	}

	@Override
	public void log(int priority, String tag, String message, Throwable throwable) {
		// The one-shot tag is taken and cleared before the level check. Even when output is off,
		// it therefore never carries over to this thread's next call.
		String oneShot = localTag.get();
		localTag.remove();
		// Any level other than NONE lets every priority through. This method does no filtering by
		// priority.
		if (settings.getLogLevel() == LogLevel.NONE) {
			return;
		}
		String finalTag = tag != null ? tag : (oneShot != null ? oneShot : this.tag);
		String text = message == null ? "" : message;
		if (throwable != null) {
			// The stack trace is appended after " : ", so message and trace reach the adapter as
			// one text.
			text = text + " : " + Log.getStackTraceString(throwable);
		}
		LogAdapter adapter = settings.getLogAdapter();
		switch (priority) {
		case Log.ERROR: adapter.e(finalTag, text); break;
		case Log.WARN: adapter.w(finalTag, text); break;
		case Log.INFO: adapter.i(finalTag, text); break;
		case Log.VERBOSE: adapter.v(finalTag, text); break;
		case Log.ASSERT: adapter.wtf(finalTag, text); break;
		// DEBUG and any priority not listed here both go to d.
		default: adapter.d(finalTag, text); break;
		}
	}

	private static String format(String message, Object... args) {
		// With no arguments the message is returned unformatted, so d("100%") logs "100%" instead
		// of treating % as a format specifier.
		return (args == null || args.length == 0 || message == null) ? message : String.format(message, args);
	}
}
