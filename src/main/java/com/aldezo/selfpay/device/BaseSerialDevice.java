/*
 * Opens a serial port with the settings given to the constructor and, once start has run, polls
 * its input on a Timer thread every 66 ms. Each poll reads whatever bytes are waiting and posts
 * them on the default EventBus as a CmdEvent tagged with deviceType. send writes to the same port
 * from the caller's thread. start opens the port before scheduling, startNoRev opens it without
 * polling, and stop cancels the timer and closes the port, after which start can open and poll
 * again.
 */
package com.aldezo.selfpay.device;

import android_serialport_api.SerialPort;

import com.aldezo.selfpay.util.Logcat;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 串口设备基类，定时轮询接收数据
 */
public class BaseSerialDevice {
    private static final String TAG = "BaseSerialDevice";
    public Timer executor;
    /**
     * Set true only after the SerialPort constructor returns; the poll task and send do nothing
     * while it is false.
     */
    public boolean isOpen = false;
    private String portName;
    private int baudRate;
    private int dateBit;
    private int stopBits;
    private int parity;
    private int deviceType;

    private SerialPort serialPort;
    /**
     * Never scheduled itself: start runs it from a fresh wrapper task, so it can be called again
     * after stop.
     */
    private TimerTask revTask = new TimerTask() {
        @Override
        public void run() {
            if (isOpen) {
                try {
                    // available() sizes the buffer so a tick drains what is buffered without
                    // waiting; nothing is read or posted when it is 0.
                    int len = serialPort.getInputStream().available();
                    if (len > 0) {
                        byte[] bytes = new byte[len];
                        serialPort.getInputStream().read(bytes);
                        revData(bytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    };

    public BaseSerialDevice() {
    }

    public BaseSerialDevice(int deviceType, String portName, int baudRate, int dateBit, int stopBits, int parity) {
        this.deviceType = deviceType;
        this.portName = portName;
        this.baudRate = baudRate;
        this.dateBit = dateBit;
        this.stopBits = stopBits;
        this.parity = parity;
    }


    /**
     * Opens the port if needed, then polls every 66 ms, starting after a first delay of 66 ms. A
     * TimerTask can be scheduled only once, so each new timer polls through a task of its own.
     */
    public void start() {
        if (!isOpen) {
            openPort();
        }
        if (executor == null) {
            executor = new Timer();
            executor.schedule(new TimerTask() {
                @Override
                public void run() {
                    revTask.run();
                }
            }, 66, 66);
        }
    }

    /**
     * 仅打开串口，不启动接收线程
     * */
    public void startNoRev() {
        if (!isOpen) {
            openPort();
        }
    }

    public void stop() {


        try {
            if (executor != null) {
                executor.cancel();
                // A cancelled Timer cannot take new tasks, so it is dropped and the next start
                // builds a new one.
                executor = null;
            }

        } catch (Exception e) {
        }

        try {
            if (revTask != null) {
                revTask.cancel();
            }
        } catch (Exception e) {
        }
        if (isOpen) {
            serialPort.close();
            serialPort = null;
            isOpen = false;
        }
    }

    public void openPort() {
        try {
            // SerialPort takes parity before data bits and stop bits, which is not the order used
            // by this class's constructor.
            serialPort = new SerialPort(new File(portName), baudRate, parity, dateBit, stopBits);
            isOpen = true;
            Logcat.d(TAG, "打开串口成功：" + portName + ",DeviceType：" + DeviceType.getCode(deviceType).content());
            Logcat.sendLog(TAG, "打开串口成功：" + portName + ",DeviceType：" + DeviceType.getCode(deviceType).content());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void send(byte[] data) {
        if (isOpen && data != null) {
            try {
                serialPort.getOutputStream().write(data);
                serialPort.getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void printFlush() {

    }

    public void revData(byte[] data) {
        EventBus.getDefault().post(new CmdEvent(deviceType, data));
    }
}
