// Stand-in for the app's servers, replaced for this repository: the app's back end (url_base with
// the url_* strings), its media host (images, GIFs, SMIL, captions, videos, signed downloads), the
// frames cache with the GIF maker and its short links, the MVPD config list, and the account
// service that the Gigya stand-in (GSAPI) forwards to and the data/TaskGigya* tasks call.
// Its address, paths and download key come from src/main/res/values/settings.xml, its data from
// stubs/server/data (where "{base}" stands for url_base) and stubs/server/media; every change is
// kept in memory until stop(). It runs in-process, from the project's root folder.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers every service from one HTTP server and picks the service by the first part of the path
 * in serve, unlike the real services, which sit on hosts of their own such as
 * link.theplatform.com. Requests are handled one at a time under the instance's lock; only the GIF
 * maker's thread works outside it, and it takes the lock just to add its cache post. Accounts,
 * likes, comments and posts are the JSON trees read at construction, changed in place, so a
 * restart drops every change.
 */
public class StubServer {
    private static final File SETTINGS = new File("src/main/res/values/settings.xml");
    private static final File DATA = new File("stubs/server/data");
    private static final File MEDIA = new File("stubs/server/media");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] LIKE_TYPES = {"episode", "short", "gif", "cache_gif", "cache_comment"};
    /** Short link codes: the letter of the media type in CODES, its id and the start second, e.g. s201t125. */
    private static final String CODES = "esgc";
    private static final List<String> CODE_TYPES = Arrays.asList("episode", "short", "gif", "cache_gif");
    private static final Pattern SHORT_CODE = Pattern.compile("([" + CODES + "])(\\d+)t(\\d+)");
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 180;

    private static StubServer running;

    private final Map<String, String> settings = new HashMap<String, String>();
    private final Map<String, String> routes = new HashMap<String, String>();
    private final String base;
    private final HttpServer http;
    private final ExecutorService gifMaker = Executors.newSingleThreadExecutor();
    private final byte[] secret = new byte[20];

    private final ArrayNode shows;
    private final ArrayNode shorts;
    private final ArrayNode gifs;
    private final ArrayNode cache;
    private final ArrayNode users;
    private final ArrayNode facebook;
    private final JsonNode releases;
    private final JsonNode mvpdProviders;
    /** The episode or short of each frameset, by name. */
    private final Map<String, JsonNode> framesets = new HashMap<String, JsonNode>();
    /** Registration tokens: {} from initRegistration, the pending account, or {"link": providerUID}. */
    private final Map<String, ObjectNode> regTokens = new HashMap<String, ObjectNode>();
    /** The GIFs made, by file name, once they are ready. */
    private final Map<String, byte[]> madeGifs = new ConcurrentHashMap<String, byte[]>();
    private volatile String facebookIdentity;
    private int nextId = 1000;

    /**
     * Starts the server unless it runs already.
     */
    public static synchronized void start() throws IOException {
        if (running == null) {
            running = new StubServer();
            running.http.start();
        }
    }

    /**
     * Stops the server; what it kept is gone, and the next start begins from the data again.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.gifMaker.shutdownNow();
            running = null;
        }
    }

    /**
     * Chooses the Facebook identity, by its providerUID, that the next Facebook sign-in
     * (socialize.login) signs in as.
     */
    public static synchronized void setFacebookIdentity(String providerUID) {
        running.facebookIdentity = providerUID;
    }

    private StubServer() throws IOException {
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SETTINGS)
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element string = (Element) strings.item(i);
                settings.put(string.getAttribute("name"), string.getTextContent());
                if (string.getAttribute("name").startsWith("url_")) {
                    routes.put(string.getTextContent(), string.getAttribute("name"));
                }
            }
        } catch (Exception e) {
            throw new IOException("Cannot read " + SETTINGS, e);
        }
        base = settings.get("url_base");
        // The signing secret is drawn at random on each start, unlike Gigya, which signs with the
        // site's own partner secret; a UIDSignature issued before a restart no longer passes
        // url_login afterwards.
        new SecureRandom().nextBytes(secret);

        shows = (ArrayNode) data("shows.json").get("shows");
        shorts = (ArrayNode) data("shorts.json").get("shorts");
        gifs = (ArrayNode) data("gifs.json").get("gifs");
        cache = (ArrayNode) data("cache.json").get("cache");
        JsonNode userData = data("users.json");
        users = (ArrayNode) userData.get("users");
        facebook = (ArrayNode) userData.get("facebook");
        facebookIdentity = userData.get("facebook_default").asText();
        releases = data("releases.json");
        mvpdProviders = data("mvpd_providers.json");
        items("episode").forEach(item -> framesets.put(item.get("frameset").asText(), item));
        shorts.forEach(item -> framesets.put(item.get("frameset").asText(), item));

        URI address = URI.create(base);
        http = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        http.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    serve(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                text(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
    }

    private JsonNode data(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
        return JSON.readTree(text.replace("{base}", base));
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> p = params(exchange);
        if (path.startsWith("gigya/")) {
            json(exchange, accounts(path.substring("gigya/".length()), p));
        } else if (path.startsWith("media/")) {
            file(exchange, path.substring("media/".length()));
        } else if (path.startsWith("link.theplatform.com/s/")) {
            release(exchange, path.substring("link.theplatform.com/s/".length()), p);
        } else if (path.startsWith("frames/")) {
            frame(exchange, path.split("/"));
        } else if (path.startsWith("made/")) {
            byte[] gif = madeGifs.get(path.substring("made/".length()));
            if (gif == null) {
                text(exchange, 404, "Not ready");
            } else {
                send(exchange, 200, "image/gif", gif);
            }
        } else if (path.startsWith("b/")) {
            shortLink(exchange, path.substring("b/".length()));
        } else if (path.equals("vendor/mvpd_providers.php")) {
            json(exchange, mvpdProviders);
        } else if (routes.containsKey(path)) {
            backEnd(exchange, routes.get(path), p);
        } else {
            text(exchange, 404, "Not found");
        }
    }

    // ---------------------------------------------------------------- the app's back end

    private void backEnd(HttpExchange exchange, String route, Map<String, String> p) throws Exception {
        ObjectNode user = user(p.get("UID"));
        if (route.equals("url_download")) {
            download(exchange, p.get("hash"), p.get("mm"));
            return;
        }
        json(exchange, switch (route) {
            case "url_shows" -> page("shows", shows, p);
            case "url_shorts" -> page("shorts", shorts, p);
            case "url_gifs" -> page("gifs", gifs, p);
            case "url_cache" -> page("cache", cache, p);
            case "url_cache_fb" -> page("cache", friendsItems(p.get("friends")), p);
            case "url_login" -> login(user, p);
            case "url_profile" -> profile(user);
            case "url_favorites" -> favorites(user);
            case "url_contribution" -> contributions(user);
            case "url_like", "url_unlike" -> like(user, p.get("media_type"), p.get("media_id"), route.equals("url_like"));
            case "url_comment" -> comment(user, p.get("media_type"), p.get("media_id"), p.get("comment"));
            case "url_cache_comment" -> cacheComment(user, p.get("comment"));
            case "url_create_gif" -> createGif(user, p);
            case "url_make_bitly" -> makeShortLink(p);
            default -> failure("Unknown request", 404);
        });
    }

    /**
     * One page of the items under the field: sort=popular puts the most liked first, any other
     * sort the latest; then offset items are skipped and at most limit given.
     */
    private ObjectNode page(String field, Iterable<JsonNode> items, Map<String, String> p) {
        List<JsonNode> sorted = new ArrayList<JsonNode>();
        items.forEach(sorted::add);
        sorted.sort("popular".equals(p.get("sort"))
                ? Comparator.comparingInt(this::likes).reversed().thenComparing(latest()) : latest());
        int offset = number(p.get("offset"), 0);
        int limit = number(p.get("limit"), 10);
        ObjectNode result = JSON.createObjectNode();
        ArrayNode page = result.putArray(field);
        sorted.stream().skip(offset).limit(limit).forEach(page::add);
        return result;
    }

    private Comparator<JsonNode> latest() {
        return Comparator.comparing(this::date).reversed();
    }

    /** A show's date is that of its latest episode. */
    private String date(JsonNode item) {
        if (item.has("episodes")) {
            String latest = "";
            for (JsonNode episode : item.get("episodes")) {
                latest = date(episode).compareTo(latest) > 0 ? date(episode) : latest;
            }
            return latest;
        }
        return item.has("createdAt") ? item.get("createdAt").asText() : item.path("created_at").asText();
    }

    /** A show's likes are those of its episodes. */
    private int likes(JsonNode item) {
        int likes = item.path("likes").asInt();
        for (JsonNode episode : item.path("episodes")) {
            likes += episode.path("likes").asInt();
        }
        return likes;
    }

    /** The cache posts of the users whose Facebook identities are among the comma-joined providerUIDs. */
    private List<JsonNode> friendsItems(String friends) {
        Set<String> providerUIDs = new HashSet<String>();
        for (String friend : String.valueOf(friends).split(",")) {
            providerUIDs.add(friend.trim());
        }
        Set<Integer> userIds = new HashSet<Integer>();
        for (JsonNode account : users) {
            if (providerUIDs.contains(account.path("facebook").asText())) {
                userIds.add(account.get("id").asInt());
            }
        }
        List<JsonNode> items = new ArrayList<JsonNode>();
        for (JsonNode item : cache) {
            if (userIds.contains(item.get("userId").asInt())) {
                items.add(item);
            }
        }
        return items;
    }

    private ObjectNode login(ObjectNode user, Map<String, String> p) {
        if (user == null || !sign(user.get("UID").asText(), number(p.get("signatureTimestamp"), 0))
                .equals(p.get("UIDSignature"))) {
            return failure("Invalid user signature", 401);
        }
        if (p.get("username") != null && p.get("username").length() > 0) {
            user.put("username", p.get("username"));
        }
        return profile(user);
    }

    private ObjectNode profile(ObjectNode user) {
        if (user == null) {
            return failure("Unknown user", 404);
        }
        ObjectNode result = success();
        ObjectNode profile = result.putObject("user");
        profile.set("id", user.get("id"));
        profile.set("username", user.get("username"));
        profile.set("avatar_id", user.get("avatar_id"));
        profile.set("likes", user.get("likes"));
        return result;
    }

    /** What the user liked, in the shape of DataFavorite. */
    private ObjectNode favorites(ObjectNode user) {
        if (user == null) {
            return failure("Unknown user", 404);
        }
        ObjectNode result = success();
        ArrayNode favorites = result.putArray("favorites");
        for (String type : LIKE_TYPES) {
            for (JsonNode id : user.get("likes").get(type)) {
                ObjectNode item = item(type, id.asText());
                if (item != null) {
                    favorites.add(favorite(type, item));
                }
            }
        }
        return result;
    }

    private ObjectNode favorite(String type, ObjectNode item) {
        ObjectNode favorite = JSON.createObjectNode();
        favorite.put("itemType", type);
        for (String field : new String[]{"id", "userId", "username", "likes", "comments", "bitly_url", "mediaUrl",
                "createdAt", "description", "frame_type", "hash", "show", "season", "episode"}) {
            if (item.has(field)) {
                favorite.set(field, item.get(field));
            }
        }
        copy(item, "media_url", favorite, "mediaUrl");
        copy(item, "preview_url", favorite, "previewUrl");
        copy(item, "created_at", favorite, "createdAt");
        copy(item, "num_frames", favorite, "numFrames");
        copy(item, "releaseURL", favorite, "releaseURL");
        copy(item, "release_url", favorite, "releaseURL");
        copy(item, "frameset", favorite, type.equals("short") ? "frames" : "frameSet");
        copy(type.equals("gif") ? item.get("description") : item.has("text") ? item.get("text") : item.get("title"),
                favorite, "text");
        return favorite;
    }

    private ObjectNode contributions(ObjectNode user) {
        if (user == null) {
            return failure("Unknown user", 404);
        }
        List<JsonNode> posts = new ArrayList<JsonNode>();
        for (JsonNode item : cache) {
            if (item.get("userId").equals(user.get("id"))) {
                posts.add(item);
            }
        }
        posts.sort(latest());
        ObjectNode result = success();
        result.putArray("contributions").addAll(posts);
        return result;
    }

    private ObjectNode like(ObjectNode user, String type, String id, boolean like) {
        ObjectNode item = item(type, id);
        if (user == null || item == null || !user.get("likes").has(type)) {
            return failure("Unknown user or media", 404);
        }
        ArrayNode liked = (ArrayNode) user.get("likes").get(type);
        int index = -1;
        for (int i = 0; i < liked.size(); i++) {
            index = liked.get(i).asText().equals(id) ? i : index;
        }
        if (like == (index >= 0)) {
            return failure(like ? "Already liked" : "Not liked", 409);
        }
        if (like) {
            liked.add(item.get("id").asInt());
        } else {
            liked.remove(index);
        }
        item.put("likes", item.path("likes").asInt() + (like ? 1 : -1));
        ObjectNode result = success();
        if (like) {
            result.put("like_id", nextId++);
        }
        return result;
    }

    private ObjectNode comment(ObjectNode user, String type, String id, String text) {
        ObjectNode item = item(type, id);
        if (user == null || item == null) {
            return failure("Unknown user or media", 404);
        }
        if (text == null || text.trim().isEmpty()) {
            return failure("Empty comment", 400);
        }
        ObjectNode comment = item.withArray("comments").addObject();
        comment.put("id", nextId++);
        comment.set("author", user.get("username"));
        comment.set("user_id", user.get("id"));
        comment.set("user_avatar_id", user.get("avatar_id"));
        comment.put("comment", encode(text));
        return success();
    }

    private ObjectNode cacheComment(ObjectNode user, String text) {
        if (user == null) {
            return failure("Unknown user", 404);
        }
        if (text == null || text.trim().isEmpty()) {
            return failure("Empty comment", 400);
        }
        ObjectNode post = post(user, "cache_comment");
        post.put("text", encode(text));
        cache.add(post);
        ObjectNode result = success();
        result.set("cache_comment", post);
        return result;
    }

    /** A new cache post of the user, with no likes or comments yet. */
    private ObjectNode post(ObjectNode user, String type) {
        ObjectNode post = JSON.createObjectNode();
        post.put("id", nextId++);
        post.set("userId", user.get("id"));
        post.set("username", user.get("username"));
        post.put("itemType", type);
        post.putArray("comments");
        post.put("likes", 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        post.put("createdAt", format.format(new Date()));
        return post;
    }

    /** The item of the media type ("episode", "short", "gif", "cache_gif", "cache_comment") and id. */
    private ObjectNode item(String type, String id) {
        for (JsonNode item : items(String.valueOf(type))) {
            if (item.get("id").asText().equals(id)) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    private List<JsonNode> items(String type) {
        List<JsonNode> items = new ArrayList<JsonNode>();
        if (type.equals("episode")) {
            shows.forEach(show -> show.get("episodes").forEach(items::add));
        } else if (type.equals("short") || type.equals("gif")) {
            (type.equals("short") ? shorts : gifs).forEach(items::add);
        } else {
            cache.forEach(item -> {
                if (item.get("itemType").asText().equals(type)) {
                    items.add(item);
                }
            });
        }
        return items;
    }

    private ObjectNode user(String uid) {
        for (JsonNode user : users) {
            if (user.get("UID").asText().equals(uid)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- media

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(MEDIA, name);
        if (name.contains("/") || !file.isFile()) {
            text(exchange, 404, "Not found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".srt") ? "application/x-subrip" : "video/mp4";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * A release of the video platform: the SMIL naming its video and captions, or with
     * format=redirect the video itself. A TV-provider-gated release answers responseCode 403 (or
     * status 403 for the redirect) unless the request carries an auth token.
     */
    private void release(HttpExchange exchange, String id, Map<String, String> p) throws IOException {
        JsonNode release = releases.get(id);
        if (release == null) {
            text(exchange, 404, "Not found");
            return;
        }
        boolean authorized = !release.path("tv_gated").asBoolean() || (p.get("auth") != null && p.get("auth").length() > 0);
        if ("redirect".equals(p.get("format"))) {
            if (authorized) {
                exchange.getResponseHeaders().set("Location", base + "media/" + release.get("video").asText());
                exchange.sendResponseHeaders(302, -1);
            } else {
                text(exchange, 403, "Forbidden");
            }
            return;
        }
        String body = authorized
                ? "<ref src=\"" + base + "media/" + release.get("video").asText() + "\" height=\"360\" width=\"640\"/>"
                    + "<textstream src=\"" + base + "media/" + release.get("captions").asText() + "\" type=\"application/x-subrip\"/>"
                : "<ref src=\"\" title=\"Unauthorized\"><param name=\"responseCode\" value=\"403\"/></ref>";
        send(exchange, 200, "application/smil+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smil><body><seq>"
                + body + "</seq></body></smil>\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An episode's video, for a download signed as FoxAdhdUtils.buildSignedDownloadUrl signs it:
     * mm = md5hex("hash|adhd_download_api_key|millis") + "|" + millis.
     */
    private void download(HttpExchange exchange, String hash, String mm) throws Exception {
        JsonNode release = hash == null ? null : releases.get(hash);
        String[] signature = String.valueOf(mm).split("\\|");
        if (release == null) {
            text(exchange, 404, "Not found");
        } else if (signature.length != 2
                || !md5Hex(hash + "|" + settings.get("adhd_download_api_key") + "|" + signature[1]).equals(signature[0])) {
            text(exchange, 403, "Bad signature");
        } else {
            file(exchange, release.get("video").asText());
        }
    }

    // ---------------------------------------------------------------- frames cache and GIF maker

    /** frames/<frameset>/<5-digit frame number, from 1>.<frame type>, a generated solid frame. */
    private void frame(HttpExchange exchange, String[] path) throws IOException {
        Matcher name = Pattern.compile("(\\d{5})\\.(\\w+)").matcher(path.length == 3 ? path[2] : "");
        JsonNode item = path.length == 3 ? framesets.get(path[1]) : null;
        if (item == null || !name.matches() || !name.group(2).equals(item.get("frame_type").asText())
                || Integer.parseInt(name.group(1)) < 1 || Integer.parseInt(name.group(1)) > item.get("num_frames").asInt()) {
            text(exchange, 404, "Not found");
            return;
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(frame(path[1], Integer.parseInt(name.group(1))), name.group(2), image);
        send(exchange, 200, "image/" + (name.group(2).equals("jpg") ? "jpeg" : name.group(2)), image.toByteArray());
    }

    /** Frame n of the frameset: one colour, which shifts from frame to frame. */
    private static BufferedImage frame(String frameset, int n) {
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(((frameset.hashCode() & 0xff) + n * 2) / 256f, 0.6f, 0.9f));
        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        g.dispose();
        return image;
    }

    /**
     * Starts making the animated GIF of frames start_frame..end_frame of file_base, cropped to the
     * square at crop_x, crop_y with side crop_dimensions, with the texts on top and bottom. It is
     * at long_url once ready (404 until then); made by a known user, it also becomes a cache post.
     */
    private ObjectNode createGif(ObjectNode user, Map<String, String> p) {
        String frameset = String.valueOf(p.get("file_base"));
        int start = number(p.get("start_frame"), 0);
        int end = number(p.get("end_frame"), 0);
        int side = number(p.get("crop_dimensions"), 0);
        Rectangle crop = new Rectangle(number(p.get("crop_x"), 0), number(p.get("crop_y"), 0), side, side)
                .intersection(new Rectangle(FRAME_WIDTH, FRAME_HEIGHT));
        if (!framesets.containsKey(frameset) || start < 1 || start > end || end > framesets.get(frameset).get("num_frames").asInt()) {
            return failure("Unknown frameset or frame range", 400);
        }
        if (crop.isEmpty()) {
            return failure("Crop outside the frames", 400);
        }
        String name = (nextId++) + ".gif";
        String longUrl = base + "made/" + name;
        ObjectNode post = user == null ? null : post(user, "cache_gif");
        if (post != null) {
            post.put("mediaUrl", longUrl);
            post.put("bitly_url", shortUrl("cache_gif", post.get("id").asInt(), 0));
        }
        String upper = p.get("upper_text_field");
        String lower = p.get("lower_text_field");
        gifMaker.execute(() -> {
            try {
                madeGifs.put(name, makeGif(frameset, start, end, crop, upper, lower));
                if (post != null) {
                    synchronized (this) {
                        cache.add(post);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        ObjectNode result = success();
        result.put("gifOwner", user == null ? "" : user.get("UID").asText());
        result.put("long_url", longUrl);
        result.put("short_url", post == null ? longUrl : post.get("bitly_url").asText());
        return result;
    }

    private static byte[] makeGif(String frameset, int start, int end, Rectangle crop, String upper, String lower)
            throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int n = start; n <= end; n++) {
                BufferedImage image = new BufferedImage(crop.width, crop.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.drawImage(frame(frameset, n), -crop.x, -crop.y, null);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, crop.height / 8)));
                FontMetrics metrics = g.getFontMetrics();
                caption(g, upper, crop.width, metrics.getAscent() + 2);
                caption(g, lower, crop.width, crop.height - metrics.getDescent() - 2);
                g.dispose();

                IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("transparentColorIndex", "0");
                control.setAttribute("delayTime", "4");  // in 1/100 s: 24 frames a second, about
                if (n == start) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});  // loop for ever
                    child(root, "ApplicationExtensions").appendChild(loop);
                }
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    private static void caption(Graphics2D g, String text, int width, int baseline) {
        if (text != null && text.length() > 0) {
            int x = (width - g.getFontMetrics().stringWidth(text)) / 2;
            g.setColor(Color.BLACK);
            g.drawString(text, x + 1, baseline + 1);
            g.setColor(Color.WHITE);
            g.drawString(text, x, baseline);
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (parent.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) parent.item(i);
            }
        }
        IIOMetadataNode child = new IIOMetadataNode(name);
        parent.appendChild(child);
        return child;
    }

    /** make_bitly?media_type&media_id&media_start=<n>ms: a short link to the item at that time. */
    private ObjectNode makeShortLink(Map<String, String> p) {
        String type = String.valueOf(p.get("media_type"));
        ObjectNode item = item(type, p.get("media_id"));
        int seconds = number(String.valueOf(p.get("media_start")).replace("ms", ""), 0) / 1000;
        if (item == null || !CODE_TYPES.contains(type)) {
            return failure("Unknown media", 404);
        }
        ObjectNode result = success();
        result.put("bitly_url", shortUrl(type, item.get("id").asInt(), seconds));
        result.put("long_url", target(type, item, seconds));
        return result;
    }

    /** The short link to the item of the type at that second, in the form SHORT_CODE reads. */
    private String shortUrl(String type, int id, int seconds) {
        // Unlike Bitly's codes, this code spells out the media type, id and second, so shortLink
        // can read it back through SHORT_CODE without keeping any table of links.
        return base + "b/" + CODES.charAt(CODE_TYPES.indexOf(type)) + id + "t" + seconds;
    }

    private void shortLink(HttpExchange exchange, String code) throws IOException {
        Matcher link = SHORT_CODE.matcher(code);
        String type = link.matches() ? CODE_TYPES.get(CODES.indexOf(link.group(1))) : null;
        ObjectNode item = type == null ? null : item(type, link.group(2));
        if (item == null) {
            text(exchange, 404, "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Location", target(type, item, Integer.parseInt(link.group(3))));
        exchange.sendResponseHeaders(302, -1);
    }

    /** Where a short link leads: a video from the given second on, or the GIF. */
    private String target(String type, JsonNode item, int seconds) {
        if (type.equals("episode") || type.equals("short")) {
            return item.path(type.equals("short") ? "releaseURL" : "release_url").asText()
                    + "?switch=http&format=redirect#t=" + seconds;
        }
        return item.has("mediaUrl") ? item.get("mediaUrl").asText() : item.get("media_url").asText();
    }

    // ---------------------------------------------------------------- account service

    /**
     * The account service's methods, answered as Gigya answers them: errorCode 0 or one of the
     * codes of data/GigyaErrorCodes, always with HTTP status 200.
     */
    private ObjectNode accounts(String method, Map<String, String> p) throws Exception {
        ObjectNode account;
        ObjectNode pending = p.get("regToken") == null ? null : regTokens.get(p.get("regToken"));
        switch (method) {
            case "accounts.login":
                account = byEmail(p.get("loginID"));
                if (account == null || !account.has("password") || !account.get("password").asText().equals(p.get("password"))) {
                    return error(403042, "Invalid LoginID");
                }
                if (!account.path("verified").asBoolean()) {
                    return error(206002, "Account Pending Verification");
                }
                ObjectNode result = session(account);
                result.putObject("profile").put("email", account.get("email").asText())
                        .put("firstName", account.get("username").asText());
                return result;
            case "accounts.isAvailableLoginID":
                return ok().put("isAvailable", byEmail(p.get("loginID")) == null);
            case "accounts.initRegistration":
                String token = token();
                regTokens.put(token, JSON.createObjectNode());
                return ok().put("regToken", token);
            case "accounts.register":
                if (pending == null || pending.size() > 0) {
                    return error(400006, "Invalid parameter value: regToken");
                }
                if (byEmail(p.get("email")) != null) {
                    return error(403043, "Login identifier exists");
                }
                regTokens.remove(p.get("regToken"));
                account = account(p.get("email"), JSON.readTree(String.valueOf(p.get("profile"))).path("firstName").asText(), null);
                account.put("password", p.get("password"));
                return session(account);
            // Only answers: unlike Gigya, no reset e-mail is sent, and the stored password stays
            // as it is.
            case "accounts.resetPassword":
                account = byEmail(p.get("loginID"));
                return account == null || !account.has("password") ? error(403047, "Login identifier does not exist") : ok();
            // Signs in with no Facebook dialog or token, as the identity chosen by
            // setFacebookIdentity, or facebook_default from users.json until that is called; the
            // provider is only checked to be "facebook".
            case "socialize.login":
                return facebookLogin(p.get("provider"));
            case "socialize.logout":
                return ok();
            case "accounts.setAccountInfo":
                if (pending == null || !pending.has("UID")) {
                    return error(400006, "Invalid parameter value: regToken");
                }
                pending.set("data", JSON.readTree(String.valueOf(p.get("data"))));
                return ok();
            case "accounts.finalizeRegistration":
                if (pending == null || !pending.has("UID")) {
                    return error(400006, "Invalid parameter value: regToken");
                }
                regTokens.remove(p.get("regToken"));
                pending.put("registered", true);
                return session(pending);
            case "accounts.linkAccounts":
                account = user(p.get("UID"));
                if (pending == null || !pending.has("link")) {
                    return error(400006, "Invalid parameter value: regToken");
                }
                if (account == null || !account.get("email").asText().equalsIgnoreCase(p.get("loginID"))
                        || !account.path("password").asText().equals(p.get("password"))) {
                    return error(403042, "Invalid LoginID");
                }
                regTokens.remove(p.get("regToken"));
                account.set("facebook", pending.get("link"));
                return ok();
            // The friends come from the "friends" list that users.json gives the caller's linked
            // identity, not from Facebook; an account with no linked identity gets an empty list.
            case "socialize.getFriendsInfo":
                account = user(p.get("UID"));
                if (account == null) {
                    return error(403005, "Unauthorized user");
                }
                ObjectNode friendsInfo = ok();
                ArrayNode friends = friendsInfo.putArray("friends");
                for (JsonNode providerUID : identity(account.path("facebook").asText()).path("friends")) {
                    ObjectNode friend = friends.addObject();
                    ObjectNode siteUser = byFacebook(providerUID.asText());
                    friend.put("isSiteUser", siteUser != null);
                    if (siteUser != null) {
                        friend.set("UID", siteUser.get("UID"));
                    }
                    friend.putArray("identities").add(identityInfo(identity(providerUID.asText())));
                }
                return friendsInfo;
            default:
                return error(400096, "Not supported: " + method);
        }
    }

    /**
     * Signs in as the current Facebook identity: its account if it has one (206001 while that is
     * pending registration), 403043 if an account has its e-mail, else a new account pending
     * registration (206001).
     */
    private ObjectNode facebookLogin(String provider) {
        if (!"facebook".equals(provider)) {
            return error(400099, "Invalid provider");
        }
        ObjectNode identity = identity(facebookIdentity);
        ObjectNode account = byFacebook(facebookIdentity);
        if (account != null && account.path("registered").asBoolean(true)) {
            return session(account);
        }
        String token = token();
        ObjectNode sameEmail = byEmail(identity.get("email").asText());
        if (account == null && sameEmail != null) {
            regTokens.put(token, JSON.createObjectNode().put("link", facebookIdentity));
            return error(403043, "Login identifier exists")
                    .put("existingLoginID", sameEmail.get("email").asText())
                    .put("x_regToken", token);
        }
        if (account == null) {
            account = account(identity.get("email").asText(),
                    identity.get("firstName").asText() + " " + identity.get("lastName").asText(), facebookIdentity);
            account.put("registered", false);
        }
        regTokens.values().remove(account);
        regTokens.put(token, account);
        return error(206001, "Account Pending Registration").put("x_regToken", token);
    }

    /** A new verified account, and the app's user with no likes. */
    private ObjectNode account(String email, String username, String facebookUID) {
        int id = 0;
        for (JsonNode user : users) {
            id = Math.max(id, user.get("id").asInt());
        }
        ObjectNode account = users.addObject();
        account.put("id", id + 1);
        account.put("UID", token().substring(0, 8));
        account.put("email", email);
        account.put("username", username);
        account.put("avatar_id", 0);
        account.put("verified", true);
        if (facebookUID != null) {
            account.put("facebook", facebookUID);
        }
        ObjectNode likes = account.putObject("likes");
        for (String type : LIKE_TYPES) {
            likes.putArray(type);
        }
        return account;
    }

    /** A signed-in answer: the UID with the signature that url_login accepts, and the identities. */
    private ObjectNode session(ObjectNode account) {
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        ObjectNode result = ok();
        result.set("UID", account.get("UID"));
        result.put("UIDSignature", sign(account.get("UID").asText(), timestamp));
        result.put("signatureTimestamp", timestamp);
        result.put("isRegistered", true);
        result.put("isVerified", true);
        result.put("isActive", true);
        ArrayNode identities = result.putArray("identities");
        if (account.has("facebook")) {
            identities.add(identityInfo(identity(account.get("facebook").asText())));
        }
        return result;
    }

    /** Gigya's UID signature: HMAC-SHA1 of "timestamp_UID" under this server's secret, in Base64. */
    private String sign(String uid, int timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal((timestamp + "_" + uid).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private ObjectNode identity(String providerUID) {
        for (JsonNode identity : facebook) {
            if (identity.get("providerUID").asText().equals(providerUID)) {
                return (ObjectNode) identity;
            }
        }
        return JSON.createObjectNode();
    }

    private static ObjectNode identityInfo(ObjectNode identity) {
        ObjectNode info = JSON.createObjectNode().put("provider", "facebook");
        info.set("providerUID", identity.get("providerUID"));
        info.set("firstName", identity.get("firstName"));
        info.set("lastName", identity.get("lastName"));
        return info;
    }

    private ObjectNode byEmail(String email) {
        for (JsonNode user : users) {
            if (user.get("email").asText().equalsIgnoreCase(email)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    private ObjectNode byFacebook(String providerUID) {
        for (JsonNode user : users) {
            if (user.path("facebook").asText().equals(providerUID)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    private static String token() {
        byte[] token = new byte[12];
        new SecureRandom().nextBytes(token);
        return hex(token);
    }

    private static ObjectNode ok() {
        return JSON.createObjectNode().put("errorCode", 0).put("statusCode", 200).put("statusReason", "OK");
    }

    private static ObjectNode error(int code, String message) {
        return JSON.createObjectNode().put("errorCode", code).put("errorMessage", message)
                .put("errorDetails", message).put("statusCode", code / 1000).put("statusReason", message);
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    private static ObjectNode success() {
        return JSON.createObjectNode().put("success", true);
    }

    private static ObjectNode failure(String error, int code) {
        return JSON.createObjectNode().put("success", false).put("error", error).put("error_code", code);
    }

    private static void copy(JsonNode from, String field, ObjectNode to, String name) {
        if (from.hasNonNull(field)) {
            to.set(name, from.get(field));
        }
    }

    private static void copy(JsonNode value, ObjectNode to, String name) {
        if (value != null && !value.isNull()) {
            to.set(name, value);
        }
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String md5Hex(String data) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The query's parameters and, for a POST, the form's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String form = exchange.getRequestURI().getRawQuery() + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void json(HttpExchange exchange, JsonNode body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    private static void text(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
