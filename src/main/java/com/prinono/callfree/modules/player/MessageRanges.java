/*
 * Sorts a message's what code into bands: system 1–999, player 1002–1999, service 2002–2999,
 * record 3002–3999, media 4002–4999. Edge codes such as 1000, 1001 and 2000 match none.
 */
package com.prinono.callfree.modules.player;

import android.os.Message;

public class MessageRanges {

	public static boolean isServiceEvent(Message msg) {
		return msg.what > 2001 && msg.what < 3000 ? true : false;
	}

	public static boolean isRecordEvent(Message msg) {
		return msg.what > 3001 && msg.what < 4000 ? true : false;
	}

	public static boolean isPlayerEvent(Message msg) {
		return msg.what > 1001 && msg.what < 2000 ? true : false;
	}

	public static boolean isSystemEvent(Message msg) {
		return msg.what > 0 && msg.what < 1000 ? true : false;
	}

	public static boolean isMediaEvent(Message msg) {
		return msg.what > 4001 && msg.what < 5000 ? true : false;
	}
}
