/*
 * Callback for media-range codes (4002–4999) that the dispatcher routes.
 */
package com.prinono.callfree.modules.player;

import android.os.Message;

public interface MediaEventListener {
	public void handleMediaEvent(Message msg);
}
