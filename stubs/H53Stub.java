/*
 * H53Stub - server sostitutivo (stand-in) per i test, NON e' il server reale.
 * Imita il servizio FUN dell'host (fun-provider sotto /as400-proxy) e i
 * servizi immagini (/image) e file (/file), solo quanto serve ai client.
 *
 * Avvio da solo (dalla radice del repo):
 *   java stubs/H53Stub.java [port=9999] [filesDir=stubs/files] [tokenLifetimeSeconds=3600]
 * Utenti: stubs/users.properties (USER@SYSTEM=password).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class H53Stub {

	private static final Pattern NUMBER = Pattern.compile("-?[0-9.]*[0-9]+,[0-9]+");

	// token -> istante di creazione (ms); refresh token validi
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
	private final File filesDir;
	private final long lifetime;

	private H53Stub(File filesDir, long lifetime) {
		this.filesDir = filesDir;
		this.lifetime = lifetime;
	}

	public static HttpServer start(int port, File filesDir, long tokenLifetimeMillis) throws Exception {
		System.setProperty("java.awt.headless", "true");
		H53Stub stub = new H53Stub(filesDir, tokenLifetimeMillis);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/as400-proxy/AuthenticateService", stub::authenticate);
		server.createContext("/as400-proxy/fun", stub::fun);
		server.createContext("/as400-proxy/RefreshToken", stub::refresh);
		server.createContext("/image", stub::image);
		server.createContext("/file", stub::file);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
		File dir = new File(args.length > 1 ? args[1] : "stubs/files");
		long seconds = args.length > 2 ? Long.parseLong(args[2]) : 3600;
		HttpServer server = start(port, dir, seconds * 1000);
		System.out.println("H53Stub listening on port " + server.getAddress().getPort()
				+ ", files " + dir.getAbsolutePath() + ", token lifetime " + seconds + "s");
	}

	// --- /as400-proxy -------------------------------------------------------

	private void authenticate(HttpExchange ex) throws IOException {
		Map<String, String> p = form(ex);
		String usr = p.getOrDefault("usr", ""), sys = p.getOrDefault("system", "");
		Properties users = new Properties();
		try (InputStream in = new FileInputStream("stubs/users.properties")) {
			users.load(in);
		}
		String pwd = users.getProperty(usr + "@" + sys);
		if (pwd == null || !pwd.equals(p.get("pwd"))) {
			send(ex, 401, "text/plain", "Invalid user or password for " + usr + " on " + sys);
			return;
		}
		String refresh = UUID.randomUUID().toString();
		refreshTokens.put(refresh, Boolean.TRUE);
		ex.getResponseHeaders().add("Authorization", newToken());
		ex.getResponseHeaders().add("refresh_token", refresh);
		send(ex, 200, "text/plain", "OK");
	}

	private void refresh(HttpExchange ex) throws IOException {
		String refresh = form(ex).get("refresh_token");
		if (refresh == null || !refreshTokens.containsKey(refresh)) {
			send(ex, 401, "text/plain", "Unknown refresh token");
			return;
		}
		ex.getResponseHeaders().add("Authorization", newToken());
		send(ex, 200, "text/plain", "OK");
	}

	private void fun(HttpExchange ex) throws IOException {
		Map<String, String> p = form(ex);
		Long created = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		if (created == null) {
			send(ex, 401, "text/plain", "Unknown or missing Authorization token");
		} else if (System.currentTimeMillis() - created > lifetime) {
			send(ex, 400, "text/plain", "TokenExpiredException: token expired");
		} else {
			send(ex, 200, "text/xml; charset=UTF-8", answer(p.getOrDefault("fun", "")));
		}
	}

	private String newToken() {
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis());
		return token;
	}

	private boolean liveSession(HttpExchange ex) {
		Long created = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("sessionId")));
		return created != null && System.currentTimeMillis() - created <= lifetime;
	}

	// --- image e file -------------------------------------------------------

	private void image(HttpExchange ex) throws IOException {
		if (!liveSession(ex)) {
			send(ex, 401, "text/plain", "Invalid or expired sessionId");
			return;
		}
		String obj = query(ex).getOrDefault("smeupobject", "");
		BufferedImage img = new BufferedImage(300, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 60);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
		g.drawString(obj, 10, 35);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private void file(HttpExchange ex) throws IOException {
		if (!liveSession(ex)) {
			send(ex, 401, "text/plain", "Invalid or expired sessionId");
			return;
		}
		String path = query(ex).getOrDefault("path", "");
		File f = new File(filesDir, path).getCanonicalFile();
		String root = filesDir.getCanonicalPath() + File.separator;
		if (!f.getPath().startsWith(root)) {
			send(ex, 403, "text/plain", "Path outside files folder: " + path);
		} else if (!f.isFile()) {
			send(ex, 404, "text/plain", "File not found: " + path);
		} else {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		}
	}

	// --- risposta XML alla FUN ----------------------------------------------

	static String answer(String fun) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<UITelbetix Fun=\"").append(esc(fun)).append("\">\n");
		List<String[]> top = segments(fun);
		for (String[] s : top) {
			if (s[0].equals("1") && !s[1].replace(";", "").isBlank()) {
				xml.append("  <Image Object=\"").append(esc(s[1])).append("\"/>\n");
			}
		}
		for (String section : new String[] { "P", "INPUT" }) {
			for (String[] s : top) {
				if (!s[0].equals(section)) {
					continue;
				}
				for (String[] f : segments(s[1])) {
					if (f[0].equals("File")) {
						xml.append("  <File Path=\"").append(esc(f[1])).append("\"/>\n");
					} else {
						String type = NUMBER.matcher(f[1]).matches() ? "N" : "A";
						xml.append("  <Field Name=\"").append(esc(f[0])).append("\" Type=\"").append(type)
								.append("\">").append(esc(f[1])).append("</Field>\n");
					}
				}
			}
		}
		return xml.append("</UITelbetix>\n").toString();
	}

	/** Divide "A(x) B(y(z))" in coppie {nome, contenuto}, con parentesi bilanciate. */
	static List<String[]> segments(String text) {
		List<String[]> out = new ArrayList<>();
		int i = 0, n = text.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			int open = text.indexOf('(', i);
			if (i >= n || open < 0) {
				break;
			}
			int depth = 0, j = open;
			for (; j < n; j++) {
				char c = text.charAt(j);
				if (c == '(') {
					depth++;
				} else if (c == ')' && --depth == 0) {
					break;
				}
			}
			out.add(new String[] { text.substring(i, open).trim(), text.substring(open + 1, Math.min(j, n)) });
			i = j + 1;
		}
		return out;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// --- utilita' HTTP ------------------------------------------------------

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange ex) {
		return parse(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> map = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return map;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type.contains("charset") ? type : type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
