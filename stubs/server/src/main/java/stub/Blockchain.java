/*
 * Part of the stub server (see StubServer): the bitcoin side the app looks at, which can't be
 * had here. The spot-price API (https://api.coinbase.com/v2/prices/spot) reads its price from
 * stubs/server/data/rates.properties; the block explorer (https://blockchain.info/rawtx/<txid>
 * and /blocks/<ms>) reports the stub's own chain: its blocks, and the transactions mined into
 * them. /stub/mine adds blocks. Addresses are checked as bitcoin checks them (base58check, bech32).
 */
package stub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Blockchain {

    final List<long[]> blocks = new ArrayList<>();
    /** txid to {block index or 0 when not mined, time} */
    final Map<String, long[]> txs = new HashMap<>();
    final String ratesFile;

    public Blockchain(String ratesFile) {
        this.ratesFile = ratesFile;
        long now = System.currentTimeMillis() / 1000;
        for (int i = 9; i >= 0; i--)
            blocks.add(new long[]{800000 + 9 - i, now - 600L * i});
    }

    String rate(String key) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(ratesFile)) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    /** A new transaction of the chain, mined into the next block. */
    synchronized String send() {
        String txid = Crypto.hex(Crypto.random(32));
        txs.put(txid, new long[]{0, System.currentTimeMillis() / 1000});
        return txid;
    }

    synchronized void mine(int n) {
        for (int i = 0; i < n; i++) {
            long index = blocks.get(blocks.size() - 1)[0] + 1;
            blocks.add(new long[]{index, System.currentTimeMillis() / 1000});
            for (long[] tx : txs.values())
                if (tx[0] == 0)
                    tx[0] = index;
        }
    }

    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        // Any currency asked for is answered in USD, at the btc_usd rate read from the rates file
        // on each call.
        if (r.path.startsWith("/v2/prices/spot"))
            return StubServer.Response.ok("{\"data\":{\"base\":\"BTC\",\"currency\":\"USD\",\"amount\":\"" + rate("btc_usd") + "\"}}");
        if (r.path.startsWith("/rawtx/")) {
            long[] tx = txs.get(r.path.substring("/rawtx/".length()));
            if (tx == null)
                return new StubServer.Response(404, "Transaction not found".getBytes(StandardCharsets.UTF_8));
            // Only these three fields are sent, with double_spend always false and block_index
            // null until /stub/mine runs; blockchain.info's rawtx carries the whole transaction.
            return StubServer.Response.ok("{\"block_index\":" + (tx[0] == 0 ? "null" : tx[0]) + ",\"double_spend\":false,\"time\":"
                    + tx[1] + "}");
        }
        // The time in the path is not read: the newest ten blocks are listed, newest first, where
        // blockchain.info lists the blocks of that day.
        if (r.path.startsWith("/blocks/")) {
            StringBuilder json = new StringBuilder("[");
            for (int i = blocks.size() - 1; i >= Math.max(0, blocks.size() - 10); i--)
                json.append(json.length() > 1 ? "," : "").append("{\"block_index\":").append(blocks.get(i)[0])
                        .append(",\"time\":").append(blocks.get(i)[1]).append("}");
            return StubServer.Response.ok(json.append("]").toString());
        }
        return new StubServer.Response(404, new byte[0]);
    }

    // Addresses

    static final String BECH32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    static int polymod(int[] values) {
        int[] gen = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
        int chk = 1;
        for (int v : values) {
            int b = chk >>> 25;
            chk = ((chk & 0x1ffffff) << 5) ^ v;
            for (int i = 0; i < 5; i++)
                if (((b >>> i) & 1) != 0)
                    chk ^= gen[i];
        }
        return chk;
    }

    static int[] expand(String hrp, int[] data) {
        int[] out = new int[hrp.length() * 2 + 1 + data.length];
        for (int i = 0; i < hrp.length(); i++) {
            out[i] = hrp.charAt(i) >> 5;
            out[hrp.length() + 1 + i] = hrp.charAt(i) & 31;
        }
        System.arraycopy(data, 0, out, hrp.length() * 2 + 1, data.length);
        return out;
    }

    /** A bech32 address of witness version 0 with its checksum, for the 20 bytes. */
    static String bech32(byte[] program) {
        List<Integer> data = new ArrayList<>(List.of(0));
        int acc = 0, bits = 0;
        for (byte b : program) {
            acc = (acc << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                data.add((acc >> bits) & 31);
            }
        }
        if (bits > 0)
            data.add((acc << (5 - bits)) & 31);
        int[] values = new int[data.size() + 6];
        for (int i = 0; i < data.size(); i++)
            values[i] = data.get(i);
        int mod = polymod(expand("bc", values)) ^ 1;
        for (int i = 0; i < 6; i++)
            values[data.size() + i] = (mod >> (5 * (5 - i))) & 31;
        StringBuilder sb = new StringBuilder("bc1");
        for (int v : values)
            sb.append(BECH32.charAt(v));
        return sb.toString();
    }

    static boolean validBech32(String address) {
        String a = address.toLowerCase();
        if (!a.startsWith("bc1") || !a.equals(address) && !address.toUpperCase().equals(address))
            return false;
        int[] data = new int[a.length() - 3];
        for (int i = 0; i < data.length; i++) {
            data[i] = BECH32.indexOf(a.charAt(3 + i));
            if (data[i] < 0)
                return false;
        }
        // Only the bech32 checksum constant is accepted, so bech32m addresses (witness version 1
        // and up) fail this check, though bitcoin accepts them; witness version and program length
        // are not checked.
        return data.length > 6 && polymod(expand("bc", data)) == 1;
    }

    static boolean validBase58(String address) {
        try {
            BigInteger n = BigInteger.ZERO;
            for (char c : address.toCharArray()) {
                int d = BASE58.indexOf(c);
                if (d < 0)
                    return false;
                n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d));
            }
            byte[] b = n.toByteArray();
            byte[] full = new byte[25];
            int len = Math.min(b.length, 25);
            System.arraycopy(b, b.length - len, full, 25 - len, len);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] check = sha.digest(sha.digest(Arrays.copyOf(full, 21)));
            return Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(full, 21, 25))
                    && (full[0] == 0 || full[0] == 5);
        } catch (Exception e) {
            return false;
        }
    }

    /** The letters and length of an address; whether its checksum holds is not looked at. */
    static boolean wellFormed(String address) {
        String chars = address.toLowerCase().startsWith("bc1") ? BECH32 : BASE58;
        String body = address.toLowerCase().startsWith("bc1") ? address.toLowerCase().substring(3) : address;
        if (address.length() < 26 || address.length() > 90)
            return false;
        for (char c : body.toCharArray())
            if (chars.indexOf(c) < 0)
                return false;
        return true;
    }

    static boolean validAddress(String address) {
        return validBech32(address) || validBase58(address);
    }
}
