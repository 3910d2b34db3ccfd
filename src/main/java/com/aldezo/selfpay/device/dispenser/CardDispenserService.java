/*
 * Android bound service that drives a card dispenser over a serial port. onCreate registers with
 * the default EventBus, opens the port and starts a Timer that sends a status command one second
 * after start and every ten seconds after that, from the timer thread; onDestroy undoes these
 * steps. Callers bind, take the instance from MyBinder and call dispenseCard. Both commands are
 * framed by cmdData, and frames arriving as CmdEvent are only logged in hex.
 */
package com.aldezo.selfpay.device.dispenser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardDispenserService extends Service {

    private static final String TAG = "CardDispenserService";
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /**
     * Null until onCreate, so getStatus and dispenseCard send nothing before the service is
     * created.
     */
    private BaseSerialDevice device;
    private String portName = "/dev/ttyS3";
    private int baudRate = 9600;
    private int dateBit = 8;
    private int stopBits = 1;
    private int parity = 0;
    private Timer timer;
    private MyBinder binder = new MyBinder();

    /**
     * Delivered on the main thread; the payload is logged and not otherwise parsed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        byte[] data = event.getData();
        Logcat.i(TAG, "Rev: [" + ByteUtils.byte2HexString(data) + "]");
    }

    private void getStatus() {
        if (device != null) {
            Logcat.i(TAG, "send cmd getStatus");
            byte[] data = cmdData((byte) 0x32, (byte) 0x30, null);
            device.send(data);
        }
    }

    public void dispenseCard(byte slot) {
        if (device != null) {
            Logcat.i(TAG, "send cmd dispenseCard");
            byte cmd = (byte) 0x31;
            byte[] data = cmdData(cmd, slot, null);
            device.send(data);
        }
    }

    /**
     * Frame: STX, length (2 bytes), cmd, param, data, ETX, XOR checksum over all preceding bytes.
     */
    private byte[] cmdData(byte cmd, byte param, byte[] data) {
        byte crc = 0x00;

        ArrayList<Byte> bytes = new ArrayList<>();
        ByteUtils.putBytesToList(bytes, STX);
        // The length counts cmd and param plus data, so null data gives 2 and three data bytes
        // give 5.
        ByteUtils.putShortToList2(bytes, (short) (data == null ? 2 : 2 + data.length));
        ByteUtils.putBytesToList(bytes, cmd);
        ByteUtils.putBytesToList(bytes, param);
        ByteUtils.putBytesToList(bytes, data);
        ByteUtils.putBytesToList(bytes, ETX);

        // Runs after ETX is appended and before the checksum byte, so the XOR includes STX and ETX
        // but not itself.
        for (int i = 0; i < bytes.size(); i++) {
            crc = (byte) (crc ^ bytes.get(i));
        }

        ByteUtils.putBytesToList(bytes, crc);
        return ByteUtils.arraylistTobytes(bytes);
    }

    public class MyBinder extends Binder {
        public CardDispenserService getService(){
            return CardDispenserService.this;
        }
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        // Opened before the timer is scheduled, so the first status poll one second later finds
        // device set.
        device = new BaseSerialDevice(DeviceType.CARD_DISPENSER.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 1000, 10 * 1000);
        }
        super.onCreate();
    }


    private TimerTask task = new TimerTask() {
        public void run() {
            getStatus();

        }
    };

    @Override
    public void onDestroy() {
        // Unregistering first stops new events reaching the service while the timer and port are
        // shut down.
        EventBus.getDefault().unregister(this);
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {

        }
        if (device != null) {
            device.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
