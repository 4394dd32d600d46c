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

    public void finishAllAndExit(){

        for (Activity activity : activities) {
            activity.finish();
        }

        System.exit(0);

    }
}
