package com.fh.lib;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the FH SDK (com.fh.lib.FHSDK, outside native code that can't be had here), in plain
 * Java: the members the app calls, doing the real work over the network against the camera
 * stand-in (stubs/devices/standin/Camera.java). Network work runs on threads of its own (as a
 * native SDK's does), so the callers' main thread only waits for it. The protocol:
 * <ul>
 * <li>discovery (UDP): "FHSEARCH" to System property camera.ip (default 172.16.10.1) port 8888,
 * once a second; the camera answers "FHDEV\n" name "\n" ip "\n" port "\n" version "\n". A camera
 * unheard for 3 s has gone away.</li>
 * <li>login (TCP ip:port): "LOGIN\n" user "\n" password "\n"; answer "OK " userID "\n" or "NO\n".</li>
 * <li>live stream (TCP ip:port): "PLAY\n" userID "\n"; the camera sends pictures, each as a 4-byte
 * big-endian length and one H.264 access unit, until the connection closes.</li>
 * <li>UDP play: from the socket bound on PlayInfo.udpPort, "FHUDPPLAY" to camera.ip port 8888
 * once a second (the camera streams for 3 s after the last one; "FHUDPSTOP" ends it at once); each
 * picture comes in datagrams of a 12-byte header (picture number, picture length, offset;
 * big-endian) and at most 1400 bytes of it.</li>
 * </ul>
 */
public class FHSDK {
	static final int CAMERA_PORT = 8888;
	static final int LOST_MS = 3000;

	private static DatagramSocket searchSock;
	private static final Map<String, Define.DevSearch> devs = new LinkedHashMap<String, Define.DevSearch>();
	private static final Map<String, Long> seen = new HashMap<String, Long>();
	private static final Map<Integer, List<Define.DevSearch>> searches = new HashMap<Integer, List<Define.DevSearch>>();
	private static int nextHandle = 1;
	private static boolean stateFun = false;
	private static int changes = 0;

	private static boolean api = false;
	private static final Map<Integer, InetSocketAddress> users = new HashMap<Integer, InetSocketAddress>();
	private static Thread playThread;
	private static java.io.Closeable playSock;

	private static InetAddress cameraAddr() throws Exception {
		return InetAddress.getByName(System.getProperty("camera.ip", "172.16.10.1"));
	}

	/** 搜索库初始化: starts the discovery thread */
	public static synchronized void searchInit() {
		if (searchSock != null)
			return;
		final DatagramSocket s;
		try {
			s = new DatagramSocket();
			s.setSoTimeout(200);
		} catch (Exception e) {
			return;
		}
		searchSock = s;
		Thread t = new Thread("fhsearch") {
			public void run() {
				byte[] buf = new byte[512];
				long probe = 0;
				while (!s.isClosed()) {
					try {
						long now = System.currentTimeMillis();
						if (now >= probe) {
							probe = now + 1000;
							byte[] p = "FHSEARCH".getBytes();
							s.send(new DatagramPacket(p, p.length, cameraAddr(), CAMERA_PORT));
						}
						found(s, buf);
					} catch (Exception e) {
						// socket closed, or nothing came within 200 ms
					}
					synchronized (FHSDK.class) {
						for (Define.DevSearch d : devs.values()) {
							if (d.isAlive > 0 && System.currentTimeMillis() - seen.get(d.devIP) > LOST_MS) {
								d.isAlive = 0;
								changes++;
							}
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void found(DatagramSocket s, byte[] buf) throws Exception {
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		s.receive(dp);
		String[] f = new String(buf, 0, dp.getLength(), "UTF-8").split("\n");
		if (f.length < 5 || !f[0].equals("FHDEV"))
			return;
		synchronized (FHSDK.class) {
			Define.DevSearch d = devs.get(f[2]);
			if (d == null) {
				d = new Define().new DevSearch();
				devs.put(f[2], d);
			}
			if (d.isAlive == 0)
				changes++;
			d.devName = f[1];
			d.devIP = f[2];
			d.port = f[3];
			d.DevVersion = f[4];
			d.isAlive = 1;
			seen.put(f[2], System.currentTimeMillis());
		}
	}

	/** 搜索库反初始化: stops the discovery, forgets the devices */
	public static synchronized void searchCleanup() {
		if (searchSock != null)
			searchSock.close();
		searchSock = null;
		devs.clear();
		seen.clear();
		searches.clear();
		changes = 0;
	}

	/** 注册设备状态回调: from now on getDevStatus reports devices appearing or going away */
	public static synchronized void registerDevStateFun() {
		stateFun = true;
	}

	/** above 0 once after a device appeared or went away, else 0 */
	public static synchronized int getDevStatus() {
		if (!stateFun)
			return 0;
		int c = changes;
		changes = 0;
		return c;
	}

	/** a handle over the devices known now, 0 when the search is not running */
	public static synchronized int searchDev() {
		if (searchSock == null)
			return 0;
		List<Define.DevSearch> l = new ArrayList<Define.DevSearch>();
		for (Define.DevSearch d : devs.values()) {
			Define.DevSearch c = new Define().new DevSearch();
			c.devName = d.devName;
			c.devIP = d.devIP;
			c.port = d.port;
			c.DevVersion = d.DevVersion;
			c.isAlive = d.isAlive;
			l.add(c);
		}
		searches.put(nextHandle, l);
		return nextHandle++;
	}

	/** fills the next device in r: 0, or -1 when none is left */
	public static synchronized int searchNextDev(int handle, Define.DevSearch r) {
		List<Define.DevSearch> l = searches.get(handle);
		if (l == null || l.isEmpty())
			return -1;
		Define.DevSearch d = l.remove(0);
		r.devName = d.devName;
		r.devIP = d.devIP;
		r.port = d.port;
		r.DevVersion = d.DevVersion;
		r.isAlive = d.isAlive;
		return 0;
	}

	public static synchronized void searchDevClose(int handle) {
		searches.remove(handle);
	}

	/** 播放库初始化: login and startPlay work only after it (again and again is fine) */
	public static synchronized void apiInit() {
		api = true;
	}

	/** the camera's user id for this account, 0 when refused or unreachable */
	public static int login(final String ip, final int port, final String user, final String password) {
		final int[] id = new int[1];
		if (!api)
			return 0;
		Thread t = new Thread("fhlogin") {
			public void run() {
				try {
					Socket s = new Socket();
					try {
						s.connect(new InetSocketAddress(ip, port), 2000);
						s.setSoTimeout(3000);
						s.getOutputStream().write(("LOGIN\n" + user + "\n" + password + "\n").getBytes("UTF-8"));
						String a = new DataInputStream(s.getInputStream()).readLine();
						if (a != null && a.startsWith("OK "))
							id[0] = Integer.parseInt(a.substring(3).trim());
					} finally {
						s.close();
					}
				} catch (Exception e) {
					id[0] = 0;
				}
			}
		};
		t.start();
		try {
			t.join(6000);
		} catch (InterruptedException e) {
		}
		synchronized (FHSDK.class) {
			if (id[0] != 0)
				users.put(id[0], new InetSocketAddress(ip, port));
			return id[0];
		}
	}

	/**
	 * Starts the play that PlayInfo names (playType 0: the camera of PlayInfo.userID; 1: the UDP
	 * stream on PlayInfo.udpPort); every picture goes to cb on the play thread. 0 when it can't start.
	 */
	public static synchronized int startPlay(final Define.CbDataInterface cb) {
		stopPlay();
		if (!api)
			return 0;
		try {
			if (PlayInfo.playType == 1) {
				final DatagramSocket s = new DatagramSocket(PlayInfo.udpPort);
				s.setSoTimeout(200);
				playSock = s;
				playThread = new Thread("fhplayudp") {
					public void run() {
						udpPlay(s, cb);
					}
				};
			} else {
				final InetSocketAddress a = users.get(PlayInfo.userID);
				if (a == null)
					return 0;
				final Socket s = new Socket();
				playSock = s;
				playThread = new Thread("fhplay") {
					public void run() {
						tcpPlay(s, a, cb);
					}
				};
			}
		} catch (Exception e) {
			return 0;
		}
		playThread.start();
		return 1;
	}

	private static void tcpPlay(Socket s, InetSocketAddress a, Define.CbDataInterface cb) {
		try {
			s.connect(a, 2000);
			s.getOutputStream().write(("PLAY\n" + PlayInfo.userID + "\n").getBytes("UTF-8"));
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int len = in.readInt();
				byte[] pic = new byte[len];
				in.readFully(pic);
				cb.cb_data(0, pic, len);
			}
		} catch (Exception e) {
			// closed by stopPlay or by the camera
		}
	}

	private static void udpPlay(DatagramSocket s, Define.CbDataInterface cb) {
		byte[] buf = new byte[1500];
		byte[] pic = null;
		int num = -1, got = 0;
		long ask = 0;
		while (!s.isClosed()) {
			try {
				if (System.currentTimeMillis() >= ask) {
					ask = System.currentTimeMillis() + 1000;
					byte[] p = "FHUDPPLAY".getBytes();
					s.send(new DatagramPacket(p, p.length, cameraAddr(), CAMERA_PORT));
				}
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				s.receive(dp);
				ByteBuffer h = ByteBuffer.wrap(buf, 0, dp.getLength());
				int n = h.getInt(), len = h.getInt(), off = h.getInt();
				if (n != num) {
					num = n;
					pic = new byte[len];
					got = 0;
				}
				System.arraycopy(buf, 12, pic, off, dp.getLength() - 12);
				got += dp.getLength() - 12;
				if (got == len)
					cb.cb_data(0, pic, len);
			} catch (Exception e) {
				// nothing within 200 ms, or closed by stopPlay
			}
		}
	}

	/** stops the running play; back from it when its thread has ended */
	public static synchronized void stopPlay() {
		if (playSock == null)
			return;
		try {
			if (playSock instanceof DatagramSocket) {
				byte[] p = "FHUDPSTOP".getBytes();
				((DatagramSocket) playSock).send(new DatagramPacket(p, p.length, cameraAddr(), CAMERA_PORT));
			}
			playSock.close();
			playThread.join(2000);
		} catch (Exception e) {
		}
		playSock = null;
		playThread = null;
	}
}
