/*
 * Tests three pieces of background work, each on a fresh install with a new account holding a
 * 30-day plan from `setUp`. A call declined with a text starts the send service, which must write
 * the text to the app's message store under the right address. The message search box must get its
 * suggestions through the framework's hidden SearchManager path. Missed calls must be fetched from
 * the backend into the call log only once. Results are read back by querying content URIs and by
 * checking the backend's request log.
 */
package com.prinono.callfree.push;

import static com.prinono.callfree.push.Background.app;
import static com.prinono.callfree.push.Background.notification;
import static com.prinono.callfree.push.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import backend.BackendServer;
import backend.CallApi;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.msg.activity.MsgSearchActivity;
import com.prinono.callfree.service.NoConfirmationSendService;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/** Respond via message, search suggestions and the missed-call fetch. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    /**
     * The account created in `setUp`. The missed-call test uses its number as the called party.
     */
    private BackendServer.User user;

    @Before
    public void setUp() throws Exception {
        Background.fresh();
        user = Background.holder();
    }

    private static int count(Uri uri, String selection, String... args) {
        // A null cursor counts as 0 rows. try-with-resources closes the cursor after counting.
        try (Cursor c = app().getContentResolver().query(uri, null, selection, args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** A call declined with a text on the phone: the phone hands the text to the app to send. */
    @Test
    public void respondViaMessageQueuesTheText() {
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:3105550111"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        // Checks that the manifest routes this action to the service, and not only that the
        // service works when started directly.
        assertEquals(NoConfirmationSendService.class.getName(),
                app().getPackageManager().resolveService(respond, 0).serviceInfo.name);
        Robolectric.buildService(NoConfirmationSendService.class, respond).create().startCommand(0, 1);
        // Waits for any row with the text before checking its address, since the insert happens
        // asynchronously.
        waitFor(() -> count(AddressUtils.CONTENT_URI, "body = ?", "Can't talk now") > 0);
        assertEquals(1, count(AddressUtils.CONTENT_URI, "body = ? AND address = ?", "Can't talk now", "3105550111"));

        // A number with its country code keeps the plus sign.
        Robolectric.buildService(NoConfirmationSendService.class, new Intent(respond.getAction(),
                Uri.parse("smsto:+13105550112")).putExtra(Intent.EXTRA_TEXT, "Call you later")).create().startCommand(0, 2);
        waitFor(() -> count(AddressUtils.CONTENT_URI, "body = ?", "Call you later") > 0);
        assertEquals(1, count(AddressUtils.CONTENT_URI, "body = ? AND address = ?", "Call you later", "+13105550112"));
    }

    /** The message search box suggests matching texts, as SearchView asks SearchManager for them. */
    @Test
    public void searchSuggestsMatchingTexts() {
        ContentResolver resolver = app().getContentResolver();
        Uri inbox = Uri.withAppendedPath(AddressUtils.CONTENT_URI, "inbox");
        // Two messages share a body but come from different addresses, and the third does not
        // match "lunch".
        AddressUtils.addMessageToUri(resolver, inbox, "3105550111", "Lunch at noon?", null, 1L, true, false, -1L);
        AddressUtils.addMessageToUri(resolver, inbox, "3105550112", "Lunch at noon?", null, 2L, true, false, -1L);
        AddressUtils.addMessageToUri(resolver, inbox, "3105550111", "Dinner later", null, 3L, true, false, -1L);
        // Builds the SearchableInfo from the app's searchable XML through a hidden static method,
        // because SearchManager would otherwise read it from activity metadata.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app()),
                ClassParameter.from(XmlPullParser.class, app().getResources().getXml(R.xml.msg_searchable)),
                ClassParameter.from(ComponentName.class, new ComponentName(app(), MsgSearchActivity.class)));
        SearchManager search = (SearchManager) app().getSystemService(Context.SEARCH_SERVICE);
        // `getSuggestions` is also hidden, so it is called by reflection. It queries the
        // suggestions provider the searchable XML names.
        try (Cursor c = ReflectionHelpers.callInstanceMethod(search, "getSuggestions",
                ClassParameter.from(SearchableInfo.class, searchable), ClassParameter.from(String.class, "lunch"))) {
            // The lowercase query matches the capitalized text, and the two identical bodies give
            // a single suggestion row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Lunch at noon?", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals(Intent.ACTION_SEARCH, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
            // The suggestion's intent data carries the matched text as a pattern parameter.
            assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)).contains("pattern=Lunch"));
        }
    }

    /** A call missed while none could ring here is fetched when a call ends, once. */
    @Test
    public void missedCallsArriveWhenACallEnds() throws Exception {
        Background.launch();
        CallApi.missedCall(TestApp.backend(), "3105550111", user.number);
        // The event makes the app fetch missed calls from the backend. The test waits for exactly
        // one missed-type row for that number.
        EventBus.getDefault().post(new RefreshUserInfoEvent());
        String missed = CallLogManager.NUMBER + " = ? AND " + CallLogManager.TYPE + " = " + CallLog.Calls.MISSED_TYPE;
        waitFor(() -> count(CallLogManager.CALL_LOG_URI, missed, "3105550111") == 1);
        assertNotNull(notification(1604));

        // Marks the request log so that only the second fetch is waited for.
        int from = Background.served();
        EventBus.getDefault().post(new RefreshUserInfoEvent());
        waitFor(() -> Background.served(from, "get_miss_call.php"));
        // Gives the second response time to be processed off the main thread. `waitFor(() ->
        // true)` then idles the main looper once, so the count below sees any row that fetch would
        // add.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(1, count(CallLogManager.CALL_LOG_URI, missed, "3105550111"));
    }
}
