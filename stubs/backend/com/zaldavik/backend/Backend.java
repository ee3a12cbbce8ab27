/*
 * Replacement for the classifieds backend that the app talks to, which can't be had here. A small
 * HTTP service on 127.0.0.1 port 80, and HTTPS on port 443 for the calls that carry the user's
 * credentials (the hosts file beside it maps the app's host names there; its key and certificate
 * are the build's test trust store), that answers every /mobile/ URL the app posts to, and the
 * picture URLs it hands out, from state held in memory: users, ads, pictures, watches, contact
 * messages and searched terms. Markets, places, categories, currencies and conditions come from
 * data.txt beside it. Its answers are the XML that the app's XmlWrapper reads.
 */
package com.zaldavik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final String PICTURE_HOST = "http://www.market.example";
    private static final int DONE = 100;
    private static final int REFUSED = 0;
    private static final int THUMB_SIZE = 60;

    private static Backend sInstance;

    /** The data file's rows by list and market, and how often each list was changed. */
    private final Map<String, List<String[]>> mRows = new HashMap<>();
    private final Map<String, Integer> mStamps = new HashMap<>();

    public final List<User> users = new ArrayList<>();
    public final List<Ad> ads = new ArrayList<>();
    public final List<Picture> pictures = new ArrayList<>();
    public final List<Watch> watches = new ArrayList<>();
    public final List<Map<String, String>> contacts = new ArrayList<>();
    public final List<String> searchedTerms = new ArrayList<>();
    /** The calls that brought a password hash over plain HTTP. */
    public final List<String> passwordsInPlainText = new ArrayList<>();
    /** How often each call was answered. */
    public final Map<String, Integer> calls = new HashMap<>();
    private int mNextId = 1;
    private HttpServer mServer;
    private HttpsServer mTlsServer;
    /** While set, every call goes unanswered, as when the network is down. */
    public volatile boolean down;

    public static class User {
        public String id, firstName, lastName, email, phone, passMd5;
    }

    public static class Ad {
        public int id, category, location, currency, condition;
        public String userId, market, title, text, price, date;
        public boolean negotiable;
        public double lat = Double.NaN, lon = Double.NaN;
    }

    public static class Picture {
        public int id, adId;
        public byte[] image, thumb;
    }

    public static class Watch {
        public String id, userId, term, priceFrom, priceTo, currency, duration, date;
    }

    /** Starts the service once for this JVM and gives it. */
    public static synchronized Backend start() throws IOException {
        if (sInstance == null) {
            Backend backend = new Backend();
            backend.load(Paths.get("stubs", "data.txt"));
            backend.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            backend.mServer.createContext("/", backend::handle);
            backend.mServer.start();
            backend.mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            backend.mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            backend.mTlsServer.createContext("/", backend::handle);
            backend.mTlsServer.start();
            sInstance = backend;
        }
        return sInstance;
    }

    /** TLS with the key in the JVM's trust store (javax.net.ssl.trustStore, set by the build). */
    private static SSLContext tlsContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * data.txt: one row a line, fields split by '|': the list name, the market code, then the
     * row's own fields. Lines starting with '#' are comments.
     */
    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            mRows.computeIfAbsent(fields[0] + "/" + fields[1], k -> new ArrayList<>()).add(fields);
        }
    }

    /** Marks a list (category_list, place_list, condition_list, currency_list) as changed. */
    public synchronized void touch(String listName) {
        mStamps.merge(listName, 1, Integer::sum);
    }

    /** The list's rows of the market, or its rows for every market ('*'). */
    private List<String[]> rows(String list, String market) {
        return mRows.getOrDefault(list + "/" + market, mRows.getOrDefault(list + "/*", List.of()));
    }

    private String defaultMarket() {
        return rows("market", "*").get(0)[2];
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        byte[] body;
        String type = "text/xml; charset=utf-8";
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/pictures/") || path.startsWith("/thumbs/")) {
                body = picture(path);
                type = "image/png";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                byte[] request = exchange.getRequestBody().readAllBytes();
                Map<String, String> p = new HashMap<>(parseForm(exchange.getRequestURI().getRawQuery()));
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, byte[]> files = new HashMap<>();
                if (contentType != null && contentType.startsWith("multipart/form-data")) {
                    parseMultipart(request, contentType, p, files);
                } else {
                    p.putAll(parseForm(new String(request, StandardCharsets.UTF_8)));
                }
                synchronized (this) {
                    if (p.containsKey("pass") && !(exchange instanceof HttpsExchange)) {
                        passwordsInPlainText.add(path);
                    }
                    calls.merge(path.substring(path.lastIndexOf('/') + 1), 1, Integer::sum);
                    body = answer(path.substring(path.lastIndexOf('/') + 1), p, files)
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String call, Map<String, String> p, Map<String, byte[]> files) {
        String market = p.getOrDefault("l", defaultMarket());
        switch (call) {
            case "requestMarketList.php": {
                StringBuilder sb = new StringBuilder("<markets>");
                for (String[] m : rows("market", "*")) {
                    sb.append(element("market", "code", m[2], "name", m[3]));
                }
                return sb.append("</markets>").toString();
            }
            case "requestLocationList.php":
                return list("places", "place_list", "place", market, "id", "name");
            case "requestCurrencyList.php":
                return list("currencies", "currency_list", "currency", market, "code", "symbol");
            case "requestConditionList.php":
                return list("conditions", "condition_list", "condition", market, "id", "name");
            case "requestCategoryList.php": {
                StringBuilder sb = new StringBuilder("<categories" + attrs("last_modified", stamp("category_list")) + ">");
                appendCategories(sb, market, "0", null);
                return sb.append("</categories>").toString();
            }
            case "requestLastModifiedList.php": {
                StringBuilder sb = new StringBuilder("<lists>");
                for (String name : new String[] {"category_list", "place_list", "condition_list", "currency_list"}) {
                    sb.append(element("list", "name", name, "stamp", stamp(name)));
                }
                return sb.append("</lists>").toString();
            }
            case "login.php": {
                User user = authenticate(p);
                return user == null ? element("error", "message", "wrong email or password") : userElement(user, user.id);
            }
            case "registerUser.php": {
                if (p.getOrDefault("email", "").isEmpty() || findUser(p.get("email")) != null) {
                    return element("error", "message", "email already registered");
                }
                User user = newUser(p.get("first_name"), p.get("last_name"), p.get("email"),
                        p.get("phone_number"), p.get("pass"));
                return userElement(user, user.id);
            }
            case "openID.php": {
                User user = findUser(p.getOrDefault("email", ""));
                if (user == null) {
                    user = newUser(p.get("first_name"), p.get("last_name"), p.get("email"), "",
                            UUID.randomUUID().toString().replace("-", ""));
                }
                return userElement(user, URLEncoder.encode(user.id + "," + user.passMd5, StandardCharsets.UTF_8));
            }
            case "searchForAds.php":
                return search(p, market);
            case "requestSearchList.php":
                return searchList("1".equals(p.get("recent")));
            case "placeAd.php": {
                User user = findUserById(p.getOrDefault("user", ""));
                if (user == null || p.getOrDefault("title", "").isEmpty()) {
                    return result(REFUSED, -1);
                }
                Ad ad = new Ad();
                ad.id = mNextId++;
                ad.userId = user.id;
                ad.market = market;
                ad.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                if (p.containsKey("latitude")) {
                    ad.lat = Double.parseDouble(p.get("latitude"));
                    ad.lon = Double.parseDouble(p.get("longitude"));
                }
                fill(ad, p);
                ads.add(ad);
                return result(DONE, ad.id);
            }
            case "editAd.php": {
                Ad ad = ownAd(p);
                if (ad == null) {
                    return result(REFUSED, -1);
                }
                fill(ad, p);
                return result(DONE, ad.id);
            }
            case "removeAd.php": {
                Ad ad = ownAd(p);
                if (ad == null) {
                    return result(REFUSED, -1);
                }
                ads.remove(ad);
                pictures.removeIf(pic -> pic.adId == ad.id);
                return result(DONE, ad.id);
            }
            case "placeImage.php": {
                Ad ad = ownAd(p);
                byte[] image = files.get("image");
                if (ad == null || image == null) {
                    return result(REFUSED, -1);
                }
                byte[] thumb = thumbnail(image);
                if (thumb == null) {
                    return result(REFUSED, -1);
                }
                Picture picture = new Picture();
                picture.id = mNextId++;
                picture.adId = ad.id;
                picture.image = image;
                picture.thumb = thumb;
                pictures.add(picture);
                return result(DONE, picture.id);
            }
            case "removeImage.php": {
                Ad ad = ownAd(p);
                int imageId = parseInt(p.get("image"), -1);
                if (ad == null || !pictures.removeIf(pic -> pic.adId == ad.id && pic.id == imageId)) {
                    return result(REFUSED, -1);
                }
                return result(DONE, imageId);
            }
            case "requestAdPicturesList.php": {
                int adId = parseInt(p.get("ad"), -1);
                StringBuilder sb = new StringBuilder("<pictures>");
                for (Picture picture : pictures) {
                    if (picture.adId == adId) {
                        sb.append(element("picture", "id", "" + picture.id,
                                "image", PICTURE_HOST + "/pictures/" + picture.id,
                                "thumb", PICTURE_HOST + "/thumbs/" + picture.id, "last_modified", "1"));
                    }
                }
                return sb.append("</pictures>").toString();
            }
            case "requestContact.php": {
                if (findAd(parseInt(p.get("ad"), -1)) == null) {
                    return result(REFUSED, -1);
                }
                contacts.add(p);
                return result(DONE, contacts.size());
            }
            case "requestMyAds.php": {
                User user = authenticate(p);
                if (user == null) {
                    return "<ads total=\"0\"></ads>";
                }
                List<Ad> mine = new ArrayList<>();
                for (Ad ad : ads) {
                    if (ad.userId.equals(user.id)) {
                        mine.add(0, ad);
                    }
                }
                return adList(mine, parseInt(p.get("from"), 1), parseInt(p.get("to"), mine.size()));
            }
            case "watchList.php": {
                User user = authenticate(p);
                StringBuilder sb = new StringBuilder("<watches>");
                for (Watch w : watches) {
                    if (user != null && w.userId.equals(user.id)) {
                        sb.append(element("watch", "id", w.id, "term", w.term, "price_from", w.priceFrom,
                                "price_to", w.priceTo, "currency", w.currency, "duration", w.duration, "date", w.date));
                    }
                }
                return sb.append("</watches>").toString();
            }
            case "placeWatch.php": {
                User user = findUserById(p.getOrDefault("user", ""));
                if (user == null) {
                    return result(REFUSED, -1);
                }
                Watch watch = new Watch();
                watch.id = "" + mNextId++;
                watch.userId = user.id;
                watch.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                fill(watch, p);
                watches.add(watch);
                return result(DONE, Integer.parseInt(watch.id));
            }
            case "editWatch.php":
            case "removeWatch.php": {
                User user = authenticate(p);
                Watch watch = null;
                for (Watch w : watches) {
                    if (user != null && w.userId.equals(user.id) && w.id.equals(p.get("id"))) {
                        watch = w;
                    }
                }
                if (watch == null) {
                    return result(REFUSED, -1);
                }
                if (call.equals("editWatch.php")) {
                    fill(watch, p);
                } else {
                    watches.remove(watch);
                }
                return result(DONE, Integer.parseInt(watch.id));
            }
            default:
                return element("error", "message", "unknown call " + call);
        }
    }

    private String stamp(String listName) {
        return "" + (1 + mStamps.getOrDefault(listName, 0));
    }

    private String list(String root, String stampName, String tag, String market, String key, String value) {
        StringBuilder sb = new StringBuilder("<" + root + attrs("last_modified", stamp(stampName)) + ">");
        for (String[] row : rows(tag, market)) {
            sb.append(element(tag, key, row[2], value, row[3]));
        }
        return sb.append("</").append(root).append(">").toString();
    }

    /** category rows: id|parent id|name; a top category's sub categories show its icon. */
    private void appendCategories(StringBuilder sb, String market, String parent, String pic) {
        for (String[] row : rows("category", market)) {
            if (row[3].equals(parent)) {
                String ownPic = pic == null ? row[2] : pic;
                sb.append("<category").append(attrs("id", row[2], "name", row[4], "pic", ownPic)).append(">");
                appendCategories(sb, market, row[2], ownPic);
                sb.append("</category>");
            }
        }
    }

    private boolean inCategory(String market, int adCategory, int category) {
        for (int c = adCategory; c != 0; ) {
            if (c == category) {
                return true;
            }
            int parent = 0;
            for (String[] row : rows("category", market)) {
                if (parseInt(row[2], -1) == c) {
                    parent = parseInt(row[3], 0);
                }
            }
            c = parent;
        }
        return false;
    }

    private String categoryName(String market, int id) {
        for (String[] row : rows("category", market)) {
            if (parseInt(row[2], -1) == id) {
                return row[4];
            }
        }
        return "";
    }

    private String[] place(String market, int id) {
        for (String[] row : rows("place", market)) {
            if (parseInt(row[2], -1) == id) {
                return row;
            }
        }
        return null;
    }

    private String search(Map<String, String> p, String market) {
        String q = p.getOrDefault("q", "").trim().toLowerCase();
        if (!q.isEmpty()) {
            searchedTerms.add(q);
        }
        int category = parseInt(p.get("cat"), 0);
        int location = parseInt(p.get("loc"), 0);
        boolean near = p.containsKey("lat") && p.containsKey("lon") && p.containsKey("distance");
        List<Ad> found = new ArrayList<>();
        for (Ad ad : ads) {
            if (!ad.market.equals(market)
                    || (category > 0 && !inCategory(market, ad.category, category))
                    || (location > 0 && ad.location != location)
                    || (!q.isEmpty() && !(ad.title + " " + ad.text).toLowerCase().contains(q))) {
                continue;
            }
            if (near) {
                double[] at = position(ad);
                if (at == null || kilometres(at[0], at[1], Double.parseDouble(p.get("lat")),
                        Double.parseDouble(p.get("lon"))) > Double.parseDouble(p.get("distance"))) {
                    continue;
                }
            }
            found.add(0, ad);
        }
        return adList(found, parseInt(p.get("from"), 1), parseInt(p.get("to"), found.size()));
    }

    /** The ad's own position, else its place's. */
    private double[] position(Ad ad) {
        if (!Double.isNaN(ad.lat)) {
            return new double[] {ad.lat, ad.lon};
        }
        String[] place = place(ad.market, ad.location);
        return place == null || place.length < 6 ? null
                : new double[] {Double.parseDouble(place[4]), Double.parseDouble(place[5])};
    }

    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Ads from (1-based) to to, both inclusive, newest first as given; total is all of them. */
    private String adList(List<Ad> list, int from, int to) {
        StringBuilder sb = new StringBuilder("<ads" + attrs("total", "" + list.size()) + ">");
        for (int i = Math.max(from, 1) - 1; i < Math.min(to, list.size()); i++) {
            Ad ad = list.get(i);
            String thumb = "";
            for (Picture picture : pictures) {
                if (picture.adId == ad.id && thumb.isEmpty()) {
                    thumb = PICTURE_HOST + "/thumbs/" + picture.id;
                }
            }
            String symbol = "";
            for (String[] row : rows("currency", ad.market)) {
                if (parseInt(row[2], -1) == ad.currency) {
                    symbol = row[3];
                }
            }
            sb.append(element("ad", "id", "" + ad.id, "title", ad.title, "text", ad.text, "price", ad.price,
                    "negotiable", ad.negotiable ? "1" : "0", "currency", "" + ad.currency, "symbol", symbol,
                    "cond", "" + ad.condition, "cat", "" + ad.category, "cat_name", categoryName(ad.market, ad.category),
                    "loc", "" + ad.location, "date", ad.date, "thumb", thumb));
        }
        return sb.append("</ads>").toString();
    }

    private String searchList(boolean recent) {
        List<String> terms = new ArrayList<>();
        if (recent) {
            for (int i = searchedTerms.size() - 1; i >= 0; i--) {
                if (!terms.contains(searchedTerms.get(i))) {
                    terms.add(searchedTerms.get(i));
                }
            }
        } else {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String term : searchedTerms) {
                counts.merge(term, 1, Integer::sum);
            }
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                    .forEach(e -> terms.add(e.getKey()));
        }
        StringBuilder sb = new StringBuilder("<searches>");
        for (String term : terms.subList(0, Math.min(10, terms.size()))) {
            sb.append(element("search", "term", term));
        }
        return sb.append("</searches>").toString();
    }

    private void fill(Ad ad, Map<String, String> p) {
        ad.category = parseInt(p.get("category"), ad.category);
        ad.title = p.getOrDefault("title", ad.title);
        ad.text = p.getOrDefault("text", ad.text);
        ad.location = parseInt(p.get("location"), ad.location);
        ad.price = p.getOrDefault("price", ad.price);
        ad.currency = parseInt(p.get("currency"), ad.currency);
        ad.condition = parseInt(p.get("cond"), ad.condition);
        ad.negotiable = "1".equals(p.get("price_negotiable"));
    }

    private void fill(Watch watch, Map<String, String> p) {
        watch.term = p.getOrDefault("watch", "");
        watch.priceFrom = p.getOrDefault("price_from", "");
        watch.priceTo = p.getOrDefault("price_to", "");
        watch.duration = p.getOrDefault("duration", "");
        watch.currency = p.getOrDefault("currency", "");
    }

    private User newUser(String firstName, String lastName, String email, String phone, String passMd5) {
        User user = new User();
        user.id = "" + mNextId++;
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        user.phone = phone;
        user.passMd5 = passMd5;
        users.add(user);
        return user;
    }

    public User findUser(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private User findUserById(String id) {
        for (User user : users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose email and password hash the call carries, or null. */
    private User authenticate(Map<String, String> p) {
        User user = findUser(p.getOrDefault("email", ""));
        return user != null && user.passMd5.equals(p.get("pass")) ? user : null;
    }

    public Ad findAd(int id) {
        for (Ad ad : ads) {
            if (ad.id == id) {
                return ad;
            }
        }
        return null;
    }

    /** The call's ad when the call's email and password are its owner's. */
    private Ad ownAd(Map<String, String> p) {
        User user = authenticate(p);
        Ad ad = findAd(parseInt(p.get("ad"), -1));
        return user != null && ad != null && ad.userId.equals(user.id) ? ad : null;
    }

    private byte[] picture(String path) {
        int id = parseInt(path.substring(path.lastIndexOf('/') + 1), -1);
        synchronized (this) {
            for (Picture picture : pictures) {
                if (picture.id == id) {
                    return path.startsWith("/thumbs/") ? picture.thumb : picture.image;
                }
            }
        }
        return null;
    }

    /** A PNG at most THUMB_SIZE pixels a side, or null when the bytes are no picture. */
    private static byte[] thumbnail(byte[] image) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
            if (source == null) {
                return null;
            }
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(source.getWidth(), source.getHeight()));
            int w = Math.max(1, (int) (source.getWidth() * scale));
            int h = Math.max(1, (int) (source.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static String userElement(User user, String id) {
        return element("user", "id", id, "first_name", user.firstName, "last_name", user.lastName,
                "email", user.email, "phone", user.phone);
    }

    private static String result(int code, int id) {
        return element("result", "code", "" + code, "id", "" + id);
    }

    private static String element(String tag, String... keyValues) {
        return "<" + tag + attrs(keyValues) + "/>";
    }

    private static String attrs(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
            sb.append(' ').append(keyValues[i]).append("=\"").append(value.replace("&", "&amp;")
                    .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
        }
        return sb.toString();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** Text parts go to values, parts with a file name to files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> values,
            Map<String, byte[]> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] marker = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headersStart = start + marker.length + 2;
            int next = indexOf(body, marker, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerParam(headers, "name");
            if (headerParam(headers, "filename") != null) {
                files.put(name, content);
            } else {
                values.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        int i = headers.indexOf(" " + param + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + param + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + param.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
