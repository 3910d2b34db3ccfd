// Stand-in for the MEI note recycler (paper_machine_model 0, MeiService): frames 02|LEN|CTL|SUB|...|03|XOR, 7E1 done
// in software (bit 7 stripped on input, even parity added on output). Notes go to escrow, then are stacked or recycled.
package devices;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MeiRecycler extends SerialDevice {
    private static final int CAPACITY = 60;
    private final String currency;
    private final int[] notes;                  // note table, index 1..n on the wire
    private final int[] drumNote = new int[2];  // the two recycler drums: their note value and count
    private final int[] drumCount = new int[2];
    private final int[] floatLeft = new int[2];
    private final List<Integer> paidOut = new ArrayList<>();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean enabled;
    private long allowed = -1;                  // note table bits set by "set note inhibits"; all until then
    private int escrow;                         // note value in escrow, 0 = none
    private int stacked;                        // note value stacked or recycled, reported once
    private int dispenseDrum = -1, dispenseLeft;

    /** currency: 3 letters; notes: the note values in table order (whole currency units). */
    public MeiRecycler(String currency, int... notes) {
        this.currency = currency;
        this.notes = notes;
    }

    /** Loads drum 1 or 2 with count notes of value. */
    public synchronized MeiRecycler drum(int drum, int value, int count) {
        drumNote[drum - 1] = value;
        drumCount[drum - 1] = count;
        return this;
    }

    /** A person puts a note in: false if the recycler is disabled, busy or does not take this note. */
    public synchronized boolean insertNote(int value) {
        int index = indexOf(value);
        if (!enabled || escrow != 0 || stacked != 0 || index < 0 || (allowed >> index & 1) == 0) {
            return false;
        }
        escrow = value;
        return true;
    }

    /** The notes paid out since the last call (the customer takes them). */
    public synchronized List<Integer> takePaidOut() {
        List<Integer> taken = new ArrayList<>(paidOut);
        paidOut.clear();
        return taken;
    }

    @Override
    protected synchronized void received(byte[] bytes) {
        for (byte b : bytes) {
            // Bit 7 is dropped without any check, while on a real 7E1 line the receiver checks
            // that bit as even parity.
            input.write(b & 0x7F);
        }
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
            int len = in[start + 1];
            if (len < 5) {
                start++;
                continue;
            }
            if (in.length - start < len) {
                break;
            }
            byte xor = 0;
            for (int i = start + 1; i < start + len - 2; i++) {
                xor ^= in[i];
            }
            if (in[start + len - 2] == 0x03 && xor == in[start + len - 1]) {
                byte[] frame = new byte[len];
                System.arraycopy(in, start, frame, 0, len);
                answer(frame);
                start += len;
            } else {
                start++;
            }
        }
        input.reset();
        input.write(in, start, in.length - start);
    }

    private void answer(byte[] cmd) {
        int ctl = cmd[2];
        if ((ctl & 0x70) == 0x60) {          // auxiliary command: an empty reply
            reply(new byte[7], ctl, 0);
            return;
        }
        if ((ctl & 0x70) != 0x70 || cmd.length < 10) {
            return;
        }
        byte[] r = new byte[30];
        int sub = cmd[3];
        r[4] = 0x01;                          // idling
        r[10] = 0x05;                         // both drums idle
        switch (sub) {
            case 0x02: {                      // note spec of table index cmd[7]
                int index = cmd[7];
                if (index >= 1 && index <= notes.length) {
                    putNote(r, 10, notes[index - 1]);
                } else {
                    r[10] = 0;
                }
                break;
            }
            case 0x13: {                      // recycler table entry cmd[7]: count, capacity, index, note
                int index = cmd[7];
                if (index >= 1 && index <= notes.length) {
                    int drum = drumOf(notes[index - 1]);
                    r[12] = (byte) (drum < 0 ? 0 : drumCount[drum]);
                    r[13] = CAPACITY;
                    putNote(r, 14, notes[index - 1]);
                } else {
                    r[14] = 0;
                }
                break;
            }
            case 0x03: {                      // set note inhibits: 7 bits a byte, bit set = note taken
                allowed = 0;
                for (int i = 0; i < 4; i++) {
                    allowed |= (long) cmd[7 + i] << (7 * i);
                }
                break;
            }
            case 0x14:                        // set recycler: bit k = table entry k+1 goes to a drum
                r[10] = (byte) (setRecycler(cmd[7]) ? 1 : 0);
                break;
            case 0x16: {                      // dispense cmd[8] notes of table index cmd[7]
                dispenseDrum = tableDrum(cmd[7]);
                dispenseLeft = cmd[8];
                break;
            }
            case 0x18: {                      // move cmd[8] notes of table index cmd[7] to the cashbox
                int drum = tableDrum(cmd[7]);
                if (drum >= 0) {
                    floatLeft[drum] = Math.min(cmd[8], drumCount[drum]);
                }
                break;
            }
            case 0x15:                        // omnibus: enable, escrow orders, status
                if (!omnibus(cmd, r)) {        // nothing to report: a standard omnibus reply, idling
                    byte[] standard = new byte[11];
                    standard[3] = 0x01;
                    reply(standard, 0x20 | (ctl & 0x0F), 0);
                    return;
                }
                break;
            default:
                break;
        }
        reply(r, ctl, sub);
    }

    /** Applies the omnibus command; false when there is no note or recycler event to report. */
    private boolean omnibus(byte[] cmd, byte[] r) {
        enabled = cmd[4] != 0;
        if (escrow != 0 && ((cmd[5] & 0x20) != 0 || (cmd[7] & 0x01) != 0)) {
            int drum = drumOf(escrow);
            if ((cmd[7] & 0x01) != 0 && drum >= 0 && drumCount[drum] < CAPACITY) {
                drumCount[drum]++;            // recycled
            }                                 // else stacked in the cashbox
            stacked = escrow;
            escrow = 0;
        }
        if (stacked != 0) {
            r[4] = 0x11;                      // stacked, idling
            putNote(r, 12, stacked);
            stacked = 0;
        } else if (dispenseDrum >= 0 || dispenseLeft > 0) {
            r[4] = 0x00;
            r[10] = 0x25;                     // dispensing, both drums idle
            if (dispenseLeft > 0 && dispenseDrum >= 0 && drumCount[dispenseDrum] > 0) {
                drumCount[dispenseDrum]--;
                dispenseLeft--;
                paidOut.add(drumNote[dispenseDrum]);
                r[11] = 1;                    // one note paid out
                putNote(r, 12, drumNote[dispenseDrum]);
            } else {
                r[11] = 2;                    // dispense done
                dispenseDrum = -1;
                dispenseLeft = 0;
            }
        } else if (floatLeft[0] > 0 || floatLeft[1] > 0) {
            int drum = floatLeft[1] > 0 ? 1 : 0;
            floatLeft[drum]--;
            if (drumCount[drum] > 0) {
                drumCount[drum]--;
                r[4] = 0x11;
                r[10] = 0x15;                 // emptying, both drums idle
                putNote(r, 12, drumNote[drum]);
            }
        } else if (escrow != 0) {
            r[4] = 0x04;                      // escrowed
            putNote(r, 12, escrow);
        } else {
            return false;
        }
        return true;
    }

    private boolean setRecycler(int mask) {
        int drum = 0;
        for (int k = 0; k < notes.length && drum < 2; k++) {
            if ((mask >> k & 1) == 0) {
                continue;
            }
            if (drumNote[drum] != notes[k] && drumCount[drum] > 0) {
                return false;
            }
            drumNote[drum++] = notes[k];
        }
        return true;
    }

    private int indexOf(int value) {
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private int drumOf(int value) {
        return drumNote[0] == value ? 0 : drumNote[1] == value ? 1 : -1;
    }

    private int tableDrum(int index) {
        return index >= 1 && index <= notes.length ? drumOf(notes[index - 1]) : -1;
    }

    /** At off the note's table index, then its ISO code, 3-digit value, exponent sign and 2 digits. */
    private void putNote(byte[] r, int off, int value) {
        r[off] = (byte) (indexOf(value) + 1);
        int exponent = 0;
        while (value > 999) {
            value /= 10;
            exponent++;
        }
        String s = currency + String.format("%03d+%02d", value, exponent);
        for (int i = 0; i < s.length(); i++) {
            r[off + 1 + i] = (byte) s.charAt(i);
        }
    }

    private void reply(byte[] r, int ctl, int sub) {
        int len = r.length;
        r[0] = 0x02;
        r[1] = (byte) len;
        r[2] = (byte) ctl;
        if (sub != 0) {
            r[3] = (byte) sub;
        }
        r[len - 2] = 0x03;
        for (int i = 1; i < len - 2; i++) {
            r[len - 1] ^= r[i];
        }
        for (int i = 0; i < len; i++) {
            if (Integer.bitCount(r[i] & 0x7F) % 2 == 1) {
                r[i] |= (byte) 0x80;
            }
        }
        send(r);
    }
}
