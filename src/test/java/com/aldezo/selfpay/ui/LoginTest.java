package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.http.JsonAPI;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = ParkingStandIn.start();
    }

    @After
    public void close() {
        host.close();
        server.stop();
        JsonAPI.setServerIp(""); // statics outlive the test
    }

    /**
     * Both fields are filled before the click, since the click sends whatever the fields hold at
     * that moment.
     */
    private static void logIn(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** J15: online login through the server; a wrong password is refused, the right one opens the settings. */
    @Test
    public void onlineLoginRefusesWrongPasswordAndOpensSettings() {
        LoginActivity login = host.launch(LoginActivity.class);
        logIn(login, "operator", "wrong");
        // A fixed 1.5 s run lets the server answer; unlike until, nothing is polled here, so a
        // slower answer fails the toast check.
        host.run(1500);
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals(login.getString(R.string.login_fail), ((TextView) toast.getView().findViewById(R.id.toastview_text)).getText().toString());
        assertSame(login, host.screen());

        logIn(login, "operator", "1234");
        assertNotNull(host.waitFor(SettingActivity.class, 5000));
        // Read straight from the application instance once the settings screen is up.
        assertEquals("operator", BaseApplication.getInstance().operator);
    }
}
