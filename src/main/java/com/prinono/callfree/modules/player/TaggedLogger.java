/*
 * Hands out one logger per tag, cached in a synchronized Hashtable. Each line is written to the
 * Android log under one fixed tag, with the thread name and the logger's own tag in the message.
 * Debug, info and verbose output depend on the enabled flag, while both error methods always log.
 */
package com.prinono.callfree.modules.player;

import android.util.Log;

import java.util.Hashtable;

public class TaggedLogger {
	private static Hashtable<String, TaggedLogger> loggers = new Hashtable<String, TaggedLogger>();

	private String tag = null;

	private static boolean enabled = true;

	private final static String TAG = "CRA";

	private TaggedLogger(String tag) {
		super();
		this.tag = tag;
	}

	public static TaggedLogger getLogger(String tag) {
		if (loggers.get(tag) == null) {
			loggers.put(tag, new TaggedLogger(tag));
		}
		return loggers.get(tag);
	}

	public void debug(String msg) {
		if (enabled)
			Log.d(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + tag + ":] " + msg);
	}

	public void error(String msg) {
		Log.e(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + tag + ":] " + msg);
	}
	
	/**
	 * Adds the full stack trace of t on a new line after the message.
	 */
	public void errorWithStack(String msg, Throwable t) {
		Log.e(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + tag + ":] " + msg + "\n"
				+ Log.getStackTraceString(t));
	}

	public void info(String msg) {
		if (enabled)
			Log.i(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + tag + ":] " + msg);
	}

	public void verbose(String msg) {
		if (enabled)
			Log.v(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + tag + ":] " + msg);
	}
}
