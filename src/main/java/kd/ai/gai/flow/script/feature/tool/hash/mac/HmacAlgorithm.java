/*
 * Maps each constant name straight onto a JCA Mac algorithm, so the same string serves for
 * Mac.getInstance, SecretKeySpec and the script function name. digest builds a fresh Mac on every
 * call, so calls share no state between threads. JCA exceptions are rethrown as CommonError
 * failures.
 */
package kd.ai.gai.flow.script.feature.tool.hash.mac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.flow.err.CommonError;

/**
 * HMAC algorithms of the JDK; getValue() is both the JCA name and the script function name (see
 * HmacFuntion), e.g. HmacSHA256(data, key) returns the raw digest bytes.
 */
public enum HmacAlgorithm {
    HmacMD5, HmacSHA1, HmacSHA224, HmacSHA256, HmacSHA384, HmacSHA512;

    public String getValue() {
        return name();
    }

    public byte[] digest(byte[] data, byte[] key) {
        try {
            // A JCA provider without this algorithm raises NoSuchAlgorithmException, which is
            // reported with the algorithm name.
            Mac mac = Mac.getInstance(getValue());
            // The raw key bytes are used as the key with no hashing or padding; a key the Mac
            // rejects becomes an INVALID_HASH_INIT_KEY error.
            mac.init(new SecretKeySpec(key, getValue()));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, getValue());
        } catch (InvalidKeyException e) {
            throw CommonError.INVALID_HASH_INIT_KEY.wrap(e);
        }
    }
}
