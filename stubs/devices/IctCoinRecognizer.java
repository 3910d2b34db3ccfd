// Stand-in for the ICT coin recognizer: answers 90|05|cmd|03|sum frames (enable, disable, status) and, while
// enabled, reports an inserted coin as 90|06|12|code|03|sum with the coin's code for its currency.
package devices;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class IctCoinRecognizer extends SerialDevice {
    private static final int STX = 0x90, ETX = 0x03;
    /** Coin value per code (index), for each currency the recognizer can be set up for. */
    private static final Map<String, double[]> CODES = Map.of(
            "MYR", new double[]{0, 0.1, 0.2, 0.5, 0.1, 0.2, 0.5},
            "THB", new double[]{0, 1, 1, 5, 10, 2, 5},
            "PHP", new double[]{0, 0, 1, 5, 10, 1, 5, 10, 20},
            "COP", new double[]{0, 0, 100, 0, 200, 500, 1000},
            "CLP", new double[]{0, 10, 50, 100, 500},
            "CNY", new double[]{0, 0.1, 0.5, 1, 0.1, 0.5, 1},
            "USD", new double[]{0, 0.1, 0.5, 1, 0.1, 0.5, 1},
            "EUR", new double[]{0, 0, 0, 0, 0.5, 1, 2});

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean enabled;

    /** A coin of that value (major units) goes in; false if it is refused (unknown coin, disabled, no app). */
    public synchronized boolean insertCoin(String currency, double value) {
        double[] codes = CODES.getOrDefault(currency, new double[0]);
        // Where two codes share a value, such as 0.1 at codes 1 and 4 for MYR, the lower code is
        // always sent, while a real recognizer reports the code of the coin actually inserted.
        for (int code = 1; code < codes.length; code++) {
            if (codes[code] == value) {
                return enabled && send(frame(0x12, code));
            }
        }
        return false;
    }

    @Override
    protected synchronized void received(byte[] bytes) {
        for (byte b : bytes) {
            if (frame.size() == 0 && (b & 0xFF) != STX) {
                continue;
            }
            frame.write(b);
            byte[] f = frame.toByteArray();
            if (f.length == 5) {
                frame.reset();
                if (f[1] != 5 || f[3] != ETX || (f[4] & 0xFF) != sum(f, 4)) {
                    send(frame(0x4B)); // NAK
                } else if (f[2] == 0x01 || f[2] == 0x02) {
                    enabled = f[2] == 0x01;
                    send(frame(0x50)); // ACK
                } else if (f[2] == 0x11) {
                    send(frame(enabled ? 0x11 : 0x14)); // idle / coins not accepted
                } else {
                    send(frame(0x4B));
                }
            }
        }
    }

    /** 90 | LEN (whole frame) | fn | data | 03 | low byte of the sum of all before. */
    private static byte[] frame(int fn, int... data) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) STX;
        f[1] = (byte) f.length;
        f[2] = (byte) fn;
        for (int i = 0; i < data.length; i++) f[3 + i] = (byte) data[i];
        f[f.length - 2] = ETX;
        f[f.length - 1] = (byte) sum(f, f.length - 1);
        return f;
    }

    private static int sum(byte[] f, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) sum += f[i] & 0xFF;
        return sum & 0xFF;
    }
}
