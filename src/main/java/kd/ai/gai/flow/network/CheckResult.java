/*
 * Immutable outcome of one network check: a success flag, an optional message and the elapsed time
 * in milliseconds.
 */
package kd.ai.gai.flow.network;

/**
 * 网络检测结果。
 * <p>
 * Built with the time the check started (System.currentTimeMillis()); getTime() is the
 * milliseconds it took. The message is the response, the ping statistics or the error; a
 * successful telnet has none.
 */
public class CheckResult {

    private final boolean success;
    private final String message;
    private final long time;

    public CheckResult(boolean success, long startTime) {
        this(success, null, startTime);
    }

    public CheckResult(boolean success, String message, long startTime) {
        this.success = success;
        this.message = message;
        // The duration is fixed when the object is built, so build it as soon as the check ends;
        // for example, a startTime 1000 ms before now gives getTime() = 1000.
        this.time = System.currentTimeMillis() - startTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
