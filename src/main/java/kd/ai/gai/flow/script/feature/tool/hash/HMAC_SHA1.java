/*
 * Computes an HMAC-SHA1 over script data with a text key and returns the digest as uppercase
 * hexadecimal. call rejects null arguments, then runs the Mac through its required order: get an
 * instance, init it with the key's UTF-8 bytes, feed the data, then finish. The data may be a
 * single value, an Object array or a List; each element's text is fed in turn.
 */
package kd.ai.gai.flow.script.feature.tool.hash;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

/**
 * 描述：计算HMAC-SHA1散列值，待计算数据可为单个值、数组或列表
 *
 */
public class HMAC_SHA1 implements NativeFunction {
    private static final String ALGO_HMAC_SHA1 = "HmacSHA1";
    /**
     * Indexed by a nibble value from 0 to 15, so each digest byte becomes two uppercase
     * characters.
     */
    private static final char[] DIGITAL = "0123456789ABCDEF".toCharArray();

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object value = args[0];
        Object key = args[1];
        // Both the data and the key are required, and the check runs before any Mac is created.
        if (value == null || key == null){
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为null值","HMAC_SHA1_0","isc-iscb-util"));
        }

        Mac mac = getMacInstance();
        initMac(key,mac);
        // Mac.init must run before update, so this order cannot be swapped.
        update(value,mac);
        return toHexString(mac.doFinal());
    }

    private void initMac(Object key,Mac mac) {
        SecretKeySpec signingKey = new SecretKeySpec(key.toString().getBytes(D.UTF_8), ALGO_HMAC_SHA1);
        try {
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw CommonError.INVALID_HASH_INIT_KEY.wrap(e);
        }
    }

    private Mac getMacInstance(){
        try {
            return Mac.getInstance(ALGO_HMAC_SHA1);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e,ALGO_HMAC_SHA1);
        }
    }

    private void update(Object value,Mac mac){
        // Elements are fed one after another with no separator, so ["ab","c"] gives the same HMAC
        // as "abc"; a null element throws NullPointerException from toString.
        if (value instanceof Object[]){
            Object[] arr = (Object[])value;
            for (Object s : arr){
                mac.update(s.toString().getBytes(D.UTF_8));
            }
        } else if (value instanceof List){
            List<?> list = (List<?>) value;
            for (Object s : list){
                mac.update(s.toString().getBytes(D.UTF_8));
            }
        } else {
            mac.update(value.toString().getBytes(D.UTF_8));
        }
    }
    private String toHexString(byte[] bytes){
        if (bytes == null){
            return null;
        }
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking before the shift keeps the index in 0..15 for negative bytes: for 0xA7
            // (-89), (0xA7 & 0xF0) >> 4 = 10 gives 'A' and 0xA7 & 0x0F = 7 gives '7'.
            result[i * 2] = DIGITAL[(bytes[i] & 0xF0) >> 4] ;
            result[i * 2 + 1] = DIGITAL[bytes[i] & 0x0F] ;
        }
        return new String(result);
    }


    @Override
    public String name() {
        return "HMAC_SHA1";
    }
}
