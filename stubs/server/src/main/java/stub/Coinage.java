/*
 * Part of the stub server (see StubServer): the payment server behind https://<host>/coinage/.
 * It has its own X25519 box key and Ed25519 signing key, registers wallets, issues and signs
 * coins (112 bytes: value, time, currency and autoverify fields XORed with pad bytes, then the
 * signature of the first 48 bytes) and runs two-phase transactions: a transaction locks the coins
 * it takes and issues its new ones as pending; finishing spends the old and validates the new,
 * cancelling releases the old and voids the new. So a coin is accepted once.
 */
package stub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Coinage {
    static final int COIN = 112;

    enum State { VALID, LOCKED, PENDING, SPENT, VOID }

    /** A transaction: the coins it takes, the wallet coins it issues to its owner, and its target coin. */
    static class Tx {
        final String wallet;
        final List<byte[]> inputs;
        final List<byte[]> outputs;
        final List<byte[]> otherOutputs;
        final byte[] target;
        char state = '0';
        boolean redeemed;
        /** Run when the transaction finishes, for example the payout of bitcoin it paid for. */
        Runnable onFinish;

        Tx(String wallet, List<byte[]> inputs, List<byte[]> outputs, List<byte[]> otherOutputs, byte[] target) {
            this.wallet = wallet;
            this.inputs = inputs;
            this.outputs = outputs;
            this.otherOutputs = otherOutputs;
            this.target = target;
        }
    }

    final byte[] boxPk, boxSk, signPk, signSk;
    final Map<String, State> coins = new HashMap<>();
    final Map<String, String> wallets = new HashMap<>();
    final Map<String, Tx> txs = new HashMap<>();
    final Map<String, Long> btcCredit = new HashMap<>();
    final Map<String, List<long[]>> moneyBack = new HashMap<>();
    final Map<String, byte[]> backups = new HashMap<>();
    final Blockchain chain;
    /** The push messages (their "body") each wallet is due, from the server (sender "0"). */
    final Map<String, List<String>> pushes = new HashMap<>();

    public Coinage(Blockchain chain) {
        this.chain = chain;
        byte[][] box = Crypto.boxKeyPair(), sign = Crypto.signKeyPair();
        boxPk = box[0];
        boxSk = box[1];
        signPk = sign[0];
        signSk = sign[1];
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long getLong(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 8).getLong();
    }

    static byte[] longBytes(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    static String id(byte[] coin) {
        return Crypto.hex(Arrays.copyOfRange(coin, 48, COIN));
    }

    static long value(byte[] coin) {
        return getLong(coin, 0) ^ getLong(coin, 32);
    }

    static int currency(byte[] coin) {
        return (int) ((getLong(coin, 8) ^ getLong(coin, 40)) >> 48);
    }

    /** A new coin, signed, in state PENDING until its transaction finishes. */
    byte[] mint(long value, int currency, boolean autoverify) {
        byte[] coin = new byte[COIN];
        System.arraycopy(Crypto.random(48), 0, coin, 0, 48);
        long field = ((long) currency << 48) | (autoverify ? 1L << 47 : 0) | (now() & 0xffffffffffL);
        System.arraycopy(longBytes(value ^ getLong(coin, 32)), 0, coin, 0, 8);
        System.arraycopy(longBytes(field ^ getLong(coin, 40)), 0, coin, 8, 8);
        System.arraycopy(Crypto.sign(Arrays.copyOf(coin, 48), signSk), 0, coin, 48, 64);
        coins.put(id(coin), State.PENDING);
        return coin;
    }

    /** A coin signed by this server and not yet spent, locked or voided. */
    boolean isValid(byte[] coin) {
        return coin.length == COIN && Crypto.verify(Arrays.copyOfRange(coin, 48, COIN), Arrays.copyOf(coin, 48), signPk)
                && coins.get(id(coin)) == State.VALID;
    }

    /** Sorts the coins from the offset into those of the currency (inputs) and the rest (kept); -1 when one is not good. */
    long takeCoins(byte[] plain, int from, int cur, List<byte[]> inputs, List<byte[]> kept) {
        long sum = 0;
        for (byte[] coin : split(plain, from)) {
            if (!isValid(coin))
                return -1;
            if (currency(coin) == cur) {
                inputs.add(coin);
                sum += value(coin);
            } else
                kept.add(coin);
        }
        return sum;
    }

    static List<byte[]> split(byte[] data, int from) {
        List<byte[]> list = new ArrayList<>();
        for (int off = from; off + COIN <= data.length; off += COIN)
            list.add(Arrays.copyOfRange(data, off, off + COIN));
        return list;
    }

    static byte[] concat(List<byte[]> parts) {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        ByteBuffer b = ByteBuffer.allocate(n);
        for (byte[] p : parts)
            b.put(p);
        return b.array();
    }

    void set(List<byte[]> list, State state) {
        for (byte[] coin : list)
            coins.put(id(coin), state);
    }

    String newTx(Tx tx) {
        String trid = Crypto.hex(Crypto.random(16));
        txs.put(trid, tx);
        return trid;
    }

    void finish(Tx tx, boolean autoverify) {
        set(tx.inputs, State.SPENT);
        set(tx.outputs, State.VALID);
        set(tx.otherOutputs, State.VALID);
        if (tx.target != null && coins.get(id(tx.target)) == State.PENDING)
            coins.put(id(tx.target), State.VALID);
        tx.state = autoverify ? '3' : '2';
        if (tx.onFinish != null)
            tx.onFinish.run();
    }

    void cancel(Tx tx) {
        set(tx.inputs, State.VALID);
        set(tx.outputs, State.VOID);
        set(tx.otherOutputs, State.VOID);
        if (tx.target != null)
            coins.put(id(tx.target), State.VOID);
        tx.state = '1';
    }

    /** The owner's next wallet is the one this transaction issued: its new coins, and otherwise valid coins. */
    boolean matches(Tx tx, List<byte[]> next) {
        Set<String> nextIds = new HashSet<>();
        for (byte[] coin : next) {
            if (!tx.outputs.stream().anyMatch(c -> Arrays.equals(c, coin)) && !isValid(coin))
                return false;
            nextIds.add(id(coin));
        }
        for (byte[] coin : tx.outputs)
            if (!nextIds.contains(id(coin)))
                return false;
        return true;
    }

    byte[] walletPk(StubServer.Request r) {
        String w = r.param("wallet");
        return wallets.containsKey(w) ? Crypto.unhex(w) : null;
    }

    byte[] reply(StubServer.Request r, byte[] plain) {
        return Crypto.box(plain, Crypto.unhex(r.param("wallet")), boxSk);
    }

    /** The request body opened with the wallet's key, or null. */
    byte[] opened(StubServer.Request r) {
        byte[] pk = walletPk(r);
        return pk == null ? null : Crypto.open(r.body, pk, boxSk);
    }

    static final StubServer.Response NO = StubServer.Response.ok("no");

    /** Ratings by userid: {count, sum}; and the transactions already rated. */
    final Map<String, long[]> ratings = new java.util.concurrent.ConcurrentHashMap<>();
    final Set<String> rated = new HashSet<>();

    /** "count;sum" of the user's ratings; with rating (1..5) and trid, the buyer of that finished transaction rates the user once. */
    StubServer.Response rateuser(StubServer.Request r) {
        String userid = r.param("userid");
        if (!r.param("rating").isEmpty()) {
            int rating = Integer.parseInt(r.param("rating"));
            Tx tx = txs.get(r.param("trid"));
            if (rating < 1 || rating > 5 || tx == null || tx.state < '2' || !rated.add(r.param("trid")))
                return NO;
            long[] r2 = ratings.computeIfAbsent(userid, u -> new long[2]);
            r2[0]++;
            r2[1] += rating;
        }
        long[] rating = ratings.getOrDefault(userid, new long[2]);
        return StubServer.Response.ok(rating[0] + ";" + rating[1]);
    }

    public synchronized StubServer.Response handle(StubServer.Request r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (name) {
            case "rateuser.php":
                return rateuser(r);
            case "getpubkey.php":
                return StubServer.Response.ok(r.param("userid").startsWith("1") ? signPk : boxPk);
            case "registerwallet.php":
                if (r.body.length != 32 || r.param("userid").isEmpty())
                    return new StubServer.Response(403, new byte[0]);
                wallets.put(Crypto.hex(r.body), r.param("userid"));
                return StubServer.Response.ok("");
            case "pay.php":
                return pay(r);
            case "transact0.php":
                return transact0(r);
            case "transact.php":
                return transact(r);
            case "transstate.php": {
                Tx tx = r.body.length == 16 ? txs.get(Crypto.hex(r.body)) : null;
                return StubServer.Response.ok(String.valueOf(tx == null ? '1' : tx.state));
            }
            case "transtrust.php":
                return transtrust(r, 16);
            case "transtrustserv.php":
                // coin address ‖ service id ‖ next coins: the purchase of a service, settled as any payment
                return transtrust(r, 32);
            case "getbtc.php": {
                // what is owed is paid out once, and only to a wallet whose coins are sound
                StubServer.Response paid = payOut(r, btcCredit.containsKey(r.param("wallet"))
                        ? new long[]{btcCredit.get(r.param("wallet")) * 10000, 0} : null);
                if (paid.body.length > 40)
                    btcCredit.remove(r.param("wallet"));
                return paid;
            }
            case "transback.php": {
                List<long[]> back = moneyBack.get(r.param("wallet"));
                StubServer.Response paid = payOut(r, back == null || back.isEmpty() ? null : back.get(0));
                if (paid.body.length > 40)
                    back.remove(0);
                return paid;
            }
            case "getcash.php":
                return getcash(r);
            case "vericash.php":
            case "svericash.php":
                return vericash(r);
            case "cvericash.php": {
                byte[] plain = opened(r);
                if (plain == null || plain.length < 1 + COIN)
                    return NO;
                return StubServer.Response.ok(isValid(Arrays.copyOfRange(plain, 1, 1 + COIN)) ? "ok" : "Cheater6");
            }
            case "depocash.php":
                return depocash(r);
            case "backup.php":
                return backup(r);
            case "getbtcadr.php":
                return walletPk(r) == null ? NO
                        : StubServer.Response.ok(reply(r, depositAddress(r.param("wallet")).getBytes(StandardCharsets.UTF_8)));
            case "getbtcfee.php": {
                // "address:amount:remaining" (BTC): fees per confirmation target, for an address of bitcoin's form
                String address = new String(r.body, StandardCharsets.UTF_8).split(":")[0];
                return StubServer.Response.ok(Blockchain.wellFormed(address) ? "0.00002500:1;0.00001200:3;0.00000600:6" : "");
            }
            case "paybtc.php":
                return paybtc(r);
            case "goldrate.php":
                try {
                    return StubServer.Response.ok(chain.rate("gold_usd_per_g"));
                } catch (Exception e) {
                    return NO;
                }
            default:
                return NO;
        }
    }

    /** Amount (8 bytes) ‖ all coins: the amount goes to a target coin, the rest of its currency to a change coin. */
    StubServer.Response pay(StubServer.Request r) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < 8)
            return NO;
        long amount = getLong(plain, 0);
        int cur = Integer.parseInt(r.param("currency").isEmpty() ? "0" : r.param("currency"));
        List<byte[]> inputs = new ArrayList<>(), kept = new ArrayList<>();
        long sum = takeCoins(plain, 8, cur, inputs, kept);
        if (sum < 0)
            return NO;
        if (amount <= 0 || amount > sum)
            return NO;
        set(inputs, State.LOCKED);
        byte[] target = mint(amount, cur, false);
        List<byte[]> outputs = new ArrayList<>();
        if (sum > amount)
            outputs.add(mint(sum - amount, cur, false));
        String trid = newTx(new Tx(r.param("wallet"), inputs, outputs, List.of(), target));
        List<byte[]> parts = new ArrayList<>(List.of(Crypto.unhex(trid), target));
        parts.addAll(kept);
        parts.addAll(outputs);
        return StubServer.Response.ok(reply(r, concat(parts)));
    }

    /** Transaction id ‖ the owner's next coins: finishes a transaction whose new coins the owner holds. */
    StubServer.Response transact0(StubServer.Request r) {
        byte[] plain = opened(r);
        Tx tx = plain == null || plain.length < 16 ? null : txs.get(Crypto.hex(Arrays.copyOf(plain, 16)));
        if (tx == null || tx.state != '0' || !tx.wallet.equals(r.param("wallet")))
            return NO;
        if (!matches(tx, split(plain, 16))) {
            cancel(tx);
            return NO;
        }
        finish(tx, r.param("a").equals("1"));
        return StubServer.Response.ok(reply(r, longBytes(now())));
    }

    /** Transaction id ‖ target coin ‖ the wallet's coins: the target coin goes to this wallet, once. */
    StubServer.Response transact(StubServer.Request r) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < 16 + COIN)
            return NO;
        Tx tx = txs.get(Crypto.hex(Arrays.copyOf(plain, 16)));
        byte[] target = Arrays.copyOfRange(plain, 16, 16 + COIN);
        if (tx == null || tx.target == null || tx.redeemed || tx.state == '1' || !Arrays.equals(tx.target, target))
            return NO;
        if (tx.state == '0')
            finish(tx, false);
        tx.redeemed = true;
        return StubServer.Response.ok(reply(r, longBytes(now())));
    }

    /** Transaction id ‖ (from byte "from") the owner's next coins: the trustee settles a pending transaction, or tells its state. */
    StubServer.Response transtrust(StubServer.Request r, int from) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < from)
            return NO;
        Tx tx = txs.get(Crypto.hex(Arrays.copyOf(plain, 16)));
        if (tx != null && tx.state == '0' && tx.wallet.equals(r.param("wallet"))) {
            if (matches(tx, split(plain, from)))
                finish(tx, false);
            else
                cancel(tx);
        }
        byte rc = (byte) (tx == null ? 1 : tx.state - '0');
        return StubServer.Response.ok(reply(r, concat(List.of(longBytes(now()), new byte[]{rc}))));
    }

    /**
     * Count (1 byte) ‖ amount per coin (8 bytes) ‖ all coins: that many cash coins of the amount
     * are issued from the wallet's coins of the currency, with a change coin.
     */
    StubServer.Response getcash(StubServer.Request r) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < 9)
            return NO;
        int count = plain[0] & 0xff;
        long amount = getLong(plain, 1);
        int cur = Integer.parseInt(r.param("currency").isEmpty() ? "0" : r.param("currency"));
        List<byte[]> inputs = new ArrayList<>(), kept = new ArrayList<>();
        long sum = takeCoins(plain, 9, cur, inputs, kept);
        if (sum < 0)
            return NO;
        if (count < 1 || count > 5 || amount <= 0 || count * amount > sum)
            return NO;
        set(inputs, State.LOCKED);
        List<byte[]> cash = new ArrayList<>(), outputs = new ArrayList<>();
        for (int i = 0; i < count; i++)
            cash.add(mint(amount, cur, false));
        if (sum > count * amount)
            outputs.add(mint(sum - count * amount, cur, false));
        String trid = newTx(new Tx(r.param("wallet"), inputs, outputs, cash, null));
        List<byte[]> parts = new ArrayList<>(List.of(Crypto.unhex(trid)));
        parts.addAll(cash);
        parts.addAll(kept);
        parts.addAll(outputs);
        return StubServer.Response.ok(reply(r, concat(parts)));
    }

    /** 0x01 ‖ cash coin ‖ all coins: a cash coin that is still good is exchanged for a new one of its value. */
    StubServer.Response vericash(StubServer.Request r) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < 1 + COIN)
            return NO;
        byte[] cash = Arrays.copyOfRange(plain, 1, 1 + COIN);
        if (!isValid(cash))
            return StubServer.Response.ok("Cheater6");
        set(List.of(cash), State.LOCKED);
        byte[] fresh = mint(value(cash), currency(cash), false);
        String trid = newTx(new Tx(r.param("wallet"), List.of(cash), List.of(), List.of(fresh), null));
        return StubServer.Response.ok(reply(r, concat(List.of(Crypto.unhex(trid), fresh))));
    }

    /** Count (1 byte) ‖ cash coins ‖ all coins: the cash coins go back into the wallet as one coin. */
    StubServer.Response depocash(StubServer.Request r) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < 1)
            return NO;
        int count = plain[0] & 0xff;
        List<byte[]> cash = split(Arrays.copyOfRange(plain, 1, Math.min(plain.length, 1 + count * COIN)), 0);
        if (count < 1 || cash.size() != count)
            return NO;
        long sum = 0;
        int cur = currency(cash.get(0));
        for (byte[] coin : cash) {
            if (!isValid(coin) || currency(coin) != cur)
                return count == 1 ? StubServer.Response.ok("Cheater6") : NO;
            sum += value(coin);
        }
        set(cash, State.LOCKED);
        byte[] target = mint(sum, cur, false);
        String trid = newTx(new Tx(r.param("wallet"), cash, List.of(), List.of(), target));
        return StubServer.Response.ok(reply(r, concat(List.of(Crypto.unhex(trid), target))));
    }

    /** The wallet's bitcoin deposit address: always the same one for a wallet. */
    static String depositAddress(String wallet) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(wallet.getBytes(StandardCharsets.UTF_8));
            return Blockchain.bech32(Arrays.copyOf(hash, 20));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Total (8 bytes, satoshi, fee included) ‖ address length (1) ‖ address ‖ confirmation target
     * (1) ‖ fee (4, satoshi) ‖ all coins: the wallet's coins pay the total; when the transaction
     * finishes the bitcoin goes out on the chain, or, for an address bitcoin refuses, comes back
     * to the wallet as money back.
     */
    StubServer.Response paybtc(StubServer.Request r) {
        byte[] plain = opened(r);
        if (plain == null || plain.length < 14)
            return NO;
        long total = getLong(plain, 0);
        int len = plain[8] & 0xff;
        if (plain.length < 14 + len)
            return NO;
        String address = new String(plain, 9, len, StandardCharsets.UTF_8);
        List<byte[]> inputs = new ArrayList<>(), kept = new ArrayList<>();
        long sum = takeCoins(plain, 14 + len, 0, inputs, kept);
        if (sum < 0)
            return NO;
        if (total <= 0 || total * 10000 > sum)
            return NO;
        set(inputs, State.LOCKED);
        List<byte[]> outputs = new ArrayList<>();
        if (sum > total * 10000)
            outputs.add(mint(sum - total * 10000, 0, false));
        Tx tx = new Tx(r.param("wallet"), inputs, outputs, List.of(), null);
        String wallet = r.param("wallet");
        long sent = total - (ByteBuffer.wrap(plain, 10 + len, 4).getInt() & 0xffffffffL);
        tx.onFinish = () -> {
            if (Blockchain.validAddress(address))
                pushes.computeIfAbsent(wallet, w -> new ArrayList<>()).add("BTCOUTNOTIFY" + chain.send() + "#" + sent + "#"
                        + txs.entrySet().stream().filter(e -> e.getValue() == tx).findFirst().get().getKey());
            else
                moneyBack.computeIfAbsent(wallet, w -> new ArrayList<>()).add(new long[]{total * 10000, 0});
        };
        String trid = newTx(tx);
        List<byte[]> parts = new ArrayList<>(List.of(Crypto.unhex(trid), Crypto.random(32)));
        parts.addAll(kept);
        parts.addAll(outputs);
        return StubServer.Response.ok(reply(r, concat(parts)));
    }

    /** What the wallet is owed ({value, currency}) as a target coin; the body must hold only good coins. */
    StubServer.Response payOut(StubServer.Request r, long[] owed) {
        byte[] plain = opened(r);
        if (plain == null && r.body.length > 40)
            return NO;
        if (plain != null)
            for (byte[] coin : split(plain, 0))
                if (!isValid(coin))
                    return StubServer.Response.ok("Cheater10");
        if (owed == null || walletPk(r) == null)
            return StubServer.Response.ok("");
        byte[] target = mint(owed[0], (int) owed[1], false);
        String trid = newTx(new Tx(r.param("wallet"), List.of(), List.of(), List.of(), target));
        return StubServer.Response.ok(reply(r, concat(List.of(Crypto.unhex(trid), target))));
    }

    /** The cloud backup of a file, kept under the phone number: put, get (upload time in ms ‖ file) and del. */
    StubServer.Response backup(StubServer.Request r) {
        String key = r.param("phonenumber") + "/" + r.param("name");
        if (r.param("phonenumber").isEmpty())
            return NO;
        switch (r.param("action")) {
            case "put":
                backups.put(key, concat(List.of(longBytes(System.currentTimeMillis()), r.body)));
                return StubServer.Response.ok("ok");
            case "del":
                backups.remove(key);
                return StubServer.Response.ok("ok");
            default:
                return StubServer.Response.ok(backups.getOrDefault(key, new byte[0]));
        }
    }

    /**
     * The server's own controls, what its operator (or the blockchain) does: /stub/deposit credits
     * bitcoin that arrived for a wallet (wallet or its deposit address, sat); /stub/mine adds n
     * blocks to the chain; /stub/push hands out the push messages due to a wallet (the notices of
     * bitcoin that arrived or went out), which the push service delivers.
     */
    public synchronized StubServer.Response handleControl(StubServer.Request r) {
        if (r.path.endsWith("/deposit")) {
            String wallet = r.param("wallet");
            for (String w : wallets.keySet())
                if (depositAddress(w).equals(r.param("address")))
                    wallet = w;
            btcCredit.merge(wallet, Long.parseLong(r.param("sat")), Long::sum);
            pushes.computeIfAbsent(wallet, w -> new ArrayList<>()).add("WALLETNOTIFY" + chain.send() + "#" + r.param("sat"));
            return StubServer.Response.ok("ok");
        }
        if (r.path.endsWith("/push")) {
            List<String> due = pushes.remove(r.param("wallet"));
            return StubServer.Response.ok(due == null ? "" : String.join("\n", due));
        }
        if (r.path.endsWith("/mine")) {
            chain.mine(Integer.parseInt(r.param("n")));
            return StubServer.Response.ok("ok");
        }
        return NO;
    }
}
