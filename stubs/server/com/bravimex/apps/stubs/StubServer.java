// Stand-in for the market, accounts and score servers that the library calls by fixed https
// addresses, none of which can be reached here. One HTTPS server on 127.0.0.1:443 answers all four
// from the data files in stubs/server/data and keeps what it is sent in memory. The JVM finds it
// through stubs/server/hosts (-Djdk.net.hosts.file) and trusts its certificate, made by the build
// as target/stub-server.p12 (-Djavax.net.ssl.trustStore); the pom's surefire argLine sets both.
package com.bravimex.apps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    private static StubServer running;

    /** Every request's parameters, query and form body together, with its path under "path". */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    // Each score is {game, mode, score, name, day}; each account achievement is {game, id, name}.
    private final List<String[]> scores = new ArrayList<>();
    private final List<String[]> accountAchievements = new ArrayList<>();
    private HttpsServer server;

    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);

            StubServer stub = new StubServer();
            stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            stub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            running = stub;
        }
        return running;
    }

    /** Takes the servers off the network, as when they can't be reached; start() brings new ones. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> in = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), in);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), in);
        String path = exchange.getRequestURI().getPath();
        in.put("path", path);
        requests.add(in);

        String reply;
        try {
            switch (path) {
                case "/app_resources/get-category.php":
                    reply = category(in.get("cat"));
                    break;
                case "/api.php":
                    reply = signIn(in.get("r"), in.get("x"));
                    break;
                case "/highscores/app_resource.php":
                    reply = scores(in);
                    break;
                case "/app_resources/title-newsfeed.php":
                    reply = data("newsfeed.txt").trim();
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Each reply is one line: the library reads only the first.
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            into.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server/data", name)), StandardCharsets.UTF_8);
    }

    /** The apps of a category, or without one every app, the most recently updated first. */
    private static String category(String cat) throws Exception {
        JSONArray apps = new JSONArray(data("apps.json"));
        List<JSONObject> chosen = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (cat == null || cat.equals(app.getString("category"))) {
                chosen.add(app);
            }
        }
        if (cat == null) {
            chosen.sort((a, b) -> b.optString("updated").compareTo(a.optString("updated")));
        }
        return new JSONArray(chosen).toString();
    }

    /** Checks the base64 username and password against users.txt. */
    private static String signIn(String encodedUsername, String encodedPassword) throws Exception {
        JSONObject result = new JSONObject();
        try {
            String given = new String(Base64.getDecoder().decode(encodedUsername), StandardCharsets.UTF_8) + ":"
                    + new String(Base64.getDecoder().decode(encodedPassword), StandardCharsets.UTF_8);
            if (data("users.txt").lines().anyMatch(given::equals)) {
                return result.put("success", true).put("sida", UUID.randomUUID().toString()).put("sidb", UUID.randomUUID().toString()).toString();
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            // Missing or malformed credentials are refused like wrong ones.
        }
        return result.put("success", false).put("reason", "Wrong username or password.").toString();
    }

    private synchronized String scores(Map<String, String> in) throws Exception {
        String game = in.get("g");
        String mode = in.get("m");
        String today = LocalDate.now().toString();
        switch (in.get("f")) {
            case "6":
            case "9":
                if (!in.get("s").matches("-?\\d+")) {
                    return "0";
                }
                scores.add(new String[]{game, mode, in.get("s"), in.get("n"), today});
                return "1";
            case "5":
                StringBuilder list = new StringBuilder();
                for (String[] score : best(game, mode, null)) {
                    list.append(list.length() > 0 ? "&" : "").append(score[3]).append(":").append(score[2]);
                }
                return list.toString();
            case "2":
                List<String[]> todays = best(game, mode, today);
                return todays.isEmpty() ? "none" : todays.get(0)[3] + "###" + todays.get(0)[2];
            case "3":
                return Integer.toString(best(game, null, null).size());
            case "10":
                accountAchievements.add(new String[]{game, in.get("t"), in.get("n")});
                return "1";
            case "8":
                return reference(game, "leaderboards");
            case "7":
                return reference(game, "achievements");
            default:
                return "0";
        }
    }

    /** The scores of a game, of one mode and one day where those are given, highest first. */
    private List<String[]> best(String game, String mode, String day) {
        List<String[]> found = new ArrayList<>();
        for (String[] score : scores) {
            if (score[0].equals(game) && (mode == null || score[1].equals(mode)) && (day == null || score[4].equals(day))) {
                found.add(score);
            }
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
        return found;
    }

    private static String reference(String game, String list) throws Exception {
        JSONObject games = new JSONObject(data("games.json"));
        return games.has(game) ? games.getJSONObject(game).getJSONArray(list).toString() : "[]";
    }

    public synchronized boolean hasAccountAchievement(String game, String id, String name) {
        for (String[] achievement : accountAchievements) {
            if (achievement[0].equals(game) && achievement[1].equals(id) && achievement[2].equals(name)) {
                return true;
            }
        }
        return false;
    }

}
