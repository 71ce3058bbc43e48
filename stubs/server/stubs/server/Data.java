// Replacement server for the new_sonic app's backends, used by the tests and the start command:
// loading of the data files in stubs/data and small helpers for loosely typed JSON maps.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
    /** Whole numbers stay Long (written as JSON integers), decimals Double. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();

    private Data() {}

    /**
     * Reads stubs/data/NAME: from the system property stubs.data (a folder), else stubs/data found
     * from the working folder or one of its parents, else the class path (stubs/data/ or data/).
     */
    static Map<String, Object> load(String name) throws IOException {
        String text = null;
        String dir = System.getProperty("stubs.data");
        if (dir != null) text = Files.readString(Paths.get(dir, name));
        for (Path p = Paths.get("").toAbsolutePath(); text == null && p != null; p = p.getParent()) {
            Path f = p.resolve("stubs/data/" + name);
            if (Files.isRegularFile(f)) text = Files.readString(f);
        }
        for (String r : new String[] {"/stubs/data/", "/data/"}) {
            if (text != null) break;
            try (InputStream in = Data.class.getResourceAsStream(r + name)) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text == null) throw new IOException("data file not found: stubs/data/" + name + " (run from the project folder or set -Dstubs.data=DIR)");
        return map(GSON.fromJson(text, Object.class));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (o instanceof Collection) for (Object e : (Collection<Object>) o) if (e instanceof Map) out.add((Map<String, Object>) e);
        return out;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue()) : o.toString();
    }

    static long num(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(str(o).trim()); } catch (NumberFormatException e) { return def; }
    }

    static boolean bool(Object o, boolean def) {
        return o == null ? def : o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(str(o).trim());
    }

    /** Ids from a JSON array, a number, or a string such as "1,2" or "[1,[2,\"3\"]]". */
    static Set<Long> ids(Object o) {
        Set<Long> out = new LinkedHashSet<>();
        if (o instanceof Collection) for (Object e : (Collection<?>) o) out.addAll(ids(e));
        else if (o instanceof Number) out.add(((Number) o).longValue());
        else if (o != null) for (String s : str(o).split("[^0-9-]+")) if (!s.isEmpty() && !s.equals("-")) out.add(Long.parseLong(s));
        return out;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** One page (1-based; below 1 counts as 1) of a list. */
    static <T> List<T> page(List<T> all, long page, long size) {
        long from = (Math.max(page, 1) - 1) * size;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    /** Lower case without accents, for matching words. */
    static String norm(Object s) {
        return Normalizer.normalize(str(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** The value of NAME in a query or form string (URL-decoded), or null. */
    static String param(String encoded, String name) {
        if (encoded == null || encoded.isEmpty()) return null;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
