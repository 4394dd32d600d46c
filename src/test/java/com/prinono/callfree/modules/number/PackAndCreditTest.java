/*
 * Robolectric tests of minute and text packs bought on IapActivity, and of numbers renewed or
 * bought with credit on PickNumberActivity. The pack tests check the tip line, the backend counts
 * and the local counts. They also show that a pack bought after the plan has ended is refused with
 * the expiry dialog. The credit tests open PickNumberActivity from the expiry notification, pay
 * from credit claimed through a push (Shop.credit), and check that an option costing more than the
 * credit sends no renew request and that a number held by another account cannot be bought.
 */
package com.prinono.callfree.modules.number;

import static com.prinono.callfree.modules.number.Shop.dialogText;
import static com.prinono.callfree.modules.number.Shop.next;
import static com.prinono.callfree.modules.number.Shop.open;
import static com.prinono.callfree.modules.number.Shop.served;
import static com.prinono.callfree.modules.number.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Minute and text packs (IapActivity); a number bought or renewed with credit (PickNumberActivity). */
@RunWith(RobolectricTestRunner.class)
public class PackAndCreditTest {

    /**
     * Shop's rule pauses frames before each test and destroys the activities opened through
     * Shop.open after it.
     */
    @Rule
    public final ExternalResource shop = Shop.rule();

    @Test
    public void buyAPack() throws Exception {
        BackendServer.User user = Shop.holder("4155550201", "213");
        int minutes = user.callRemaining;
        int texts = user.smsRemaining;
        // The default yearly plan from holder grants 4200 minutes.
        assertEquals(4200, minutes);
        IapActivity packs = open(IapActivity.class, new Intent());
        TextView tip = packs.findViewById(R.id.tv_tip);
        // The tip is built from the backend's counts at the time the screen opened.
        assertEquals("You have " + texts + " texts and " + minutes + " minutes left", tip.getText().toString());

        // Cleared so the toast checked below can only come from the minute-pack click, which gets
        // sub_not_available and leaves the minutes unchanged.
        ShadowToast.reset();
        packs.onClickMinute(null);
        Shop.idle(500);
        assertEquals(packs.getString(R.string.sub_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(minutes, user.callRemaining);

        packs.onClickText(null);
        TestPurchases.makePurchase("textfun_400text", BillingClient.ProductType.INAPP);
        // Texts grow by exactly 400 and minutes stay the same, so the expected tip is computed
        // from the counts captured before.
        String after = "You have " + (texts + 400) + " texts and " + minutes + " minutes left";
        // The tip is redrawn only after the backend's reply arrives, so waitFor polls it.
        assertTrue(waitFor(() -> tip.getText().toString().equals(after)));
        assertEquals(texts + 400, user.smsRemaining);
        assertEquals(String.valueOf(texts + 400), CommonUser.getCurrentUser().getTextCount());
    }

    @Test
    public void aPackNeedsAPlanStillRunning() throws Exception {
        // The monthly plan, bought 30 days less 10 seconds ago: it ends 10 seconds after buying.
        BackendServer.User user = Shop.holder("4155550202", "310", true, 30 * 86400L - 10);
        int minutes = user.callRemaining;
        IapActivity packs = open(IapActivity.class, new Intent());
        // Opened first and then waited out, so the purchase below is made for a plan that has
        // already ended. It blocks for about 10 s of real time.
        Shop.untilEnded(user);
        packs.onClickMinute(null);
        TestPurchases.makePurchase("textfun_400minutes", BillingClient.ProductType.INAPP);
        assertTrue(waitFor(() -> dialogText().contains(packs.getString(R.string.sub_expires))));
        assertEquals(minutes, user.callRemaining);
        assertEquals(String.valueOf(minutes), CommonUser.getCurrentUser().getCallCount());
        Shop.tap(packs.getString(R.string.ok));
        // Tapping OK on the expiry dialog starts NumberActivity to pick a new number.
        assertEquals(NumberActivity.class.getName(), next(packs).getComponent().getClassName());
    }

    /** PickNumberActivity as the number-expiry notification opens it. */
    private static PickNumberActivity fromTheExpiryNotice() {
        // checkExpiration posts the expiry notification for a plan that ends soon, and the first
        // posted notification is taken.
        Context app = RuntimeEnvironment.getApplication();
        TextFunUtils.checkExpiration(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = Shadows.shadowOf(manager).getAllNotifications().get(0);
        // The notification's pending intent may carry several intents. The last one is opened as
        // PickNumberActivity.
        Intent[] intents = Shadows.shadowOf(notice.contentIntent).getSavedIntents();
        return open(PickNumberActivity.class, intents[intents.length - 1]);
    }

    @Test
    public void renewANumberWithCredit() throws Exception {
        // The monthly plan bought 25 days ago: 5 days left, which the expiry notice tells.
        BackendServer.User user = Shop.holder("4155550203", "323", true, 25 * 86400L);
        // Claims 3.0 dollars through a push before the screen opens, so the screen sees this
        // credit.
        Shop.credit(user, 3.0);
        long expiry = user.dateExpired;
        PickNumberActivity renew = fromTheExpiryNotice();
        assertEquals(renew.getString(R.string.renew), ((TextView) renew.findViewById(R.id.get_number)).getText().toString());

        // The preselected option is 3 months for 2.50. 3.0 minus 2.50 leaves 0.5, and the expiry
        // moves forward by 90 × 86400 s.
        renew.findViewById(R.id.get_number).performClick();   // 3 months, 2.50
        assertTrue(waitFor(() -> dialogText().contains(renew.getString(R.string.renew_success))));
        assertEquals(expiry + 90 * 86400L, user.dateExpired);
        assertEquals(0.5, user.credit, 1e-9);
        assertEquals(0.5, CommonUser.getCurrentUser().getDollars(), 1e-9);
    }

    @Test
    public void creditMustCoverTheNumber() throws Exception {
        // Another account holds 14245550100, bought through the app.
        BackendServer.User other = Shop.boughtByAnother("4155550299", "424");
        assertEquals("14245550100", other.number);
        BackendServer.User user = Shop.holder("4155550204", "562", true, 25 * 86400L);
        // 1.5 dollars, enough for the 1-month option but not for the 12-month one.
        Shop.credit(user, 1.5);
        PickNumberActivity renew = fromTheExpiryNotice();
        int before = served();
        ((ListView) renew.findViewById(R.id.number_type_listview)).performItemClick(null, 2, 0);   // 12 months, 8.00
        renew.findViewById(R.id.get_number).performClick();
        assertTrue(dialogText().contains(renew.getString(R.string.low_credit_tips, "#").split("#")[1]));
        Shop.idle(300);
        assertEquals(0, served("renew_num.php", before));

        // Buying: a number someone holds is refused; a free one takes the credit.
        ((ListView) renew.findViewById(R.id.number_type_listview)).performItemClick(null, 0, 0);   // 1 month, 1.00
        PickNumberActivity buyHeld = open(PickNumberActivity.class, new Intent().putExtra("tf_number", "14245550100"));
        // Cleared so the toast waited for below can only come from this click on a number another
        // account holds. The credit stays 1.5.
        ShadowToast.reset();
        buyHeld.findViewById(R.id.get_number).performClick();
        assertTrue(waitFor(() -> buyHeld.getString(R.string.buy_number_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1.5, user.credit, 1e-9);
        PickNumberActivity buy = open(PickNumberActivity.class, new Intent().putExtra("tf_number", "14245550101"));
        buy.findViewById(R.id.get_number).performClick();
        assertTrue(waitFor(() -> "14245550101".equals(user.number)));
        // Buying the free number takes 1.00, leaving 1.5 − 1.0 = 0.5.
        assertEquals(0.5, user.credit, 1e-9);
        assertTrue(waitFor(() -> dialogText().contains(buy.getString(R.string.buy_number_benifits))));
    }
}
