/*
 * Process-wide list of live activities, kept in step with creation and destruction, used to finish
 * every activity and end the process.
 */
package app.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

    private static ActivityStack instance = new ActivityStack();

    private List<Activity> activities;

    private ActivityStack(){
        activities = new LinkedList<>();
    }

    public static ActivityStack getInstance(){
        return instance;
    }

    /** Called by app.common.util.ActivityTracker when an activity is created. */
    public synchronized void add(Activity activity) {
        activities.add(activity);
    }

    /** Called by app.common.util.ActivityTracker when an activity is destroyed. */
    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllAndExit(){

        // Iterates over a copy, so remove calls made while activities finish cannot change the
        // list being walked.
        for (Activity activity : new LinkedList<>(activities)) {
            activity.finish();
        }

        // Ends the process right after requesting every finish.
        System.exit(0);

    }
}
