package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertNotNull;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.service.CoreService;
import com.aldezo.selfpay.service.ReaderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final KioskHost host = new KioskHost();

    @After
    public void close() {
        host.close();
    }

    /** J1: the launcher shows the splash, then MainActivity after its 2 s, with the services it starts running. */
    @Test
    public void launcherReachesMainActivityWithItsServices() {
        host.launch(SplashActivity.class);
        assertNotNull(host.waitFor(MainActivity.class, 5000));
        host.run(200);
        assertNotNull(host.service(CoreService.class));
        assertNotNull(host.service(ReaderService.class));
    }
}
