/*
 * Turns scans from a serial-port scanner into card events. onCreate registers with EventBus and
 * starts a BaseSerialDevice tagged as SCANNER. That device's CmdEvents come back to onCmdEvent on
 * the main thread, where they are parsed as a number and reposted as a CardInfoBean with a
 * temporary charge type. onDestroy undoes both steps, and bound clients reach the running instance
 * through MyBinder.
 */
package com.aldezo.selfpay.device.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VGuangService extends Service {
    private static final String TAG = "VGuangService";
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * The port is picked by the index saved under "port_scanner" into the ports resource array, so
     * an index outside the array throws while the service is being constructed.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_scanner", 8)];
    private int baudRate = 115200;
    private int dateBit = 8;
    private int stopBits = 1;
    private int parity = 0;
    private BaseSerialDevice device;
    private MyBinder binder = new MyBinder();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        // Events from other devices share the bus, so only SCANNER events pass, and none pass
        // before onCreate has set device.
        if (event == null || event.getDeviceType() != DeviceType.SCANNER.code() || device == null) {
            return;
        }
        try {
            long cardNo = Long.parseLong(new String(event.getData(), "UTF-8"));
            CardInfoBean cardInfoBean = new CardInfoBean();
            // The scanned text must be a decimal integer, and dividing by 10 drops its last digit,
            // e.g. "1234567" gives card number 123456. Text that is not numeric or too long throws
            // and is only printed, so no card event is posted.
            cardInfoBean.setCardNo(cardNo / 10);
            cardInfoBean.setChargeType((byte) ChargeType.TEMPORARY.code());
            cardInfoBean.setCarType((byte) SPUtils.getInstance().getInt("defaultCarType", 2));
            EventBus.getDefault().post(cardInfoBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class MyBinder extends Binder {

        public VGuangService getService() {
            return VGuangService.this;
        }
    }

    public VGuangService() {
    }

    @Override
    public void onCreate() {
        // Registering before start puts the subscriber in place for the device's first event.
        EventBus.getDefault().register(this);
        device = new BaseSerialDevice(DeviceType.SCANNER.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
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

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (device != null) {
            device.stop();
        }
        super.onDestroy();
    }
}
