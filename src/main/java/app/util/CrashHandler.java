/*
 * Process-wide handler for uncaught exceptions that logs the crash, schedules the app to relaunch
 * at its initial activity, then ends the process. install must run first: it stores the context
 * used to build the restart intent and registers this instance as the default handler for all
 * threads.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.util.CallUtils;

/**
 * 异常处理类
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    private static CrashHandler instance;

    static {
        Environment.getExternalStorageDirectory().toString();
        instance = new CrashHandler();
    }

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        return instance;
    }

    private void restartApp(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        // These flags start the activity in a fresh task with any existing activities cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent restartIntent = PendingIntent.getActivity(
                CallFreeApplication.getInstance().getBaseContext(), 0, intent, CallUtils.addAllowUnsafeFlag(0));
        AlarmManager mgr = (AlarmManager) CallFreeApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // Fires one second from now on wall-clock time. It is scheduled before the process exits,
        // so the relaunch does not depend on this process staying alive.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

    }

    public void install(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        Log.e("CrashHandler", "Uncaught exception in thread " + thread.getName(), throwable);
        restartApp(context);
        try {
            // Sleeps for the same one second as the alarm delay before shutting down; an interrupt
            // only cuts the wait short.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ActivityStack.getInstance().finishAllAndExit();

    }
}
