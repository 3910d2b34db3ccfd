package com.aldezo.selfpay.device.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Service;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.coin.change.CPICoinService;
import com.aldezo.selfpay.device.coin.change.ICTCoinService;
import com.aldezo.selfpay.device.coin.change.SmartCoinService;
import com.aldezo.selfpay.device.coin.recognizer.ICTService;
import com.aldezo.selfpay.util.SPUtils;

import devices.IctCoinRecognizer;
import devices.SmartHopper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The coin services against the Smart hopper (SSP) and ICT recognizer stand-ins on serial ports 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class CoinDevicesTest {
    private final KioskHost host = new KioskHost();
    private final SmartHopper hopper = new SmartHopper();
    private final IctCoinRecognizer recognizer = new IctCoinRecognizer();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<OptEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void devices() throws IOException {
        // The base is random between 20000 and 31999, so the listening ports base+1 and base+2
        // change from run to run.
        int base = 20000 + new Random().nextInt(12000);
        hopper.start(base + 1);
        recognizer.start(base + 2);
        // The app's serial ports reach base plus the port index, so indexes 1 and 2 below land on
        // the hopper and the recognizer.
        System.setProperty("serialport.tcp.base", String.valueOf(base));
        SPUtils.getInstance().putInt("port_coin_change", 1);
        SPUtils.getInstance().putInt("port_coin_recognizer", 2);
        SPUtils.getInstance().putInt("coin_machine_model", 0);
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        services.forEach(ServiceController::destroy);
        host.close();
        hopper.stop();
        recognizer.stop();
    }

    @Subscribe
    public void onOptEvent(OptEvent event) {
        events.add(event);
    }

    /** J10/J12: key exchange and setup; change is paid greedily from the stock, and a shortfall comes back as owed. */
    @Test
    public void hopperPaysChangeGreedilyAndReportsWhatItCannotPay() {
        // Each count gives the number of coins loaded for one denomination; after setup the hopper
        // holds 651 coins of 0.50.
        SPUtils.getInstance().putString("coinDenomination", "{\"count\":[5,5,651,0,0,0,0,0,0,0]}"); // 0.10, 0.20, 0.50
        SmartCoinService coins = start(SmartCoinService.class);
        // await takes the OptEvent(8) that ends the key exchange and setup.
        await(8, DeviceType.COIN_SMART);
        assertEquals(651, hopper.level(50));

        // 650 x 0.50 + 2 x 0.20 (325.4 x 100 = 32539.99..); the dispensed 32540 = 0x7F1C goes out with its 0x7F doubled
        coins.payoutAmount(325.4);
        // OptEvent(3) with 0 means the whole amount was paid; the stock falls to 5 x 0.10, 3 x
        // 0.20 and 1 x 0.50.
        assertEquals(0, await(3, DeviceType.COIN_SMART).getData(), 1e-9);
        assertEquals(List.of(5, 3, 1), List.of(hopper.level(10), hopper.level(20), hopper.level(50)));

        coins.payoutAmount(2.0); // only 1.60 left
        // The coins left make 5 x 0.10 + 3 x 0.20 + 1 x 0.50 = 1.60, so 2.00 - 1.60 = 0.40 comes
        // back owed and the hopper ends empty.
        assertEquals(0.4, await(3, DeviceType.COIN_SMART).getData(), 1e-9);
        assertEquals(List.of(0, 0, 0), List.of(hopper.level(10), hopper.level(20), hopper.level(50)));
    }

    /** J21/J11/J13: a recognized coin is credited, counted in the hopper when passed on as the pay screen does; empty clears it. */
    @Test
    public void recognizedCoinReachesTheHopperAndEmptyClearsIt() {
        // An empty setting loads no coins, so the hopper level counts only the coin passed on
        // below.
        SPUtils.getInstance().putString("coinDenomination", "");
        SmartCoinService coins = start(SmartCoinService.class);
        start(ICTService.class);
        await(8, DeviceType.COIN_RECOGNIZER_ICT);
        await(8, DeviceType.COIN_SMART);

        assertTrue(recognizer.insertCoin("MYR", 0.5));
        OptEvent coin = await(1, DeviceType.COIN_RECOGNIZER_ICT);
        assertEquals(0.5, coin.getData(), 1e-9);
        // The recognizer's credit is handed to the hopper through revAmount, and host.run gives
        // the hopper 500 ms to count it.
        coins.revAmount(coin.getData());
        host.run(500);
        assertEquals(1, hopper.level(50));

        // empty ends with OptEvent(7) and leaves no 0.50 coin in the hopper.
        coins.empty();
        await(7, DeviceType.COIN_SMART);
        assertEquals(0, hopper.level(50));
    }

    /** J21: two coins whose reports are read in one chunk are both credited; in THB the coin code 6 is 5 baht. */
    @Test
    public void coinsReadTogetherAreBothCredited() {
        start(ICTService.class);
        await(8, DeviceType.COIN_RECOGNIZER_ICT);
        // Both coins go in before any await, so their reports can arrive in one read. await scans
        // events in the order they were added, so the second call finds the 0.2.
        assertTrue(recognizer.insertCoin("MYR", 0.5) && recognizer.insertCoin("MYR", 0.2));
        assertEquals(0.5, await(1, DeviceType.COIN_RECOGNIZER_ICT).getData(), 1e-9);
        assertEquals(0.2, await(1, DeviceType.COIN_RECOGNIZER_ICT).getData(), 1e-9);

        SPUtils.getInstance().putInt("currency_symbol", Currency.THB.code());
        // With THB selected, CurrencyUtil maps coin code 6 to 5.
        assertEquals(5, CurrencyUtil.getDemon((byte) 6), 0);
    }

    /** J18-J20: CPI channels keep their device numbers and credit in currency units; change is owed in currency units. */
    @Test
    public void cpiCreditsAndChangeAreInCurrencyUnits() {
        SPUtils.getInstance().putInt("port_coin_change", 3); // no device there: commands go nowhere
        SPUtils.getInstance().putString("coinDenomination", "{\"count\":[20,20,0,20,20,40,0,0,0,0]}");
        SPUtils.getInstance().putString("change_denomination_coin", "012345");
        CPICoinService cpi = start(CPICoinService.class);
        // the channel values (hex text) 0.05, 0.10, none, 0.20, 0.50, 1.00 with multiple 1; then ready; a coin in channel 3
        device(DeviceType.COIN_CPI, "00 00 00 01 00 00 00 05 0A 00 14 32 64 00 00 00 00 00 00 00 00 00 00 00".getBytes());
        device(DeviceType.COIN_CPI, "00".getBytes());
        await(8, DeviceType.COIN_CPI);
        // Channel 3 holds 0x14, which is 20 hundredths, so the coin is credited as 0.2.
        device(DeviceType.COIN_CPI, "08 43 00".getBytes());
        assertEquals(0.2, await(1, DeviceType.COIN_CPI).getData(), 1e-9);

        cpi.payout(1.15); // 1.00 + 0.10 + 0.05
        assertEquals(0, await(3, DeviceType.COIN_CPI).getData(), 1e-9);
        SPUtils.getInstance().putString("change_denomination_coin", "5");
        cpi.payout(20.0); // 15 x 1.00, the most one payout command holds
        // 20.0 minus 15 x 1.00 leaves 5.0 owed.
        assertEquals(5.0, await(3, DeviceType.COIN_CPI).getData(), 1e-9);
    }

    /** J14/J15: a jammed ICT hopper is ready again once healthy; a short payout reports the rest owed in currency units. */
    @Test
    public void ictHopperRecoversAndReportsWhatIsOwed() {
        SPUtils.getInstance().putInt("port_coin_change", 3); // no device there: commands go nowhere
        SPUtils.getInstance().putString("coinDenomination", "{\"count\":[5,5,5,0,0,0,0,0,0,0]}"); // 0.10, 0.20, 0.50
        ICTCoinService hoppers = start(ICTCoinService.class);
        // Hopper 0 first answers 0x04 with data 0x01; OptEvent(8) follows only after its later
        // answer with 0.
        ictReply(0, 0x04, 0x01); // hopper 0 jammed
        ictReply(1, 0x04, 0);
        ictReply(2, 0x04, 0);
        ictReply(0, 0x04, 0); // cleared
        await(8, DeviceType.COIN_HOPPER_ICT);

        hoppers.payout(0.8); // one coin from each hopper; only the 0.50 comes out
        ictReply(2, 0x07, 0);
        ictReply(2, 0x08, 0);
        ictReply(1, 0x08, 0);
        ictReply(0, 0x08, 0);
        // 0.8 - 0.5 = 0.3 is owed and reported in currency units.
        assertEquals(0.3, await(3, DeviceType.COIN_HOPPER_ICT).getData(), 1e-9);
    }

    /** A device's reply as the app's serial port reads it (for the CPI unit and ICT hoppers, which have no stand-in). */
    private void device(DeviceType type, byte[] bytes) {
        // Posting a CmdEvent stands for bytes read from the serial port; the 50 ms host run lets
        // the service handle them before the next reply.
        EventBus.getDefault().post(new CmdEvent(type.code(), bytes));
        host.run(50);
    }

    /** An ICT hopper reply 05|01|addr|cmd|data|sum. */
    private void ictReply(int addr, int cmd, int data) {
        // The last byte is the low byte of the sum of all earlier bytes, 5 + 1 + addr + cmd +
        // data. For hopper 2 answering 0x07 with 0 it is 15.
        device(DeviceType.COIN_HOPPER_ICT, new byte[]{5, 1, (byte) addr, (byte) cmd, (byte) data, (byte) (6 + addr + cmd + data)});
    }

    private <T extends Service> T start(Class<T> cls) {
        // create calls the service's onCreate; the controller is kept so close can destroy it.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        return controller.get();
    }

    private OptEvent await(int opt, DeviceType type) {
        // Waits up to 10 s; each pass checks the gathered events and then runs the host for 50 ms.
        long end = System.currentTimeMillis() + 10000;
        do {
            for (OptEvent event : events) {
                if (event.getOpt() == opt && event.getDeviceType() == type.code()) {
                    // The matching event is removed, so repeated awaits for the same operation
                    // return successive events.
                    events.remove(event);
                    return event;
                }
            }
            host.run(50);
        } while (System.currentTimeMillis() < end);
        // fail throws, so the null return is never reached.
        fail("no OptEvent(" + opt + ", " + type + ")");
        return null;
    }
}
