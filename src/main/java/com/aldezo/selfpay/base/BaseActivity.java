/*
 * Abstract base for the app's activities that fixes the order of setup hooks and tracks lifecycle
 * state. onCreate optionally registers with EventBus and calls initData before the framework's
 * onCreate. Each setContentView variant then calls initView, setView and setListener in that
 * order. onResume and onPause toggle the active flag, and onDestroy unregisters from EventBus and
 * marks the activity destroyed. attachBaseContext wraps every activity's context in the language
 * saved under "LANGUAGE".
 */
package com.aldezo.selfpay.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.LanUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity implements BaseViewInit, OnEventable {
    /**
     * True from the end of onResume until the start of onPause; setActived can also overwrite it.
     */
    private boolean isActived;
    private boolean isDestroy;//是否注销状态
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*获取isEventable为true时订阅EventBus事件*/
        if (isEventable()) {
            // EventBus rejects registration of an object with no @Subscribe method, and
            // onEvent(int) below gives every subclass at least one.
            EventBus.getDefault().register(this);
        }
        /*获取isOutPrintLifeCycle为true生命周期执行后打印消息*/
        if (isOutPrintLifeCycle())
            Logcat.i(getTAG(), "onCreate");
        /*初始化跳转数据，主要是intent中携带的数据*/
        initData();

        // initData has already run by this point, so it cannot rely on anything set up by the
        // framework's onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The view hooks run only after the layout is attached, so initView can look up inflated
        // controls. A subclass that never calls setContentView never gets them.
        super.setContentView(layoutResID);
        /*初始化UI控件*/
        initView();
        /*设置UI控件属性，例如setText等*/
        setView();
        /*初始化点击等事件监听*/
        setListener();
    }

    @Override
    public void setContentView(View view) {
        // Runs the same three hooks in the same order as the layout-id variant.
        super.setContentView(view);
        initView();
        setView();
        setListener();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initView();
        setView();
        setListener();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOutPrintLifeCycle())
            Logcat.i(getTAG(), "onResume");
        isActived=true;
    }

    @Override
    protected void onPause() {
        if (isOutPrintLifeCycle())
            Logcat.i(getTAG(), "onPause");
        isActived=false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // isEventable must return the same value here as in onCreate, so that each register has a
        // matching unregister.
        if (isEventable()) {
            EventBus.getDefault().unregister(this);
        }
        if (isOutPrintLifeCycle())
            Logcat.i(getTAG(), "onDestroy");
        // Once set, the flag is never cleared by this class, only through setDestroy.
        isDestroy=true;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (isOutPrintLifeCycle())
            Logcat.i(getTAG(), "onStop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isOutPrintLifeCycle())
            Logcat.i(getTAG(), "onStart");
    }

    /**
     * 获取子类tag终将是各自的类标识
     *
     * @return
     */
    public abstract String getTAG();

    /**
     * 是否打印当前Activity生命周期消息
     * 子类若要打印，需重写该方法返回true
     *
     * @return
     */
    public boolean isOutPrintLifeCycle() {
        // Default false keeps lifecycle logging off unless a subclass overrides it.
        return false;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void setView() {

    }

    @Override
    public void setListener() {

    }


    public boolean isActived() {
        return isActived;
    }

    public void setActived(boolean actived) {
        isActived = actived;
    }


    public boolean isDestroy() {
        return isDestroy;
    }

    public void setDestroy(boolean destroy) {
        isDestroy = destroy;
    }

    @Override
    public boolean isEventable() {
        // Default false, so subclasses receive no events unless they override it.
        return false;
    }

    @Override
    public void postEventData(Object data) {
        // A null event is dropped silently instead of being posted.
        if (data!=null)
            EventBus.getDefault().post(data);
    }

    @Subscribe
    public void onEvent(int t) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The code is read with Constants.DEFAULT_LAN as its fallback and applied before the
        // activity uses its resources.
        super.attachBaseContext(LanUtils.attachBaseContext(newBase, SPUtils.getInstance().getInt("LANGUAGE", Constants.DEFAULT_LAN)));
    }
}
