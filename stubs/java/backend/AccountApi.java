/*
 * Part of the backend stand-in (see BackendServer): the endpoints for sign-in and account: login.php, login_acct.php, device_loginacct_new.php, request_code.php, verify_code.php.
 * Accounts live in BackendServer.users: a phone account under uid area + number, a device
 * account (quick login) under its device token. request_code.php makes a six-digit code for the
 * number; there is no SMS gateway, so the code waits in this server's outbox (codeSentTo), where
 * whoever stands in for the phone reads it. verify_code.php checks it (used once, good for ten
 * minutes). Each number gets at most CODES_PER_DAY codes a day (error 7).
 */
package backend;

import com.lorrivel.CipherUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountApi {

    static final int CODES_PER_DAY = 5;
    private static final long CODE_LIFE_MS = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A code sent to a number. */
    private static final class Code {
        String code;
        long sentAt;
        String day;
        int sentToday;
    }

    private static final Map<BackendServer, Map<String, Code>> CODES = Collections.synchronizedMap(new WeakHashMap<>());

    private AccountApi() {
    }

    static void register(BackendServer backend) {
        Map<String, Code> codes = new ConcurrentHashMap<>();
        CODES.put(backend, codes);
        backend.route("login.php", r -> login(backend, r));
        backend.route("login_acct.php", r -> loginAccount(backend, r));
        backend.route("device_loginacct_new.php", r -> deviceLogin(backend, r));
        backend.route("request_code.php", r -> requestCode(codes, r));
        backend.route("verify_code.php", r -> verifyCode(codes, r));
    }

    /** The outbox: the last code sent to area + number, or null. */
    public static String codeSentTo(BackendServer backend, String area, String number) {
        Code c = CODES.get(backend).get(area + number);
        return c == null ? null : c.code;
    }

    private static boolean md5Ok(BackendServer.Request r, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(f);
        }
        return BackendServer.md5(sb.append(CipherUtils.getCipherKeyFromJNI()).toString()).equals(r.param("md5"));
    }

    private static Map<String, Object> refused(String message) {
        return BackendServer.reply("result", false, "message", message);
    }

    private static boolean active(BackendServer.User user) {
        return !user.number.isEmpty() && user.dateExpired > System.currentTimeMillis() / 1000L;
    }

    /** The account of uid; create[0] tells whether it was made now. */
    private static BackendServer.User account(BackendServer backend, String uid, String area, String phone, boolean[] create) {
        create[0] = backend.user(uid) == null;
        BackendServer.User user = backend.account(uid, area, phone);
        user.loginTime = System.currentTimeMillis() / 1000L;
        return user;
    }

    /** login.php: the sign-in after the number is verified (LoginVerifyCodeActivity). */
    private static Object login(BackendServer backend, BackendServer.Request r) {
        String uid = r.param("uid");
        String area = r.param("area");
        String phone = r.param("phone");
        if (!r.signed() || area.isEmpty() || phone.isEmpty() || !uid.equals(area + phone)
                || !md5Ok(r, uid, area, phone, r.param("device_id"), r.param("token"), NumberApi.appSignature)) {
            return refused("1:invalid request");
        }
        boolean[] create = new boolean[1];
        BackendServer.User user = account(backend, uid, area, phone, create);
        user.deviceId = r.param("device_id");
        user.pushToken = r.param("token");
        return BackendServer.reply("result", true, "create", create[0], "sub_enable", active(user),
                "verify_num", area + phone, "call_num", user.number, "login_time", String.valueOf(user.loginTime), "pro", false);
    }

    /** login_acct.php: the phone account (SplashActivity, type phone). */
    private static Object loginAccount(BackendServer backend, BackendServer.Request r) {
        String area = r.param("area");
        String num = r.param("num");
        String type = r.param("type");
        if (!r.signed() || area.isEmpty() || num.isEmpty()
                || !md5Ok(r, area, num, r.param("displayName"), type, NumberApi.appSignature)) {
            return refused("1:invalid request");
        }
        boolean[] create = new boolean[1];
        BackendServer.User user = account(backend, area + num, area, num, create);
        return BackendServer.reply("result", true, "create", create[0], "mdn", user.number, "invite_code", user.inviteCode,
                "pro", false, "message", "");
    }

    /**
     * device_loginacct_new.php: with "num", binds the device to the phone account area + num
     * (SplashActivity bind_number / num_login); without, signs in the device account of the
     * device token (quick_login / login_restore).
     */
    private static Object deviceLogin(BackendServer backend, BackendServer.Request r) {
        String area = r.param("area");
        String num = r.param("num");
        String device = r.param("device");
        String type = r.param("type");
        boolean bind = r.params.containsKey("num");
        if (!r.signed() || (bind ? !md5Ok(r, area, num, type, NumberApi.appSignature) : !md5Ok(r, area, type, NumberApi.appSignature))) {
            return refused("1:invalid request");
        }
        boolean[] create = new boolean[1];
        if (bind) {
            if (area.isEmpty() || num.isEmpty()) {
                return refused("2:no number");
            }
            BackendServer.User user = account(backend, area + num, area, num, create);
            BackendServer.User deviceUser = device.isEmpty() ? null : backend.user(device);
            if (deviceUser != null && deviceUser != user) {
                // The device account's number and balance move to the phone account.
                if (user.number.isEmpty()) {
                    user.number = deviceUser.number;
                    user.dateExpired = deviceUser.dateExpired;
                    deviceUser.number = "";
                }
                user.credit += deviceUser.credit;
                deviceUser.credit = 0;
            }
            if (!device.isEmpty()) {
                user.deviceId = device;
            }
            user.pushToken = r.param("token");
            return BackendServer.reply("result", true, "create", create[0], "twmdn", user.number, "pro", false, "message", "");
        }
        if (device.isEmpty()) {
            return refused("2:no device");
        }
        BackendServer.User user = account(backend, device, area, "", create);
        user.deviceId = device;
        user.pushToken = r.param("token");
        return BackendServer.reply("result", true, "create", create[0], "sub_enable", active(user), "mdn", device,
                "invite_code", user.inviteCode, "pro", false, "message", "");
    }

    /** request_code.php: texts a code to area + num (here: into the outbox). */
    private static Object requestCode(Map<String, Code> codes, BackendServer.Request r) {
        String area = r.param("area");
        String num = r.param("num");
        if (!r.signed() || area.isEmpty() || num.isEmpty()
                || !md5Ok(r, area, num, area, num, NumberApi.appSignature)) {
            return refused("1:invalid request");
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        synchronized (codes) {
            Code c = codes.computeIfAbsent(area + num, k -> new Code());
            if (!today.equals(c.day)) {
                c.day = today;
                c.sentToday = 0;
            }
            if (c.sentToday >= CODES_PER_DAY) {
                return BackendServer.reply("result", false, "message", "7:limit reached", "count", String.valueOf(c.sentToday));
            }
            c.code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
            c.sentAt = System.currentTimeMillis();
            c.sentToday++;
            return BackendServer.reply("result", true, "message", "", "count", String.valueOf(c.sentToday));
        }
    }

    /** verify_code.php: checks the code sent to area + num; a right code is used up. */
    private static Object verifyCode(Map<String, Code> codes, BackendServer.Request r) {
        String area = r.param("area");
        String num = r.param("num");
        String code = r.param("code");
        if (!r.signed() || !md5Ok(r, area, num, area, num, code, NumberApi.appSignature)) {
            return refused("1:invalid request");
        }
        synchronized (codes) {
            Code c = codes.get(area + num);
            if (c == null || c.code == null || !c.code.equals(code)) {
                return refused("4:wrong code");
            }
            if (System.currentTimeMillis() - c.sentAt > CODE_LIFE_MS) {
                c.code = null;
                return refused("5:code expired");
            }
            c.code = null;
            return BackendServer.reply("result", true, "message", "");
        }
    }
}
