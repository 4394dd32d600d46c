/*
 * Polls for overlay permission every 500 ms, starting 500 ms after the service is launched. When
 * the permission is found, it posts an OnReturnAppEvent on EventBus and cancels its timer. The
 * static running flag is shared with callers: start sets it true before launching the service, and
 * stop sets it false so the next tick cancels the timer. The polling runs on the Timer's own
 * thread, so it continues after onHandleIntent returns.
 */
package com.prinono.callfree.modules.overlay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.prinono.callfree.modules.event.OnReturnAppEvent;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.ServiceStarter;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class ReturnService extends IntentService {
  /**
   * Created once per service instance; once cancelled, it accepts no new tasks.
   */
  private final Timer timer;
  static volatile boolean running = true;
  TimerTask task;

  public ReturnService() {
    super("ReturnService");
    timer = new Timer();
  }

  public static void start(Context context) {
    // Resetting the flag first means an earlier stop call does not end the new polling at once.
    running = true;
    ServiceStarter.startServiceSafely(context, new Intent(context,
            ReturnService.class), "ReturnService-43");
  }

  public static void stop() {
    running = false;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      try {
        task = new TimerTask() {
          @Override
          public void run() {
            // The permission is checked before the flag, so a grant seen in the same tick as a
            // stop still posts the event.
            if (PermissionUtils.isOverlayAllowed(ReturnService.this)) {
              running = false;
              EventBus.getDefault().post(new OnReturnAppEvent());
            }
            if (!running) {
              timer.cancel();
            }
          }
        };
        timer.schedule(task, 500, 500);
      } catch (Exception e) {
        // do nothing
      }
    }
  }
}
