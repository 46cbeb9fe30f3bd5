/*
 * Computes an HMAC-SHA256 of one value's text, converted by D.s, with a key's text, and returns
 * lowercase hexadecimal. Unlike HMAC_SHA1, arrays and lists are not walked element by element; the
 * whole value is converted to a single string before hashing.
 */
package kd.ai.gai.flow.script.feature.tool.hash;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

/**
 * 描述：计算HMAC-SHA256散列值，结果为小写十六进制字符串
 */
public class HMAC_SHA256 implements NativeFunction {
    private static final String HMAC_SHA_256 = "HmacSHA256";

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object value = args[0];
        Object key = args[1];
        // A null data value or null key throws before the Mac is created.
        if (value == null || key == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为null值", "HMAC_SHA256_0", "isc-iscb-util"));
        }

        Mac mac = getMacInstance();
        initMac(key, mac);
        // doFinal(byte[]) feeds the bytes and finishes in one call, so no separate update is
        // needed.
        byte[] bytes = mac.doFinal(D.s(value).getBytes(D.UTF_8));
        return toHexString(bytes);
    }

    private void initMac(Object key, Mac mac) {
        SecretKeySpec signingKey = new SecretKeySpec(key.toString().getBytes(D.UTF_8), HMAC_SHA_256);
        try {
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw CommonError.INVALID_HASH_INIT_KEY.wrap(e);
        }
    }

    private Mac getMacInstance() {
        try {
            return Mac.getInstance(HMAC_SHA_256);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, HMAC_SHA_256);
        }
    }

    private String toHexString(byte[] bytes) {
        StringBuilder hs = new StringBuilder();

        String stmp = null;

        for (int n = 0; bytes != null && n < bytes.length; n++) {
            // Masking with 0xFF makes the byte unsigned, so -1 becomes 255 and then "ff" instead
            // of a sign-extended "ffffffff".
            stmp = (Integer.toHexString(bytes[n] & 0XFF));

            // A byte such as 0x0A gives "a", so a '0' is padded to keep two characters per byte; a
            // 32-byte digest always yields 64 characters.
            if (stmp.length() == 1) {
                hs.append('0');
            }

            hs.append(stmp);
        }
        return hs.toString().toLowerCase();
    }


    @Override
    public String name() {
        return "HMAC_SHA256";
    }
}
