/*
 * Stand-in for the app's own backend server, which can't be had: an HTTP server on a loopback port
 * serving every path of ApiRequestTask.selectEndpoint. It reads the small catalogue beside this
 * class (series, with their episodes listed or counted, the player options, the airing list, the
 * player rules) and keeps users, sessions, each user's library, seen episodes, favourite counts,
 * ratings, sync uploads, suggestions, recovery requests and provider reports in memory; every reply
 * is computed from that state and the request. Replies use the envelope JsonResponse builds:
 * {"success":1,"response":<payload>}, or success 0 with a message (or an empty list). The session
 * comes from the "json" header's token_session. Beside the API it serves its own provider pages
 * (players/{episode}/{option}, each holding the episode's media link) and one placeholder cover
 * image for every series (covers/). There is no licence path: nothing here grants a licence.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer implements HttpHandler {

    private static final Set<String> POST_PATHS = new HashSet<>(Arrays.asList("v1/my_anime",
            "v1/notifications_device", "v1/suggestions", "v1/login", "v2/login", "v1/my_episode",
            "v1/my_full_episode", "v1/my_sync", "v1/password", "v1/rating", "v2/sign_up",
            "v1/reevaluate_provider"));
    private static final String[] LIBRARY_KEYS = {"favorites", "follows", "watch_afters", "finisheds"};
    private static final String[] LIBRARY_NAMES = {"favoritos", "seguidos", "ver después", "finalizados"};
    private static final String[] SYNC_FLAGS = {"favorite", "follow", "watch_after", "seen"};
    private static final Comparator<JsonObject> NEWEST_FIRST =
            Comparator.comparing((JsonObject e) -> str(e, "date")).thenComparing(StubServer::id).reversed();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.";
    private static final List<String> DAYS = Arrays.asList("Lunes", "Martes", "Miércoles", "Jueves",
            "Viernes", "Sábado", "Domingo");

    private static class User {
        final String email, provider;
        String password;
        final Map<Integer, boolean[]> library = new LinkedHashMap<>();
        final Map<Integer, Long> seen = new LinkedHashMap<>();
        final Set<Integer> notify = new HashSet<>();
        final List<String> syncUploads = new ArrayList<>();

        User(String email, String password, String provider) {
            this.email = email;
            this.password = password;
            this.provider = provider;
        }
    }

    private final JsonObject catalogue;
    private final byte[] cover;
    private final List<String> requests = new ArrayList<>();
    private final Map<Integer, Integer> favourites = new HashMap<>();
    private final Map<Integer, JsonObject> series = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> episodes = new HashMap<>();
    private final Map<Integer, JsonObject> seriesOfEpisode = new HashMap<>();
    private final Map<Integer, Integer> visits = new HashMap<>(), views = new HashMap<>();
    private final Map<Integer, Long> lastViewed = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> ratings = new HashMap<>();
    private final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
    private final Map<String, String> recoveries = new HashMap<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>(), reports = new ArrayList<>();
    private HttpServer server;

    public StubServer() {
        catalogue = new JsonParser().parse(new InputStreamReader(
                StubServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        try (java.io.InputStream in = StubServer.class.getResourceAsStream("cover.png")) {
            cover = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement s : catalogue.getAsJsonArray("series")) {
            JsonObject item = s.getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : catalogue.getAsJsonObject("defaults").entrySet())
                if (!item.has(field.getKey()))
                    item.add(field.getKey(), field.getValue());
            if (!item.has("start_date"))
                item.addProperty("start_date", item.get("year").getAsString() + "-01-01");
            if (!item.has("episodes"))
                item.add("episodes", countedEpisodes(item));
            series.put(item.get("id").getAsInt(), item);
            for (JsonElement e : item.getAsJsonArray("episodes")) {
                episodes.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
                seriesOfEpisode.put(e.getAsJsonObject().get("id").getAsInt(), item);
            }
        }
    }

    /** A series given by its episode_count: weekly episodes from its start date, numbered from 1. */
    private static JsonArray countedEpisodes(JsonObject item) {
        JsonArray list = new JsonArray();
        LocalDate start = LocalDate.parse(str(item, "start_date"));
        for (int number = 1; number <= item.get("episode_count").getAsInt(); number++) {
            JsonObject episode = new JsonObject();
            episode.addProperty("id", id(item) * 100 + number);
            episode.addProperty("name", String.valueOf(number));
            episode.addProperty("date", start.plusWeeks(number - 1).toString());
            episode.addProperty("seens", 0);
            list.add(episode);
        }
        return list;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns this server. */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    /** The base URL the app's MyPreference "eip" takes, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The recovery code the server would mail to an address (no mail leaves this machine). */
    public synchronized String mailedCode(String email) {
        return recoveries.get(email);
    }

    /** Every API request received so far, as "path {param=value, ...}", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving on " + new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        String key = parts.length > 1 ? parts[0] + "/" + parts[1] : parts[0];
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> params = form(post ? new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
        String header = exchange.getRequestHeaders().getFirst("json");
        if (parts[0].equals("covers") || parts[0].equals("players")) {
            servePage(exchange, parts);
            return;
        }
        int status = 200;
        JsonObject reply;
        synchronized (this) {
            requests.add(exchange.getRequestURI().getPath().substring(1) + " " + new java.util.TreeMap<>(params));
            try {
                if (header == null) {
                    status = 400;
                    reply = fail("Falta la cabecera json");
                } else if (!key.equals("v1/recents") && post != POST_PATHS.contains(key)) {
                    status = 405;
                    reply = fail("Método no permitido");
                } else {
                    JsonObject session = new JsonParser().parse(header).getAsJsonObject();
                    User user = session.has("token_session") ? sessions.get(session.get("token_session").getAsString()) : null;
                    reply = route(key, parts, post, params, user);
                    if (reply == null) {
                        status = 404;
                        reply = fail("No existe " + key);
                    }
                }
            } catch (RuntimeException e) {
                status = 400;
                reply = fail("Petición inválida: " + e.getMessage());
            }
        }
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The pages a browser asks for: a series' cover, or a provider's page around an episode's media link. */
    private void servePage(HttpExchange exchange, String[] parts) throws IOException {
        byte[] body;
        String type;
        int status = 200;
        if (parts[0].equals("covers")) {
            body = cover;
            type = "image/png";
        } else {
            JsonObject episode = parts.length > 2 ? episodes.get(Integer.parseInt(parts[1])) : null;
            type = "text/html; charset=utf-8";
            if (episode == null) {
                status = 404;
                body = "<html><body>No existe</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                JsonObject s = seriesOfEpisode.get(id(episode));
                body = ("<html><head><title>" + str(s, "name") + " " + str(episode, "name") + " (" + parts[2]
                        + ")</title><script src=\"" + url() + "ads/banner.js\"></script></head><body><video controls src=\""
                        + url() + "media/" + id(episode) + ".mp4\"></video></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        send(exchange, status, type, body);
    }

    private JsonObject route(String key, String[] parts, boolean post, Map<String, String> p, User user) {
        switch (key) {
            case "v1/recents": return recents(post ? list(p.get("anime_ids"), false) : null);
            case "v1/directories": return directory(p);
            case "v1/d1r3ct0r135": return directory(new HashMap<>(Map.of("orderBy", "3", "limit", "100000")));
            case "v1/emissions": return emissions(p.getOrDefault("search", ""));
            case "v1/episode_links":
            case "v1/episode_links_fast": return episodeLinks(Integer.parseInt(parts[2]));
            case "v1/recent_updates": return ok(catalogue.get("update_mode"));
            case "v1/episodes": return details(Integer.parseInt(parts[2]), user);
            case "v1/suggestions": return suggestion(p);
            case "v1/login":
            case "v2/login": return login(p);
            case "v2/sign_up": return signUp(p);
            case "v1/password": return parts.length > 2 && parts[2].equals("change") ? changePassword(p) : recovery(p);
            case "v1/reevaluate_provider":
                reports.add(p);
                return ok("Gracias, revisaremos el proveedor");
        }
        if (!key.startsWith("v1/my_") && !key.equals("v1/rating") && !key.equals("v1/notifications_device"))
            return null;
        if (user == null && key.equals("v1/my_anime") && "1".equals(p.get("kind")))
            return favouriteCount(p);
        if (user == null)
            return fail("Inicia sesión para continuar");
        switch (key) {
            case "v1/my_anime": return libraryChange(user, p);
            case "v1/my_episode": return episodeChange(user, p);
            case "v1/my_full_episode": return fullEpisode(user, seriesOrFail(p.get("anime_id")));
            case "v1/my_anime_data": return libraryData(user);
            case "v1/my_episode_data":
                JsonObject data = new JsonObject();
                data.add("seens", history(user));
                return ok(data);
            case "v1/my_sync": return sync(user, p.get("json_sync"));
            case "v1/rating": return rating(user, p);
            case "v1/notifications_device":
                int id = seriesOrFail(p.get("anime_id")).get("id").getAsInt();
                if ("1".equals(p.get("notify"))) user.notify.add(id); else user.notify.remove(id);
                return message("Notificaciones " + (user.notify.contains(id) ? "activadas" : "desactivadas"));
        }
        return null;
    }

    // ---- catalogue replies ----

    private JsonObject recents(List<String> animeIds) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject episode : episodes.values())
            if (animeIds == null || animeIds.contains(seriesOfEpisode.get(id(episode)).get("id").getAsString()))
                list.add(episode);
        list.sort(NEWEST_FIRST);
        JsonArray items = new JsonArray();
        for (JsonObject episode : list.subList(0, Math.min(list.size(), 30))) {
            JsonObject s = seriesOfEpisode.get(id(episode)), item = new JsonObject();
            item.addProperty("id", id(episode));
            item.addProperty("anime_id", id(s));
            item.addProperty("name", str(s, "name"));
            item.addProperty("episode", str(episode, "name"));
            item.addProperty("seens", seens(episode));
            item.add("kind_content", s.get("kind_content"));
            item.addProperty("date", str(episode, "date"));
            images(item, id(s));
            items.add(item);
        }
        JsonObject reply = listReply(items);
        reply.add("f", catalogue.get("f"));
        return reply;
    }

    private JsonObject directory(Map<String, String> p) {
        List<String> genres = list(p.get("genre"), true), notGenres = list(p.get("not_genre"), true);
        boolean exact = genres.remove("100");
        int letter = Integer.parseInt(p.getOrDefault("letter", "0"));
        String search = p.getOrDefault("search", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : series.values()) {
            List<String> codes = new ArrayList<>();
            for (JsonElement g : s.getAsJsonArray("genres"))
                codes.add(g.getAsString().substring(g.getAsString().lastIndexOf('-') + 1));
            char first = Character.toUpperCase(str(s, "name").charAt(0));
            if ((genres.isEmpty() || (exact ? codes.containsAll(genres) : genres.stream().anyMatch(codes::contains)))
                    && notGenres.stream().noneMatch(codes::contains)
                    && matches(p.get("year"), str(s, "year")) && matches(p.get("type"), str(s, "type"))
                    && matches(p.get("status"), str(s, "status")) && matches(p.get("season"), str(s, "season"))
                    && (letter == 0 || (LETTERS.charAt(letter - 1) == '.' ? !Character.isLetterOrDigit(first) : LETTERS.charAt(letter - 1) == first))
                    && (str(s, "name") + "\n" + str(s, "alternative_name")).toLowerCase().contains(search))
                found.add(s);
        }
        Comparator<JsonObject> byDate = Comparator.comparing(s -> str(s, "start_date"));
        Comparator<JsonObject> byName = Comparator.comparing(s -> str(s, "name").toLowerCase());
        Comparator<JsonObject> byRating = Comparator.comparing(s -> average(id(s)));
        List<Comparator<JsonObject>> orders = Arrays.asList(byDate,
                Comparator.comparing((JsonObject s) -> lastViewed.getOrDefault(id(s), 0L)).reversed(), byDate.reversed(),
                byName, Comparator.comparing(this::visitCount).reversed(), byName.reversed(), byRating.reversed(),
                byRating, Comparator.comparing(StubServer::id).reversed(), Comparator.comparing(StubServer::id));
        found.sort(orders.get(Integer.parseInt(p.getOrDefault("orderBy", "0"))));
        int offset = Math.min(Integer.parseInt(p.getOrDefault("page", "0")), found.size());
        JsonArray items = new JsonArray();
        for (JsonObject s : found.subList(offset, Math.min(found.size(), offset + Integer.parseInt(p.getOrDefault("limit", "24"))))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id(s));
            item.addProperty("nombre", str(s, "name"));
            item.addProperty("tipo", str(s, "type"));
            item.addProperty("visitas", visitCount(s));
            item.add("kind_content", s.get("kind_content"));
            items.add(images(item, id(s)));
        }
        return listReply(items);
    }

    private JsonObject emissions(String search) {
        JsonArray items = new JsonArray();
        for (JsonElement airing : catalogue.getAsJsonArray("airing")) {
            JsonObject s = series.get(id(airing.getAsJsonObject())), item = new JsonObject();
            if (!str(s, "name").toLowerCase().contains(search.toLowerCase()))
                continue;
            item.addProperty("id", id(s));
            item.addProperty("nombre", str(s, "name"));
            item.addProperty("tipo", str(s, "type"));
            item.addProperty("dia", str(airing.getAsJsonObject(), "day"));
            items.add(images(item, id(s)));
        }
        return listReply(items);
    }

    private JsonObject details(int animeId, User user) {
        JsonObject s = series.get(animeId);
        if (s == null)
            return fail("La serie no existe");
        visits.merge(animeId, 1, Integer::sum);
        JsonObject anime = new JsonObject();
        for (String key : "type name alternative_name japanese_name synopsis duration start_date status season end_date kind_content".split(" "))
            anime.add(key, s.get(key));
        List<String> genres = new ArrayList<>();
        for (JsonElement g : s.getAsJsonArray("genres"))
            genres.add(g.getAsString().substring(0, g.getAsString().lastIndexOf('-')));
        anime.addProperty("genres", String.join(",", genres));
        anime.addProperty("seens", String.valueOf(visitCount(s)));
        double average = average(animeId);
        anime.add("rating", average > 0 ? new JsonPrimitive(average) : JsonNull.INSTANCE);
        for (String relation : new String[]{"sequel", "prequel"}) {
            JsonObject related = series.get(s.get(relation + "_id").getAsInt());
            anime.addProperty(relation, related == null ? "" : str(related, "name"));
            anime.addProperty(relation + "_id", related == null ? 0 : id(related));
            anime.addProperty(relation + "_ext_cover", "");
        }
        anime.addProperty("next_episode_date", 0);
        for (JsonElement airing : catalogue.getAsJsonArray("airing"))
            if (id(airing.getAsJsonObject()) == animeId) {
                LocalDate day = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(
                        DayOfWeek.of(DAYS.indexOf(str(airing.getAsJsonObject(), "day")) + 1)));
                anime.addProperty("next_episode_date", day.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
            }
        JsonArray list = new JsonArray();
        String last = "";
        List<JsonObject> newestFirst = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("episodes"))
            newestFirst.add(e.getAsJsonObject());
        newestFirst.sort(NEWEST_FIRST);
        for (JsonObject episode : newestFirst) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id(episode));
            item.addProperty("name", str(episode, "name"));
            item.addProperty("seen", user != null && user.seen.containsKey(id(episode)));
            item.addProperty("seens", seens(episode));
            item.addProperty("release_date", str(episode, "date"));
            list.add(item);
            last = str(episode, "date").compareTo(last) > 0 ? str(episode, "date") : last;
        }
        anime.addProperty("last_episode_date", last.isEmpty() ? 0 : LocalDate.parse(last).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        anime.addProperty("img_large_url", url() + "covers/" + animeId + "_large.png");
        images(anime, animeId);
        if (user != null) {
            boolean[] flags = user.library.getOrDefault(animeId, new boolean[4]);
            for (int i = 0; i < 4; i++)
                anime.addProperty(new String[]{"favorite", "follow", "watch_after", "finished"}[i], flags[i]);
        }
        JsonObject reply = new JsonObject();
        reply.add("anime", anime);
        reply.add("episodes", list);
        return ok(reply);
    }

    private JsonObject episodeLinks(int episodeId) {
        JsonObject episode = episodes.get(episodeId);
        if (episode == null)
            return fail("El episodio no existe");
        JsonObject s = seriesOfEpisode.get(episodeId), reply = new JsonObject();
        views.merge(episodeId, 1, Integer::sum);
        lastViewed.put(id(s), System.currentTimeMillis());
        JsonArray list = s.getAsJsonArray("episodes");
        int index = 0;
        while (id(list.get(index).getAsJsonObject()) != episodeId)
            index++;
        // Each provider's link is the server's own page for the episode (or, for a "media" link, the
        // episode's media address), behind the provider's prefix as AppPrefs.parseUrlPrefix reads it
        // ("2-" reversed). A list with no prefix is type 0.
        boolean typed = false;
        JsonArray players = new JsonArray();
        for (JsonElement template : (s.has("players") ? s : catalogue).getAsJsonArray("players")) {
            String option = str(template.getAsJsonObject(), "option"), prefix = str(template.getAsJsonObject(), "prefix");
            String page = url() + (template.getAsJsonObject().has("link") ? "media/" + episodeId + ".mp4" : "players/" + episodeId + "/" + option);
            JsonObject player = new JsonObject();
            player.addProperty("option", option);
            player.addProperty("name", prefix + (prefix.equals("2-") ? new StringBuilder(page).reverse() : page));
            players.add(player);
            typed |= !prefix.isEmpty();
        }
        reply.addProperty("type", typed ? 1 : 0);
        reply.addProperty("next", index + 1 < list.size() ? id(list.get(index + 1).getAsJsonObject()) : 0);
        reply.addProperty("prev", index > 0 ? id(list.get(index - 1).getAsJsonObject()) : 0);
        reply.addProperty("episode", str(episode, "name"));
        reply.addProperty("anime", str(s, "name"));
        reply.add("ovh", catalogue.get("ad_hosts"));
        reply.add("ovm", catalogue.get("media_rules"));
        reply.add("hop", catalogue.get("button_rules"));
        reply.add("players", players);
        return ok(reply);
    }

    // ---- accounts ----

    private JsonObject login(Map<String, String> p) {
        String email = p.get("email").trim().toLowerCase(), provider = p.getOrDefault("provider_id", "normal");
        User user = users.get(email);
        if (!provider.equals("normal")) {
            // A Facebook login: the provider vouches for the e-mail, so the account is made on first use.
            if (user == null)
                users.put(email, user = new User(email, p.get("password"), provider));
        } else if (user == null) {
            return fail("No existe una cuenta con ese correo");
        } else if (!user.password.equals(p.get("password"))) {
            return fail("Contraseña incorrecta");
        }
        return session(user, "Bienvenido " + email);
    }

    private JsonObject signUp(Map<String, String> p) {
        String email = p.get("email").trim().toLowerCase();
        if (!email.contains("@") || p.getOrDefault("password", "").isEmpty())
            return fail("Correo o contraseña no válidos");
        if (users.containsKey(email))
            return fail("El correo ya está registrado");
        User user = new User(email, p.get("password"), p.getOrDefault("provider_id", "normal"));
        users.put(email, user);
        return session(user, "Cuenta creada: " + email);
    }

    private JsonObject session(User user, String message) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", message);
        reply.addProperty("token_s", token);
        return ok(reply);
    }

    private JsonObject recovery(Map<String, String> p) {
        String email = p.get("email").trim().toLowerCase();
        if (!users.containsKey(email))
            return fail("No existe una cuenta con ese correo");
        recoveries.put(email, String.valueOf(100000 + new java.util.Random().nextInt(900000)));
        return ok("Solicitud de recuperación registrada para " + email);
    }

    private JsonObject changePassword(Map<String, String> p) {
        String email = p.get("email").trim().toLowerCase();
        if (!users.containsKey(email) || !p.get("token").equals(recoveries.get(email)))
            return fail("Código de recuperación no válido");
        recoveries.remove(email);
        users.get(email).password = p.get("password");
        return ok("Contraseña actualizada");
    }

    private JsonObject suggestion(Map<String, String> p) {
        if (p.getOrDefault("comment", "").trim().isEmpty())
            return fail("Escribe un comentario");
        suggestions.add(p);
        return ok("Gracias, recibimos tu sugerencia");
    }

    // ---- the user's library ----

    private JsonObject libraryChange(User user, Map<String, String> p) {
        int animeId = id(seriesOrFail(p.get("anime_id"))), kind = Integer.parseInt(p.get("kind"));
        if (kind < 1 || kind > 4)
            return fail("Lista desconocida");
        boolean on = "1".equals(p.get("status"));
        user.library.computeIfAbsent(animeId, id -> new boolean[4])[kind - 1] = on;
        return message((on ? "Agregado a " : "Quitado de ") + LIBRARY_NAMES[kind - 1]);
    }

    /** A favourite sent with no session (LibraryManager sends kind 1 logged out): counted for the series. */
    private JsonObject favouriteCount(Map<String, String> p) {
        int animeId = id(seriesOrFail(p.get("anime_id")));
        favourites.put(animeId, Math.max(0, favourites.getOrDefault(animeId, 0) + ("1".equals(p.get("status")) ? 1 : -1)));
        return message(favourites.get(animeId) + " personas tienen esta serie en favoritos");
    }

    private JsonObject episodeChange(User user, Map<String, String> p) {
        int episodeId = Integer.parseInt(p.get("episode_id"));
        if (!episodes.containsKey(episodeId))
            return fail("El episodio no existe");
        if ("1".equals(p.get("status")))
            user.seen.put(episodeId, System.currentTimeMillis());
        else
            user.seen.remove(episodeId);
        return message(user.seen.containsKey(episodeId) ? "Episodio visto" : "Episodio no visto");
    }

    private JsonObject fullEpisode(User user, JsonObject s) {
        int marked = 0;
        for (JsonElement e : s.getAsJsonArray("episodes"))
            if (user.seen.putIfAbsent(id(e.getAsJsonObject()), System.currentTimeMillis()) == null)
                marked++;
        return message(marked + " episodios marcados como vistos");
    }

    private JsonObject libraryData(User user) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < 4; i++) {
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, boolean[]> entry : user.library.entrySet())
                if (entry.getValue()[i]) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", entry.getKey());
                    item.addProperty("name", str(series.get(entry.getKey()), "name"));
                    item.addProperty("extCover", "");
                    list.add(item);
                }
            data.add(LIBRARY_KEYS[i], list);
        }
        data.add("seens", history(user));
        return ok(data);
    }

    private JsonArray history(User user) {
        List<Map.Entry<Integer, Long>> seen = new ArrayList<>(user.seen.entrySet());
        seen.sort(Map.Entry.<Integer, Long>comparingByValue().reversed());
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Long> entry : seen) {
            JsonObject s = seriesOfEpisode.get(entry.getKey()), item = new JsonObject();
            item.addProperty("episode_id", entry.getKey());
            item.addProperty("anime_id", id(s));
            item.addProperty("anime_name", str(s, "name"));
            item.addProperty("episode_name", str(episodes.get(entry.getKey()), "name"));
            item.addProperty("extCover", "");
            list.add(item);
        }
        return list;
    }

    /** Imports LibraryManager.exportLibraryJson: kind 1 entries carry a series' flags, kind 2 a seen episode. */
    private JsonObject sync(User user, String upload) {
        user.syncUploads.add(upload);
        JsonObject library = new JsonParser().parse(upload).getAsJsonObject();
        int imported = 0;
        for (JsonElement e : library.has("response") ? library.getAsJsonArray("response") : new JsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            int id = id(entry);
            if (entry.get("kind").getAsInt() == 2 && episodes.containsKey(id)) {
                user.seen.putIfAbsent(id, System.currentTimeMillis());
                imported++;
            } else if (entry.get("kind").getAsInt() == 1 && series.containsKey(id)) {
                boolean[] flags = user.library.computeIfAbsent(id, key -> new boolean[4]);
                for (int i = 0; i < 4; i++)
                    flags[i] |= entry.has(SYNC_FLAGS[i]) && entry.get(SYNC_FLAGS[i]).getAsBoolean();
                imported++;
            }
        }
        return message(imported + " elementos sincronizados");
    }

    private JsonObject rating(User user, Map<String, String> p) {
        int animeId = id(seriesOrFail(p.get("anime_id"))), score = Integer.parseInt(p.get("score"));
        if (score < 1 || score > 5)
            return fail("Elige una calificación de 1 a 5");
        ratings.computeIfAbsent(animeId, id -> new HashMap<>()).put(user.email, score);
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", "Calificación enviada");
        reply.addProperty("rating_avg", average(animeId));
        return ok(reply);
    }

    // ---- helpers ----

    private JsonObject seriesOrFail(String animeId) {
        JsonObject s = series.get(Integer.parseInt(animeId));
        if (s == null)
            throw new IllegalArgumentException("la serie " + animeId + " no existe");
        return s;
    }

    private double average(int animeId) {
        Map<String, Integer> scores = ratings.getOrDefault(animeId, Map.of());
        return Math.round(scores.values().stream().mapToInt(Integer::intValue).average().orElse(0) * 10) / 10.0;
    }

    private int visitCount(JsonObject s) {
        return s.get("visits").getAsInt() + visits.getOrDefault(id(s), 0);
    }

    private int seens(JsonObject episode) {
        return episode.get("seens").getAsInt() + views.getOrDefault(id(episode), 0);
    }

    /**
     * A series' cover, served here: the app reads it behind its image host, which is empty on this
     * machine, so the address is whole.
     */
    private JsonObject images(JsonObject item, int animeId) {
        item.addProperty("img_url", url() + "covers/" + animeId + ".png");
        item.addProperty("ext", "");
        item.addProperty("extCover", "");
        return item;
    }

    private static boolean matches(String filter, String value) {
        return list(filter, false).isEmpty() || list(filter, false).contains(value);
    }

    /** A comma-separated filter; genre items such as "Drama-13" are reduced to their code. */
    private static List<String> list(String value, boolean codes) {
        List<String> items = new ArrayList<>();
        for (String item : (value == null ? "" : value).split(","))
            if (!item.trim().isEmpty())
                items.add(codes ? item.trim().substring(item.trim().lastIndexOf('-') + 1) : item.trim());
        return items;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static int id(JsonObject item) {
        return item.get("id").getAsInt();
    }

    private static String str(JsonObject item, String key) {
        return item.get(key).getAsString();
    }

    private static JsonObject ok(Object payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        if (payload instanceof JsonElement)
            reply.add("response", (JsonElement) payload);
        else
            reply.addProperty("response", String.valueOf(payload));
        return reply;
    }

    private static JsonObject message(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", message);
        return ok(reply);
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 0);
        reply.addProperty("response", message);
        return reply;
    }

    /** An empty list is success 0 with no message, so the app shows its own "nothing here" text. */
    private static JsonObject listReply(JsonArray items) {
        JsonObject reply = ok(items);
        reply.addProperty("success", items.size() > 0 ? 1 : 0);
        return reply;
    }
}
