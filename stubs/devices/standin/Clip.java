package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper shared by the drone and camera stand-ins: makes a real H.264 clip with Debian's
 * ffmpeg (test pattern, baseline profile, Annex B) and splits it into pictures, each one access
 * unit with its start codes; SPS/PPS travel with the key picture that follows them.
 */
public class Clip {
	public final List<byte[]> pictures = new ArrayList<byte[]>();
	public final List<Boolean> keys = new ArrayList<Boolean>();

	public Clip(int width, int height, int seconds) throws Exception {
		File f = File.createTempFile("clip", ".h264");
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=" + width + "x" + height + ":rate=20", "-t", String.valueOf(seconds),
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "20",
				"-bsf:v", "h264_mp4toannexb", "-f", "h264", f.getPath()).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("ffmpeg failed");
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		ByteArrayOutputStream au = new ByteArrayOutputStream();
		boolean key = false;
		int start = next(b, 0);
		while (start >= 0) {
			int end = next(b, start + 3);
			int stop = end < 0 ? b.length : end;
			int type = b[start + (b[start + 2] == 1 ? 3 : 4)] & 0x1f;
			au.write(b, start, stop - start);
			key |= type == 5;
			if (type == 1 || type == 5) {
				pictures.add(au.toByteArray());
				keys.add(key);
				au.reset();
				key = false;
			}
			start = end;
		}
	}

	/** Index of the next 00 00 01 or 00 00 00 01 start code from i, or -1. */
	private static int next(byte[] b, int i) {
		for (; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (b[i + 2] == 0 && b[i + 3] == 1)))
				return i;
		}
		return -1;
	}
}
