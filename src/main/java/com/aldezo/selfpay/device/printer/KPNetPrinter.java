package com.aldezo.selfpay.device.printer;

import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.NetUtils;
import com.aldezo.selfpay.util.SPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network receipt printer on TCP port 9100. A timer task connects when there is no socket; once
 * connected, it logs any bytes the printer sends back.
 */
public class KPNetPrinter extends BaseSerialDevice {

	private static final String TAG = "KPNetPrinter";

	private byte[] printData;

	public KPNetPrinter() {

	}

	@Override
	public void start() {
		if (es == null) {
			es = Executors.newScheduledThreadPool(30);
		}
		if (executor == null) {
			executor = new Timer();
			// First run after 100 ms, then every 1000 ms. A TimerTask can be scheduled only once, so
			// each new timer runs the connect task through a task of its own.
			executor.schedule(new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			}, 100, 1000);
		}
	}
	ExecutorService es = Executors.newScheduledThreadPool(30);

	@Override
	public void stop() {
		Logcat.i(TAG, "KPNetPrinter stop");
		try {
			if (socket != null) {
				socket.shutdownOutput();
				socket.close();
			}
			socket = null;
		} catch (Exception e) {

		}
		try {
			if (task != null) {
				task.cancel();
			}
		} catch (Exception e) {

		}
		try {
			if (es != null) {
				es.shutdown();
				es = null;
			}
		} catch (Exception e) {

		}
		super.stop();
	}

	private Socket socket = null;

	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			String ip = SPUtils.getInstance().getString("printer_ip", "");
			try {
				// 如果没有去连接ip
				if (socket == null || !socket.isConnected()) {
					// An empty or invalid stored address skips the connect, and the next tick
					// tries again.
					if (NetUtils.isIPAddr(ip)) {
						socket = new Socket();
						// Connect waits at most 3000 ms, which stays under the 1000 ms tick only
						// in the sense that ticks queue behind it.
						socket.connect(new InetSocketAddress(ip, 9100), 3000);
						socket.setSoTimeout(10);
						Logcat.i(TAG, "printer connect success ip = " + ip);
					}
				} else {
					// 判断接收的数据
					int available = socket.getInputStream().available();
					if (available > 0) {
						byte[] rev = new byte[available];
						socket.getInputStream().read(rev);
						Logcat.i(TAG, "rev[" + ByteUtils.byte2HexString(rev) + "]");
					} else {
						// isConnected stays true once connected. With nothing to read, a read
						// that times out (10 ms, set at connect) means the link is up; end of
						// stream means the printer closed it, and the socket is dropped.
						try {
							if (socket.getInputStream().read() < 0) {
								throw new IOException("printer closed the connection");
							}
						} catch (SocketTimeoutException idle) {
						}
					}
				}
			} catch (Exception e) {
				Logcat.e(TAG, "fail to connect to " + ip);
				// Any failure drops the socket so the next tick builds a fresh connection.
				try {
					socket.close();
				} catch (Exception e1) {
				} finally {
					socket = null;
				}
			}
		}
	};

	@Override
	public synchronized void send(byte[] data) {
		// Only buffers. Bytes accumulate across calls until printFlush writes them.
		if (printData == null) {
			printData = data;
		} else {
			printData = ByteUtils.concat(printData, data);
		}
	}

	@Override
	public void printFlush() {
		try {
			// The write runs on the pool. The buffer is cleared only after a successful write, so
			// data sent while disconnected stays for a later flush. send() appends under the same
			// lock, so bytes added during the write are not cleared with it. A failed write drops
			// the socket, so the timer connects again.
			es.submit(new Runnable() {

				@Override
				public void run() {
					synchronized (KPNetPrinter.this) {
						try {
							if (socket != null && socket.isConnected()) {
								socket.getOutputStream().write(printData);
								socket.getOutputStream().flush();
								printData = null;
							}
						} catch (IOException e) {
							Logcat.e(TAG, "print fail: " + e.getMessage());
							try {
								socket.close();
							} catch (Exception e1) {
							} finally {
								socket = null;
							}
						}
					}
				}
			});
		} catch (Exception e) {

		}
	}

}
