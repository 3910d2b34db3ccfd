/*
 * Drives an RFM300 card reader over a serial port and turns its replies into CardInfoBean events.
 * A timer sends a look-card command to the reader, and replies come back through onCmdEvent on the
 * main thread. A successful look-card triggers a catch-card, a new card number triggers a sector
 * read, and the decoded bean is posted on the event bus. writeCardInfo sends one 16-byte block,
 * and each write acknowledgement in onCmdEvent sends the next. The state that links these steps is
 * cardNo, cardInfoBean, writeData and writeIndex.
 */
package com.aldezo.selfpay.device.rfm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * RFM300 读卡器
 */
public class RFMService extends Service {

    private BaseSerialDevice device;
    private static final String TAG = "RFMService";
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * Index from the port_reader preference, default 8, into the ports array; an index beyond the
     * array throws while the service is constructed.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_reader", 8)];
    private int baudRate = 19200;
    private int dateBit = 8;
    private int stopBits = 1;
    private int parity = 0;
    /**
     * Blocks are addressed as icSector * 4 + chunk, so sector 1 uses blocks 4, 5 and 6 for the
     * three chunks.
     */
    private int icSector = 1; // 默认使用第1块扇区
    /**
     * Zero means no card. A catch reply with the same number is ignored, so a card left on the
     * reader is read only once until cleanData resets this.
     */
    private long cardNo = 0;
    private Timer timer;
    private TimerTask task;
    private static final long PERIOD_TIMER_TASK = 666;

    private byte[] writeData;// 写数据刚好是三个块(48字节)
    /**
     * Chunk of writeData last sent, which is also the block offset inside the sector.
     */
    private int writeIndex = 0;

    public long timeMillis = System.currentTimeMillis();

    /**
     * 事件总线接收到数据
     *
     * @param eventData
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent eventData) {
        // Events for other device types share the bus and are ignored.
        if (eventData != null && eventData.getDeviceType() == DeviceType.RFM300.code().intValue() && device != null) {
            timeMillis = System.currentTimeMillis();
            RFMBean bean = RFMCmd.analysis(eventData.getData());
            if (bean.getResult() == 0) {
                switch (bean.getCmd()) {
                    case RFMCmd.CMD_CATCH_CARD:
                        if (bean.getCardNo() > 0 && cardNo != bean.getCardNo()) {
                            Logcat.sendLog(TAG, "CMD_CATCH_CARD:bean.getCardNo()=" + bean.getCardNo() + ",cardNo=" + cardNo);
                            cardNo = bean.getCardNo();
                            // If the sector read never succeeds, this number-only bean is what the
                            // look-card branch later posts as a temporary card.
                            cardInfoBean = new CardInfoBean();
                            cardInfoBean.setCardNo(cardNo);
                            // 读IC卡
                            byte[] cmdData = RFMCmd.readSectorData(icSector);
                            device.send(cmdData);
                        }
                        break;
                    case RFMCmd.CMD_READ_SECTOR:
                        if (cardNo > 0) {
                            cardInfoBean = RFMCmd.byteArray2CardInfoBean(bean.getData());
                            cardInfoBean.setCardNo(cardNo);
                            cardInfoBean.setChargeCarType((byte) 2);
                            Logcat.d(TAG, cardInfoBean.toString());
                            // Only charge types 2 and 4 are posted. Any other bean stays pending,
                            // so the next look-card success posts it as TEMPORARY with the default
                            // car type.
                            if (cardInfoBean.getChargeType() == 2 || cardInfoBean.getChargeType() == 4) {
                                EventBus.getDefault().post(cardInfoBean);
                                Logcat.d(TAG, "post ic");
                                // Cleared so the look-card branch does not post the same card a
                                // second time.
                                cardInfoBean = null;
                            } else {
                                ToastUtils.showTaskToast("data error: " + cardInfoBean.getChargeType());
                            }
                        }
                        device.send(RFMCmd.buzzerData(0));//关蜂鸣
                        break;
                    case RFMCmd.CMD_LOOK_CARD:
                        // The timer's look-card reply either posts a pending bean or, when none is
                        // waiting, asks the reader to catch the card and report its number.
                        if (cardInfoBean != null) {
                            cardInfoBean.setChargeType((byte) ChargeType.TEMPORARY.code());
                            cardInfoBean.setCarType((byte) SPUtils.getInstance().getInt("defaultCarType", 2));
                            cardInfoBean.setChargeCarType((byte) SPUtils.getInstance().getInt("defaultCarType", 2));
                            EventBus.getDefault().post(cardInfoBean);
                            Logcat.d(TAG, "post id");
                            cardInfoBean = null;
                        } else {
                            byte[] cmdData = RFMCmd.catchCardData();
                            device.send(cmdData);
                        }
                        break;
                    case RFMCmd.CMD_WRITE_BLOCK:
                        Logcat.d(TAG, "Rev[" + ByteUtils.printArrayByte(eventData.getData()) + "]");
                        // Trace for a non-monthly write starting at 1: the ack raises this to 2
                        // and sends bytes 32 to 47 to block +2. The next ack makes it 3, which
                        // resets the state and turns off the buzzer.
                        writeIndex++;
                        // writeData must be exactly 48 bytes, or the chain stops after the first
                        // block.
                        if (writeIndex > 0 && writeIndex < 3 && writeData != null && writeData.length == 48) {
                            byte[] cmdData = RFMCmd.writeBlockData(icSector * 4 + writeIndex,
                                    ByteUtils.subByteArray(writeData, writeIndex * 16, 16));
                            device.send(cmdData);
                        } else {
                            writeData = null;
                            writeIndex = 0;
                            device.send(RFMCmd.buzzerData(0));//关蜂鸣
                        }
                        break;
                    default:

                        break;
                }
            } else if (bean.getResult() == -40 && bean.getCmd() == RFMCmd.CMD_LOOK_CARD) {
                byte[] bytes = RFMCmd.openWireData();
                device.send(bytes);
            } else {
                // 其他错误 清空标记
                cleanData();
            }
        }
    }

    private CardInfoBean cardInfoBean;

    /**
     * Monthly cards start at chunk 0 and write all three blocks; the others start at chunk 1 and
     * leave the first block untouched. Failures are only logged.
     */
    public void writeCardInfo(CardInfoBean bean) {
        try {
            writeData = RFMCmd.cardInfoBean2ByteArray(bean);
            Logcat.d(TAG, "writeData[" + ByteUtils.printArrayByte(writeData) + "]");
            if (bean.getChargeType() == ChargeType.MONTHLY.code()) {
                writeIndex = 0;// 月卡
            } else {
                writeIndex = 1;
            }

            byte[] cmdData = RFMCmd.writeBlockData(icSector * 4 + writeIndex,
                    ByteUtils.subByteArray(writeData, writeIndex * 16, 16));// 只更新扇区内容
            device.send(cmdData);

        } catch (Exception e) {
            Logcat.e(TAG, "writeCardInfo fail: " + e.getMessage());
        }
    }

    /**
     * Only cardNo is reset; a pending cardInfoBean and any write in progress are kept.
     */
    private void cleanData() {
        cardNo = 0;
    }

    /**
     * 初始化服务
     */
    @Override
    public void onCreate() {
        // Registered before the device starts, so the reader's first replies reach onCmdEvent.
        EventBus.getDefault().register(this);//注册
        device = new BaseSerialDevice(DeviceType.RFM300.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();

        icSector = SPUtils.getInstance().getInt("icSector", 1); // 扇区
        startTimer();
        super.onCreate();
    }

    /**
     * 释放服务
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        stopTimer();
        if (device != null) {
            device.stop();
        }
        super.onDestroy();
    }

    /**
     * Unregisters and stops the timer before the device is swapped, then rereads the port and
     * sector preferences. Card and write state carry over to the new device.
     */
    public void restartDevice() {
        Logcat.i(TAG, "restartDevice");
        EventBus.getDefault().unregister(this);
        stopTimer();
        if (device != null) {
            device.stop();
        }
        portName = ports[SPUtils.getInstance().getInt("port_reader", 8)];
        device = new BaseSerialDevice(DeviceType.RFM300.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
        icSector = SPUtils.getInstance().getInt("icSector", 1); // 扇区
        startTimer();
        EventBus.getDefault().register(this);
    }

    private MyBinder binder = new MyBinder();

    /**
     * Lets bound clients get the service itself, to call writeCardInfo or restartDevice.
     */
    public class MyBinder extends Binder {
        public RFMService getService() {
            return RFMService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Task and timer are made only when null, so a repeated call does not schedule twice, but
     * openWireData is sent on every call.
     */
    private void startTimer() {
        if (task == null) {
            task = new TimerTask() {

                @Override
                public void run() {
                    if (device != null) {
                        byte[] lookCard = RFMCmd.lookCardData();
                        device.send(lookCard);
                    }
                }
            };
        }
        if (timer == null) {
            timer = new Timer();
            // First look-card after 1000 ms, then every 666 ms.
            timer.schedule(task, 1000, PERIOD_TIMER_TASK);
        }

        if (device != null) {
            byte[] data = RFMCmd.openWireData();
            device.send(data);
        }
    }

    /**
     * Both are nulled because a cancelled Timer or TimerTask cannot be scheduled again; startTimer
     * then builds new ones.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

}
