// ClipServer: a small stand-in for the app's web clip server (www. and upload.clipserver.example), for running
// and testing the app here. It is not the real service; it answers the POST /api/<endpoint> calls the app makes
// (see shared/spec/servers.md Part 1) and serves the thumbnail and mp4 URLs it hands out.
// Run from the repo root:  java stubs/ClipServer.java <port> [dataDir] [seedFile]
//   port 0 picks a free port. Binds 127.0.0.1 only and prints "ClipServer listening on http://127.0.0.1:<port>/".
//   dataDir keeps uploaded clips, session photos and comments (default: a fresh temp folder).
//   seedFile defaults to clipserver-seed.tsv beside this file (venues, sessions, clips, users).
// Users, tokens, favourites, claims and tags live in memory only. JDK only (com.sun.net.httpserver).

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Answers the app's HTTP calls from in-memory tables filled by the seed file: main binds the
 * loopback port, loads the seed, then hands every request to handle, which picks a route by path
 * prefix. For an API call, the multipart body is split into text fields and file parts, then call
 * runs the endpoint while holding the server's lock, because the pool threads share the maps and
 * id counters. Each reply map is written as ASCII JSON; an err reply still goes out with HTTP 200
 * and its code in the body, while a Fail sets the HTTP status itself.
 */
public class ClipServer {
    record Site(long id, String name, List<String> groups, double lat, double lon) {}
    record Sess(long id, Site site, String group, String name, long start, long end, String tags) {}
    static class Clip { long id, sessionId, time; String title, tags, siteName, group, clipName, owner; Path file; }  // owner/file: uploads only
    static class User { int id; String email, pass, channel; final LinkedHashSet<Long> favs = new LinkedHashSet<>(), claims = new LinkedHashSet<>(); }
    record FilePart(String filename, byte[] data) {}
    static class Fail extends Exception { final int status; Fail(int s, String m) { super(m); status = s; } }

    final String base;
    final Path dataDir, placeholderMp4;
    final byte[] thumbPng;
    final Map<Long, Site> sites = new LinkedHashMap<>();
    final Map<Long, Sess> sessions = new LinkedHashMap<>();
    final TreeMap<Long, Clip> clips = new TreeMap<>();
    final Map<String, User> usersByEmail = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    long nextClipId = 9001;
    int nextUserId = 1, nextContentId = 1;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: java stubs/ClipServer.java <port> [dataDir] [seedFile]"); System.exit(2); }
        System.setProperty("java.awt.headless", "true");
        Path here = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/ClipServer.java")).toAbsolutePath().getParent();
        Path dataDir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("clipserver");
        Path seed = args.length > 2 ? Paths.get(args[2]) : here.resolve("clipserver-seed.tsv");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 50);
        int port = http.getAddress().getPort();
        ClipServer s = new ClipServer("http://127.0.0.1:" + port + "/", dataDir, here.resolve("clipserver-placeholder.mp4"));
        s.loadSeed(seed);
        http.createContext("/", ex -> s.handle(ex));
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("ClipServer data dir: " + dataDir.toAbsolutePath());
        System.out.println("ClipServer listening on " + s.base);
        System.out.flush();
    }

    ClipServer(String base, Path dataDir, Path placeholderMp4) throws IOException {
        this.base = base; this.dataDir = dataDir; this.placeholderMp4 = placeholderMp4;
        Files.createDirectories(dataDir.resolve("content"));
        Files.createDirectories(dataDir.resolve("uploads"));
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(46, 125, 50));   // plain green placeholder, same bytes for every thumbnail URL
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        thumbPng = png.toByteArray();
    }

    void loadSeed(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "site" -> { Site st = new Site(Long.parseLong(f[1]), f[2], List.of(f[3].split("\\|")), Double.parseDouble(f[4]), Double.parseDouble(f[5])); sites.put(st.id(), st); }
                case "session" -> { Sess se = new Sess(Long.parseLong(f[1]), sites.get(Long.parseLong(f[2])), f[3], f[4], Long.parseLong(f[5]), Long.parseLong(f[6]), f.length > 7 ? f[7] : ""); sessions.put(se.id(), se); }
                case "clip" -> {
                    Clip c = new Clip(); c.id = Long.parseLong(f[1]); c.sessionId = Long.parseLong(f[2]); c.title = f[3]; c.tags = f[4]; c.time = Long.parseLong(f[5]);
                    Sess se = sessions.get(c.sessionId); c.siteName = se.site().name(); c.group = se.group(); c.clipName = "c_" + c.time + ".mp4";
                    clips.put(c.id, c);
                }
                case "user" -> addUser(f[1], f[2], f[3]);
                default -> throw new IOException("bad seed line: " + line);
            }
        }
    }

    User addUser(String email, String pass, String channel) {
        User u = new User(); u.id = nextUserId++; u.email = email; u.pass = pass; u.channel = channel;
        usersByEmail.put(email.toLowerCase(Locale.ROOT), u);
        return u;
    }

    // ---------------------------------------------------------------- HTTP dispatch
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/")) status = api(ex, path.substring(5), body);
            else if (path.startsWith("/thumbs/")) status = thumb(ex, path.substring(8));
            else if (path.startsWith("/media/")) status = media(ex, path.substring(7));
            else if (path.startsWith("/venue/")) status = venuePage(ex, path.substring(7));
            else status = send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException e) {
            System.out.println("  (" + e + ")");
            try { if (ex.getResponseCode() < 0) status = send(ex, 500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.US_ASCII)); } catch (IOException ignored) { }
        } finally {
            ex.close();
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
        }
    }

    int api(HttpExchange ex, String endpoint, byte[] body) throws IOException {
        Map<String, String> f = new HashMap<>();
        Map<String, FilePart> files = new HashMap<>();
        parseForm(ex.getRequestHeaders().getFirst("Content-Type"), body, f, files);
        if (endpoint.equals("naming")) return send(ex, 200, "text/plain", (base + "api/").getBytes(StandardCharsets.US_ASCII));
        Object reply;
        try {
            synchronized (this) { reply = call(endpoint, f, files); }
        } catch (Fail e) {  // only for fav/unfav/claim/unclaim/tag/unknown endpoints: the app reads the HTTP status there
            return send(ex, e.status, "application/json", json(err(e.status, reasonPhrase(e.status), e.getMessage())).getBytes(StandardCharsets.US_ASCII));
        }
        return send(ex, 200, "application/json", json(reply).getBytes(StandardCharsets.US_ASCII));
    }

    Object call(String ep, Map<String, String> f, Map<String, FilePart> files) throws Fail, IOException {
        switch (ep) {
            case "auth": {
                User u = usersByEmail.get(get(f, "userEmail").toLowerCase(Locale.ROOT));
                if (u == null || !u.pass.equals(get(f, "userPass"))) return err(401, "Unauthorized", "Wrong email or password");
                return obj("result", 200, "marAuth", newToken(u), "userName", u.channel);
            }
            case "register": {
                String email = get(f, "userEmail"), pass = get(f, "userPass"), channel = get(f, "userName");
                if (!email.matches("[^@\\s]+@[^@\\s]+")) return err(400, "Bad Request", "Invalid email address");
                if (pass.length() < 4) return err(400, "Bad Request", "Password must have at least 4 characters");
                if (!channel.matches("[A-Za-z0-9_.]+")) return err(400, "Bad Request", "Channel name may only use letters, digits, _ and .");
                if (usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) return err(409, "Conflict", "An account already exists for this email");
                for (User o : usersByEmail.values()) if (o.channel.equalsIgnoreCase(channel)) return err(409, "Conflict", "Channel name already taken");
                User u = addUser(email, pass, channel);
                return obj("result", 200, "marAuth", newToken(u), "userName", u.channel);
            }
            case "whoami": {
                User u = tokens.get(get(f, "marAuth"));
                return u == null ? err(401, "Unauthorized", "Unknown or expired token") : obj("result", 200, "userid", u.id);
            }
            case "forgot": {
                User u = usersByEmail.get(get(f, "userEmail").toLowerCase(Locale.ROOT));
                if (u == null) return err(404, "Not Found", "No account for this email");
                System.out.println("  password reset mail would go to " + u.email);
                return obj("result", 200);
            }
            case "sites": {
                List<Object> list = new ArrayList<>();
                for (Site s : sites.values())
                    list.add(obj("id", s.id(), "sitename", s.name(), "siteurl", "", "visitURL", base + "venue/" + s.id(),
                            "latitude", s.lat(), "longitude", s.lon(), "groups", s.groups()));
                return obj("result", 200, "sites", list);
            }
            case "sessions": {
                String site = get(f, "siteName"), group = get(f, "marGroup");
                long from = num(f, "fromDate", 0), to = num(f, "endDate", 0);
                List<Object> rows = new ArrayList<>();
                sessions.values().stream().sorted(Comparator.comparingLong(Sess::start).thenComparingLong(Sess::id).reversed())
                    .filter(s -> site.isEmpty() || s.site().name().equalsIgnoreCase(site))
                    .filter(s -> group.isEmpty() || group.equals("ANY") || s.group().equalsIgnoreCase(group))
                    .filter(s -> (from <= 0 || s.end() >= from) && (to <= 0 || s.start() <= to))
                    .forEach(s -> rows.add(obj("sessionId", s.id(), "sessionName", s.name(), "siteName", s.site().name(),
                            "marGroup", s.group(), "startDate", s.start(), "endDate", s.end(), "tags", s.tags(), "embedURL", "",
                            "firstYoutubeID", "", "playlistThumb", base + "thumbs/session_" + s.id() + ".png")));
                return page(f, "sessions", rows);
            }
            case "clips": {
                User u = tokens.get(get(f, "marAuth"));
                long sid = num(f, "sessionID", 0);
                List<Object> rows = new ArrayList<>();
                for (Clip c : clips.values()) if (c.sessionId == sid) rows.add(clipJson(c, u));
                return page(f, "clips", rows);
            }
            case "uploaded": case "favourites": case "claims": {
                User u = tokens.get(get(f, "marAuth"));
                if (u == null) return err(401, "Unauthorized", "Log in to see your clips");
                List<Long> ids = new ArrayList<>();
                if (ep.equals("uploaded")) { for (Clip c : clips.descendingMap().values()) if (u.email.equals(c.owner)) ids.add(c.id); }
                else { ids.addAll(ep.equals("favourites") ? u.favs : u.claims); Collections.reverse(ids); }
                List<Object> rows = new ArrayList<>();
                for (long id : ids) rows.add(clipJson(clips.get(id), u));
                return page(f, "clips", rows);
            }
            case "fav": case "unfav": case "claim": case "unclaim": {
                User u = needUser(f);
                Clip c = needClip(f);
                Set<Long> set = ep.endsWith("fav") ? u.favs : u.claims;
                if (ep.startsWith("un")) set.remove(c.id); else set.add(c.id);
                return obj("result", 200);
            }
            case "tag": {
                needUser(f);
                Clip c = needClip(f);
                if (!f.containsKey("tags")) throw new Fail(400, "tags missing");
                c.tags = f.get("tags").trim();
                return obj("result", 200);
            }
            case "upload": return upload(f, files);
            case "upload_content": return uploadContent(f, files);
            default: throw new Fail(404, "No such endpoint: " + ep);
        }
    }

    Object upload(Map<String, String> f, Map<String, FilePart> files) throws IOException {
        User u = tokens.get(get(f, "marAuth"));
        if (u == null) return err(401, "Unauthorized", "Log in to upload clips");
        FilePart fp = files.get("clipFile");
        if (fp == null || fp.data().length == 0) return err(400, "Bad Request", "No clip file");
        Clip c = new Clip();
        c.id = nextClipId++;
        c.sessionId = num(f, "marSessionID", 0);
        Sess se = sessions.get(c.sessionId);
        c.siteName = !get(f, "siteName").isEmpty() || se == null ? get(f, "siteName") : se.site().name();
        c.group = !get(f, "marGroup").isEmpty() || se == null ? get(f, "marGroup") : se.group();
        c.tags = get(f, "clipTags");
        c.title = !c.tags.isEmpty() ? c.tags : (get(f, "marName") + " " + get(f, "clipTime")).trim();
        c.clipName = fp.filename(); c.owner = u.email;
        c.time = Instant.now().getEpochSecond();
        c.file = dataDir.resolve("uploads").resolve(c.id + ".mp4");
        Files.write(c.file, fp.data());
        Properties p = new Properties();
        p.putAll(f); p.remove("marAuth");
        p.setProperty("filename", fp.filename()); p.setProperty("user", u.email); p.setProperty("clipId", "" + c.id);
        try (Writer w = Files.newBufferedWriter(dataDir.resolve("uploads").resolve(c.id + ".properties"), StandardCharsets.UTF_8)) { p.store(w, "upload"); }
        clips.put(c.id, c);
        return obj("result", 200, "clipURL", base + "media/" + c.id + ".mp4");
    }

    Object uploadContent(Map<String, String> f, Map<String, FilePart> files) throws IOException {
        User u = tokens.get(get(f, "marAuth"));
        if (u == null) return err(401, "Unauthorized", "Log in to upload session content");
        long sid = num(f, "sessionID", 0);
        if (!sessions.containsKey(sid)) return err(404, "Not Found", "No such session");
        FilePart img = files.get("img");
        if (img == null && !f.containsKey("comment")) return err(400, "Bad Request", "Neither img nor comment given");
        Path dir = Files.createDirectories(dataDir.resolve("content").resolve("session_" + sid));
        if (img != null) {
            if (img.data().length == 0) return err(400, "Bad Request", "Empty image");
            String name = (nextContentId++) + "_" + img.filename().replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(dir.resolve(name), img.data());
            appendLine(dir.resolve("photos.txt"), Instant.now() + "\t" + u.channel + "\t" + get(f, "imgTag") + "\t" + get(f, "imgFile") + "\t" + name);
        }
        if (f.containsKey("comment"))
            appendLine(dir.resolve("comments.txt"), Instant.now() + "\t" + u.channel + "\t" + get(f, "commentTag") + "\t" + f.get("comment").replace('\n', ' ').replace('\r', ' '));
        return obj("result", 200);
    }

    static void appendLine(Path p, String line) throws IOException {
        Files.writeString(p, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static final DateTimeFormatter CLIP_DATE = DateTimeFormatter.ofPattern("EEE dd/MM/yy h:mm", Locale.ENGLISH);

    Map<String, Object> clipJson(Clip c, User u) {
        ZonedDateTime t = Instant.ofEpochSecond(c.time).atZone(ZoneOffset.UTC);
        return obj("clipId", c.id, "clipName", c.clipName, "clipTitle", c.title, "tags", c.tags, "siteName", c.siteName,
                "marGroup", c.group, "clipDate", CLIP_DATE.format(t) + (t.getHour() < 12 ? "am" : "pm"),
                "clipThumb", base + "thumbs/clip_" + c.id + ".png", "clipURL", base + "media/" + c.id + ".mp4",
                "marSessionID", c.sessionId, "faved", u != null && u.favs.contains(c.id), "claimed", u != null && u.claims.contains(c.id));
    }

    Map<String, Object> page(Map<String, String> f, String key, List<Object> all) {
        int limit = (int) num(f, "limit", 20), pageNo = (int) Math.max(1, num(f, "page", 1));
        if (limit <= 0) limit = 20;
        long from = Math.min((long) (pageNo - 1) * limit, all.size());
        List<Object> slice = all.subList((int) from, (int) Math.min(from + limit, all.size()));
        return obj("result", 200, "totalrows", all.size(), "rows", slice.size(), key, slice);
    }

    String newToken(User u) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        String t = "tok-" + HexFormat.of().formatHex(b);
        tokens.put(t, u);
        return t;
    }

    User needUser(Map<String, String> f) throws Fail {
        User u = tokens.get(get(f, "marAuth"));
        if (u == null) throw new Fail(401, "Unknown or missing marAuth");
        return u;
    }

    Clip needClip(Map<String, String> f) throws Fail {
        long id = num(f, "clipId", -1);
        if (id <= 0) throw new Fail(400, "clipId missing or not a number");
        Clip c = clips.get(id);
        if (c == null) throw new Fail(404, "No such clip");
        return c;
    }

    static String get(Map<String, String> f, String k) { return f.getOrDefault(k, "").trim(); }

    static long num(Map<String, String> f, String k, long dflt) {
        try { return Long.parseLong(get(f, k)); } catch (NumberFormatException e) { return dflt; }
    }

    static Map<String, Object> err(int code, String reason, String message) { return obj("result", code, "reason", reason, "message", message); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- files: thumbnails, media, venue pages
    int thumb(HttpExchange ex, String name) throws IOException {
        boolean ok;
        synchronized (this) {
            ok = name.matches("session_\\d+\\.png") && sessions.containsKey(Long.parseLong(name.replaceAll("\\D", "")))
              || name.matches("clip_\\d+\\.png") && clips.containsKey(Long.parseLong(name.replaceAll("\\D", "")));
        }
        if (!ok) return send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.US_ASCII));
        return send(ex, 200, "image/png", thumbPng);
    }

    int media(HttpExchange ex, String name) throws IOException {
        Clip c = null;
        if (name.matches("\\d+\\.mp4")) synchronized (this) { c = clips.get(Long.parseLong(name.substring(0, name.length() - 4))); }
        if (c == null) return send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.US_ASCII));
        Path file = c.file != null ? c.file : placeholderMp4;
        long len = Files.size(file), start = 0, end = len - 1;
        int status = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "video/mp4");
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long count = end - start + 1;
        ex.sendResponseHeaders(status, count);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
        return status;
    }

    int venuePage(HttpExchange ex, String id) throws IOException {
        Site s = id.matches("\\d+") ? sites.get(Long.parseLong(id)) : null;
        if (s == null) return send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.US_ASCII));
        String html = "<!DOCTYPE html><html><head><title>" + s.name() + "</title></head><body><h1>" + s.name()
                + "</h1><p>Pitches: " + String.join(", ", s.groups()) + "</p><p>Location: " + s.lat() + ", " + s.lon()
                + "</p><p>(ClipServer stand-in venue page)</p></body></html>";
        return send(ex, 200, "text/html; charset=US-ASCII", html.replace("&", "&amp;").getBytes(StandardCharsets.US_ASCII));
    }

    static int send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        return status;
    }

    static String reasonPhrase(int status) {
        return switch (status) { case 400 -> "Bad Request"; case 401 -> "Unauthorized"; case 404 -> "Not Found"; default -> "Error"; };
    }

    // ---------------------------------------------------------------- lenient multipart/form-data parsing
    // HttpPoster writes each part as "--B\r\n", 'Content-Disposition: form-data; name="N"' (plus ';filename="F"' for a file),
    // "\r\n\r\n", the value or file bytes and "\r\n", fields first, then one closing "--B--\r\n". Parts without a header
    // block and a missing closing delimiter are tolerated. Field values are decoded as UTF-8.
    static void parseForm(String contentType, byte[] body, Map<String, String> fields, Map<String, FilePart> files) {
        String ct = contentType == null ? "" : contentType;
        String boundary = null;
        int bi = ct.indexOf("boundary=");
        if (bi >= 0) boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        if ((boundary == null || boundary.isEmpty()) && body.length > 2 && body[0] == '-' && body[1] == '-') {
            int eol = indexOf(body, CRLF, 0);
            boundary = new String(body, 2, (eol < 0 ? body.length : eol) - 2, StandardCharsets.ISO_8859_1);
        }
        if (boundary == null || boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int p = indexOf(body, delim, 0);
        while (p >= 0 && p < body.length) {
            if (startsWith(body, p, delim)) {            // a delimiter line (possibly an empty part)
                p += delim.length;
                if (startsWith(body, p, DASH2)) return;   // closing delimiter
                if (startsWith(body, p, CRLF)) p += 2;
                continue;
            }
            int hdrEnd = indexOf(body, CRLF2, p);
            int first = indexOf(body, nextDelim, p);
            if (hdrEnd < 0 || (first >= 0 && first < hdrEnd)) {   // part without a header block: skip it
                p = first < 0 ? -1 : first + 2;
                continue;
            }
            int end = indexOf(body, nextDelim, hdrEnd + 4);  // no next delimiter: value runs to the end of the body
            int vEnd = end >= 0 ? end : body.length;
            if (end < 0 && vEnd - 2 >= hdrEnd + 4 && body[vEnd - 2] == '\r' && body[vEnd - 1] == '\n') vEnd -= 2;
            String headers = new String(body, p, hdrEnd - p, StandardCharsets.ISO_8859_1);
            String name = param(headers, "name"), filename = param(headers, "filename");
            byte[] value = Arrays.copyOfRange(body, hdrEnd + 4, vEnd);
            if (name != null && filename != null) files.put(name, new FilePart(filename, value));
            else if (name != null) fields.put(name, new String(value, StandardCharsets.UTF_8));
            p = end < 0 ? -1 : end + 2;                    // at the next "--B"
        }
    }

    static final byte[] CRLF = {'\r', '\n'}, CRLF2 = {'\r', '\n', '\r', '\n'}, DASH2 = {'-', '-'};

    static String param(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static boolean startsWith(byte[] a, int at, byte[] b) {
        if (at + b.length > a.length) return false;
        for (int i = 0; i < b.length; i++) if (a[at + i] != b[i]) return false;
        return true;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        for (int i = Math.max(0, from); i + b.length <= a.length; i++) if (startsWith(a, i, b)) return i;
        return -1;
    }

    // ---------------------------------------------------------------- JSON out: ASCII only, non-ASCII as \\uXXXX
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            boolean first = true;
            for (Object o : c) { if (!first) sb.append(','); first = false; writeJson(sb, o); }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v == null) {
            sb.append("\"\"");      // the app reads JSON null as the text "null": never send it
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    case '\b' -> sb.append("\\b");
                    case '\f' -> sb.append("\\f");
                    default -> {
                        if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        }
    }
}
