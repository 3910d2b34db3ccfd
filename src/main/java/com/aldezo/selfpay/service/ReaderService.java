/*
 * An Android started service that opens the scanner serial port and starts the card reader and
 * coin recognizer services alongside itself. It turns each scanner CmdEvent received over EventBus
 * into a ScannerEvent carrying the bytes as UTF-8 text. Registration, the port and the two child
 * services are opened in onCreate and closed in onDestroy, so the two must stay paired.
 */
package com.aldezo.selfpay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.device.coin.recognizer.ICTService;
import com.aldezo.selfpay.device.rfm.RFMService;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 读卡/扫码/识币服务：启动读卡器(RFMService)和识币器(ICTService)，并打开扫码器串口，
 * 扫到的文本以 ScannerEvent 发出
 */
public class ReaderService extends Service {
    private static final String TAG = "ReaderService";
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * Evaluated while the service object is constructed. The stored port_scanner value (8 when
     * unset) is an index into the ports array, so an index past its end throws before onCreate
     * runs.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_scanner", 8)];
    private BaseSerialDevice scanner;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        // CmdEvents from other device types are ignored, and the whole data array becomes one
        // QR_CODE event.
        if (event != null && event.getDeviceType() == DeviceType.SCANNER.code() && scanner != null) {
            EventBus.getDefault().post(new ScannerEvent(ScannerEvent.QR_CODE, new String(event.getData(), StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        // 115200 8N1, as VGuangService opens the same scanner port
        scanner = new BaseSerialDevice(DeviceType.SCANNER.code(), portName, 115200, 8, 1, 0);
        scanner.start();
        startService(new Intent(this, RFMService.class));
        startService(new Intent(this, ICTService.class));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        scanner.stop();
        stopService(new Intent(this, RFMService.class));
        stopService(new Intent(this, ICTService.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound.
        return null;
    }
}
