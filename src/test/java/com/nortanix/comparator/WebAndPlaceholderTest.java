package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class WebAndPlaceholderTest extends StandInTest {
    HttpResponse<String> get(String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:28187" + path));
        if (token != null) {
            request.header("X-Comparator-Token", token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void webDashboardServesEscapedStatusAndPageOnlyWithTheToken() throws Exception {
        // enable is given the port line and its replacement, 28187, which is the port get() calls.
        enable("port: 8087", "port: 28187");
        run("join Alice", "comparator event create q Say \"hi\" \\o/", "comparator event start q", "comparator team create red");
        HttpResponse<String> status = get("/api/status", "change-me");
        assertEquals(200, status.statusCode());
        // The event name Say "hi" \o/ must reach the JSON with its quotes escaped and its
        // backslash doubled. The events count of 2 is main plus q.
        assertTrue(status.body().startsWith("{\"platform\":\"Comparator\",\"state\":\"IN_GAME\",\"activeEvent\":\"Say \\\"hi\\\" \\\\o/\","
                + "\"eventStatus\":\"RUNNING\",\"alive\":1,\"teams\":1,\"zones\":0,\"eliminations\":0,\"events\":2,\"tournaments\":0,"), status.body());
        HttpResponse<String> page = get("/?a=1&token=change-me", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>Comparator</title>") && page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertEquals(401, get("/api/status", null).statusCode());
        // A wrong token is refused whether it comes in the header or the query, and the body of
        // the 401 is the error JSON.
        assertEquals("{\"error\":\"unauthorized\"}", get("/api/status?token=wrong", "wrong").body());
        // A prefix of the right token is refused, so the whole value must match.
        assertEquals(401, get("/?token=change-m", null).statusCode());
    }

    @Test
    void placeholdersResolveServerAndPlayerValues() throws Exception {
        enable();
        String keys = "%comparator_state%|%comparator_event%|%comparator_alive%|%comparator_teams%|%comparator_zones%|%comparator_hearts%"
                + "|%comparator_hearts_banked%|%comparator_kills%|%comparator_deaths%|%comparator_team%|%comparator_nope%";
        // Only the last output line, the papi result, is compared. An unknown key is left exactly
        // as written.
        assertEquals("IN_LOBBY|Main Event|2|0|0|10|0|0|0|None|%comparator_nope%", run("join Alice", "join Bob", "op Alice", "papi Alice " + keys).lines().reduce((a, b) -> b).orElseThrow());
        run("comparator event start main", "comparator team create red Red Team", "comparator team assign Alice red",
                "comparator hearts set Alice 12", "as Alice comparator hearts bank 2.5", "attack Alice Bob 100",
                "move Alice 50 -60 50", "as Alice comparator zone create z1 safe_zone 5");
        // Alice's 12 hearts minus the 2.5 banked leaves 9.5, and killing Bob raises it to 10.5.
        // Bob drops from 10 to 9 hearts, and the alive count falls to 1.
        assertEquals("IN_GAME|Main Event|1|1|1|10.5|2.5|1|0|Red Team|%comparator_nope%", run("papi Alice " + keys));
        assertEquals("9|0|1|None", run("papi Bob %comparator_hearts%|%comparator_kills%|%comparator_deaths%|%comparator_team%"));
    }
}
