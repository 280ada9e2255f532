/*
 * Part of the stub server (see StubServer): the services marketplace behind
 * https://<host>/function45806/. It keeps seller profiles and service offers (JSON, as the app
 * sends them) with each seller's rating from the payment server, searches offers by category, seller and terms, stores uploaded media and serves
 * it back, and keeps problem reports. Media files live in memory with the rest.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Market {

    final Map<String, JSONObject> sellers = new HashMap<>();
    final Map<String, JSONObject> services = new LinkedHashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final List<String> reports = new ArrayList<>();
    /** The payment server's ratings of users: {count, sum}. */
    final Map<String, long[]> ratings;

    Market(Map<String, long[]> ratings) {
        this.ratings = ratings;
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The app sends media lists as "a.jpg,b.jpg"; readers expect arrays. */
    static void asArray(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v instanceof String) {
            JSONArray a = new JSONArray();
            for (String s : ((String) v).split(","))
                if (!s.isEmpty())
                    a.put(s);
            o.put(key, a);
        } else if (v == null)
            o.put(key, new JSONArray());
    }

    /** The offer as listed: with its seller's rating ("count:sum"), and full name when the seller has a profile. */
    JSONObject listed(JSONObject service) {
        JSONObject o = new JSONObject(service.toString());
        JSONObject seller = sellers.get(o.optString("seller"));
        if (seller != null)
            o.put("sellerfullname", (seller.optString("firstname") + " " + seller.optString("lastname")).trim());
        long[] rating = ratings.getOrDefault(o.optString("seller"), new long[2]);
        o.put("sellerrating", rating[0] + ":" + rating[1]);
        return o;
    }

    boolean matches(JSONObject s, StubServer.Request r) {
        if (!r.param("seller").isEmpty() && !r.param("seller").equals(s.optString("seller")))
            return false;
        String cat = r.param("cat"), category = s.optString("category");
        if (!cat.isEmpty() && !category.equals(cat) && !category.startsWith(cat + "/"))
            return false;
        String hay = (s.optString("title") + " " + s.optString("description") + " " + s.optString("searchtags")).toLowerCase();
        for (String term : r.param("search").toLowerCase().split(","))
            if (!term.isBlank() && !hay.contains(term.trim()))
                return false;
        return true;
    }

    public synchronized StubServer.Response handle(StubServer.Request r) {
        String path = r.path.substring(r.path.indexOf("/function45806/") + "/function45806/".length());
        if (path.startsWith("media/")) {
            byte[] file = media.get(path.substring(6));
            return file == null ? new StubServer.Response(404, new byte[0]) : StubServer.Response.ok(file);
        }
        switch (path) {
            case "put_seller.php": {
                JSONObject profile = new JSONObject(text(r.body));
                sellers.put(profile.optString("userid"), profile);
                return StubServer.Response.ok("ok");
            }
            case "get_seller.php": {
                JSONArray a = new JSONArray();
                if (sellers.containsKey(r.param("seller")))
                    a.put(sellers.get(r.param("seller")));
                return StubServer.Response.ok(a.toString());
            }
            case "put_service.php": {
                JSONObject service = new JSONObject(text(r.body));
                for (String key : new String[]{"images", "videos", "documents"})
                    asArray(service, key);
                services.put(service.optString("id"), service);
                return StubServer.Response.ok("ok");
            }
            case "del_service.php":
                services.remove(r.param("id"));
                return StubServer.Response.ok("ok");
            case "get_service.php": {
                JSONArray found = new JSONArray();
                int count = 0;
                for (JSONObject s : services.values())
                    if (matches(s, r) && count++ < 50)
                        found.put(listed(s));
                if (count > 50)
                    found.put(new JSONObject().put("count", count));
                return StubServer.Response.ok(found.toString());
            }
            case "service_media.php":
                media.put(r.param("name"), r.body);
                return StubServer.Response.ok("ok");
            case "report_problem.php":
                reports.add(text(r.body));
                return StubServer.Response.ok("ok");
            default:
                return StubServer.Response.ok("no");
        }
    }
}
