/*
 * Adapts an HmacAlgorithm to a script function: the data comes first and the key second, both must
 * be byte arrays, and the raw result of algorithm.digest is returned.
 */
package kd.ai.gai.flow.script.feature.tool.hash.mac;

import javax.script.ScriptContext;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

public class HmacFuntion implements NativeFunction {

    /**
     * Set once at construction; both the digest and the script-visible name come from it.
     */
    private HmacAlgorithm algorithm;

    public HmacFuntion(HmacAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // A null argument also fails instanceof, so null data or a null key gets this
        // IscBizException too.
        if (!(args[0] instanceof byte[])){
            throw new IscBizException(ResManager.loadKDString("函数只支持传入的byte数组类型的待加密数据", "HmacFuntion_0", "isc-iscb-util"));
        }
        if (!(args[1] instanceof byte[])){
            throw new IscBizException(ResManager.loadKDString("函数只支持传入的byte数组类型的秘钥", "HmacFuntion_1", "isc-iscb-util"));
        }
        return algorithm.digest((byte[]) args[0],(byte[])args[1]);
    }

    @Override
    public String name() {
        // The function is registered under whatever name the algorithm reports.
        return algorithm.getValue();
    }
}
