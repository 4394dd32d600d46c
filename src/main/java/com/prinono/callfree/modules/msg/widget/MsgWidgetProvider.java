package com.prinono.callfree.modules.msg.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.Logger2;
import com.textfun.text.free.call.R;

/**
 * Home screen widget of the messages: the number of unread texts; a tap opens the app.
 */
public class MsgWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "MsgWidgetProvider";

    /** Redraws every placed widget from the current store. */
    public static void notifyDatasetChanged(Context context) {
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager == null) {
            return;
        }
        int[] ids;
        try {
            ids = manager.getAppWidgetIds(new ComponentName(app, MsgWidgetProvider.class));
        } catch (RuntimeException e) {
            return;
        }
        if (ids != null && ids.length > 0) {
            update(app, manager, ids);
        }
    }

    public static void refreshWidget(Context context) {
        notifyDatasetChanged(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids) {
        int unread = countUnread(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.msg_widget);
        views.setTextViewText(R.id.msg_widget_count, String.valueOf(unread));
        views.setTextViewText(R.id.msg_widget_label,
                context.getResources().getQuantityString(R.plurals.msg_widget_unread, unread, unread));
        Intent open = new Intent(context, InitialActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, open,
                CallUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.msg_widget_root, pi);
        for (int id : ids) {
            manager.updateAppWidget(id, views);
        }
    }

    private static int countUnread(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SmsContract.INBOX_URI, new String[]{SmsContract._ID},
                    SmsContract.READ + "=?", new String[]{"0"}, null);
            return c == null ? 0 : c.getCount();
        } catch (RuntimeException e) {
            Logger2.logDebug(TAG, "countUnread: " + e.getMessage());
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
