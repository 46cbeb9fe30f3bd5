/*
 * Probes a URL by reading it over HTTP as UTF-8 text with NetUtil.httpRead and reports the outcome
 * as a CheckResult. Only a missing URL throws; read failures come back as a result.
 */
package kd.ai.gai.flow.network;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.NetUtil;
import kd.ai.gai.flow.misc.StringUtil;
import kd.bos.dataentity.resource.ResManager;

public class SimpleCurl implements CheckNetwork {

    /**
     * 该类为单例类
     */
    protected static final SimpleCurl INSTANCE = new SimpleCurl();

    private SimpleCurl() {
    }

    @Override
    public CheckResult check(CheckBean checkBean) {
        if (StringUtil.isEmpty(checkBean.getUrl())) {
            throw new IscBizException(
                    ResManager.loadKDString("url不能为空", "SimpleCurl_0", "isc-iscb-util", new Object[0]));
        }
        // Taken before the request, so the result carries the start time, not the end time.
        long time = System.currentTimeMillis();
        try {
            String result = NetUtil.httpRead(checkBean.getUrl(), "utf-8");
            return new CheckResult(true, result, time);
        } catch (Exception e) {
            // Any exception from the read becomes a failed result whose text comes from
            // CheckNetWorkUtil.toString.
            return new CheckResult(false, CheckNetWorkUtil.toString(e), time);
        }
    }
}
