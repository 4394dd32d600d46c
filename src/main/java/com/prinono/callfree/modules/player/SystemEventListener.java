/*
 * Callback for system-range codes (1–999) that the dispatcher routes.
 */
package com.prinono.callfree.modules.player;

import android.os.Message;

public interface SystemEventListener {
	public void handleSystemEvent2(Message msg);
}
