/*
 * Part of the stub server (see StubServer): the file transfer server behind
 * https://<host>/transfer/. A transfer is a hash with its files: uploaded one by one, listed,
 * and downloaded. Kept in memory. Also a plain stand-in for the Box cloud's sign-in (a sign-in
 * service, not rebuilt): https://api.box.com/oauth2/token hands out a token for any code.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Transfers {

    final Map<String, Map<String, byte[]>> transfers = new HashMap<>();

    public synchronized StubServer.Response handle(StubServer.Request r) {
        String script = r.path.substring(r.path.lastIndexOf('/') + 1);
        Map<String, byte[]> files = transfers.get(r.param("hash"));
        switch (script) {
            case "upload.php":
                if (r.param("hash").length() != 32 || r.param("name").isEmpty())
                    return new StubServer.Response(403, new byte[0]);
                transfers.computeIfAbsent(r.param("hash"), h -> new LinkedHashMap<>()).put(r.param("name"), r.body);
                return StubServer.Response.ok("ok");
            case "list.php":
                return files == null ? new StubServer.Response(404, new byte[0])
                        : StubServer.Response.ok(String.join("\n", files.keySet()).getBytes(StandardCharsets.UTF_8));
            case "download.php":
                return files == null || !files.containsKey(r.param("name")) ? new StubServer.Response(404, new byte[0])
                        : StubServer.Response.ok(files.get(r.param("name")));
            case "token":
                return new String(r.body, StandardCharsets.UTF_8).contains("code=") ? StubServer.Response.ok(
                        "{\"access_token\":\"" + Crypto.hex(Crypto.random(16)) + "\",\"refresh_token\":\""
                                + Crypto.hex(Crypto.random(16)) + "\",\"expires_in\":3600,\"token_type\":\"bearer\"}")
                        : new StubServer.Response(403, new byte[0]);
            default:
                return new StubServer.Response(404, new byte[0]);
        }
    }
}
