package com.calrivik.coratools.messaging;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * TCP connection to a server.  attach() connects on a background thread; frames sent before the
 * socket is up wait in a queue.  Each frame is [u4 length][u4 session][u4 type][body] as
 * CsiMessage.write writes it.  Received messages and a lost or refused connection reach the
 * router on the thread of the main Looper.  detach() sends what is queued and then closes.
 */
public class CsiTcpConn implements CsiConn {

	public CsiTcpConn(String server_name_, int port_) {
		server_name = server_name_;
		port = port_;
	}

	@Override
	public void set_router(CsiRouter router_) { router = router_; }

	@Override
	public synchronized void attach() {
		if (link != null) link.close_when_sent();
		link = new Link();
		link.start();
	}

	@Override
	public synchronized void detach() {
		if (link != null) link.close_when_sent();
		link = null;
	}

	@Override
	public synchronized void send_message(CsiMessage message) {
		if (link == null) return;
		byte[] frame = new byte[message.get_length() + 4];
		message.write(frame, 0);
		link.frames.add(frame);
	}

	/** Timeout for connecting, in milliseconds */
	public int connect_timeout = 15000;

	private final String server_name;
	private final int port;
	private CsiRouter router;
	private Link link;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** An empty frame marks the end of what is to be sent. */
	private static final byte[] end_of_frames = new byte[0];

	/** One connection, from attach() to detach() or failure. */
	private class Link extends Thread {
		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
		final Socket socket = new Socket();
		volatile boolean closing = false;

		void close_when_sent() {
			closing = true;
			frames.add(end_of_frames);
		}

		@Override
		public void run() {
			try {
				socket.connect(new InetSocketAddress(server_name, port), connect_timeout);
				socket.setTcpNoDelay(true);
				Thread writer = new Thread(new Runnable() {
					@Override
					public void run() { write_frames(); }
				});
				writer.start();
				DataInputStream input = new DataInputStream(socket.getInputStream());
				while (true) {
					int len = input.readInt();
					if (len < 8) throw new IOException("bad frame length " + len);
					byte[] buff = new byte[len];
					input.readFully(buff);
					final CsiMessage message = new CsiMessage(buff, 0, len);
					handler.post(new Runnable() {
						@Override
						public void run() { if (!closing) router.receive_message(message); }
					});
				}
			} catch (IOException e) {
				fail();
			}
		}

		private void write_frames() {
			try {
				OutputStream output = socket.getOutputStream();
				while (true) {
					byte[] frame = frames.take();
					if (frame == end_of_frames) break;
					output.write(frame);
				}
				output.flush();
			} catch (IOException e) {
				fail();
			} catch (InterruptedException e) {
			}
			try { socket.close(); } catch (IOException e) { }
		}

		private void fail() {
			try { socket.close(); } catch (IOException e) { }
			synchronized (CsiTcpConn.this) {
				if (closing) return;
				closing = true;
				if (link == this) link = null;
			}
			frames.add(end_of_frames);
			handler.post(new Runnable() {
				@Override
				public void run() { router.on_conn_failure(); }
			});
		}
	}
}
