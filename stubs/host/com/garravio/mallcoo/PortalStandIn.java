package com.garravio.mallcoo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the mall wifi portal, the sign-in service that isn't rebuilt here: the gateway
 * that answers http://www.baidu.com?isAppClient=1 with its frame page, and the portal at
 * api.portal.example (ifOnline, check, code, bindOnline, appOffLine). It is a small HTTP server on
 * 127.0.0.1 and sets the JVM's proxy settings to point at itself, so the app's URLs stay as they
 * are; it routes by the absolute URI a proxied request carries. Everything is answered from its
 * own state: the MAC it gave each device (by the address it comes from), the devices online, and
 * the codes it "sent by SMS" (readable in sms).
 */
public class PortalStandIn {
	private static final String PORTAL = "http://api.portal.example/portal86/iAuth/mvc/portal/";
	private static final InetAddress HERE = InetAddress.getLoopbackAddress();
	/** 设备的地址 -> 给它的 MAC */
	private final Map<String, String> macs = new ConcurrentHashMap<>();
	/** 在线 (已绑定) 设备的 MAC */
	public final Set<String> online = ConcurrentHashMap.newKeySet();
	/** 手机号 -> 发出的验证码 (短信) */
	public final Map<String, String> sms = new ConcurrentHashMap<>();
	/** 这些接口只回答 msg, 不带 result */
	public final Set<String> withoutResult = ConcurrentHashMap.newKeySet();
	private final String marketId;
	private final Random random = new Random();
	private final HttpServer server;
	private final ServerSocket front;

	public PortalStandIn(String marketId) throws IOException {
		this.marketId = marketId;
		server = HttpServer.create(new InetSocketAddress(HERE, 0), 0);
		server.createContext("/", this::answer);
		server.start();
		front = new ServerSocket(0, 50, HERE);
		daemon(() -> {
			while (!front.isClosed()) {
				try {
					Socket in = front.accept();
					daemon(() -> relay(in));
				} catch (IOException e) {
					// 关了
				}
			}
		});
		System.setProperty("http.proxyHost", HERE.getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(front.getLocalPort()));
		System.clearProperty("http.nonProxyHosts");
	}

	public void stop() throws IOException {
		front.close();
		server.stop(0);
	}

	/** the MAC the gateway has for the device at this address (given on first sight) */
	public String mac(String ip) {
		return macs.computeIfAbsent(ip, k -> String.format("a4:5e:60:%02x:%02x:%02x",
				random.nextInt(256), random.nextInt(256), random.nextInt(256)));
	}

	// JDK 的 HttpServer 不认路径为空的绝对 URI (http://www.baidu.com?isAppClient=1, 路径即 "/"): 补上 "/" 再转过去
	private void relay(Socket in) {
		try (Socket client = in; Socket out = new Socket(HERE, server.getAddress().getPort())) {
			InputStream from = client.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int b; (b = from.read()) != -1 && b != '\n'; ) {
				line.append((char) b);
			}
			String fixed = line.toString().replaceFirst("^(\\S+ http://[^/?\\s]+)\\?", "$1/?") + "\n";
			out.getOutputStream().write(fixed.getBytes(StandardCharsets.ISO_8859_1));
			daemon(() -> {
				try {
					from.transferTo(out.getOutputStream());
				} catch (IOException e) {
					// 连接断了
				}
			});
			out.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// 连接断了
		}
	}

	private void answer(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		Map<String, String> p = params(uri.getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		String path = uri.getPath() == null ? "" : uri.getPath();
		String body = null;
		if ("www.baidu.com".equals(uri.getHost()) && "1".equals(p.get("isAppClient"))) {
			body = "<html><body><iframe src=\"" + PORTAL + "check?marketId=" + marketId + "&endUserMac=" + mac(ip)
					+ "&userurl=www.baidu.com&userip=" + ip + "\"></iframe></body></html>";
		} else if ("api.portal.example".equals(uri.getHost()) && path.startsWith(URI.create(PORTAL).getPath())) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			body = portal(name, p, ip);
			if (withoutResult.contains(name)) {
				body = body.replaceFirst(",\"result\":.*", "}");
			}
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body != null && body.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private String portal(String name, Map<String, String> p, String ip) {
		String mac = "ifOnline".equals(name) ? mac(ip) : p.getOrDefault("endUserMac", "");
		if (!marketId.equals(p.get("marketId"))) {
			return json(2, "errorInfo", "Unknown market: " + p.get("marketId"));
		} else if (!macs.containsValue(mac)) {
			return json(2, "errorInfo", "Unknown device: " + mac);
		}
		switch (name) {
		case "ifOnline":
			return json(online.contains(mac) ? 3 : 0, "marketId", marketId, "endUserMac", mac, "userurl", "www.baidu.com",
					"userip", p.getOrDefault("userip", ip));
		case "check":
			return json(online.contains(mac) ? 1 : 0, "marketId", marketId, "endUserMac", mac,
					"userurl", p.getOrDefault("userurl", ""), "userip", p.getOrDefault("userip", ip));
		case "code":
			sms.put(p.getOrDefault("phone", ""), String.format("%06d", random.nextInt(1000000)));
			return json(1);
		case "bindOnline":
			String code = sms.get(p.getOrDefault("phone", ""));
			if (code == null || !code.equals(p.get("code"))) {
				return json(0, "errorInfo", "Wrong verification code");
			}
			sms.remove(p.get("phone"));
			online.add(mac);
			return json(1);
		case "appOffLine":
			online.remove(mac);
			return json(1);
		default:
			return null;
		}
	}

	private static String json(int msg, String... result) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < result.length; i += 2) {
			r.append(i == 0 ? "" : ",").append(JSONObject.quote(result[i])).append(':').append(JSONObject.quote(result[i + 1]));
		}
		return "{\"msg\":" + msg + (result.length == 0 ? "" : ",\"result\":{" + r + "}") + "}";
	}

	private static Map<String, String> params(String form) {
		Map<String, String> p = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty()) {
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void daemon(Runnable run) {
		Thread t = new Thread(run, "portal-stand-in");
		t.setDaemon(true);
		t.start();
	}
}
