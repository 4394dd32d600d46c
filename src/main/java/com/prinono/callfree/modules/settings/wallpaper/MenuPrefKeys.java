/*
 * Static lookup table from two conversation menu entry names to preference keys, filled once when
 * the class loads.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import java.util.HashMap;
import java.util.Map;

public class MenuPrefKeys {

    public static final Map<String,String> prefKeyMap = new HashMap<>();

    static {
        prefKeyMap.clear();
        prefKeyMap.put("conversation_menu_search","pref_search_red");
        prefKeyMap.put("conversation_menu_locker","PREF_MENU_LOCKER_RED");
    }
}
