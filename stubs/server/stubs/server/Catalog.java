// Replacement server for the new_sonic app's backends, used by the tests and the start command:
// the content endpoints (login refusals, categories, items, details, EPG, episodes, search,
// providers, ads, versions, chatbot, survey), computed from stubs/data/catalog.json, ads.json,
// servers.json and version.json.
//
// Paths that the app's code calls through its ApiService helpers are defined here
// (all POST or GET on api.streaming.example; JSON body, form or query parameters are all read):
//   /series_info {serie_id, ids, tmdb_state, url}          fetchSeriesDetails -> series object
//   /more_items {category_name, type, ids, page}            fetchMoreItems -> array (pages of 5)
//   /movies_by_category, /series_by_category {category_id, ids, url}  fetch*ByCategory -> array
//   /channels_by_category {category_id, ids, username, password, url} fetchChannelsByCategory
//   /movie_categories, /series_categories, /channel_categories {ids, parent_categories, custom_order}
//        fetch*Categories -> {"<subcategory id>": "<name>"}
//   /genres_by_provider {watch_provider}                    fetchGenresByProvider
//   /send_message {message}                                 fetchSendMessage (like /recommend)
//   /user_info                                              validateApiKey (refuses: no exp_date)
//   /main_page_movies, /main_page_series, /channels         getMainPageMovies/-Series, getChannels
package stubs.server;

import static stubs.server.Data.*;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import stubs.server.ReplacementServer.Reply;
import stubs.server.ReplacementServer.Request;

final class Catalog {
    static final int PAGE = 5;
    static final String S = "api.streaming.example ", B = "api.backend.example ";
    final List<Map<String, Object>> channels, movies, series, actors, bouquets, servers, ads;
    final Map<String, List<Map<String, Object>>> parents = new LinkedHashMap<>();
    final Map<String, Object> kids, special, version;
    final AtomicInteger adTurn = new AtomicInteger(), surveys = new AtomicInteger();

    Catalog() throws IOException {
        Map<String, Object> c = load("catalog.json");
        channels = maps(c.get("channels"));
        movies = maps(c.get("movies"));
        series = maps(c.get("series"));
        actors = maps(c.get("actors"));
        bouquets = maps(c.get("bouquets"));
        for (String t : List.of("movies", "series", "channels")) parents.put(t, maps(map(c.get("categories")).get(t)));
        kids = map(c.get("kids_special_service"));
        special = map(c.get("special_service"));
        servers = maps(load("servers.json").get("servers"));
        ads = maps(load("ads.json").get("ads"));
        version = load("version.json");
        version.keySet().removeIf(k -> k.startsWith("_"));
    }

    void routes(Map<String, Function<Request, Reply>> r) {
        r.put(S + "/login", q -> refuse("Invalid username or password"));
        r.put(S + "/login_code", q -> refuse(str(q.form("username")).isBlank() ? "Activation code is required" : "Invalid activation code"));
        r.put(S + "/restore", q -> refuse("Device not registered"));
        r.put(S + "/user_info", q -> refuse("Account not activated"));
        r.put(S + "/bouquet", q -> {
            Set<Long> ids = ids(q.form("ids"));
            return Reply.ok(obj("bouquets", bouquets.stream().filter(b -> ids.isEmpty() || ids.contains(num(b.get("id"), 0))).collect(Collectors.toList())));
        });
        r.put("203.0.113.10 /get_categories", this::parentCategories);
        r.put(S + "/movie_info", q -> details("movies", q, "movie_id"));
        r.put(S + "/series_info", q -> details("series", q, "serie_id"));
        r.put(S + "/channel_info", q -> {
            Map<String, Object> ch = find(channels, num(q.param("channel_id"), -1));
            return ch == null ? Reply.error(404, "Unknown channel") : Reply.ok(out("channels", ch, num(q.param("url"), 0), false, Set.of()));
        });
        r.put(S + "/get_epg", this::epg);
        r.put(B + "/get_epg", this::epg);
        r.put(S + "/load_episodes", this::episodes);
        r.put(B + "/load_episodes", this::episodes);
        r.put(S + "/search", this::search);
        r.put(S + "/actor_movies", q -> byActor("movies", q));
        r.put(S + "/actor_series", q -> byActor("series", q));
        r.put(S + "/sonic_native_version", q -> Reply.ok(version));
        r.put(S + "/get_ads", q -> {
            List<Map<String, Object>> on = activeAds();
            if (on.isEmpty()) return Reply.error(404, "No ad");
            String url = str(on.get(adTurn.getAndIncrement() % on.size()).get("image_url"));
            return Reply.ok(obj("ad", url.substring(url.lastIndexOf('/') + 1)));
        });
        r.put("ads.example /getAdsForApp", q -> Reply.ok(activeAds().stream().map(a -> obj("id", a.get("id"), "image_url", a.get("image_url"),
                "display_times", a.get("display_times"), "duration", a.get("duration"))).collect(Collectors.toList())));
        r.put(S + "/genres_by_provider", this::genresByProvider);
        r.put(S + "/items_by_genre_and_provider", q -> {
            String type = type(q.param("type")), provider = str(q.param("watch_provider")), genre = str(q.param("genre"));
            Set<Long> ids = ids(q.param("ids"));
            return Reply.ok(items(type).stream().filter(i -> hasProvider(i, provider) && allowed(i, ids)
                    && genres(i).stream().anyMatch(g -> g.equalsIgnoreCase(genre.trim())))
                    .map(i -> out(type, i, 0, false, ids)).collect(Collectors.toList()));
        });
        r.put(S + "/featured_spacetoon", q -> {
            List<Object> out = new ArrayList<>();
            for (String t : List.of("movies", "series"))
                for (Map<String, Object> i : items(t)) if (hasProvider(i, "Spacetoon") && bool(i.get("featured"), false)) out.add(out(t, i, 0, false, Set.of()));
            return Reply.ok(out);
        });
        r.put(S + "/movies_by_ids", q -> byIds("movies", q));
        r.put(S + "/series_by_ids", q -> byIds("series", q));
        r.put(S + "/listUrls", q -> Reply.ok(servers.stream().map(s -> obj("id", s.get("id"), "name", s.get("name"))).collect(Collectors.toList())));
        r.put(S + "/kids_special_service", this::kidsSpecial);
        r.put(S + "/recommend", q -> recommend(q, "films"));
        r.put(S + "/send_message", q -> recommend(q, "all"));
        r.put(S + "/movies_by_category", q -> byCategory("movies", q));
        r.put(S + "/series_by_category", q -> byCategory("series", q));
        r.put(S + "/channels_by_category", q -> byCategory("channels", q));
        r.put(B + "/channels_by_category", q -> asChannels(known("channels", num(q.param("category_id"), 0)) ? "channels" : "movies", q));
        r.put("placeholder-api.example /get_series", q -> asChannels("series", q));
        r.put("api.sportsfeed.example /channels_by_category", q -> byCategory("channels", q));
        r.put(S + "/more_items", this::moreItems);
        r.put(S + "/movie_categories", q -> subcategories("movies", q));
        r.put(S + "/series_categories", q -> subcategories("series", q));
        r.put(S + "/channel_categories", q -> subcategories("channels", q));
        r.put(S + "/main_page_movies", q -> all("movies"));
        r.put(S + "/main_page_series", q -> all("series"));
        r.put(S + "/channels", q -> all("channels"));
        // A content request (POST) is counted and answered with its number.
        r.put("api.media-portal.example /survey", q -> Reply.json(201, obj("success", true, "id", surveys.incrementAndGet(), "message", "Demande enregistrée")));
    }

    // ---- helpers over the catalogue ----

    static Reply refuse(String message) { return Reply.ok(obj("success", false, "message", message)); }

    static String type(Object t) {
        String s = norm(t);
        return s.contains("chan") || s.contains("chain") || s.contains("live") ? "channels" : s.contains("seri") ? "series" : "movies";
    }

    List<Map<String, Object>> items(String type) {
        return type.equals("channels") ? channels : type.equals("series") ? series : movies;
    }

    static Map<String, Object> find(List<Map<String, Object>> list, long id) {
        return list.stream().filter(i -> num(i.get("id"), Long.MIN_VALUE) == id).findFirst().orElse(null);
    }

    /** An item is allowed when no bouquet ids are given or one of those bouquets holds one of its categories. */
    boolean allowed(Map<String, Object> i, Set<Long> ids) {
        if (ids.isEmpty()) return true;
        for (Map<String, Object> b : bouquets) {
            if (!ids.contains(num(b.get("id"), -1))) continue;
            for (long cat : ids(b.get("category_ids")))
                for (String t : parents.keySet()) if (inCategory(t, i, cat)) return true;
        }
        return false;
    }

    List<Map<String, Object>> subs(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : parents.get(type)) out.addAll(maps(p.get("subcategories")));
        return out;
    }

    boolean known(String type, long id) {
        return find(parents.get(type), id) != null || find(subs(type), id) != null;
    }

    /** The category itself and, for a parent category, its subcategories. */
    Set<Long> categorySet(String type, long id) {
        Set<Long> set = new HashSet<>(Set.of(id));
        Map<String, Object> p = find(parents.get(type), id);
        if (p != null) for (Map<String, Object> s : maps(p.get("subcategories"))) set.add(num(s.get("id"), 0));
        return set;
    }

    boolean inCategory(String type, Map<String, Object> item, long id) {
        Set<Long> set = categorySet(type, id);
        return ids(item.get("category_ids")).stream().anyMatch(set::contains);
    }

    static List<String> genres(Map<String, Object> i) {
        List<String> out = new ArrayList<>();
        for (String g : str(i.get("genre")).split(",")) if (!g.isBlank()) out.add(g.trim());
        return out;
    }

    static boolean hasProvider(Map<String, Object> i, String provider) {
        Object ps = i.get("providers");
        return ps instanceof List && ((List<?>) ps).stream().anyMatch(p -> str(p).equalsIgnoreCase(provider.trim()));
    }

    static Comparator<Map<String, Object>> byName() { return Comparator.comparing(i -> norm(i.containsKey("name") ? i.get("name") : i.get("displayName"))); }

    /** A stream URL on the server chosen by the request's "url" id (0, -1 or unknown: the first). */
    String stream(Object url, long urlId) {
        String u = str(url), first = str(servers.get(0).get("stream_base"));
        Map<String, Object> s = find(servers, urlId);
        return s != null && u.startsWith(first) ? str(s.get("stream_base")) + u.substring(first.length()) : u;
    }

    List<Map<String, Object>> activeAds() {
        return ads.stream().filter(a -> bool(a.get("active"), true)).collect(Collectors.toList());
    }

    /** The app's view of an item: catalogue fields, stream URL for the chosen server, cast; with full, similar items and seasons. */
    Map<String, Object> out(String type, Map<String, Object> item, long urlId, boolean full, Set<Long> ids) {
        Map<String, Object> m = new LinkedHashMap<>(item);
        for (String k : List.of("programmes", "slot_minutes", "cast_ids", "seasons")) m.remove(k);
        if (m.containsKey("source_url")) m.put("source_url", stream(m.get("source_url"), urlId));
        if (type.equals("channels")) {
            Long cat = ids(item.get("category_ids")).stream().findFirst().orElse(null);
            m.put("category_id", cat);
            m.put("categoryId", cat);
            return m;
        }
        m.put("type", type);
        List<Map<String, Object>> cast = new ArrayList<>();
        for (long a : ids(item.get("cast_ids"))) if (find(actors, a) != null) cast.add(find(actors, a));
        m.put("cast", cast);
        if (type.equals("series")) m.put("seasons_count", maps(item.get("seasons")).size());
        if (full) {
            m.put("similar", similar(type, item, ids));
            if (type.equals("series")) m.put("seasons", seasons(item, urlId));
        }
        return m;
    }

    List<Map<String, Object>> similar(String type, Map<String, Object> item, Set<Long> ids) {
        Set<String> mine = genres(item).stream().map(String::toLowerCase).collect(Collectors.toSet());
        Map<Map<String, Object>, Long> shared = new LinkedHashMap<>();
        for (Map<String, Object> o : items(type))
            if (o != item && allowed(o, ids)) {
                long n = genres(o).stream().filter(g -> mine.contains(g.toLowerCase())).count();
                if (n > 0) shared.put(o, n);
            }
        return shared.keySet().stream()
                .sorted(Comparator.<Map<String, Object>>comparingLong(shared::get).reversed().thenComparing(o -> -((Number) o.get("rating")).doubleValue()))
                .limit(4).map(o -> obj("id", o.get("id"), "name", o.get("name"), "title", o.get("title"), "cover", o.get("cover"),
                        "movieImage", o.get("movieImage"), "rating", o.get("rating"), "type", type))
                .collect(Collectors.toList());
    }

    List<Map<String, Object>> seasons(Map<String, Object> s, long urlId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> season : maps(s.get("seasons"))) {
            long n = num(season.get("season"), 1);
            List<Map<String, Object>> eps = new ArrayList<>();
            int e = 0;
            for (Map<String, Object> ep : maps(season.get("episodes")))
                eps.add(obj("id", ep.get("id"), "title", ep.get("title"), "season_number", n, "episode_number", ++e,
                        "source_url", stream(ep.get("source_url"), urlId), "cover", s.get("cover")));
            out.add(obj("season_number", n, "seasonName", "Season " + n, "episodes", eps));
        }
        return out;
    }

    // ---- endpoints ----

    /** 203.0.113.10/get_categories?type&app&custom&kids&special_service, optional POST {"ids":[..]}. */
    Reply parentCategories(Request q) {
        String type = type(q.form("type"));
        boolean kidsOnly = bool(q.form("kids"), false), specialOnly = bool(q.form("special_service"), false), custom = bool(q.form("custom"), true);
        Set<Long> ids = ids(q.json() == null ? null : q.json().get("ids"));
        List<Object> out = new ArrayList<>();
        parents.get(type).stream()
                .filter(p -> (!kidsOnly || bool(p.get("kids"), false)) && (!specialOnly || bool(p.get("special"), false)))
                .filter(p -> ids.isEmpty() || items(type).stream().anyMatch(i -> allowed(i, ids) && inCategory(type, i, num(p.get("id"), 0))))
                .sorted(Comparator.comparingLong(p -> custom ? num(p.get("order"), 99) * 100000 + num(p.get("id"), 0) : num(p.get("id"), 0)))
                .forEach(p -> out.add(obj("id", p.get("id"), "name", p.get("name"),
                        "remote_ids", maps(p.get("subcategories")).stream().map(s -> s.get("id")).collect(Collectors.toList()))));
        if (!type.equals("channels") && !kidsOnly) {
            List<Map<String, Object>> newest = items(type).stream().filter(i -> allowed(i, ids))
                    .sorted(Comparator.<Map<String, Object>>comparingLong(i -> -num(i.get("year"), 0)).thenComparingLong(i -> -num(i.get("id"), 0)))
                    .limit(5).map(i -> out(type, i, 0, false, ids)).collect(Collectors.toList());
            out.add(0, obj("id", -1, "name", "Last Added", "remote_ids", List.of(), "items", newest));
        }
        return Reply.ok(out);
    }

    Reply details(String type, Request q, String idKey) {
        long id = num(q.param(idKey), -1);
        boolean tmdb = bool(q.param("tmdb_state"), false);
        Map<String, Object> item = items(type).stream().filter(i -> num(i.get(tmdb ? "tmdbId" : "id"), -2) == id).findFirst().orElse(null);
        return item == null ? Reply.error(404, "Unknown " + type + " id " + id) : Reply.ok(out(type, item, num(q.param("url"), 0), true, ids(q.param("ids"))));
    }

    /** Programmes of the channel from the slot playing now onwards (local time, "yyyy-MM-dd HH:mm:ss"). */
    Reply epg(Request q) {
        long id = num(q.param("channel_id"), -1);
        Map<String, Object> ch = find(channels, id);
        if (ch == null) return Reply.json(404, obj("error", "Unknown channel " + id, "epg", List.of()));
        List<String> titles = new ArrayList<>();
        if (ch.get("programmes") instanceof List) for (Object t : (List<?>) ch.get("programmes")) titles.add(str(t));
        if (titles.isEmpty()) titles.add(str(ch.get("displayName")));
        long slot = Math.max(5, num(ch.get("slot_minutes"), 60));
        LocalDateTime now = LocalDateTime.now(), day = LocalDateTime.of(2000, 1, 1, 0, 0); // slots counted from a fixed local midnight
        long k = Duration.between(day, now).toMinutes() / slot;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<Object> epg = new ArrayList<>();
        for (long i = k; i < k + 8; i++) {
            LocalDateTime start = day.plusMinutes(i * slot);
            String title = titles.get((int) ((i + id) % titles.size()));
            epg.add(obj("start", f.format(start), "end", f.format(start.plusMinutes(slot)), "title", title,
                    "description", title + " on " + ch.get("displayName") + "."));
        }
        return Reply.ok(obj("channel_id", id, "epg", epg));
    }

    Reply episodes(Request q) {
        long id = num(q.param("serie_id"), -1);
        Map<String, Object> s = find(series, id);
        return s == null ? Reply.json(404, obj("error", "Unknown series " + id, "seasons", List.of()))
                : Reply.ok(obj("serie_id", id, "name", s.get("name"), "seasons", seasons(s, num(q.param("url"), 0))));
    }

    /** Items of the type whose name, title or genre contains the query, of the provider, among ids; pages of 5. */
    Reply search(Request q) {
        String type = type(q.param("type")), text = norm(q.param("query")).trim();
        Object provider = q.param("provider");
        Set<Long> ids = ids(q.param("ids"));
        List<Map<String, Object>> hits = items(type).stream()
                .filter(i -> allowed(i, ids) && (provider == null || hasProvider(i, str(provider))))
                .filter(i -> text.isEmpty() || norm(i.get("name")).contains(text) || norm(i.get("title")).contains(text)
                        || norm(i.get("displayName")).contains(text) || norm(i.get("genre")).contains(text))
                .sorted(byName()).collect(Collectors.toList());
        long url = num(q.param("url"), 0);
        return Reply.ok(page(hits, num(q.param("page"), 1), PAGE).stream().map(i -> out(type, i, url, false, ids)).collect(Collectors.toList()));
    }

    Reply byActor(String type, Request q) {
        long actor = num(q.param("actor_id"), -1);
        if (find(actors, actor) == null) return Reply.error(404, "Unknown actor " + actor);
        return Reply.ok(items(type).stream().filter(i -> ids(i.get("cast_ids")).contains(actor))
                .map(i -> out(type, i, 0, false, Set.of())).collect(Collectors.toList()));
    }

    Reply byIds(String type, Request q) {
        List<Object> out = new ArrayList<>();
        for (long id : ids(q.param("ids"))) {
            Map<String, Object> i = find(items(type), id);
            if (i != null) out.add(out(type, i, num(q.param("url"), 0), false, Set.of()));
        }
        return Reply.ok(out);
    }

    /** Items of the category (a parent counts with its subcategories) among ids, by name; null when the category is unknown. */
    List<Map<String, Object>> inCategory(String type, Request q) {
        long cat = num(q.param("category_id"), Long.MIN_VALUE);
        Set<Long> ids = ids(q.param("ids"));
        return !known(type, cat) ? null : items(type).stream().filter(i -> allowed(i, ids) && inCategory(type, i, cat)).sorted(byName()).collect(Collectors.toList());
    }

    Reply byCategory(String type, Request q) {
        List<Map<String, Object>> list = inCategory(type, q);
        long url = num(q.param("url"), 0);
        return list == null ? Reply.error(404, "Unknown category " + q.param("category_id"))
                : Reply.ok(list.stream().map(i -> out(type, i, url, false, ids(q.param("ids")))).collect(Collectors.toList()));
    }

    /** Items of a category as the player's channel rows: id, displayName, icon, source_url (series: first episode). */
    Reply asChannels(String type, Request q) {
        List<Map<String, Object>> list = inCategory(type, q);
        if (list == null || type.equals("channels")) return byCategory(type, q);
        long url = num(q.param("url"), 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> i : list) {
            Map<String, Object> m = out(type, i, url, false, Set.of());
            if (type.equals("series")) {
                List<Map<String, Object>> s = seasons(i, url);
                List<Map<String, Object>> eps = s.isEmpty() ? List.of() : maps(s.get(0).get("episodes"));
                m.put("source_url", eps.isEmpty() ? "" : eps.get(0).get("source_url"));
            }
            m.put("displayName", i.get("name"));
            m.put("icon", i.get("cover"));
            out.add(m);
        }
        return Reply.ok(out);
    }

    Reply moreItems(Request q) {
        String type = type(q.param("type"));
        String name = str(q.param("category_name") != null ? q.param("category_name") : q.param("category")).trim();
        List<Map<String, Object>> cats = new ArrayList<>(parents.get(type));
        cats.addAll(subs(type));
        Map<String, Object> cat = cats.stream().filter(c -> str(c.get("name")).equalsIgnoreCase(name)).findFirst().orElse(null);
        if (cat == null) return Reply.error(404, "Unknown category " + name);
        Set<Long> ids = ids(q.param("ids"));
        List<Map<String, Object>> all = items(type).stream().filter(i -> allowed(i, ids) && inCategory(type, i, num(cat.get("id"), 0)))
                .sorted(byName()).collect(Collectors.toList());
        return Reply.ok(page(all, num(q.param("page"), 1), PAGE).stream().map(i -> out(type, i, num(q.param("url"), 0), false, ids)).collect(Collectors.toList()));
    }

    /** {"<id>":"<name>"} of the subcategories named in parent_categories (or of the parents named there) holding allowed items. */
    Reply subcategories(String type, Request q) {
        Set<Long> ids = ids(q.param("ids")), given = ids(q.param("parent_categories"));
        List<Map<String, Object>> list = new ArrayList<>();
        if (given.isEmpty()) list.addAll(subs(type));
        for (long g : given) {
            Map<String, Object> p = find(parents.get(type), g), s = find(subs(type), g);
            if (p != null) list.addAll(maps(p.get("subcategories")));
            else if (s != null) list.add(s);
        }
        if (!bool(q.param("custom_order"), false)) list.sort(byName());
        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, Object> s : list)
            if (items(type).stream().anyMatch(i -> allowed(i, ids) && inCategory(type, i, num(s.get("id"), 0)))) out.put(str(s.get("id")), str(s.get("name")));
        return Reply.ok(out);
    }

    Reply all(String type) {
        return Reply.ok(items(type).stream().map(i -> out(type, i, 0, false, Set.of())).collect(Collectors.toList()));
    }

    Reply genresByProvider(Request q) {
        String provider = str(q.param("watch_provider") != null ? q.param("watch_provider") : q.param("provider"));
        Map<String, Object> genres = new LinkedHashMap<>();
        boolean any = false;
        for (String t : List.of("movies", "series")) {
            List<String> g = items(t).stream().filter(i -> hasProvider(i, provider)).flatMap(i -> genres(i).stream()).distinct().collect(Collectors.toList());
            any |= !g.isEmpty();
            genres.put(t, g);
        }
        return any ? Reply.ok(obj("success", true, "watch_provider", provider, "genres", genres)) : refuse("Unknown watch provider " + provider);
    }

    /** kids_special_service?is_kids&enabled&ispanda&app&username&external_fetch: one element, categories with order.remote_order. */
    Reply kidsSpecial(Request q) {
        if (!bool(q.form("enabled"), true)) return Reply.ok(List.of());
        boolean isKids = bool(q.form("is_kids"), false);
        Map<String, Object> src = isKids ? kids : special, el = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String type = type(e.getKey().replace("_categories", ""));
            el.put(e.getKey(), maps(e.getValue()).stream().map(c -> {
                Map<String, Object> s = find(subs(type), num(c.get("id"), 0));
                return obj("id", c.get("id"), "name", s == null ? null : s.get("name"), "order", obj("remote_order", c.get("remote_order")));
            }).collect(Collectors.toList()));
        }
        return Reply.ok(List.of(el));
    }

    static final Map<String, String> SYNONYMS = Map.of("comedie", "comedy", "drame", "drama", "famille", "family", "familial", "family",
            "aventure", "adventure", "enfants", "animation", "dessin", "animation", "histoire", "history", "sport", "sports");
    static final Set<String> STOP = Set.of("des", "les", "pour", "une", "avec", "film", "films", "serie", "series", "populaires", "populaire",
            "tendance", "contenu", "moi", "veux", "voir", "the", "and", "nouveautes", "nouveaute", "recents", "recent");

    /** Chatbot: items of the requested type scored by words of the message found in titles, genres and descriptions. */
    Reply recommend(Request q, String defaultType) {
        String message = str(q.param("message")).trim();
        if (message.isEmpty()) return Reply.json(400, obj("status", "error", "message", "Message vide"));
        String t = norm(q.param("type")).isEmpty() ? defaultType : norm(q.param("type"));
        List<String> types = t.contains("film") || t.contains("movie") ? List.of("movies") : t.contains("seri") ? List.of("series")
                : t.contains("chan") || t.contains("chain") || t.contains("live") ? List.of("channels") : List.of("movies", "series");
        String text = norm(message);
        List<String> words = new ArrayList<>();
        for (String w : text.split("[^\\p{L}\\p{N}]+")) if (w.length() >= 3 && !STOP.contains(w)) words.add(SYNONYMS.getOrDefault(w, w));
        boolean newest = text.contains("nouv") || text.contains("recent") || text.contains("new");
        record Hit(String type, Map<String, Object> item, int score, double rank) {}
        List<Hit> hits = new ArrayList<>();
        for (String type : types)
            for (Map<String, Object> i : items(type)) {
                int score = 0;
                for (String w : words) {
                    if ((norm(i.get("name")) + " " + norm(i.get("title")) + " " + norm(i.get("displayName"))).contains(w)) score += 3;
                    if (genres(i).stream().map(Data::norm).anyMatch(g -> g.startsWith(w) || (w.startsWith(g) && g.length() >= 4))) score += 2;
                    if (norm(i.get("description")).contains(w)) score += 1;
                }
                Object rating = i.get("rating");
                hits.add(new Hit(type, i, score, newest ? num(i.get("year"), 0) : rating instanceof Number ? ((Number) rating).doubleValue() : 0));
            }
        boolean matched = hits.stream().anyMatch(h -> h.score() > 0);
        if (matched) hits.removeIf(h -> h.score() == 0);
        hits.sort(Comparator.comparingInt((Hit h) -> -h.score()).thenComparingDouble(h -> -h.rank()));
        List<Object> recs = new ArrayList<>();
        for (Hit h : hits.subList(0, Math.min(5, hits.size()))) {
            Map<String, Object> i = h.item();
            recs.add(obj("id", i.get("id"), "title", i.containsKey("title") ? i.get("title") : i.get("displayName"), "type", h.type(),
                    "cover", i.containsKey("cover") ? i.get("cover") : i.get("icon")));
        }
        String reply = matched ? "Voici " + recs.size() + " recommandation(s) pour « " + message + " » :"
                : "Aucun titre ne correspond exactement ; voici nos suggestions " + (newest ? "les plus récentes" : "les mieux notées") + " :";
        return Reply.ok(obj("status", "success", "message", reply, "recommendations", recs));
    }
}
