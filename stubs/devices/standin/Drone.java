package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the drone: the Wi-Fi camera device the app connects to. It speaks the protocol the
 * app's code uses (ConnectingActivity, HVideo, BVideo): commands over UDP port 1024, H.264 pictures
 * of a real clip (made by Debian's ffmpeg through Clip) over TCP in 1045-byte packets, upgrade
 * files over TCP port 1025. Every command it gets is printed with its decoded values and kept in
 * {@link #commands}.
 *
 * <pre>java -cp target/test-classes standin.Drone [--bind 10.77.0.2] [--kind 0|1] [--width 640]
 *     [--height 480] [--battery 80] [--answer ok|no] [--card] [--seconds 600]</pre>
 */
public class Drone implements Closeable {
	/** One command from the app: its first byte (0 for the JIANJIAN hello), its bytes, and the decoded line that was printed. */
	public static class Cmd {
		public final int code;
		public final byte[] data;
		public final String text;

		Cmd(int code, byte[] data, String text) {
			this.code = code;
			this.data = data;
			this.text = text;
		}
	}

	public static final int UDP_PORT = 1024, FILE_PORT = 1025, PAYLOAD = 1024, PACKET = 1045;
	private static final Map<String, Clip> clips = new HashMap<String, Clip>();

	public final List<Cmd> commands = new CopyOnWriteArrayList<Cmd>();
	/** Upgrade files received whole, by name. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	private final String bind;
	private final int kind, width, height, battery;
	private final boolean ok;
	/** 0x42 flags: bit 0 VP, bit 1 card in the device. */
	private int flags = 0;
	private final int videoPort = 7060;
	private final String version = "V1.0.3";

	private DatagramSocket udp;
	private ServerSocket video, upload;
	private volatile boolean closed, session;
	private volatile SocketAddress app;
	private volatile Socket stream;
	private volatile int upgrade;	// 0 none, 1 receiving, 2 whole, 3 broken
	protected Clip clip;

	public Drone(String bind, int kind, int width, int height, int battery, boolean ok) {
		this.bind = bind;
		this.kind = kind;
		this.width = width;
		this.height = height;
		this.battery = battery;
		this.ok = ok;
	}

	/** Makes (once per size) the clip, binds its three ports and starts answering. */
	public Drone start() throws Exception {
		synchronized (clips) {
			clip = clips.get(width + "x" + height);
			if (clip == null) {
				clip = new Clip(width, height, 3);
				clips.put(width + "x" + height, clip);
			}
		}
		InetAddress a = InetAddress.getByName(bind);
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(a, UDP_PORT));
		video = new ServerSocket();
		video.setReuseAddress(true);
		video.bind(new InetSocketAddress(a, videoPort));
		upload = new ServerSocket();
		upload.setReuseAddress(true);
		upload.bind(new InetSocketAddress(a, FILE_PORT));
		thread("drone-udp", this::commandLoop);
		thread("drone-video", this::videoLoop);
		thread("drone-files", this::fileLoop);
		thread("drone-heart", this::heartLoop);
		log("up on " + bind + " kind=" + kind + " " + width + "x" + height + " battery=" + battery
				+ " answers=" + (ok ? "OK" : "NO") + " flags=" + flags);
		return this;
	}

	@Override
	public void close() {
		closed = true;
		session = false;
		for (Closeable c : new Closeable[] { udp, video, upload, stream }) {
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
			}
		}
	}

	/** The first command with this code that arrived after the first `after` commands, waiting up to ms. */
	public Cmd await(int code, int after, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (int i = after; i < commands.size(); i++)
				if (commands.get(i).code == code)
					return commands.get(i);
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Sends a datagram to the app (to where its last command came from). */
	private void send(byte[] b) {
		SocketAddress to = app;
		if (to == null || udp.isClosed())
			return;
		try {
			udp.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			log("send failed: " + e);
		}
	}

	private void commandLoop() {
		byte[] buf = new byte[2048];
		while (!closed) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				continue;
			}
			app = p.getSocketAddress();
			byte[] d = new byte[p.getLength()];
			System.arraycopy(buf, 0, d, 0, d.length);
			answer(d);
		}
	}

	private void answer(byte[] d) {
		int c = d.length > 0 ? d[0] & 0xff : -1;
		String s;
		if (new String(d, StandardCharsets.ISO_8859_1).startsWith("JIANJIAN")) {
			c = 0;
			s = "JIANJIAN hello";
			send(new byte[] { 0x41, (byte) kind, 'E', 'O', 'F' });
		} else if (c == 0x56) {
			s = "0x56 ack of kind";
			byte[] v = ("ZC:" + version).getBytes(StandardCharsets.ISO_8859_1);
			byte[] r = new byte[v.length + 2];
			r[0] = 0x5A;
			System.arraycopy(v, 0, r, 1, v.length);
			send(r);	// last byte stays 0: the NUL that ends the version
		} else if (c == 0x4C) {
			s = "0x4C size " + u16(d, 1) + "x" + u16(d, 3);
		} else if (c == 0x4A) {
			s = "0x4A session token " + i32(d, 1);
			send(new byte[] { 0x42, d[1], d[2], d[3], d[4], (byte) videoPort, (byte) (videoPort >> 8),
					(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), (byte) flags,
					'E', 'O', 'F' });
			session = true;
		} else if (c == 0x47) {
			s = "0x47 video start port " + u16(d, 1);
		} else if (c == 0x4D) {
			s = "0x4D heartbeat reply port " + u16(d, 1);
		} else if (c == 0x43) {
			s = "0x43 battery asked";
			int mv = 3000 + battery * 12;
			send(new byte[] { 'F', (byte) battery, (byte) mv, (byte) (mv >> 8), 'E', 'O', 'F' });
		} else if (c == 0x50 || c == 0x53 || c == 0x54 || c == 0x51) {
			char r = c == 0x50 ? 'P' : c == 0x53 ? 'S' : c == 0x54 ? 'T' : 'Q';
			s = String.format("0x%02X %s", c, c == 0x50 ? "snapshot" : c == 0x53 ? "record start"
					: c == 0x54 ? "record stop" : "take control") + " -> " + r + (ok ? "OK" : "NO");
			send((r + (ok ? "OKEOF" : "NOEOF")).getBytes(StandardCharsets.ISO_8859_1));
		} else if (c == 0x52) {
			s = "0x52 release control";
		} else if (c == 0x49 && d.length >= 10) {
			int x = (d[2] ^ d[3] ^ d[4] ^ d[5] ^ d[6]) & 0xff;
			s = String.format("0x49 control roll=%d pitch=%d throttle=%d yaw=%d flags=%d xor=%s tag=0x%02X car=0x%02X",
					d[2] & 0xff, d[3] & 0xff, d[4] & 0xff, d[5] & 0xff, d[6] & 0xff,
					x == (d[7] & 0xff) ? "ok" : "bad", d[8] & 0xff, d[9] & 0xff);
		} else if (c == 0x55 && d.length >= 4) {
			s = String.format("0x55 car control Car_val=0x%06X", (d[1] & 0xff) | (d[2] & 0xff) << 8 | (d[3] & 0xff) << 16);
		} else if (c == 0x57) {
			s = String.format("0x57 lens motor Car_val=0x%02X", d[1] & 0xff);
		} else if (c == 0x44) {
			s = "0x44 flip " + (d[1] & 0xff);
		} else if (c == 0x4E) {
			s = "0x4E video stop port " + u16(d, 1) + " token " + i32(d, 3);
			session = false;
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		} else if (c == 0x59) {
			s = "0x59 upgrade";
			thread("drone-upgrade", () -> {
				long end = System.currentTimeMillis() + 5000;
				while (upgrade == 1 && System.currentTimeMillis() < end)
					pause(20);
				boolean whole = upgrade == 2;
				log("upgrade " + (whole ? "whole: " + files.keySet() + " -> YOKEOF" : "not whole -> YNOEOF"));
				send((whole ? "YOKEOF" : "YNOEOF").getBytes(StandardCharsets.ISO_8859_1));
			});
		} else {
			s = "unknown " + hex(d);
		}
		commands.add(new Cmd(c, d, s));
		log(s);
	}

	private void heartLoop() {
		while (!closed) {
			if (session)
				send("HEOF".getBytes(StandardCharsets.ISO_8859_1));
			pause(1000);
		}
	}

	private void videoLoop() {
		while (!closed) {
			try {
				Socket s = video.accept();
				s.setTcpNoDelay(true);
				if (stream != null)
					stream.close();
				stream = s;
				log("video connection from " + s.getRemoteSocketAddress());
				thread("drone-stream", () -> {
					try {
						stream(s.getOutputStream());
					} catch (Exception e) {
						log("video connection ended: " + e.getMessage());
					}
					try {
						s.close();
					} catch (IOException e) {
					}
				});
			} catch (IOException e) {
			}
		}
	}

	/** Streams the clip in a loop at 20 pictures a second until the session or the drone stops. */
	protected void stream(OutputStream out) throws Exception {
		for (int n = 0; !closed && session; n++) {
			int i = n % clip.pictures.size();
			picture(out, n, clip.pictures.get(i), clip.keys.get(i) ? 1 : 0, n * 50);
			pause(50);
		}
	}

	/** Writes one picture as 1045-byte packets of at most 1024 payload bytes each. */
	protected void picture(OutputStream out, int id, byte[] pic, int key, int ts) throws IOException {
		for (int off = 0; off < pic.length; off += PAYLOAD)
			out.write(packet(id, pic.length, key, pic, off, Math.min(PAYLOAD, pic.length - off), ts));
		out.flush();
	}

	/** 0x4B, picture id, picture length, key byte, payload length, payload from 14, timestamp at 1038. */
	protected static byte[] packet(int id, int picLen, int key, byte[] pic, int off, int n, int ts) {
		byte[] p = new byte[PACKET];
		p[0] = 0x4B;
		le32(p, 1, id);
		le32(p, 5, picLen);
		p[9] = (byte) key;
		le32(p, 10, n);
		System.arraycopy(pic, off, p, 14, n);
		le32(p, 1038, ts);
		return p;
	}

	/** Upgrade files: per file 1 byte name length, the name, 4-byte little-endian size, the bytes; then close. */
	private void fileLoop() {
		while (!closed) {
			try (Socket s = upload.accept()) {
				s.setSoTimeout(10000);
				upgrade = 1;
				files.clear();
				DataInputStream in = new DataInputStream(s.getInputStream());
				boolean whole = true;
				int l;
				while ((l = in.read()) >= 0) {
					try {
						byte[] name = new byte[l];
						in.readFully(name);
						byte[] size = new byte[4];
						in.readFully(size);
						byte[] b = new byte[i32(size, 0)];
						in.readFully(b);
						files.put(new String(name, StandardCharsets.ISO_8859_1), b);
						log("upgrade file " + new String(name, StandardCharsets.ISO_8859_1) + " " + b.length + " bytes");
					} catch (IOException e) {
						whole = false;
						log("upgrade file cut short: " + e);
						break;
					}
				}
				upgrade = whole && !files.isEmpty() ? 2 : 3;
			} catch (IOException e) {
				if (upgrade == 1)
					upgrade = 3;
			}
		}
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private static void log(String s) {
		System.out.println("drone: " + s);
	}

	private static int u16(byte[] b, int i) {
		return b.length > i + 1 ? (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 : -1;
	}

	private static int i32(byte[] b, int i) {
		return b.length > i + 3 ? (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24 : -1;
	}

	private static void le32(byte[] b, int i, int v) {
		b[i] = (byte) v;
		b[i + 1] = (byte) (v >> 8);
		b[i + 2] = (byte) (v >> 16);
		b[i + 3] = (byte) (v >> 24);
	}

	private static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02X ", b));
		return sb.toString().trim();
	}

	public static void main(String[] args) throws Exception {
		String bind = "10.77.0.2";
		int kind = 0, width = 640, height = 480, battery = 80, seconds = 600;
		boolean ok = true, card = false;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--card")) {
				card = true;
				continue;
			}
			String v = args[++i];
			switch (a) {
			case "--bind": bind = v; break;
			case "--kind": kind = Integer.parseInt(v); break;
			case "--width": width = Integer.parseInt(v); break;
			case "--height": height = Integer.parseInt(v); break;
			case "--battery": battery = Integer.parseInt(v); break;
			case "--answer": ok = v.equals("ok"); break;
			case "--seconds": seconds = Integer.parseInt(v); break;
			default: throw new IllegalArgumentException("unknown option " + a);
			}
		}
		Drone d = new Drone(bind, kind, width, height, battery, ok);
		d.flags = card ? 2 : 0;
		d.start();
		Thread.sleep(seconds * 1000L);
		log("time is up");
		d.close();
	}
}
