/*
 * Part of the stub server (see StubServer): the registration server behind
 * https://<host>/xmpp/, a sign-in service that is not rebuilt. It keeps the users it knows
 * (userid, number, jids, name) and answers the app's look-ups of them. Registering a number
 * hands out a userid, a jid with its password and an access key, and creates that account on
 * the local Prosody (stubs/prosody) with prosodyctl.
 */
package stub;

import java.util.HashMap;
import java.util.Map;

public class Registry {

    static class User {
        String userid, number, jids, name = "", device, password, accesskey;
    }

    final Map<String, User> byUserid = new HashMap<>();
    final Map<String, User> byNumber = new HashMap<>();

    /** The Prosody account of the jid, made with the password (or its password changed). */
    static void prosodyAccount(String jid, String password) throws Exception {
        String home = new java.io.File(System.getProperty("prosody.home", "../prosody")).getCanonicalPath();
        ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", home + "/prosody.cfg.lua", "register", jid, "chat.example", password)
                .redirectErrorStream(true);
        pb.environment().put("PROSODY_HOME", home);
        Process p = pb.start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IllegalStateException("prosodyctl failed for " + jid);
    }

    /** "userid#jid#password#accesskey": a number registers once; registering it again moves it to the new device. */
    StubServer.Response register(StubServer.Request r) throws Exception {
        String number = r.param("phonenumber");
        if (!number.matches("(00|555)[0-9]{5,}"))
            return StubServer.Response.ok("invalid_number");
        User u = byNumber.get(number);
        if (u == null) {
            u = new User();
            u.userid = Crypto.hex(Crypto.random(16));
            u.number = number;
            u.jids = Crypto.hex(Crypto.random(8));
            byNumber.put(number, u);
            byUserid.put(u.userid, u);
        }
        u.device = r.param("deviceid");
        u.password = Crypto.hex(Crypto.random(12));
        u.accesskey = Crypto.hex(Crypto.random(16));
        prosodyAccount(u.jids, u.password);
        return StubServer.Response.ok(u.userid + "#" + u.jids + "#" + u.password + "#" + u.accesskey);
    }

    static String line(User u) {
        return u.userid + "#" + u.number + "#" + u.jids + "#" + u.name;
    }

    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (name.equals("register.php"))
            return register(r);
        if (name.equals("get_contact.php")) {
            User u = byUserid.get(r.param("userid"));
            return StubServer.Response.ok(u == null ? "" : line(u));
        }
        return StubServer.Response.ok("");
    }
}
