/*
 * Stand-in for the eCampus server, which no registry serves: a small working replacement, JDK only.
 * Start from the project's root: java stubs/server/CampusServer.java [port]   (port 8080 by default)
 * The app's server is then 127.0.0.1:PORT/site. Users: andi / rahasia, sari / kampus123.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CampusServer {

    // username -> password, name, e-mails, photo colour
    static final Map<String, String[]> USERS = Map.of(
            "andi", new String[]{"rahasia", "Andi Pratama", "andi@kampus.example,andi.pratama@mail.example", "8E24AA"},
            "sari", new String[]{"kampus123", "Sari Wulandari", "sari@kampus.example", "FB8C00"});

    // kode (index + 1), nama, icon colour, url (none for a group), parent
    static final String[][] MENUS = {
            {"1", "E-Learning", "1E88E5", "/pages/elearning.html", "0"},
            {"2", "Pengumuman", "E53935", "/pages/pengumuman.html", "0"},
            {"3", "Akademik", "43A047", null, "0"},
            {"4", "Jadwal Kuliah", "FDD835", "/pages/jadwal.html", "3"}};

    static final Set<String> ABSEN = ConcurrentHashMap.newKeySet(); // "user/pertemuan"
    static final Map<String, String> LIVE = new ConcurrentHashMap<>(); // stream -> user

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/site/", CampusServer::handle);
        server.start();
        System.out.println("eCampus stand-in: http://127.0.0.1:" + port + "/site");
    }

    static void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/site/".length()).split("/");
        String site = "http://" + ex.getRequestHeaders().getFirst("Host") + "/site";
        try {
            if (p[0].equals("index.jsp")) send(ex, "text/html", "<h1>eCampus</h1>".getBytes(StandardCharsets.UTF_8));
            else if (p[0].equals("icons")) png(ex, MENUS[Integer.parseInt(p[1].replace(".png", "")) - 1][2]);
            else if (p[0].equals("photos")) png(ex, USERS.get(p[1].replace(".png", ""))[3]);
            else if (p[0].equals("pages")) text(ex, "text/html", page(p[1]));
            else if (p[1].equals("elearning")) text(ex, "text/plain", elearning(p[2], p[3], p[4], site));
            else throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    static String elearning(String action, String user, String arg, String site) {
        String[] u = USERS.get(user);
        if (action.equals("masuk")) {
            if (u == null || !u[0].equals(arg)) return "Login gagal dilakukan";
            StringBuilder menus = new StringBuilder();
            for (String[] m : MENUS) {
                menus.append(menus.length() == 0 ? "[" : ",").append("{\"kode\":").append(m[0])
                        .append(",\"nama\":\"").append(m[1]).append("\",\"icon\":\"/icons/").append(m[0]).append(".png\"")
                        .append(m[3] == null ? "" : ",\"url\":\"" + m[3] + "\"").append(",\"parent\":").append(m[4]).append("}");
            }
            return "{\"info1\":\"" + u[1] + "\",\"info5\":\"" + u[2] + "\",\"info6\":\"" + site + "/photos/" + user
                    + ".png\",\"info10\":\"" + menus.append("]").toString().replace("\"", "\\\"") + "\"}";
        }
        if (u == null) return "Proses gagal dilakukan";
        switch (action) {
            case "simpan_absen":
                return ABSEN.add(user + "/" + arg) ? "Absen pertemuan " + arg + " berhasil disimpan"
                        : "Absen pertemuan " + arg + " sudah disimpan sebelumnya";
            case "simpan_live":
                LIVE.put(arg, user);
                return "Live " + arg + " dimulai";
            case "stop_live":
                return LIVE.remove(arg) != null ? "Live " + arg + " selesai" : "Live " + arg + " tidak ditemukan";
            default:
                throw new IllegalArgumentException();
        }
    }

    static String page(String name) {
        if (!name.equals("elearning.html")) {
            String title = name.equals("jadwal.html") ? "Jadwal Kuliah" : "Pengumuman";
            return "<html><body><h1>" + title + "</h1><p>Halaman " + title + " eCampus.</p></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><body><h1>E-Learning</h1><h2>Pertemuan</h2>");
        for (int i = 1; i <= 3; i++) {
            html.append("<p>Pertemuan ").append(i).append(" <button onclick=\"Android.absen('").append(i)
                    .append("')\">Absen</button></p>");
        }
        html.append("<h2>Live sekarang</h2>");
        LIVE.forEach((stream, user) -> html.append("<p>").append(stream).append(" (").append(user).append(")</p>"));
        return html.append("<p><a href=\"jadwal.html\">Jadwal Kuliah</a></p></body></html>").toString();
    }

    static void png(HttpExchange ex, String colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, Integer.parseInt(colour, 16));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, "image/png", out.toByteArray());
    }

    static void text(HttpExchange ex, String type, String body) throws IOException {
        send(ex, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
