package com.garsator.logger;

/**
 * A logger object.
 * 一个日志器对象
 * <ul>
 * <li>{@link #init(String)} -- initializes Printer.
 * 初始化打印机
 * <li>{@link #getSettings()} -- get current Settings
 * 获取当前的设置
 * <li>{@link #d(String, Object...)} -- logs debug message.
 * 记录调试信息
 * <li>{@link #e(String, Object...)} -- logs error message.
 * 记录错误信息
 * <li>{@link #w(String, Object...)} -- logs warning message.
 * 记录警告信息
 * <li>{@link #i(String, Object...)} -- logs info message.
 * 记录信息
 * <li>{@link #v(String, Object...)} -- logs verbose
 * 记录详细信息
 * <li>{@link #json(String)} -- formats and logs json message.
 * 格式化Json并记录消息.
 * <li>{@link #xml(String)} -- formats and logs xml formatted message.
 *     格式化XML记录消息
 * </ul>
 * 
 *  @method:   {@link #d(Object)} {@link #d(String, Object...)} {@link #e(String, Object...)}
 * 			   {@link #e(Throwable, String, Object...)} {@link #i(String, Object...)} {@link #v(String, Object...)}
 * 			   {@link #w(String, Object...)} {@link #wtf(String, Object...)} {@link #json(String)} {@link #xml(String)} 
 * 
 *  @parameter:{@link #e(Throwable, String, Object...)} 第一个参数是Throwable类型的
 *             其它方法都是可变长参数，可以是object ... types,同一个控制台打印多个内容
 *  变长参数，是在Java SE5加入的新特性，具体的语法：type...argsName。
 *  在方法参数列表中(a,type...argsName,c)这样的参数顺序必须遵循。也就是说，可变长参数，
 *  必须位于参数列表的最后，至多有一个可变长参数，
 *  和C语言的可变长参数不一样，定义方法的时候无法确定参数的类型，所以只能默认为Object。
 *  
 *  可变长参数的使用注意事项
	① 可变长参数必须位于参数列表的最后，至多有一个可变长参数；
	② 在方法中，以数组的形式访问可变长参数；
	③ 调用可变长参数的方法时，编译器为该可变长参数隐含创建一个数组，在方法体中以数组的形式访问可变长参数；
 */
public interface Printer {

	/**
	 * It is used to get the settings object in order to change settings
	 * 它用于获取设置对象（Settings对象），目的是为了改变配置
	 *
	 * @return the settings object
	 *     设置对象
	 */
	Settings getSettings();

	/**
	 * It is used to initialize the Tagger with tag, other customisations can be applied
	 * with the Settings object obtained through {@link #getSettings()}
	 * <p>它用来初始化Tagger的标签，采用其他自定义设置可以应用
	 * 通过Settings对象 {@link #getSettings()} </p>
	 *
	 * <p>The tag will be used for all the logs</p>
	 * <p>标签将用于所有日志</p>
	 *
	 * @param tag used for all the logs
	 *            用于所有日志的标签
	 *
	 * @return the {@link Settings} object which can be used to customise the logging
	 * <p>结果设置对象,可以用来定制日志</p>
	 */
	Settings init(String tag);

	/**
	 * It is used to change the tag
	 * <p>它被用来更改Tagger</p>
	 *
	 * @param tag is the new tag
	 *            新的标签
	 *
	 * @return {@link Printer}
	 */
	Printer t(String tag, int methodCount);

	/**
	 * It is used to reset all customizations
	 * <p>它被用来重置所有的定制</p>
	 */
	void resetSettings();

	/**
	 * Log Level VERBOSE
	 * <p>详细信息日志等级</p>
	 *
	 * @param message to be logged
	 *            日志信息
	 * @param args to be inserted in message 可变长参数
	 *             根据占位符，类型、个数来确定从第二个变长参数开始 {@link java.util.Formatter#format}
	 */
	void v(String message, Object... args);

	/**
	 * Log Level DEBUG
	 *
	 * @param message to be logged
	 * @param args to be inserted in message
	 */
	void d(String message, Object... args);

	/**
	 * Log Level INFO
	 *
	 * @param message to be logged
	 * @param args to be inserted in message
	 */
	void i(String message, Object... args);

	/**
	 * Log Level WARNING
	 *
	 * @param message to be logged
	 * @param args to be inserted in message
	 */
	void w(String message, Object... args);

	/**
	 * Log Level ERROR
	 *
	 * @param message to be logged
	 * @param args to be inserted in message
	 *             是可变长参数，注意：变长参数，必须位于参数列表的最后，至多有一个可变长参数,第一个参数是message,之后的是args
	 */
	void e(String message, Object... args);

	/**
	 * Log Level ERROR
	 * <p>e(Throwable throwable, String message, Object... args)这个方法其中第二个参数是要打印的格式化字符串，
	 * 后面的args参数就会代替message中的占位符。
	 *
	 * @param throwable to be logged
	 * @param message to be logged
	 * @param args to be inserted in message
	 */
	void e(Throwable throwable, String message, Object... args);

	/**
	 * Log Level ASSERT
	 *
	 * @param message to be logged
	 * @param args to be inserted in message
	 */
	void wtf(String message, Object... args);

	/**
	 * Formats the json content and print it
	 * <p>格式化的JSON内容和打印出来...</p>
	 *
	 * @param json the json content
	 *        JSON内容
	 */
	void json(String json);

	/**
	 * Formats the xml content and print it
	 * <p>格式化XML内容和打印出来...</p>
	 *
	 * @param xml the xml content
	 *            XML的内容
	 */
	void xml(String xml);

	/**
	 * Log Level DEBUG日志打印
	 * @param object of any type
	 */
	void d(Object object);

	/**
	 * @param priority  (int) 日志等级
	 * @param tag  (String) TAG标识
	 * @param message  (String) 信息
	 * @param throwable  (Throwable) 可抛出异常
	 */
	void log(int priority, String tag, String message, Throwable throwable);

}
