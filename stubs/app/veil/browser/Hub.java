/*
 * Stand-in for the hub server, which can't be had here. HTTPS on localhost with a self-signed
 * certificate that the JDK's keytool makes at start; it prints its URL and the certificate's
 * SHA-256, which HubClient pins. Accounts (register with the invite key it is given, login, bearer
 * tokens, logout), a per-account store under /v1/sync/, and the hub's error codes.
 * By hand: java -cp <android-all jar, for org.json> stubs/app/veil/browser/Hub.java [port] [invite]
 */
package app.veil.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class Hub {
  static final int MAX_FAILURES = 5;

  public final String url;
  public final String fingerprint;
  private final HttpsServer server;
  private final String invite;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> passwords = new ConcurrentHashMap<>();
  private final Map<String, Integer> failures = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, Map<String, byte[]>> store = new ConcurrentHashMap<>();

  public Hub(int port, String invite) throws Exception {
    this.invite = invite;
    String pass = randomHex(12);
    Path keys = Files.createTempDirectory("hub").resolve("hub.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "hub", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
        "-validity", "365", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", pass, "-keypass", pass)
        .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys.toFile())) { keyStore.load(in, pass.toCharArray()); }
    fingerprint = HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("hub").getEncoded()));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, pass.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
    url = "https://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
    byte[] body = x.getRequestBody().readAllBytes();
    try {
      if (method.equals("POST") && path.equals("/v1/auth/register")) {
        JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String login = j.getString("login");
        if (!invite.equals(j.optString("invite"))) send(x, 403, error("bad invite"));
        else if (passwords.putIfAbsent(login, j.getString("password")) != null) send(x, 409, error("login taken"));
        else send(x, 200, session(login));
      } else if (method.equals("POST") && path.equals("/v1/auth/login")) {
        JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String login = j.getString("login");
        if (failures.getOrDefault(login, 0) >= MAX_FAILURES) send(x, 429, error("too many attempts"));
        else if (!j.getString("password").equals(passwords.get(login))) {
          failures.merge(login, 1, Integer::sum);
          send(x, 401, error("wrong login or password"));
        } else { failures.remove(login); send(x, 200, session(login)); }
      } else {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String login = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (login == null) send(x, 401, error("no session"));
        else if (method.equals("POST") && path.equals("/v1/logout")) {
          tokens.remove(auth.substring(7));
          send(x, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/v1/sync/")) sync(x, method, store.computeIfAbsent(login, k -> new ConcurrentHashMap<>()), path, body);
        else send(x, 404, error("not found"));
      }
    } catch (JSONException e) {
      send(x, 400, error("bad request"));
    }
  }

  private void sync(HttpExchange x, String method, Map<String, byte[]> mine, String path, byte[] body) throws IOException {
    byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
    switch (method) {
      case "PUT", "POST" -> { mine.put(path, body); send(x, 200, ok); }
      case "GET" -> { byte[] kept = mine.get(path); if (kept == null) send(x, 404, error("not found")); else send(x, 200, kept); }
      case "DELETE" -> { if (mine.remove(path) == null) send(x, 404, error("not found")); else send(x, 200, ok); }
      default -> send(x, 405, error("method not allowed"));
    }
  }

  private byte[] session(String login) {
    String token = randomHex(24);
    tokens.put(token, login);
    return ("{\"token\":\"" + token + "\",\"email\":" + JSONObject.quote(login + "@localhost") + "}").getBytes(StandardCharsets.UTF_8);
  }

  private String randomHex(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  private static byte[] error(String text) {
    return ("{\"error\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange x, int code, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    x.getResponseBody().write(body);
    x.close();
  }

  public static void main(String[] args) throws Exception {
    Hub hub = new Hub(args.length > 0 ? Integer.parseInt(args[0]) : 9443, args.length > 1 ? args[1] : "invite");
    System.out.println(hub.url);
    System.out.println(hub.fingerprint);
  }
}
