/*
 * Part of the backend stand-in (see BackendServer): the endpoints for texts: tw_send_sms.php, get_receive_sms.php.
 * A text is sent from the number the sender holds while the plan is in force and texts are left;
 * one text is taken from the balance. A text to a number another user holds waits in that user's
 * inbox on the server until get_receive_sms.php hands it out (texts newer than start_time, in
 * milliseconds; a start_time in seconds, as the sign-in's login_time, is read as such).
 * A refused text answers "N:reason" with error_code N + 16, as the app reads it: 1 bad request,
 * 2 no texts left, 4 plan expired, 5 not the sender's number. A send is checked by its signed
 * headers (uid, timestamp, randkey); its md5 field is not, as it folds in the voice credential the
 * device may not have fetched yet.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageApi {

    /** A text as the server keeps it: sent by one user, waiting for its receiver (if a user). */
    public static final class Text {
        public String sid;
        public String fromUid;
        public String from;
        public String to;
        public String body;
        /** Milliseconds since the epoch, strictly rising (the get_receive_sms cursor). */
        public long time;
    }

    private static final class State {
        /** Every text sent through the server, in order. */
        final List<Text> sent = new CopyOnWriteArrayList<>();
        /** Texts waiting for each receiving user, by uid. */
        final Map<String, List<Text>> inbox = new ConcurrentHashMap<>();
        long lastTime;
    }

    private static final Map<BackendServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private MessageApi() {
    }

    static void register(BackendServer backend) {
        State state = new State();
        STATES.put(backend, state);
        backend.route("tw_send_sms.php", r -> send(backend, state, r));
        backend.route("get_receive_sms.php", r -> receive(backend, state, r));
    }

    /** The texts sent through the server so far. */
    public static List<Text> sent(BackendServer backend) {
        return STATES.get(backend).sent;
    }

    /**
     * A text from outside (a phone that is not a user of the stand-in) to the user holding "to";
     * returns the data of the in_sms push the server sends with it.
     */
    public static Map<String, String> deliver(BackendServer backend, String from, String to, String body) {
        BackendServer.User holder = backend.holderOf(to);
        if (holder == null) {
            throw new IllegalArgumentException("no user holds " + to);
        }
        Text text = store(STATES.get(backend), null, from, to, body);
        STATES.get(backend).inbox.computeIfAbsent(holder.uid, k -> new CopyOnWriteArrayList<>()).add(text);
        return Map.of("msg_type", "in_sms", "fromNum", from, "toNUm", to, "body", body,
                "time", Long.toString(text.time));
    }

    private static synchronized Text store(State state, String fromUid, String from, String to, String body) {
        Text text = new Text();
        text.sid = "SM" + UUID.randomUUID().toString().replace("-", "");
        text.fromUid = fromUid;
        text.from = from;
        text.to = to;
        text.body = body;
        text.time = state.lastTime = Math.max(System.currentTimeMillis(), state.lastTime + 1);
        state.sent.add(text);
        return text;
    }

    private static Map<String, Object> refuse(int code, String reason, int trial) {
        return BackendServer.reply("result", false, "message", code + ":" + reason, "error_code", code + 16,
                "is_trial", trial);
    }

    /** tw_send_sms.php {uid, device, from, to, body, type, md5, version}, signed headers. */
    private static Object send(BackendServer backend, State state, BackendServer.Request r) {
        String uid = r.headers.get("uid");
        BackendServer.User user = backend.user(uid == null ? r.param("uid") : uid);
        String to = r.param("to");
        String body = r.param("body");
        if (user == null || !r.signed() || BackendServer.digits(to).isEmpty() || body.isEmpty()) {
            return refuse(1, "invalid request", 0);
        }
        synchronized (user) {
            if (user.number.isEmpty() || user.dateExpired * 1000L <= System.currentTimeMillis()) {
                return refuse(4, "subscription expired", 0);
            }
            if (!BackendServer.digits(user.number).equals(BackendServer.digits(r.param("from")))) {
                return refuse(5, "number not held by the sender", 0);
            }
            if (user.smsRemaining <= 0) {
                return refuse(2, "Insufficient package remaining", 0);
            }
            user.smsRemaining--;
        }
        Text text = store(state, user.uid, user.number, to, body);
        BackendServer.User holder = backend.holderOf(to);
        if (holder != null) {
            state.inbox.computeIfAbsent(holder.uid, k -> new CopyOnWriteArrayList<>()).add(text);
        }
        return BackendServer.reply("result", true, "sms_remaining", user.smsRemaining, "sid", text.sid,
                "From", text.from, "To", text.to, "Body", text.body, "status", "sent", "is_trial", 0);
    }

    /** get_receive_sms.php {uid, start_time, md5}: the user's texts newer than start_time. */
    private static Object receive(BackendServer backend, State state, BackendServer.Request r) {
        String uid = r.param("uid");
        BackendServer.User user = backend.user(uid);
        String start = r.param("start_time");
        if (user == null || !r.signed()
                || !BackendServer.md5(uid + start + com.lorrivel.CipherUtils.getCipherKeyFromJNI()).equals(r.param("md5"))) {
            return BackendServer.reply("result", "false", "message", "1:invalid request");
        }
        long after;
        try {
            after = start.isEmpty() ? 0 : Long.parseLong(start.trim());
            // The sign-in's login_time is in seconds; the texts' times are in milliseconds.
            after = after < 100000000000L ? after * 1000L : after;
        } catch (NumberFormatException e) {
            after = 0;
        }
        long latest = state.lastTime;
        List<Map<String, Object>> data = new ArrayList<>();
        for (Text text : state.inbox.getOrDefault(user.uid, Collections.emptyList())) {
            if (text.time > after && text.time <= latest) {
                data.add(BackendServer.reply("Fnum", text.from, "Tnum", text.to, "body", text.body,
                        "time", Long.toString(text.time), "msg_type", "in_sms", "MessageSid", text.sid,
                        "date_created", (int) (text.time / 1000L)));
            }
        }
        return BackendServer.reply("result", "true", "message_time", Long.toString(Math.max(after, latest)),
                "message_data", data);
    }
}
