/*
 * Drives a coin changer over a serial port as an Android service. A one-second timer sends sync,
 * protocol or poll frames. Replies arrive as CmdEvent chunks, which are joined into whole frames,
 * CRC-checked, decrypted when needed and handed on according to state. In state 0 the replies walk
 * a step machine through key exchange, protocol version, setup request, per-channel routing,
 * per-channel stored counts and enable, and then state becomes 1. Bound clients call empty,
 * payoutAmount and revAmount through MyBinder; the coin counts per channel are kept as JSON under
 * "coinDenomination" in SPUtils, and results are posted on EventBus as OptEvent.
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
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.http.bean.CashDenomBean;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartCoinService extends Service {
    private static final String TAG = "SmartCoinService";
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * Index into the resource port list, from the saved "port_coin_change" setting with a default
     * of 8. It is read once when the service object is built.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_coin_change", 8)];
	private int baudRate = 9600;
    private int dateBit = 8;// 数据位
    private int stopBits = 2;// 停止位
    private int parity = 0;// 效验位
    private BaseSerialDevice device;
    /**
     * Time the last frame was written. The timer only sends when more than 200 ms have passed
     * since then.
     */
    private long sendTime=0;
    private Timer timer;
    public int state = 0;//状态:0=正在初始化,1=初始化完成,2=正在回收,3=正在找零

    private static final long PERIOD_TIMER_TASK = 1 * 1000;

    /**
     * Current init step, one of the SmartCmd INIT_ values. The timer compares it with
     * INIT_PROTOCOL_VERSION to decide where a stalled init restarts.
     */
    private int initStep = 0;
    /**
     * Channel being routed or loaded during init. It is reset to 0 by each timer tick in state 0
     * and when a per-channel loop ends.
     */
    private int index = 0;
    public SmartConfig config = new SmartConfig();
    /**
     * Key material built up over the init steps; send and revCmd use it to encrypt and decrypt.
     */
    private SSPKeys keys = new SSPKeys();
    private static final long FIXEDKEY = 81985526925837671L;
    private byte addr = 0x10;
    private int count = 0;
    private static final byte PROTOCOL_VERSION = 7;
    /**
     * Each call flips the top bit because the byte sum wraps: 0x10 gives 0x90, and 0x90 + 0x80
     * wraps back to 0x10, so consecutive frames alternate between the two addresses.
     */
    private byte getAddr() {
        addr+=0x80;
        return addr;
    }

    /**
     * Returns the current value and then increments it. On reaching Integer.MAX_VALUE it restarts
     * at 0, so MAX_VALUE itself is never returned.
     */
    private int getCount() {
        if (count == Integer.MAX_VALUE) count = 0;
        return count++;
    }
    /**
     * Runs on the main thread and only acts on COIN_SMART events once device exists. Chunks are
     * cached raw and unescaped as a whole, so an escaped pair split across two chunks is joined
     * before unescaping.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event){
        if(event != null && event.getDeviceType() == DeviceType.COIN_SMART.code().intValue() && device !=null){
            byte[] cmd = event.getData();
            if (cmd != null && cmd.length > 0) {
                // a frame starting with 0x7F begins a new packet, anything else continues the cached one
                if (cmd[0] == SmartCmd.STX) {
                    // A new start byte drops any unfinished bytes left from an earlier packet.
                    cache = null;
                    // A packet is complete when its length, with each doubled 0x7F counted once,
                    // equals the length byte at index 2 plus 5. For example, cmd[2] = 1 needs
                    // exactly 6 bytes. Shorter frames are kept in cache until the rest arrives.
                    byte[] frame = SmartCmd.reEscapeChar(cmd);
                    if (frame != null && frame.length > 5 && (frame.length - 5) == frame[2]) {
                        revCmd(cmd);
                    } else {
                        cache = cmd;
                    }
                } else {
                    // A continuation chunk is appended to the cached raw bytes, and the whole is
                    // tested again.
                    byte[] tmp = ByteUtils.concat(cache, cmd);
                    byte[] frame = SmartCmd.reEscapeChar(tmp);
                    if (frame != null && frame.length > 5 && (frame.length - 5) == frame[2]) {
                        revCmd(tmp);
                    } else {
                        cache = tmp;
                    }
                }
            }
        }
    }

    /**
     * Raw, still-escaped bytes of a packet that is not yet complete.
     */
    byte[] cache = null;

    /**
     * Unescapes the raw bytes again, checks the CRC, decrypts when needed and routes the reply by
     * state. Index 2 holds the length, and index 3 holds the first data byte, which is the status
     * in a plain reply.
     */
    private void revCmd(byte[] cmd) {
        cmd = SmartCmd.reEscapeChar(cmd);
        if (cmd != null && cmd.length > 3 && SmartCmd.validCRC(cmd)) {
            // encrypted packet
            if (cmd[3] == SmartCmd.ESTX) {
                cmd = SmartCmd.decryptCmdData(keys, cmd);
                // The decrypted frame must still reach index 3, because every branch below reads
                // cmd[3].
                if (cmd == null || cmd.length <= 3) {
                    Logcat.i(TAG, "invalid data");
                    return;
                }
            }

            // State 1 ignores replies. States 2 and 3 only wait for their completion byte at
            // cmd[4].
            switch (state) {
                case 0:
                    doInitProcess(cmd);
                    break;
                case 1:
                    break;
                case 2:
                    // cmd[2] != 0x01 means the reply carries more than the status byte, so cmd[4]
                    // is there to check.
                    if (cmd[3] == SmartCmd.RES_OK && cmd[2] != 0x01 && cmd.length > 4 && cmd[4] == (byte) 0xC3) {//recycler finished!
                        state = 1;
                        EventBus.getDefault().post(new OptEvent(7, DeviceType.COIN_SMART.code().intValue(),0.0));
                    }
                    break;
                case 3:
                    if (cmd[3] == SmartCmd.RES_OK && cmd[2] != 0x01 && cmd.length > 4 && cmd[4] == (byte) 0xD2) {//payout finished
                        state = 1;
                        // The counts in denom were lowered in payoutAmount and are saved only now
                        // that the payout is done. The posted value is the unpaid part: 4.00 asked
                        // and 3.50 paid posts 0.5.
                        SPUtils.getInstance().putString("coinDenomination", JSONObject.toJSONString(denom));
                        denom = null;
                        EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_SMART.code().intValue(),notChangeAmount-changeAmount));
                    }
                    break;

            }
        } else {
            Logcat.i(TAG, "invalid data");
        }
    }


    /**
     * Each case acts only on an OK status: it sends the next command and advances initStep. Any
     * other status leaves initStep unchanged until the timer resends. Routing and coin amounts are
     * sent encrypted with the key built at INIT_EXCHANGE_KEY.
     */
    private void doInitProcess(byte[] cmd) {
        switch (initStep) {
            case SmartCmd.INIT_SYNC:
                if (cmd[3] == SmartCmd.RES_OK) {
                    // Host keys are generated here, so each restart from sync begins with fresh
                    // values.
                    SmartCmd.initiateSSPHostKeys(keys);
                    Logcat.i(TAG, "Generator=" + keys.Generator + ",Modulus=" + keys.Modulus + ",HostInter=" + keys.HostInter);
                    send(false, SmartCmd.CMD_SetGenerator, ByteUtils.long2ByteArray(keys.Generator));
                    initStep = SmartCmd.INIT_SET_GENERATOR;
                }
                break;
            case SmartCmd.INIT_SET_GENERATOR:
                if (cmd[3] == SmartCmd.RES_OK) {
                    send(false, SmartCmd.CMD_SetModulus, ByteUtils.long2ByteArray(keys.Modulus));
                    initStep = SmartCmd.INIT_SET_MODULUS;
                }
                break;
            case SmartCmd.INIT_SET_MODULUS:
                if (cmd[3] == SmartCmd.RES_OK) {
                    send(false, SmartCmd.CMD_ExchangeKey, ByteUtils.long2ByteArray(keys.HostInter));
                    initStep = SmartCmd.INIT_EXCHANGE_KEY;
                }
                break;
            case SmartCmd.INIT_EXCHANGE_KEY:
                if (cmd[3] == SmartCmd.RES_OK && cmd.length >= 12) {
                    // The slave key part is 8 bytes at indices 4 to 11, which is why the reply
                    // must be at least 12 bytes long.
                    byte[] tmp = ByteUtils.subByteArray(cmd, 4, 8);
                    keys.SlaveInterKey = ByteUtils.byteArray2Long(tmp);
                    SmartCmd.createSSPHostEncryptionKey(keys);
                    Logcat.i(TAG, "SlaveInterKey=" + keys.SlaveInterKey + ",KeyHost=" + keys.KeyHost);
                    send(false, SmartCmd.CMD_PROTOCOL_VERSION, PROTOCOL_VERSION);
                    initStep = SmartCmd.INIT_PROTOCOL_VERSION;
                }
                break;
            case SmartCmd.INIT_PROTOCOL_VERSION:
                if (cmd[3] == SmartCmd.RES_OK) {
                    send(false, SmartCmd.CMD_SET_REQUEST, null);
                    initStep = SmartCmd.INIT_SETUP_REQUEST;
                }
                break;
            case SmartCmd.INIT_SETUP_REQUEST:
                // Layout: 4 is the unit type, 5-8 firmware, 9-11 currency, 12 protocol version and
                // 13 channel count, followed by 2 bytes per channel from 14. With 3 channels the
                // reply needs at least 14 + 2 * 3 = 20 bytes, with values at 14-15, 16-17 and
                // 18-19.
                if (cmd[3] == SmartCmd.RES_OK && cmd.length > 13 && cmd.length >= 14 + 2 * (cmd[13] & 0xFF)) {
                    config.setUnitType(cmd[4]);
                    config.setFirmware(new String(ByteUtils.subByteArray(cmd, 5, 4)));
                    config.setCurrency(new String(ByteUtils.subByteArray(cmd, 9, 3)));
                    config.setProtocolVersion(cmd[12]);
                    config.setChannels(cmd[13]);
                    // With zero channels, no routing is sent and initStep stays at this step.
                    if (config.getChannels() > 0) {
                        int[] ch = new int[config.getChannels()];
                        for (int i = 0; i < config.getChannels(); i++) {
                            byte[] b = ByteUtils.subByteArray(cmd, 14 + 2 * i, 2);
                            ch[i] = ByteUtils.byteArray2Short(b);
                        }
                        config.setCh(ch);
                        Logcat.i(TAG, config.toString());
                        ArrayList<Byte> cmdList = new ArrayList<>();
                        // channel 0 follows the saved setting as the other channels do in step 6
                        String changeIndex = SPUtils.getInstance().getString("change_denomination_coin","012");
                        ByteUtils.putBytesToList(cmdList, changeIndex != null && changeIndex.contains(String.valueOf(index)) ? (byte) 0x00 : (byte) 0x01);
                        // Payload is one route byte, then the channel value taken from setup, then
                        // the currency code bytes.
                        ByteUtils.putBytesToList(cmdList, ByteUtils.int2ByteArray(config.getCh()[index]));
                        ByteUtils.putBytesToList(cmdList, config.getCurrency().getBytes());

                        send(true, SmartCmd.CMD_SET_ROUTING, ByteUtils.arraylistTobytes(cmdList));
                        initStep = SmartCmd.INIT_SET_ROUTING;
                    }
                }
                break;
            case SmartCmd.INIT_SET_ROUTING:
                if (cmd[3] == SmartCmd.RES_OK) {
                    // Each OK moves on to the next channel. After the last channel, this step
                    // switches to loading the saved counts, starting again at channel 0.
                    index++;
                    if (index >= config.getChannels() || config.getCh() == null || config.getCh().length <= 0) {
                        index = 0;
                        String denomStr = SPUtils.getInstance().getString("coinDenomination", null);
                        Logcat.i(TAG, "denomStr="+denomStr);
                        CashDenom denomination = new CashDenom();
                        if (!TextUtils.isEmpty(denomStr)) {
                            denomination = JSONObject.parseObject(denomStr, CashDenom.class);
                        }
                        ArrayList<Byte> cmdList = new ArrayList<>();
                        // Sends the saved count cast to short, then the channel value and
                        // currency. With no saved JSON, a new CashDenom supplies the counts.
                        ByteUtils.putBytesToList(cmdList, ByteUtils.short2ByteArray((short)denomination.getByIndex(index)));
                        ByteUtils.putBytesToList(cmdList, ByteUtils.int2ByteArray(config.getCh()[index]));
                        ByteUtils.putBytesToList(cmdList, config.getCurrency().getBytes());
                        Logcat.i(TAG, "CMD_SET_COIN_AMOUNT["+denomination.getByIndex(index)+"]["+config.getCh()[index]+"]"+config.getCurrency());
                        send(true, SmartCmd.CMD_SET_COIN_AMOUNT, ByteUtils.arraylistTobytes(cmdList));
                        initStep = SmartCmd.INIT_SET_COIN_AMOUNT;
                    } else {
                        ArrayList<Byte> cmdList = new ArrayList<>();
                        // channels listed in the saved setting get 0x00, the others 0x01
                        String changeIndex = SPUtils.getInstance().getString("change_denomination_coin","012");
                        // This is a plain contains test: with the default "012", channels 0, 1 and
                        // 2 get 0x00, while with "02" channel 1 gets 0x01.
                        if(changeIndex!=null && changeIndex.contains(String.valueOf(index))) {
                            ByteUtils.putBytesToList(cmdList, (byte) 0x00);
                        }else{
                            ByteUtils.putBytesToList(cmdList, (byte) 0x01);
                        }
                        ByteUtils.putBytesToList(cmdList, ByteUtils.int2ByteArray(config.getCh()[index]));
                        ByteUtils.putBytesToList(cmdList, config.getCurrency().getBytes());
                        send(true, SmartCmd.CMD_SET_ROUTING, ByteUtils.arraylistTobytes(cmdList));
                        initStep = SmartCmd.INIT_SET_ROUTING;
                    }
                }
                break;
            case SmartCmd.INIT_SET_COIN_AMOUNT:
                if (cmd[3] == SmartCmd.RES_OK) {
                    // Walks the channels the same way as routing. After the last channel, enable
                    // is sent unencrypted.
                    index++;
                    if (index >= config.getChannels() || config.getCh() == null || config.getCh().length <= 0) {
                        index = 0;
                        send(false, SmartCmd.CMD_ENABLE);
                        initStep = SmartCmd.INIT_ENABLE_DEVICE;
                    } else {
                        String denomStr = SPUtils.getInstance().getString("coinDenomination", null);
                        CashDenom denomination = new CashDenom();
                        if (!TextUtils.isEmpty(denomStr)) {
                            denomination = JSONObject.parseObject(denomStr, CashDenom.class);
                        }
                        ArrayList<Byte> cmdList = new ArrayList<>();
                        ByteUtils.putBytesToList(cmdList, ByteUtils.short2ByteArray((short)denomination.getByIndex(index)));
                        ByteUtils.putBytesToList(cmdList, ByteUtils.int2ByteArray(config.getCh()[index]));
                        ByteUtils.putBytesToList(cmdList, config.getCurrency().getBytes());
                        Logcat.i(TAG, "CMD_SET_COIN_AMOUNT["+denomination.getByIndex(index)+"]["+config.getCh()[index]+"]"+config.getCurrency());
                        send(true, SmartCmd.CMD_SET_COIN_AMOUNT, ByteUtils.arraylistTobytes(cmdList));
                    }
                }
                break;

            case SmartCmd.INIT_ENABLE_DEVICE:
                if (cmd[3] == SmartCmd.RES_OK) {
                    // Init ends only here; after this, the timer polls instead of resyncing.
                    state = 1;
                    EventBus.getDefault().post(new OptEvent(8, DeviceType.COIN_SMART.code().intValue(),0.0));
                }
                break;
        }
    }

    private void send(boolean encrpt, byte command, byte... data) {
        // Nothing is sent while the device is closed. Encrypted frames take the next counter value
        // and plain frames use 0, and every call advances addr.
        if(device!=null && device.isOpen) {
            byte[] tmp = SmartCmd.creatCmdData(keys, encrpt, encrpt ? getCount() : 0, getAddr(), command, data);
            if (encrpt) SmartCmd.creatCmdData(keys, false, 0, addr, command, data);
            if (tmp != null) {
                device.send(tmp);
                // sendTime changes only when a frame was built and written, and the timer uses it
                // to hold off its own sends.
                sendTime = DateUtils.currentTimeMillis();
            }
        }
    }

    public void empty(){
        // State 2 is set whether or not a frame went out. revCmd then waits for the completion
        // reply and posts OptEvent 7.
        send(false, SmartCmd.CMD_EMPTY_ALL);
        state = 2;
    }

    /**
     * Amount asked for, and amount actually paid, by the last payoutAmount; revCmd posts their
     * difference when the payout finishes.
     */
    private double notChangeAmount = 0;
    private double changeAmount = 0;
    /**
     * Picks coins greedily from the stored stock, sends one encrypted payout frame and sets state
     * 3. If nothing can be paid (amount is 0, channels are unknown, or no coin fits), OptEvent 3
     * is posted at once with the full amount as unpaid.
     */
    public void payoutAmount(double amount){
        Logcat.i(TAG, "payoutAmount amount="+amount);
        notChangeAmount = amount;
        changeAmount = 0;
        if(amount == 0){
            EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_SMART.code().intValue(),notChangeAmount));
            return;
        }
        // Rounded to the nearest minor unit. With a divide of 100, 3.70 becomes 370.
        int intValue = (int)Math.round(amount*CurrencyUtil.getDivide());
        Logcat.i(TAG, "payoutAmount intValue="+intValue);
        if (config.getCh() != null && config.getCh().length > 0) {
            String denomStr = SPUtils.getInstance().getString("coinDenomination", null);
            denom = new CashDenom();
            if (!TextUtils.isEmpty(denomStr)) {
                denom = JSONObject.parseObject(denomStr, CashDenom.class);
            }
            // Coins to pay per channel. For example, with channels 10, 50 and 100 all stocked and
            // enabled and 370 to pay, channel 2 takes 3 (leaving 70), channel 1 takes 1 (leaving
            // 20) and channel 0 takes 2 (leaving 0).
            short[] array = new short[config.getChannels()];
            int total = 0;
            String changeIndex = SPUtils.getInstance().getString("change_denomination_coin","012");
            // take coins from the highest channel down, only from enabled channels that still have stock
            for(int i = config.getChannels()-1;i>=0;i--){
                while(changeIndex.contains(String.valueOf(i)) && denom.getByIndex(i)>0 && intValue >= config.getCh()[i]){
                    array[i]++;
                    intValue = intValue - config.getCh()[i];
                    denom.setByIndex(i, denom.getByIndex(i)-1);
                }
                // total counts the channels used, not the coins; in the example it is 3.
                if(array[i]>0) total++;
            }

            if(total>0){
                // Frame layout: the channel count, then for each used channel in ascending order a
                // 2-byte coin count, its value and the currency, then a closing 0x58 byte.
                ArrayList<Byte> cmdList = new ArrayList<>();
                ByteUtils.putBytesToList(cmdList,(byte)total);
                for(int i=0;i<config.getChannels();i ++){
                    if(array[i]>0){
                        ByteUtils.putBytesToList(cmdList,ByteUtils.short2ByteArray(array[i]));
                        ByteUtils.putBytesToList(cmdList, ByteUtils.int2ByteArray(config.getCh()[i]));
                        ByteUtils.putBytesToList(cmdList, config.getCurrency().getBytes());
                        // Sums the paid value in major units, rounded to 2 places at each step:
                        // 300 + 50 + 20 = 370 gives 3.70.
                        changeAmount += (double) array[i]*config.getCh()[i]/CurrencyUtil.getDivide();
                        changeAmount = TextUtils.formatDouble(changeAmount,2);
                    }
                }
                ByteUtils.putBytesToList(cmdList,(byte) 0x58);
                send(true, SmartCmd.CMD_PAYOUT_BY_DENOMIN, ByteUtils.arraylistTobytes(cmdList));
                // denom now holds the lowered counts; revCmd saves them when the device reports
                // completion.
                state = 3;
            }else {
                EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_SMART.code().intValue(),notChangeAmount));
            }
        }else{
            EventBus.getDefault().post(new OptEvent(3, DeviceType.COIN_SMART.code().intValue(),notChangeAmount));
        }
    }

    /**
     * Working copy of the stock counts, shared by payoutAmount, revAmount and revCmd.
     */
    private CashDenom denom;
    /**
     * Records one accepted coin. The cast truncates the amount to minor units, which are matched
     * exactly against the channel values, and the last match wins. That channel's count is raised
     * by one, saved, and sent as the device's new stored count. An amount that matches no channel
     * changes nothing.
     */
    public void revAmount(double amount){
        int intValue = (int)(amount*CurrencyUtil.getDivide());
        if(config.getCh() !=null && config.getCh().length>0){
            int index = -1;
            for(int i=0;i<config.getChannels();i++){
                if(intValue == config.getCh()[i]) index = i;
            }
            String denomStr = SPUtils.getInstance().getString("coinDenomination", null);
            denom = new CashDenom();
            if(!TextUtils.isEmpty(denomStr)){
                denom = JSONObject.parseObject(denomStr, CashDenom.class);
            }
            if(index>=0) {
                denom.setByIndex(index, denom.getByIndex(index) + 1);
                SPUtils.getInstance().putString("coinDenomination", JSONObject.toJSONString(denom));
                ArrayList<Byte> cmdList = new ArrayList<>();
                ByteUtils.putBytesToList(cmdList, ByteUtils.short2ByteArray((short) denom.getByIndex(index)));
                ByteUtils.putBytesToList(cmdList, ByteUtils.int2ByteArray(config.getCh()[index]));
                ByteUtils.putBytesToList(cmdList, config.getCurrency().getBytes());
                send(true, SmartCmd.CMD_SET_COIN_AMOUNT, ByteUtils.arraylistTobytes(cmdList));
            }
        }
    }

    @Override
    public void onCreate() {
        // Registers for events before the serial device starts, and sets FixedKey before the timer
        // can begin the key exchange.
        EventBus.getDefault().register(this);
        keys.FixedKey = FIXEDKEY;
        device = new BaseSerialDevice(DeviceType.COIN_SMART.code().intValue(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
        startTimer();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //发送投币总面值
        submitDetail();
        // submitDetail runs first, while config still holds the channel values; the timer is
        // stopped before the device.
        stopTimer();
        if(device!=null) {
            device.stop();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * getService hands bound clients this very instance so they can call empty, payoutAmount and
     * revAmount on it.
     */
    private MyBinder binder = new MyBinder();

    /**
     * Binder
     */
    public class MyBinder extends Binder {
        /**
         * 获取Service
         *
         * @return service
         */
        public SmartCoinService getService() {
            // Returns the outer service object itself, not a copy.
            return SmartCoinService.this;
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
     * 开启定时器
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // Schedules only once: the first tick comes after 200 ms, then one every second.
            timer.schedule(task, 200, PERIOD_TIMER_TASK);
        }
    }

    private void stopTimer(){
        try {
            if(timer!=null) {
                timer.cancel();
                timer = null;
            }
        }catch (Exception e){}
        try {
            if(task!=null) {
                // task is a single field, and a cancelled TimerTask can't be scheduled again, so
                // polling ends for the life of this instance.
                task.cancel();
            }
        }catch (Exception e){}
    }

    /**
     * Runs on the Timer thread, while replies are handled on the main thread; state, initStep,
     * index and sendTime are read and written from both threads.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if(device!=null && device.isOpen) {
                if (DateUtils.currentTimeMillis() - sendTime > 200) {
                    // In state 0 the tick drives init. Below INIT_PROTOCOL_VERSION, the key
                    // exchange restarts from sync; otherwise only protocol version is resent and
                    // the agreed keys are kept. index is reset so routing begins at channel 0.
                    if (state == 0) {
                        index = 0;
                        if (initStep < SmartCmd.INIT_PROTOCOL_VERSION) {
                            //初始化步骤1
                            initStep = SmartCmd.INIT_SYNC;
                            send(false, SmartCmd.CMD_SYNC);
                        } else {
                            //初始化步骤2
                            initStep = SmartCmd.INIT_PROTOCOL_VERSION;
                            send(false, SmartCmd.CMD_PROTOCOL_VERSION, PROTOCOL_VERSION);
                        }
                    } else if (state > 0) {
                        // Every state after init only polls.
                        send(false, SmartCmd.CMD_POLL);
                    }
                }
            }
        }
    };

    /**
     * 提交投币明细
     */
    private void submitDetail(){
        // Posts a CashDenomBean of type 1, with the channel values scaled by
        // CurrencyUtil.getDivide() and the total taken from the saved counts.
        CashDenomBean bean = new CashDenomBean();
        bean.setType(1);
        String denomStr = SPUtils.getInstance().getString("coinDenomination", null);
        CashDenom denomination = new CashDenom();
        if(!TextUtils.isEmpty(denomStr)){
            denomination = JSONObject.parseObject(denomStr, CashDenom.class);
        }
        bean.setCh(TextUtils.intArray2DOubleArray(config.getCh(),CurrencyUtil.getDivide()));
        bean.setTotal(denomination.getCount());
        EventBus.getDefault().post(bean);
    }
}
