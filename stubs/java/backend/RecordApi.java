/*
 * Part of the backend stand-in (see BackendServer): the endpoints for recordings: getRecordList.php, deleteRecord.php and the recording files.
 * Recording.php starts and stops the recording of a call (as CallingActivity sends it); the
 * recording is made when that call ends (callEnded, from the calls side), kept per user for
 * KEEP_DAYS days and served as a short WAV tone as long as the call was recorded.
 */
package backend;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RecordApi {

    /** Days the server keeps a recording; "expired" counts the days left. */
    static final int KEEP_DAYS = 30;
    /** Price of a recorded minute, begun minutes counted. */
    static final double PRICE_PER_MINUTE = 0.0025;

    /** A call being recorded: Recording.php flag=true until the call ends. */
    static final class Session {
        String uid;
        String callSid;
        String recordSid;
        int receive;
        long startMillis;
        long stopMillis;
    }

    /** One recording on the server. */
    static final class Recording {
        String uid;
        String callUuid;
        String fileName;
        String from;
        String to;
        long startTime;
        long seconds;
        int receive;
    }

    private static final class State {
        final Map<String, Session> sessions = new ConcurrentHashMap<>();
        final List<Recording> recordings = new CopyOnWriteArrayList<>();
    }

    private static final Map<BackendServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private RecordApi() {
    }

    static void register(BackendServer backend) {
        STATES.put(backend, new State());
        backend.route("getRecordList.php", r -> list(backend, r));
        backend.route("deleteRecord.php", r -> delete(backend, r));
        backend.route("Recording.php", r -> recording(backend, r));
    }

    private static State state(BackendServer backend) {
        return STATES.get(backend);
    }

    /** The caller's account when the request is signed, else null. */
    private static BackendServer.User caller(BackendServer backend, BackendServer.Request r) {
        BackendServer.User user = backend.user(r.param("uid"));
        return user != null && r.signed() && !r.param("md5").isEmpty() ? user : null;
    }

    /** The user's recordings, newest first; those past KEEP_DAYS are deleted first. */
    private static Object list(BackendServer backend, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        if (user == null) {
            return BackendServer.reply("result", "false", "message", "sign error");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Recording rec : state(backend).recordings) {
            if (!rec.uid.equals(user.uid)) {
                continue;
            }
            long left = daysLeft(rec);
            if (left <= 0) {
                state(backend).recordings.remove(rec);
                continue;
            }
            data.add(BackendServer.reply("FromNum", rec.from, "ToNum", rec.to, "StartTime", rec.startTime,
                    "RecordingDuration", rec.seconds, "RecordingUrl", backend.url() + "/recordings/" + rec.fileName,
                    "RecordingPrice", Math.ceil(rec.seconds / 60.0) * PRICE_PER_MINUTE, "CallUUID", rec.callUuid,
                    "receive", rec.receive, "expired", Long.toString(left)));
        }
        data.sort((a, b) -> Long.compare((Long) b.get("StartTime"), (Long) a.get("StartTime")));
        return BackendServer.reply("result", "true", "message", "success", "data", data);
    }

    static long daysLeft(Recording rec) {
        return KEEP_DAYS - (System.currentTimeMillis() / 1000 - rec.startTime) / 86400;
    }

    /** Deletes the caller's recordings named in uuid_list (a JSON array of CallUUIDs). */
    private static Object delete(BackendServer backend, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        if (user == null) {
            return BackendServer.reply("result", false, "message", "sign error");
        }
        String[] uuids = new Gson().fromJson(r.param("uuid_list"), String[].class);
        int deleted = 0;
        for (Recording rec : state(backend).recordings) {
            for (String uuid : uuids == null ? new String[0] : uuids) {
                if (rec.uid.equals(user.uid) && rec.callUuid.equals(uuid) && state(backend).recordings.remove(rec)) {
                    deleted++;
                }
            }
        }
        return BackendServer.reply("result", deleted > 0, "message", deleted + " deleted");
    }

    /**
     * flag=true starts recording the call CallSid and answers its RecordSid; flag=false stops the
     * recording RecorderSid. The recording itself is made when the call ends.
     */
    private static Object recording(BackendServer backend, BackendServer.Request r) {
        BackendServer.User user = caller(backend, r);
        String callSid = r.param("CallSid");
        if (user == null || callSid.isEmpty()) {
            return BackendServer.reply("result", false, "message", "refused");
        }
        Map<String, Session> sessions = state(backend).sessions;
        Session session = sessions.get(callSid);
        if ("true".equals(r.param("flag"))) {
            if (session == null) {
                session = new Session();
                session.uid = user.uid;
                session.callSid = callSid;
                session.recordSid = "RE" + UUID.randomUUID().toString().replace("-", "");
                session.receive = "1".equals(r.param("receive")) ? 1 : 0;
                session.startMillis = System.currentTimeMillis();
                sessions.put(callSid, session);
            }
        } else if (session != null && session.recordSid.equals(r.param("RecorderSid")) && session.stopMillis == 0) {
            session.stopMillis = System.currentTimeMillis();
        } else {
            return BackendServer.reply("result", false, "message", "no recording");
        }
        return BackendServer.reply("result", true, "message", "success",
                "date", BackendServer.reply("RecordSid", session.recordSid));
    }

    /**
     * For the calls side: the call callSid ended (from, to: its numbers, null for unknown). If it
     * was being recorded, the user's recording is made from its start until it was stopped or now.
     */
    static void callEnded(BackendServer backend, String callSid, String from, String to) {
        Session session = callSid == null ? null : state(backend).sessions.remove(callSid);
        if (session == null) {
            return;
        }
        long end = session.stopMillis != 0 ? session.stopMillis : System.currentTimeMillis();
        BackendServer.User user = backend.user(session.uid);
        String own = user == null ? "" : user.number;
        record(backend, session.uid, callSid, from != null ? from : (session.receive == 1 ? "" : own),
                to != null ? to : (session.receive == 1 ? own : ""), session.startMillis / 1000,
                Math.max(1, (end - session.startMillis + 999) / 1000), session.receive);
    }

    /**
     * Keeps a recording of the user's call callUuid (started at startTime, in seconds, lasting
     * seconds; receive 1 for an incoming call) and serves its file. Returns its download URL.
     */
    public static String record(BackendServer backend, String uid, String callUuid, String from, String to,
                                long startTime, long seconds, int receive) {
        Recording rec = new Recording();
        rec.uid = uid;
        rec.callUuid = callUuid;
        rec.fileName = callUuid + ".wav";
        rec.from = from;
        rec.to = to;
        rec.startTime = startTime;
        rec.seconds = seconds;
        rec.receive = receive;
        state(backend).recordings.add(rec);
        backend.route(rec.fileName, r -> {
            if (!state(backend).recordings.contains(rec)) {
                throw new IllegalStateException("deleted");
            }
            return wav(rec.seconds);
        });
        return backend.url() + "/recordings/" + rec.fileName;
    }

    /** The CallUUIDs of the user's recordings on the server. */
    public static List<String> recordings(BackendServer backend, String uid) {
        List<String> uuids = new ArrayList<>();
        for (Recording rec : state(backend).recordings) {
            if (rec.uid.equals(uid)) {
                uuids.add(rec.callUuid);
            }
        }
        return uuids;
    }

    /** A mono 8 kHz 8-bit WAV of a 440 Hz tone lasting seconds. */
    static byte[] wav(long seconds) {
        int rate = 8000;
        int n = (int) (rate * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, n, 4);
        for (int i = 0; i < n; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
