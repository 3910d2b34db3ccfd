// Starts the payment stand-ins of this folder for a person (QR gateway, MYR card reader, HNL bridge, PEN terminal) and
// reads console commands: card PAN (a card held to the reader whose sale waits), qr (unpaid QR transactions), pay [REF].
package payments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class PaymentPeers {

    public static void main(String[] args) throws IOException {
        String mid = System.getProperty("mid", "MID0001"), tid = System.getProperty("tid", "TID0001");
        String paykey = System.getProperty("paykey", "paykey0001");
        String user = System.getProperty("pen.user", "kiosk"), password = System.getProperty("pen.password", "kiosk0001");
        int qrPort = Integer.getInteger("qr.port", 8090);
        QrGateway qr = new QrGateway(mid, tid, paykey, 8000).start(qrPort);
        MyrCardReader myr = new MyrCardReader(12000).start(5000);
        HnlBridge hnl = new HnlBridge(60000).start(900);
        PenTerminal pen = new PenTerminal(user, password, 60000).start(9090);
        System.out.println("QR gateway   api_payurl=http://127.0.0.1:" + qr.getPort() + QrGateway.PATH
                + "  api_mid=" + mid + "  api_tid=" + tid + "  api_paykey=" + paykey);
        System.out.println("MYR reader   :5000  (currency_symbol=0, creditCardReaderIP=127.0.0.1)");
        System.out.println("HNL bridge   :900   (currency_symbol=8, creditCardReaderIP=127.0.0.1, creditCardReaderPort=COM1)");
        System.out.println("PEN terminal :9090  (currency_symbol=10, creditCardReaderIP=127.0.0.1, api_username=" + user
                + ", api_password=" + password + ")");
        System.out.println("Commands: card PAN | qr | pay [REFNUM] | quit   (e.g. card 4111111111111111)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("card") && w.length == 2) {
                boolean taken = myr.presentCard(w[1]) | hnl.presentCard(w[1]) | pen.presentCard(w[1]);
                System.out.println(taken ? "card presented" : "no reader is waiting for a card");
            } else if (w[0].equals("qr")) {
                System.out.println("unpaid: " + qr.pending());
            } else if (w[0].equals("pay")) {
                List<String> pending = qr.pending();
                String ref = w.length > 1 ? w[1] : pending.size() == 1 ? pending.get(0) : null;
                System.out.println(ref != null && qr.pay(ref) ? "paid " + ref : "give one of the unpaid refNums: " + pending);
            } else if (w[0].equals("quit")) {
                break;
            } else if (!w[0].isEmpty()) {
                System.out.println("Commands: card PAN | qr | pay [REFNUM] | quit");
            }
        }
        qr.stop();
        myr.stop();
        hnl.stop();
        pen.stop();
    }
}
