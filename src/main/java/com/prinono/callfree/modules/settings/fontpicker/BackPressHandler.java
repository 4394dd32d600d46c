/*
 * Lets a fragment report whether it consumed a back press itself.
 */
package com.prinono.callfree.modules.settings.fontpicker;

public interface BackPressHandler {
    public boolean onBackPressed();
}
