/*
 * Robolectric tests of the invite screens. The first test covers the invite code: it is displayed,
 * copied to the clipboard and put into a share chooser, and redeemed codes are checked for
 * unknown, own, valid and already-used cases, with the credit both accounts end with. The second
 * shows that the invite popup routes to one share path when no matching app is installed and waits
 * for a choice when one is. It also checks that an install referrer broadcast and a direct App
 * Invite intent each make the deep-link screen finish. Shop supplies the screen opening, waits and
 * dialog reading.
 */
package com.prinono.callfree.modules.number;

import static com.prinono.callfree.modules.number.Shop.dialogText;
import static com.prinono.callfree.modules.number.Shop.next;
import static com.prinono.callfree.modules.number.Shop.open;
import static com.prinono.callfree.modules.number.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.invite.DeepInviteActivity;
import com.prinono.callfree.modules.invite.EnterInviteCodeActivity;
import com.prinono.callfree.modules.invite.InviteActivity;
import com.prinono.callfree.modules.invite.InviteFriendsActivity;
import com.prinono.callfree.modules.invite.InvitePopupActivity;
import com.prinono.callfree.modules.invite.ReferrerReceiver;
import com.textfun.text.free.call.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** The own invite code shown, copied and shared; a friend's code redeemed; invite popups and referrals. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Shop's rule pauses frames before each test and destroys the activities opened through
     * Shop.open after it.
     */
    @Rule
    public final ExternalResource shop = Shop.rule();

    /**
     * Types the code, taps send and idles 1500 ms so that the backend reply and any result dialog
     * are present before dialogText is read.
     */
    private static void redeem(EnterInviteCodeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.enter_invite_code_view)).setText(code);
        screen.findViewById(R.id.send_invite_code).performClick();
        Shop.idle(1500);
    }

    @Test
    public void showCopyShareAndRedeem() throws Exception {
        // The friend is created directly on the backend with country code, app id and number, so
        // its invite code exists without that account ever signing in on the phone. holder then
        // signs the phone in as the user.
        BackendServer.User friend = TestApp.backend().account("14155550799", "1", "4155550799");
        BackendServer.User user = Shop.holder("4155550701", "213");
        InviteFriendsActivity invite = open(InviteFriendsActivity.class, new Intent());
        assertEquals(user.inviteCode, ((TextView) invite.findViewById(R.id.invite_friends_code)).getText().toString());
        invite.findViewById(R.id.copy_invite_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.inviteCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.shard_invite_friends_code).performClick();
        // The share button starts a chooser, and the actual send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent share = next(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(user.inviteCode));

        invite.findViewById(R.id.invite_friends_btn).performClick();
        // next(invite) takes the intent the invite button started, so the entry screen opens
        // exactly as the app requested it.
        EnterInviteCodeActivity enter = open(EnterInviteCodeActivity.class, next(invite));
        // An unknown code gives fail_5 and the user's own code gives fail_4. Neither changes the
        // credit, which the assertion below checks.
        redeem(enter, "999999");
        assertTrue(dialogText().contains(enter.getString(R.string.invite_code_verification_fail_5)));
        redeem(enter, user.inviteCode);
        assertTrue(dialogText().contains(enter.getString(R.string.invite_code_verification_fail_4)));
        assertEquals(0, user.credit, 1e-9);

        redeem(enter, friend.inviteCode);
        // A valid friend's code shows no dialog at all, and both sides receive 0.05 of credit.
        assertEquals("", dialogText());
        assertEquals(0.05, user.credit, 1e-9);
        assertEquals(0.05, friend.credit, 1e-9);
        redeem(enter, friend.inviteCode);
        // fail_3 takes a format argument. Formatting it with "#" and keeping the text before "#"
        // gives the fixed prefix, whatever the app fills in. The repeat redemption leaves the
        // credit at 0.05.
        assertTrue(dialogText().contains(enter.getString(R.string.invite_code_verification_fail_3, "#").split("#")[0]));
        assertEquals(0.05, user.credit, 1e-9);
    }

    @Test
    public void invitePopupsAndReferrals() throws Exception {
        // Signed in without buying a plan. launch runs the main screen so the invite popup has the
        // app state it reads.
        TestApp.signIn("1", "4155550702");
        Shop.launch();
        // Without the Facebook app the popup goes straight to the Google invite (no Play services here: it closes).
        InvitePopupActivity popup = open(InvitePopupActivity.class, new Intent());
        // The popup starts InviteActivity at once with invite_type "google". Shop.open runs setup,
        // so isFinishing reports a finish requested during creation.
        Intent google = next(popup);
        assertEquals("google", google.getStringExtra("invite_type"));
        assertTrue(open(InviteActivity.class, google).isFinishing());

        // With Facebook: the user picks it and Facebook's share screen gets the invite.
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering an activity with an ACTION_SEND text/plain filter under this package makes
        // the package manager report an installed app that can receive text shares.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        pm.addActivityIfNotPresent(facebook);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        pm.addIntentFilterForActivity(facebook, send);
        popup = open(InvitePopupActivity.class, new Intent());
        // With such an app present, the popup starts nothing on its own and waits for the user's
        // pick.
        assertNull(next(popup));
        popup.findViewById(R.id.top_menu_popup_invite_facebook_layout).performClick();
        // The inner next takes the popup's intent to InviteActivity. The outer next takes the
        // share intent InviteActivity then starts, which is aimed at that package.
        Intent share = next(open(InviteActivity.class, next(popup)));
        assertEquals("com.facebook.katana", share.getPackage());
        // The backend keys users by country code plus phone, so signIn("1", "4155550702") is
        // looked up as "14155550702".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(TestApp.backend().user("14155550702").inviteCode));

        // The Play Store's install referrer reaches the manifest's ReferrerReceiver, then the deep-link screen.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "invitation_id=inv42&deep_link_id=https%3A%2F%2Fexample.com%2Finvite");
        // Proves that the manifest routes this broadcast to ReferrerReceiver, since the receiver
        // is then invoked directly and that call alone would not exercise the manifest entry.
        assertEquals(ReferrerReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(referrer, 0).get(0).activityInfo.name);
        // Opened without referral data, the deep-link screen stays open until the receiver handles
        // the referrer, after which waitFor sees it finish.
        DeepInviteActivity deep = open(DeepInviteActivity.class, new Intent());
        assertTrue(!deep.isFinishing());
        new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
        assertTrue(waitFor(deep::isFinishing));
        // An App Invite opening the screen directly is handled at once.
        assertTrue(open(DeepInviteActivity.class, AppInviteReferral.addReferralDataToIntent("inv43", "https://example.com/i", new Intent())).isFinishing());
    }
}
