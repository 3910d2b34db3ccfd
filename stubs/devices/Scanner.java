// Stand-in for the QR/barcode scanner on its serial port (ReaderService): a scan sends the code's text as it is,
// with no prefix or suffix.
package devices;

import java.nio.charset.StandardCharsets;

public class Scanner extends SerialDevice {

    /** Scans a code: false when the kiosk has not opened the port. */
    public boolean scan(String text) {
        return send(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void received(byte[] bytes) {
        // the kiosk sends the scanner nothing
    }
}
