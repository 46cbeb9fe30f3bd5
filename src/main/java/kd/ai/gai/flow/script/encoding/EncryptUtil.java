/*
 * Computes a Base64-encoded digest of a string with either MD5 or SHA-256, chosen by exact
 * algorithm name; the plaintext is encoded as UTF-8 and followed by one zero byte before hashing.
 */
package kd.ai.gai.flow.script.encoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.err.CommonError;
import kd.bos.dataentity.resource.ResManager;

/**
 * 摘要加密工具类
 */
public class EncryptUtil {

    private static final String MD5 = "MD5";
    private static final String SHA256 = "SHA-256";


    /**
     * 摘要加密
     *
     * @param sourceStr  明文
     * @param algorithm 加密算法 MD5 SHA-256
     * @return Base64编码的摘要
     */
    public static String encrypt(String sourceStr, String algorithm) {
        // Names are matched case-sensitively, so "md5", "SHA256" or a null algorithm fall through
        // to the unsupported-algorithm exception.
        if (MD5.equals(algorithm)) {
            return innerDigest(sourceStr, getMd5Instance());
        } else if (SHA256.equals(algorithm)) {
            return innerDigest(sourceStr, getSha256Instance());
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持加密算法：%s", "EncryptUtil_0", "ai-gai-flow", new Object[0]), algorithm));

    }

    private static String innerDigest(String sourceStr, MessageDigest md) {
        // A fresh MessageDigest comes from getInstance on every call, so no hashing state is
        // shared between calls; a null sourceStr fails here with NullPointerException.
        md.update(sourceStr.getBytes(D.UTF_8));
        // 在明文之后追加一个00字节再计算摘要
        md.update((byte) 0x00);
        byte[] btDigest = md.digest();
        return new String(kd.ai.gai.flow.misc.Base64.encode(btDigest), D.UTF_8);
    }

    private static MessageDigest getMd5Instance() {
        try {
            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            // A missing provider algorithm is rethrown as the platform's hash-algorithm error
            // carrying the algorithm name.
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
        }
    }

    private static MessageDigest getSha256Instance() {
        try {
            return MessageDigest.getInstance(SHA256);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, SHA256);
        }
    }
}
