/*
 * Supplies a 31-bit probable prime, a non-negative random long and modular exponentiation for key
 * exchange.
 */
package com.aldezo.selfpay.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SSP 密钥交换（Diffie-Hellman）用的随机数与素数。素数小于 2^31，两数相乘不超出 long。
 */
public class RandomNumber {

    private final SecureRandom random = new SecureRandom();

    public long GeneratePrime() {
        return BigInteger.probablePrime(31, random).longValue();
    }

    /**
     * 非负随机数
     */
    public long GenerateRandomNumber() {
        return random.nextLong() & Long.MAX_VALUE;
    }

    /**
     * x 的 y 次方模 n
     */
    public long XpowYmodN(long x, long y, long n) {
        long result = 1;
        x %= n;
        // Square-and-multiply over the bits of y, and n must be nonzero. For example, 3^5 mod 7
        // sets result to 3 on bit 0 and squares x to 2, then 4. On bit 2 it gives 3*4 mod 7 = 5.
        while (y > 0) {
            if ((y & 1) == 1) {
                result = result * x % n;
            }
            x = x * x % n;
            y >>= 1;
        }
        return result;
    }
}
