// Starts the kiosk's serial device stand-ins, each on 127.0.0.1 port serialport.tcp.base + N (N from -Ddevices.NAME,
// NAME = mei, printer, reader, scanner, hopper, recognizer), and lets a person act on them from the console.
package devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Devices {

    public static void main(String[] args) throws IOException {
        String base = System.getProperty("serialport.tcp.base", System.getenv("SERIALPORT_TCP_BASE"));
        if (base == null) {
            System.err.println("set -Dserialport.tcp.base=PORT (or SERIALPORT_TCP_BASE), as for the kiosk");
            System.exit(2);
        }
        int b = Integer.parseInt(base.trim());
        MeiRecycler mei = start(b, "mei", 6, new MeiRecycler("MYR", 1, 5, 10, 20, 50, 100).drum(1, 1, 20).drum(2, 5, 20));
        ReceiptPrinter printer = start(b, "printer", 7, new ReceiptPrinter(Charset.forName(System.getProperty("devices.charset", "UTF-8"))));
        RfmCardReader reader = start(b, "reader", 4, new RfmCardReader());
        Scanner scanner = start(b, "scanner", 9, new Scanner());
        SmartHopper hopper = start(b, "hopper", 8, new SmartHopper());
        IctCoinRecognizer recognizer = start(b, "recognizer", 5, new IctCoinRecognizer());
        String currency = System.getProperty("devices.currency", "MYR");
        System.out.println("commands: note VALUE | paid | coin VALUE | coins | tap CARDNO [CHARGETYPE [CARTYPE]] | untap | scan TEXT | print | quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+", 2);
            String arg = word.length > 1 ? word[1] : "";
            try {
                switch (word[0]) {
                    case "note":
                        System.out.println(mei.insertNote(Integer.parseInt(arg)) ? "note in escrow" : "note refused");
                        break;
                    case "coin":
                        System.out.println(recognizer.insertCoin(currency, Double.parseDouble(arg)) ? "coin in" : "coin refused");
                        break;
                    case "coins":
                        for (int value : new int[]{10, 20, 50}) {
                            System.out.println(value + ": " + hopper.level(value));
                        }
                        break;
                    case "paid":
                        System.out.println("notes paid out: " + mei.takePaidOut());
                        break;
                    case "tap": {
                        String[] a = arg.split("\\s+");
                        reader.tap(Long.parseLong(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 4, a.length > 2 ? Integer.parseInt(a[2]) : 2);
                        System.out.println("card on the reader");
                        break;
                    }
                    case "untap":
                        reader.takeCard();
                        break;
                    case "scan":
                        System.out.println(scanner.scan(arg) ? "scanned" : "scanner port not open");
                        break;
                    case "print":
                        System.out.println(printer.takePrintout());
                        break;
                    case "quit":
                        System.exit(0);
                        break;
                    default:
                        System.out.println("?");
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
        }
    }

    private static <T extends SerialDevice> T start(int base, String name, int port, T device) throws IOException {
        int n = Integer.getInteger("devices." + name, port);
        device.start(base + n);
        System.out.println(name + " on /dev/ttyS" + n + " = 127.0.0.1:" + (base + n));
        return device;
    }
}
