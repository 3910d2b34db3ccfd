// Stand-in plumbing for the kiosk's serial devices: one device on one TCP port of 127.0.0.1, which the SerialPort
// stand-in connects to (serialport.tcp.base + the port's number). Subclasses answer the app's bytes as the device does.
package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public abstract class SerialDevice {
    private ServerSocket server;
    private volatile OutputStream out;

    /** Listens on port (0 = any free port) and serves one connection at a time until stop(). */
    public SerialDevice start(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** Bytes from the app, as they arrive (a chunk may hold part of a frame or several frames). */
    protected abstract void received(byte[] bytes);

    /** Sends bytes to the app; false when no app is connected. */
    protected synchronized boolean send(byte[] bytes) {
        try {
            if (out == null) {
                return false;
            }
            out.write(bytes);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    received(Arrays.copyOf(buffer, n));
                }
            } catch (IOException ignored) {
                // the app closed the port, or stop()
            } finally {
                out = null;
            }
        }
    }
}
