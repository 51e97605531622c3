// MarBox: a plain stand-in for the pitch-camera box ("MAR unit") on a venue's LAN, for running and
// testing the app here. It is not the real device software; it only answers the HTTP calls the app makes:
//   GET /json/marList.php, /json/list.php, /pressbuttonNoShow.php, /deleteClip.php and files under /clips/.
// Run from the repo root:  java stubs/MarBox.java <host> <port>
// Clips live as <name>.mp4 + <name>.jpg in a fresh temp folder, removed at exit, seeded with three placeholder clips.
// JDK only. Plain ServerSocket instead of com.sun.net.httpserver because the app sends query strings
// unencoded (raw spaces in the request line), which HttpServer cuts at the first space.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class MarBox {
    static final String SITE = "Riverside Park", GROUP = "Pitch 1", MAR_NAME = "Cam1";
    static final String SESSION_NAME = "Sunday League", GEOG = "51.5,-0.12";
    static final int BOOT = 3, SESSION_ID = 101, VIDEO_SIZE = 4096;
    static final long[] SEED_DATES = {1717239000L, 1717239600L, 1717240200L};
    static final String[] SEED_TAGS = {"", "goal scored", "match one,good play"};
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH);

    record Clip(String name, long date, int boot, String time, String tags) {}
    record Raw(String json) {}                       // already-serialised JSON
    record Resp(int status, String type, byte[] body, String extraHeaders) {}

    final Path dir;
    final Map<String, Clip> clips = new HashMap<>(); // key: base name, e.g. "c_1717239000"
    long lastDate;                                   // newest clipDate handed out, keeps new names unique
    String host;
    int port;

    MarBox(Path dir) { this.dir = dir; }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/MarBox.java <host> <port>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Path dir = Files.createTempDirectory("marbox");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteFolder(dir)));
        MarBox box = new MarBox(dir);
        for (int i = 0; i < SEED_DATES.length; i++) box.addClip(SEED_DATES[i], SEED_TAGS[i]);

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1])));
        box.host = args[0];
        box.port = server.getLocalPort();
        System.out.println("MarBox clips folder: " + dir + " (" + box.clips.size() + " clips)");
        System.out.println("MarBox listening on http://" + box.address() + (box.port == 80 ? ":80" : "") + "/");
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> box.handle(s)).start();
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------------

    void handle(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null || line.isBlank()) return;
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            // Request line: method, then target (may hold raw spaces), then the version as the last token.
            line = line.trim();
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            Resp r;
            if (a < 0) {
                r = text(400, "Bad Request");
            } else {
                String target = (b > a && line.substring(b + 1).startsWith("HTTP/"))
                        ? line.substring(a + 1, b).trim() : line.substring(a + 1).trim();
                try {
                    r = route(line.substring(0, a), target, headers);
                } catch (Exception e) {
                    e.printStackTrace();
                    r = text(500, "Internal Server Error");
                }
            }
            System.out.println(line + " -> " + r.status());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String head = "HTTP/1.1 " + r.status() + " " + reason(r.status()) + "\r\n"
                    + "Content-Type: " + r.type() + "\r\nContent-Length: " + r.body().length + "\r\n"
                    + (r.extraHeaders() == null ? "" : r.extraHeaders() + "\r\n") + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body());
            out.flush();
        } catch (IOException e) {
            // client went away; nothing to do
        }
    }

    Resp route(String method, String target, Map<String, String> headers) throws IOException {
        if (!method.equals("GET")) return text(405, "Method Not Allowed");
        int q = target.indexOf('?');
        String path = decode(q < 0 ? target : target.substring(0, q));
        Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
        switch (path) {
            case "/json/marList.php": return json(marList());
            case "/json/list.php": return json(clipList());
            case "/pressbuttonNoShow.php":
                Clip c = addClip(0, p.getOrDefault("tags", ""));
                System.out.println("  new clip " + c.name() + " phoneTime=" + p.get("phoneTime") + " tags=[" + c.tags() + "]");
                return text(200, "OK");
            case "/deleteClip.php": return delete(p.get("clip")) ? text(200, "OK") : text(404, "Not Found");
            default: return path.startsWith("/clips/") ? file(path.substring(7), headers.get("range")) : text(404, "Not Found");
        }
    }

    /** Static clip files, with "Range: bytes=N-" (or N-M) answered as 206. */
    Resp file(String name, String range) throws IOException {
        Path f = dir.resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+\\.(mp4|jpg)") || !Files.isRegularFile(f)) return text(404, "Not Found");
        byte[] all = Files.readAllBytes(f);
        String type = name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        Matcher m = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})").matcher(range == null ? "" : range.trim());
        if (!m.matches()) return new Resp(200, type, all, "Accept-Ranges: bytes");
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(m.group(2)), all.length - 1);
        if (start >= all.length || end < start)
            return new Resp(416, "text/plain", "Range Not Satisfiable\n".getBytes(), "Content-Range: bytes */" + all.length);
        return new Resp(206, type, Arrays.copyOfRange(all, (int) start, (int) end + 1),
                "Accept-Ranges: bytes\r\nContent-Range: bytes " + start + "-" + end + "/" + all.length);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) { if (buf.size() == 0) return null; break; }
            if (buf.size() > 16384) throw new IOException("line too long");
            buf.write(c);
        }
        byte[] bytes = buf.toByteArray();
        int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        try {   // raw non-ASCII: UTF-8 if it is valid UTF-8, else Latin-1
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes, 0, n)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
        }
    }

    /** Query parameters; "tags" takes the rest of the query whole, since its text is sent unencoded. */
    static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        while (!query.isEmpty()) {
            int amp = query.indexOf('&');
            String kv = (amp < 0 || query.startsWith("tags=")) ? query : query.substring(0, amp);
            query = kv.length() == query.length() ? "" : query.substring(amp + 1);
            int eq = kv.indexOf('=');
            m.putIfAbsent(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return m;
    }

    /** Percent-decoding (UTF-8) of valid %XX only; '+' and stray '%' are kept as they are. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            int h1 = i + 2 < raw.length ? Character.digit(raw[i + 1], 16) : -1;
            int h2 = i + 2 < raw.length ? Character.digit(raw[i + 2], 16) : -1;
            if (raw[i] == '%' && h1 >= 0 && h2 >= 0) { out.write(h1 * 16 + h2); i += 2; }
            else out.write(raw[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Resp text(int status, String body) {
        return new Resp(status, "text/plain; charset=utf-8", (body + "\n").getBytes(StandardCharsets.UTF_8), null);
    }
    static Resp json(Raw body) {
        return new Resp(200, "application/json; charset=utf-8", body.json().getBytes(StandardCharsets.UTF_8), "Cache-Control: no-store");
    }
    static String reason(int s) {
        return switch (s) {
            case 200 -> "OK"; case 206 -> "Partial Content"; case 400 -> "Bad Request"; case 404 -> "Not Found";
            case 405 -> "Method Not Allowed"; case 416 -> "Range Not Satisfiable"; default -> "Internal Server Error";
        };
    }

    // ---- API bodies -------------------------------------------------------------------------------

    /** "host[:port]" the cameras point at: the bound host. */
    String address() {
        return port == 80 ? host : host + ":" + port;
    }

    Raw marList() {
        String addr = address();
        Raw groups = arr(
                obj("group", "Pitch 1", "marlist", arr(camera("Cam1", addr), camera("Cam2", addr))),
                obj("group", "Pitch 2", "marlist", arr(camera("Cam3", addr))),
                obj("group", "Kiosk", "marlist", arr(camera("Kiosk Cam", addr))));   // the app hides "kiosk" groups
        Raw autotags = arr(
                obj("football", arr("goal scored", "goal conceded", "good play", "bad play", "great save")),
                obj("training", arr("drill", "skills", "fitness")));
        return arr(obj("site", SITE, "grouplist", groups, "autotags", autotags));
    }

    static Raw camera(String name, String addr) {
        return obj("name", name, "address", addr, "snapshot", "", "liveURL", "");
    }

    synchronized Raw clipList() {
        List<Clip> sorted = new ArrayList<>(clips.values());
        sorted.sort(Comparator.comparingInt(Clip::boot).thenComparingLong(Clip::date).reversed());
        List<Object> out = new ArrayList<>();
        for (Clip c : sorted) {
            long size = dir.resolve(c.name() + ".mp4").toFile().length();
            out.add(obj("siteName", SITE, "marGroup", GROUP, "marName", MAR_NAME, "clipDate", c.date(),
                    "clipBoot", c.boot(), "clipThumb", "/clips/" + c.name() + ".jpg", "clipLoc", "/clips/" + c.name() + ".mp4",
                    "clipSize", size, "marGeog", GEOG, "marSessionID", SESSION_ID, "marSessionName", SESSION_NAME,
                    "clipTime", c.time(), "tags", c.tags()));
        }
        Raw unit = obj("marName", MAR_NAME, "siteName", SITE, "marGroup", GROUP, "marBoot", BOOT,
                "marSessionID", SESSION_ID, "marSessionName", SESSION_NAME, "marTime", System.currentTimeMillis() / 1000,
                "internetConnected", false, "ntpSync", true, "piSerial", "0000", "marSerial", "MAR-0001", "marSoftware", "1.0");
        return obj("marunit", unit, "clips", arr(out.toArray()));
    }

    // ---- clip store -------------------------------------------------------------------------------

    /** Adds a clip; date 0 means "now", bumped past every clip handed out so far so it sorts first and is unique. */
    synchronized Clip addClip(long date, String tags) throws IOException {
        if (date == 0) date = Math.max(System.currentTimeMillis() / 1000, lastDate + 1);
        lastDate = Math.max(lastDate, date);
        String time = CLOCK.format(Instant.ofEpochSecond(date).atZone(ZoneId.systemDefault())).toLowerCase(Locale.ROOT);
        Clip c = new Clip("c_" + date, date, BOOT, time, tags);
        Files.write(dir.resolve(c.name() + ".mp4"), placeholderVideo(c.name()));
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((date % 360) / 360f, 0.6f, 0.8f));   // solid colour, differs per clip
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ImageIO.write(img, "jpg", dir.resolve(c.name() + ".jpg").toFile());
        clips.put(c.name(), c);
        return c;
    }

    /** Small file with an MP4 "ftyp" header and a "free" box of filler; not playable video. */
    static byte[] placeholderVideo(String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        int free = VIDEO_SIZE - 24;
        b.writeBytes(new byte[]{(byte) (free >> 24), (byte) (free >> 16), (byte) (free >> 8), (byte) free, 'f', 'r', 'e', 'e'});
        byte[] note = ("MarBox placeholder clip " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        b.writeBytes(Arrays.copyOf(note, free - 8));
        return b.toByteArray();
    }

    /** deleteClip.php?clip=<file name of clipLoc>; false (404) if no such clip. */
    synchronized boolean delete(String file) throws IOException {
        if (file == null) return false;
        String base = file.substring(file.lastIndexOf('/') + 1).replaceFirst("\\.mp4$", "");
        Clip c = clips.remove(base);
        if (c == null) return false;
        for (String ext : List.of(".mp4", ".jpg")) Files.deleteIfExists(dir.resolve(c.name() + ext));
        return true;
    }

    static void deleteFolder(Path dir) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) Files.deleteIfExists(p);
            Files.deleteIfExists(dir);
        } catch (IOException e) {
            // best effort
        }
    }

    // ---- tiny JSON writer (ASCII output: non-ASCII and control characters as \\u escapes) -------------

    static Raw obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i == 0 ? "" : ",").append(value(kv[i])).append(':').append(value(kv[i + 1]));
        return new Raw(sb.append('}').toString());
    }
    static Raw arr(Object... items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) sb.append(i == 0 ? "" : ",").append(value(items[i]));
        return new Raw(sb.append(']').toString());
    }
    static String value(Object v) {
        if (v instanceof Raw r) return r.json();
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : String.valueOf(v).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
