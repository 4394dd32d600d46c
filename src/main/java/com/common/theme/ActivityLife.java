/*
 * Declares seven hooks named after activity lifecycle stages; only the configuration-change hook
 * takes an argument.
 */
package com.common.theme;

import android.content.res.Configuration;

public interface ActivityLife {

	public void doStart();

	public void doResume();

	public void doPause();

	public void doStop();

	public void doCreate();

	public void doDestroy();

	public void doConfigurationChanged(Configuration newConfig);
}
