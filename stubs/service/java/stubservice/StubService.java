// Stand-in replacement for the app's web service and Google's geocoding service, for tests and the start.
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Ports 80 (HTTP) and 443 (HTTPS) on the address of www.tiendas-demo.example (127.0.0.1 through stubs/hosts), answering the
 * hosts www.tiendas-demo.example, www.shopscan.example, www.shopsite.example and maps.googleapis.com by path.
 */
public final class StubService implements HttpHandler {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String OFFERS_PAGE = "http://www.shopscan.example/app/ofertas.php";
    private static final double OFFERS_RADIUS_KM = 100;
    private static HttpServer server;

    private final Catalog catalog;

    private StubService(Catalog catalog) {
        this.catalog = catalog;
    }

    /** Starts the server once per JVM; later calls, from any class loader, do nothing. */
    public static synchronized void start() {
        // Each Robolectric sandbox loads this class anew: the system property tells them apart from one JVM.
        if (server != null || System.getProperty("stubservice.running") != null) return;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            InetAddress address = InetAddress.getByName("www.tiendas-demo.example");
            HttpServer created = HttpServer.create(new InetSocketAddress(address, 80), 0);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            StubService service = new StubService(new Catalog());
            ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stubservice");
                    t.setDaemon(true);
                    return t;
                }
            });
            for (HttpServer s : new HttpServer[] {created, secure}) {
                s.createContext("/", service);
                s.setExecutor(executor);
                s.start();
            }
            server = created;
            System.setProperty("stubservice.running", "true");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS for port 443 with the certificate of www.tiendas-demo.example, www.shopscan.example and maps.googleapis.com in data/tls.p12, which the tests trust. */
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = "stubservice".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(Catalog.DATA + "tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stubservice listening on " + server.getAddress());
        Thread.currentThread().join();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> p = Text.query(rawQuery);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            // the hosts that get the device's identifiers or the user's address
            if (!(ex instanceof HttpsExchange) && (host.startsWith("www.tiendas-demo.example") || host.startsWith("maps.googleapis.com"))) {
                send(ex, 403, TEXT, "HTTPS only");
                return;
            }
            body(ex, p);
            if (path.endsWith(".png")) {
                send(ex, 200, "image/png", Text.png(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.equals("/app/vars.php")) {
                send(ex, 200, JSON, settings());
            } else if (path.equals("/loaders/appsearch.php")) {
                appsearch(ex, p);
            } else if (path.equals("/app/app_search_ultimas.php")) {
                send(ex, 200, HTML, recentSearches(get(p, "identificador")));
            } else if (path.equals("/maps/api/geocode/json")) {
                // Unlike Google's Geocoding API, which geocodes any address and returns further
                // fields such as formatted_address, this stub matches only addresses whose words
                // all appear in a catalog store's address, and answers with that first store's
                // coordinates as the sole result holding just geometry.location, or ZERO_RESULTS.
                Catalog.Item store = catalog.store(get(p, "address"));
                send(ex, 200, JSON, store == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
                        : "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":" + store.lat
                        + ",\"lng\":" + store.lng + "}}}]}");
            } else {
                String page = page(path);
                if (page == null) send(ex, 404, HTML, Text.page("No encontrado", "<p>" + Text.html(path) + "</p>"));
                else send(ex, 200, HTML, page);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, TEXT, "Error: " + e);
        }
    }

    private void appsearch(HttpExchange ex, Map<String, String> p) throws IOException {
        String device = get(p, "identificador");
        if (p.containsKey("fav")) {
            catalog.favourite(device, get(p, "name"), get(p, "feed_url"));
            send(ex, 200, TEXT, "OK fav");
        } else if (get(p, "tipo").equals("report_enlace_invalido")) {
            catalog.report(get(p, "feed_url"));
            send(ex, 200, TEXT, "OK report " + get(p, "feed_url"));
        } else if (get(p, "tipo").equals("ayuda")) {
            send(ex, 200, HTML, Text.page("Ayuda", "<p>Escanea el código de barras de un producto o escribe su nombre "
                    + "para comparar su precio en las tiendas cercanas.</p>\n<p>Si conoces un precio que no aparece, "
                    + "añádelo desde «Añadir precio». Si un enlace no funciona, repórtalo desde la ficha del producto.</p>"));
        } else if (p.containsKey("dealer")) {
            Catalog.Item item = catalog.add(get(p, "ean").trim(), get(p, "name").trim(), get(p, "dealer").trim(),
                    get(p, "price").trim(), get(p, "adress").trim(), number(p, "lat"), number(p, "long"));
            send(ex, 200, JSON, "{\"1\":{\"name\":\"url\",\"producturl\":" + Text.json(item.url()) + "}}");
        } else if (get(p, "ean").equals("1") && !p.containsKey("init_resultados")) {
            send(ex, 200, JSON, offers(number(p, "lat"), number(p, "long")));
        } else {
            send(ex, 200, JSON, search(p, device));
        }
    }

    private String offers(Double lat, Double lng) {
        List<Catalog.Item> offers = catalog.offers(lat, lng);
        if (lat != null && lng != null && (offers.isEmpty() || offers.get(0).km(lat, lng) > OFFERS_RADIUS_KM)) {
            return "[{\"name\":\"url\",\"producturl\":" + Text.json(OFFERS_PAGE) + "}]";
        }
        StringBuilder b = new StringBuilder("[{\"name\":" + Text.json(lat == null ? "Ofertas" : "Ofertas cerca de ti") + "}");
        for (Catalog.Item item : offers) b.append(',').append(row(item, 100, lat, lng));
        return b.append(']').toString();
    }

    private String search(Map<String, String> p, String device) {
        String ean = get(p, "ean").trim(), name = get(p, "name").trim();
        Double lat = number(p, "lat"), lng = number(p, "long");
        if (!ean.isEmpty() && !ean.equals("1")) catalog.remember(device, ean);
        else if (!name.isEmpty()) catalog.remember(device, name);
        List<Catalog.Item> found = catalog.search(ean, name, lat, lng);
        int from = Math.max(0, integer(p, "init_resultados", 0));
        int size = Math.max(0, integer(p, "total_resultados", Integer.MAX_VALUE));
        int to = (int) Math.min(found.size(), (long) from + size);
        String title = ean.isEmpty() ? name : found.isEmpty() ? ean : found.get(0).name;
        StringBuilder b = new StringBuilder("[{\"name\":" + Text.json(title) + "}");
        for (int i = from; i < to; i++) b.append(',').append(row(found.get(i), Catalog.score(found.get(i), ean, name), lat, lng));
        if ((long) from + size >= found.size()) b.append(",{\"name\":\"END_RESULTS\"}");
        return b.append(']').toString();
    }

    private static String row(Catalog.Item item, int score, Double lat, Double lng) {
        Double km = item.km(lat, lng);
        return "{\"name\":" + Text.json(item.name) + ",\"producturl\":" + Text.json(item.url())
                + ",\"imageurl\":" + Text.json(item.image()) + ",\"price\":" + Text.json(item.price)
                + ",\"brand\":" + Text.json(item.brand) + ",\"lang\":\"es\",\"tdcategoryname\":" + Text.json(item.category)
                + ",\"affiliate_source\":" + Text.json(item.dealer) + ",\"puntuacion\":" + score
                + (km == null ? "" : ",\"matching\":" + Text.json(Text.distance(km))) + "}";
    }

    private String recentSearches(String device) {
        StringBuilder b = new StringBuilder("<ul>\n");
        for (String query : catalog.searches(device)) {
            String label = query;
            if (query.matches("\\d+")) {
                List<Catalog.Item> hit = catalog.search(query, "", null, null);
                if (!hit.isEmpty()) label = query + " (" + hit.get(0).name + ")";
            }
            b.append("<li><a href=\"radarprice://app/link/").append(Text.html(Text.encode(query))).append("\">")
                    .append(Text.html(label)).append("</a></li>\n");
        }
        String body = b.length() > 5 ? b.append("</ul>").toString() : "<p>Todavía no has hecho ninguna búsqueda.</p>";
        return Text.page("Tus últimas búsquedas", body);
    }

    /** HTML for a product page, the fixed app pages and the side-menu pages; null when the path is unknown. */
    private String page(String path) throws IOException {
        if (path.startsWith("/producto/") && path.endsWith(".html")) {
            Catalog.Item item = catalog.byKey(path.substring("/producto/".length(), path.length() - ".html".length()));
            if (item == null) return null;
            Integer reports = catalog.reports.containsKey(item.url()) ? catalog.reports.get(item.url()).get() : null;
            return Text.page(item.name, "<p>Tienda: " + Text.html(item.dealer) + "</p>\n<p>Precio: <b>" + Text.html(item.price)
                    + "</b></p>\n<p>Dirección: " + Text.html(item.address) + "</p>\n<p>"
                    + (item.brand.isEmpty() ? "" : "Marca: " + Text.html(item.brand) + " · ") + "Categoría: "
                    + Text.html(item.category) + (item.offer ? " · ¡Oferta!" : "") + "</p>"
                    + (reports == null ? "" : "\n<p>Enlace reportado " + reports + (reports == 1 ? " vez.</p>" : " veces.</p>")));
        }
        if (path.equals("/app/app_search_not_found.php")) {
            return Text.page("Producto no encontrado", "<p>No hemos encontrado precios para tu búsqueda. "
                    + "Prueba con otras palabras o añade tú el precio.</p>");
        }
        if (path.equals("/app/ofertas.php")) {
            StringBuilder b = new StringBuilder("<ul>\n");
            for (Catalog.Item item : catalog.offers(null, null)) b.append(listItem(item, item.price));
            return Text.page("Ofertas", b.append("</ul>").toString());
        }
        String menu = menuTitle(path);
        if (path.equals("/app/tiendas.php")) {
            StringBuilder b = new StringBuilder("<ul>\n");
            Set<String> seen = new LinkedHashSet<String>();
            for (Catalog.Item item : catalog.items) {
                if (!item.address.isEmpty() && seen.add(item.dealer + "|" + item.address)) {
                    b.append("<li>").append(Text.html(item.dealer)).append(": ").append(Text.html(item.address)).append("</li>\n");
                }
            }
            return Text.page(menu != null ? menu : "Tiendas", b.append("</ul>").toString());
        }
        if (menu != null || path.equals("/")) {
            return Text.page(menu != null ? menu : "ShopScan", "<p>" + Text.html(path) + "</p>");
        }
        return null;
    }

    private static String listItem(Catalog.Item item, String extra) {
        return "<li><a href=\"" + Text.html(item.url()) + "\">" + Text.html(item.name) + "</a> — "
                + Text.html(item.dealer) + ": " + Text.html(extra) + "</li>\n";
    }

    /** The side-menu text whose link has this path, from the settings file. */
    private static String menuTitle(String path) throws IOException {
        String settings = settings();
        for (int n = 1; n <= 10; n++) {
            String link = setting(settings, "json_menu" + n + "_enlace");
            try {
                if (link != null && path.equals(new URI(link).getPath())) return setting(settings, "json_menu" + n + "_texto");
            } catch (java.net.URISyntaxException e) {
                // a bad link in the settings file names no page
            }
        }
        return null;
    }

    /** Adds a POST body's fields to the query's: form-urlencoded, or a JSON object of strings in the charset its type names. */
    private static void body(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) read.write(buffer, 0, n);
        byte[] bytes = read.toByteArray();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> e : Text.query(new String(bytes, StandardCharsets.ISO_8859_1)).entrySet()) p.putIfAbsent(e.getKey(), e.getValue());
        } else if (type.startsWith("application/json")) {
            Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(type);
            String json = new String(bytes, m.find() ? m.group(1) : "UTF-8");
            for (m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(json); m.find(); ) p.putIfAbsent(m.group(1), m.group(2));
        }
    }

    private static String setting(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String settings() throws IOException {
        return new String(Files.readAllBytes(Paths.get(Catalog.DATA + "settings.json")), StandardCharsets.UTF_8);
    }

    private static String get(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private static Double number(Map<String, String> p, String name) {
        try {
            return Double.valueOf(get(p, name).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int integer(Map<String, String> p, String name, int otherwise) {
        try {
            return Integer.parseInt(get(p, name).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
