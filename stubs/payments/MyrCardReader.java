// Stand-in for the MYR bank card reader that the app's MYRCCReader reaches over TCP (not the real reader): one frame
// each way per connection, 02|size|SEQ|EVT|DATA|XOR|03; a sale is approved only when a card is presented (presentCard).
package payments;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyrCardReader {
    static final int OK = 0x00, REFUSED = 0x01, DECLINED = 0x05, NO_CARD = 0x06;

    private final long cardWaitMs;
    private final Cards cards = new Cards();
    private ServerSocket server;
    private boolean enabled;
    private long amountCents; // of the sale initialised, 0 when none
    private byte[] last; // the last sale's reply data, for recovery
    private int stan, invoice;

    /** cardWaitMs: how long a proceeded sale waits for a card (the app waits 15 s for the answer). */
    public MyrCardReader(long cardWaitMs) {
        this.cardWaitMs = cardWaitMs;
    }

    public MyrCardReader start(int port) throws IOException {
        server = new ServerSocket(port);
        Thread thread = new Thread(this::serve, "MyrCardReader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        cards.cancel();
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** A card is held to the reader; true when a sale was waiting for it. */
    public boolean presentCard(String pan) {
        return cards.present(pan);
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> exchange(socket), "MyrCardReader-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
                // stop()
            }
        }
    }

    private void exchange(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (in.readByte() != 0x02) {
                return;
            }
            int size = in.readUnsignedShort();
            byte[] frame = new byte[size + 5];
            frame[0] = 0x02;
            frame[1] = (byte) (size >> 8);
            frame[2] = (byte) size;
            in.readFully(frame, 3, size + 2);
            if (frame[frame.length - 1] != 0x03 || xor(frame, frame.length - 2) != frame[frame.length - 2] || size < 2) {
                return; // not a frame: no answer
            }
            byte[] data = new byte[size - 2];
            System.arraycopy(frame, 5, data, 0, data.length);
            byte[] reply = answer(frame[4], data);
            OutputStream out = socket.getOutputStream();
            out.write(frame(frame[3], reply));
            out.flush();
        } catch (IOException ignored) {
            // the app gave up (its timeout) or sent half a frame
        }
    }

    /** The reply data: result code first. */
    private byte[] answer(byte event, byte[] data) {
        switch (event) {
            case 0x01: // enable
                synchronized (this) {
                    enabled = true;
                }
                return new byte[]{OK};
            case 0x02: // disable: a sale waiting for a card is cancelled
                synchronized (this) {
                    enabled = false;
                    amountCents = 0;
                }
                cards.cancel();
                return new byte[]{OK};
            case 0x21: // initialise a sale: 12 BCD digits of cents
                synchronized (this) {
                    String digits = data.length == 6 ? bcd(data, 0, 6) : "";
                    long cents = digits.matches("\\d{12}") ? Long.parseLong(digits) : 0;
                    if (!enabled || cents <= 0) {
                        return new byte[]{REFUSED};
                    }
                    amountCents = cents;
                    System.out.println("MYR reader: sale of " + cents / 100.0 + " waiting for a card");
                    return new byte[]{OK};
                }
            case 0x22: // proceed: wait for the card
                return proceed();
            case (byte) 0xEC: // recovery: the last sale's answer
                synchronized (this) {
                    return last == null ? new byte[]{REFUSED} : last;
                }
            default:
                return new byte[]{REFUSED};
        }
    }

    private byte[] proceed() {
        long cents;
        synchronized (this) {
            cents = amountCents;
        }
        if (cents <= 0) {
            return new byte[]{REFUSED};
        }
        String pan = cards.card(cards.await(), cardWaitMs);
        synchronized (this) {
            amountCents = 0;
            if (pan == null) {
                return new byte[]{NO_CARD};
            }
            boolean ok = Cards.approved(pan);
            System.out.println("MYR reader: card " + Cards.mask(pan) + (ok ? " approved" : " declined"));
            byte[] d = new byte[101];
            d[0] = (byte) (ok ? OK : DECLINED);
            put(d, 1, toBcd(Cards.digits(cents, 12)));
            put(d, 9, toBcd(new SimpleDateFormat("yyMMddHHmmss").format(new Date())));
            put(d, 15, toBcd((pan + "F".repeat(20)).substring(0, 20)));
            if (ok) {
                stan++;
                invoice++;
                put(d, 65, ascii(Cards.digits(System.currentTimeMillis() / 1000, 6) + Cards.digits(stan, 6)));
                put(d, 77, toBcd(Cards.digits(stan, 6)));
                put(d, 80, ascii(Cards.digits((long) (Math.random() * 1_000_000), 6)));
                d[90] = (byte) (pan.startsWith("4") ? 0x16 : pan.startsWith("5") ? 0x20 : 0x81);
                put(d, 95, ascii(Cards.digits(invoice, 6)));
                last = d;
            }
            return d;
        }
    }

    private static byte[] frame(byte seq, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = data.length + 1;
        out.write(0x02);
        out.write(size >> 8);
        out.write(size);
        out.write(seq);
        out.writeBytes(data);
        byte[] head = out.toByteArray();
        out.write(xor(head, head.length));
        out.write(0x03);
        return out.toByteArray();
    }

    private static byte xor(byte[] b, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static void put(byte[] to, int at, byte[] b) {
        System.arraycopy(b, 0, to, at, b.length);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] toBcd(String hexDigits) {
        byte[] b = new byte[hexDigits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hexDigits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String bcd(byte[] b, int from, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + n; i++) {
            s.append(String.format("%02X", b[i]));
        }
        return s.toString();
    }
}
