/*
 * Stand-in for a TVR30 device and its HTTP API, which can't be had here. It listens on 127.0.0.1
 * and answers each request on its own connection: /auth/login behind HTTP digest authentication
 * opens a session (a fresh THREAD_ID); showch.set, bandwidth.set, Forcekick.set, dome.set,
 * auth/config.set (also behind authentication) and the live video stream need a live THREAD_ID,
 * else 403. The stream (raw HTTP/1.0 with bare LF line ends) sends the shown channels' frames,
 * each one solid colour, as the channel, width and height as 4-byte big-endian ints and then
 * width*height 4-byte big-endian ARGB pixels.
 */
package dvr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance keeps its own sessions, nonces and open connections, so two devices on different
 * ports share nothing. start must run before stop, which closes the listener and every open
 * connection, including live streams, and forgets every session, though nonces it has handed out
 * stay valid.
 */
public class Tvr30Device {
	private static final String REALM = "TVR30";
	private static final int MODEL_ID = 97;
	private static final long FRAME_INTERVAL_MS = 200;
	private static final int[] COLOURS = { 0xd03030, 0x30a030, 0x3050d0, 0xd0b020, 0x9040c0, 0x20b0b0, 0xe07020, 0x808080 };
	private static final Pattern AUTH_PARAMETER = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final Pattern CONFIG_KEY = Pattern.compile("(Brightness|Contrast|Saturation|Hue)\\[(\\d+)\\]");

	private final int port;
	private final String user;
	private final String password;
	private final int channels;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Set<String> nonces = new HashSet<String>();
	private final Set<Socket> connections = new HashSet<Socket>();
	private ServerSocket server;

	private static class Session {
		final Set<Integer> shown = new HashSet<Integer>();
		int width = 352;
		int height = 240;
		final List<Socket> streams = new ArrayList<Socket>();
	}

	public Tvr30Device(int port, String user, String password, int channels) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.channels = channels;
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptor = new Thread("Tvr30Device " + port) {
			@Override
			public void run() {
				while (true) {
					final Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						return;
					}
					Thread connection = new Thread("Tvr30Device connection") {
						@Override
						public void run() {
							serve(socket);
						}
					};
					connection.setDaemon(true);
					connection.start();
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		server.close();
		synchronized (this) {
			for (Socket socket : connections) {
				socket.close();
			}
			connections.clear();
			sessions.clear();
		}
	}

	private void serve(Socket socket) {
		synchronized (this) {
			connections.add(socket);
		}
		try {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			if (parts.length != 3 || !parts[0].equals("GET")) {
				reply(out, 400, "");
			} else {
				handle(parts[1], headers.get("authorization"), socket, out);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			synchronized (this) {
				connections.remove(socket);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void handle(String target, String authorization, Socket socket, OutputStream out) throws IOException {
		int question = target.indexOf('?');
		String path = question < 0 ? target : target.substring(0, question);
		Map<String, String> query = parseQuery(question < 0 ? "" : target.substring(question + 1));
		boolean authorized = authorized(authorization);
		if (path.startsWith("/auth/") && !authorized) {
			out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
					+ newNonce() + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			return;
		}
		if (path.equals("/auth/login")) {
			reply(out, 200, login());
			return;
		}
		Session session;
		synchronized (this) {
			session = sessions.get(query.get("THREAD_ID"));
		}
		if (session == null) {
			reply(out, path.matches("/(showch|bandwidth|Forcekick|dome|auth/config)\\.set|/video\\.vdo") ? 403 : 404, "");
		} else if (path.equals("/showch.set")) {
			synchronized (this) {
				for (int channel = 0; channel < channels; channel++) {
					String shown = query.get("ch" + (channel + 1));
					if ("1".equals(shown)) {
						session.shown.add(channel);
					} else if ("0".equals(shown)) {
						session.shown.remove(channel);
					}
				}
			}
			reply(out, 200, "");
		} else if (path.equals("/bandwidth.set")) {
			boolean high = query.containsKey("HI");
			if (!high && !query.containsKey("LOW")) {
				reply(out, 400, "");
				return;
			}
			synchronized (this) {
				session.width = high ? 352 : 176;
				session.height = high ? 240 : 120;
			}
			reply(out, 200, "");
		} else if (path.equals("/Forcekick.set")) {
			endSession(query.get("THREAD_ID"));
			reply(out, 200, "");
		} else if (path.equals("/dome.set")) {
			reply(out, inRange(query.get("CH")) ? 200 : 400, "");
		} else if (path.equals("/auth/config.set")) {
			reply(out, validSettings(query) ? 200 : 400, "");
		} else if (path.equals("/video.vdo") && "live".equals(query.get("action"))) {
			stream(session, query, socket, out);
		} else {
			reply(out, 404, "");
		}
	}

	private String login() {
		String token = new BigInteger(64, random).toString(16);
		StringBuilder titles = new StringBuilder();
		StringBuilder domeIds = new StringBuilder();
		StringBuilder domeProtocols = new StringBuilder();
		for (int channel = 1; channel <= channels; channel++) {
			String separator = channel > 1 ? "," : "";
			titles.append(separator).append("Camera ").append(channel);
			domeIds.append(separator).append(channel);
			domeProtocols.append(separator).append(1);
		}
		synchronized (this) {
			sessions.put(token, new Session());
		}
		return "<p>ID=[" + token + "]</p>\n<p>CHANNELS=[" + channels + "]</p>\n<p>MODEL_ID=[" + MODEL_ID + "]</p>\n<p>CAMERA_TITLE=["
				+ titles + "]</p>\n<p>DOME_ID=[" + domeIds + "]</p>\n<p>DOME_PROTOCOL=[" + domeProtocols + "]</p>\n";
	}

	/**
	 * Sends the shown channels' frames until the session ends or the client goes away.
	 */
	private void stream(Session session, Map<String, String> query, Socket socket, OutputStream out) throws IOException {
		synchronized (this) {
			if (!sessions.containsValue(session)) {
				return;
			}
			session.streams.add(socket);
			for (int channel = 0; channel < channels; channel++) {
				if ("1".equals(query.get("ch" + (channel + 1)))) {
					session.shown.add(channel);
				}
			}
		}
		out.write("HTTP/1.0 200 OK\n\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		while (!socket.isClosed()) {
			List<Integer> shown;
			int width;
			int height;
			synchronized (this) {
				shown = new ArrayList<Integer>(session.shown);
				width = session.width;
				height = session.height;
			}
			for (int channel : shown) {
				ByteBuffer frame = ByteBuffer.allocate(12 + width * height * 4);
				frame.putInt(channel).putInt(width).putInt(height);
				int pixel = 0xff000000 | COLOURS[channel % COLOURS.length];
				for (int i = 0; i < width * height; i++) {
					frame.putInt(pixel);
				}
				out.write(frame.array());
			}
			out.flush();
			try {
				Thread.sleep(FRAME_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void endSession(String token) throws IOException {
		synchronized (this) {
			Session session = sessions.remove(token);
			for (Socket stream : session == null ? new ArrayList<Socket>() : session.streams) {
				stream.close();
			}
		}
	}

	private boolean inRange(String channel) {
		return channel != null && channel.matches("\\d{1,4}") && Integer.parseInt(channel) < channels;
	}

	private boolean validSettings(Map<String, String> query) {
		for (Map.Entry<String, String> parameter : query.entrySet()) {
			if (parameter.getKey().equals("THREAD_ID")) {
				continue;
			}
			Matcher key = CONFIG_KEY.matcher(parameter.getKey());
			if (!key.matches() || !inRange(key.group(2)) || !parameter.getValue().matches("\\d{1,3}")
					|| Integer.parseInt(parameter.getValue()) > 100) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks a digest Authorization header (qop auth, MD5) against the user, the password and a
	 * nonce that this device gave.
	 */
	private boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> fields = new HashMap<String, String>();
		Matcher matcher = AUTH_PARAMETER.matcher(authorization.substring(7));
		while (matcher.find()) {
			fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
		synchronized (this) {
			if (!nonces.contains(fields.get("nonce"))) {
				return false;
			}
		}
		if (!user.equals(fields.get("username")) || !REALM.equals(fields.get("realm")) || !"auth".equals(fields.get("qop"))
				|| fields.get("uri") == null || fields.get("response") == null) {
			return false;
		}
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5("GET:" + fields.get("uri"));
		String expected = md5(ha1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + ha2);
		return expected.equals(fields.get("response"));
	}

	private synchronized String newNonce() {
		String nonce = new BigInteger(128, random).toString(16);
		nonces.add(nonce);
		return nonce;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (String parameter : query.split("&")) {
			if (parameter.isEmpty()) {
				continue;
			}
			int equals = parameter.indexOf('=');
			String key = equals < 0 ? parameter : parameter.substring(0, equals);
			String value = equals < 0 ? "" : parameter.substring(equals + 1);
			parameters.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return parameters;
	}

	/**
	 * One line up to LF with any CR dropped, or null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return line.size() == 0 ? null : line.toString("ISO-8859-1");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private static void reply(OutputStream out, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/html\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}
}
