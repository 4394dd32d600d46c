/*
 * Drives the device phone's call state through Robolectric's ShadowTelephonyManager and checks
 * which recommend screens and store links follow. setUp resets the shared Background state, grants
 * READ_PHONE_STATE, keeps the telephony shadow in phone, creates CallManagerService and then
 * clears the recorded starts. That order means each test sees only the intents its own calls
 * cause. device() sets each state in turn and idles the main looper after each one. next() gives
 * the started intents and gives null when none is left.
 */
package com.prinono.callfree.push;

import static com.prinono.callfree.push.Background.app;
import static com.prinono.callfree.push.Background.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prinono.callfree.modules.entity.PushAppInfo;
import com.prinono.callfree.modules.recommend.RecommendActivity;
import com.prinono.callfree.service.CallManagerService;
import com.textfun.text.free.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

/** The device's own calls lead to the recommended apps. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        Background.fresh();
        Background.holder();
        // The permission is granted before the service is created below, so the service is created
        // with it already held.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone = Shadows.shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        Robolectric.buildService(CallManagerService.class).create();
        // Clears whatever creating the service started, so next() in a test returns only intents
        // caused by that test's own calls.
        Background.clearStarted();
    }

    /** The device phone goes through states, as its calls do. */
    private void device(int... states) {
        for (int state : states) {
            phone.setCallState(state);
            // Runs the work posted on the main looper for this state before the next state is set,
            // so every transition is handled on its own rather than only the last one.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void shortRingRecommendsCallerId() {
        // Ringing then idle with no offhook is a call that rang and was not answered; the test
        // expects it to start the recommend screen with recommend_app set to callerid2.
        device(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE);
        Intent start = next();
        assertEquals("callerid2", start.getStringExtra("recommend_app"));
        Activity screen = Background.open(start);
        assertEquals(app().getString(R.string.recommend_callerid_tips2),
                ((TextView) screen.findViewById(R.id.tv_recommend_dec)).getText().toString());
        screen.findViewById(R.id.recommend_try).performClick();
        String store = next().getDataString();
        assertTrue(store, store.startsWith("market://details?id=caller.id.phone.number.block"));
        assertTrue(store.contains("_oneringcall"));
        assertTrue(screen.isFinishing());
    }

    /** Two short-ring offers at most; an ended call offers the recorder; none with the ad unlocker. */
    @Test
    public void recommendRules() {
        // Three unanswered rings, but only two RecommendActivity starts are expected; the third
        // ring starts nothing.
        device(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(RecommendActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(RecommendActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());

        // Offhook then idle is an answered call that ended, and it is expected to offer acr.
        device(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE);
        assertEquals("acr", next().getStringExtra("recommend_app"));

        // Once the recorder package is installed, getUninstalledRecommendApps is expected to leave
        // only the caller-id package.
        Background.install("call.recorder.automatic.acr");
        List<PushAppInfo> offered = RecommendAppHelper.getUninstalledRecommendApps(app());
        assertEquals(1, offered.size());
        assertEquals("caller.id.phone.number.block", offered.get(0).mPackageName);

        // Once the ad-unlocker package is installed, start is expected to start nothing, even for
        // callerid1.
        Background.install("com.emojifamily.emoji.keyboard.tool.adunlocker");
        RecommendActivity.start(app(), "callerid1");
        assertNull(next());
    }
}
