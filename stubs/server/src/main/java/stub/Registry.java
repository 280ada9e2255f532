/*
 * Part of the stub server (see StubServer): the registration server behind
 * https://<host>/xmpp/, a sign-in service that is not rebuilt. It keeps the users it knows
 * (userid, number, jids, name) and answers the app's look-ups of them.
 */
package stub;

import java.util.HashMap;
import java.util.Map;

public class Registry {

    static class User {
        String userid, number, jids, name = "";
    }

    final Map<String, User> byUserid = new HashMap<>();

    static String line(User u) {
        return u.userid + "#" + u.number + "#" + u.jids + "#" + u.name;
    }

    public synchronized StubServer.Response handle(StubServer.Request r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (name.equals("get_contact.php")) {
            User u = byUserid.get(r.param("userid"));
            return StubServer.Response.ok(u == null ? "" : line(u));
        }
        return StubServer.Response.ok("");
    }
}
