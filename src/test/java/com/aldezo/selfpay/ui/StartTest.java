package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertNotNull;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.service.CoreService;
import com.aldezo.selfpay.service.ReaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: the launcher shows the splash, then MainActivity after its 2 s, with the services it starts running. */
    @Test
    public void launcherReachesMainActivityWithItsServices() {
        KioskHost host = new KioskHost();
        host.launch(SplashActivity.class);
        assertNotNull(host.waitFor(MainActivity.class, 5000));
        assertNotNull(host.service(CoreService.class));
        assertNotNull(host.service(ReaderService.class));
    }
}
