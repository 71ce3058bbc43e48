// Replacement server for the new_sonic app's backends, used by the tests and the start command:
// the sports feed api.sportsfeed.example/diwan/* (matches, highlights, actualities, standings,
// seasons, leagues) computed from stubs/data/sports.json. Standings and match reports are derived
// from the match results. (The feed's /channels_by_category is answered by Catalog.)
package stubs.server;

import static stubs.server.Data.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import stubs.server.ReplacementServer.Reply;
import stubs.server.ReplacementServer.Request;

/**
 * Loads the leagues, seasons, teams, matches, highlights and actualities lists from sports.json
 * once in the constructor, then registers handlers in the shared routes map under keys of the form
 * "host path". Each handler builds its answer from these lists. Matches are filtered by season,
 * league and team, where each filter matches an id or a name and ignores case; they are then
 * sorted newest first by their date string and paged. Actualities add one generated report for
 * each match. Standings rebuild a table for each league from the season of its latest match. Teams
 * are ranked by points (3 for a win, 1 for a draw), then goal difference, then goals scored, then
 * team name. The byKey lookups compare values as strings and give an empty map when nothing
 * matches.
 */
final class Sports {
    static final String D = "api.sportsfeed.example /diwan/", IMG = "https://cdn.example/static/img/", VIDEO = "https://cdn.example/stream/sports/";
    final List<Map<String, Object>> leagues, seasons, teams, matches, highlights, actualities;

    Sports() throws IOException {
        Map<String, Object> d = load("sports.json");
        leagues = maps(d.get("leagues"));
        seasons = maps(d.get("seasons"));
        teams = maps(d.get("teams"));
        matches = maps(d.get("matches"));
        highlights = maps(d.get("highlights"));
        actualities = maps(d.get("actualities"));
    }

    void routes(Map<String, Function<Request, Reply>> r) {
        r.put(D + "matches", this::matches);
        r.put(D + "highlights", q -> Reply.ok(obj("highlights", highlights.stream()
                .map(h -> obj("id", h.get("id"), "title", h.get("title"), "thumbnail", IMG + "match_" + h.get("match") + ".png",
                        "duration", h.get("duration"), "url", VIDEO + "highlight_" + h.get("id") + ".mp4"))
                .collect(Collectors.toList()))));
        r.put(D + "actualities", this::actualities);
        r.put(D + "standings", this::standings);
        r.put(D + "seasons", q -> Reply.ok(obj("seasons", seasons.stream().map(s -> s.get("name")).collect(Collectors.toList()))));
        r.put(D + "leagues", q -> Reply.ok(obj("leagues", leagues.stream().map(l -> l.get("name")).collect(Collectors.toList()))));
    }

    static Map<String, Object> byKey(List<Map<String, Object>> list, String key, Object value) {
        return list.stream().filter(m -> str(m.get(key)).equals(str(value))).findFirst().orElse(Map.of());
    }

    /** True when the filter is absent or equals (ignoring case) the id or the name of the entry. */
    static boolean is(String filter, Map<String, Object> entry, String idKey) {
        return filter == null || filter.equalsIgnoreCase(str(entry.get(idKey))) || filter.equalsIgnoreCase(str(entry.get("name")));
    }

    Map<String, Object> team(Object id) {
        Map<String, Object> t = byKey(teams, "id", id);
        return obj("id", t.get("id"), "name", t.get("name"), "logo", t.get("logo"));
    }

    Map<String, Object> match(Map<String, Object> m) {
        Map<String, Object> l = byKey(leagues, "id", m.get("league")), s = byKey(seasons, "_id", m.get("season"));
        return obj("id", m.get("id"), "date", m.get("date"), "homeScore", m.get("homeScore"), "awayScore", m.get("awayScore"),
                "score", num(m.get("homeScore"), 0) + " - " + num(m.get("awayScore"), 0), "thumbnail", IMG + "match_" + m.get("id") + ".png",
                "homeTeam", team(m.get("home")), "awayTeam", team(m.get("away")), "leagueInfo", obj("id", l.get("id"), "name", l.get("name")),
                "seasonInfo", obj("_id", s.get("_id"), "name", s.get("name")), "sourceUrl", VIDEO + m.get("id") + ".mp4");
    }

    /** matches?page[&limit][&season][&league][&team], newest first, 10 a page. */
    Reply matches(Request q) {
        String season = q.form("season"), league = q.form("league"), team = q.form("team");
        List<Map<String, Object>> hits = matches.stream()
                .filter(m -> is(season, byKey(seasons, "_id", m.get("season")), "_id") && is(league, byKey(leagues, "id", m.get("league")), "id")
                        && (is(team, byKey(teams, "id", m.get("home")), "id") || is(team, byKey(teams, "id", m.get("away")), "id")))
                .sorted(Comparator.comparing((Map<String, Object> m) -> str(m.get("date"))).reversed()).collect(Collectors.toList());
        long page = Math.max(1, num(q.form("page"), 1)), limit = Math.max(1, num(q.form("limit"), 10));
        return Reply.ok(obj("matches", page(hits, page, limit).stream().map(this::match).collect(Collectors.toList()),
                "page", page, "total", hits.size(), "totalPages", (hits.size() + limit - 1) / limit));
    }

    /** actualities?page&limit: the news of the data file plus one report per match, newest first. */
    Reply actualities(Request q) {
        List<Map<String, Object>> all = new ArrayList<>(actualities);
        for (int i = 0; i < matches.size(); i++) {
            Map<String, Object> m = matches.get(i);
            long hs = num(m.get("homeScore"), 0), as = num(m.get("awayScore"), 0);
            String home = str(team(m.get("home")).get("name")), away = str(team(m.get("away")).get("name"));
            all.add(obj("id", 1000 + i + 1, "title", home + " " + hs + "-" + as + " " + away,
                    "summary", str(byKey(leagues, "id", m.get("league")).get("name")) + ": " + (hs == as ? "a draw." : (hs > as ? home : away) + " win."),
                    "img", IMG + "match_" + m.get("id") + ".png", "type", 2, "status", 1, "views", 100 + 40 * (hs + as), "published", m.get("date")));
        }
        all.sort(Comparator.comparing((Map<String, Object> a) -> str(a.get("published"))).reversed());
        long page = Math.max(1, num(q.form("page"), 1)), limit = Math.max(1, num(q.form("limit"), 10));
        return Reply.ok(obj("actualities", page(all, page, limit), "total", all.size(), "page", page, "totalPages", (all.size() + limit - 1) / limit));
    }

    /** standings: a table per league (its latest season), from the results. */
    Reply standings(Request q) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> league : leagues) {
            List<Map<String, Object>> ms = matches.stream().filter(m -> str(m.get("league")).equals(str(league.get("id"))))
                    .sorted(Comparator.comparing(m -> str(m.get("date")))).collect(Collectors.toList());
            if (ms.isEmpty()) continue;
            String season = str(ms.get(ms.size() - 1).get("season"));
            ms.removeIf(m -> !str(m.get("season")).equals(season));
            Map<String, int[][]> stats = new LinkedHashMap<>(); // team -> [all, home, away] x [played, win, draw, lose, for, against]
            Map<String, StringBuilder> form = new LinkedHashMap<>();
            for (Map<String, Object> m : ms)
                for (int side = 1; side <= 2; side++) {
                    String t = str(m.get(side == 1 ? "home" : "away"));
                    int gf = (int) num(m.get(side == 1 ? "homeScore" : "awayScore"), 0), ga = (int) num(m.get(side == 1 ? "awayScore" : "homeScore"), 0);
                    int result = gf > ga ? 1 : gf == ga ? 2 : 3;
                    int[][] s = stats.computeIfAbsent(t, k -> new int[3][6]);
                    for (int[] row : new int[][] {s[0], s[side]}) { row[0]++; row[result]++; row[4] += gf; row[5] += ga; }
                    form.computeIfAbsent(t, k -> new StringBuilder()).append("WDL".charAt(result - 1));
                }
            List<String> order = new ArrayList<>(stats.keySet());
            order.sort(Comparator.<String>comparingInt(t -> -(3 * stats.get(t)[0][1] + stats.get(t)[0][2]))
                    .thenComparingInt(t -> -(stats.get(t)[0][4] - stats.get(t)[0][5])).thenComparingInt(t -> -stats.get(t)[0][4])
                    .thenComparing(t -> str(team(t).get("name"))));
            for (int i = 0; i < order.size(); i++) {
                String t = order.get(i);
                int[][] s = stats.get(t);
                String f = form.get(t).toString();
                out.add(obj("_id", league.get("id") + "-" + season + "-" + t, "rank", i + 1, "points", 3 * s[0][1] + s[0][2],
                        "goalsDiff", s[0][4] - s[0][5], "team", team(t), "all", row(s[0]), "home", row(s[1]), "away", row(s[2]),
                        "group", league.get("name"), "form", f.substring(Math.max(0, f.length() - 5)), "status", "same",
                        "description", i == 0 ? "Leader" : "", "update", ms.get(ms.size() - 1).get("date")));
            }
        }
        return Reply.ok(obj("standings", out));
    }

    static Map<String, Object> row(int[] s) {
        return obj("played", s[0], "win", s[1], "draw", s[2], "lose", s[3], "goals", obj("for", s[4], "against", s[5]));
    }
}
