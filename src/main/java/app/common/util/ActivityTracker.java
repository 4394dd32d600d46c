/*
 * Keeps a process-wide view of activities by receiving the Application lifecycle callbacks once
 * register has been called on the single instance. Creation and destruction add activities to
 * ActivityStack and remove them from it. Resume and pause move the resumedActivity reference that
 * getResumedActivity reads. The flag and the reference are read and written under the instance
 * lock.
 */
package app.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.util.ActivityStack;

/**
 * Follows the app's activities through their lifecycle: keeps {@link ActivityStack} (which the
 * crash handler finishes) holding every live activity, and knows the activity on top.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private boolean registered;
    private Activity resumedActivity;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /** Starts tracking; later calls do nothing. */
    public synchronized void register(Application application) {
        // Registering twice would deliver every callback twice and add each activity to
        // ActivityStack twice.
        if (registered) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The activity in the foreground, or null. */
    public synchronized Activity getResumedActivity() {
        return resumedActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityStack.getInstance().add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // The reference is cleared only when the pausing activity is the one recorded, so a late
        // pause of an older activity cannot erase a newer resumed one.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        ActivityStack.getInstance().remove(activity);
        // Dropping the reference here means a destroyed activity is never returned as the resumed
        // one.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }
}
