// Stand-in for the JNI serial port library: the port is a TCP connection to 127.0.0.1 on port
// serialport.tcp.base (system property, else env SERIALPORT_TCP_BASE) + the device path's trailing
// number, e.g. /dev/ttyS6 -> base+6. Line settings are not applied. No base or no listener -> IOException.
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPort {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /**
     * This stub never checks the device file's permissions and never throws SecurityException,
     * unlike the library, which first tries to make the file readable and writable.
     */
    public SerialPort(File device, int baudrate, int parity, int dataBits, int stopBits) throws SecurityException, IOException {
        String base = System.getProperty("serialport.tcp.base", System.getenv("SERIALPORT_TCP_BASE"));
        String number = device.getName().replaceAll("^.*?(\\d+)$", "$1");
        if (base == null || !number.matches("\\d+")) {
            throw new IOException("no serial port mapping for " + device);
        }
        socket = new Socket("127.0.0.1", Integer.parseInt(base.trim()) + Integer.parseInt(number));
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    // available() answers from the socket's receive buffer without blocking.
    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
