/*
 * Drives three serial coin hoppers: it turns a payout amount into per-hopper dispense commands and
 * tracks each hopper from its status replies. Incoming frames arrive as CmdEvent on the main
 * thread and are split into 6-byte packets. Each packet updates the shared status array, the
 * notChangeAmount remainder and the coin counts persisted under "coinDenomination". A timer polls
 * any hopper whose status is zero or below. When all three first report idle the service posts
 * OptEvent code 8; when a payout or a manual empty finishes on all three it posts code 3 with the
 * undispensed amount, or code 7.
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
import com.aldezo.selfpay.http.bean.CashDenomBean;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICTCoinService extends Service {
    private final static String TAG = "ICTCoinService";
    /**
     * Each index here is the hopper address carried in byte 2 of a reply, and the same index
     * selects status, ch and the CashDenom slot.
     */
    private BaseSerialDevice[] device = new BaseSerialDevice[3]; //出币串口
    private String[] ports= ResourcesUtils.getStringArray(R.array.ports);
    /**
     * Each name is looked up in R.array.ports by a stored index, defaulting to entry 8 when no
     * index has been saved.
     */
    private String[] portName= new String[]{
            ports[SPUtils.getInstance().getInt("port_coin_change", 8)],
            ports[SPUtils.getInstance().getInt("port_coin_change2", 8)],
            ports[SPUtils.getInstance().getInt("port_coin_change3", 8)]
    }; //三个出币器对应的串口名称
    private int baudRate = 9600;  //波特率
    private int dateBit = 8;      //数据位
    private int stopBits = 1;     //停止位
    private int parity = 2;       //偶检验
    private static final long PERIOD_TIMER_TASK =1000; //定时器时长
    private Timer timer;
    /**
     * Indexed by the hopper address byte of each reply, so an address above 2 would fall outside
     * the array.
     */
    private int[] status=new int[3]; //三个出币器的状态 0无效 1空闲 2退币中 4已停止 5手工清币 6手工清币中 7完成手工清币 -1 退币器卡币 -2退币器断连
    private CashDenom denom;

    /**
     * The value 100 is transient: revCmd turns it into 1 in the same call, after posting the ready
     * event.
     */
    public int state=0; //0未就绪 1可退币

    /**
     * Values are in the unit of CurrencyUtil.getDivide(); onCreate replaces them for PHP, THB and
     * EUR.
     */
    public int [] ch= new int[]{10,20,50}; //各个出币器对应的面额
    /**
     * Set to the full amount by payout, lowered by each dispensed coin, and reported once every
     * hopper is finished.
     */
    private double notChangeAmount=0; //未成功退出的金额

    //数据监听
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent event) {
        try {
            if(event!=null){
                if(event.getDeviceType()== DeviceType.COIN_HOPPER_ICT.code()){
                    byte[] cmd = event.getData();
                    // One frame may carry several packets, but only the first packet's header is
                    // checked; a 12-byte frame gives two revCmd calls, at offsets 0 and 6.
                    if(cmd!=null && cmd.length%6==0){
                        if(cmd[0] == ICTCoinCmd.STX && cmd[1]== ICTCoinCmd.SLAVE){
                            for(int i=0;i<cmd.length/6;i++){
                                revCmd(ByteUtils.subByteArray(cmd,i*6,6));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    //数据解析
    private void revCmd(byte[] bytes) {
        // Packets that fail the checksum are dropped without changing any state.
        if(ICTCoinCmd.validCheckSum(bytes)){
            byte cmd = bytes[3];
            if(cmd==ICTCoinCmd.REV_STATUS){ //如果是设备状态
                // The jam bit is tested first, so a reply with both the jam and disconnect bits
                // set records -1.
                if((bytes[4] & 0x01)==0x01){ //卡币
                    status[bytes[2]]=-1;
                } else if((bytes[4] & 0x08)==0x08){ //断连
                    status[bytes[2]]=-2;
                }else{
                    // A hopper that was jammed or disconnected (-1, -2) is idle again as well.
                    if(status[bytes[2]]<=0){ //更新为空闲
                        status[bytes[2]]=1;
                    } else if(status[bytes[2]]==5){ //更新为清币中
                        status[bytes[2]]=6;
                    } else if(status[bytes[2]]==6){ //更新为完成清币
                        status[bytes[2]]=7;
                    }
                }
                //三个出币器全部就绪
                if(state==0 && status[0]==1 && status[1]==1 && status[2]==1){
                    state=100;
                }

                if(state==100){
                    //退币器初始化完成，通知可以退币
                    state=1;
                    EventBus.getDefault().post(new OptEvent(8,DeviceType.COIN_HOPPER_ICT.code(),0));
                }

                //3个机器全部退币完毕后，状态重置为1
                if(status[0]==4 && status[1]==4 && status[2]==4){
                    status[0]=1;status[1]=1;status[2]=1;
                    //退币完成，通知未退出的金额
                    EventBus.getDefault().post(new OptEvent(3,DeviceType.COIN_HOPPER_ICT.code(),notChangeAmount));
                }

                //全部手工清币完成
                if(status[0]==7 && status[1]==7 && status[2]==7){
                    status[0]=1;status[1]=1;status[2]=1;
                    EventBus.getDefault().post(new OptEvent(7,DeviceType.COIN_HOPPER_ICT.code(),0));
                }

            }else if(cmd==ICTCoinCmd.REV_PAYOUT){ //如果是找零完成
                Logcat.i(TAG,"找零："+ch[bytes[2]]);
                // ch is in the unit of CurrencyUtil.getDivide(), notChangeAmount in currency units.
                notChangeAmount=TextUtils.subtractDouble(notChangeAmount, (double)ch[bytes[2]]/CurrencyUtil.getDivide());
                updateCoinDenomination(ch[bytes[2]]); //更新找零后的币余额
                if(notChangeAmount<0){ //未退币完成的金额，一般只能为0，小于0按0来处理
                    notChangeAmount=0;
                }
            }else if(cmd==ICTCoinCmd.REV_PAYOUT_FINISHED){ //退币完成
                // Hoppers given no coins were already set to 4 by payout, so only the active ones
                // hold up this check.
                status[bytes[2]]=4;
                if(status[0]==4 && status[1]==4 && status[2]==4){
                     //退币完成，通知未退出的金额
                    status[0]=1;status[1]=1;status[2]=1;
                    EventBus.getDefault().post(new OptEvent(3,DeviceType.COIN_HOPPER_ICT.code(),notChangeAmount));
                }
            }
        }
    }

    /**
     * 外部service调用入币，增加相应币数量
     * @param amount 入币金额
     */
    public void revAmount( double amount) {
        // Truncates rather than rounds, unlike payout.
        int intValue=(int)(amount*CurrencyUtil.getDivide());
        if(ch==null || ch.length<=0)return;
        int type=-1;
        // There is no break, so the last match wins; an amount matching no denomination leaves the
        // counts untouched.
        for (int i = 0; i < ch.length; i++) {
            if(intValue==ch[i]){
                type=i;
            }
        }
        String text= SPUtils.getInstance().getString("coinDenomination",null);
        denom = new CashDenom();
        if(!TextUtils.isEmpty(text)){
            denom= JSONObject.parseObject(text,CashDenom.class);
        }
        if(type>=0) {
            denom.setByIndex(type,denom.getByIndex(type)+1);
            SPUtils.getInstance().putString("coinDenomination",JSONObject.toJSONString(denom));
        }
    }

    /**
     * 定时向状态无效或异常的出币器发送指令
     */
    private TimerTask task = new TimerTask()
    {
        @Override
        public void run()
        {
            for (int i = 0; i < device.length; i++) {
                if(device[i]!=null){
                    // Only hoppers that are unknown, jammed or disconnected are polled; idle or
                    // busy ones are left alone.
                    if(status[i]<=0){
                        byte[] data= ICTCoinCmd.creatCmdData(ICTCoinCmd.CMD_STATUS,(byte)0x00,(byte)i);
                        device[i].send(data);
                        try {
                            // The sleep runs on the Timer thread, spacing sends to the three ports
                            // by 100 ms.
                            Thread.sleep(100); //三次发送间隔100ms
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        //按币种初始化面额
        SPUtils sp= SPUtils.getInstance();
        int symbol=sp.getInt("currency_symbol",0);
        // Any other currency keeps the default {10,20,50}.
        if(symbol== Currency.PHP.code()){
            ch= new int[]{5,10,20};
        }else if(symbol== Currency.THB.code()){
            ch= new int[]{1,5,10};
        }else if(symbol== Currency.EUR.code()){
            ch= new int[]{50,100,200};
        }

        //初始化出币器串口
        for (int i = 0; i < device.length; i++) {
             // All three ports share one device type, so replies are told apart only by the
             // address byte.
             device[i]= new BaseSerialDevice(DeviceType.COIN_HOPPER_ICT.code(),portName[i],baudRate,dateBit,stopBits,parity);
             device[i].start();
        }

        //开启定时器
        startTimer();
        super.onCreate();
    }

    /**
     * service销毁时，释放所有出币器的串口
     */
    @Override
    public void onDestroy() {
        // The coin stock is reported before the ports close.
        submitDetail();
        stopTimer();
        EventBus.getDefault().unregister(this);
        for (int i = 0; i < device.length; i++) {
            BaseSerialDevice d=device[i];
            if(d!=null){
                d.stop();
            }
        }
        super.onDestroy();
    }

    /**
     * 开始定时器
     */
    private void startTimer() {
        // Guards against scheduling the same task twice.
        if(timer==null){
            timer=new Timer();
            timer.schedule(task,200,PERIOD_TIMER_TASK); //启动200毫秒后，每秒执行一次
        }
    }

    /**
     * 停止定时器
     */
    private void stopTimer()
    {
        try
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (task != null)
            {
                task.cancel();
            }
        }
        catch (Exception e)
        {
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

    private MyBinder binder=new MyBinder();

    public class MyBinder extends Binder {
        public ICTCoinService getService(){
            return ICTCoinService.this;
        }

    }

    //退币，cash单位为元
    public void payout(double cash){
        // cash is in currency units, not in the unit of ch.
        notChangeAmount = cash;
        if(cash==0){ //找零金额为0时，直接通知退币完成
            EventBus.getDefault().post(new OptEvent(3,DeviceType.COIN_HOPPER_ICT.code(),notChangeAmount));
            return;
        }
        // Rounded to the nearest unit of ch. With a divide of 100, 1.15 becomes 115.
        int intValue=(int)Math.round(cash*CurrencyUtil.getDivide());
        Logcat.i(TAG,"payout intValue="+intValue);

        // Coins to dispense per hopper, indexed like ch.
        int[] no=new int[ch.length] ; //退币数量

        //查出可用面额与数量
        String text= SPUtils.getInstance().getString("coinDenomination",null);
        // This copy is decremented only in memory and not saved; the persisted counts drop one
        // coin per REV_PAYOUT reply through updateCoinDenomination.
        denom = new CashDenom();
        if(!TextUtils.isEmpty(text)){
            denom= JSONObject.parseObject(text,CashDenom.class);
        }

        //用户设置的可找零面额索引
        String changeIndex = SPUtils.getInstance().getString("change_denomination_coin", "012");

        int rot_coin=0;

        //从大面额到小面额依次分配
        for(int i=ch.length-1;i>=0;i--){
            //只处理可退币的面额
            while(true){
                // changeIndex is a string of hopper indices; "02" skips index 1.
                if(!changeIndex.contains(i+"")){ //不含此面额就跳出
                    break;
                }
                if(denom.getByIndex(i)<=0){ //此面额无余量，也跳出
                    break;
                }
                // Greedy pass from the largest coin: with ch {10,20,50}, 130 and full stock gives
                // two 50s, then one 20, then one 10, leaving 0.
                if(intValue<ch[i]){
                    break;
                }
                no[i]++;
                intValue=intValue-ch[i];
                denom.setByIndex(i,denom.getByIndex(i)-1);
            }
            if(no[i]>0){
                rot_coin++; //需要出币的出币器数
            }
        }

        // Any part of intValue that cannot be covered is not sent, and notChangeAmount keeps the
        // full cash until coins are reported.
        if(rot_coin>0){
            //往退币器下发退币指令并更改退币器相关状态
            for (int i = 0; i < ch.length; i++) {
                if(no[i]>0){
                    status[i]=2; //状态更改
                    byte[] data=ICTCoinCmd.creatCmdData(ICTCoinCmd.CMD_PAYOUT,(byte)no[i],(byte)i);
                    device[i].send(data);
                }else {
                    // Marking idle hoppers finished lets the all-4 check complete once the active
                    // ones report done.
                    status[i]=4;
                }
            }
        } else {
            //没有可退的币，直接通知未退出的金额
            EventBus.getDefault().post(new OptEvent(3,DeviceType.COIN_HOPPER_ICT.code(),notChangeAmount));
        }
    }

    /**
     * 清空全部出币器的币，需人工确认后调用
     */
    public void empty() {
        // Status 5 lets the following clean status replies step each hopper through 6 to 7, ending
        // in the code 7 event.
        status[0] = 5; //更改状态为手动清币
        status[1] = 5;
        status[2] = 5;
        for (int i = 0; i < device.length; i++) {
            byte[] data = ICTCoinCmd.creatCmdData(ICTCoinCmd.CMD_EMPTY, (byte) 0x00, (byte) i);
            device[i].send(data);
        }
    }

    /**
     * 退币后，币余额更新
     * @param value 找零的面额
     */
    private void updateCoinDenomination(int value){
        String text= SPUtils.getInstance().getString("coinDenomination",null);
        CashDenom Cashdenom = new CashDenom();
        if(!TextUtils.isEmpty(text)){
            Cashdenom= JSONObject.parseObject(text,CashDenom.class);
        }
        // Falls back to index 0 when the value matches no denomination, and the last match wins.
        int type=0;
        for (int i=0;i<ch.length;i++){
            if(ch[i]==value){
                type=i;
            }
        }
        int co = Cashdenom.getByIndex(type);
        co--; //找零减1
        // Clamped so the stored count never goes negative.
        if(co<=0){
            co=0;
        }
        Cashdenom.setByIndex(type,co);
        SPUtils.getInstance().putString("coinDenomination",JSONObject.toJSONString(Cashdenom));
    }

    //上报币库存
    private void submitDetail(){
    	CashDenomBean bean = new CashDenomBean();
	    bean.setType(1);
        CashDenom Cashdenom =null;
	    String text= SPUtils.getInstance().getString("coinDenomination",null);
	    if(!TextUtils.isEmpty(text)){
	    	Cashdenom= JSONObject.parseObject(text,CashDenom.class);
	    }else {
	    	Cashdenom = new CashDenom();
	    }
		// The ch values are converted using CurrencyUtil.getDivide(), so the report is not in raw
		// hopper units.
		bean.setCh(TextUtils.intArray2DOubleArray(ch, CurrencyUtil.getDivide()));
		bean.setTotal(Cashdenom.getCount());
    	EventBus.getDefault().post(bean);
    }
}
