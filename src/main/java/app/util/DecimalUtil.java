/*
 * Multiplies two Doubles through BigDecimals built from their decimal strings, so 0.1 times 3.0
 * gives 0.3 rather than 0.30000000000000004.
 */
package app.util;

import java.math.BigDecimal;

public class DecimalUtil {

    // 乘法
    public static  Double multiply2(Double a,Double b){
        BigDecimal a1 = new BigDecimal(a.toString());
        BigDecimal b1 = new BigDecimal(b.toString());
        return (a1.multiply(b1)).doubleValue();
    }

}
