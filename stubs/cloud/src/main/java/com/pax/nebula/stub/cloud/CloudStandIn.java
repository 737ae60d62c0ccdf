/*
 * Stand-in for the cloud binding service, a sign-in service that is not here. For development and
 * tests only: it is not that service and holds none of its data. It answers the three HTTPS calls
 * the web service makes (login, access-applying, refresh-token) on 127.0.0.1 with a self-signed
 * certificate it makes with keytool, and hands out the address of a local MQTT broker.
 */
package com.pax.nebula.stub.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The cloud stand-in. Start it from the command line with {@link #main(String[])}, or in-process
 * with {@link #start(String[])} and end it with {@link #stop()}.
 *
 * <p>Options (all optional): {@code --port 443}, {@code --code 68728}, {@code --eid 9100088},
 * {@code --sn 1850151137}, {@code --broker mqtt://127.0.0.1:1883}, {@code --client-id},
 * {@code --username}, {@code --password}, {@code --dir ./cloud-stub},
 * {@code --store-password cloudstub}, {@code --expires-in 7200}.
 *
 * <p>In {@code --dir} it keeps {@code cloud-key.jks} (the server's key and self-signed certificate
 * for {@value #HOST_NAME}), {@code cloud-trust.jks} (a trust store with that certificate),
 * {@code cloud.pem} (the certificate, for {@code curl --cacert}) and {@code hosts} (a file for
 * {@code -Djdk.net.hosts.file} mapping {@value #HOST_NAME} and localhost to 127.0.0.1). Files
 * already there are reused.
 */
public class CloudStandIn {

    /** The host name the web service calls the cloud by. */
    public static final String HOST_NAME = "ap.cloud-gateway.example";
    public static final String LOGIN_PATH = "/nebula-acs/api/v1/webservice-login";
    public static final String ACCESS_PATH = "/nebula-acs/api/v1/webservice-access-applying";
    public static final String REFRESH_PATH = "/nebula-acs/api/v1/webservice-refresh-token";

    public static final String KEY_STORE = "cloud-key.jks";
    public static final String TRUST_STORE = "cloud-trust.jks";
    public static final String CERT_PEM = "cloud.pem";
    public static final String HOSTS_FILE = "hosts";

    private static final String ALIAS = "cloud-stand-in";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> options;
    private final Path dir;
    private final String storePassword;

    /** Tokens issued and still valid, each mapped to its session. */
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();

    private HttpsServer server;
    private ExecutorService executor;

    /** One login: the eid and the current pair of tokens. */
    private static final class Session {
        private final String eid;
        private String accessToken;
        private String refreshToken;

        private Session(String eid) {
            this.eid = eid;
        }
    }

    private CloudStandIn(Map<String, String> options) {
        this.options = options;
        this.dir = Paths.get(options.get("dir")).toAbsolutePath().normalize();
        this.storePassword = options.get("store-password");
    }

    /**
     * Starts the stand-in and prints its settings and the JVM flags for the web service. It runs
     * until the process ends.
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn standIn;
        try {
            standIn = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.printSettings();
    }

    /**
     * Makes or reuses the key material in {@code --dir} and starts serving.
     *
     * @param args the command line options, as for {@link #main(String[])}
     * @return the running stand-in; call {@link #stop()} to end it
     */
    public static CloudStandIn start(String[] args) throws IOException, GeneralSecurityException, InterruptedException {
        CloudStandIn standIn = new CloudStandIn(parseOptions(args));
        standIn.prepareFiles();
        standIn.serve();
        return standIn;
    }

    /**
     * Stops serving. Issued tokens are forgotten with the object.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The port actually listened on (useful with {@code --port 0}). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public Path getTrustStore() {
        return dir.resolve(TRUST_STORE);
    }

    public Path getHostsFile() {
        return dir.resolve(HOSTS_FILE);
    }

    public Path getCertPem() {
        return dir.resolve(CERT_PEM);
    }

    public String getCode() {
        return options.get("code");
    }

    public String getEid() {
        return options.get("eid");
    }

    public String getSn() {
        return options.get("sn");
    }

    public String getBroker() {
        return options.get("broker");
    }

    public String getClientId() {
        return options.get("client-id");
    }

    public String getUsername() {
        return options.get("username");
    }

    public String getPassword() {
        return options.get("password");
    }

    /**
     * The JVM flags that make the web service reach this stand-in by {@value #HOST_NAME} and trust
     * its certificate.
     */
    public List<String> serviceJvmFlags() {
        List<String> flags = new ArrayList<>();
        flags.add("-Djdk.net.hosts.file=" + getHostsFile());
        flags.add("-Djavax.net.ssl.trustStore=" + getTrustStore());
        flags.add("-Djavax.net.ssl.trustStorePassword=" + storePassword);
        return flags;
    }

    private void printSettings() {
        System.out.println("cloud stand-in listening on https://127.0.0.1:" + getPort()
                + " as " + HOST_NAME);
        System.out.println("  accepts code=" + getCode() + " eid=" + getEid() + ", answers sn=" + getSn());
        System.out.println("  hands out host=" + getBroker() + " clientId=" + getClientId()
                + " username=" + getUsername() + " password=" + getPassword());
        System.out.println("  files in " + dir);
        System.out.println("  web service JVM flags: " + String.join(" ", serviceJvmFlags()));
    }

    private static Map<String, String> parseOptions(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("port", "443");
        options.put("code", "68728");
        options.put("eid", "9100088");
        options.put("sn", "1850151137");
        options.put("broker", "mqtt://127.0.0.1:1883");
        options.put("client-id", "ecr-stand-in-0001");
        options.put("username", "9000016");
        options.put("password", "stand-in-password");
        options.put("dir", "cloud-stub");
        options.put("store-password", "cloudstub");
        options.put("expires-in", "7200");
        for (int i = 0; i < args.length; i++) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : null;
            if (name == null || !options.containsKey(name) || i + 1 >= args.length) {
                throw new IllegalArgumentException("Bad option '" + args[i] + "'. Options, each with a value: --"
                        + String.join(" --", options.keySet()));
            }
            options.put(name, args[++i]);
        }
        return options;
    }

    /**
     * Makes with keytool whatever is missing of the key store, the certificate, the trust store and
     * the hosts file. A new key store drops the old certificate and trust store, which no longer
     * match it.
     */
    private void prepareFiles() throws IOException, InterruptedException {
        Files.createDirectories(dir);
        Path keyStore = dir.resolve(KEY_STORE);
        Path pem = getCertPem();
        Path trustStore = getTrustStore();
        if (!Files.exists(keyStore)) {
            Files.deleteIfExists(pem);
            Files.deleteIfExists(trustStore);
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST_NAME, "-ext", "SAN=dns:" + HOST_NAME,
                    "-storetype", "JKS", "-keystore", keyStore.toString(),
                    "-storepass", storePassword, "-keypass", storePassword);
        }
        if (!Files.exists(pem)) {
            Files.deleteIfExists(trustStore);
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.toString(),
                    "-storepass", storePassword, "-file", pem.toString());
        }
        if (!Files.exists(trustStore)) {
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", pem.toString(),
                    "-storetype", "JKS", "-keystore", trustStore.toString(), "-storepass", storePassword);
        }
        Path hosts = getHostsFile();
        if (!Files.exists(hosts)) {
            Files.write(hosts, ("127.0.0.1 " + HOST_NAME + " localhost\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Runs keytool from this JVM's JDK and waits for it. */
    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroy();
            throw new IOException("keytool " + args[0] + " failed: " + output.trim());
        }
    }

    private void serve() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(dir.resolve(KEY_STORE))) {
            keyStore.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}),
                Integer.parseInt(options.get("port")));
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    /** Routes a request by its exact path; only POST with a JSON object body is served. */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!LOGIN_PATH.equals(path) && !ACCESS_PATH.equals(path) && !REFRESH_PATH.equals(path)) {
                reply(exchange, 404, error("404", "Not found"));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, error("405", "Method not allowed"));
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body;
            try {
                body = JsonParser.parseString(text).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                log(path, text, "invalid JSON");
                reply(exchange, 400, error("400", "Invalid request body"));
                return;
            }
            JsonObject answer;
            if (LOGIN_PATH.equals(path)) {
                answer = login(body);
            } else if (ACCESS_PATH.equals(path)) {
                answer = accessApplying(body);
            } else {
                answer = refreshToken(body);
            }
            String errorCode = answer.get("errorCode").getAsString();
            log(path, text, errorCode.isEmpty() ? "ok" : errorCode + " " + answer.get("errorMessage").getAsString());
            reply(exchange, errorCode.isEmpty() ? 200 : Integer.parseInt(errorCode), answer);
        }
    }

    /** Accepts the code and eid it was started with and opens a session with new tokens. */
    private JsonObject login(JsonObject body) {
        String code = string(body, "code");
        String eid = string(body, "eid");
        if (code == null || eid == null) {
            return error("400", "code and eid are required");
        }
        if (!code.equals(getCode()) || !eid.equals(getEid())) {
            return error("400", "Invalid binding code or EID");
        }
        Session session = new Session(eid);
        synchronized (this) {
            issueTokens(session);
        }
        return tokens(session);
    }

    /** For an access token it issued, answers the broker address and the MQTT credentials. */
    private JsonObject accessApplying(JsonObject body) {
        String token = string(body, "accessToken");
        Session session;
        synchronized (this) {
            session = token == null ? null : byAccessToken.get(token);
        }
        if (session == null) {
            return error("401", "Invalid access token");
        }
        if (!session.eid.equals(string(body, "eid"))) {
            return error("400", "EID does not match the token");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("host", getBroker());
        answer.addProperty("clientId", getClientId());
        answer.addProperty("username", getUsername());
        answer.addProperty("password", getPassword());
        answer.addProperty("errorCode", "");
        return answer;
    }

    /** Replaces the tokens of the session a refresh token belongs to; the old ones stop working. */
    private JsonObject refreshToken(JsonObject body) {
        String token = string(body, "refreshToken");
        Session session;
        synchronized (this) {
            session = token == null ? null : byRefreshToken.get(token);
            if (session != null && session.eid.equals(string(body, "eid"))) {
                issueTokens(session);
                return tokens(session);
            }
        }
        if (session == null) {
            return error("401", "Token expired");
        }
        return error("400", "EID does not match the token");
    }

    /** Gives the session a new pair of random tokens and forgets its old pair. Call with the lock held. */
    private void issueTokens(Session session) {
        if (session.accessToken != null) {
            byAccessToken.remove(session.accessToken);
            byRefreshToken.remove(session.refreshToken);
        }
        session.accessToken = randomToken();
        session.refreshToken = randomToken();
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
    }

    private JsonObject tokens(Session session) {
        JsonObject answer = new JsonObject();
        answer.addProperty("sn", getSn());
        answer.addProperty("accessToken", session.accessToken);
        answer.addProperty("refreshToken", session.refreshToken);
        answer.addProperty("expiresIn", Long.parseLong(options.get("expires-in")));
        answer.addProperty("errorCode", "");
        return answer;
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("errorMessage", message);
        return answer;
    }

    /** Returns a string member, or null when it is missing, not a string or empty. */
    private static String string(JsonObject body, String name) {
        if (!body.has(name) || !body.get(name).isJsonPrimitive()) {
            return null;
        }
        String value = body.get(name).getAsString();
        return value.isEmpty() ? null : value;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String path, String request, String result) {
        System.out.println("cloud stand-in: " + path.substring(path.lastIndexOf('/') + 1) + " "
                + request.replaceAll("\\s+", " ") + " -> " + result);
    }
}
