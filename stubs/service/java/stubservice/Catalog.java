// Stand-in replacement for the app's web service and Google's geocoding service, for tests and the start: data and state.
package stubservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The products of stubs/service/data/products.csv plus what the app sends: added prices, reports, favourites, searches. */
final class Catalog {
    static final String DATA = "stubs/service/data/";
    static final String PAGES = "http://www.shopscan.example/producto/";
    static final String IMAGES = "http://www.shopscan.example/app/images/";

    /** One price of one product at one store. */
    static final class Item {
        String ean, name, brand, category, dealer, price, address;
        Double lat, lng;
        boolean offer;

        /** Page key: ean (or name) and dealer, so that every price has its own page without a query string. */
        String key() { return (ean.isEmpty() ? Text.slug(name) : ean) + "-" + Text.slug(dealer); }
        String url() { return PAGES + key() + ".html"; }
        String image() { return IMAGES + (ean.isEmpty() ? key() : ean) + ".png"; }
        double euros() {
            try {
                return Double.parseDouble(price.replaceAll("[^0-9,.]", "").replace(',', '.'));
            } catch (NumberFormatException e) {
                return Double.MAX_VALUE;
            }
        }
        Double km(Double fromLat, Double fromLng) {
            return fromLat == null || fromLng == null || lat == null || lng == null ? null : Text.km(fromLat, fromLng, lat, lng);
        }
    }

    final List<Item> items = new CopyOnWriteArrayList<Item>();
    final Map<String, AtomicInteger> reports = new ConcurrentHashMap<String, AtomicInteger>();
    final Map<String, List<String[]>> favourites = new ConcurrentHashMap<String, List<String[]>>();
    final Map<String, LinkedList<String>> searches = new ConcurrentHashMap<String, LinkedList<String>>();

    Catalog() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA + "products.csv"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            Item item = new Item();
            item.ean = f[0].trim(); item.name = f[1].trim(); item.brand = f[2].trim(); item.category = f[3].trim();
            item.dealer = f[4].trim(); item.price = f[5].trim(); item.address = f[6].trim();
            item.lat = Double.valueOf(f[7].trim()); item.lng = Double.valueOf(f[8].trim());
            item.offer = f[9].trim().equalsIgnoreCase("si");
            items.add(item);
        }
    }

    /** Exact ean, or a name that is exactly an ean or holds every word (case and accents ignored); nearest first with a location, else cheapest first. */
    List<Item> search(String ean, String name, final Double lat, final Double lng) {
        List<Item> found = new ArrayList<Item>();
        List<String> words = Text.words(name);
        for (Item item : items) {
            boolean hit = !ean.isEmpty() ? ean.equals(item.ean)
                    : !words.isEmpty() && (name.equals(item.ean) || containsAll(Text.fold(item.name), words));
            if (hit) found.add(item);
        }
        sort(found, lat, lng);
        return found;
    }

    List<Item> offers(Double lat, Double lng) {
        List<Item> found = new ArrayList<Item>();
        for (Item item : items) if (item.offer) found.add(item);
        sort(found, lat, lng);
        return found;
    }

    private static void sort(List<Item> list, final Double lat, final Double lng) {
        Collections.sort(list, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                Double da = a.km(lat, lng), db = b.km(lat, lng);
                if (da != null && db != null) return Double.compare(da, db);
                if (da != null || db != null) return da != null ? -1 : 1;
                return Double.compare(a.euros(), b.euros());
            }
        });
    }

    private static boolean containsAll(String text, List<String> words) {
        for (String w : words) if (!text.contains(w)) return false;
        return true;
    }

    /** Score 0..100: share of the product name's words that the query holds (100 for an ean hit). */
    static int score(Item item, String ean, String name) {
        if (!ean.isEmpty() || name.equals(item.ean)) return 100;
        List<String> nameWords = Text.words(item.name);
        int hits = 0;
        for (String w : nameWords) if (Text.fold(name).contains(w)) hits++;
        return nameWords.isEmpty() ? 0 : 100 * hits / nameWords.size();
    }

    Item add(String ean, String name, String dealer, String price, String address, Double lat, Double lng) {
        Item item = new Item();
        item.ean = ean;
        item.name = name;
        item.brand = "";
        item.category = "Añadido por usuarios";
        List<Item> same = ean.isEmpty() ? new ArrayList<Item>() : search(ean, "", null, null);
        if (!same.isEmpty()) { item.brand = same.get(0).brand; item.category = same.get(0).category; }
        if (name.isEmpty() && !ean.isEmpty()) item.name = same.isEmpty() ? "Producto " + ean : same.get(0).name;
        item.dealer = dealer.isEmpty() ? "Tienda sin nombre" : dealer;
        try {
            item.price = String.format(Text.ES, "%.2f €", Double.parseDouble(price.replace(',', '.')));
        } catch (NumberFormatException e) {
            item.price = price;
        }
        item.address = address;
        item.lat = lat;
        item.lng = lng;
        if (lat == null || lng == null) {
            Item store = store(address);
            if (store != null) { item.lat = store.lat; item.lng = store.lng; }
        }
        items.add(item);
        return item;
    }

    /** The newest price whose page key is given. */
    Item byKey(String key) {
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).key().equals(key)) return items.get(i);
        return null;
    }

    /** First store with coordinates whose address holds every word of the query as a word (case and accents ignored). */
    Item store(String address) {
        List<String> words = Text.words(address);
        if (words.isEmpty()) return null;
        for (Item item : items) {
            if (item.lat != null && item.lng != null && Text.words(item.address).containsAll(words)) return item;
        }
        return null;
    }

    /** Records a search for the device's recent-searches page, newest first, without repeats. */
    void remember(String device, String query) {
        LinkedList<String> list = searches.get(device);
        if (list == null) {
            searches.putIfAbsent(device, new LinkedList<String>());
            list = searches.get(device);
        }
        synchronized (list) {
            list.remove(query);
            list.addFirst(query);
        }
    }

    List<String> searches(String device) {
        LinkedList<String> list = searches.get(device);
        if (list == null) return new ArrayList<String>();
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    void report(String url) {
        reports.putIfAbsent(url, new AtomicInteger());
        reports.get(url).incrementAndGet();
    }

    void favourite(String device, String name, String url) {
        favourites.putIfAbsent(device, Collections.synchronizedList(new ArrayList<String[]>()));
        favourites.get(device).add(new String[] {name, url});
    }
}
