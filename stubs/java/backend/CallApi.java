/*
 * Part of the backend stand-in (see BackendServer): the endpoints for calls: voice tokens
 * (get_token.php), rate updates (check_DB_version.php), the end-of-call report (hangup_call.php)
 * and missed calls (get_miss_call.php). Recording.php is RecordApi's.
 * A voice token is handed to a user who holds a number: for Twilio an access token, for Plivo
 * "user@password" of the user's SIP endpoint. Rates change by version (setCallRate/setMsgRate);
 * the app gets the rows newer than the versions it has. Calls to a user's number that nobody
 * answered (missedCall) wait for get_miss_call.php. The voice service (the Twilio and Plivo
 * stand-ins) tells the server of each call it connects and how long it lasted (voiceStatus); a
 * call's end is billed from that: its started minutes come off the plan's minutes, and what they
 * don't cover is charged to credit at the rate for the other party's number.
 */
package backend;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallApi {

    /** A call the server knows of: ended (hangup_call.php) or missed. */
    public static final class CallRecord {
        public String uid;
        public String sid;
        public String from;
        public String to;
        public String status;
        /** Seconds since the epoch. */
        public long startTime;
        public long endTime;
        /** Seconds billed to credit, at rate dollars a minute, costing cost dollars. */
        public int billSeconds;
        public double rate;
        public double cost;
    }

    /** A call as the voice service reports it: the other party, its direction, when it connected, and its length once it ended. */
    private static final class VoiceCall {
        String other;
        boolean incoming;
        final long connected = now();
        long seconds = -1;
    }

    /** Calls the voice service connected, by sid (one voice service for the whole process). */
    private static final Map<String, VoiceCall> VOICE = new ConcurrentHashMap<>();
    /** The rate table the app ships (version 1), by country code: outgoing and incoming rates a minute. */
    private static Map<String, double[]> baseRates;

    private static final class State {
        /** Voice tokens handed out, by uid. */
        final Map<String, String> tokens = new ConcurrentHashMap<>();
        /** Rate rows by version, in the order they changed. */
        final List<Map<String, Object>> callRates = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> msgRates = new CopyOnWriteArrayList<>();
        int rateVersion = 1;
        final List<CallRecord> calls = new CopyOnWriteArrayList<>();
    }

    private static final Map<BackendServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private CallApi() {
    }

    static void register(BackendServer backend) {
        State state = new State();
        STATES.put(backend, state);
        backend.route("get_token.php", r -> token(backend, state, r));
        backend.route("check_DB_version.php", r -> rates(backend, state, r));
        backend.route("hangup_call.php", r -> hangup(backend, state, r));
        backend.route("get_miss_call.php", r -> missedCalls(backend, state, r));
    }

    private static State state(BackendServer backend) {
        return STATES.get(backend);
    }

    /** The account named by the signed uid header, or null. */
    private static BackendServer.User caller(BackendServer backend, BackendServer.Request r) {
        String uid = r.headers.get("uid");
        BackendServer.User user = backend.user(uid == null ? r.param("uid") : uid);
        return user != null && r.signed() ? user : null;
    }

    /** md5 over the fields, the app's signature and the app's key, as the app signs them. */
    private static boolean md5Ok(BackendServer.Request r, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(f);
        }
        return BackendServer.md5(sb.append(NumberApi.appSignature).append(com.lorrivel.CipherUtils.getCipherKeyFromJNI())
                .toString()).equals(r.param("md5"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** get_token.php: a voice token and the credential, for a user who holds a number. */
    private static Object token(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        if (user == null || !md5Ok(r, r.param("uid"), r.param("area"), r.param("num"), r.param("type"))) {
            return BackendServer.reply("result", "false", "message", "invalid request");
        }
        if (user.number.isEmpty() || user.dateExpired <= now()) {
            state.tokens.remove(user.uid);
            return BackendServer.reply("result", "false", "message", "3:no subscription", "token", "",
                    "credential", user.credential);
        }
        String secret = UUID.randomUUID().toString().replace("-", "");
        String token = "plivo".equals(user.provider)
                ? "sip" + BackendServer.digits(user.number) + "@" + secret.substring(0, 12)
                : "TW." + user.uid + "." + secret;
        state.tokens.put(user.uid, token);
        if (user.credential.isEmpty()) {
            user.credential = UUID.randomUUID().toString().replace("-", "");
        }
        return BackendServer.reply("result", "true", "token", token, "credential", user.credential);
    }

    /** The voice token last handed to uid, or null. */
    public static String tokenOf(BackendServer backend, String uid) {
        return state(backend).tokens.get(uid);
    }

    /** Changes the per-minute rates of a country code (e.g. "+44") in a new rate version. */
    public static synchronized void setCallRate(BackendServer backend, String code, double out, double in) {
        State state = state(backend);
        state.callRates.add(BackendServer.reply("version", ++state.rateVersion, "cntycode", code,
                "outvoicepermin", Double.toString(out), "invoicepermin", Double.toString(in)));
    }

    /** Changes the text rates of a destination (matched by its description) in a new version. */
    public static synchronized void setMsgRate(BackendServer backend, String description, double price, double in) {
        State state = state(backend);
        state.msgRates.add(BackendServer.reply("version", ++state.rateVersion, "description", description,
                "price", Double.toString(price), "insmsper", Double.toString(in)));
    }

    /** check_DB_version.php: the rate rows newer than call_version and new_msg_version. */
    private static Object rates(BackendServer backend, State state, BackendServer.Request r) {
        if (caller(backend, r) == null
                || !md5Ok(r, r.param("call_version"), r.param("new_msg_version"), r.param("type"))) {
            return BackendServer.reply("result", "false", "message", "invalid request");
        }
        return BackendServer.reply("result", "true",
                "call", newer(state.callRates, r.param("call_version")),
                "msg_New", newer(state.msgRates, r.param("new_msg_version")));
    }

    private static List<Map<String, Object>> newer(List<Map<String, Object>> rows, String version) {
        int have;
        try {
            have = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            have = 0;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if ((Integer) row.get("version") > have) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * What the voice service tells the server of call sid: connected (seconds < 0), or ended after
     * seconds. other is the far party's number; incoming says who called.
     */
    public static void voiceStatus(String sid, String other, boolean incoming, long seconds) {
        VoiceCall call = VOICE.computeIfAbsent(sid, k -> new VoiceCall());
        call.other = other;
        call.incoming = incoming;
        call.seconds = seconds;
    }

    /**
     * hangup_call.php: the app reports the end of its call sid. The call is kept and billed (once),
     * its recording is made (RecordApi) and the result answered with the user's balance.
     */
    private static Object hangup(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String sid = r.param("sid");
        if (user == null || sid.isEmpty()
                || !md5Ok(r, user.uid, r.param("area"), r.param("num"), sid, r.param("type"))) {
            return BackendServer.reply("result", false, "message", "invalid request");
        }
        CallRecord call = find(state, user.uid, sid);
        if (call == null) {
            VoiceCall voice = VOICE.get(sid);
            call = new CallRecord();
            call.uid = user.uid;
            call.sid = sid;
            call.from = r.param("twilio_number");
            call.status = "completed";
            call.endTime = now();
            call.startTime = voice == null ? call.endTime
                    : call.endTime - (voice.seconds >= 0 ? voice.seconds : call.endTime - voice.connected);
            if (voice != null) {
                call.to = voice.incoming ? call.from : voice.other;
                call.from = voice.incoming ? voice.other : call.from;
                bill(user, call, rateOf(state, voice.other, voice.incoming));
            }
            state.calls.add(call);
            RecordApi.callEnded(backend, sid, null, null);
        }
        return BackendServer.reply("result", true, "message", "success", "CallUUID", call.sid,
                "CallStatus", call.status, "FromNum", call.from, "ToNum", call.to == null ? "" : call.to,
                "Duration", (int) (call.endTime - call.startTime), "BillDuration", call.billSeconds,
                "BillRate", call.rate, "TotalCost", call.cost, "credit", user.credit);
    }

    /** Each started minute comes off the plan's minutes; the minutes they don't cover cost credit at rate. */
    private static void bill(BackendServer.User user, CallRecord call, double rate) {
        int minutes = (int) ((call.endTime - call.startTime + 59) / 60);
        synchronized (user) {
            int covered = Math.min(minutes, Math.max(0, user.callRemaining));
            user.callRemaining -= covered;
            call.billSeconds = (minutes - covered) * 60;
            call.rate = rate;
            call.cost = Math.round((minutes - covered) * rate * 10000) / 10000.0;
            user.credit = Math.round((user.credit - call.cost) * 10000) / 10000.0;
        }
    }

    /**
     * The rate a minute for a call with number (its longest matching country code): the newest
     * change (setCallRate), else the table the app ships.
     */
    private static double rateOf(State state, String number, boolean incoming) {
        String digits = "+" + (number == null ? "" : number.replaceAll("[^0-9]", ""));
        double[] best = null;
        int length = 0;
        for (Map<String, Object> row : state.callRates) {
            String code = (String) row.get("cntycode");
            if (digits.startsWith(code) && code.length() >= length) {
                length = code.length();
                best = new double[]{Double.parseDouble((String) row.get("outvoicepermin")),
                        Double.parseDouble((String) row.get("invoicepermin"))};
            }
        }
        if (best == null) {
            for (Map.Entry<String, double[]> e : baseRates().entrySet()) {
                if (digits.startsWith(e.getKey()) && e.getKey().length() > length) {
                    length = e.getKey().length();
                    best = e.getValue();
                }
            }
        }
        return best == null ? 0 : best[incoming ? 1 : 0];
    }

    private static synchronized Map<String, double[]> baseRates() {
        if (baseRates == null) {
            baseRates = new ConcurrentHashMap<>();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File("src/main/assets/rate1.db").getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT code, outvoicepermin, invoicepermin FROM tb_call_rate", null)) {
                while (c.moveToNext()) {
                    baseRates.put(c.getString(0), new double[]{c.getDouble(1), c.getDouble(2)});
                }
            }
        }
        return baseRates;
    }

    private static CallRecord find(State state, String uid, String sid) {
        for (CallRecord c : state.calls) {
            if (c.uid.equals(uid) && c.sid.equals(sid)) {
                return c;
            }
        }
        return null;
    }

    /** A call from `from` to the number of the user holding it that nobody answered. */
    public static CallRecord missedCall(BackendServer backend, String from, String toNumber) {
        BackendServer.User user = backend.holderOf(toNumber);
        if (user == null) {
            throw new IllegalArgumentException("nobody holds " + toNumber);
        }
        CallRecord call = new CallRecord();
        call.uid = user.uid;
        call.sid = "CA" + UUID.randomUUID().toString().replace("-", "");
        call.from = from;
        call.to = user.number;
        call.status = "no-answer";
        call.startTime = now();
        call.endTime = call.startTime;
        state(backend).calls.add(call);
        return call;
    }

    /** The calls the server knows of for uid, oldest first. */
    public static List<CallRecord> calls(BackendServer backend, String uid) {
        List<CallRecord> out = new ArrayList<>();
        for (CallRecord c : state(backend).calls) {
            if (c.uid.equals(uid)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * get_miss_call.php: the calls to the user's number missed at or after start_time (seconds;
     * empty for all), and the time to ask from next.
     */
    private static Object missedCalls(BackendServer backend, State state, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String start = r.param("start_time");
        String num = r.param("phone_number");
        if (user == null || !BackendServer.md5(num + user.uid + start + com.lorrivel.CipherUtils.getCipherKeyFromJNI())
                .equals(r.param("md5"))) {
            return BackendServer.reply("result", "false", "message", "invalid request");
        }
        long from;
        try {
            from = start.isEmpty() ? 0 : Long.parseLong(start);
        } catch (NumberFormatException e) {
            from = 0;
        }
        long next = from;
        List<Map<String, Object>> data = new ArrayList<>();
        for (CallRecord c : state.calls) {
            if (c.uid.equals(user.uid) && "no-answer".equals(c.status) && c.startTime >= from) {
                data.add(BackendServer.reply("FromNum", c.from, "ToNum", c.to, "CallStatus", c.status,
                        "CallUUID", c.sid, "StartTime", (int) c.startTime, "ChildSid", c.sid));
                next = Math.max(next, c.startTime + 1);
            }
        }
        return BackendServer.reply("result", "true", "message", "", "call_time", Long.toString(next),
                "call_data", data);
    }
}
