/*
 * Runs a banknote recycler on a serial port as a bound Android service, turning its replies into
 * application events and caller requests into queued commands. onCreate opens the port, queues
 * startup commands and starts a 200 ms timer whose thread sends either the oldest queued command
 * or a poll chosen by the init stage. Replies come back as CmdEvent on the main thread, are
 * reassembled into frames, validated by MeiCmd and dispatched in doCmd. doCmd walks init through
 * note detail enumeration, note table reading and recycler setup, then tracks accepted, stored and
 * dispensed notes. Outcomes leave as OptEvent posts, while bound callers drive payouts and
 * emptying through changeMoney, floatMoney, compelete, enable and disable. Both threads touch the
 * command queue; init and index are written in doCmd and read by the timer.
 */
package com.aldezo.selfpay.device.note;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.http.bean.CashDenomBean;
import com.aldezo.selfpay.service.GiveChangeState;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the recycler session: the serial device, the outgoing command queue, the frame reassembly
 * buffer and the counts for the two recycling units, which doCmd keeps in step with device
 * reports.
 */
public class MeiService extends Service {

    private static final String TAG = "MeiService";

    private BaseSerialDevice device;
    /**
     * Created lazily by addCmd. Main-thread code adds to it while the timer thread sends the head
     * and removes it, so it is a concurrent queue.
     */
    private ConcurrentLinkedQueue<DataHolder> queue;

    private String[] ports;
    private String portName;
    private int baudRate = 9600;
    private int dateBit = 8;
    private int stopBits = 1;
    private int parity = 0;

    /**
     * Bytes of an incomplete frame, kept between CmdEvent deliveries until their length reaches
     * the length byte at position 1; a chunk starting with STX discards it.
     */
    byte[] cache = null;

    /**
     * When true, the idle poll sends the disable command instead of enable, and notes reported for
     * routing are ignored rather than stacked or returned.
     */
    public boolean disable = false;
    private static final long PERIOD_TIMER_TASK = 200;
    private Timer timer;
    /**
     * Time of the last handled routing report; a repeat within 500 ms is dropped so one note is
     * not routed twice.
     */
    private long lastStackTime = 0;
    /**
     * Entry number last reported during note detail or note table enumeration. The next request
     * and the timer's retry poll both ask for index + 1, and it is reset to 0 when a walk ends.
     */
    private int index = 0;
 // 纸币器状态：0 == 禁止接收状态；1 == 可读钞；2 == 纸币卡住
    public int state = 0;
    // 面值1 钞槽索引 钞槽数量 最大数量
    public int note1 = 0, note_index1 = 0, note_num1 = 0, max1 = 0;
    // 面值2 钞槽索引 钞槽数量 最大数量
    public int note2 = 0, note_index2 = 0, note_num2 = 0, max2 = 0;
    // 找零面值
    public int changeMoney = 0;
    // 钞票阻止集合
    public List<String> inhibits;
    // 初始化阶段：-1 ~ -4 为查询流程，1 为初始化完成
    public int init = MeiCmd.INIT_AUXILIARY;
    /**
     * Note values by table entry: ch[i] holds the money of entry i + 1. setCh fills it while the
     * note table is read, and setInhibits, updateCashDenomination and submitDetail use it.
     */
    public int []ch;
    /**
     * Time of the last stored-note report, used to ignore repeats that arrive within 1500 ms of
     * each other.
     */
    long time_rev_note = 0l;

    /**
     * Picks the serial port from the ports array resource by the index saved under
     * port_paper_machine, or index 6 when nothing is saved.
     */
    public MeiService() {
        ports = ResourcesUtils.getStringArray(R.array.ports);
        portName = ports[SPUtils.getInstance().getInt("port_paper_machine",6)];
    }

    /**
     * Runs on the main thread for every serial chunk; only chunks for this device type are
     * handled, and only once the device exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        if (event != null && event.getDeviceType() == DeviceType.NOTE_MEI.code() && device != null) {
            // Incoming bytes pass through ByteUtils.databit7To8 before any framing check,
            // mirroring the databit8To7 call the timer applies when sending.
            byte[] data = ByteUtils.databit7To8(event.getData());
            if (data != null) {
                // A chunk starting with STX opens a new frame and byte 1 holds the full frame
                // length: a 25-byte frame whose first chunk carries 10 bytes is cached until later
                // chunks bring the total to 25.
                if (data[0] == MeiCmd.STX) {
                    cache = null;
                    if (data.length > 1 && data.length == data[1]) {
                        revCmd(data);
                    } else {
                        cache = data;
                    }
                } else {
                    // A chunk without STX continues the cached frame; once the joined length
                    // equals the length byte the frame is handled, otherwise it is kept for the
                    // next chunk.
                    byte[] temp = ByteUtils.concat(cache, data);
                    if (temp.length > 1 && temp.length == temp[1]) {
                        revCmd(temp);
                    } else {
                        cache = temp;
                    }
                }
            }
        }
    }

    /**
     * Frames that fail MeiCmd.valid are dropped without a reply or a log.
     */
    private void revCmd(byte[] cmd) {
        if (MeiCmd.valid(cmd)) {
            doCmd(cmd);
        }
    }

    /**
     * 执行指令
     *
     * @param cmd
     */
    private void doCmd(byte[] cmd) {
        // Dispatches on the reply type in byte 2 and, for 0x72/0x73 replies, on the subtype in
        // byte 3, with the payload read from byte 10 onward. Each branch queues follow-up commands
        // and moves init forward, so the order of replies drives the whole startup and cash flow.
        switch (cmd[2]) {
            case 0x72:
            case 0x73:
                switch (cmd[3]) {
                    case 0x02://查询设备钞槽状态ACK
                        // A zero entry number in byte 10 ends the detail walk: the collected
                        // values are published, the disable command is queued and reading the note
                        // table starts again from entry 1.
                        if (cmd[10] == 0) {
                            // A non-empty BaseApplication.inhibits later tells the 0x62/0x63
                            // handler to resume at the note table rather than at the detail walk.
                            BaseApplication.inhibits = inhibits;
                            index = 0;
                            addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE);
                            addCmd(MeiCmd.CMD_NOTE_TABLE, index + 1);
                            init = MeiCmd.INIT_NOTE_TABLE;
                        } else {
                            // Value and exponent are three- and two-character ASCII digit fields,
                            // so "005" with "03" gives 5 * 10^3 = 5000. If the value does not
                            // parse, money stays 0; if only the exponent fails, the value is used
                            // unscaled.
                            String _money = new String(ByteUtils.subByteArray(cmd, 14, 3));
                            String _exponent = new String(ByteUtils.subByteArray(cmd, 18, 2));
                            int money = 0, exponent = 0;
                            try {
                                money = Integer.parseInt(_money);
                                exponent = Integer.parseInt(_exponent);
                            } catch (Exception e) {
                            }
                            // 纸币面值乘以纸币面值指数得到实际金额
                            // 例如，“040”和“ 02 ”给出4000（40.00元）
                            if (exponent > 0) {
                                money = (int) (money * Math.pow(10, exponent));
                            }
                            if (inhibits == null) {
                                inhibits = new ArrayList<>();
                            }
                            // Brackets around the value let setInhibits match whole values with
                            // String.contains, so "[10]" is not found inside "[100]".
                            inhibits.add("["+money+"]");
                            // The reported entry becomes the cursor, so the next detail request
                            // asks for the following entry; a value's position in the list
                            // therefore follows the order in which entries are reported.
                            index = cmd[10];
                            addCmd(MeiCmd.CMD_NOTE_DETAIL, index + 1);
                            init = MeiCmd.INIT_NOTE_DETAIL;
                            Logcat.d(TAG, "[add inhibits] money = " + money);
                            Logcat.sendLog(TAG,"[add inhibits] money = " + money);
                        }
                        break;
                    case 0x13:
                        // Byte 14 is the table entry number; zero marks the end of the table.
                        int n = cmd[14];
                        if (n == 0) {
                            index = 0;
                            // setInhibits needs ch to be complete, so it runs only after the last
                            // table entry, and its inhibit command is queued ahead of enable and
                            // recycler setup.
                            setInhibits();
                            addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE);
                            addCmd(MeiCmd.CMD_SET_RECYCLER, MeiCmd.getRecyclerIndex());
                            init = MeiCmd.INIT_SET_RECYCLER;
                            Logcat.d(TAG, "[" + note1 + "] " + note_num1 + " unit, index=" + note_index1 + ", max=" + max1);
                            Logcat.sendLog(TAG,"[" + note1 + "] " + note_num1 + " unit, index=" + note_index1 + ", max=" + max1);
                            Logcat.d(TAG, "[" + note2 + "] " + note_num2 + " unit, index=" + note_index2 + ", max=" + max2);
                            Logcat.sendLog(TAG,"[" + note2 + "] " + note_num2 + " unit, index=" + note_index2 + ", max=" + max2);
                        } else {
                            index = n;
                            addCmd(MeiCmd.CMD_NOTE_TABLE, n + 1);
                            // Byte 12 is taken as the number of notes held for this entry and byte
                            // 13 as its capacity.
                            int num = cmd[12];
                            String denomination = new String(ByteUtils.subByteArray(cmd, 15, 3));
                            String _money = new String(ByteUtils.subByteArray(cmd, 18, 3));
                            String _exponent = new String(ByteUtils.subByteArray(cmd, 22, 2));
                            int money = 0, exponent = 0;
                            try {
                                money = Integer.parseInt(_money);
                                exponent = Integer.parseInt(_exponent);
                            } catch (Exception e) {
                            }
                            // 纸币面值乘以纸币面值指数得到实际金额
                            // 例如，“040”和“ 02 ”给出4000（40.00元）
                            if (exponent > 0) {
                                money = (int) (money * Math.pow(10, exponent));
                            }
                            // ch grows to fit entry cmd[14], and this entry's money is stored at
                            // position cmd[14] - 1.
                            ch = setCh(money, cmd[14]);
                            //找零面额
                            String change_denomination_note = SPUtils.getInstance().getString("change_denomination_note", "01");
                            if (TextUtils.isEmpty(change_denomination_note) || change_denomination_note.length() != 2){
                                change_denomination_note = "01";
                            }
                            // The change_denomination_note setting holds two digits naming the
                            // zero-based table entries used for recycling; both characters must be
                            // digits for parseInt to succeed.
                            int dep1st = Integer.parseInt(String.valueOf(change_denomination_note.charAt(0)));
                            int dep2nd = Integer.parseInt(String.valueOf(change_denomination_note.charAt(1)));
                            // The lower digit becomes unit 1 and the higher becomes unit 2: with
                            // "31", entry 2 (digit 1 + 1) fills note1 and entry 4 fills note2. If
                            // both digits are equal, the same entry fills both units.
                            int cep1st = dep1st < dep2nd ? dep1st : dep2nd;
                            int cep2nd = dep2nd > dep1st ? dep2nd : dep1st;
                            if (cep1st + 1 == cmd[14]) {
                                note1 = money;
                                note_index1 = cmd[14];
                                note_num1 = num;
                                // A capacity of zero or less in byte 13 falls back to 50 notes.
                                max1 = cmd[13] > 0 ? cmd[13] : 50;
                            }
                            if (cep2nd + 1 == cmd[14]) {
                                note2 = money;
                                note_index2 = cmd[14];
                                note_num2 = num;
                                max2 = cmd[13] > 0 ? cmd[13] : 50;
                            }
                            Logcat.d(TAG, money + " " + denomination + ": " + num + " unit, ch = " + Arrays.toString(ch));
                            Logcat.sendLog(TAG,money + " " + denomination + ": " + num + " unit, ch = " + Arrays.toString(ch));
                        }
                        break;
                    case 0x14:
                        // Any 0x14 reply finishes initialization, whether byte 10 reports success
                        // or not. The timer then switches to enable/disable polling, and OptEvent
                        // 8 tells listeners the device is ready.
                        init = MeiCmd.INIT_COMPLETE;
                        EventBus.getDefault().post(new OptEvent(8, DeviceType.NOTE_MEI.code(), 0.0));
                        if (cmd[10] == 0) {
                            Logcat.d(TAG, "Failed to set change denomination");
                            Logcat.sendLog(TAG,"Failed to set change denomination");
                        } else {
                            Logcat.d(TAG, "Successfully set change denomination");
                            Logcat.sendLog(TAG,"Successfully set change denomination");
                        }
                        Logcat.sendLog(TAG,"Initialization completed："+cmd[10]);
                        break;
                    case 0x15: {//查询状态ACK
                        //验钞模块错误标志
                        if ((cmd[11] & 8) == 8 || (cmd[11] & 16) == 16) {//验钞模块错误
                            // After a validator error, the missing note report is requested before
                            // acceptance is re-enabled.
                            addCmd(MeiCmd.CMD_MISSING_NOTE_REPORT, 0);
                            addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE);
                        }
                        if ((cmd[11] & 32) == 32) {//防狐刷卡
                            state = 3;
                        }
                        if ((cmd[11] & 64) == 64) {//读纸币机构错误
                            state = 4;
                            addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);
                            addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE);
                        }

                        // Byte 4 holds the event. The branches below read the currency at byte 13,
                        // the value at byte 16 and the exponent at byte 20.
                        if (cmd[4] == 0x02) {//纸币卡住
                            state = 2;
                        }
                        else if (cmd[4] == 0x04) {
                            long time = System.currentTimeMillis();
                            // Debounces repeated routing reports; lastStackTime updates only when
                            // a report is handled.
                            if (time - lastStackTime > 500) {
                                lastStackTime = time;
                                String denomination = new String(ByteUtils.subByteArray(cmd, 13, 3));
                                String _money = new String(ByteUtils.subByteArray(cmd, 16, 3));
                                String _exponent = new String(ByteUtils.subByteArray(cmd, 20, 2));
                                int money = 0, exponent = 0;
                                try {
                                    money = Integer.parseInt(_money);
                                    exponent = Integer.parseInt(_exponent);
                                } catch (Exception e) {
                                }
                                // 纸币面值乘以纸币面值指数得到实际金额
                                // 例如，“040”和“ 02 ”给出4000（40.00元）
                                if (exponent > 0) {
                                    money = (int) (money * Math.pow(10, exponent));
                                }
                                Logcat.d(TAG, "Receiving Cash：" + money + " " + denomination + ",note_num1="+note_num1+",note_num2="+note_num2);
                                if (!disable) {
                                    // A note is kept for recycling only if it matches a unit's
                                    // value and that unit is below capacity. With note1 = 10 and
                                    // max1 = 50, a 10 is stacked while note_num1 is 49 but is sent
                                    // with STORE1 at 50, as is any unmatched value.
                                    if ((money == note1 && note_num1 < max1)
                                        || (money == note2 && note_num2 < max2)) {
                                        Logcat.d(TAG, "##########################");
                                        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STACK, 0);//进钞并存入钞斗
                                    } else {
                                        Logcat.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$");
                                        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1, 0);//进钞并退出
                                    }
                                    // Acceptance is re-enabled after every routed note so the next
                                    // note can be read.
                                    addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE, 0);
                                }
                            }
                        } else if(cmd[4] == 0x11) {//使用或移动纸币到废钞盒或更换纸币盒
                            String denomination = new String(ByteUtils.subByteArray(cmd, 13, 3));
                            String _money = new String(ByteUtils.subByteArray(cmd, 16, 3));
                            String _exponent = new String(ByteUtils.subByteArray(cmd, 20, 2));
                            int money = 0, exponent = 0;
                            try {
                                money = Integer.parseInt(_money);
                                exponent = Integer.parseInt(_exponent);
                            } catch (Exception e) {
                            }
                            // 纸币面值乘以纸币面值指数得到实际金额
                            // 例如，“040”和“ 02 ”给出4000（40.00元）
                            if (exponent > 0) {
                                money = (int) (money * Math.pow(10, exponent));
                            }
                            if( money > 0 ) {
                                // Byte 10 tells where the note went: 0x11 and 0x15 lower a unit
                                // count, and any other value counts as a note received into a
                                // unit.
                                int cashbox = cmd[10];
                                if(cashbox == 0x11) {
                                    // 取出纸币面值
                                    if (money == note1)
                                        note_num1--;
                                    else if (money == note2)
                                        note_num2--;

                                    EventBus.getDefault().post(new OptEvent(6, money, denomination));
                                    Logcat.d(TAG, "Take Cash："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                    Logcat.sendLog(TAG,"Take Cash："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                }else if(cashbox == 0x15) {
                                    // 已经移动到废币盒
                                    if (money == note1) {
                                        note_num1--;
                                    } else if (money == note2) {
                                        note_num2--;
                                    }
                                    EventBus.getDefault().post(new OptEvent(6, money, denomination));
                                    Logcat.d(TAG, "Take Cash："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                    Logcat.sendLog(TAG,"Take Cash："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                    // Each note moved to the cashbox re-runs floatMoney, which
                                    // queues the next float while a unit still holds notes and
                                    // posts OptEvent 7 once both are empty.
                                    floatMoney();
                                }else{
                                    // time_rev_note is refreshed on every such report, so a report
                                    // is counted only after a gap of more than 1500 ms since the
                                    // previous one.
                                    if( System.currentTimeMillis()-time_rev_note > 1500 ){
                                        // 更新钞槽纸币数量
                                        if( money == note1 ){
                                            note_num1++;
                                        }else if( money == note2 ){
                                            note_num2++;
                                        }
                                        // Counts are clamped to capacity so extra reports cannot
                                        // raise a unit past its maximum.
                                        if( note_num1 > max1 ){
                                            note_num1 = max1;
                                        }
                                        if( note_num2 > max2 ){
                                            note_num2 = max2;
                                        }
                                        updateCashDenomination(money, true);
                                        EventBus.getDefault().post(new OptEvent(1, DeviceType.NOTE_MEI.code(), money));
                                        Logcat.d(TAG, "Received Cash："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                        Logcat.sendLog(TAG,"Received Cash："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                    }
                                    time_rev_note = System.currentTimeMillis();
                                }
                            }
                        } else if(cmd[4] == 0x18) {//Escrow位置的纸币未被取回
                            addCmd(MeiCmd.CMD_MISSING_NOTE_REPORT, 0);
                            addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE);
                        } else if (cmd[4] == 0x00 || cmd[4] == 0x40) {//空闲
                            // Only idle reports whose byte 10 is 0x21 or 0x25 carry payout
                            // progress; all others are ignored.
                            if(cmd[10] == 0x21 || cmd[10] == 0x25) { //单元1状态是01 空闲   0x25 单元1和单元二都空闲
                                int _action = cmd[11];
                                if(_action == 1) {//找零 1 已完成/ 2 已随机分配
                                    String denomination = new String(ByteUtils.subByteArray(cmd, 13, 3));
                                    String _money = new String(ByteUtils.subByteArray(cmd, 16, 3));
                                    String _exponent = new String(ByteUtils.subByteArray(cmd, 20, 2));
                                    int money = 0, exponent = 0;
                                    try {
                                        money = Integer.parseInt(_money);
                                        exponent = Integer.parseInt(_exponent);
                                    } catch (Exception e) {
                                    }
                                    // 纸币面值乘以纸币面值指数得到实际金额
                                    // 例如，“040”和“ 02 ”给出4000（40.00元）
                                    if (exponent > 0) {
                                        money = (int) (money * Math.pow(10, exponent));
                                    }
                                    if (money > 0) {
                                        // Each dispensed note lowers the outstanding change: after
                                        // two 20 notes against 50, 10 is left for the next round.
                                        changeMoney = changeMoney - money;
                                        // 减少钞槽纸币数量
                                        if (money == note1) {
                                            note_num1--;
                                        } else if (money == note2) {
                                            note_num2--;
                                        }
                                        updateCashDenomination(money, false);
                                        // 找零完成
                                        EventBus.getDefault().post(new OptEvent(2, money));
                                        Logcat.d(TAG, "Give Change："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                        Logcat.sendLog(TAG,"Give Change："+money+" "+denomination + ",note_num1=" + note_num1 + ",note_num2=" + note_num2);
                                    }
                                }else if(_action == 2){
                                    // When action 2 is reported, payout restarts with the
                                    // remaining amount. With 10 left, note2 = 20 and note1 = 10,
                                    // unit 1 is used; with nothing left, changeOver reports
                                    // SUCCESS.
                                    changeMoney(changeMoney);
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            case 0x62:
            case 0x63:
                // Acceptance is disabled and enumeration resumes where index left off: at the note
                // table if detail values were already gathered, otherwise at the detail walk.
                addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE, 0);
                if (BaseApplication.inhibits != null && BaseApplication.inhibits.size() > 0) {
                    init = MeiCmd.INIT_NOTE_TABLE;
                    addCmd(MeiCmd.CMD_NOTE_TABLE, index + 1);
                } else {
                    init = MeiCmd.INIT_NOTE_DETAIL;
                    addCmd(MeiCmd.CMD_NOTE_DETAIL, index + 1);
                }
                break;
            case 0x22:
            case 0x23: {//设备状态 ACK
                // The local state shadows the field. Only values 0, 1 and 2 are copied to
                // this.state; other values leave it unchanged.
                int state = cmd[3];
                if (state == 0) {
                    this.state = 0;
                } else if (state == 1) {
                    this.state = 1;
                } else if (state == 2) {
                    this.state = 2;
                }
            }
            break;
        }
    }

    /**
     * 添加命令
     *
     * @param cmd
     */
    public void addCmd(int cmd) {
        // These shorthand overloads queue a command with index and count defaulting to 0.
        addCmd(cmd, 0, 0);
    }

    public void addCmd(int cmd, int index) {
        addCmd(cmd, index, 0);
    }

    /**
     * Commands are sent in the order added, one per 200 ms timer tick. This can be called from any
     * thread because the queue is concurrent.
     */
    public void addCmd(int cmd, int index, int count) {
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
        }
        // Once 6666 commands are pending, the whole queue is cleared and the new command is
        // dropped as well.
        if (queue.size() < 6666) {// 队列最大数量为 6666
            DataHolder dataHolder = new DataHolder(cmd, index, count);
            queue.add(dataHolder);
        } else {
            queue.clear();
        }
    }

    /**
     * Removes by identity, since DataHolder keeps Object equality; the timer passes the same
     * holder it read from the head.
     */
    private void removeCmd(DataHolder datas) {
        if (queue != null) {
            synchronized (queue) {
                if (queue.contains(datas)) {
                    queue.remove(datas);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        Logcat.sendLog(TAG,"onCreate："+portName);
        EventBus.getDefault().register(this);
        device = new BaseSerialDevice(DeviceType.NOTE_MEI.code(), portName, baudRate, dateBit, stopBits, parity);
        device.start();
        // Two disable commands are followed by the auxiliary query that starts initialization
        // while init is INIT_AUXILIARY; the timer keeps polling that query until a reply changes
        // init.
        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE, 0);
        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE, 0);
        addCmd(MeiCmd.CMD_AUXILIARY, 0);
        startTimer();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The count summary is posted before the timer stops and the port closes, while ch and the
        // unit counts are still set.
        submitDetail();
        stopTimer();
        if (device != null) {
            device.stop();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Binder handed to every binding client; getService returns this instance, so callers invoke
     * its public methods directly.
     */
    private MyBinder myBinder = new MyBinder();

    public class MyBinder extends Binder {
        public MeiService getService() {
            return MeiService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Schedules the shared task once; a second call while the timer exists does nothing.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 0, PERIOD_TIMER_TASK);
        }
    }

    /**
     * Timer and task are cancelled separately, each inside its own try, so a failure in one does
     * not skip the other.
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
     * Flips on each tick that reaches the end of run, so enumeration retry polls go out on every
     * other idle tick, about every 400 ms.
     */
    private boolean interval = false;

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Nothing is sent, and interval does not flip, while the port is closed.
            if (device != null && device.isOpen) {
                if (queue != null && queue.size() > 0) {
                    Iterator<DataHolder> iterator = queue.iterator();
                    if (iterator.hasNext()) {
                        DataHolder datas = iterator.next();
                        byte[] cmd = MeiCmd.cmdData(datas.cmd, datas.index, datas.count);
                        device.send(ByteUtils.databit8To7(cmd, 2));
                        // The method returns here before interval flips, so a queued send does not
                        // count toward the retry pacing.
                        removeCmd(datas);
                        return;
                    }
                } else {
                    byte[] cmd = null;
                    // With the queue empty, the poll repeats the step init is waiting on so that a
                    // lost reply is retried. For any other stage, including INIT_COMPLETE, it
                    // keeps sending enable or disable according to disable.
                    if (init == MeiCmd.INIT_AUXILIARY) {
                        cmd = MeiCmd.cmdData(MeiCmd.CMD_AUXILIARY, 0, 0);
                    } else if (init == MeiCmd.INIT_NOTE_DETAIL) {
                        if (interval)
                            cmd = MeiCmd.cmdData(MeiCmd.CMD_NOTE_DETAIL, index + 1, 0);
                    } else if (init == MeiCmd.INIT_NOTE_TABLE) {
                        if (interval)
                            cmd = MeiCmd.cmdData(MeiCmd.CMD_NOTE_TABLE, index + 1, 0);
                    } else if (init == MeiCmd.INIT_SET_RECYCLER) {
                        cmd = MeiCmd.cmdData(MeiCmd.CMD_SET_RECYCLER, MeiCmd.getRecyclerIndex(), 0);
                    } else {
                        cmd = MeiCmd.cmdData(!disable ? MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE : MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE, 0, 0);
                    }
                    device.send(ByteUtils.databit8To7(cmd, 2));
                }
                interval = !interval;
            }
        }
    };

    /**
     * Empties the recycling units into the cashbox: acceptance is disabled, then unit 2 is floated
     * before unit 1, with all notes of the chosen unit in one command.
     */
    public void floatMoney(){
        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE);
        Logcat.i(TAG, "floatMoney [note_num2 = "+note_num2+", note_num1 = "+note_num1+"]");
        Logcat.sendLog(TAG,"floatMoney [note_num2 = "+note_num2+", note_num1 = "+note_num1+"]");
        if(note_num2 > 0){
            addCmd(MeiCmd.CMD_FLOAT_BILL, note_index2, note_num2);
        }else if(note_num1 > 0){
            addCmd(MeiCmd.CMD_FLOAT_BILL, note_index1, note_num1);
        }else{
            EventBus.getDefault().post(new OptEvent(7, DeviceType.NOTE_MEI.code(), 0.0));
        }
    }

    /**
     *
     * @param changeMoney 需要找零的金额
     */
    public void changeMoney(int changeMoney) {
        // Starts paying change from the recycling units, queuing the enable command first. Payout
        // progress returns through 0x15 idle reports, which lower changeMoney and call back here
        // with the remainder.
        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE);
        // changeMoney holds the amount still owed until changeOver resets it to 0.
        this.changeMoney = changeMoney;
        Logcat.i(TAG, "changeMoney="+this.changeMoney+",note_num2="+note_num2+",note_num1="+note_num1+",state="+state);
        Logcat.sendLog(TAG,"changeMoney="+this.changeMoney+",note_num2="+note_num2+",note_num1="+note_num1+",state="+state);
        if (this.changeMoney > 0) {
            // 启动找零
            if(note_num2 > 0){
                // Unit 2 is tried first, for as many whole notes as fit: 50 owed with note2 = 20
                // asks for 2 notes, leaving 10 for a later round.
                int n = this.changeMoney / note2;
                if (n > 0) {
                    addCmd(MeiCmd.CMD_DISPENSE_BILL, note_index2, n);
                }else{
                    // Unit 1 is used only while it still holds notes.
                    n = note_num1 > 0 ? this.changeMoney / note1 : 0;
                    if(n > 0){
                        addCmd(MeiCmd.CMD_DISPENSE_BILL, note_index1, n);
                    }else{
                        // LESS is reported when neither unit can pay a single whole note of the
                        // amount left.
                        changeOver(GiveChangeState.LESS.code());
                    }
                }
            }else if(note_num1 > 0){
                int n = this.changeMoney / note1;
                if(n > 0){
                    addCmd(MeiCmd.CMD_DISPENSE_BILL, note_index1, n);
                }else{
                    changeOver(GiveChangeState.LESS.code());
                }
            }else{
                changeOver(GiveChangeState.LESS.code());
            }
        } else {
            // A zero or negative amount ends at once with SUCCESS.
            changeOver(GiveChangeState.SUCCESS.code());
        }
    }

    /**
     * Ends a payment session: queues enable and STORE1, then sets disable so idle polling switches
     * to disable and later routing reports are ignored.
     */
    public void compelete() {
        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE);
        addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);
        disable = true;
    }

    public void enable() {
        // Lets idle polling send enable again and lets routing reports be acted on.
        disable = false;
    }
    public void disable() {
        disable = true;
    }

    /**
     * 找零结束
     */
    private void changeOver(int code) {
        // OptEvent 3 carries the amount still owed (0 on SUCCESS) with the outcome code in data1;
        // changeMoney is cleared after posting.
        OptEvent event = new OptEvent(3, DeviceType.NOTE_MEI.code(), changeMoney);
        event.setData1(code);
        EventBus.getDefault().post(event);
        changeMoney = 0;
    }

    /**
     * 更新钞票数据
     * @param unit
     * @param increase
     */
    private void updateCashDenomination(int unit, boolean increase) {
        // Without a note table there is nothing to map the value to, so the stored counts are left
        // as they are.
        if (ch == null) {
            return;
        }
        // 更新钞票信息
        String json = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(json)) {
            cashDenom = JSONObject.parseObject(json, CashDenom.class);
        }
        // The last ch entry equal to unit wins; with no match, n stays 0 and the count at index 0
        // is changed.
        int n = 0;
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == unit) {
                n = i;
            }
        }
        int num = cashDenom.getByIndex(n);
        num = increase ? num + 1 : num - 1;
        // Counts never go below zero.
        cashDenom.setByIndex(n, num > 0 ? num : 0);
        SPUtils.getInstance().putString("cashDenomination", JSONObject.toJSONString(cashDenom));
    }

    /**
     * Returns a copy of ch at least note entries long, with data at note - 1: ch of length 2 and
     * note 4 gives length 4, with [2] = 0 and [3] = data. note must be at least 1.
     */
    private int[] setCh(int data, int note) {
        int length = this.ch != null ? this.ch.length : 0;
        int[] ch = new int[length > note ? length : note];
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                ch[i] = this.ch[i];
            }
        }
        ch[note - 1] = data;
        return ch;
    }

    /**
     * Builds the mask sent with CMD_SET_NOTE_INHIBITS from the detail values in
     * BaseApplication.inhibits and the table values in ch.
     */
    public void setInhibits() {
        // rev_denomination_note lists zero-based ch positions by digit; with "012", the values of
        // table entries 1 to 3 are accepted.
        String rev_denomination = SPUtils.getInstance().getString("rev_denomination_note", "012");
        if (TextUtils.isEmpty(rev_denomination)) {
            rev_denomination = "012";
        }
        String accepted = "";
        if (ch != null && ch.length > 0) {
            for (int i = 0; i < ch.length; i++) {
                if (rev_denomination.contains(String.valueOf(i))) {
                    // accepted becomes a string of bracketed values such as "[10][20]", matched
                    // against the bracketed strings in the detail list.
                    accepted = accepted.concat("[" + ch[i] + "]");
                }
            }
        }
        int inhibit = 0;
        int inhibit2 = 0;
        if (BaseApplication.inhibits != null && BaseApplication.inhibits.size() > 0) {
            // The first 28 detail values go into inhibit, and up to 28 more are assigned to
            // inhibit2.
            int n = 28, n2 = 0;
            if (BaseApplication.inhibits.size() <= 28) {
                n = BaseApplication.inhibits.size();
            } else if (BaseApplication.inhibits.size() <= 56) {
                n = 28;
                n2 = BaseApplication.inhibits.size() - 28;
            } else {
                n = 28;
                n2 = 28;
            }
            int m = 0;
            for (int i = 0; i < n; i++) {
                if (accepted.contains(BaseApplication.inhibits.get(i))) {
                    if (i == 7 || i == 15 || i == 23) {
                        m++;
                    }
                    // Each accepted value i sets bit i + m, where m rises by one at positions 7,
                    // 15 and 23 when those values are accepted; accepting values 0 and 7 gives 2^0
                    // + 2^8 = 257.
                    inhibit += Math.pow(2, i + m);
                }
            }
            if (n2 > 0) {
                for (int i = 28; i < n2; i++) {
                    if (accepted.contains(BaseApplication.inhibits.get(i))) {
                        if (i == 7 || i == 15 || i == 23) {
                            m++;
                        }
                        inhibit2 += Math.pow(2, i + m);
                    }
                }
            }
        }
        Logcat.d(TAG, "[CMD_SET_NOTE_INHIBITS]inhibit="+inhibit+", inhibit2="+inhibit2);
        Logcat.sendLog(TAG,"[CMD_SET_NOTE_INHIBITS]inhibit="+inhibit+", inhibit2="+inhibit2);
        addCmd(MeiCmd.CMD_SET_NOTE_INHIBITS, inhibit, inhibit2);
    }

    /**
     * Posts a CashDenomBean summary: ch as note values, the total from the stored counts, and a
     * ten-slot change array holding each unit's count at its table entry minus one.
     */
    private void submitDetail() {
        CashDenomBean denomBean = new CashDenomBean();
        String json = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(json)) {
            cashDenom = JSONObject.parseObject(json, CashDenom.class);
        }
        denomBean.setCh(TextUtils.intArray2DOubleArray(ch, 1));
        denomBean.setTotal(cashDenom.getCount());
        int[] change = new int[10];
        // An index of 0 means no unit was configured from the table, so its slot is left at 0.
        if (note_index1 > 0) {
            change[note_index1 -1] = note_num1;
        }
        if (note_index2 > 0) {
            change[note_index2 -1] = note_num2;
        }
        denomBean.setChange(change);
        EventBus.getDefault().post(denomBean);
    }

    /**
     * One queued command: cmd selects the MeiCmd command, and index and count are its two
     * arguments, passed unchanged to MeiCmd.cmdData when sent.
     */
    class DataHolder {
        public int cmd;
        public int index;
        public int count;

        public DataHolder(int cmd, int index, int count) {
            this.cmd = cmd;
            this.index = index;
            this.count = count;
        }
    }
}
