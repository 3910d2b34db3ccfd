// Stand-in for the T80A serial receipt printer (printer_model 0, MSPrinterService): it keeps what it is sent, as
// text in the kiosk's charset (utf-8, or Windows-874 with LANGUAGE 2), until the printout is taken. It answers nothing.
package devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class ReceiptPrinter extends SerialDevice {
    private final Charset charset;
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();

    public ReceiptPrinter(Charset charset) {
        this.charset = charset;
    }

    /** The text printed since the last call (a person tears the receipt off). */
    public synchronized String takePrintout() {
        String text = new String(paper.toByteArray(), charset);
        paper.reset();
        return text;
    }

    @Override
    protected synchronized void received(byte[] bytes) {
        // Command bytes land in the printout as text, while a real printer acts on them.
        paper.write(bytes, 0, bytes.length);
    }
}
