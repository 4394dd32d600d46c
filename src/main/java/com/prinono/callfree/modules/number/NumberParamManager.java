/*
 * Converts a NumberParameter into a search-parameter map whose keys come from string resources.
 * Only non-empty text fields are included, but all seven boolean flags always are. resetParameter
 * restores the defaults buildParam later reads: empty text fields, beta off, and the three
 * exclusion flags plus SMS, MMS and voice on. A separate helper picks the query separator for a
 * URL being built.
 */
package com.prinono.callfree.modules.number;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.prinono.callfree.modules.entity.NumberParameter;
import com.textfun.text.free.call.R;

import java.util.HashMap;
import java.util.Map;

public class NumberParamManager {

    private static final char EQUAL = '=';
    private static final char AND = '&';
    private static final char MARK = '?';


    /**
     * Appends '?' only when the builder holds exactly the bare search URL; anything longer, such
     * as that URL followed by "?type=x", gets '&'.
     */
    private static void addAndSymbol(StringBuilder mappingUrl) {
        if (mappingUrl.toString().equals("https://numbers.example/tw_search_num.php")) {
            mappingUrl.append(MARK);
        } else {
            mappingUrl.append(AND);
        }
    }

    private static String getString(Resources res, int id) {
        return res.getString(id);
    }

    /**
     * Returns a raw Map whose values are Strings or autoboxed Booleans. TextUtils.isEmpty treats
     * null and "" alike, so both leave out a text field. Example: type "local" with every other
     * text field empty gives 8 entries, the type plus the seven flags, provided the resource keys
     * differ.
     */
    public static Map buildParam(Context context, NumberParameter numberParamter) {
        Resources res = context.getResources();
        Map map = new HashMap();

        if (!TextUtils.isEmpty(numberParamter.getType())) {
            map.put(getString(res, R.string.type), numberParamter.getType());
        }

        if (!TextUtils.isEmpty(numberParamter.getAreaCode())) {
            map.put(getString(res, R.string.area_code), numberParamter.getAreaCode());
        }

        if (!TextUtils.isEmpty(numberParamter.getCountry())) {
            map.put(getString(res, R.string.country), numberParamter.getCountry());
        }

        if (!TextUtils.isEmpty(numberParamter.getContains())) {
            map.put(getString(res, R.string.contains), numberParamter.getContains());
        }

        if (!TextUtils.isEmpty(numberParamter.getDistance())) {
            map.put(getString(res, R.string.distance), numberParamter.getDistance());
        }

        if (!TextUtils.isEmpty(numberParamter.getInLata())) {
            map.put(getString(res, R.string.inlata), numberParamter.getInLata());
        }

        if (!TextUtils.isEmpty(numberParamter.getInPostalCode())) {
            map.put(getString(res, R.string.inpostalcode), numberParamter.getInPostalCode());
        }

        if (!TextUtils.isEmpty(numberParamter.getInRateCenter())) {
            map.put(getString(res, R.string.inratecenter), numberParamter.getInRateCenter());
        }

        if (!TextUtils.isEmpty(numberParamter.getInRegion())) {
            map.put(getString(res, R.string.inregion), numberParamter.getInRegion());
        }

        if (!TextUtils.isEmpty(numberParamter.getNearLatLong())) {
            map.put(getString(res, R.string.nearlatlong), numberParamter.getNearLatLong());
        }

        if (!TextUtils.isEmpty(numberParamter.getNearNumber())) {
            map.put(getString(res, R.string.nearnumber), numberParamter.getNearNumber());
        }
        // The flags are added unconditionally, so even a fully reset parameter yields seven
        // entries.
        map.put(getString(res, R.string.beta), numberParamter.isBeta());
        map.put(getString(res, R.string.excludealladdressrequired), numberParamter.isExcludeAllAddressRequired());
        map.put(getString(res, R.string.excludeforeignaddressrequired), numberParamter.isExcludeForeignAddressRequired());
        map.put(getString(res, R.string.excludelocaladdressrequired), numberParamter.isExcludeLocalAddressRequired());
        map.put(getString(res, R.string.mmsenabled), numberParamter.isMmsEnabled());
        map.put(getString(res, R.string.smsenabled), numberParamter.isSmsEnabled());
        map.put(getString(res, R.string.voiceenabled), numberParamter.isVoiceEnabled());
        return map;
    }

    /**
     * After this call buildParam adds no text fields, since every string is set to "".
     */
    public static void resetParameter(NumberParameter numParam) {
        numParam.setAreaCode("");
        numParam.setCountry("");
        numParam.setBeta(false);
        numParam.setContains("");
        numParam.setDistance("");
        numParam.setExcludeAllAddressRequired(true);
        numParam.setExcludeForeignAddressRequired(true);
        numParam.setExcludeLocalAddressRequired(true);
        numParam.setInLata("");
        numParam.setInPostalCode("");
        numParam.setInRateCenter("");
        numParam.setInRegion("");
        numParam.setMmsEnabled(true);
        numParam.setNearLatLong("");
        numParam.setNearNumber("");
        numParam.setSmsEnabled(true);
        numParam.setVoiceEnabled(true);
        numParam.setType("");
    }
}
