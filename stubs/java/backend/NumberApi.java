/*
 * Part of the backend stand-in (see BackendServer): the endpoints for numbers, purchases, credits and invites: getPackageLeft.php, subscription.php, number_supplement.php, iap_new.php, tw_search_num.php, tw_create_num.php, renew_num.php, credit_record.php, invite_frd.php, operation.php, push_coins.php.
 * Numbers for sale come from a stock per area code (the fictional 555-01xx block of each valid
 * US area code); a number is held by one user at a time. A Google Play purchase token counts only
 * when the Play Billing stand-in issued it (PlayDeveloperApi), for the product and order the app
 * names. Credit buys or renews a number; credit is granted by invites and by the credit offers
 * the server pushes (offerCredit), each recorded in the user's credit history.
 */
package backend;

import com.android.billingclient.api.PlayDeveloperApi;
import com.android.billingclient.api.Purchase;
import com.lorrivel.CipherUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NumberApi {

    /** Subscriptions: days, minutes and texts of each Play product. */
    private static final Map<String, int[]> PLANS = Map.of(
            "subscription_textfun_300", new int[]{30, 300, 300},
            "subscription_textfun_4200", new int[]{365, 4200, 4200});
    /** Packs: minutes and texts each adds. */
    private static final Map<String, int[]> PACKS = Map.of(
            "textfun_400minutes", new int[]{400, 0},
            "textfun_400text", new int[]{0, 400});
    /** Credit products of tw_create_num / renew_num (1-based): months and price in dollars. */
    private static final int[] CREDIT_MONTHS = {1, 3, 12};
    private static final double[] CREDIT_PRICES = {1.00, 2.50, 8.00};
    /** Credit each side of an invite gets. */
    static final double INVITE_BONUS = 0.05;
    /** SHA1 of the app's signing certificate as the server knows it: a build run on the JVM is unsigned, which the app reads as "". */
    static volatile String appSignature = "";

    private static final long DAY = 86400L;

    /** A Play subscription as bound on the server. */
    private static final class Sub {
        String uid;
        long expires;
    }

    private static final class State {
        /** Numbers for sale by area code. */
        final Map<String, Set<String>> stock = new ConcurrentHashMap<>();
        /** Subscriptions by purchase token. */
        final Map<String, Sub> subs = new ConcurrentHashMap<>();
        /** Purchase tokens of packs already credited. */
        final Set<String> creditedPacks = ConcurrentHashMap.newKeySet();
        /** Credit history by uid, newest last. */
        final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
        /** Users who redeemed an invite code. */
        final Set<String> redeemed = ConcurrentHashMap.newKeySet();
        /** Credit offered by push, by uid then sku. */
        final Map<String, Map<String, Double>> offers = new ConcurrentHashMap<>();
    }

    private static final Map<BackendServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private NumberApi() {
    }

    static void register(BackendServer backend) {
        State state = new State();
        STATES.put(backend, state);
        backend.route("getPackageLeft.php", r -> packageLeft(backend, r));
        backend.route("subscription.php", r -> bind(backend, state, r));
        backend.route("number_supplement.php", r -> bind(backend, state, r));
        backend.route("iap_new.php", r -> pack(backend, state, r));
        backend.route("tw_search_num.php", r -> search(backend, state, r));
        backend.route("tw_create_num.php", r -> buyWithCredit(backend, state, r, false));
        backend.route("renew_num.php", r -> buyWithCredit(backend, state, r, true));
        backend.route("credit_record.php", r -> creditRecord(backend, state, r));
        backend.route("invite_frd.php", r -> invite(backend, state, r));
        backend.route("operation.php", r -> grantOffer(backend, state, r));
        backend.route("push_coins.php", r -> grantOffer(backend, state, r));
    }

    /**
     * The server offers uid dollars of credit under sku ("push_coins" for a credit push): the app
     * claims it through push_coins.php (or operation.php for the other skus). Returns the data of
     * the "credit" push the server sends with it (a notification message, as FCM hands it over).
     */
    public static Map<String, String> offerCredit(BackendServer backend, String uid, String sku, double dollars) {
        STATES.get(backend).offers.computeIfAbsent(uid, k -> new ConcurrentHashMap<>()).put(sku, dollars);
        return Map.of("msg_type", "credit", "gcm.notification.title", "Credit", "push_credit_title", "Credit",
                "push_credit_content", "You got $" + dollars + " of credit", "push_credit_credit", String.valueOf(dollars),
                "string_push_auth", BackendServer.md5(uid + sku + dollars));
    }

    private static String key() {
        return CipherUtils.getCipherKeyFromJNI();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The account named by the signed uid header, or null. */
    private static BackendServer.User caller(BackendServer backend, BackendServer.Request r) {
        String uid = r.headers.get("uid");
        BackendServer.User user = backend.user(uid == null ? r.param("uid") : uid);
        return user != null && r.signed() ? user : null;
    }

    private static boolean md5Ok(BackendServer.Request r, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(f);
        }
        return BackendServer.md5(sb.append(key()).toString()).equals(r.param("md5"));
    }

    private static boolean active(BackendServer.User user) {
        return !user.number.isEmpty() && user.dateExpired > now();
    }

    /** getPackageLeft.php: the plan's balance, number and expiry. */
    private static Object packageLeft(BackendServer backend, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        if (user == null || !md5Ok(r, r.param("uid"), r.param("token"), r.param("device"))) {
            return BackendServer.reply("result", "false", "message", "1:invalid request");
        }
        user.pushToken = r.param("token");
        user.deviceId = r.param("device");
        if (user.number.isEmpty() || user.dateExpired == 0) {
            return BackendServer.reply("result", "false", "message", "3:no subscription");
        }
        if (user.dateExpired <= now()) {
            return BackendServer.reply("result", "false", "message", "Subscription expired");
        }
        return BackendServer.reply("result", "true", "date_expired", user.dateExpired, "sms_remaining", user.smsRemaining,
                "call_remaining", user.callRemaining, "phone_number", user.number, "provider", user.provider, "message", "");
    }

    /** subscription.php and number_supplement.php: binds num to the user under a Play subscription. */
    private static Object bind(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String num = r.param("num");
        String token = r.param("token");
        String product = r.param("product");
        if (user == null || !md5Ok(r, r.param("uid"), r.param("device"), r.param("order"), r.param("package"), num, product, token)) {
            return BackendServer.reply("result", "false", "message", "Invalid request");
        }
        Purchase purchase = PlayDeveloperApi.lookup(token);
        int[] plan = PLANS.get(product);
        if (purchase == null || plan == null || !PlayDeveloperApi.isSubscription(purchase)
                || !purchase.getProducts().contains(product) || !purchase.getOrderId().equals(r.param("order"))) {
            return BackendServer.reply("result", "false", "message", "Subscription error: Play knows no such purchase");
        }
        long expires = purchase.getPurchaseTime() / 1000L + plan[0] * DAY;
        if (expires <= now()) {
            return BackendServer.reply("result", "false", "message", "Subscription expired");
        }
        synchronized (state) {
            Sub sub = state.subs.get(token);
            if (sub != null && !sub.uid.equals(user.uid)) {
                return BackendServer.reply("result", "false", "message", "Subscription error: the purchase belongs to another account");
            }
            if (!BackendServer.digits(num).equals(BackendServer.digits(user.number)) && !take(backend, state, num)) {
                return BackendServer.reply("result", "false", "message", "num has been purchased");
            }
            if (!user.number.isEmpty() && !BackendServer.digits(num).equals(BackendServer.digits(user.number))) {
                release(state, user.number);
            }
            user.number = BackendServer.digits(num).length() == 10 ? "1" + BackendServer.digits(num) : BackendServer.digits(num);
            if (sub == null) {
                sub = new Sub();
                sub.uid = user.uid;
                sub.expires = expires;
                state.subs.put(token, sub);
                user.callRemaining = plan[1];
                user.smsRemaining = plan[2];
            }
            user.dateExpired = sub.expires;
        }
        return BackendServer.reply("result", "true", "date_expired", user.dateExpired, "call_remaining", user.callRemaining,
                "sms_remaining", user.smsRemaining, "phone_number", user.number, "provider", user.provider, "message", "");
    }

    /** iap_new.php: adds a bought pack to the plan. */
    private static Object pack(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String token = r.param("token");
        String product = r.param("product");
        if (user == null || !md5Ok(r, r.param("uid"), r.param("device"), r.param("order"), r.param("package"), product, token)) {
            return BackendServer.reply("result", "false", "message", "Invalid request");
        }
        Purchase purchase = PlayDeveloperApi.lookup(token);
        int[] pack = PACKS.get(product);
        if (purchase == null || pack == null || PlayDeveloperApi.isSubscription(purchase)
                || !purchase.getProducts().contains(product) || !purchase.getOrderId().equals(r.param("order"))) {
            return BackendServer.reply("result", "false", "message", "Play knows no such purchase");
        }
        if (!active(user)) {
            return BackendServer.reply("result", "false", "message", "subscription expired");
        }
        if (!state.creditedPacks.add(token)) {
            return BackendServer.reply("result", "false", "message", "Order already credited");
        }
        synchronized (user) {
            user.callRemaining += pack[0];
            user.smsRemaining += pack[1];
        }
        return BackendServer.reply("result", "true", "call_remaining", user.callRemaining, "sms_remaining", user.smsRemaining);
    }

    /** tw_search_num.php: the numbers for sale in an area code. */
    private static Object search(BackendServer backend, State state, BackendServer.Request r) {
        String area = r.param("area_code");
        if (caller(backend, r) == null || !area.matches("[2-9][0-8][0-9]") || area.endsWith("11")) {
            return BackendServer.reply("result", "false", "message", "Invalid area code");
        }
        String iso = r.param("country").isEmpty() ? "US" : r.param("country");
        List<Map<String, Object>> numbers = new ArrayList<>();
        synchronized (state) {
            for (String n : stockOf(state, area)) {
                if (backend.holderOf(n) != null) {
                    continue;
                }
                numbers.add(BackendServer.reply("phone_number", n, "friendly_name",
                        "(" + area + ") " + n.substring(4, 7) + "-" + n.substring(7), "iso_country", iso,
                        "region", "", "rate_center", "", "lata", "", "SMS", 1, "voice", 1));
            }
        }
        return BackendServer.reply("result", "true", "numbers", numbers);
    }

    /** tw_create_num.php (buy) and renew_num.php (renew): a number for credit. */
    private static Object buyWithCredit(BackendServer backend, State state, BackendServer.Request r, boolean renew) {
        BackendServer.User user = caller(backend, r);
        String number = r.param("PhoneNumber");
        String product = r.param("product");
        String type = r.param("type");
        boolean signed = user != null && (renew
                ? md5Ok(r, r.param("area"), r.param("num"), number, product, type, user.credential, appSignature)
                : md5Ok(r, number, product, type, user.credential, appSignature));
        int p = product.matches("[1-3]") ? Integer.parseInt(product) - 1 : -1;
        if (!signed || user.credential.isEmpty() || p < 0) {
            return BackendServer.reply("result", false, "message", "Invalid request");
        }
        synchronized (state) {
            if (user.credit + 1e-9 < CREDIT_PRICES[p]) {
                return BackendServer.reply("result", false, "credit", user.credit, "message", "Not enough credit");
            }
            if (renew) {
                if (user.number.isEmpty() || !BackendServer.digits(number).equals(BackendServer.digits(user.number))) {
                    return BackendServer.reply("result", false, "credit", user.credit, "message", "Not your number");
                }
                user.dateExpired = Math.max(now(), user.dateExpired) + CREDIT_MONTHS[p] * 30 * DAY;
            } else {
                if (!BackendServer.digits(number).equals(BackendServer.digits(user.number))) {
                    if (!take(backend, state, number)) {
                        return BackendServer.reply("result", false, "credit", user.credit, "message", "num has been purchased");
                    }
                    if (!user.number.isEmpty()) {
                        release(state, user.number);
                    }
                }
                user.number = BackendServer.digits(number).length() == 10 ? "1" + BackendServer.digits(number) : BackendServer.digits(number);
                user.dateExpired = now() + CREDIT_MONTHS[p] * 30 * DAY;
            }
            user.credit = Math.round((user.credit - CREDIT_PRICES[p]) * 100) / 100.0;
        }
        return BackendServer.reply("result", true, "credit", user.credit, "PhoneNumber", user.number, "message", "");
    }

    /** credit_record.php: the user's credit history, newest first. */
    private static Object creditRecord(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String area = r.param("area");
        String num = r.param("num");
        if (user == null || !md5Ok(r, area, num, area, num, r.param("type"), appSignature)) {
            return BackendServer.reply("result", "false", "message", "Invalid request");
        }
        List<Map<String, Object>> records = new ArrayList<>(state.history.getOrDefault(user.uid, List.of()));
        Collections.reverse(records);
        return BackendServer.reply("result", "true", "record", records);
    }

    /** invite_frd.php: redeems a friend's invite code; both sides get the bonus. */
    private static Object invite(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String code = r.param("invite_code");
        if (user == null || user.credential.isEmpty() || !md5Ok(r, r.param("area"), r.param("num"), code, r.param("credit"),
                r.param("type"), user.credential, appSignature)) {
            return BackendServer.reply("result", false, "message", "Invalid request");
        }
        BackendServer.User owner = null;
        for (BackendServer.User u : backend.users.values()) {
            if (code.equals(u.inviteCode)) {
                owner = u;
            }
        }
        if (owner == null) {
            return BackendServer.reply("result", false, "message", "5:invite code not found");
        }
        if (owner == user) {
            return BackendServer.reply("result", false, "message", "4:own invite code");
        }
        if (!state.redeemed.add(user.uid)) {
            return BackendServer.reply("result", false, "message", "3:an invite code was already redeemed");
        }
        addCredit(state, user, INVITE_BONUS);
        addCredit(state, owner, INVITE_BONUS);
        return BackendServer.reply("result", true, "message", "", "credit", user.credit);
    }

    /** operation.php and push_coins.php: claims credit the server offered under the sku. */
    private static Object grantOffer(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String area = r.param("area");
        String num = r.param("num");
        String sku = r.param("sku");
        String dollar = r.param("dollar");
        if (user == null || user.credential.isEmpty() || !md5Ok(r, area, num, area, num, r.param("time"), sku, dollar,
                r.param("packagename"), r.param("type"), user.credential, appSignature)
                || r.path.endsWith("push_coins.php") != sku.equals("push_coins")) {
            return BackendServer.reply("result", false, "message", "Invalid request");
        }
        Map<String, Double> offers = state.offers.getOrDefault(user.uid, Map.of());
        Double offered = offers.get(sku);
        double amount;
        try {
            amount = Double.parseDouble(dollar);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (offered == null || Math.abs(offered - amount) > 1e-9 || !offers.remove(sku, offered)) {
            return BackendServer.reply("result", false, "message", "No such credit offered");
        }
        addCredit(state, user, amount);
        return BackendServer.reply("result", true, "message", "", "uid", user.uid, "credit", user.credit, "dollar", amount);
    }

    private static void addCredit(State state, BackendServer.User user, double dollars) {
        synchronized (user) {
            user.credit = Math.round((user.credit + dollars) * 100) / 100.0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        state.history.computeIfAbsent(user.uid, k -> new CopyOnWriteArrayList<>()).add(BackendServer.reply(
                "date_created", format.format(new Date()), "credit", String.valueOf(dollars), "coins", "0"));
    }

    /** The numbers for sale in area (made on first look: the 555-01xx block, 12 numbers). */
    private static Set<String> stockOf(State state, String area) {
        return state.stock.computeIfAbsent(area, a -> {
            Set<String> numbers = new TreeSet<>();
            for (int i = 0; i < 12; i++) {
                numbers.add("1" + a + "555" + String.format(Locale.US, "%04d", 100 + i));
            }
            return numbers;
        });
    }

    /** Takes number off sale; false when it is not for sale (held, or never offered). */
    private static boolean take(BackendServer backend, State state, String number) {
        String d = BackendServer.digits(number);
        return d.length() == 10 && backend.holderOf(d) == null && stockOf(state, d.substring(0, 3)).remove("1" + d);
    }

    private static void release(State state, String number) {
        String d = BackendServer.digits(number);
        if (d.length() == 10) {
            stockOf(state, d.substring(0, 3)).add("1" + d);
        }
    }
}
