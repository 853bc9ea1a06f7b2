// A stand-in for the hotel-key lock SDK, which no registry serves: its JNI ECC library, in Java.
package com.uecc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * ECDH on secp160r1, the curve of the 20-byte keys the lock protocol sends (a public key is x then
 * y, 40 bytes, a private key and a secret 20 bytes, all big-endian). Like the native uECC calls,
 * both return 1 on success and 0 on failure.
 */
public class UEccUtility {
    static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFF", 16);
    static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    static final BigInteger B = new BigInteger("1C97BEFC54BD7A8B65ACF89F81D4D4ADC565FA45", 16);
    static final BigInteger[] G = {
            new BigInteger("4A96B5688EF573284664698968C38BB913CBFC82", 16),
            new BigInteger("23A628553168947D59DCC912042351377AC5FB32", 16)};
    static final SecureRandom RANDOM = new SecureRandom();

    public static int jniMakeKey(byte[] publicKey, byte[] privateKey) {
        BigInteger d;
        do {
            d = new BigInteger(160, RANDOM);
        } while (d.signum() == 0);
        BigInteger[] q = multiply(G, d);
        if (q == null) {
            return 0;
        }
        put(d, privateKey, 0);
        put(q[0], publicKey, 0);
        put(q[1], publicKey, 20);
        return 1;
    }

    public static int jniSharedSecret(byte[] publicKey, byte[] privateKey, byte[] secret) {
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 20));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey, 20, 40));
        // A point off the curve is refused.
        if (x.compareTo(P) >= 0 || y.compareTo(P) >= 0
                || !y.pow(2).mod(P).equals(x.pow(3).add(A.multiply(x)).add(B).mod(P))) {
            return 0;
        }
        BigInteger[] s = multiply(new BigInteger[]{x, y}, new BigInteger(1, privateKey));
        if (s == null) {
            return 0;
        }
        put(s[0], secret, 0);
        return 1;
    }

    /** p + q in affine coordinates; null is the point at infinity. */
    static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
        if (p == null) {
            return q;
        }
        if (q == null) {
            return p;
        }
        BigInteger l;
        if (p[0].equals(q[0])) {
            if (!p[1].equals(q[1]) || p[1].signum() == 0) {
                return null;
            }
            l = p[0].pow(2).multiply(BigInteger.valueOf(3)).add(A).multiply(p[1].shiftLeft(1).modInverse(P)).mod(P);
        } else {
            l = q[1].subtract(p[1]).multiply(q[0].subtract(p[0]).modInverse(P)).mod(P);
        }
        BigInteger x = l.pow(2).subtract(p[0]).subtract(q[0]).mod(P);
        return new BigInteger[]{x, l.multiply(p[0].subtract(x)).subtract(p[1]).mod(P)};
    }

    static BigInteger[] multiply(BigInteger[] p, BigInteger k) {
        BigInteger[] r = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) {
                r = add(r, p);
            }
        }
        return r;
    }

    /** v as 20 big-endian bytes at off. */
    static void put(BigInteger v, byte[] out, int off) {
        byte[] bytes = v.toByteArray();
        int len = Math.min(bytes.length, 20);
        Arrays.fill(out, off, off + 20, (byte) 0);
        System.arraycopy(bytes, bytes.length - len, out, off + 20 - len, len);
    }
}
