package com.zalrotix.dataUpdate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the data server (https://data.example:4431), which can't be had: an HTTPS server
 * on 127.0.0.1 with a key made at run time (keytool, into a temp file). It holds map and
 * fingerprint files put by the caller, answers POST /api/maprevision and /api/fingerprintrevision
 * (form params MapCode and Version) with {ErrCode, ErrMsg, MapCode, Version, Url, FileSize}
 * (ErrCode 0 for a held file, whatever Version was sent; ErrCode 3 for a map it doesn't hold) and
 * serves each file by GET at its Url with its Content-Length. Versions are held as the app's int
 * version (3 is what the app posts as "0.03"); the answer's Version is that int / 100.0.
 * Starting it points DataUpdateConfig.mapUrl and fingerprintUrl at it; close() points them back.
 */
public class DataServerStandIn implements AutoCloseable {
    public static final String MAP = "map";
    public static final String FINGERPRINT = "fingerprint";

    private static SSLContext sslContext;
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final String oldMapUrl = DataUpdateConfig.mapUrl;
    private final String oldFingerprintUrl = DataUpdateConfig.fingerprintUrl;

    public DataServerStandIn() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/", this::answer);
        server.createContext("/files/", this::serve);
        server.start();
        DataUpdateConfig.mapUrl = base() + "/api/" + MAP + "revision";
        DataUpdateConfig.fingerprintUrl = base() + "/api/" + FINGERPRINT + "revision";
    }

    /** Holds bytes as mapCode's file of kind (MAP or FINGERPRINT) at version (the app's int). */
    public void put(String mapCode, String kind, int version, byte[] bytes) {
        put(mapCode, kind, version, bytes, bytes.length);
    }

    /** As put, but the answer announces fileSize as its FileSize, right or not. */
    public void put(String mapCode, String kind, int version, byte[] bytes, int fileSize) {
        files.put(kind + "/" + mapCode, new Object[]{version, bytes, fileSize});
    }

    public String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        DataUpdateConfig.mapUrl = oldMapUrl;
        DataUpdateConfig.fingerprintUrl = oldFingerprintUrl;
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String kind = path.equals("/api/" + MAP + "revision") ? MAP
                : path.equals("/api/" + FINGERPRINT + "revision") ? FINGERPRINT : null;
        if (kind == null || !ex.getRequestMethod().equals("POST")) {
            send(ex, 404, new byte[0]);
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String mapCode = form.get("MapCode");
        Object[] file = files.get(kind + "/" + mapCode);
        String json = file == null
                ? "{\"ErrCode\":3,\"ErrMsg\":\"no such map\",\"MapCode\":\"" + mapCode
                        + "\",\"Version\":0,\"Url\":null,\"FileSize\":0}"
                : "{\"ErrCode\":0,\"ErrMsg\":\"\",\"MapCode\":\"" + mapCode + "\",\"Version\":"
                        + ((Integer) file[0] / 100.0) + ",\"Url\":\"" + base() + "/files/" + kind + "/" + mapCode
                        + "\",\"FileSize\":" + file[2] + "}";
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange ex) throws IOException {
        Object[] file = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (file == null) send(ex, 404, new byte[0]);
        else send(ex, 200, (byte[]) file[1]);
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            File dir = Files.createTempDirectory("standin").toFile();
            File store = new File(dir, "key.p12");
            char[] pass = "standin".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            store.delete();
            dir.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            sslContext = context;
        }
        return sslContext;
    }
}
