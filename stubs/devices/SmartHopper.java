// Stand-in for the Smart hopper coin changer (SSP, address 0x10, MYR 0.10/0.20/0.50): sync, key exchange, encrypted
// packets, setup, routes, coin levels per channel, payout by denomination, empty and poll events.
package devices;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SmartHopper extends SerialDevice {
    private static final byte STX = 0x7F;
    private static final long FIXED_KEY = 0x0123456701234567L;
    private static final byte[] CURRENCY = "MYR".getBytes();
    private static final int[] VALUES = {10, 20, 50};
    private static final byte OK = (byte) 0xF0, UNKNOWN = (byte) 0xF2, WRONG_PARAMS = (byte) 0xF3,
            OUT_OF_RANGE = (byte) 0xF4, CANNOT = (byte) 0xF5, NO_KEY = (byte) 0xFA;

    private final int[] levels = new int[VALUES.length];
    private final Deque<byte[]> events = new ArrayDeque<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();
    private boolean escape;
    private long generator, modulus;
    private byte[] key;
    private int count;
    private int protocol = 6;

    /** Coins of this value (minor units) in the hopper. */
    public synchronized int level(int value) {
        int channel = channel(value, CURRENCY, 0);
        return channel < 0 ? 0 : levels[channel];
    }

    @Override
    protected synchronized void received(byte[] bytes) {
        for (byte b : bytes) {
            boolean start = frame.size() == 0;
            if (b == STX && !start && !escape) {
                escape = true;
                continue;
            }
            if (escape && b != STX) {
                // the 0x7F was not doubled: a new packet began
                frame.reset();
                frame.write(STX);
            }
            escape = false;
            if (start && b != STX) {
                continue;
            }
            frame.write(b);
            byte[] f = frame.toByteArray();
            if (f.length >= 3 && f.length == (f[2] & 0xFF) + 5) {
                frame.reset();
                packet(f);
            }
        }
    }

    private void packet(byte[] f) {
        int len = f[2] & 0xFF;
        int crc = crc(f, 1, len + 3);
        if ((f[len + 3] & 0xFF) != (crc & 0xFF) || (f[len + 4] & 0xFF) != crc >> 8 || (f[1] & 0x7F) != 0x10) {
            return;
        }
        byte[] data = Arrays.copyOfRange(f, 3, 3 + len);
        if (data.length == 0 || data[0] != 0x7E) {
            send(frame(f[1], data.length == 0 ? new byte[]{WRONG_PARAMS} : answer(data)));
        } else if (key == null) {
            send(frame(f[1], new byte[]{NO_KEY}));
        } else {
            byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 1, data.length));
            if (plain == null || plain.length < 7 || (plain[0] & 0xFF) + 7 > plain.length) {
                return;
            }
            int innerCrc = crc(plain, 0, plain.length - 2);
            int sequence = (int) le(plain, 1, 4);
            if ((plain[plain.length - 2] & 0xFF) != (innerCrc & 0xFF) || (plain[plain.length - 1] & 0xFF) != innerCrc >> 8
                    || sequence != count) {
                return;
            }
            count++;
            byte[] reply = answer(Arrays.copyOfRange(plain, 5, 5 + (plain[0] & 0xFF)));
            send(frame(f[1], encrypt(reply, sequence)));
        }
    }

    /** The reply data (status code, then its fields) for a command. */
    private byte[] answer(byte[] c) {
        switch (c[0]) {
            case 0x11: // sync
            case 0x0A: // enable
            case 0x09: // disable
                return new byte[]{OK};
            case 0x06: // host protocol version
                if (c.length != 2) return new byte[]{WRONG_PARAMS};
                protocol = c[1];
                return new byte[]{OK};
            case 0x4A: // generator
            case 0x4B: // modulus
                if (c.length != 9) return new byte[]{WRONG_PARAMS};
                long prime = le(c, 1, 8);
                if (prime <= 0 || !BigInteger.valueOf(prime).isProbablePrime(30)) return new byte[]{OUT_OF_RANGE};
                if (c[0] == 0x4A) generator = prime; else modulus = prime;
                return new byte[]{OK};
            case 0x4C: { // host inter key -> slave inter key; both sides now hold g^(host*slave) mod p
                if (c.length != 9) return new byte[]{WRONG_PARAMS};
                if (generator == 0 || modulus == 0) return new byte[]{CANNOT};
                BigInteger p = BigInteger.valueOf(modulus), r = BigInteger.valueOf(1 + random.nextInt(Integer.MAX_VALUE));
                long slaveInter = BigInteger.valueOf(generator).modPow(r, p).longValue();
                long shared = BigInteger.valueOf(le(c, 1, 8)).modPow(r, p).longValue();
                key = new byte[16];
                System.arraycopy(toLe(FIXED_KEY, 8), 0, key, 0, 8);
                System.arraycopy(toLe(shared, 8), 0, key, 8, 8);
                count = 0;
                return concat(new byte[]{OK}, toLe(slaveInter, 8));
            }
            case 0x05: { // setup: unit type, firmware, currency, protocol, channels, values u16, currency per channel
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(OK);
                r.write(0x03);
                r.writeBytes("0110".getBytes());
                r.writeBytes(CURRENCY);
                r.write(protocol);
                r.write(VALUES.length);
                for (int value : VALUES) r.writeBytes(toLe(value, 2));
                for (int value : VALUES) r.writeBytes(CURRENCY);
                return r.toByteArray();
            }
            case 0x3B: // route: 00 payout / 01 cashbox, value u32, currency
                if (c.length != 9) return new byte[]{WRONG_PARAMS};
                return new byte[]{c[1] > 1 || channel((int) le(c, 2, 4), c, 6) < 0 ? OUT_OF_RANGE : OK};
            case 0x34: { // set level: count u16, value u32, currency
                if (c.length != 10) return new byte[]{WRONG_PARAMS};
                int channel = channel((int) le(c, 3, 4), c, 7);
                if (channel < 0) return new byte[]{OUT_OF_RANGE};
                levels[channel] = (int) le(c, 1, 2);
                return new byte[]{OK};
            }
            case 0x35: { // get level: value u32, currency
                if (c.length != 8) return new byte[]{WRONG_PARAMS};
                int channel = channel((int) le(c, 1, 4), c, 5);
                return channel < 0 ? new byte[]{OUT_OF_RANGE} : concat(new byte[]{OK}, toLe(levels[channel], 2));
            }
            case 0x46: return payout(c);
            case 0x3F: // empty all: every coin goes to the cashbox
                if (!events.isEmpty()) return new byte[]{CANNOT, 3};
                Arrays.fill(levels, 0);
                events.add(new byte[]{(byte) 0xC2});
                events.add(new byte[]{(byte) 0xC3});
                return new byte[]{OK};
            case 0x07: { // poll: one pending event per poll, nothing when idle
                // Only the oldest queued event is returned per poll in this stub. The real
                // hopper's poll reply lists every event raised since the previous poll. Here, the
                // dispensing and dispensed events of one payout, or the two events of an empty,
                // take two polls to arrive.
                byte[] event = events.poll();
                return event == null ? new byte[]{OK} : concat(new byte[]{OK}, event);
            }
            default:
                return new byte[]{UNKNOWN};
        }
    }

    /** 46 | n | (count u16 | value u32 | currency) x n | 58 pay (19 only tests): all or nothing. */
    private byte[] payout(byte[] c) {
        int n = c.length > 1 ? c[1] & 0xFF : -1;
        if (n < 1 || c.length != 3 + 9 * n || (c[c.length - 1] != 0x58 && c[c.length - 1] != 0x19)) {
            return new byte[]{WRONG_PARAMS};
        }
        if (!events.isEmpty()) return new byte[]{CANNOT, 3}; // busy
        int[] take = new int[VALUES.length];
        int value = 0;
        for (int i = 0; i < n; i++) {
            int channel = channel((int) le(c, 4 + 9 * i, 4), c, 8 + 9 * i);
            if (channel < 0) return new byte[]{OUT_OF_RANGE};
            take[channel] += (int) le(c, 2 + 9 * i, 2);
            value += (int) le(c, 2 + 9 * i, 2) * VALUES[channel];
        }
        for (int i = 0; i < VALUES.length; i++) {
            if (take[i] > levels[i]) return new byte[]{CANNOT, 1}; // not enough coins
        }
        if (c[c.length - 1] == 0x58) {
            for (int i = 0; i < VALUES.length; i++) levels[i] -= take[i];
            byte[] paid = concat(new byte[]{1}, concat(toLe(value, 4), CURRENCY));
            events.add(concat(new byte[]{(byte) 0xDA}, paid)); // dispensing
            events.add(concat(new byte[]{(byte) 0xD2}, paid)); // dispensed
        }
        return new byte[]{OK};
    }

    private int channel(int value, byte[] b, int currencyAt) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i] == value && Arrays.equals(CURRENCY, Arrays.copyOfRange(b, currencyAt, currencyAt + 3))) return i;
        }
        return -1;
    }

    /** 7E | AES(eLEN | count u32 | data | random pad | CRC16), a multiple of 16 bytes. */
    private byte[] encrypt(byte[] data, int sequence) {
        byte[] plain = new byte[(data.length + 7 + 15) / 16 * 16];
        random.nextBytes(plain);
        plain[0] = (byte) data.length;
        System.arraycopy(toLe(sequence, 4), 0, plain, 1, 4);
        System.arraycopy(data, 0, plain, 5, data.length);
        int crc = crc(plain, 0, plain.length - 2);
        plain[plain.length - 2] = (byte) crc;
        plain[plain.length - 1] = (byte) (crc >> 8);
        return concat(new byte[]{0x7E}, aes(Cipher.ENCRYPT_MODE, plain));
    }

    private byte[] aes(int mode, byte[] b) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(b);
        } catch (Exception e) {
            return null;
        }
    }

    /** 7F | SEQ | LEN | DATA | CRC lo, hi, with every later 0x7F doubled. */
    private static byte[] frame(byte seq, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = STX;
        f[1] = seq;
        f[2] = (byte) data.length;
        System.arraycopy(data, 0, f, 3, data.length);
        int crc = crc(f, 1, data.length + 3);
        f[data.length + 3] = (byte) crc;
        f[data.length + 4] = (byte) (crc >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        for (int i = 1; i < f.length; i++) {
            out.write(f[i]);
            if (f[i] == STX) out.write(STX);
        }
        return out.toByteArray();
    }

    /** CRC-16, polynomial 0x8005, seed 0xFFFF, most significant bit first. */
    private static int crc(byte[] b, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    private static long le(byte[] b, int from, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[from + i] & 0xFF);
        return v;
    }

    private static byte[] toLe(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >>> 8 * i);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
