/*
 * Serves an optional HTTP dashboard on the JDK's built-in server. start does nothing when
 * disabled; otherwise it binds the configured host and port, registers a JSON status endpoint and
 * an HTML page, and handles all requests on one daemon thread. Each handler first checks a
 * configured token sent as a header or query parameter. The page's script polls the status
 * endpoint every five seconds with the token from its own URL and renders the counts as cards.
 * stop may run without a prior start because both server fields are null-checked.
 */
package com.nortanix.comparator.web;

import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional, single-threaded HTTP dashboard. Serves a small read-only HTML
 * page and a JSON endpoint for live match status.
 */
public final class WebDashboardService {
    private final JavaPlugin plugin;
    private final ComparatorConfig config;
    private final ComparatorApi api;
    /**
     * Both stay null until start gets past the enabled check, and stop resets them to null.
     */
    private HttpServer server;
    private ExecutorService executor;

    public WebDashboardService(JavaPlugin plugin, ComparatorConfig config, ComparatorApi api) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
    }

    /**
     * A bind failure is logged as a warning rather than thrown, so the plugin keeps running
     * without the dashboard.
     */
    public void start() {
        if (!config.webEnabled()) {
            return;
        }
        try {
            // A backlog of 0 makes the server use the system default queue length.
            server = HttpServer.create(new InetSocketAddress(config.webHost(), config.webPort()), 0);
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Comparator-Web");
                // As a daemon, this thread alone never keeps the JVM alive.
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            // The server picks the context with the longest matching path prefix. So /api/status
            // wins over / whatever the registration order, and / catches every other path.
            server.createContext("/api/status", this::handleStatus);
            server.createContext("/", this::handleRoot);
            server.start();
            plugin.getLogger().info("Comparator web dashboard listening on http://" + config.webHost() + ":" + config.webPort() + "/ (token required).");
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to start Comparator web dashboard.", exception);
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 stops without waiting for exchanges in progress; shutdownNow then
            // interrupts the worker thread.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Returns true when the configured token is null or blank. Otherwise the exact token must
     * arrive in the X-Comparator-Token header or as a token query parameter.
     */
    private boolean authorized(HttpExchange exchange) {
        String expected = config.webToken();
        if (expected == null || expected.isBlank()) {
            return true;
        }
        // Accept token via header or ?token= query param.
        String header = exchange.getRequestHeaders().getFirst("X-Comparator-Token");
        if (expected.equals(header)) {
            return true;
        }
        // getQuery returns the decoded query, so a token the page encoded with encodeURIComponent
        // is compared in its plain form.
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // For ?a=1&token=abc with expected abc, the pair token=abc splits at index 5 into
                // name token and value abc, and matches. eq > 0 skips nameless pairs such as =abc.
                if (eq > 0 && pair.substring(0, eq).equals("token") && expected.equals(pair.substring(eq + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            // The 401 bodies match each endpoint's content type, so the page's fetch sees a non-ok
            // status and shows its unauthorized message.
            respond(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        respond(exchange, 200, "application/json; charset=utf-8", statusJson());
    }

    private void handleRoot(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            respond(exchange, 401, "text/html; charset=utf-8", "<h1>401 Unauthorized</h1><p>Append ?token=YOUR_TOKEN.</p>");
            return;
        }
        respond(exchange, 200, "text/html; charset=utf-8", html());
    }

    private String statusJson() {
        // LinkedHashMap keeps the keys in insertion order in the JSON. activeEvent and eventStatus
        // hold null when no event is active, and the page shows those as a placeholder.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("platform", "Comparator");
        root.put("state", api.gameStates().currentState().name());
        root.put("activeEvent", api.events().activeEvent().map(event -> event.displayName()).orElse(null));
        root.put("eventStatus", api.events().activeEvent().map(event -> event.status().name()).orElse(null));
        root.put("alive", api.competitors().aliveCount());
        root.put("teams", api.teams().teams().size());
        root.put("zones", api.zones().zones().size());
        root.put("eliminations", api.eliminations().records().size());
        root.put("events", api.events().events().size());
        root.put("tournaments", api.tournaments().tournaments().size());
        // The page renders only some keys; platform, events and persistence have no card.
        root.put("persistence", api.database().enabled());
        root.put("pendingWrites", api.database().pendingWrites());
        return Json.object(root);
    }

    /**
     * The doubled backslash in the text block leaves one backslash in the emitted script, so the
     * browser resolves that escape. Each value is turned into numeric HTML entities before it goes
     * into innerHTML, while labels come from the fixed cards table.
     */
    private String html() {
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <title>Comparator</title>
                  <style>
                    :root { color-scheme: dark; }
                    body { margin:0; background:#0d1117; color:#e6edf3; font-family:-apple-system,Segoe UI,Roboto,Helvetica,Arial,sans-serif; }
                    header { padding:24px 32px; border-bottom:1px solid #21262d; }
                    h1 { margin:0; font-size:18px; letter-spacing:2px; color:#39c5cf; font-weight:600; }
                    .sub { color:#7d8590; font-size:12px; margin-top:4px; }
                    .grid { display:grid; grid-template-columns:repeat(auto-fill,minmax(190px,1fr)); gap:14px; padding:28px 32px; }
                    .card { background:#161b22; border:1px solid #21262d; border-radius:10px; padding:16px 18px; }
                    .k { color:#7d8590; font-size:11px; text-transform:uppercase; letter-spacing:1px; }
                    .v { font-size:24px; font-weight:600; margin-top:6px; }
                    .v.accent { color:#39c5cf; }
                    footer { color:#484f58; font-size:11px; padding:0 32px 28px; }
                  </style>
                </head>
                <body>
                  <header><h1>COMPARATOR</h1><div class="sub" id="sub">Live event dashboard</div></header>
                  <div class="grid" id="grid"></div>
                  <footer>Auto-refreshing every 5s &middot; read-only</footer>
                  <script>
                    const token = new URLSearchParams(location.search).get('token') || '';
                    const cards = [
                      ['state','State',true],['activeEvent','Active Event',false],['eventStatus','Event Status',false],
                      ['alive','Players Alive',false],['teams','Teams',false],['zones','Zones',false],
                      ['eliminations','Eliminations',false],['tournaments','Tournaments',false],['pendingWrites','DB Queue',false]
                    ];
                    async function refresh() {
                      try {
                        const r = await fetch('/api/status?token=' + encodeURIComponent(token));
                        if (!r.ok) { document.getElementById('sub').textContent = 'Unauthorized — check ?token='; return; }
                        const d = await r.json();
                        document.getElementById('sub').textContent = 'Live event dashboard';
                        document.getElementById('grid').innerHTML = cards.map(([key,label,accent]) => {
                          const raw = (d[key] === null || d[key] === undefined) ? '\\u2014' : d[key];
                          const val = String(raw).replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');
                          return '<div class="card"><div class="k">'+label+'</div><div class="v'+(accent?' accent':'')+'">'+val+'</div></div>';
                        }).join('');
                      } catch (e) { document.getElementById('sub').textContent = 'Connection lost'; }
                    }
                    refresh(); setInterval(refresh, 5000);
                  </script>
                </body>
                </html>
                """;
    }

    private void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // The length comes from the UTF-8 bytes, not the string, because sendResponseHeaders needs
        // the exact byte count. For example, a two-byte character adds two.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders, which sends them. Closing the body
        // stream through try-with-resources then completes the exchange.
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
