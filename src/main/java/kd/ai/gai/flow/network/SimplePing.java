/*
 * Resolves a host name or IP and probes it five times with InetAddress.isReachable, building a
 * report with one line per attempt that includes its duration. A missing host name or IP throws
 * IscBizException, while exceptions from resolution or probing become a failed CheckResult.
 */
package kd.ai.gai.flow.network;

import java.net.InetAddress;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.StringUtil;
import kd.bos.dataentity.resource.ResManager;

public class SimplePing implements CheckNetwork {

    /**
     * 该类为单例类
     */
    protected static final SimplePing INSTANCE = new SimplePing();

    /**
     * ping 检测次数
     */
    private static final int MAX_NUM = 5;

    private SimplePing() {
    }

    @Override
    public CheckResult check(CheckBean checkBean) {
        if (StringUtil.isEmpty(checkBean.getIpOrHostName())) {
            throw new IscBizException(
                    ResManager.loadKDString("ip或域名为空", "SimplePing_0", "ai-gai-flow", new Object[0]));
        }
        long time = System.currentTimeMillis();
        return executeSimple(checkBean, time);
    }

    private CheckResult executeSimple(CheckBean checkBean, long time) {
        try {
            // Name resolution happens once, before any probe; an unknown host throws here and
            // skips all probes.
            InetAddress inetAddress = InetAddress.getByName(checkBean.getIpOrHostName());
            StringBuilder desc = new StringBuilder();
            desc.append(String.format(
                    ResManager.loadKDString("%s 的 Ping 统计信息:", "SimplePing_1", "ai-gai-flow", new Object[0]),
                    inetAddress.getHostAddress())).append("\r\n");
            // Attempts are numbered from 1 so the number matches the report text.
            for (int i = 1; i <= MAX_NUM; i++) {
                long startTimeEach = System.currentTimeMillis();
                // The timeout is in milliseconds. An unreachable result does not stop the loop, so
                // the later attempts still run.
                boolean reachable = inetAddress.isReachable(checkBean.getTimeout());
                long timeConsumption = System.currentTimeMillis() - startTimeEach;
                if (reachable) {
                    desc.append(String
                            .format(ResManager
                                    .loadKDString("第 %1$s 次 PING %2$s 成功，耗时：%3$sms", "SimplePing_2",
                                            "ai-gai-flow", new Object[0]),
                                    i, inetAddress.getHostAddress(), timeConsumption));
                } else {
                    desc.append(String
                            .format(ResManager
                                    .loadKDString("第 %1$s 次 PING %2$s 失败，耗时：%3$sms", "SimplePing_3",
                                            "ai-gai-flow", new Object[0]),
                                    i, inetAddress.getHostAddress(), timeConsumption));
                }
                desc.append("\r\n");
            }
            // Success is true whenever the loop finishes, even if every attempt failed; the
            // outcome of each attempt appears only in the text.
            return new CheckResult(true, desc.toString(), time);
        } catch (Exception e) {
            return new CheckResult(false, CheckNetWorkUtil.toString(e), time);
        }
    }
}
