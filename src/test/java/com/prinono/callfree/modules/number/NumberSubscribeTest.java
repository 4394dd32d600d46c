/*
 * Robolectric tests of picking a number by area code and subscribing to it. Each test signs in,
 * launches the app, types an area code on NumberActivity's keypad and picks the first number
 * offered. The tests cover a subscription bought on the paywall, a bind that fails because the
 * number was taken, a stored order retried and finally refused, and a subscription already owned
 * on the phone that is supplemented for its own account only. The pieces share state through the
 * backend's user records, SettingsStore's failed_* and purchase-token keys, and the
 * started-activity queue read by Shop.next.
 */
package com.prinono.callfree.modules.number;

import static com.prinono.callfree.modules.number.Shop.dialogText;
import static com.prinono.callfree.modules.number.Shop.next;
import static com.prinono.callfree.modules.number.Shop.open;
import static com.prinono.callfree.modules.number.Shop.served;
import static com.prinono.callfree.modules.number.Shop.texts;
import static com.prinono.callfree.modules.number.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.common.firebase.database.CommonUser;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.billing.SubscribeActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Pick a number by area code and subscribe to it; the retry and supplement of a bind. */
@RunWith(RobolectricTestRunner.class)
public class NumberSubscribeTest {
    /**
     * Indexed by digit value, so KEYS[digit - '0'] maps '7' to number_7. The order must stay 0
     * through 9.
     */
    private static final int[] KEYS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

    @Rule
    public final ExternalResource shop = Shop.rule();

    /** NumberActivity as the Profile tab opens it, with the area code typed on its keypad. */
    private static NumberActivity search(String area) {
        // Each call opens a new NumberActivity. The waitFor result is ignored, so a timeout still
        // returns the screen and the caller's assertions are what fail.
        NumberActivity screen = open(NumberActivity.class, new Intent());
        for (char digit : area.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
        waitFor(() -> screen.findViewById(R.id.number_layout).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.pick_input_error_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static boolean fromTheMainScreen(Intent intent) {
        // Null-safe: false when nothing was started. Otherwise true only when the started
        // component is MainActivity.
        return intent != null && MainActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void pickANumberAndSubscribe() throws Exception {
        BackendServer.User user = TestApp.signIn("1", "4155550101");
        Shop.launch();
        NumberActivity screen = search("212");
        // For area code 212 the backend offers 12125550100 first, and the paywall below must
        // receive that same number as tf_number.
        assertEquals("12125550100", ((ListView) screen.findViewById(R.id.num_pick_list)).getAdapter().getItem(0));

        screen.findViewById(R.id.num_pick).performClick();
        Intent paywall = next(screen);
        assertEquals("12125550100", paywall.getStringExtra("tf_number"));
        SubscribeActivity subscribe = open(SubscribeActivity.class, paywall);

        // Play can't charge this account: the screen says so and nothing is bound.
        ShadowToast.reset();
        subscribe.onClickConfirm(null);
        Shop.idle(500);
        assertEquals(subscribe.getString(R.string.sub_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("", user.number);

        // The test pays in the purchase screen: subscription.php binds the number.
        subscribe.onClickConfirm(null);
        // Completes the purchase flow the second confirm started, for this subscription SKU. The
        // backend record changes first, and the 200 ms idle below lets the app store its reply
        // locally.
        TestPurchases.makePurchase("subscription_textfun_4200", BillingClient.ProductType.SUBS);
        assertTrue(waitFor(() -> "12125550100".equals(user.number)));
        Shop.idle(200);
        assertEquals("12125550100", CommonUser.getCurrentUser().getTFPhoneNum());
        // The SKU bought here, subscription_textfun_4200, leaves the local user with the call
        // count "4200".
        assertEquals("4200", CommonUser.getCurrentUser().getCallCount());
        assertEquals(user.dateExpired, CommonUser.getCurrentUser().getDateExpired());
        assertTrue(fromTheMainScreen(next(subscribe)));
    }

    @Test
    public void aNumberTakenMeanwhileIsBoundLaterWithTheSameOrder() throws Exception {
        BackendServer.User user = TestApp.signIn("1", "4155550102");
        Shop.launch();
        // Area code 111 has no numbers, so search returns with the error layout showing this text.
        assertTrue(Shop.texts(search("111").getWindow().getDecorView()).contains("No numbers available for area code 111"));
        NumberActivity screen = search("718");
        assertEquals("17185550100", ((ListView) screen.findViewById(R.id.num_pick_list)).getAdapter().getItem(0));
        // Meanwhile another account buys that number through the app; then the user is back.
        assertEquals("17185550100", Shop.boughtByAnother("4155550199", "718").number);
        // The user signs back in, and the screen still lists the number that is now taken.
        TestApp.signIn("1", "4155550102");
        screen.findViewById(R.id.num_pick).performClick();
        SubscribeActivity subscribe = open(SubscribeActivity.class, next(screen));
        subscribe.onClickConfirm(null);
        TestPurchases.makePurchase("subscription_textfun_4200", BillingClient.ProductType.SUBS);
        // The bind fails, yet the app still returns to the main screen. It leaves user.number
        // empty and keeps the order id, a Play order id starting "GPA.", under failed_order_id.
        assertTrue(waitFor(() -> fromTheMainScreen(next(subscribe))));
        assertEquals("", user.number);
        String order = SettingsStore.getInstance().getString("failed_order_id");
        assertTrue(order.startsWith("GPA."));

        // Next visit: the stored order binds the number picked now, without paying again.
        NumberActivity again = search("718");
        again.findViewById(R.id.num_pick).performClick();
        assertTrue(waitFor(() -> "17185550101".equals(user.number)));
        assertTrue(TestApp.backend().served.stream().anyMatch(r -> r.path.endsWith("subscription.php")
                && order.equals(r.params.get("order")) && "17185550101".equals(r.params.get("num"))));
        Shop.idle(200);
        // After the bind succeeds the stored order is removed, so the lookup falls back to the
        // default "".
        assertEquals("", SettingsStore.getInstance().getString("failed_order_id", ""));
        assertTrue(fromTheMainScreen(next(again)));
    }

    @Test
    public void anOrderPlayNeverIssuedIsRetriedThenRefused() throws Exception {
        BackendServer.User user = TestApp.signIn("1", "4155550103");
        Shop.launch();
        // Seeds a stored failed order whose purchase token Play never issued, as if an earlier
        // bind had failed.
        SettingsStore.getInstance().putString("failed_order_id", "GPA.1234-5678");
        SettingsStore.getInstance().putString("failed_purchase_time", String.valueOf(System.currentTimeMillis()));
        SettingsStore.getInstance().putString("failed_purchase_token", "token-not-from-play");
        SettingsStore.getInstance().putString("failed_sku", "subscription_textfun_300");
        int before = served();
        NumberActivity screen = search("917");
        screen.findViewById(R.id.num_pick).performClick();
        assertTrue(waitFor(() -> dialogText().contains(screen.getString(R.string.pick_num_errror_message))));
        // Exactly five subscription.php requests are made for the stored order before the app
        // gives up with pick_num_errror_message, and the number stays unbound.
        assertEquals(5, served("subscription.php", before));
        assertEquals("", user.number);
    }

    @Test
    public void aSubscriptionOwnedOnThePhoneIsSupplementedForItsAccountOnly() throws Exception {
        BackendServer.User user = TestApp.signIn("1", "4155550104");
        Shop.launch();
        // Bought elsewhere (another device): the app learns the Play subscription and keeps it.
        TestPurchases.makePurchase("subscription_textfun_300", BillingClient.ProductType.SUBS);
        assertTrue(waitFor(() -> !SettingsStore.getInstance().getString("pref_google_sub_purchase_token", "").isEmpty()));
        NumberActivity screen = search("646");
        screen.findViewById(R.id.num_pick).performClick();
        assertTrue(waitFor(() -> "16465550100".equals(user.number)));
        // The supplemented plan ends more than 29 days from now, measured in epoch seconds.
        assertTrue(user.dateExpired > System.currentTimeMillis() / 1000 + 29 * 86400);
        Shop.idle(200);
        assertTrue(fromTheMainScreen(next(screen)));

        // Another account signed in on this phone can't take the same subscription.
        BackendServer.User other = TestApp.signIn("1", "4155550105");
        NumberActivity second = search("646");
        second.findViewById(R.id.num_pick).performClick();
        assertTrue(waitFor(() -> dialogText().contains(second.getString(R.string.pick_num_errror_message))));
        assertEquals("", other.number);
    }
}
