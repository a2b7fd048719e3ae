package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for an FH IP camera (a device; plain Java), the peer of the FH SDK stand-in
 * (stubs/java/com/fh/lib/FHSDK.java, whose comment gives the protocol). On its address and port
 * (UDP for discovery and the UDP play, TCP for login and the live stream) it answers discovery
 * with its name, address, port and version, accepts the one account it was started with, and
 * streams a real 1280x720 H.264 clip (Clip, looped at 20 pictures a second) to a logged-in client,
 * or to the UDP port that asks for the UDP play. Ends on close() or after its time limit.
 *
 * java -cp target/test-classes standin.Camera [--bind 127.0.0.1] [--port 8888] [--user camuser]
 * [--password YOUR_PASSWORD] [--name FHCAM] [--version V1.0.0] [--seconds 600]
 */
public class Camera implements AutoCloseable {
	private static Clip clip;

	private final String ip, user, password, name, version;
	private final int port;
	private final long end;
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final Set<Integer> users = new HashSet<Integer>();
	/** login attempts seen, and live streams running (TCP and UDP) */
	public volatile int logins = 0, streams = 0;
	private volatile SocketAddress udpTo = null;
	private volatile long udpAsked = 0;

	public Camera(String ip, int port, String user, String password, String name, String version,
			int seconds) throws Exception {
		synchronized (Camera.class) {
			if (clip == null)
				clip = new Clip(1280, 720, 2);
		}
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		this.name = name;
		this.version = version;
		end = System.currentTimeMillis() + seconds * 1000L;
		InetAddress a = InetAddress.getByName(ip);
		udp = new DatagramSocket(new InetSocketAddress(a, port));
		udp.setSoTimeout(500);
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(a, port));
		tcp.setSoTimeout(500);
		thread("camudp", this::udpLoop);
		thread("camtcp", this::tcpLoop);
	}

	private static void thread(String n, Runnable r) {
		Thread t = new Thread(r, n);
		t.setDaemon(true);
		t.start();
	}

	private boolean up() {
		if (System.currentTimeMillis() > end)
			close();
		return !tcp.isClosed();
	}

	public void close() {
		udp.close();
		try {
			tcp.close();
		} catch (Exception e) {
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[512];
		while (up()) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				udp.receive(dp);
				String m = new String(buf, 0, dp.getLength(), "UTF-8");
				if (m.equals("FHSEARCH")) {
					byte[] a = ("FHDEV\n" + name + "\n" + ip + "\n" + port + "\n" + version + "\n").getBytes("UTF-8");
					udp.send(new DatagramPacket(a, a.length, dp.getSocketAddress()));
				} else if (m.equals("FHUDPPLAY")) {
					udpAsked = System.currentTimeMillis();
					if (udpTo == null) {
						udpTo = dp.getSocketAddress();
						thread("camudpplay", this::udpPlay);
					}
				} else if (m.equals("FHUDPSTOP")) {
					udpAsked = 0;
				}
			} catch (Exception e) {
				// nothing within 500 ms, or closed
			}
		}
	}

	private void udpPlay() {
		streams++;
		try {
			for (int n = 0; up() && System.currentTimeMillis() - udpAsked < 3000; n++) {
				byte[] p = clip.pictures.get(n % clip.pictures.size());
				for (int off = 0; off < p.length; off += 1400) {
					int l = Math.min(1400, p.length - off);
					ByteBuffer b = ByteBuffer.allocate(12 + l);
					b.putInt(n).putInt(p.length).putInt(off).put(p, off, l);
					udp.send(new DatagramPacket(b.array(), b.capacity(), udpTo));
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
		}
		udpTo = null;
		streams--;
	}

	private void tcpLoop() {
		while (up()) {
			try {
				final Socket s = tcp.accept();
				thread("camclient", () -> client(s));
			} catch (Exception e) {
				// nothing within 500 ms, or closed
			}
		}
	}

	private void client(Socket s) {
		try {
			s.setSoTimeout(3000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String cmd = in.readLine();
			if ("LOGIN".equals(cmd)) {
				logins++;
				boolean ok = user.equals(in.readLine()) & password.equals(in.readLine());
				int id = 0;
				synchronized (users) {
					while (ok && (id == 0 || users.contains(id)))
						id = new Random().nextInt(Integer.MAX_VALUE);
					if (ok)
						users.add(id);
				}
				out.write((ok ? "OK " + id + "\n" : "NO\n").getBytes("UTF-8"));
			} else if ("PLAY".equals(cmd)) {
				int id = Integer.parseInt(in.readLine().trim());
				synchronized (users) {
					if (!users.contains(id))
						return;
				}
				streams++;
				try {
					for (int n = 0; up(); n++) {
						byte[] p = clip.pictures.get(n % clip.pictures.size());
						out.writeInt(p.length);
						out.write(p);
						out.flush();
						Thread.sleep(50);
					}
				} finally {
					streams--;
				}
			}
		} catch (Exception e) {
			// client gone
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String ip = "127.0.0.1", user = "camuser", password = "YOUR_PASSWORD", name = "FHCAM", version = "V1.0.0";
		int port = 8888, seconds = 600;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--bind": ip = v; break;
			case "--port": port = Integer.parseInt(v); break;
			case "--user": user = v; break;
			case "--password": password = v; break;
			case "--name": name = v; break;
			case "--version": version = v; break;
			case "--seconds": seconds = Integer.parseInt(v); break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		Camera c = new Camera(ip, port, user, password, name, version, seconds);
		System.out.println("camera " + name + " on " + ip + ":" + port + " for " + seconds + " s");
		while (c.up())
			Thread.sleep(500);
	}
}
