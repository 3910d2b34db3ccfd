/*
 * Drives a coin device over a serial port as an Android service. A one-second timer sends setup
 * commands while state is 0, and device replies arrive as EventBus CmdEvents that move a two-step
 * init: first reading the channel table, then sending the channel mask. Once state is 1, frames
 * starting 0x08 become credit OptEvents of type 1. Clients bound through MyBinder call revAmount
 * to add a coin to the stored count per channel, and payout to dispense coins greedily and post
 * the unpaid rest as type 3. The ch table and the stored coinDenomination JSON are shared by all
 * these paths.
 */
package com.aldezo.selfpay.device.coin.change;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CPICoinService extends Service {

    private static final String TAG = "CPICoinService";
    private static final long PERIOD_TIMER_TASK = 1000;
    private BaseSerialDevice device;
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * Index into the ports array, stored under port_coin_change with 8 as default; an index
     * outside the array throws when the service object is created.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_coin_change", 8)];
    private int baudRate = 9600;
    private int dateBit = 8;
    private int stopBits = 1;
    private int parity = 0;
    public int state = 0;//0-initializing 1-ready
    private Timer timer;
    /**
     * Init sub-step while state is 0: 0 waits for the 24-byte channel table, and 1 waits for a
     * single 0 byte after the mask is sent; both the timer and onCmdEvent branch on it.
     */
    private int initStep = 0;
    /**
     * Scale read from the channel table reply; each channel byte is multiplied by it to get its ch
     * value.
     */
    private double multiple = 1;
    /**
     * Channel values indexed by device channel; replaced per currency in onCreate and again by the
     * device's table during init.
     */
    public int[] ch = {5, 10, 20, 50, 100};
    private CashDenom denom;
    /**
     * Amount left unpaid after the latest payout, carried in its type 3 event.
     */
    private double notChangeAmount = 0;
    /**
     * Running value of coins sent during one payout, reset to 0 once it is subtracted.
     */
    private double changeAmount = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        // Text is turned into bytes before the device type check; null means the init reply is
        // still being gathered.
        byte[] data = dataFormat(event.getData());
        if (data == null) return;
        if (event.getDeviceType() == DeviceType.COIN_CPI.code()) {
            if (device != null) {
                if (state == 0 && initStep == 0 && data.length == 24) {
                    // data[4] is read as a signed power of ten: with data[3] = 25 and data[4] = 1,
                    // multiple is 2.5, so a channel byte of 4 gives 10.
                    multiple = Byte.toUnsignedInt(data[3]) / Math.pow(10, data[4]);
                    List<Integer> arr = new ArrayList<>();
                    // Bytes 7 to 22 hold 16 channel values. An empty channel keeps its place as 0,
                    // so ch[n] is the value of device channel n; only empty channels after the
                    // last used one are left out.
                    int last = 22;
                    while (last >= 7 && data[last] == 0) last--;
                    for (int i = 7; i <= last; i++) {
                        // The cast truncates: with multiple 2.5, a byte of 3 gives 7.
                        arr.add((int) (Byte.toUnsignedInt(data[i]) * multiple));
                    }
                    ch = new int[arr.size()];
                    for (int i = 0; i < ch.length; i++) {
                        ch[i] = arr.get(i);
                    }
                    // From now on the timer sends the channel mask instead of the table request.
                    initStep = 1;
                } else if (state == 0 && initStep == 1 && data.length == 1 && data[0] == 0) {
                    state = 1;
                    EventBus.getDefault().post(new OptEvent(8, DeviceType.COIN_CPI.code(), 0d));
                } else if (state == 1 && data.length == 3 && data[0] == 0x08) {
                    if ((data[1] & 0x40) == 0x40) {
                        byte position = (byte) (data[1] & 0x0F);
                        // ch is in the unit of CurrencyUtil.getDivide(), the credit in currency
                        // units. An index past the end of ch gives 0, and no credit event is posted.
                        double money = position < ch.length ? (double) ch[position] / CurrencyUtil.getDivide() : 0;
                        Logcat.d(TAG, "receive money=" + money + ",position=" + position);
                        Logcat.sendLog(TAG, "receive money=" + money + ",position=" + position);
                        if (money > 0) {
                            EventBus.getDefault().post(new OptEvent(1, DeviceType.COIN_CPI.code(), money));
                        }
                    } else if ((data[1] & 0x50) == 0x50) {
                        byte position = (byte) (data[1] & 0x0F);
                        double money = position < ch.length ? (double) ch[position] / CurrencyUtil.getDivide() : 0;
                        Logcat.d(TAG, "receive money=" + money + ",position=" + position);
                        Logcat.sendLog(TAG, "receive money=" + money + ",position=" + position);
                        if (money > 0) {
                            EventBus.getDefault().post(new OptEvent(1, DeviceType.COIN_CPI.code(), money));
                        }
                    }
                }
            }
        }
    }

    private String cacheStr = "";

    // Joins hex text chunks until the 24-byte init reply is complete
    private byte[] dataFormat(byte[] data) {
        // Spaces, CR and LF are dropped so that only hex digits are joined.
        String s = new String(data).replaceAll(" ", "").replace("\n", "").replace("\r", "");
        if (state == 0 && initStep == 0 && !TextUtils.isEmpty(cacheStr)) {
            s = cacheStr + s;
        }
        // While the table is awaited, text under 48 hex digits (24 bytes) is held in cacheStr, so
        // two 24-digit chunks join into one table.
        if (state == 0 && initStep == 0 && s.length() < 48) {
            cacheStr = s;
            return null;
        }
        // In any other state, text passes through at once, and the cache is cleared so held text
        // is used only once.
        cacheStr = "";
        return ByteUtils.hexString2ArrayByte(s);
    }

    /**
     * Returned by onBind so a bound client can call revAmount, payout and empty on this instance.
     */
    public class MyBinder extends Binder {

        public CPICoinService getService() {
            return CPICoinService.this;
        }
    }

    private MyBinder binder = new MyBinder();

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        // Currency picks default channel values until the device sends its own table; other
        // currencies keep the field's initial values.
        int symbol = SPUtils.getInstance().getInt("currency_symbol", 0);
        if (symbol == Currency.PHP.code()) {
            ch = new int[]{5, 10, 20};
        } else if (symbol == Currency.THB.code()) {
            ch = new int[]{1, 5, 10};
        } else if (symbol == Currency.EUR.code()) {
            ch = new int[]{50, 100, 200};
        } else if (symbol == Currency.ALL.code()) {
            ch = new int[]{10, 20, 50, 100};
        }
        // The device is created before the timer starts, so ticks see a non-null device.
        device = new BaseSerialDevice(DeviceType.COIN_CPI.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
        startTimer();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (device != null) {
            device.stop();
        }
        EventBus.getDefault().unregister(this);
        stopTimer();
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

    /**
     * Runs task after 200 ms and then every second; a call while timer is set does nothing.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 200, PERIOD_TIMER_TASK);
        }
    }

    /**
     * Cancels both the Timer and the task, ignoring any exception so that onDestroy goes on.
     */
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

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // Sends only while initializing; after state turns 1, each tick still runs but
                // sends nothing.
                if (device != null && device.isOpen && state == 0) {
                    byte[] data = null;
                    if (initStep == 0) {
                        // Single byte 0x09, repeated each second until the 24-byte table arrives.
                        data = new byte[]{0x09};
                    } else if (initStep == 1) {
                        String s = SPUtils.getInstance().getString("rev_denomination_coin", "012");
                        // bit mask of accepted coin channels
                        double total = 0;
                        // Each character is a channel digit and adds 2 to that power: "012" gives
                        // 1 + 2 + 4 = 7. A repeated digit adds twice, and a non-digit throws and
                        // is logged by the catch below.
                        for (int i = 0; i < s.length(); i++) {
                            total += Math.pow(2, Double.parseDouble(Character.toString(s.charAt(i))));
                        }
                        byte[] bs = ByteUtils.short2ByteArray((short) total);
                        // Command 0x0c with the two bytes of the mask in the reverse of
                        // short2ByteArray's order, then two 0xFF bytes.
                        data = new byte[]{0x0c, bs[1], bs[0], -1, -1};
                    }
                    device.send(data);
                }
            } catch (Exception ex) {
                Logcat.e(TAG, ex.getMessage());
            }
        }
    };

    public void revAmount(double amount) {
        // Truncates toward zero: with a divide of 100, 0.2 becomes 20 and matches ch {5, 10, 20}
        // at index 2.
        int intValue = (int) (amount * CurrencyUtil.getDivide());
        if (ch == null || ch.length <= 0) return;
        int index = -1;
        // When values repeat, the last match wins; no match leaves index -1, and nothing is
        // stored.
        for (int i = 0; i < ch.length; i++) {
            if (intValue == ch[i]) {
                index = i;
            }
        }
        //get current coinDenomination
        String coinDenomination = SPUtils.getInstance().getString("coinDenomination", null);
        // Missing or empty stored JSON starts from a new CashDenom.
        denom = new CashDenom();
        if (!TextUtils.isEmpty(coinDenomination)) {
            denom = JSONObject.parseObject(coinDenomination, CashDenom.class);
        }

        if (index >= 0) {
            //setByDenom
            int value = denom.getByIndex(index);
            denom.setByIndex(index, value + 1);
            //update denomination
            SPUtils.getInstance().putString("coinDenomination", JSONObject.toJSONString(denom));
        }
    }

    public void payout(double amount) {
        notChangeAmount = amount;
        // Zero posts type 3 with 0 at once and sends nothing.
        if (amount == 0) {
            EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_CPI.code(), notChangeAmount));
            return;
        }
        // Rounded to the nearest unit of ch. With a divide of 100, 1.15 becomes 115.
        int intValue = (int) Math.round(amount * CurrencyUtil.getDivide());
        Logcat.i(TAG, "payout intValue=" + intValue);

        //get current coinDenomination
        String coinDenomination = SPUtils.getInstance().getString("coinDenomination", null);
        denom = new CashDenom();
        if (!TextUtils.isEmpty(coinDenomination)) {
            denom = JSONObject.parseObject(coinDenomination, CashDenom.class);
        }
        int[] change_count = new int[ch.length];
        int total_change_count = 0;
        String s = SPUtils.getInstance().getString("change_denomination_coin", "012");
        // Greedy from the last channel down, using only channels listed in
        // change_denomination_coin. With ch {5, 10, 20} and 45, it dispenses 20 twice and 5 once.
        // At most 15 coins a channel, the most the 4-bit count of one payout command holds.
        for (int i = ch.length - 1; i >= 0; i--) {
            // The >10 test reads the local denom that this loop decrements, so a channel with 12
            // stored coins gives at most 2.
            while (s.contains(String.valueOf(i)) && //judge setting
                    (denom.getByIndex(i) > 10) &&//keep at least 10 coins
                    ch[i] > 0 && change_count[i] < 15 &&
                    (intValue >= ch[i])) {
                change_count[i] += 1;
                intValue -= ch[i];
                //setByDenom
                int value = denom.getByIndex(i);
                // This decrement only bounds the loop; stored counts change later in
                // updateCoinDenomination.
                denom.setByIndex(i, value - 1);
            }
            // Counts channels used, not coins.
            if (change_count[i] > 0) total_change_count += 1;

            Logcat.i(TAG, "change_count[" + i + "]=" + change_count[i]);
        }
        if (total_change_count > 0) {
            //send payout
            for (int i = 0; i < ch.length; i++) {
                if (change_count[i] > 0) {
                    byte high = (byte) (change_count[i] << 4);
                    byte low = (byte) i;
                    // Count goes in the high nibble and channel in the low one: 3 coins from
                    // channel 2 gives 0x32. ch has at most 16 entries, so i fits.
                    byte[] bs = new byte[]{0x0D, (byte) (high + low)};
                    Logcat.i(TAG, "Send[" + ByteUtils.printArrayByte(bs) + "]");
                    device.send(bs);
                    //delay 100ms
                    try {
                        // Blocks the calling thread 100 ms between commands.
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                    updateCoinDenomination(i, change_count[i]);
                    // Adds the value of the coins sent: 2 coins of 20 at a divide of 100 add 0.4.
                    changeAmount = TextUtils.addDouble(changeAmount, (double) change_count[i] * ch[i] / CurrencyUtil.getDivide());
                    Logcat.i(TAG, "changeAmount=" + changeAmount);
                }
            }

            // The remainder is what coins could not cover: asking 0.45 with 0.4 sent posts 0.05.
            notChangeAmount = TextUtils.subtractDouble(notChangeAmount, changeAmount);
            changeAmount = 0;
            Logcat.i(TAG, "notChangeAmount=" + notChangeAmount);
            EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_CPI.code(), notChangeAmount));
        } else {
            // No coin was sent, so the whole amount is posted as unpaid.
            EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_CPI.code(), notChangeAmount));
        }
    }

    /**
     * Reloads counts from storage rather than using the denom field, subtracts count at index
     * without going below 0, and saves.
     */
    private void updateCoinDenomination(int index, int count) {
        //get current coinDenomination
        String coinDenomination = SPUtils.getInstance().getString("coinDenomination", null);
        CashDenom denom = new CashDenom();
        if (!TextUtils.isEmpty(coinDenomination)) {
            denom = JSONObject.parseObject(coinDenomination, CashDenom.class);
        }
        //setByDenom
        int value = denom.getByIndex(index);
        denom.setByIndex(index, Math.max(value - count, 0));
        //update denomination
        SPUtils.getInstance().putString("coinDenomination", JSONObject.toJSONString(denom));
    }

    /**
     * Only posts type 7 with 0; nothing is sent to the device.
     */
    public void empty() {
        EventBus.getDefault().post(new OptEvent(7, DeviceType.COIN_CPI.code(), 0d));
    }

}
