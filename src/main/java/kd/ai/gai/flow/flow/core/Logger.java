/*
 * Single-method sink for flow log text, with a standard-output default.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 流程日志。运行时的日志级别为 {@link Level#INFO} 时，节点应用改变的变量会写入流程的日志。
 */
public interface Logger {

    enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    void info(Execution e, String text);

    /**
     * 默认日志：写到标准输出。
     */
    Logger STDOUT = (e, text) -> System.out.println("[INFO] " + e + ": " + text);
}
