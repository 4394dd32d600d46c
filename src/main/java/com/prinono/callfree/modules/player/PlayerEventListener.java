/*
 * Callback for player-range codes (1002–1999) that the dispatcher routes.
 */
package com.prinono.callfree.modules.player;

import android.os.Message;

public interface PlayerEventListener {
	public void handlePlayerEvent2(Message msg);
}
