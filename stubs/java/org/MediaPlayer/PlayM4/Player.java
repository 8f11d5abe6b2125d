/*
 * Stand-in for the DVR SDK's player (org.MediaPlayer.PlayM4.Player), which no registry serves. It
 * opens only the simulated device's stream, whose header block is "DVRSTREAM/JPEG" and whose data
 * blocks are JPEG frames; each port keeps its newest frame for getJPEG. play takes the view's
 * surface as it is and draws nothing.
 */
package org.MediaPlayer.PlayM4;

import android.view.Surface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One shared instance holds 32 port slots, and the key, reset and stop calls only check their
 * arguments, so nothing is decrypted or rendered.
 */
public class Player {
	private static final int ERR_PORT = 1;
	private static final int ERR_PARAMETER = 2;
	private static final int ERR_STREAM = 3;
	private static final int ERR_NO_FRAME = 4;
	private static final int ERR_BUFFER = 5;
	private static final int PORTS = 32;
	private static final byte[] STREAM_HEADER = "DVRSTREAM/JPEG".getBytes(StandardCharsets.US_ASCII);
	private static final Player instance = new Player();

	public static class MPInteger {
		public int value;
	}

	private static class Port {
		boolean open;
		byte[] frame;
		int error;
	}

	private final Port[] ports = new Port[PORTS];
	private int lastError;

	public static Player getInstance() {
		return instance;
	}

	public synchronized int getPort() {
		for (int i = 0; i < PORTS; i++) {
			if (ports[i] == null) {
				ports[i] = new Port();
				return i;
			}
		}
		lastError = ERR_PORT;
		return -1;
	}

	public synchronized boolean setStreamOpenMode(int port, int mode) {
		return port(port) != null && ok(port, mode == 0 || mode == 1, ERR_PARAMETER);
	}

	public synchronized boolean setSecretKey(int port, int keyType, byte[] key, int keyBits) {
		return port(port) != null && ok(port, key != null && keyBits > 0, ERR_PARAMETER);
	}

	public synchronized boolean openStream(int port, byte[] header, int headerSize, int bufferSize) {
		Port p = port(port);
		if (p == null) {
			return false;
		}
		p.open = headerSize == STREAM_HEADER.length
				&& Arrays.equals(Arrays.copyOf(header, headerSize), STREAM_HEADER);
		return ok(port, p.open, ERR_STREAM);
	}

	/**
	 * Decodes one data block: a whole JPEG frame, which becomes the port's newest frame.
	 */
	public synchronized boolean inputData(int port, byte[] data, int size) {
		Port p = port(port);
		if (p == null || !ok(port, p.open, ERR_STREAM)) {
			return false;
		}
		boolean jpeg = size > 4 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		if (jpeg) {
			p.frame = Arrays.copyOf(data, size);
		}
		return ok(port, jpeg, ERR_STREAM);
	}

	public synchronized boolean play(int port, Surface surface) {
		Port p = port(port);
		return p != null && ok(port, p.open, ERR_STREAM);
	}

	public synchronized boolean stop(int port) {
		return port(port) != null;
	}

	public synchronized boolean closeStream(int port) {
		Port p = port(port);
		if (p == null) {
			return false;
		}
		p.open = false;
		p.frame = null;
		return true;
	}

	public synchronized boolean freePort(int port) {
		if (port(port) == null) {
			return false;
		}
		ports[port] = null;
		return true;
	}

	public synchronized boolean resetSourceBuffer(int port) {
		return port(port) != null;
	}

	/**
	 * The quality is only range-checked and stored nowhere, so getJPEG returns each frame as it
	 * arrived, unlike the player, which encodes its captures at this quality.
	 */
	public synchronized boolean setJpegQuality(int quality) {
		if (quality < 0 || quality > 100) {
			lastError = ERR_PARAMETER;
			return false;
		}
		return true;
	}

	/**
	 * Copies the port's newest frame, which is already a JPEG, into buffer.
	 */
	public synchronized boolean getJPEG(int port, byte[] buffer, int bufferSize, MPInteger size) {
		Port p = port(port);
		if (p == null || !ok(port, p.frame != null, ERR_NO_FRAME)
				|| !ok(port, p.frame.length <= Math.min(bufferSize, buffer.length), ERR_BUFFER)) {
			return false;
		}
		System.arraycopy(p.frame, 0, buffer, 0, p.frame.length);
		size.value = p.frame.length;
		return true;
	}

	public synchronized int getLastError(int port) {
		Port p = port >= 0 && port < PORTS ? ports[port] : null;
		return p == null ? lastError : p.error;
	}

	private Port port(int port) {
		Port p = port >= 0 && port < PORTS ? ports[port] : null;
		if (p == null) {
			lastError = ERR_PORT;
		}
		return p;
	}

	private boolean ok(int port, boolean condition, int error) {
		if (!condition) {
			ports[port].error = error;
		}
		return condition;
	}
}
