package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rates are shown per minute in cents and sent per call in thousandths through multiply2. */
public class DecimalUtilTest {

    @Test
    public void multiplyIsExactWherePlainDoublesAreNot() {
        assertEquals(28, (int) (0.29 * 100.0));
        assertEquals(29, DecimalUtil.multiply2(0.29, 100.0).intValue());
        assertEquals(Double.valueOf(29.0), DecimalUtil.multiply2(0.029, 1000.0));
    }
}
