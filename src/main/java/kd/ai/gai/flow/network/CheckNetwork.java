package kd.ai.gai.flow.network;

/**
 * 网络检测：curl、ping、telnet 各有一个实现，经 CheckNetWorkUtil 调用。
 */
public interface CheckNetwork {

    /**
     * A failure to reach the target is a failed result; only an invalid CheckBean throws.
     */
    CheckResult check(CheckBean checkBean);
}
