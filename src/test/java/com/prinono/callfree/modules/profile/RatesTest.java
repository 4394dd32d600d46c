/*
 * Drives the SMS rates screen under Robolectric through two parts: the country list filled from
 * the common country table, and the query box, whose typed number is looked up when the query
 * button is clicked. Both tests build the activity fresh and read results back through view ids,
 * with query doing the typing and the clicking.
 */
package com.prinono.callfree.modules.profile;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinono.callfree.modules.settings.SMSRatesActivity;
import com.textfun.text.free.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * No row of the Profile tab opens the rates screen (ProfileFragment's first group holds the
 * ids 21, 2, 13; the rates row is id 3), so it is started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    /**
     * Assumes the id names a TextView under root: another view type fails with a
     * ClassCastException, and a missing id with a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void query(Activity rates, String number) {
        ((EditText) rates.findViewById(R.id.sms_rates_input_number)).setText(number);
        // The number is set before the click, so the click reads the number just typed.
        rates.findViewById(R.id.sms_rate_query).performClick();
    }

    /** The common countries' rates from the local tables, and the rates of a number typed. */
    @Test
    public void ratesOfCommonCountriesAndOfATypedNumber() throws Exception {
        Activity rates = Robolectric.buildActivity(SMSRatesActivity.class).setup().visible().get();
        ListView countries = rates.findViewById(R.id.query_sample_list);
        assertEquals(rates.getResources().getStringArray(R.array.common_country_code).length, countries.getCount());
        // The rates arrive after the list is built, so the test waits until the first row shows
        // its voice rate before it reads any other row.
        ProfileTab.waitFor("rates loaded", () -> "1.00¢/min".equals(text(countries.getChildAt(0), R.id.query_out_voice_value)));
        // Row 2 is built through the adapter with no recycled view, so it need not be laid out on
        // screen to be checked.
        View uk = countries.getAdapter().getView(2, null, countries);
        assertEquals("United Kingdom", text(uk, R.id.sample_title_country));
        assertEquals("2.00¢/min", text(uk, R.id.query_out_voice_value));
        assertEquals("4.00¢/text", text(uk, R.id.query_out_msg_value));
        assertEquals(rates.getString(R.string.signal_free), text(uk, R.id.query_in_msg_value));

        query(rates, "+52 55 1234 5678");
        // The lookup runs over the whole window, so the first view with each id found there is the
        // one checked.
        assertEquals("Country: Mexico", text(rates.getWindow().getDecorView(), R.id.search_result_country));
        assertEquals("3.00¢/min", text(rates.getWindow().getDecorView(), R.id.query_out_voice_value));
        ListView operators = rates.findViewById(R.id.operator_list);
        assertEquals(1, operators.getCount());
        assertEquals("5.00¢/text", text(operators.getAdapter().getView(0, null, operators), R.id.msg_out_price));
    }

    /** A number no table knows is said to be unsupported; an empty one is refused. */
    @Test
    public void unknownAndEmptyNumbers() {
        Activity rates = Robolectric.buildActivity(SMSRatesActivity.class).setup().visible().get();
        query(rates, "+999 123");
        assertEquals(rates.getString(R.string.rate_unsupported), text(rates.getWindow().getDecorView(), R.id.search_result_country));
        assertEquals("--", text(rates.getWindow().getDecorView(), R.id.query_out_voice_value));
        assertEquals(0, ((ListView) rates.findViewById(R.id.operator_list)).getCount());
        // An empty number gives no on-screen result, only a toast, which is read as the latest one
        // shown.
        query(rates, "");
        assertEquals(rates.getString(R.string.invalid_query_number), ShadowToast.getTextOfLatestToast());
    }
}
