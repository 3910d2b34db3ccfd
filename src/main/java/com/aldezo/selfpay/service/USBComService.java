/*
 * Looks for two USB devices, a reader and a scanner, by vendor and product id, and asks the user
 * for permission to use each through a broadcast with a custom action. The first match of each
 * kind is kept in a field, and the scanner is opened at once to check whether its second interface
 * can be claimed. A second timer can poll at 500 ms; starting it always cancels any earlier one,
 * so only one scanner timer runs at a time.
 */
package com.aldezo.selfpay.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.aldezo.selfpay.util.Logcat;

import java.util.Timer;
import java.util.TimerTask;

public class USBComService extends Service {
    private static final String TAG = "USBComService";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbDevice reader;
    private UsbDevice scanner;
    private Timer timer_reader;
    private TimerTask task_reader;
    private Timer timer_scanner;
    private TimerTask task_scanner;

    private void startTimerScanner() {
        // Cancelling first keeps repeated starts from leaving older timers running.
        stopTimerScanner();

        timer_scanner = new Timer();
        task_scanner = new TimerTask() {
            @Override
            public void run() {
            }
        };
        // First run after 500 ms, then every 500 ms.
        timer_scanner.schedule(task_scanner, 500, 500);
    }

    private void stopTimerScanner() {
        // Both the task and the timer are cancelled and cleared, so calling this twice or before
        // any start is harmless.
        if (task_scanner != null) {
            task_scanner.cancel();
            task_scanner = null;
        }
        if (timer_scanner != null) {
            timer_scanner.cancel();
            timer_scanner = null;
        }
    }

    private Thread mReadingthread;

    public USBComService() {
    }

    @Override
    public void onCreate() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 3000);

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    private void findDevice() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Broadcast used as the reply to a USB permission request; request code 0 is shared with
        // initDevice.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    private void initDevice() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            // The null check keeps the first matching device; later matches with the same product
            // id are ignored.
            if (reader == null && device.getProductId() == 53) {
                // Permission is requested asynchronously, so the device is stored before the user
                // has answered.
                manager.requestPermission(device, pi);
                reader = device;
                Logcat.i(TAG, "init reader success: " + reader);
                Logcat.sendLog(TAG, "init reader success: " + reader);
            }

            if (scanner == null && device.getProductId() == 7458 && device.getVendorId() == 7851) {
                manager.requestPermission(device, pi);
                scanner = device;
                Logcat.i(TAG, "init scanner success: " + scanner);
                Logcat.sendLog(TAG, "init scanner success: " + scanner);

                // The scanner is opened right after its permission request, without waiting for
                // the reply.
                openDevice(device);
            }
        }
    }

    private void openDevice(UsbDevice device) {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = manager.openDevice(device);

        Logcat.i(TAG, "device.getInterfaceCount()=" + device.getInterfaceCount());
        // Index 1 is the second interface, so the device must expose at least two.
        UsbInterface intf = device.getInterface(1);

        // With force set to true, Android detaches the kernel driver from the interface if needed.
        boolean claimed = connection.claimInterface(intf, true);//强行申请
        if (claimed) {
            Logcat.i(TAG, "claimInterface success, intf.getEndpointCount()=" + intf.getEndpointCount());
            // The connection is closed on both branches, which releases the interface; this only
            // tests that the claim works.
            connection.close();
        } else {
            Logcat.i(TAG, "claimInterface fail");
            connection.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
