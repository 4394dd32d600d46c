/*
 * Tests the app's broadcast receivers and alarms under Robolectric. The expiry tests create a
 * holder whose plan ends at a chosen second, send the boot broadcast, then check the notice posted
 * under id 1603 and the ALARM_EXPIRED alarm it schedules. Firing an alarm found through
 * `Background.alarm` runs its receiver against whatever account is signed in by then. Other tests
 * cover the daily check-in alarm, a Remote Config banner alarm, and the package-removed and
 * notification-tap broadcasts.
 */
package com.prinono.callfree.push;

import static com.prinono.callfree.push.Background.alarm;
import static com.prinono.callfree.push.Background.app;
import static com.prinono.callfree.push.Background.fire;
import static com.prinono.callfree.push.Background.notification;
import static com.prinono.callfree.push.Background.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Boot, alarms, package and notification broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The action the expiry alarm's intent carries, used by `Background.alarm` to find it.
     */
    private static final String EXPIRED = "com.prinono.messages.external.receiver.ALARM_EXPIRED";
    /**
     * Seconds in a day, matching the second-based expiry times from `Background.holder`.
     */
    private static final long DAY = 86400;

    @Before
    public void setUp() {
        Background.fresh();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idles so the receiver has run by the time the test checks notifications and alarms.
        ShadowLooper.idleMainLooper();
    }

    private static void dismissAll() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The number runs out in 3 days: boot notifies it and sets the alarm for the next day's notice. */
    @Test
    public void bootAndExpiryAlarmNotifyTheExpiry() throws Exception {
        BackendServer.User user = Background.holder(now() + 3 * DAY + 7200);
        boot();
        assertTrue(text(notification(1603)).contains("3 days"));
        ShadowAlarmManager.ScheduledAlarm next = alarm(EXPIRED);
        // The alarm is expected 3600 s before the point 3 days ahead of expiry. With expiry ≈ now
        // + 266400 s, that is now + 266400 − 3600 − 259200 = now + 3600 s, checked in ms within 5
        // s.
        assertEquals((user.dateExpired - 3600 - 3 * DAY) * 1000.0, next.triggerAtTime, 5000);

        dismissAll();
        // As it stands when the alarm goes off, a day on: a second holder with 2 days and 2 h left.
        Background.holder(now() + 2 * DAY + 7200);
        // Firing the original alarm runs the receiver against the new holder's expiry, so the
        // notice reports 2 days.
        fire(next);
        assertTrue(text(notification(1603)).contains("2 days"));
    }

    /** More than 10 days left: no notice, an alarm 10 days before; the same day count is told once. */
    @Test
    public void expiryRules() throws Exception {
        BackendServer.User user = Background.holder(now() + 20 * DAY + 7200);
        boot();
        assertNull(notification(1603));
        // For expiry now + 20 days + 7200: trigger = expiry − 3600 − 864000 = now + 10 days + 3600
        // s.
        assertEquals((user.dateExpired - 3600 - 10 * DAY) * 1000.0, alarm(EXPIRED).triggerAtTime, 5000);
        Background.holder(now() + 5 * DAY + 7200);
        boot();
        assertNotNull(notification(1603));
        dismissAll();
        boot();
        // A second boot with the same 5-day count posts nothing, which is why `dismissAll` came
        // before it.
        assertNull(notification(1603));
    }

    /** MainActivity sets the daily check-in alarm for 8:00; it reminds a user whose reminder is on. */
    @Test
    public void dailyCheckInAlarm() throws Exception {
        BackendServer.User user = Background.holder();
        Background.launch();
        ShadowAlarmManager.ScheduledAlarm checkIn = alarm("com.prinono.callfree.action.ALARM_CHECK_IN");
        assertEquals(AlarmManager.INTERVAL_DAY, checkIn.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(checkIn.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        // The trigger is the next 8:00 local time, no more than a day ahead.
        assertTrue(checkIn.triggerAtTime - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
        fire(checkIn);
        // With the reminder setting not yet stored, firing posts nothing. Storing true under the
        // user's uid turns the reminder on.
        assertNull(notification(1605));
        SettingsStore.getInstance().putBoolean(user.uid, true);
        fire(checkIn);
        assertNotNull(notification(1605));
    }

    /** A banner timed by Remote Config shows on the dial pad when its alarm goes off. */
    @Test
    public void remoteBannerShowsAtItsTime() throws Exception {
        Background.holder();
        // A time two hours ahead in the default time zone, at minute precision, so the banner is
        // not due when the screen opens.
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 7200000));
        Background.remoteConfig("json_broadcast_content",
                "{\"content\":\"Free calls all weekend\",\"time_point\":\"" + at + "\"}");
        View main = Background.launch().getWindow().getDecorView();
        // The banner layout stays GONE until its alarm fires. Firing updates the same decor view,
        // so the check is made again on it.
        assertEquals(View.GONE, main.findViewById(R.id.remote_broadcast_layout).getVisibility());
        fire(alarm("com.prinono.callfree.action.REMOTE_BC"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.remote_broadcast_layout).getVisibility());
        assertEquals("Free calls all weekend",
                ((TextView) main.findViewById(R.id.remote_broadcast_content)).getText().toString());
    }

    /** A removed emoji style app resets the style; a tap on the "open the app" notice opens it. */
    @Test
    public void packageAndNotificationBroadcasts() throws Exception {
        // Sets a non-default style and version so that the reset can be seen.
        SettingsStore.getInstance().putString("kbd_emoji_style", "5");
        SettingsStore.getInstance().putInt("emoji_one_style_version", 3);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.emojifamily.emoji.keyboard.style.coloremoji")));
        ShadowLooper.idleMainLooper();
        assertEquals("0", SettingsStore.getInstance().getString("kbd_emoji_style", ""));
        // -1 is the default passed to `getInt`, so this checks that the stored value 3 is gone.
        assertEquals(-1, SettingsStore.getInstance().getInt("emoji_one_style_version", -1));

        Notification active = CallUtils.buildActiveNotification(app());
        // Emptied so that the activity the tap opens is the first one returned by `next()`.
        Background.clearStarted();
        active.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // Sending the content intent leaves no notification under id 1606 and opens
        // InitialActivity.
        assertNull(notification(1606));
        assertEquals(InitialActivity.class.getName(), Background.next().getComponent().getClassName());
    }
}
