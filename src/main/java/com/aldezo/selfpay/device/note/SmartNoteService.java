/*
 * Runs a serial note recycler as an Android service. A 200 ms timer sends setup commands while
 * state is 0 and polls once setup is done. Replies arrive as CmdEvent on the main thread; they are
 * reassembled, CRC-checked, decrypted when marked encrypted and then handled according to state.
 * Setup moves initStep through key exchange, protocol version, setup read, per-channel routing,
 * per-channel note counts, inhibits and finally enable or disable, ending in state 1 or 4. Bound
 * clients call empty, enable, disable or payoutAmount, which send a command and switch state so
 * that later replies are read as emptying or payout progress. Results are posted as OptEvent, and
 * stored note counts are kept as JSON in SPUtils under "cashDenomination".
 */
package com.aldezo.selfpay.device.note;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.coin.change.SSPKeys;
import com.aldezo.selfpay.device.coin.change.SmartCmd;
import com.aldezo.selfpay.device.coin.change.SmartConfig;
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

/**
 * 混合找零设备(智能纸币器)
 */
public class SmartNoteService extends Service {
    private static final String TAG = "SmartNoteService";
    /**
     * Must stay declared before portName, because portName indexes this array when the field is
     * initialized; the preference "port_paper_machine" (default 6) picks the entry.
     */
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);
    /**
     * Read once when the service object is built, so a changed port preference only takes effect
     * when the service is created again.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_paper_machine", 6)]; //COM
    private int baudRate = 9600;//波特率
    private int dateBit = 8;//数据位
    private int stopBits = 2;//停止位:0-1位，1-1.5位，2-2位
    private int parity = 0;//校验位 0-无 1-奇校验 2-偶校验
    /**
     * Time of the last write. The timer skips its tick while less than 150 ms have passed, so a
     * poll or restart does not land on top of a reply still pending.
     */
    private long sendTime = 0;
    private static final long PERIOD_TIMER_TASK = 200L;
    private static final byte PROTOCOL_VERSION = 7;
    private BaseSerialDevice device;
    private Timer timer;
    /**
     * Read by init step 9 to decide whether setup finishes enabled (state 1) or disabled (state
     * 4); enable() and disable() also set it.
     */
    public boolean disable = false;//false=正常，    true=禁用
    /**
     * revCmd has branches for states 0 to 3 only, so in state 4 the timer still polls but the
     * replies are ignored.
     */
    public int state = 0;//初始化状态，0=初始化中，1=正常，2=正在清空箱内所有纸币，3=正在清空可以找赎纸币，4=禁用
    /**
     * Reply that doInitProcess expects next. Normal order is 0, 1, 2, 3, 4, 5, 10, then 6 once per
     * channel, 8 once per channel, 9, and 11 or 12; the timer puts it back to 0 or 4 when setup
     * stalls.
     */
    private int initStep = 0;
    /**
     * 1 while doChangeProcess is re-reading per-channel counts after a not-processed payout reply;
     * 0 while it waits for payout progress records.
     */
    public int changeStep = 0;
    /**
     * Channel cursor shared by the routing loop, the count loops and getNoteAmount; each loop
     * resets it to 0 when it finishes, and every setup restart from the timer does too.
     */
    private int index = 0;
    public SmartConfig config = new SmartConfig();//配置信息
    /**
     * Filled by init steps 0 to 3 (generator, modulus, host and slave intermediates, derived host
     * key); no encrypted send or decrypt works until step 3 has run.
     */
    private SSPKeys keys = new SSPKeys();
    /**
     * Copied into keys.FixedKey in onCreate, before any key derivation.
     */
    private static final long FIXEDKEY = 0x123456701234567L;
    private byte addr = 0;
    private int count = 0;
    /**
     * Amount of the current payout still owed. payoutAmount sets it, each payout record subtracts
     * from it, and it is the value posted with OptEvent 3 when payout ends.
     */
    private double notChangeAmount = 0;
    public CashDenom changeDenom = new CashDenom();//可找赎现金面额（指纸币器已经收纳的赎币面额，即实际想用出去的赎币面额）
    /**
     * Makes a credit that shows up in several consecutive poll replies count once; it is cleared
     * when a reply holds any event code other than 0xEE.
     */
    private boolean credit = false;
    /**
     * Device-reported running total for the current payout, kept so that each new total becomes an
     * increment: totals of 10 then 30 give payouts of 10 and 20.
     */
    private int changedAmount = 0;

    /**
     * Adding 0x80 to a byte wraps around, so successive calls return 0x80, 0x00, 0x80 and so on;
     * unencrypted sends also call this, so they advance the toggle too.
     */
    private byte getAddr() {
        addr += 0x80;
        return addr;
    }

    /**
     * Returns the value and then increments it. When the counter reaches Integer.MAX_VALUE it goes
     * back to 0 first, so the sequence runs from 0 to MAX_VALUE - 1 and starts again.
     */
    private int getCount() {
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }
        return count++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        // Handles only events for this device type, and only after onCreate has built the device.
        if (event != null && event.getDeviceType() == DeviceType.NOTE_SMART.code() && device != null) {
            byte[] bytes = event.getData();
            if (bytes != null) {
                // A chunk that begins with STX starts a new frame and drops any partial bytes held
                // from before.
                if ((bytes[0] & 0xff) == SmartCmd.STX) {
                    cache = null;
                    // A complete frame starts with 0x7F and, with each doubled 0x7F counted once,
                    // is five bytes longer than the length byte at index 2. For example, length 3
                    // means 8 bytes. A shorter chunk is held in cache until the rest arrives.
                    byte[] frame = SmartCmd.reEscapeChar(bytes);
                    if (frame != null && frame.length > 5 && (frame.length - 5) == frame[2]) {
                        // The still-escaped bytes are passed on; revCmd unescapes them again
                        // itself.
                        revCmd(bytes);
                    } else {
                        cache = bytes;
                    }
                } else {
                    // A chunk that does not begin with STX is appended to the held bytes and
                    // tested with the same length rule; if the frame is still short, the joined
                    // bytes become the new cache.
                    byte[] data = ByteUtils.concat(cache, bytes);
                    byte[] frame = SmartCmd.reEscapeChar(data);
                    if (frame != null && frame.length > 5 && (frame.length - 5) == frame[2]) {
                        revCmd(data);
                    } else {
                        cache = data;
                    }
                }
            }
        }
    }

    /**
     * Partial frame held between CmdEvent calls; only onCmdEvent reads or writes it, on the main
     * thread.
     */
    byte[] cache = null;

    /**
     * Unescapes the frame, checks its CRC and decrypts it when byte 3 is ESTX. After decryption,
     * byte 3 is read as the response code just as in a plain frame, and the frame is then handed
     * to the handler for the current state.
     */
    private void revCmd(byte[] data) {
        byte[] temp = SmartCmd.reEscapeChar(data);
        if (SmartCmd.validCRC(temp)) {
            if (temp[3] == SmartCmd.ESTX) {//加密数据
                temp = SmartCmd.decryptCmdData(keys, temp);
                if (temp == null) {
                    Logcat.i(TAG, "invalid data");
                    return;
                }
            }
            if (state == 0) {//配置过程
                doInitProcess(temp);
            } else if (state == 1) {//正常运行
                // A poll reply holds OK at byte 3, followed by event codes from byte 4 up to byte
                // len+2. Codes that carry a data byte skip it with i += 1. For example, len 3
                // holding 0xEE, 0x02 is a credit on channel 2.
                if (temp[3] == SmartCmd.RES_OK) {//off==0x03，len=1
                    int len = temp[2];
                    if (len > 1) {
                        for (int i = 4; i <= len + 2; i++) {
                            byte cmd = temp[i];
                            if (cmd == (byte) 0xEE) {//CMD_CHANNEL_CREDIT
                                // The data byte is a 1-based channel number; 0 is ignored.
                                if (temp[i + 1] > 0 && !credit) {
                                    // Channel numbers start at 1, so channel 2 reads the value at
                                    // config.getCh()[1] taken from the setup reply.
                                    int type = config.getCh()[temp[i + 1] - 1];
                                    updateCashDenomination(type, true);
                                    int index = temp[i + 1] - 1;
                                    String changeDenomCache = SPUtils.getInstance().getString("change_denomination_note", "01");
                                    // The change list is a string of channel index digits (default
                                    // "01"). A credited note on a listed channel is kept for
                                    // change, so its change count goes up by one.
                                    if (changeDenomCache.contains(index + "")) {
                                        setChangeDenom(index, changeDenom.getByIndex(index) + 1);
                                    }
                                    Logcat.i(TAG, "收钱：" + type + " " + config.getCurrency());
                                    // OptEvent code 1 carries the credited note value.
                                    EventBus.getDefault().post(new OptEvent(1, DeviceType.NOTE_SMART.code(), type));
                                    credit = true;
                                }
                                i += 1;
                            } else {
                                credit = false;
                                if (cmd == (byte) 0xEF) {//CMD_READ_BUTTON
                                    if (temp[i + 1] > 0) {
                                        // When its data byte is nonzero, a poll is sent at once
                                        // rather than waiting for the next timer tick.
                                        send(false, SmartCmd.CMD_POLL);
                                    }
                                    i += 1;
                                } else if (cmd == (byte) 0xCC) {//CMD_STACKED
                                    //纸币已被收纳
                                } else if (cmd == (byte) 0xEB) {//CMD_SMART_EMPTYING
                                    //无
                                } else if (cmd == (byte) 0xE8) {//CMD_INCOMPLETE_PAYOUT
                                    // After an incomplete payout event, ENABLE is sent to take
                                    // notes again.
                                    send(false, SmartCmd.CMD_ENABLE);
                                } else if (cmd == (byte) 0xE5) {//无效命令
                                    i += 1;
                                } else if (cmd == (byte) 0xF5) {//无效命令
                                    i += 1;
                                }
                            }
                        }
                    }
                }
            } else if (state == 2) {//正在清空箱内所有纸币
                // While emptying, only a reply whose first event code is 0xC3 ends the operation;
                // any other reply leaves state at 2.
                if (temp[3] == SmartCmd.RES_OK && temp[2] > 1) {
                    if (temp[4] == (byte) 0xC3) {//CMD_EMPTIED
                        state = 4;
                        send(false, SmartCmd.CMD_DISABLE);
                        // All change counts go to zero because the box has been emptied; OptEvent
                        // 7 reports that emptying is done.
                        changeDenom.clear();
                        EventBus.getDefault().post(new OptEvent(7, DeviceType.NOTE_SMART.code(), 0.0));
                    }
                }
            } else if (state == 3) {//正在清空可以找赎纸币
                doChangeProcess(temp);
            }
        } else {
            Logcat.i(TAG, "invalid data");
        }
    }

    /**
     * Each case checks the reply to the command sent by the case before it and then sends the next
     * command. A reply that is not OK leaves initStep unchanged, and the timer restarts setup once
     * no command has gone out for 150 ms.
     */
    private void doInitProcess(byte[] temp) {
        switch (initStep) {
            case 0:
                if (temp[3] == SmartCmd.RES_OK) {//CMD_SYNC
                    // New host keys are made for every sync, so a restart from step 0 always
                    // repeats the whole key exchange.
                    SmartCmd.initiateSSPHostKeys(keys);
                    Logcat.d(TAG, "Generator=" + keys.Generator + ",Modulus=" + keys.Modulus + ",HostInter=" + keys.HostInter);
                    send(false, SmartCmd.CMD_SetGenerator, ByteUtils.long2ByteArray(keys.Generator));
                    initStep = 1;
                }
                break;
            case 1:
                if (temp[3] == SmartCmd.RES_OK) {//SET_GENERATOR的响应
                    send(false, SmartCmd.CMD_SetModulus, ByteUtils.long2ByteArray(keys.Modulus));
                    initStep = 2;
                }
                break;
            case 2:
                if (temp[3] == SmartCmd.RES_OK) {//SET_MODULUS的响应
                    send(false, SmartCmd.CMD_ExchangeKey, ByteUtils.long2ByteArray(keys.HostInter));
                    initStep = 3;
                }
                break;
            case 3:
                if (temp[3] == SmartCmd.RES_OK) {//CMD_KEY_EXCHANGE响应
                    // The slave intermediate key comes from the 8 bytes after the response code;
                    // the host encryption key derived from it is what later encrypted commands and
                    // decryptions use.
                    byte[] bKey = ByteUtils.subByteArray(temp, 4, 8);
                    keys.SlaveInterKey = ByteUtils.byteArray2Long(bKey);
                    SmartCmd.createSSPHostEncryptionKey(keys);
                    Logcat.d(TAG, "SlaveInterKey=" + keys.SlaveInterKey + ",KeyHost=" + keys.KeyHost);
                    // Steps from here on are restarted by the timer at protocol version, without a
                    // new key exchange.
                    send(false, SmartCmd.CMD_PROTOCOL_VERSION, PROTOCOL_VERSION);
                    initStep = 4;
                }
                break;
            case 4:
                if (temp[3] == SmartCmd.RES_OK) {//CMD_SETPROTOCOLVERSION的响应
                    send(false, SmartCmd.CMD_SET_REQUEST, null);
                    initStep = 5;
                }
                break;
            case 5:
                // Setup reply layout: unit type at byte 4, firmware text at 5 to 8, currency at 9
                // to 11 and channel count at 15.
                if (temp[3] == SmartCmd.RES_OK && temp.length > 15) {//初始化CMD_SETUP响应，bin/len=15
                    //设置Config
                    config.setUnitType(temp[4]);
                    config.setFirmware(new String(ByteUtils.subByteArray(temp, 5, 4)));
                    config.setCurrency(new String(ByteUtils.subByteArray(temp, 9, 3)));
                    config.setChannels(temp[15]);
                    // Offsets grow with the channel count n. For n = 3, the multiplier is at 21 to
                    // 24, the protocol version at 25, and the channel values start at 25 + 1 + 9 =
                    // 35, four bytes each (35, 39, 43).
                    int valuePos = 15 + config.getChannels() * 2;//数据值开始的下标
                    byte[] tb = ByteUtils.subByteArray(temp, valuePos, 4);
                    // The first of the four multiplier bytes is cleared before conversion, so only
                    // the other three count.
                    tb[0] = 0;
                    config.setMultiplier(ByteUtils.byteArray2Int2(tb));
                    int securityPos = valuePos + 4;//安全级别开始的下标
                    config.setProtocolVersion(temp[securityPos]);
                    int chPos = securityPos + 1 + config.getChannels() * 3;
                    // With zero channels nothing is sent and initStep stays at 5, so the timer
                    // restarts from protocol version.
                    if (config.getChannels() > 0) {
                        int[] ch = new int[config.getChannels()];
                        for (int i = 0; i < config.getChannels(); i++) {
                            ch[i] = ByteUtils.byteArray2Int(ByteUtils.subByteArray(temp, chPos + i * 4, 4));
                        }
                        config.setCh(ch);

                        Logcat.i(TAG, config.toString());
                        Logcat.sendLog(TAG, config.toString());
                        // Sent encrypted; its reply is handled by case 10, which routes channel 0.
                        send(true, SmartCmd.CMD_ENABLE_PAYOUT);
                        initStep = 10;
                    }
                }
                break;
            case 6://设定通道找零
                if (temp[3] == SmartCmd.RES_OK) {//CMD_SET_ROUTING的响应
                    // index still points at the channel just routed, starting at 0 from case 10,
                    // so it is advanced before routing the next one.
                    index++;
                    if (index < config.getChannels() && config.getCh() != null && config.getCh().length > 0) {
                        ArrayList<Byte> list = new ArrayList<>();
                        String changeDenomCache = SPUtils.getInstance().getString("change_denomination_note", "01");
                        if (changeDenomCache != null && changeDenomCache.contains(index + "")) {
                            ByteUtils.putBytesToList(list, (byte) 0x00);//STORAGE状态下可以使用的面额
                        } else {
                            ByteUtils.putBytesToList(list, (byte) 0x01);//PAYOUT状态下可以使用的面额
                        }
                        // The value is sent in device units, the channel value times the
                        // multiplier; for example 10 × 100 = 1000.
                        ByteUtils.putBytesToList(list, ByteUtils.int2ByteArray(config.getCh()[index] * config.getMultiplier()));
                        ByteUtils.putBytesToList(list, config.getCurrency().getBytes());
                        Logcat.d(TAG, "CMD_SET_ROUTING[" + config.getCh()[index] + "]" + config.getCurrency());
                        send(true, SmartCmd.CMD_SET_ROUTING, ByteUtils.arraylistTobytes(list));
                        initStep = 6;
                    } else {
                        // After the last channel is routed, the count loop starts over at channel
                        // 0 and its replies go to case 8.
                        index = 0;
                        if (config.getChannels() > 0 && config.getCh() != null && config.getCh().length > 0) {
                            getNoteAmount();
                            initStep = 8;
                        }
                    }
                }
                break;
            case 8:
                if (temp[3] == SmartCmd.RES_OK) {//CMD_GET_NOTE_AMOUNT的响应
                    // Stored count for channel index, from the two bytes after the response code.
                    int ch = ByteUtils.byteArray2Short(ByteUtils.subByteArray(temp, 4, 2));
                    ch = config.getCh()[index] != 0 ? ch : 0;//后面根据这个算找赎零钱
                    setChangeDenom(index, ch);
                    Logcat.d(TAG, "CMD_GET_NOTE_AMOUNT[" + ch + "][" + config.getCh()[index] + "]" + config.getCurrency());
                    index++;
                    if (index < config.getChannels() && config.getCh() != null && config.getCh().length > 0) {
                        getNoteAmount();
                        initStep = 8;
                    } else {
                        index = 0;

                        //设定启用纸币面额
                        String revDenominationNote = SPUtils.getInstance().getString("rev_denomination_note", "012");//可以接纳的面额
                        // Bit 7 is always set, and bit i is set for each digit i (0 to 6) in the
                        // accepted list. The default "012" gives 0x80 + 1 + 2 + 4 = 135.
                        int type = 0, inhibits = 0x80;
                        for (int i = 0; i < 7; i++) {
                            if (revDenominationNote.contains(i + "")) {
                                inhibits += (int) Math.pow(2, i);
                            }
                        }
                        Logcat.d(TAG, "inhibits = " + inhibits);
                        send(false, SmartCmd.CMD_SET_INHIBITS, (byte) inhibits, (byte) type);
                        initStep = 9;
                    }
                }
                break;
            case 9:
                if (temp[3] == SmartCmd.RES_OK) {//CMD_ENABLE_PAYOUT_DEVICE的响应
                    // Setup ends enabled or disabled according to the disable flag; cases 11 and
                    // 12 handle the reply.
                    if (disable) {
                        send(false, SmartCmd.CMD_DISABLE);
                        initStep = 12;
                    } else {
                        send(false, SmartCmd.CMD_ENABLE);
                        initStep = 11;
                    }
                }
                break;
            case 10://设定启用收纸币通道，只使用PAYOUN通道
                if (temp[3] == SmartCmd.RES_OK) {//CMD_ENABLE_BILL_TYPES响应
                    ArrayList<Byte> list = new ArrayList<>();
                    // Channel 0 follows the stored change list as the later channels do in step 6.
                    String changeDenomCache = SPUtils.getInstance().getString("change_denomination_note", "01");
                    if (changeDenomCache != null && changeDenomCache.contains(index + "")) {
                        ByteUtils.putBytesToList(list, (byte) 0x00);//STORAGE状态下可以使用的面额
                    } else {
                        ByteUtils.putBytesToList(list, (byte) 0x01);//PAYOUT状态下可以使用的面额
                    }
                    ByteUtils.putBytesToList(list, ByteUtils.int2ByteArray(config.getCh()[index] * config.getMultiplier()));
                    ByteUtils.putBytesToList(list, config.getCurrency().getBytes());
                    Logcat.d(TAG, "CMD_SET_ROUTING[" + config.getCh()[index] + "]" + config.getCurrency());
                    send(true, SmartCmd.CMD_SET_ROUTING, ByteUtils.arraylistTobytes(list));
                    initStep = 6;
                }
                break;
            case 11:
                if (temp[3] == SmartCmd.RES_OK) {
                    // OptEvent code 8 tells listeners that setup is finished; case 12 posts it
                    // too, after moving to state 4.
                    state = 1;
                    EventBus.getDefault().post(new OptEvent(8, DeviceType.NOTE_SMART.code(), 0.0));
                }
                break;
            case 12:
                if (temp[3] == SmartCmd.RES_OK) {//disable
                    state = 4;
                    EventBus.getDefault().post(new OptEvent(8, DeviceType.NOTE_SMART.code(), 0.0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles replies while a payout is running (state 3). An OK reply is either a count during a
     * re-read or a payout record; a not-processed reply is acted on by its reason byte; any other
     * result ends the payout.
     */
    private void doChangeProcess(byte[] temp) {
        byte result = temp[3];
        if (result == SmartCmd.RES_OK) {
            // During a re-read, each reply stores one channel's count and asks for the next
            // channel.
            if (changeStep == 1) {//清空可找赎的纸币只做状态查询
                int ch = ByteUtils.byteArray2Short(ByteUtils.subByteArray(temp, 4, 2));
                setChangeDenom(index, ch);
                index++;
                if (index < config.getChannels() && config.getCh() != null && config.getCh().length > 0) {
                    getNoteAmount();
                    changeStep = 1;
                } else {
                    index = 0;
                    changeStep = 0;
                    // Once every channel has been counted, as much of the remaining amount as the
                    // stored notes can cover is requested again; if they cover none of it, the
                    // remainder is reported and payout ends.
                    int canchngeAmount = getCanChangeAmount();
                    Logcat.i(TAG, "canChangeAmount=" + canchngeAmount);
                    if (canchngeAmount > 0) {//有纸币可以找零，设定添加CashBox
                        ArrayList<Byte> list = new ArrayList<>();
                        ByteUtils.putBytesToList(list, ByteUtils.int2ByteArray(canchngeAmount * config.getMultiplier()));
                        ByteUtils.putBytesToList(list, config.getCurrency().getBytes());
                        ByteUtils.putBytesToList(list, (byte) 0x58);//CashBox
                        send(true, SmartCmd.CMD_PAYOUT_AMOUNT, ByteUtils.arraylistTobytes(list));
                        changedAmount = 0;
                    } else {//没有纸币可以找零，直接恢复正常状态，结束CMD_CASHBOX_PAYOUT
                        EventBus.getDefault().post(new OptEvent(3, DeviceType.NOTE_SMART.code(), notChangeAmount));
                        state = 1;
                    }
                }
            } else {
                if (temp[2] > 1) {
                    // The record carries the running total paid at bytes 6 to 9, divided by 100
                    // here; only a change in that total is paid out and reported.
                    if (temp[4] == (byte) 0xDA) {//CMD_CASHBOX_PAYOUT_OPERATION_DATA财务日志，其中4-5两字节为type和len
                        int amount = ByteUtils.byteArray2Int(ByteUtils.subByteArray(temp, 6, 4));
                        amount = amount / 100;
                        if (amount > 0 && changedAmount != amount) {
                            int changeAmount = amount - changedAmount;
                            Logcat.i(TAG, "找零：" + changeAmount);
                            changedAmount = amount;
                            notChangeAmount = TextUtils.subtractDouble(notChangeAmount, changeAmount);
                            // The increment is counted as one note of that value, both in the
                            // stored box counts and in the change counts.
                            updateCashDenomination(changeAmount, false);
                            setChangeDenom(changeAmount);
                            // OptEvent code 2 reports each amount of change handed out.
                            EventBus.getDefault().post(new OptEvent(2, changeAmount));
                        }
                    } else if (temp[4] == (byte) 0xD2) {//CMD_CASHBOX_PAYOUT_END用来结束CASHBOX 的PAYOUT
                        // End of payout: polling goes back to normal, and OptEvent 3 reports
                        // whatever is still owed.
                        state = 1;
                        changedAmount = 0;
                        Logcat.i(TAG, "notChangeAmount=" + notChangeAmount);
                        EventBus.getDefault().post(new OptEvent(3, DeviceType.NOTE_SMART.code(), notChangeAmount));
                    }
                }
            }
        } else if (result == SmartCmd.RES_NOT_PROCESSED) {//响应cmd无效
            // Reason 0x03: polling resumes (state 1) and the remaining amount is requested again
            // after one second on a separate Timer.
            if (temp[4] == 0x03) {//delay回收操作还没结束
                state = 1;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        payoutAmount(notChangeAmount);//再次请求LBP.CASHBOX来找零
                    }
                }, 1000L);
            } else if (temp[4] == 0x04) {//非PAYOUT模式
                EventBus.getDefault().post(new OptEvent(3, DeviceType.NOTE_SMART.code(), notChangeAmount));
                state = 1;
            } else {
                // Any other reason: state stays 3 and every channel is counted again, so the
                // payout can be retried with only what the stored notes can cover.
                index = 0;
                if (config.getChannels() > 0 && config.getCh() != null && config.getCh().length > 0) {
                    getNoteAmount();
                    changeStep = 1;
                }
            }
        } else {
            EventBus.getDefault().post(new OptEvent(3, DeviceType.NOTE_SMART.code(), notChangeAmount));
            state = 1;
        }
    }

    /**
     * Does nothing while the device is missing or closed. Encrypted commands use the next counter
     * and toggle value; plain ones use counter 0 but still advance the toggle. sendTime changes
     * only when a frame was built and written.
     */
    private void send(boolean isEncryption, byte type, byte... data) {
        int count = 0;
        byte addr = 0;
        if (device != null && device.isOpen) {
            byte[] bytes;
            if (isEncryption) {
                count = getCount();
                addr = getAddr();
                bytes = SmartCmd.creatCmdData(keys, isEncryption, count, addr, type, data);
            } else {
                bytes = SmartCmd.creatCmdData(keys, isEncryption, 0x00, getAddr(), type, data);
            }

            if(isEncryption) {
                SmartCmd.creatCmdData(keys, false, 0, addr, type, data);
            }
            if (bytes != null) {
                device.send(bytes);
                sendTime = DateUtils.currentTimeMillis();
            }
        }
    }

    /**
     * Sends the encrypted empty-all command; the reply that ends emptying is handled by the state
     * 2 branch of revCmd.
     */
    public void empty() {
        send(true, SmartCmd.CMD_EMPTY_ALL);
        state = 2;
    }

    /**
     * Sets state 1 whatever the current state is, so from then on replies are read as normal poll
     * replies.
     */
    public void enable() {
        disable = false;
        state = 1;//设置状态为正常
        send(false, SmartCmd.CMD_ENABLE);
    }

    /**
     * In state 4, polling goes on but revCmd ignores the replies.
     */
    public void disable() {
        send(false, SmartCmd.CMD_DISABLE);
        disable = true;
        state = 4;//设置状态为disable
    }

    /**
     * Only whole units are requested: 25.6 becomes 25. If that leaves 0, OptEvent 3 is posted at
     * once with the full amount (for example 0.6) and nothing is sent.
     */
    public void payoutAmount(double amount) {
        notChangeAmount = amount;
        int notChangeAmountInt = (int) (notChangeAmount / 1);
        Logcat.i(TAG, "notChangeAmountInt=" + notChangeAmountInt);
        if (notChangeAmountInt == 0) {
            EventBus.getDefault().post(new OptEvent(3, DeviceType.NOTE_SMART.code(), notChangeAmount));
        } else {
            ArrayList<Byte> list = new ArrayList<>();
            ByteUtils.putBytesToList(list, ByteUtils.int2ByteArray(notChangeAmountInt * config.getMultiplier()));
            ByteUtils.putBytesToList(list, config.getCurrency().getBytes());
            ByteUtils.putBytesToList(list, (byte) 0x58);//CashBox
            send(true, SmartCmd.CMD_PAYOUT_AMOUNT, ByteUtils.arraylistTobytes(list));
            // From here on, replies are handled by doChangeProcess; changedAmount starts from 0
            // for the new payout's running totals.
            state = 3;//正在清空可以找赎纸币
            changedAmount = 0;
        }
    }

    /**
     * Asks for the count of channel index; it requires setup values, and index must be within the
     * channel table. The reply is read by init case 8 or by the re-read in doChangeProcess.
     */
    public void getNoteAmount() {
        ArrayList<Byte> list = new ArrayList<>();
        ByteUtils.putBytesToList(list, ByteUtils.int2ByteArray(config.getCh()[index] * config.getMultiplier()));
        ByteUtils.putBytesToList(list, config.getCurrency().getBytes());
        send(false, SmartCmd.CMD_GET_NOTE_AMOUNT, ByteUtils.arraylistTobytes(list));
    }

    @Override
    public void onCreate() {
        // Registered before the port starts so that no early reply is missed; the fixed key is set
        // before any key derivation.
        EventBus.getDefault().register(this);
        keys.FixedKey = FIXEDKEY;
        device = new BaseSerialDevice(DeviceType.NOTE_SMART.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
        startTimer();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Box and change counts are posted before the timer and port are stopped.
        submitDetail();
        stopTimer();
        if (device != null) {
            device.stop();
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * onBind returns this binder, and getService gives the client direct access to the public
     * methods and fields.
     */
    private MyBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class MyBinder extends Binder {

        public SmartNoteService getService() {
            return SmartNoteService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * On each tick while the port is open and more than 150 ms have passed since the last send,
     * state 0 restarts setup (from sync before step 4, otherwise from protocol version) and any
     * other state polls.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (device != null && device.isOpen) {
                if (DateUtils.currentTimeMillis() - sendTime > 150) {
                    if (state == 0) {//执行配置命令
                        index = 0;
                        if (initStep < 4) {
                            initStep = 0;
                            send(false, SmartCmd.CMD_SYNC);
                        } else {
                            initStep = 4;
                            send(false, SmartCmd.CMD_PROTOCOL_VERSION, PROTOCOL_VERSION);
                        }
                    } else if (state > 0) {
                        send(false, SmartCmd.CMD_POLL);
                    }
                }
            }
        }
    };

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, PERIOD_TIMER_TASK, PERIOD_TIMER_TASK);
        }
    }

    /**
     * Cancels both the Timer and the single task instance. A cancelled TimerTask cannot be
     * scheduled again, so the timer runs once per service instance.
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

    /**
     * 入参是纸币收纳器的通道索引值，非实际面额
     *
     * @param index
     * @param count
     */
    private void setChangeDenom(int index, int count) {
        changeDenom.setByIndex(index, count);
    }

    /**
     * 入参是实际面额
     *
     * @param amount
     */
    private void setChangeDenom(int amount) {
        // Uses the last channel whose value equals amount, or channel 0 if none matches, and takes
        // one from its change count.
        int index = 0;
        for (int i = 0; i < config.getChannels(); i++) {
            if (config.getCh()[i] == amount) {
                index = i;
            }
        }
        changeDenom.setByIndex(index, changeDenom.getByIndex(index) - 1);
    }

    /**
     * Loads the stored box counts, or empty counts when none are saved, and adds or takes one note
     * at the channel matching amount (last match, otherwise channel 0). The result is kept at 0 or
     * above and written back as JSON.
     */
    private void updateCashDenomination(int amount, boolean isCredit) {
        String denomination = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(denomination)) {
            cashDenom = JSONObject.parseObject(denomination, CashDenom.class);
        }

        int index = 0;
        for (int i = 0; i < config.getChannels(); i++) {
            if (config.getCh()[i] == amount) {
                index = i;
            }
        }
        int tempAmount = cashDenom.getByIndex(index);
        if (isCredit) {
            tempAmount = tempAmount + 1;
        } else {
            tempAmount = tempAmount - 1;
        }
        tempAmount = tempAmount > 0 ? tempAmount : 0;
        cashDenom.setByIndex(index, tempAmount);
        SPUtils.getInstance().putString("cashDenomination", JSONObject.toJSONString(cashDenom));
    }

    /**
     * Works greedily from the last channel to the first. With values [5, 10, 20], counts [3, 1, 0]
     * and 27 owed, 20 is skipped, 10 is used once (17 left) and 5 three times (2 left), giving 25.
     * This uses the largest notes first only when the channels are in rising order.
     */
    private int getCanChangeAmount() {
        int changeAmountInt = (int) (notChangeAmount / 1);
        int canChangeAmount = 0;
        if(config.getCh() != null && config.getCh().length > 0) {
            for (int i = config.getCh().length - 1; i >= 0; i--) {
                int count = changeDenom.getByIndex(i);
                while (count > 0 && changeAmountInt >= config.getCh()[i]) {
                    changeAmountInt -= config.getCh()[i];
                    canChangeAmount += config.getCh()[i];
                    count--;
                }
            }
        }
        return canChangeAmount;
    }

    /**
     * Posts the channel values as doubles, the stored box counts, and the change counts (ten zeros
     * when changeDenom is null) as one CashDenomBean event.
     */
    private void submitDetail() {
        CashDenomBean cashDenomBean = new CashDenomBean();
        String denomination = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(denomination)) {
            cashDenom = JSONObject.parseObject(denomination, CashDenom.class);
        }
        cashDenomBean.setCh(TextUtils.intArray2DOubleArray(config.getCh(), 1));
        cashDenomBean.setTotal(cashDenom.getCount());
        cashDenomBean.setChange(changeDenom != null ? changeDenom.getCount() : new int[10]);
        EventBus.getDefault().post(cashDenomBean);
    }
}
