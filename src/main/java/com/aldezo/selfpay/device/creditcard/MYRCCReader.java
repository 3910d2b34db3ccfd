/*
 * Drives a card reader over TCP as a bound Android service: clients bind, get the instance through
 * MyBinder and call enable, initializeSale, proceedSale, recovery or disable. Each call builds a
 * frame of STX, a two-byte size, a sequence byte, an event code, optional data, an XOR check byte
 * and ETX. It sends the frame with sendData to port 5000 at the IP stored under creditCardReaderIP
 * and waits for one reply. Every command except disable then posts a CCReaderEvent with its
 * command code and the payload from validRespon, or null when no valid reply came back. SEQ is
 * shared by all commands.
 */
package com.aldezo.selfpay.device.creditcard;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.aldezo.selfpay.device.CCReaderEvent;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.NetUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MYRCCReader extends Service {

    private static final String TAG = "MYRCCReader";
    private static final int PORT = 5000;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    public static final byte cmd_enable = 0x01;
    public static final byte cmd_disable = 0x02;
    public static final byte cmd_initializeSale = 0x21;
    public static final byte cmd_proceedSale = 0x22;
    public static final byte cmd_recovery = (byte) 0xEC;

    /**
     * Starts at 0 and only refreshSEQ changes it, so recovery sends whatever value the last
     * command used.
     */
    private byte SEQ = 0x00;

    /**
     * Set before the frame is sent, so it holds the new amount even when the reader never replies.
     */
    public double amount = 0;
    /**
     * Gate for initializeSale and proceedSale; disable clears it, and nothing in this class sets
     * it to true.
     */
    public boolean enabled = false;

    private MyBinder binder = new MyBinder();


    @Override
    public void onCreate() {
        // Paired with the unregister in onDestroy so the bus drops its reference when the service
        // ends.
        EventBus.getDefault().register(this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class MyBinder extends Binder {
        /**
         * Bound clients call the service's methods directly through this instance.
         */
        public MYRCCReader getService() {
            return MYRCCReader.this;
        }
    }

    /**
     * Byte arithmetic wraps 0x7F to 0x80 and goes on to 0xFF, which is replaced by 0x01, so after
     * the first call SEQ cycles through 0x01..0xFE.
     */
    private void refreshSEQ() {
        SEQ += 0x01;
        if (SEQ == (byte) 0xFF) SEQ = 0x01;
    }

    /**
     * Sends the local time as twelve BCD digits in six bytes, which with SEQ and the event code
     * gives size 8, and waits up to 10 s. Like every command here it blocks on the socket, so it
     * must run off the main thread, where Android refuses network I/O.
     */
    public void enable() {
        refreshSEQ();
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, STX);                 // STX
        ByteUtils.putShortToList2(list, (short) 0x08);          // Size
        ByteUtils.putBytesToList(list, SEQ);                 // SEQ
        ByteUtils.putBytesToList(list, cmd_enable);          // EVENT CODE
        ByteUtils.putBytesToList(list,                   // DATA
                TextUtils.str2BCD(DateUtils.format(DateUtils.currentTimeMillis(), "yyMMddHHmmss")));
        // The check byte is the XOR over every byte from STX through the data, taken before ETX is
        // appended.
        ByteUtils.putBytesToList(list, getCRC(ByteUtils.arraylistTobytes(list)));    // CRC

        ByteUtils.putBytesToList(list, ETX);                 // ETX

        byte[] responData = sendData(ByteUtils.arraylistTobytes(list), 10000);
        EventBus.getDefault().post(new CCReaderEvent(cmd_enable, validRespon(responData, SEQ)));
    }

    public void disable() {
        // Cleared before sending, so sale calls are refused even if this frame fails; the reply is
        // neither checked nor posted.
        enabled = false;
        refreshSEQ();
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, STX);                 // STX
        // Size 2 counts only SEQ and the event code, giving a 7-byte frame.
        ByteUtils.putShortToList2(list, (short) 0x02);          // Size
        ByteUtils.putBytesToList(list, SEQ);                 // SEQ
        ByteUtils.putBytesToList(list, cmd_disable);         // EVENT CODE
        ByteUtils.putBytesToList(list, getCRC(ByteUtils.arraylistTobytes(list)));    // CRC
        ByteUtils.putBytesToList(list, ETX);                 // ETX
        sendData(ByteUtils.arraylistTobytes(list), 5000);
    }

    public void initializeSale(double amount) {
        if (!enabled) return;
        // Calls while disabled and amounts of 100000 or more are dropped with no frame and no
        // event.
        if (amount >= 100000) return;
        refreshSEQ();
        this.amount = amount;
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, STX);                 // STX
        ByteUtils.putShortToList2(list, (short) 0x08);          // Size
        ByteUtils.putBytesToList(list, SEQ);                 // SEQ
        ByteUtils.putBytesToList(list, cmd_initializeSale);  // EVENT CODE
        // The formatted amount, without its decimal point, is packed as BCD. The size field
        // declares six data bytes, so the digit string has to fill exactly that many.
        ByteUtils.putBytesToList(list,
                TextUtils.str2BCD(TextUtils.formatDouble3(amount).replace(".", "")));   // DATA
        ByteUtils.putBytesToList(list, getCRC(ByteUtils.arraylistTobytes(list)));    // CRC
        ByteUtils.putBytesToList(list, ETX);                 // ETX
        byte[] responData = sendData(ByteUtils.arraylistTobytes(list), 6000);
        EventBus.getDefault().post(new CCReaderEvent(cmd_initializeSale, validRespon(responData, SEQ)));
    }

    /**
     * Sends one 0x00 data byte (size 3) and allows 15 s, the longest wait of any command.
     */
    public void proceedSale() {
        if (!enabled) return;
        refreshSEQ();
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, STX);                 // STX
        ByteUtils.putShortToList2(list, (short) 0x03);          // Size
        ByteUtils.putBytesToList(list, SEQ);                 // SEQ
        ByteUtils.putBytesToList(list, cmd_proceedSale);     // EVENT CODE
        ByteUtils.putBytesToList(list, (byte) 0x00);                // DATA
        ByteUtils.putBytesToList(list, getCRC(ByteUtils.arraylistTobytes(list)));    // CRC
        ByteUtils.putBytesToList(list, ETX);                 // ETX
        byte[] responData = sendData(ByteUtils.arraylistTobytes(list), 15000);
        EventBus.getDefault().post(new CCReaderEvent(cmd_proceedSale, validRespon(responData, SEQ)));
    }

    /**
     * Unlike the other commands, this ignores enabled and does not advance SEQ, so it repeats the
     * last sequence number.
     */
    public void recovery() {
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, STX);                 // STX
        ByteUtils.putShortToList2(list, (short) 0x02);          // Size
        ByteUtils.putBytesToList(list, SEQ);                 // SEQ
        ByteUtils.putBytesToList(list, cmd_recovery);        // EVENT CODE
        ByteUtils.putBytesToList(list, getCRC(ByteUtils.arraylistTobytes(list)));    // CRC
        ByteUtils.putBytesToList(list, ETX);                 // ETX
        byte[] responData = sendData(ByteUtils.arraylistTobytes(list), 5000);
        EventBus.getDefault().post(new CCReaderEvent(cmd_recovery, validRespon(responData, SEQ)));
    }

    /**
     * Returns the raw reply, or null when the stored IP is not a valid address or when connect,
     * write or read fails, including when rcvTimeout expires. Connecting is capped at 3 s, and the
     * finally block closes the socket in every case.
     */
    private byte[] sendData(byte[] data, int rcvTimeout) {
        Socket socket = null;
        try {
            String sip = SPUtils.getInstance().getString("creditCardReaderIP", "");
            if (!NetUtils.isIPAddr(sip)) return null;
            Logcat.i(TAG, "send data：[" + ByteUtils.byte2HexString(data) + "]");
            Logcat.sendLog(TAG, "send data：[" + ByteUtils.byte2HexString(data) + "]");
            socket = new Socket();
            socket.connect(new InetSocketAddress(sip, PORT), 3000);
            socket.setSoTimeout(rcvTimeout);
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            // The loop stops once the buffer is full, so bytes past 1024 are not read.
            byte[] buffer = new byte[1024];
            int received = socket.getInputStream().read(buffer, 0, buffer.length);
            // A reply may come in several segments: read on until the frame that its size field
            // gives (size + 5 bytes) is all in.
            while (received > 0 && received < buffer.length
                    && (received < 3 || received < ByteUtils.byteArray2Short2(ByteUtils.subByteArray(buffer, 1, 2)) + 5)) {
                int more = socket.getInputStream().read(buffer, received, buffer.length - received);
                if (more < 0) break;
                received += more;
            }
            byte[] reply = ByteUtils.subByteArray(buffer, 0, received);
            Logcat.i(TAG, "rev data：[" + ByteUtils.byte2HexString(reply) + "]");
            Logcat.sendLog(TAG, "rev data：[" + ByteUtils.byte2HexString(reply) + "]");
            return reply;
        } catch (Exception e) {
            Logcat.i(TAG, e.getMessage());
            Logcat.sendLog(TAG, "socket exception: " + e.getMessage());
            return null;
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Example: a disable frame with SEQ 0x05 is 02, the size bytes 00 and 02 in either order, 05,
     * then 02. Their XOR is 0x07. An empty array gives 0.
     */
    private byte getCRC(byte[] data) {
        byte crc = 0;
        for (int i = 0; i < data.length; i++) {
            crc ^= data[i];
        }
        return crc;
    }

    /**
     * A reply is accepted only if it starts with STX, ends with ETX, is longer than 6 bytes and is
     * exactly size + 5 long. The result is the event code at index 4 followed by the size - 2 data
     * bytes from index 5. Example: size 3 means an 8-byte reply and a 2-byte result.
     */
    private byte[] validRespon(byte[] responData, byte seq) {
        if ((responData == null)
                || (responData.length <= 6)
                || (responData[0] != STX)
                || (responData[responData.length - 1] != ETX)) {
            return null;
        }
        short psize = ByteUtils.byteArray2Short2(ByteUtils.subByteArray(responData, 1, 2));
        if (responData.length != (psize + 5)) return null;
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, responData[4]); //event code
        if (psize > 2) {
            ByteUtils.putBytesToList(list, ByteUtils.subByteArray(responData, 5, psize - 2));
        }
        return ByteUtils.arraylistTobytes(list);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCCReaderEvent(CCReaderEvent event) {

    }
}
