package com.garsator.logger;

/**
 * It directs Logger utility to log or not to log the actual messages.
 * 它直接由Logger工具记录或不记录实际的信息。
 */
public enum LogLevel {

    /** It will print all logs. 它将打印所有日志 */
    FULL,

    /** No logs will be printed. 没有日志打印 */
    NONE
}
