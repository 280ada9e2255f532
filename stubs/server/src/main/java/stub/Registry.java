/*
 * Part of the stub server (see StubServer): the registration server behind
 * https://<host>/xmpp/, a sign-in service that is not rebuilt. It keeps the users it knows
 * (userid, number, jids, name) and answers the app's look-ups of them. Registering a number
 * hands out a userid, a jid with its password and an access key, and creates that account on
 * the local Prosody (stubs/prosody) with prosodyctl, once the number proved its code (the app
 * sends that code to the number by SMS; a self-generated 555 number needs no SMS). It also finds
 * the users among a phone's contacts, changes access keys, unregisters numbers and keeps group
 * pictures.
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
    /** The code handed out for a number, which its SMS proves. */
    final Map<String, String> codes = new HashMap<>();
    /** Group pictures by name. */
    final Map<String, byte[]> images = new HashMap<>();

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

    /**
     * "userid#jid#password#accesskey" for the number's code: a number registers once; registering
     * it again moves it to the new device. Each code serves once.
     */
    StubServer.Response register(StubServer.Request r) throws Exception {
        String number = r.param("phonenumber");
        if (!number.matches("(00|555)[0-9]{5,}"))
            return StubServer.Response.ok("invalid_number");
        if (r.param("authcode").isEmpty() || !r.param("authcode").equals(codes.remove(number)))
            return StubServer.Response.ok("wrong_code");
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

    /** The user of the number when the access key is that user's, else null. */
    User owner(StubServer.Request r) {
        User u = byNumber.get(r.param("phonenumber"));
        return u != null && u.accesskey.equals(r.param("accesskey")) ? u : null;
    }

    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (name) {
            case "get_authcode.php": {
                String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
                codes.put(r.param("phonenumber"), code);
                return StubServer.Response.ok(code);
            }
            case "register.php":
                return register(r);
            case "verify_number.php":
                return StubServer.Response.ok(!r.param("authcode").isEmpty() && r.param("authcode").equals(codes.remove(r.param("phonenumber")))
                        && byNumber.containsKey(r.param("phonenumber")) ? "ok" : "wrong_code");
            case "change_accesskey.php": {
                User u = owner(r);
                if (u == null)
                    return StubServer.Response.ok("");
                u.accesskey = Crypto.hex(Crypto.random(16));
                return StubServer.Response.ok(u.accesskey);
            }
            case "unregister.php": {
                User u = owner(r);
                if (u != null) {
                    byNumber.remove(u.number);
                    byUserid.remove(u.userid);
                }
                return StubServer.Response.ok(u == null ? "" : "ok");
            }
            case "sync_contacts.php": {
                // the numbers of the phone's contacts, one a line: the users among them
                StringBuilder users = new StringBuilder();
                for (String number : new String(r.body, java.nio.charset.StandardCharsets.UTF_8).split("\n"))
                    if (byNumber.containsKey(number.trim()))
                        users.append(line(byNumber.get(number.trim()))).append('\n');
                return StubServer.Response.ok(users.toString());
            }
            case "put_image.php":
                images.put(r.param("name"), r.body);
                return StubServer.Response.ok("ok");
            case "get_image.php":
                return images.containsKey(r.param("name")) ? StubServer.Response.ok(images.get(r.param("name")))
                        : new StubServer.Response(404, new byte[0]);
            case "is_phonenumber_registered_v2.php": {
                User u = byNumber.get(r.param("phonenumber"));
                return StubServer.Response.ok(u != null && u.device.equals(r.param("deviceid")) ? "registered_for_this_device" : "not_registered");
            }
        }
        if (name.equals("get_contact.php")) {
            User u = byUserid.get(r.param("userid"));
            return StubServer.Response.ok(u == null ? "" : line(u));
        }
        return StubServer.Response.ok("");
    }
}
