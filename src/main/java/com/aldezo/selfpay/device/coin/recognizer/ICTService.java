/*
 * Runs a coin acceptor on a serial port as an Android service. onCreate opens the port, sends the
 * enable frame and starts a timer that sends a status query every 6666 ms. Bytes read from the
 * port arrive as CmdEvent posts on the main thread. onCmdEvent joins those chunks into whole
 * frames, and revCmd acts on the function code at index 2. The first ACK posts a device event, and
 * each accepted coin with a positive value posts a payment event. A stop report from the device
 * makes the service enable acceptance again until compelete() sets the disable flag.
 */
package com.aldezo.selfpay.device.coin.recognizer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICTService extends Service {

    private static final String TAG = "ICTService";
    private static final long PERIOD_TIMER_TASK = 6666;

    private BaseSerialDevice device;

    private Timer timer;
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * The port index comes from preferences, with 8 as the default. It is read while the instance
     * is built, so a stored index outside the array throws before onCreate runs.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_coin_recognizer", 8)];// 必传 串口名
    private int baudRate = 9600;//通信速率 --- 必传
    private int dateBit = 8;//数据位长度默认8 - 必传
    private int stopBits = 1;//停止位默认1 - 必传
    private int parity = 0;//校验位，0为无校验
    /**
     * Stays 0 until the first ACK frame arrives, then becomes 1. It only gates the one-time event
     * with code 8.
     */
    private int state; //设备状态

    /**
     * Holds the bytes of a frame that is still being assembled, or null when none is pending.
     */
    byte[] cache = null;

    public boolean disable = false;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent cmdEvent) {
        // Rebuilds frames that arrive in pieces. A chunk starting with STX begins a new frame and
        // drops any partial one; other chunks are appended to the cache. A frame is handled once
        // its total length equals the length byte at index 1. Bytes past that length are the
        // next frame, read the same way.
        if (cmdEvent != null && cmdEvent.getDeviceType() == DeviceType.COIN_RECOGNIZER_ICT.code() && device != null) {
            byte[] datas = cmdEvent.getData();
            if (datas != null) {
                if (datas[0] == ICTCmd.STX) {  //说明是一帧数据的开头
                    cache = null;
                    // Byte 1 counts the whole frame, STX and checksum included, as in
                    // creatCmdData, where a 5-byte frame carries 0x05. It is a signed byte, so
                    // only lengths 1 to 127 can match; 0 or a negative value falls through to the
                    // cache branch.
                    if (datas.length > 1 && datas.length == datas[1]) {  //说明是完整的帧
                        revCmd(datas);
                    } else if (datas.length > 1 && datas[1] > 0 && datas.length > datas[1]) { //一次读到多帧
                        revCmd(ByteUtils.subByteArray(datas, 0, datas[1]));
                        // Example: 8 bytes with length byte 5 give revCmd one 5-byte frame, and
                        // the 3 remaining bytes are fed back here. The cache was cleared above, so
                        // a remainder that does not start with STX starts a fresh join.
                        onCmdEvent(new CmdEvent(cmdEvent.getDeviceType(), ByteUtils.subByteArray(datas, datas[1], datas.length - datas[1])));
                    } else { //保存到缓存
                        cache = datas;
                    }
                } else {
                    byte[] byteData = ByteUtils.concat(cache, datas);
                    if (byteData.length > 1 && byteData.length == byteData[1]) {  //说明是完整的帧
                        revCmd(byteData);
                    } else if (byteData.length > 1 && byteData[1] > 0 && byteData.length > byteData[1]) { //一次读到多帧
                        // The cache is cleared before recursing so that the leftover bytes are not
                        // joined again to bytes already handled.
                        cache = null;
                        revCmd(ByteUtils.subByteArray(byteData, 0, byteData[1]));
                        onCmdEvent(new CmdEvent(cmdEvent.getDeviceType(), ByteUtils.subByteArray(byteData, byteData[1], byteData.length - byteData[1])));
                    } else { //保存到缓存
                        cache = byteData;
                    }

                }

            }

        }
    }

    private void revCmd(byte[] data) {
        // Cases that contain only a break accept the frame and take no action.
        switch (data[2]) {
            case ICTCmd.REV_ACK:
                if (state == 0) {
                    state = 1;
                    //设备上线
                    EventBus.getDefault().post(new OptEvent(8, DeviceType.COIN_RECOGNIZER_ICT.code(), 0.0));

                }

                break;

            case ICTCmd.REV_NAK:
                break;

            case ICTCmd.REV_FISHING:

                break;

            case ICTCmd.REV_ACCEPTING:
                // Byte 3 carries the coin code, which CurrencyUtil maps to a value. A result of
                // zero or less is logged but posts no event.
                double demon = CurrencyUtil.getDemon(data[3]);
                Logcat.d(TAG, "收钱：" + demon + ",data[3]=" + data[3]);
                Logcat.sendLog(TAG, "收钱：" + demon + ",data[3]=" + data[3]);
                if (demon > 0) {
                    //收到的面额
                    EventBus.getDefault().post(new OptEvent(1, DeviceType.COIN_RECOGNIZER_ICT.code(), demon));
                }

                break;

            case ICTCmd.REV_VERSION:

                break;
            case ICTCmd.REV_IDLING:

                break;
            case ICTCmd.REV_PROBLEM:

                break;
            case ICTCmd.REV_ERROR:

                break;
            case ICTCmd.REV_DISABLE:
                //收到停止收币的状态时，若尚未完成则重新开始收钱
                if (!disable) {  //完成后也会收到这条消息，此时不应重新开始
                    device.send(ICTCmd.creatCmdData(ICTCmd.CMD_ENABLE)); //重新开始收钱
                }

                break;
        }

    }


    /**
     * 接钱完成了
     */
    public void compelete() {
        // The flag is set before sending, so the stop report that follows is not answered with a
        // new enable command.
        disable = true;
        device.send(ICTCmd.creatCmdData(ICTCmd.CMD_DISABLE));
    }


    public class MyBinder extends Binder {
        public ICTService getService() {
            return ICTService.this;
        }
    }

    /**
     * Runs on the Timer's own thread, not on the main thread where frames are handled. It only
     * sends while the port is open.
     */
    private TimerTask task = new TimerTask() {
        public void run() {
            if (device != null && device.isOpen) {
                byte[] data = ICTCmd.creatCmdData(ICTCmd.CMD_STATUS);
                device.send(data);
            }
        }
    };


    @Override
    public void onCreate() {
        // Registers before the port starts, so frames read right after start still reach
        // onCmdEvent.
        EventBus.getDefault().register(this);
        device = new BaseSerialDevice(DeviceType.COIN_RECOGNIZER_ICT.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();

        byte[] data = ICTCmd.creatCmdData(ICTCmd.CMD_ENABLE);
        device.send(data);  //开始收钱

        startTimer();

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Unregistering first stops frame handling before the port is closed.
        EventBus.getDefault().unregister(this);
        stopTimer();
        if (device != null) {
            device.stop();
        }

        super.onDestroy();
    }

    private MyBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void startTimer() {

        // The null check keeps a second call from scheduling the task again. A TimerTask instance
        // can be scheduled only once, so after stopTimer this service cannot restart polling.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 200, PERIOD_TIMER_TASK);
        }

    }

    private void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {

        }


        try {
            if (task != null) {
                task.cancel();
            }
        } catch (Exception e) {

        }

    }
}
