// Card side shared by the card reader stand-ins in this folder (not a real card host): a sale waits for a card that
// a test or a person presents, and a presented card is approved when its number is well formed (13-19 digits, Luhn).
package payments;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class Cards {
    private CompletableFuture<String> waiting;

    /** A sale starts waiting for a card; the future gives the card number, or null when the sale was cancelled. */
    synchronized CompletableFuture<String> await() {
        cancel();
        waiting = new CompletableFuture<>();
        return waiting;
    }

    /** Hands the card to the sale waiting for one; false when none waits. */
    synchronized boolean present(String pan) {
        if (waiting == null || waiting.isDone()) {
            return false;
        }
        waiting.complete(pan.replaceAll("\\s", ""));
        waiting = null;
        return true;
    }

    synchronized void cancel() {
        if (waiting != null) {
            waiting.complete(null);
            waiting = null;
        }
    }

    /** The card presented within ms, or null (none presented in time, or cancelled). */
    String card(CompletableFuture<String> sale, long ms) {
        try {
            return sale.get(ms, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            synchronized (this) {
                if (waiting == sale) {
                    waiting = null;
                }
            }
            return null;
        }
    }

    static boolean approved(String pan) {
        if (!pan.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    static String mask(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    static String digits(long n, int len) {
        return String.format("%0" + len + "d", n % (long) Math.pow(10, len));
    }
}
