/*
 * Sends a CheckBean to the curl, ping or telnet singleton according to its type, and turns
 * exceptions into the text of a failed result.
 */
package kd.ai.gai.flow.network;

import kd.ai.gai.flow.misc.StringUtil;

/**
 * 网络检测入口：按 CheckBean 的类型选择 curl、ping 或 telnet。
 */
public final class CheckNetWorkUtil {

    private CheckNetWorkUtil() {
    }

    public static CheckResult check(CheckBean checkBean) {
        // A null type makes the switch throw NullPointerException. TELNET is handled by the
        // default branch.
        switch (checkBean.getType()) {
            case CURL:
                return SimpleCurl.INSTANCE.check(checkBean);
            case PING:
                return SimplePing.INSTANCE.check(checkBean);
            default:
                return SimpleTelnet.INSTANCE.check(checkBean);
        }
    }

    /**
     * The error's message (its class name when it has none) as the failed result's text.
     */
    public static String toString(Exception e) {
        return StringUtil.getMessage(e);
    }
}
