/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk.HCNetSDK), which no registry serves. It
 * plays one simulated device on this machine, shared by every instance, whose settings are read
 * at each login from system properties: dvr60.user (admin), dvr60.password (12345),
 * dvr60.channels (4) and dvr60.port (8000). Each channel's test picture is one solid colour; real
 * play streams it as JPEG frames from a thread of its own.
 */
package com.hikvision.netsdk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Simulates the SDK in memory against static tables of logins and plays, so no network is used and
 * every instance sees the same state. The PTZ calls only check their arguments and move nothing,
 * and a stored video effect changes no picture.
 */
public class HCNetSDK {
	private static final int ERR_CONNECT = 1;
	private static final int ERR_PASSWORD = 2;
	private static final int ERR_HANDLE = 3;
	private static final int ERR_CHANNEL = 4;
	private static final int ERR_PARAMETER = 5;
	private static final int ERR_BUFFER = 6;

	private static final int START_CHAN = 1;
	private static final int IP_CHANNELS = 32;
	private static final int GET_IPPARACFG_V31 = 1060;
	private static final int PRESET_SET = 8;
	private static final int PRESET_CLEAR = 9;
	private static final int PRESET_GOTO = 39;
	private static final long FRAME_INTERVAL_MS = 200;
	/** The stream header block; the player stand-in opens only streams that start with it. */
	private static final byte[] STREAM_HEADER = "DVRSTREAM/JPEG".getBytes(StandardCharsets.US_ASCII);
	private static final int[] COLOURS = { 0xd03030, 0x30a030, 0x3050d0, 0xd0b020, 0x9040c0, 0x20b0b0, 0xe07020, 0x808080 };

	private static final Object device = new Object();
	private static int nextHandle = 1;
	/** login id to the channel count it was given */
	private static final Map<Integer, Integer> logins = new HashMap<Integer, Integer>();
	private static final Map<Integer, RealPlay> plays = new HashMap<Integer, RealPlay>();
	/** channel index to brightness, contrast, saturation and hue */
	private static final Map<Integer, int[]> effects = new HashMap<Integer, int[]>();
	private static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private static volatile int lastError;

	private static class RealPlay {
		final int loginId;
		final int channel;
		volatile boolean running = true;

		RealPlay(int loginId, int channel) {
			this.loginId = loginId;
			this.channel = channel;
		}
	}

	/**
	 * Always succeeds and sets nothing up, and the other calls here work without it, unlike the
	 * SDK, which needs NET_DVR_Init before them.
	 */
	public boolean NET_DVR_Init() {
		return true;
	}

	public int NET_DVR_GetLastError() {
		return lastError;
	}

	public int NET_DVR_Login_V30(String ip, int port, String user, String password, NET_DVR_DEVICEINFO_V30 deviceInfo) {
		// Only a 127.x.x.x address with the configured port logs in, where a real device can be
		// reached at any address.
		if (!isIpv4Loopback(ip) || port != Integer.getInteger("dvr60.port", 8000)) {
			return failed(ERR_CONNECT);
		}
		if (!System.getProperty("dvr60.user", "admin").equals(user)
				|| !System.getProperty("dvr60.password", "12345").equals(password)) {
			return failed(ERR_PASSWORD);
		}
		int channels = Integer.getInteger("dvr60.channels", 4);
		deviceInfo.byChanNum = (byte) channels;
		deviceInfo.byStartChan = START_CHAN;
		synchronized (device) {
			int loginId = nextHandle++;
			logins.put(loginId, channels);
			return loginId;
		}
	}

	public boolean NET_DVR_Logout_V30(int loginId) {
		synchronized (device) {
			if (logins.remove(loginId) == null) {
				return fail(ERR_HANDLE);
			}
			for (Iterator<RealPlay> it = plays.values().iterator(); it.hasNext();) {
				RealPlay play = it.next();
				if (play.loginId == loginId) {
					play.running = false;
					it.remove();
				}
			}
			return true;
		}
	}

	public boolean NET_DVR_GetDVRConfig(int loginId, int command, int channel, NET_DVR_IPPARACFG_V31 config) {
		synchronized (device) {
			if (!logins.containsKey(loginId)) {
				return fail(ERR_HANDLE);
			}
		}
		// Only this one command is served, and every IP channel comes back as a fresh all-zero
		// entry whatever the channel argument is, while the SDK fills in the device's real
		// configuration.
		if (command != GET_IPPARACFG_V31) {
			return fail(ERR_PARAMETER);
		}
		for (int i = 0; i < IP_CHANNELS; i++) {
			config.struIPChanInfo[i] = new NET_DVR_IPCHANINFO();
		}
		return true;
	}

	public boolean NET_DVR_CaptureJPEGPicture_NEW(int loginId, int channel, NET_DVR_JPEGPARA para, byte[] buffer, int bufferSize, INT_PTR size) {
		int index = channelIndex(loginId, channel);
		if (index < 0) {
			return false;
		}
		// The para argument is ignored: the picture is always 352x240 at ImageIO's default JPEG
		// quality, where the SDK honours the size and quality asked for.
		byte[] jpeg = picture(index, 352, 240);
		if (jpeg.length > bufferSize || jpeg.length > buffer.length) {
			return fail(ERR_BUFFER);
		}
		System.arraycopy(jpeg, 0, buffer, 0, jpeg.length);
		size.iValue = jpeg.length;
		return true;
	}

	public int NET_DVR_RealPlay_V30(int loginId, NET_DVR_CLIENTINFO clientInfo, final RealPlayCallBack callBack, boolean blocked) {
		final int index = channelIndex(loginId, clientInfo.lChannel);
		if (index < 0) {
			return -1;
		}
		final boolean subStream = (clientInfo.lLinkMode & 0x80000000) != 0;
		final RealPlay play = new RealPlay(loginId, index);
		final int handle;
		synchronized (device) {
			handle = nextHandle++;
			plays.put(handle, play);
		}
		Thread stream = new Thread("HCNetSDK real play " + handle) {
			@Override
			public void run() {
				byte[] frame = picture(index, subStream ? 176 : 352, subStream ? 120 : 240);
				try {
					// the device's answer takes a while over the network, as it does over a real one
					Thread.sleep(FRAME_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				}
				callBack.fRealDataCallBack(handle, 1, STREAM_HEADER.clone(), STREAM_HEADER.length);
				while (play.running) {
					callBack.fRealDataCallBack(handle, 2, frame.clone(), frame.length);
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		stream.setDaemon(true);
		stream.start();
		return handle;
	}

	public boolean NET_DVR_StopRealPlay(int realHandle) {
		synchronized (device) {
			RealPlay play = plays.remove(realHandle);
			if (play == null) {
				return fail(ERR_HANDLE);
			}
			play.running = false;
			return true;
		}
	}

	public boolean NET_DVR_PTZControlWithSpeed(int realHandle, int command, int stop, int speed) {
		if (livePlay(realHandle) == null) {
			return false;
		}
		return (speed >= 1 && speed <= 7 && (stop == 0 || stop == 1)) || fail(ERR_PARAMETER);
	}

	public boolean NET_DVR_PTZPreset(int realHandle, int command, int index) {
		if (livePlay(realHandle) == null) {
			return false;
		}
		boolean knownCommand = command == PRESET_SET || command == PRESET_CLEAR || command == PRESET_GOTO;
		return (knownCommand && index >= 1 && index <= 255) || fail(ERR_PARAMETER);
	}

	public boolean NET_DVR_ClientSetVideoEffect(int realHandle, NET_DVR_VIDEOEFFECT effect) {
		RealPlay play = livePlay(realHandle);
		if (play == null) {
			return false;
		}
		int[] values = { effect.iBrightValue, effect.iContrastValue, effect.iSaturationValue, effect.iHueValue };
		for (int value : values) {
			if (value < 0 || value > 10) {
				return fail(ERR_PARAMETER);
			}
		}
		synchronized (device) {
			effects.put(play.channel, values);
		}
		return true;
	}

	public boolean NET_DVR_ClientGetVideoEffect(int realHandle, NET_DVR_VIDEOEFFECT effect) {
		RealPlay play = livePlay(realHandle);
		if (play == null) {
			return false;
		}
		int[] values;
		synchronized (device) {
			values = effects.containsKey(play.channel) ? effects.get(play.channel) : new int[] { 6, 6, 6, 6 };
		}
		effect.iBrightValue = values[0];
		effect.iContrastValue = values[1];
		effect.iSaturationValue = values[2];
		effect.iHueValue = values[3];
		return true;
	}

	private static boolean fail(int error) {
		lastError = error;
		return false;
	}

	private static int failed(int error) {
		lastError = error;
		return -1;
	}

	private static boolean isIpv4Loopback(String ip) {
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4 || !parts[0].equals("127")) {
			return false;
		}
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The channel's index from 0, or -1 with the error set for an unknown login or channel.
	 */
	private static int channelIndex(int loginId, int channel) {
		synchronized (device) {
			Integer channels = logins.get(loginId);
			if (channels == null) {
				return failed(ERR_HANDLE);
			}
			int index = channel - START_CHAN;
			return index >= 0 && index < channels ? index : failed(ERR_CHANNEL);
		}
	}

	private static RealPlay livePlay(int realHandle) {
		synchronized (device) {
			RealPlay play = plays.get(realHandle);
			if (play == null || !logins.containsKey(play.loginId)) {
				fail(ERR_HANDLE);
				return null;
			}
			return play;
		}
	}

	/**
	 * The channel's test picture as JPEG: its colour over the whole frame.
	 */
	private static byte[] picture(int channel, int width, int height) {
		String key = channel + ":" + width + "x" + height;
		synchronized (pictures) {
			byte[] jpeg = pictures.get(key);
			if (jpeg == null) {
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				int[] pixels = new int[width * height];
				Arrays.fill(pixels, COLOURS[channel % COLOURS.length]);
				image.setRGB(0, 0, width, height, pixels, 0, width);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					ImageIO.write(image, "jpg", out);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				jpeg = out.toByteArray();
				pictures.put(key, jpeg);
			}
			return jpeg;
		}
	}
}
