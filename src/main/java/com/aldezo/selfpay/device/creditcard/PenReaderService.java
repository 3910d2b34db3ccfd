/*
 * Runs a background Android service that drives a card reader over HTTP. A timer fires every
 * second and, when the stored currency is PEN and an EventPENReaderPay event has set a positive
 * amount, posts a sale to the reader at the configured IP on port 9090. Other EventBus commands
 * (cancel, reprint, reports, batch close) send their own bodies to the same endpoint. Every
 * non-login request goes through executeProtectedRequest, which logs in first when no token is
 * held, and then doProtectedRequestWithRetry, which on a 401 clears the token, logs in again and
 * retries once. The listeners and the timer share the token, amount and processing fields.
 */
package com.aldezo.selfpay.device.creditcard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.creditcard.event.EventPENReader;
import com.aldezo.selfpay.device.creditcard.event.EventPENReaderPay;
import com.aldezo.selfpay.device.creditcard.event.EventPENReaderRespond;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Peru 信用卡机服务：
 * 1. 访问接口前若本地没有 token，先登录获取 token；
 * 2. 后续每次访问接口都会带上 token；
 * 3. 只有在返回 401 时，才重新登录刷新 token。
 */
public class PenReaderService extends Service {

    /**
     * Port that buildUrl appends to the reader IP for every request, including login.
     */
    public static final int PORT = 9090;

    private static final String TAG = "PenReaderService";
    private static final String ENDPOINT_LOGIN = "/API_PPAD/login";
    private static final String ENDPOINT_PROCESAR_TRANSACCION = "/API_PPAD/procesarTransaccion";

    /**
     * Timer period in milliseconds; startTimer also delays the first run by 3000 ms.
     */
    private static final long PERIOD_TIMER_TASK = 1000;

    /**
     * Reloaded from preferences on every timer tick, even while a sale is in flight. buildUrl and
     * requestLogin read it, so while it is still empty executeProtectedRequest drops commands.
     */
    private String readerIP = "";
    private Timer timer;
    /**
     * Bearer token; an empty string means none is held. LoginReaderListener sets it, and any 401
     * seen by a listener or the retry wrapper clears it.
     */
    private String token = "";
    /**
     * Guards against overlapping sales. The timer sets it before sending, and the listeners'
     * onCompleted() clears it.
     */
    private boolean processing = false;
    /**
     * Sale amount in major currency units; a positive value arms the timer. An approval, response
     * code 77, or CMD_DISABLED resets it to 0.
     */
    private double amount = 0;

    /**
     * Command codes matched against getCmd() of incoming events; CMD_RESPON_RESULT is only posted
     * outward with the sale result.
     */
    public static final int CMD_REQUEST_AMOUNT = 1;
    public static final int CMD_RESPON_RESULT = 2;
    public static final int CMD_DISABLED = 3;
    public static final int CMD_CANCEL = 6;
    public static final int CMD_REPORT_DETAIL = 9;
    public static final int CMD_REPORT_TOTAL = 10;
    public static final int CMD_REPRINT = 11;
    public static final int CMD_CLOSE = 12;

    /**
     * Receives whether a usable token is held once a login or token check finishes.
     */
    private interface AuthCallback {
        void onResult(boolean success);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only usable when started.
        return null;
    }

    /**
     * Handles amount commands. The local readerIP only checks the configuration and does not
     * update the field. When any setting is missing, the amount keeps its previous value.
     */
    @Subscribe
    public void onCmdEvent(EventPENReaderPay info) {
        if (info == null) return;

        if (info.getCmd() == CMD_REQUEST_AMOUNT) {
            String readerIP = SPUtils.getInstance().getString("creditCardReaderIP", "");
            String username = SPUtils.getInstance().getString("api_username", "");
            String password = SPUtils.getInstance().getString("api_password", "");
            if(TextUtils.isEmpty(readerIP) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
                Logcat.sendLog(TAG,
                        "CMD_REQUEST_AMOUNT rejected: missing reader config. ip=["
                                + readerIP + "],usernameSet=" + (!TextUtils.isEmpty(username))
                                + ",passwordSet=" + (!TextUtils.isEmpty(password)));
                ToastUtils.showTaskToast("Credit card reader not configured: please set IP, username and password in Settings.");
                return;
            }
            // Only stores the amount; the next timer tick that passes its checks sends the sale. A
            // zero or negative value keeps the timer idle.
            amount = info.getAmount();
        } else if (info.getCmd() == CMD_DISABLED) {
            amount = 0;
        }
    }

    /**
     * Sends each maintenance command to the transaction endpoint with a 240-second timeout. The
     * listener keeps the cmd so the response event can say which command it answers. Unknown
     * commands are ignored.
     */
    @Subscribe
    public void onEventPENReader(EventPENReader event) {
        if (event == null) return;
        if (event.getCmd() == CMD_CANCEL) {
            executeProtectedRequest(
                    ENDPOINT_PROCESAR_TRANSACCION,
                    cancel(event.getAmount(), event.getRef()),
                    4 * 60,
                    new TransaccionListener(event.getCmd())
            );
        } else if (event.getCmd() == CMD_REPRINT) {
            executeProtectedRequest(
                    ENDPOINT_PROCESAR_TRANSACCION,
                    reprint(event.getRef()),
                    4 * 60,
                    new TransaccionListener(event.getCmd())
            );
        } else if (event.getCmd() == CMD_REPORT_DETAIL) {
            executeProtectedRequest(
                    ENDPOINT_PROCESAR_TRANSACCION,
                    reportDetailed(),
                    4 * 60,
                    new TransaccionListener(event.getCmd())
            );
        } else if (event.getCmd() == CMD_REPORT_TOTAL) {
            executeProtectedRequest(
                    ENDPOINT_PROCESAR_TRANSACCION,
                    reportTotal(),
                    4 * 60,
                    new TransaccionListener(event.getCmd())
            );
        } else if (event.getCmd() == CMD_CLOSE) {
            executeProtectedRequest(
                    ENDPOINT_PROCESAR_TRANSACCION,
                    close(),
                    4 * 60,
                    new TransaccionListener(event.getCmd())
            );
        }
    }

    @Override
    public void onCreate() {
        // Registers before the timer starts so amount events can be received from the first tick
        // onward.
        EventBus.getDefault().register(this);
        super.onCreate();
        startTimer();
    }

    @Override
    public void onDestroy() {
        // Unregisters and stops the timer so no events or ticks reach a destroyed service.
        EventBus.getDefault().unregister(this);
        stopTimer();
        super.onDestroy();
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // The null check stops a second Timer from being created, since a TimerTask can be
            // scheduled only once. The field initializer has already created task when onCreate
            // runs.
            timer.schedule(task, 3000, PERIOD_TIMER_TASK);
        }
    }

    /**
     * Cancels both the Timer and the task and ignores any error, so destruction always proceeds.
     */
    private void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ignore) {
        }

        try {
            if (task != null) {
                task.cancel();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Login body; requestLogin sends it with an empty token.
     */
    private JSONObject loginReader(String username, String password) {
        JSONObject data = new JSONObject();
        data.put("ecr_usuario", username);
        data.put("ecr_password", password);
        return data;
    }

    /**
     * 01 venta
     */
    private JSONObject procesarTransaccion() {
        JSONObject data = new JSONObject();
        data.put("ecr_aplicacion", "POS");
        data.put("ecr_transaccion", "01");
        data.put("ecr_currency_code", "604");
        // Converts to minor units rounded to the nearest whole number, so 12.50 becomes "1250".
        data.put("ecr_amount", String.valueOf(Math.round(amount * 100)));
        return data;
    }

    /**
     * 06 cancelacion
     */
    private JSONObject cancel(double amount, String ref) {
        // Uses the amount and reference passed in, not the amount field, so a cancel does not
        // disturb a pending sale.
        JSONObject data = new JSONObject();
        data.put("ecr_aplicacion", "POS");
        data.put("ecr_transaccion", "06");
        data.put("ecr_amount", String.valueOf(Math.round(amount * 100)));
        data.put("ecr_currency_code", "604");
        data.put("ecr_data_adicional", ref);
        return data;
    }

    /**
     * 11 reimpresion
     */
    private JSONObject reprint(String ref) {
        // Reprint needs only the transaction reference.
        JSONObject data = new JSONObject();
        data.put("ecr_aplicacion", "POS");
        data.put("ecr_transaccion", "11");
        data.put("ecr_data_adicional", ref);
        return data;
    }

    /**
     * 09 reporte detallado
     */
    private JSONObject reportDetailed() {
        JSONObject data = new JSONObject();
        data.put("ecr_aplicacion", "POS");
        data.put("ecr_transaccion", "09");
        return data;
    }

    /**
     * 10 reporte total
     */
    private JSONObject reportTotal() {
        JSONObject data = new JSONObject();
        data.put("ecr_aplicacion", "POS");
        data.put("ecr_transaccion", "10");
        return data;
    }

    /**
     * 12 cierre de lote
     */
    private JSONObject close() {
        JSONObject data = new JSONObject();
        data.put("ecr_aplicacion", "POS");
        data.put("ecr_transaccion", "12");
        return data;
    }

    /**
     * Runs on the Timer's own thread. Each check returns early, so a sale is sent only when
     * currency, IP, credentials, a positive amount and no in-flight request all line up.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Any exception is swallowed because an uncaught exception would terminate the Timer
            // thread and stop all later ticks.
            try {
                // The preference defaults to 0, so nothing is sent until the PEN code is stored.
                if (SPUtils.getInstance().getInt("currency_symbol", 0) != Currency.PEN.code()) return;

                readerIP = SPUtils.getInstance().getString("creditCardReaderIP", "");
                String username = SPUtils.getInstance().getString("api_username", "");
                String password = SPUtils.getInstance().getString("api_password", "");

                if (processing) return;
                if (TextUtils.isEmpty(readerIP)) return;
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return;
                if (amount <= 0) return;

                // Set before the login that may come first, so later ticks wait for this sale.
                processing = true;
                executeProtectedRequest(
                        ENDPOINT_PROCESAR_TRANSACCION,
                        procesarTransaccion(),
                        4 * 60,
                        new ProcesarTransaccionListener()
                );
            } catch (Exception e) {
            }
        }
    };

    /**
     * Builds a plain HTTP URL from the current readerIP, for example host + ":9090" +
     * "/API_PPAD/login".
     */
    private String buildUrl(String endpoint) {
        return "http://" + readerIP + ":" + PORT + endpoint;
    }

    /**
     * 先判断本地 token 是否存在：
     * 1. token 存在，直接调用 callback 回调；
     * 2. token 不存在，发起登录，并在 LoginReaderListener 成功时写入 token。
     */
    private void ensureToken(AuthCallback callback) {
        // There is no expiry check; a stored token is reused until some response reports 401.
        if (!TextUtils.isEmpty(token)) {
            Logcat.i(TAG, "ensureToken: token already exists");
            callback.onResult(true);
            return;
        }

        Logcat.i(TAG, "ensureToken: requesting new login");
        requestLogin(callback);
    }

    /**
     * Reads the credentials again on each call. When they or the IP are missing, the callback gets
     * false right away and no request is sent.
     */
    private void requestLogin(AuthCallback callback) {
        String username = SPUtils.getInstance().getString("api_username", "");
        String password = SPUtils.getInstance().getString("api_password", "");
        if (TextUtils.isEmpty(readerIP) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Logcat.sendLog(TAG, "requestLogin failed: missing credentials or IP."
                    + " readerIP=" + readerIP
                    + ", username=" + username);
            callback.onResult(false);
            return;
        }

        // Login uses an empty token and a 180-second timeout, and its result reaches the callback
        // through LoginReaderListener.
        RequestManager http = new RequestManager();
        http.doPostToken(
                buildUrl(ENDPOINT_LOGIN),
                loginReader(username, password),
                "",
                3 * 60,
                new LoginReaderListener(callback)
        );
    }

    /**
     * 统一入口：
     * 1. 先确保 token 可用；
     * 2. 再带 token 调接口；
     * 3. 正常返回非 401 也统一交给业务 Listener 处理；
     * 4. 返回 401 时，清空 token，再登录，再自动重试一次。
     */
    private void executeProtectedRequest(String endpoint,
                                         JSONObject data,
                                         int timeoutSeconds,
                                         BaseServiceHttpListener<JSONObject> listener) {
        // With missing inputs it returns without calling any listener method.
        if (TextUtils.isEmpty(readerIP) || TextUtils.isEmpty(endpoint) || data == null || listener == null) {
            Logcat.i(TAG, "executeProtectedRequest: invalid parameters."
                    + " readerIP=" + readerIP
                    + ", endpoint=" + endpoint);
            return;
        }

        // login 自身不走 Bearer token
        if (ENDPOINT_LOGIN.equals(endpoint)) {
            // Login bodies are sent with an empty token and go around the token check and retry
            // path.
            RequestManager http = new RequestManager();
            http.doPostToken(buildUrl(endpoint), data, "", timeoutSeconds, listener);
            return;
        }

        Logcat.i(TAG, "executeProtectedRequest: ensuring token for endpoint=" + endpoint);
        // When the token can't be obtained, the listener gets onFail then onCompleted(), so the
        // sale and command listeners still reset processing; onCompleted(int) is not called on
        // this path.
        ensureToken(ok -> {
            if (!ok || TextUtils.isEmpty(token)) {
                listener.onFail();
                listener.onCompleted();
                return;
            }

            doProtectedRequestWithRetry(endpoint, data, timeoutSeconds, listener, false);
        });
    }

    /**
     * Wraps the caller's listener and holds back the response until onCompleted(status). That lets
     * a 401 trigger a fresh login and a retry before the business listener sees any body. The
     * retried flag limits this to one retry per request.
     */
    private void doProtectedRequestWithRetry(String endpoint,
                                             JSONObject data,
                                             int timeoutSeconds,
                                             BaseServiceHttpListener<JSONObject> listener,
                                             boolean retried) {
        Logcat.i(TAG, "doProtectedRequestWithRetry: endpoint=" + endpoint + ", retried=" + retried);
        RequestManager http = new RequestManager();
        http.doPostToken(
                buildUrl(endpoint),
                data,
                token,
                timeoutSeconds,
                new BaseServiceHttpListener<JSONObject>() {
                    // Records a transport failure so onCompleted() can pass completion through
                    // right away.
                    private boolean failed = false;
                    private JSONObject responseBody;

                    @Override
                    public void onStart() {
                        // Forwarded on every attempt, so a retried request calls listener.onStart
                        // twice.
                        listener.onStart();
                    }

                    @Override
                    public void onFail() {
                        failed = true;
                        listener.onFail();
                    }

                    @Override
                    public void onSuccess(JSONObject body) {
                        // Held until the status is known rather than forwarded at once.
                        responseBody = body;
                    }

                    @Override
                    public void onCompleted() {
                        // On the success path, completion is not forwarded here; onCompleted(int)
                        // delivers it together with the stored body.
                        if (failed) {
                            listener.onCompleted();
                        }
                    }

                    @Override
                    public void onCompleted(int status) {
                        // 401：token 失效了，清空后重新登录一次，再重试原请求
                        if (status == 401 && !retried && !ENDPOINT_LOGIN.equals(endpoint)) {
                            Logcat.i("BaseHttpListener", "doProtectedRequestWithRetry: received 401, clearing token and retrying");
                            // Clears the shared token, so other requests that start meanwhile also
                            // log in instead of reusing the rejected one.
                            token = "";

                            // Calls requestLogin directly rather than ensureToken, because
                            // ensureToken would just reuse whatever token it finds.
                            requestLogin(ok -> {
                                if (ok && !TextUtils.isEmpty(token)) {
                                    // Passes retried=true, so a second 401 falls through to the
                                    // business listener instead of looping.
                                    doProtectedRequestWithRetry(endpoint, data, timeoutSeconds, listener, true);
                                } else {
                                    // When the new login fails, the listener gets onFail, both
                                    // onCompleted calls and the original 401 status, so it clears
                                    // processing and its own token handling runs.
                                    listener.onFail();
                                    listener.onCompleted();
                                    listener.onCompleted(status);
                                }
                            });
                            return;
                        }

                        // 正常非 401 响应，统一回调给业务 Listener 处理
                        listener.onSuccess(responseBody);
                        listener.onCompleted();
                        listener.onCompleted(status);
                    }
                }
        );
    }

    /**
     * 登录成功后，自动把 token 写入 token 变量。
     */
    private class LoginReaderListener extends BaseServiceHttpListener<JSONObject> {
        /**
         * Stays false unless a "00" result carries a non-empty token; onCompleted() passes it to
         * the callback.
         */
        private boolean loginSuccess = false;
        private final AuthCallback callback;

        public LoginReaderListener(AuthCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFail() {
            loginSuccess = false;
            Logcat.i(TAG, "onFail");
        }

        @Override
        public void onSuccess(final JSONObject body) {
            // The token is removed from a clone so the log leaves it out while the original body
            // still supplies it.
            JSONObject logBody = body != null ? (JSONObject) body.clone() : null;
            if (logBody != null) {
                // token 不写入日志
                logBody.remove("token");
            }
            Logcat.sendLog(TAG, "ip:" + readerIP + ",respon:" + (logBody != null ? logBody.toString() : ""));
            if (body == null) return;

            try {
                // Success requires resultado "00" and a non-empty token; a "00" result without a
                // token still counts as failure.
                if ("00".equalsIgnoreCase(body.getString("resultado"))) {
                    token = body.getString("token");
                    loginSuccess = !TextUtils.isEmpty(token);
                } else {
                    loginSuccess = false;
                    if (body.getIntValue("status") == 401) {
                        token = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * This is the step that resumes the waiting request, whether via ensureToken or the 401
         * retry.
         */
        @Override
        public void onCompleted() {
            if (callback != null) {
                callback.onResult(loginSuccess);
            }
        }

        @Override
        public void onCompleted(int status) {
            // A 401 on the login itself clears both the token and the success flag.
            if (status == 401) {
                token = "";
                loginSuccess = false;
            }
        }
    }

    /**
     * 正常轮询收款请求。
     * 这里默认已经通过统一入口 ensureToken()，所以接口调用时 token 一定已经存在。
     */
    private class ProcesarTransaccionListener extends BaseServiceHttpListener<JSONObject> {
        @Override
        public void onStart() {
            // processing is normally already true from the timer; setting it again covers any
            // request this listener starts.
            processing = true;
        }

        @Override
        public void onFail() {
            Logcat.i(TAG, "onFail");
        }

        @Override
        public void onSuccess(final JSONObject body) {
            Logcat.sendLog(TAG, "ip:" + readerIP + ",respon:" + (body != null ? body.toString() : ""));
            if (body == null) return;

            String responseCode = body.getString("response_code");
            // On approval the field amount is reset first so the timer does not charge again. Then
            // the reader's data is copied into extra and posted as CMD_RESPON_RESULT.
            if ("00".equalsIgnoreCase(responseCode)) {
                amount = 0;
                String approvalCode = body.getString("approval_code");
                // This local String shadows the amount field; the field was reset to 0 on the line
                // above.
                String amount = body.getString("amount");
                String cardId = body.getString("card_id");
                String card = body.getString("card");
                String traceNumber = body.getString("trace_number");
                String message = body.getString("message");

                // The reader returns minor units, so "1250" becomes 12.5.
                double money = TextUtils.divideDouble(Double.parseDouble(amount), 100d);
                JSONObject extra = new JSONObject();
                extra.put("MASK_PAN", card);
                extra.put("PAY_TYPE", cardId);
                extra.put("APPR_CODE", approvalCode);
                extra.put("TRACE_NUM", traceNumber);
                extra.put("MSG", message);

                EventBus.getDefault().post(new EventPENReaderPay(CMD_RESPON_RESULT, money, extra));
            } else if ("77".equalsIgnoreCase(responseCode)) {
                amount = 0;
                EventBus.getDefault().post(new EventPENReaderPay(CMD_RESPON_RESULT, 0));
            } else if (body.getIntValue("status") == 401) {
                token = "";
            }
        }

        @Override
        public void onCompleted() {
            // Lets the timer start the next sale. The retry wrapper reaches this on every outcome,
            // including login failure.
            processing = false;
        }

        @Override
        public void onCompleted(int status) {
            if (status == 401) {
                token = "";
            }
        }
    }

    /**
     * 取消、重打印、报表、关闭批次。
     * 这些也统一交给 executeProtectedRequest() / doProtectedRequestWithRetry() 自动带 token；
     * 如果收到 401，也会自动清空 token 后重新登录并重试一次。
     */
    private class TransaccionListener extends BaseServiceHttpListener<JSONObject> {
        /**
         * Echoed in EventPENReaderRespond so subscribers know which command the body answers.
         */
        private int cmd;

        public TransaccionListener(int cmd) {
            this.cmd = cmd;
        }

        @Override
        public void onStart() {
            // Blocks the sale timer while a cancel, reprint, report or close is pending.
            processing = true;
        }

        @Override
        public void onFail() {
            Logcat.i(TAG, "onFail");
        }

        @Override
        public void onSuccess(final JSONObject body) {
            Logcat.sendLog(TAG, "ip:" + readerIP + ",respon:" + (body != null ? body.toString() : ""));
            if (body == null) return;

            String responseCode = body.getString("response_code");
            // Only code "00" is passed on, with the raw response body.
            if ("00".equalsIgnoreCase(responseCode)) {
                EventBus.getDefault().post(new EventPENReaderRespond(cmd, body));
            } else if (body.getIntValue("status") == 401) {
                token = "";
            } else {
                // Any other code is shown to the user with the reader's message, and no event is
                // posted.
                ToastUtils.showTaskToast("response_code=" + responseCode + ",message=" + body.getString("message"));
            }
        }

        @Override
        public void onCompleted() {
            // Frees the timer to send a pending sale again.
            processing = false;
        }

        @Override
        public void onCompleted(int status) {
            if (status == 401) {
                token = "";
            }
        }
    }
}
