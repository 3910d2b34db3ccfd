/*
 * Starts the app from SplashActivity and checks the home screen it reaches: its services running,
 * its advert banner turning, and its start button relabelled by the language buttons. Adverts are
 * stored beforehand so the banner has two pages to turn between.
 */
package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.db.repo.ApsAdvertisingRepo;
import com.aldezo.selfpay.service.CoreService;
import com.aldezo.selfpay.service.ReaderService;
import com.aldezo.selfpay.util.SPUtils;
import com.youth.banner.Banner;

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

    /**
     * J1: the launcher shows the splash, then MainActivity after its 2 s, with the services it starts running; with
     * the banner turning, a tap on a language shows the home screen in it.
     */
    @Test
    public void launcherReachesMainActivityWithItsServices() {
        for (String adUrl : new String[]{"banner.png", "banner2.png"}) { // as the heartbeat stores the config's adverts
            ApsAdvertising advert = new ApsAdvertising();
            advert.setAdUrl(adUrl);
            ApsAdvertisingRepo.getInstance().save(advert);
        }
        SPUtils.getInstance().putString("LANGUAGE_CFG", "0134");
        host.launch(SplashActivity.class);
        // Five seconds leaves room for the splash's 2 s.
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        assertNotNull(main);
        host.run(200);
        assertNotNull(host.service(CoreService.class));
        assertNotNull(host.service(ReaderService.class));
        Banner<?, ?> banner = main.findViewById(R.id.banner);
        int page = banner.getCurrentItem();
        // 3.5 s of running must move the banner off the page it showed.
        host.run(3500);
        assertNotEquals(page, banner.getCurrentItem());

        assertEquals("MULA", tapLanguage(R.id.lan_1));
        assertEquals("INICIAR", tapLanguage(R.id.lan_4));
    }

    /**
     * Clicks a language button on the current screen, runs 200 ms, then reads the start button
     * from whatever screen is current after that, in case the tap replaced the activity.
     */
    private String tapLanguage(int id) {
        host.screen().findViewById(id).performClick();
        host.run(200);
        return ParkingStandIn.text(host.screen(), R.id.btn_start);
    }
}
