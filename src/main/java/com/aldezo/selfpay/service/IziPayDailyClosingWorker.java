/*
 * Starts the card reader's daily closing as a WorkManager worker by posting a CMD_CLOSE
 * EventPENReader on the default EventBus, and logs when the work ran and on which thread.
 */
package com.aldezo.selfpay.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.aldezo.selfpay.device.creditcard.PenReaderService;
import com.aldezo.selfpay.device.creditcard.event.EventPENReader;
import com.aldezo.selfpay.util.Logcat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts EventPENReader(CMD_CLOSE) to start the daily closing. Success means the event was posted, not
 * that the reader has finished closing.
 */
public class IziPayDailyClosingWorker extends Worker {
    private static final String TAG = "IziPayDailyClosingWorker";

    public IziPayDailyClosingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // The logged time comes from the device clock in the default locale, not from the
        // server-synced DateUtils clock.
        Logcat.sendLog(TAG, "Doing Closing at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + ". Thread: " + Thread.currentThread().getName());
        try {
            // 通知读卡器执行日结
            EventBus.getDefault().post(new EventPENReader(PenReaderService.CMD_CLOSE));
            Logcat.sendLog(TAG, "Work finished successfully.");
        } catch (Exception e) {
            Logcat.sendLog(TAG, "Work interrupted." + e.getMessage());
            // Retry is returned only when posting throws; WorkManager then runs the work again
            // after its backoff delay.
            return Result.retry();
        }
        return Result.success();
    }
}
