/*
 * Robolectric tests that drive whole call flows on a simulated phone: the dial tab's search and
 * pickers, placing and receiving calls, in-call controls, the call log's actions, voice token
 * refresh and the contacts tab. Each test creates a CallsPhone and seeds contacts, call-log rows,
 * server rates or credit. It then starts the app, clicks views and checks the screens opened, the
 * call-log rows written and the requests the backend received. Helpers build push payloads, read
 * TextViews, force a layout so lists have child rows, and place a connected call. The @After
 * method closes any phone the test left in the field.
 */
package com.prinono.callfree.modules.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.FreshInstall;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.calllog.ContactsDbHelper;
import com.prinono.callfree.external.widget.callfloatingwindow.CallFloatWindow;
import com.prinono.callfree.external.widget.pinnedlistview.ContactsListActivity;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contact.SelectContactActivity;
import com.prinono.callfree.modules.dial.CallDetailActivity;
import com.prinono.callfree.modules.dial.FragmentDial;
import com.prinono.callfree.modules.dial.adapter.CallLogViewHolder;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.settings.SelectCountryActivity;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;
import com.twilio.voice.Call;

import backend.BackendServer;
import backend.CallApi;
import backend.NumberApi;
import backend.RecordApi;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The call jobs, each from the app's start (or the screen or push the app opens it from). */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Set at the start of each test; a test that closes the phone itself nulls this field first so
     * close() does not act on it again.
     */
    private CallsPhone phone;

    @After
    public void close() {
        // Null when the test failed before creating a phone or already closed it.
        if (phone != null) {
            phone.close();
        }
    }

    /** A Twilio voice push for a call from +14155550123 to the phone's number. */
    Map<String, String> twilioPush(String type, String sid) {
        // Map.of gives a fixed map of the push fields; "twi_to" prepends "+" to phone.own, so own
        // is held without it. The type is "twilio.voice.call" for a ringing call and
        // "twilio.voice.cancel" when the caller hangs up, as receiveACall sends them.
        return Map.of("twi_account_sid", "AC-app", "twi_message_type", type, "twi_call_sid", sid,
                "twi_from", "+14155550123", "twi_to", "+" + phone.own);
    }

    /** The recipients of the conversation a compose intent opens. */
    String recipients(Intent compose) {
        // The intent must target the compose screen before its data URI is read as a conversation
        // id.
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        // parseId takes the URI's last segment as the id; dashes are stripped from the recipient
        // list text so it compares with plain numbers such as "[+14155550123]".
        return Conversation.get(phone.app, ContentUris.parseId(compose.getData()), true).getRecipients().getNumbers().toString()
                .replace("-", "");
    }

    /** A call-log row as an earlier call left it (apart in time, so they sort). */
    void logged(String number, String out, String type, String sid) throws Exception {
        // Per the rows these tests check, type "2" marks a placed call with the phone's own number
        // as out, and "1" or "3" an incoming call with an empty out field.
        ContactsDbHelper.insertCallLog(phone.app, number, out, type, sid);
        // Two milliseconds apart, each row gets a later date than the one before, so the
        // newest-first order follows insertion order.
        Thread.sleep(2);
    }

    static String text(Activity a, int id) {
        // Reads from the window's decor view, so any TextView in the activity's hierarchy can be
        // found.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void layout(View v) {
        // A fixed 480x1600 exact measure and layout makes lists create their visible rows, so
        // getChildAt returns rows to read and click.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    /** A call placed from the dial tab, connected. */
    CallingActivity call(FragmentDial dial, String digits) {
        // After typing and pressing the dial button, the call counts as connected once call_time
        // shows a mm:ss value such as "00:00".
        phone.type(dial, digits);
        dial.getView().findViewById(R.id.dialpad_floating_action_button).performClick();
        CallingActivity calling = phone.next(CallingActivity.class);
        assertTrue(phone.until(() -> text(calling, R.id.call_time).matches("\\d\\d:\\d\\d")));
        return calling;
    }

    @Test
    public void dialTabSearchPickersAndRate() throws Exception {
        phone = new CallsPhone("twilio");
        PhoneContacts contacts = PhoneContacts.install();
        contacts.add("Ada Lovelace", "+1 415-555-0123");
        contacts.add("Bob Stone", "+13105550111");
        // A past placed call to a number no contact has, so search must also cover the call log.
        logged("+14155550177", phone.own, "2", "");
        // Rate table entry for +44; the UK call below must carry 0.05 as its rate extra.
        CallApi.setCallRate(phone.backend, "+44", 0.05, 0.02);
        phone.system.grantPermissions(ContactPermissions.CONTACT_PERMISSIONS);
        phone.system.grantPermissions(ContactPermissions.CALL_PERMISSIONS);
        // A baseline count, so the end checks that this test's lookup threads are gone rather than
        // expecting zero.
        long lookupThreads = contactLookupThreads();
        MainActivity main = phone.start();
        FragmentDial dial = CallsPhone.dial(main);
        View tab = dial.getView();

        // Typing searches the phone's contacts and the call log; a written number matches its digits.
        phone.type(dial, "4155550");
        ListView search = tab.findViewById(R.id.dial_search_list);
        layout(search);
        // "4155550" matches the first contact's formatted "+1 415-555-0123" by its digits and the
        // logged +14155550177; the 310 contact does not match, leaving 2 rows.
        assertEquals(2, search.getAdapter().getCount());
        assertEquals("Ada Lovelace", text(search.getChildAt(0), R.id.search_item_name));
        assertEquals("+14155550177", text(search.getChildAt(1), R.id.search_item_number));

        // The contact picker fills the number it returns.
        tab.findViewById(R.id.contact_img).performClick();
        Intent pickContact = phone.system.getNextStartedActivity();
        ContactsListActivity picker = phone.open(pickContact, ContactsListActivity.class);
        phone.until(() -> ((ListView) picker.findViewById(android.R.id.list)).getCount() == 2);
        ListView people = picker.findViewById(android.R.id.list);
        layout(people);
        // Picks the second contact; the digits then show its number without the +1 country code.
        people.performItemClick(people.getChildAt(1), 1, 0);
        // The picker's result is handed to the main activity by hand, as if the picker had
        // returned.
        Shadows.shadowOf(main).receiveResult(pickContact, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        assertEquals("3105550111", text(main, R.id.digits));

        // The country picker sets the area code.
        tab.findViewById(R.id.tv_country_code_title).performClick();
        Intent pickCountry = phone.system.getNextStartedActivity();
        SelectCountryActivity countries = phone.open(pickCountry, SelectCountryActivity.class);
        RecyclerView list = countries.findViewById(R.id.recyclerView);
        layout(list);
        // The third country row is expected to be the United Kingdom, whose code +44 fills
        // area_et.
        list.getChildAt(2).performClick();
        Shadows.shadowOf(main).receiveResult(pickCountry, Activity.RESULT_OK, Shadows.shadowOf(countries).getResultIntent());
        assertEquals("+44", text(main, R.id.area_et));
        assertEquals("United Kingdom", text(main, R.id.tv_country_code_title));

        // The call goes out at the rate of the local tables, as the server last updated them.
        ((TextView) tab.findViewById(R.id.digits)).setText("");
        phone.type(dial, "2079460123");
        tab.findViewById(R.id.dialpad_floating_action_button).performClick();
        CallingActivity calling = phone.next(CallingActivity.class);
        // The area code and the typed digits are joined into "+442079460123".
        assertEquals("+442079460123", calling.getIntent().getStringExtra("number"));
        assertEquals(0.05, calling.getIntent().getDoubleExtra("rate", -1), 1e-9);
        calling.findViewById(R.id.hang_up).performClick();
        phone.pump(500);

        // The call log's contact lookups end with its screen.
        CallsPhone closed = phone;
        // Nulled before closing, so the @After method skips this phone.
        phone = null;
        closed.close();
        // Waits until the thread count is back to the baseline taken before start.
        assertTrue(TestApp.idleUntil(() -> contactLookupThreads() == lookupThreads));
    }

    private static long contactLookupThreads() {
        // Counts threads named like the contact cache's query thread, which takes the name
        // "ContactInfoCache".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ContactInfoCache")).count();
    }

    @Test
    public void placeACall() throws Exception {
        phone = new CallsPhone("twilio");
        phone.system.grantPermissions(ContactPermissions.CALL_PERMISSIONS);
        MainActivity main = phone.start();
        int minutes = phone.user.callRemaining;
        CallingActivity calling = call(CallsPhone.dial(main), "2025550142");
        // The calling screen shows the phone's own number as the line the call goes out from.
        assertEquals(phone.own, text(calling, R.id.calling_num_hint));
        // Row fields are number, own number, type, duration and sid; right after connecting, the
        // duration is 0 and the sid is empty, hence the trailing space.
        assertEquals(Collections.singletonList("+12025550142 " + phone.own + " 2 0 "), phone.log());

        // The call lasts over a second on the wall clock (the app's call log) and on the device's
        // uptime clock (the voice service's report the server bills from).
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        phone.pump(1100);
        calling.findViewById(R.id.hang_up).performClick();
        // Done when the server holds a call record and the app no longer has a current calling
        // number.
        assertTrue(phone.until(() -> !CallApi.calls(phone.backend, phone.user.uid).isEmpty()
                && CallUtils.getCurrentCallingNumber(phone.app).isEmpty()));
        assertTrue(calling.isFinishing());
        assertTrue(CallApi.calls(phone.backend, phone.user.uid).get(0).sid.startsWith("CA"));
        // After more than a second of calling, the duration reads 1 or more.
        assertTrue(phone.log().get(0).matches("\\+12025550142 " + phone.own + " 2 [1-9]\\d* "));

        // The server bills each call's started minute from the plan; the end screen shows the
        // call's cost, and the app's refresh the minutes left.
        assertEquals(minutes - 1, phone.user.callRemaining);
        EndCallingActivity end = phone.next(EndCallingActivity.class);
        // With the call paid from plan minutes, the end screen's cost is zero cents.
        assertEquals(CallUtils.formatCents(end, 0.0, true), text(end, R.id.finish_content_cost));
        ((TextView) CallsPhone.dial(main).getView().findViewById(R.id.digits)).setText("");
        CallingActivity second = call(CallsPhone.dial(main), "2025550143");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        phone.pump(1100);
        second.findViewById(R.id.hang_up).performClick();
        assertTrue(phone.until(() -> CallApi.calls(phone.backend, phone.user.uid).size() == 2));
        assertEquals(minutes - 2, phone.user.callRemaining);
        // The event asks the app to reload the user; the wait ends when the user's call count text
        // equals minutes - 2.
        EventBus.getDefault().post(new RefreshUserInfoEvent());
        assertTrue(phone.until(() -> String.valueOf(minutes - 2).equals(CommonUser.getCurrentUser().getCallCount())));
    }

    @Test
    public void receiveACall() throws Exception {
        phone = new CallsPhone("twilio");
        phone.start();
        // Granted after start, before any push arrives.
        phone.system.grantPermissions(ContactPermissions.permissions);

        // Answered on the ringing screen the notification opens.
        phone.push(twilioPush("twilio.voice.call", "CA-in-1"));
        // Ringing both posts a notification with a full-screen intent and writes the first log
        // row.
        assertTrue(phone.until(() -> phone.notification(n -> n.fullScreenIntent != null) != null && phone.log().size() == 1));
        // getSavedIntent unwraps the PendingIntent to the activity intent it launches.
        Intent screen = Shadows.shadowOf(phone.notification(n -> n.fullScreenIntent != null).fullScreenIntent).getSavedIntent();
        CallingActivity ringing = phone.open(screen, CallingActivity.class);
        ringing.findViewById(R.id.answer).performClick();
        assertTrue(phone.until(() -> text(ringing, R.id.call_time).matches("\\d\\d:\\d\\d")));
        ringing.findViewById(R.id.hang_up).performClick();
        assertTrue(phone.until(() -> ringing.isFinishing() && CallUtils.getCurrentCallingNumber(phone.app).isEmpty()));
        // The double space is the empty own-number field of an incoming call; replaceAll sets the
        // type-1 duration to 0 so any length compares.
        assertEquals("+14155550123  1 0 CA-in-1", phone.log().get(0).replaceAll(" 1 \\d+ ", " 1 0 "));

        // Refused from the notification's Hang up action.
        ShadowSettings.setCanDrawOverlays(true);
        phone.push(twilioPush("twilio.voice.call", "CA-in-2"));
        assertTrue(phone.until(() -> phone.log().size() == 2 && phone.notification(n -> n.actions != null) != null));
        // The notification's first action is taken as Hang up.
        phone.notification(n -> n.actions != null).actions[0].actionIntent.send();
        // (the next call rings once the end of this one is written on the service's thread)
        assertTrue(phone.until(() -> phone.log().get(1).equals("+14155550123  3 0 CA-in-2")
                && CallUtils.getCurrentCallingNumber(phone.app).isEmpty()));

        // Not answered: the caller hangs up, the call is logged and shown as missed.
        phone.push(twilioPush("twilio.voice.call", "CA-in-3"));
        assertTrue(phone.until(() -> phone.log().size() == 3));
        phone.push(twilioPush("twilio.voice.cancel", "CA-in-3"));
        // A call the caller cancels before answer is logged as type 3 with duration 0.
        assertTrue(phone.until(() -> phone.log().get(2).equals("+14155550123  3 0 CA-in-3")));
        String missed = phone.app.getString(R.string.missing_call);
        // Looks for a notification whose text is the missing_call string.
        assertNotNull(phone.notification(n -> missed.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)))));
        CallResultActivity result = phone.next(CallResultActivity.class);
        assertEquals(phone.app.getString(R.string.miss_call), text(result, R.id.tv_type));
        assertEquals("+14155550123", text(result, R.id.tv_result_phone_code));

        // The phone's own line busy: the call comes in without a ringtone and still ends.
        phone.system.grantPermissions(ContactPermissions.PHONE_PERMISSIONS);
        // CALL_STATE_OFFHOOK makes the device's own line busy for the next push.
        Shadows.shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.push(twilioPush("twilio.voice.call", "CA-in-4"));
        assertTrue(phone.until(() -> phone.log().size() == 4));
        phone.push(twilioPush("twilio.voice.cancel", "CA-in-4"));
        assertTrue(phone.until(() -> phone.log().get(3).equals("+14155550123  3 0 CA-in-4")));
    }

    @Test
    public void inCallControlsAndEndScreen() throws Exception {
        phone = new CallsPhone("twilio");
        phone.system.grantPermissions(ContactPermissions.CALL_PERMISSIONS);
        MainActivity main = phone.start();
        // $1.25 of credit the server pushes, claimed by the app (its voice token's credential signs the claim).
        TestApp.claimCredit(NumberApi.offerCredit(phone.backend, phone.user.uid, "push_coins", 1.25));
        // The claim is done once the user's credit reads 1.25.
        assertTrue(phone.until(() -> phone.user.credit == 1.25));
        CallingActivity calling = call(CallsPhone.dial(main), "2025550142");
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);

        calling.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        calling.findViewById(R.id.digital_keyboard).performClick();
        calling.onNumClick(calling.findViewById(R.id.number_5));
        calling.onNumClick(calling.findViewById(R.id.number_left_btn));
        // number_left_btn adds "*", so the keypad shows "5*".
        assertEquals("5*", text(calling, R.id.name));
        // Reads the private active call out of TwilioManager by reflection and checks that the
        // call object recorded "5*" as sent.
        Call call = (Call) FreshInstall.field(TwilioManager.class, "mActiveCall").get(TwilioManager.getInstance());
        assertEquals("5*", FreshInstall.field(Call.class, "sentDigits").get(call).toString());

        calling.findViewById(R.id.hang_up_speaker_iv_record_state).performClick();
        String sid = call.getSid();
        // Recording on means a Recording.php request with flag=true for this call's sid.
        assertTrue(phone.until(() -> served(phone.backend, "Recording.php", "flag", "true", "CallSid", sid)));

        // Shrunk to the floating button and back.
        ShadowSettings.setCanDrawOverlays(true);
        calling.findViewById(R.id.shrink_img).performClick();
        phone.deliverTo(calling, null);
        assertTrue(CallFloatWindow.isShowing());
        // Finds the floating button among the views the shadow window manager holds; get() throws
        // if none has call_float_container.
        View button = ((ShadowWindowManagerImpl) Shadow.extract(phone.app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().map(v -> (View) v.findViewById(R.id.call_float_container)).filter(v -> v != null).findFirst().get();
        long t = android.os.SystemClock.uptimeMillis();
        // A down and up at (5, 5) with the same timestamp make one tap, which brings the calling
        // screen back.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        CallingActivity back = phone.next(CallingActivity.class);
        assertFalse(CallFloatWindow.isShowing());
        assertTrue(phone.until(() -> text(back, R.id.call_time).matches("\\d\\d:\\d\\d")));

        back.findViewById(R.id.hang_up).performClick();
        // Hanging up sends Recording.php again with flag=false.
        assertTrue(phone.until(() -> served(phone.backend, "Recording.php", "flag", "false", "CallSid", sid)));
        EndCallingActivity end = phone.next(EndCallingActivity.class);
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(RecordApi.recordings(phone.backend, phone.user.uid).contains(sid));
        // Field 3 of the row is the duration; 7 seconds, for example, should read "00:07".
        String duration = phone.log().get(0).split(" ")[3];
        assertEquals(String.format("00:%02d", Integer.parseInt(duration)), text(end, R.id.finish_content_time));
        // The call is paid from plan minutes, so the credit left stays 1.25.
        assertEquals(CallUtils.formatCents(end, 1.25, true), text(end, R.id.finish_content_left));
        assertEquals(1.25, CommonUser.getCurrentUser().getDollars(), 1e-9);
    }

    /** Whether the server was asked for path with these name, value pairs. */
    static boolean served(BackendServer backend, String path, String... params) {
        synchronized (backend.served) {
            // params are name/value pairs and only the first two pairs are checked; served(b,
            // "Recording.php", "flag", "true", "CallSid", sid) needs r.param("flag") to equal
            // "true" and r.param("CallSid") to equal sid, while no params match any request to the
            // path.
            return backend.served.stream().anyMatch(r -> r.path.endsWith(path) && (params.length == 0
                    || params[1].equals(r.param(params[0])) && params[3].equals(r.param(params[2]))));
        }
    }

    @Test
    public void callLogDetailsCallBackTextBackAndDelete() throws Exception {
        phone = new CallsPhone("twilio");
        // Inserted oldest first; newest first they read 310 missed, 415 incoming, 415 placed, 310
        // placed, so the two +14155550123 calls are adjacent.
        logged("+13105550111", phone.own, "2", "");
        logged("+14155550123", phone.own, "2", "");
        logged("+14155550123", "", "1", "CA1");
        logged("+13105550111", "", "3", "CA2");
        MainActivity main = phone.start();
        RecyclerView list = main.findViewById(R.id.call_log_recycler_view);
        layout(list);
        assertEquals(4, list.getAdapter().getItemCount());
        CallLogViewHolder group = (CallLogViewHolder) list.getChildViewHolder(list.getChildAt(1));
        assertEquals("+14155550123", group.number);
        assertEquals(2, group.callIds.length);

        // Details of the group, and a call back from there.
        group.primaryActionView.performClick();
        layout(list);
        group.detailsAction.performClick();
        CallDetailActivity detail = phone.next(CallDetailActivity.class);
        assertTrue(phone.until(() -> ((ListView) detail.findViewById(R.id.history)).getCount() == 3));
        detail.findViewById(R.id.call_back_button).performClick();
        Intent back = phone.system.getNextStartedActivity();
        // Call back goes to the main activity's dial tab with the number as an extra.
        assertEquals(MainActivity.ACTION_SHOW_DIAL, back.getAction());
        assertEquals("+14155550123", back.getStringExtra("number"));

        // Text back.
        group.sendMessageAction.performClick();
        assertEquals("[+14155550123]", recipients(phone.system.getNextStartedActivity()));

        // Delete every call with the group's number, then the row the other number's calls make.
        group.actionsView.findViewById(R.id.delete_action).performClick();
        // The popup's delete-all choice removes both +14155550123 rows and leaves the two 310
        // rows.
        Shadows.shadowOf(phone.app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_all_same_calllog).performClick();
        assertTrue(phone.until(() -> phone.log().size() == 2));
        assertTrue(phone.log().stream().allMatch(row -> row.startsWith("+13105550111")));
        // With the 415 rows gone, the two 310 rows are adjacent and form a single item.
        phone.until(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        CallLogViewHolder left = (CallLogViewHolder) list.getChildViewHolder(list.getChildAt(0));
        left.primaryActionView.performClick();
        layout(list);
        left.actionsView.findViewById(R.id.delete_action).performClick();
        // After the popup's single-delete choice on that group, the log is expected to be empty.
        Shadows.shadowOf(phone.app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_one_calllog).performClick();
        assertTrue(phone.until(() -> phone.log().isEmpty()));
    }

    @Test
    public void voiceTokenRegistrationAndTwelveHourRefresh() throws Exception {
        phone = new CallsPhone("twilio");
        phone.start();
        String token = CallApi.tokenOf(phone.backend, phone.user.uid);
        assertNotNull(token);
        assertTrue(TwilioManager.getInstance().isTokenValid());
        assertEquals(phone.user.credential, TwilioManager.getInstance().getCredential());
        // Advancing the main looper by twelve hours runs the scheduled token refresh; the server
        // must then hold a new token.
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        assertTrue(phone.until(() -> !token.equals(CallApi.tokenOf(phone.backend, phone.user.uid))));
    }

    @Test
    public void contactsTabCallTextAndPicker() throws Exception {
        phone = new CallsPhone("twilio");
        PhoneContacts contacts = PhoneContacts.install();
        contacts.add("Ada Lovelace", "+1 415-555-0123");
        contacts.add("Bob Stone", "+13105550111");
        phone.system.grantPermissions(ContactPermissions.CONTACTS_PERMISSIONS);
        MainActivity main = phone.start();
        main.findViewById(R.id.btn_tab_contact).performClick();
        // The contacts list exists only after the tab switch, so the wait checks for null before
        // counting its rows.
        assertTrue(phone.until(() -> main.findViewById(R.id.all_contacts_list) != null
                && ((ListView) main.findViewById(R.id.all_contacts_list)).getCount() == 2));
        ListView people = main.findViewById(R.id.all_contacts_list);
        layout(people);
        assertEquals("Ada Lovelace", text(people.getChildAt(0), R.id.all_contacts_item_name));

        people.getChildAt(0).findViewById(R.id.all_contacts_item_text).performClick();
        // Text opens compose with the contact's number without dashes.
        assertEquals("[+14155550123]", recipients(phone.system.getNextStartedActivity()));

        people.getChildAt(0).findViewById(R.id.all_contacts_item_call).performClick();
        Intent dial = phone.system.getNextStartedActivity();
        // The dial intent is handed back to the main activity, which fills the digits without +1.
        phone.deliverTo(main, dial);
        assertEquals("4155550123", text(main, R.id.digits));

        // The picker the compose screen opens (ContactSelectFragment).
        SelectContactActivity picker = phone.open(SelectContactActivity.createIntent(main), SelectContactActivity.class);
        assertTrue(phone.until(() -> ((ListView) picker.findViewById(R.id.contact_list)).getCount() == 2));
        ListView choices = picker.findViewById(R.id.contact_list);
        layout(choices);
        // Choosing the second row ends the picker with that contact's number in the "num" extra.
        choices.performItemClick(choices.getChildAt(1), 1, 0);
        assertTrue(picker.isFinishing());
        assertEquals("+13105550111", Shadows.shadowOf(picker).getResultIntent().getStringExtra("num"));
    }
}
