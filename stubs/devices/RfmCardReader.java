// Stand-in for the RFM300 card reader (RFMService): frames 02|LEN|CMD|DATA|BCC|03 in, 02|LEN|CMD|STATUS|DATA|BCC|03
// out. A card tapped on it stays in the field until taken away; its 1K memory is read by sector and written by block.
package devices;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RfmCardReader extends SerialDevice {
    private static final int OK = 0, NO_CARD = 1, ANTENNA_OFF = -40;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean antenna;
    private long cardNo;                        // 0 = no card in the field
    private byte[] memory;                      // 64 blocks of 16 bytes

    /**
     * Puts a card on the reader, its record in sector 1 (the kiosk's default icSector): chargeType (4 temporary,
     * 2 monthly), carType and the entry time now.
     */
    public synchronized void tap(long cardNo, int chargeType, int carType) {
        ByteBuffer record = ByteBuffer.allocate(64 * 16);
        record.position(16 * 4 + 2);
        record.put((byte) chargeType).put((byte) carType).putInt(0).putInt(0).putInt(0);
        record.putInt((int) (System.currentTimeMillis() / 1000));
        this.cardNo = cardNo;
        // Each tap starts from fresh memory, so blocks written on an earlier tap of the same card
        // are gone, whereas a real card keeps what was written to it.
        this.memory = record.array();
    }

    /** Takes the card away. */
    public synchronized void takeCard() {
        cardNo = 0;
    }

    @Override
    protected synchronized void received(byte[] bytes) {
        input.write(bytes, 0, bytes.length);
        byte[] in = input.toByteArray();
        int start = 0;
        while (start < in.length) {
            if (in[start] != 0x02) {
                start++;
                continue;
            }
            if (in.length - start < 2) {
                break;
            }
            int len = in[start + 1] & 0xFF;
            if (in.length - start < len + 4) {
                break;
            }
            byte bcc = 0;
            for (int i = start + 1; i < start + len + 2; i++) {
                bcc ^= in[i];
            }
            if (len >= 1 && bcc == in[start + len + 2] && in[start + len + 3] == 0x03) {
                byte[] data = new byte[len - 1];
                System.arraycopy(in, start + 3, data, 0, len - 1);
                answer(in[start + 2], data);
                start += len + 4;
            } else {
                start++;
            }
        }
        input.reset();
        input.write(in, start, in.length - start);
    }

    private void answer(byte cmd, byte[] data) {
        switch (cmd) {
            case 65:                                    // open antenna
                antenna = true;
                reply(cmd, OK);
                break;
            case 70:                                    // look for a card
                reply(cmd, !antenna ? ANTENNA_OFF : cardNo == 0 ? NO_CARD : OK);
                break;
            case 71:                                    // card number, 4 bytes big-endian
                if (cardNo == 0) {
                    reply(cmd, NO_CARD);
                } else {
                    reply(cmd, OK, ByteBuffer.allocate(4).putInt((int) cardNo).array());
                }
                break;
            case 94: {                                  // read sector: its three data blocks
                int sector = data.length == 1 ? data[0] & 0xFF : -1;
                if (cardNo == 0 || sector < 0 || sector > 15) {
                    reply(cmd, NO_CARD);
                } else {
                    byte[] blocks = new byte[48];
                    System.arraycopy(memory, sector * 64, blocks, 0, 48);
                    reply(cmd, OK, blocks);
                }
                break;
            }
            case 95: {                                  // write block: block number and 16 bytes
                int block = data.length == 17 ? data[0] & 0xFF : -1;
                // Block 0 can be written here, while a real 1K card keeps that block read-only.
                if (cardNo == 0 || block < 0 || block > 63 || block % 4 == 3) {
                    reply(cmd, NO_CARD);
                } else {
                    System.arraycopy(data, 1, memory, block * 16, 16);
                    reply(cmd, OK);
                }
                break;
            }
            case 96:                                    // buzzer
                reply(cmd, OK);
                break;
            default:
                reply(cmd, NO_CARD);
                break;
        }
    }

    private void reply(byte cmd, int status, byte... data) {
        byte[] r = new byte[data.length + 6];
        r[0] = 0x02;
        r[1] = (byte) (data.length + 2);
        r[2] = cmd;
        r[3] = (byte) status;
        System.arraycopy(data, 0, r, 4, data.length);
        for (int i = 1; i < r.length - 2; i++) {
            r[r.length - 2] ^= r[i];
        }
        r[r.length - 1] = 0x03;
        send(r);
    }
}
