/*
 * Checks TCP reachability by opening a socket to a host and port within the bean's timeout and
 * then closing it. Only the outcome of the connect matters; no data is exchanged.
 */
package kd.ai.gai.flow.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import kd.ai.gai.flow.db.DbUtil;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.StringUtil;
import kd.bos.dataentity.resource.ResManager;

public class SimpleTelnet implements CheckNetwork {

    /**
     * 该类为单例类
     */
    protected static final SimpleTelnet INSTANCE = new SimpleTelnet();

    private SimpleTelnet() {
    }

    @Override
    public CheckResult check(CheckBean checkBean) {
        if (StringUtil.isEmpty(checkBean.getIpOrHostName())) {
            throw new IscBizException(
                    ResManager.loadKDString("ip或域名为空", "SimpleTelnet_0", "isc-iscb-util", new Object[0]));
        }
        // Only non-positive ports are rejected here. A port above 65535 makes InetSocketAddress
        // throw, which is caught below and returned as a failed result.
        if (checkBean.getPort() <= 0) {
            throw new IscBizException(
                    ResManager.loadKDString("网络端口不合法", "SimpleTelnet_1", "isc-iscb-util", new Object[0]));
        }
        long time = System.currentTimeMillis();
        Socket socket = null;
        try {
            socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(checkBean.getIpOrHostName(), checkBean.getPort());
            // A timeout of zero makes connect wait without limit.
            socket.connect(address, checkBean.getTimeout());
            // A successful connect yields a result with no text.
            return new CheckResult(true, time);
        } catch (Exception e) {
            return new CheckResult(false, CheckNetWorkUtil.toString(e), time);
        } finally {
            // The socket is closed on every path; a failure to close is only logged and does not
            // change the returned result.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                    DbUtil.getLogger().error("kd.ai.gai.flow.network.SimpleTelnet.check(CheckBean)", ignore);
                }
            }
        }
    }
}
