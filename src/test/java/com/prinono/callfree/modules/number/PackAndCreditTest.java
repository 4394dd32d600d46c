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
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** J21 minute and text packs (IapActivity); J22 a number bought or renewed with credit (PickNumberActivity). */
@RunWith(RobolectricTestRunner.class)
public class PackAndCreditTest {

    @Before
    public void setUp() {
        Shop.begin();
    }

    @After
    public void tearDown() {
        Shop.end();
    }

    @Test
    public void buyAPack() throws Exception {
        BackendServer.User user = Shop.holder("4155550201", "13105550201", 0);
        IapActivity packs = open(IapActivity.class, new Intent());
        TextView tip = packs.findViewById(R.id.tv_tip);
        assertEquals("You have 3 texts and 5 minutes left", tip.getText().toString());

        ShadowToast.reset();
        packs.onClickMinute(null);
        Shop.idle(500);
        assertEquals(packs.getString(R.string.sub_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(5, user.callRemaining);

        packs.onClickText(null);
        TestPurchases.makePurchase("textfun_400text", BillingClient.ProductType.INAPP);
        assertTrue(waitFor(() -> tip.getText().toString().equals("You have 403 texts and 5 minutes left")));
        assertEquals(403, user.smsRemaining);
        assertEquals("403", CommonUser.getCurrentUser().getTextCount());
    }

    @Test
    public void aPackNeedsAPlanStillRunning() throws Exception {
        BackendServer.User user = Shop.holder("4155550202", "13105550202", 0);
        user.dateExpired = System.currentTimeMillis() / 1000 - 60;
        IapActivity packs = open(IapActivity.class, new Intent());
        packs.onClickMinute(null);
        TestPurchases.makePurchase("textfun_400minutes", BillingClient.ProductType.INAPP);
        assertTrue(waitFor(() -> dialogText().contains(packs.getString(R.string.sub_expires))));
        assertEquals(5, user.callRemaining);
        assertEquals("5", CommonUser.getCurrentUser().getCallCount());
        Shop.tap(packs.getString(R.string.ok));
        assertEquals(NumberActivity.class.getName(), next(packs).getComponent().getClassName());
    }

    /** PickNumberActivity as the number-expiry notification opens it. */
    private static PickNumberActivity fromTheExpiryNotice() {
        Context app = RuntimeEnvironment.getApplication();
        TextFunUtils.checkExpiration(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = Shadows.shadowOf(manager).getAllNotifications().get(0);
        Intent[] intents = Shadows.shadowOf(notice.contentIntent).getSavedIntents();
        return open(PickNumberActivity.class, intents[intents.length - 1]);
    }

    @Test
    public void renewANumberWithCredit() throws Exception {
        BackendServer.User user = Shop.holder("4155550203", "13105550203", 3.0);
        long expiry = user.dateExpired;
        PickNumberActivity renew = fromTheExpiryNotice();
        assertEquals(renew.getString(R.string.renew), ((TextView) renew.findViewById(R.id.get_number)).getText().toString());

        renew.findViewById(R.id.get_number).performClick();   // 3 months, 2.50
        assertTrue(waitFor(() -> dialogText().contains(renew.getString(R.string.renew_success))));
        assertEquals(expiry + 90 * 86400L, user.dateExpired);
        assertEquals(0.5, user.credit, 1e-9);
        assertEquals(0.5, CommonUser.getCurrentUser().getDollars(), 1e-9);
    }

    @Test
    public void creditMustCoverTheNumber() throws Exception {
        BackendServer.User user = Shop.holder("4155550204", "13105550204", 1.5);
        PickNumberActivity renew = fromTheExpiryNotice();
        int before = served();
        ((ListView) renew.findViewById(R.id.number_type_listview)).performItemClick(null, 2, 0);   // 12 months, 8.00
        renew.findViewById(R.id.get_number).performClick();
        assertTrue(dialogText().contains(renew.getString(R.string.low_credit_tips, "#").split("#")[1]));
        Shop.idle(300);
        assertEquals(0, served("renew_num.php", before));

        // Buying: a number someone holds is refused; a free one takes the credit.
        TestApp.backend().account("14155550299", "1", "4155550299").number = "13105550110";
        ((ListView) renew.findViewById(R.id.number_type_listview)).performItemClick(null, 0, 0);   // 1 month, 1.00
        PickNumberActivity buyHeld = open(PickNumberActivity.class, new Intent().putExtra("tf_number", "13105550110"));
        ShadowToast.reset();
        buyHeld.findViewById(R.id.get_number).performClick();
        assertTrue(waitFor(() -> buyHeld.getString(R.string.buy_number_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1.5, user.credit, 1e-9);
        PickNumberActivity buy = open(PickNumberActivity.class, new Intent().putExtra("tf_number", "13105550111"));
        buy.findViewById(R.id.get_number).performClick();
        assertTrue(waitFor(() -> "13105550111".equals(user.number)));
        assertEquals(0.5, user.credit, 1e-9);
        assertTrue(waitFor(() -> dialogText().contains(buy.getString(R.string.buy_number_benifits))));
    }
}
