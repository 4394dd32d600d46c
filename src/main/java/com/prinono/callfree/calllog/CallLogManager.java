/*
 * Reads and writes rows of a call-log table served by the app's local content provider, and turns
 * incoming message maps into intents for the SMS receiver service. Insert and update both
 * translate a string map into ContentValues, and some map keys differ from the column names. The
 * two lookups query with CALL_LOG_COLUMNS and rebuild a CallLogItem by column position.
 * handleInSms and handleNotifySms rewrite the type fields of a message map and pass it through
 * dispatchSmsIntent to startSmsReceiverService. getInstance keeps one lazily created instance in a
 * static field.
 */
package com.prinono.callfree.calllog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.data.CallLogItem;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.dao.providers.local.LocalDbProvider;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverManager;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverService;
import com.prinono.callfree.modules.msg.transaction.send.ErrorInfo;

import java.util.Map;

import app.util.AnalyticsTracker;

public class CallLogManager {

  public static final String _ID = "_id";
  public static final String NUMBER = "number",
      OUT_NUMBER = "out",
      TYPE = "type",
      DATE = "date",
      DATESTART = "date_start",
      DURATION = "duration",
      LOOKUP_URI = "lookup_uri",
      NAME = "name",
      RESERVE1 = "reserve1",
      RESERVE2 = "reserve2",
      RESERVE3 = "reserve3";
  public static final Uri CALL_LOG_URI =
      Uri.withAppendedPath(LocalDbProvider.BASE_URI, "calllog");

  /**
   * Order matters: cursorToCallLog reads columns by index 0 to 11 in exactly this order, so
   * reordering or inserting a column here needs the same change there.
   */
  public static final String[] CALL_LOG_COLUMNS = new String[] {
      _ID, NUMBER, OUT_NUMBER, TYPE, DATE, DATESTART, DURATION,
      LOOKUP_URI, NAME, RESERVE1, RESERVE2, RESERVE3};

  /**
   * Only reserve1 is fetched, because isDuplicateMissedCall compares nothing else.
   */
  private static final String[] DUPLICATE_CHECK_COLUMNS = new String[] {
          RESERVE1
  };
  static CallLogManager instance = null;
  private CallLogManager(Context context) {
  }


  public String getEmptyString(int id) {
    return "";
  }

  /**
   * A null or empty map returns null; otherwise the provider's insert result is returned. Only
   * keys present in the map are copied. Four map keys differ from their columns: out_number goes
   * to out, data to date, data_start to date_start and lookup to lookup_uri. The other keys match
   * their column names.
   */
  public static Uri insertCallLogFromMap(Context context, Map<String, String> map) {

    if (map == null || !(map.size() > 0)) {
      return null;
    }

    ContentValues values = new ContentValues();
    String value = map.get(TYPE);
    if (value != null) {
      // Non-numeric type, data, data_start or duration values throw NumberFormatException out of
      // this method before anything is inserted.
      values.put(CallLogManager.TYPE, Integer.parseInt(value));
    }

    value = map.get(NUMBER);
    if (value != null) {
      values.put(CallLogManager.NUMBER, value);
    }

    value = map.get("out_number");
    if (value != null) {
      values.put(CallLogManager.OUT_NUMBER, value);
    }

    value = map.get("data");
    if (value != null) {
      values.put(CallLogManager.DATE, Long.valueOf(value));
    }
    value = map.get("data_start");
    if (value != null) {
      values.put(CallLogManager.DATESTART, Long.valueOf(value));
    }
    value = map.get(DURATION);
    if (value != null) {
      values.put(CallLogManager.DURATION, Long.valueOf(value));
    }

    value = map.get("lookup");
    if (value != null) {
      values.put(CallLogManager.LOOKUP_URI, value);
    }

    value = map.get(NAME);
    if (value != null) {
      values.put(CallLogManager.NAME, value);
    }

    value = map.get(RESERVE1);
    if (value != null) {
      values.put(CallLogManager.RESERVE1, value);
    }

    value = map.get(RESERVE2);
    if (value != null) {
      values.put(CallLogManager.RESERVE2, value);
    }

    value = map.get(RESERVE3);
    if (value != null) {
      values.put(CallLogManager.RESERVE3, value);
    }

    return context.getContentResolver()
        .insert(CallLogManager.CALL_LOG_URI, values);
  }
  /**
   * Copies only these seven keys into extras, under the same names and with the spelling toNUm as
   * written; every other map entry is dropped.
   */
  private static void dispatchSmsIntent(Context context, Map<String, String> map) {
    Intent all = new Intent();
    String value = map.get("fromNum");
    if (value != null) {
      all.putExtra("fromNum", value);
    }
    value = map.get("body");
    if (value != null) {
      all.putExtra("body", value);
    }
    value = map.get("toNUm");
    if (value != null) {
      all.putExtra("toNUm", value);
    }
    value = map.get("time");
    if (value != null) {
      all.putExtra("time", value);
    }
    value = map.get("msg_sms_type");
    if (value != null) {
      all.putExtra("msg_sms_type", value);
    }
    value = map.get("msg_sms_sub_type");
    if (value != null) {
      all.putExtra("msg_sms_sub_type", value);
    }
    value = map.get("msg_id");
    if (value != null) {
      all.putExtra("msg_id", value);
    }
    Log.e(">>> LocalDbManager",
        "addDataToSysDB@196 --> ");
    startSmsReceiverService(context, all);
  }

  public static void startSmsReceiverService(Context context, Intent intent) {
    // Starts from an intent that already carries SMS_DELIVER_ACTION. fillIn merges in the extras
    // of the given intent, and because the action is already set it stays SMS_DELIVER_ACTION.
    // setClass then makes the intent explicit for SmsReceiverService.
    Intent serviceIntent =
        new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    serviceIntent.fillIn(intent, Intent.FILL_IN_SOURCE_BOUNDS);
    serviceIntent.setClass(context, SmsReceiverService.class);
    SmsReceiverManager.startService(context, serviceIntent, "");
  }

  public void onMsgEvent(ErrorInfo msg) {

  }

  /**
   * Logs the error code of a failed send (the codes of ErrorInfo).
   */
  public void recordError(int errorCode) {
    Log.w("CallLogManager", "message send error: " + errorCode);
  }


  /**
   * The map must be non-null and mutable, because it is edited in place. Example: msg_type in_sms
   * becomes msg_sms_type 0 and in_im becomes 1, and msg_type is removed before dispatch. An empty
   * or any other msg_type sends nothing.
   */
  public static void handleInSms(Context context, Map<String, String> map) {

    String key = map.get("msg_type");
    if (!TextUtils.isEmpty(key)) {
      if (key.equals("in_sms")) {
        map.put("msg_sms_type", String.valueOf(0));
        map.remove("msg_type");
        dispatchSmsIntent(context, map);
      } else if (key.equals("in_im")) {
        map.put("msg_sms_type", String.valueOf(1));
        map.remove("msg_type");
        dispatchSmsIntent(context, map);
      }
    }
  }

  /**
   * Any non-empty msg_type is dispatched. Recognised notify_ values also set msg_sms_sub_type, for
   * example notify_week_fee gives 206; unrecognised values go out with no sub type. In each
   * dispatched case fromNum is replaced by the conv_noti_name string and msg_sms_type is set to 2.
   */
  public static void handleNotifySms(Context context, Map<String, String> map) {

    String key = map.get("msg_type");
    if (!TextUtils.isEmpty(key)) {
      if (key.equals("notify_got_credit")) {
        map.put("msg_sms_sub_type", String.valueOf(203));
      } else if (key.equals("notify_week_fee")) {
        map.put("msg_sms_sub_type", String.valueOf(206));
      } else if (key.equals("notify_recycle_num")) {
        map.put("msg_sms_sub_type",
            String.valueOf(207));
      } else if (key.equals("notify_purchase_credit")) {
        map.put("msg_sms_sub_type",
            String.valueOf(204));
      } else if (key.equals("notify_operation")) {
        map.put("msg_sms_sub_type",
            String.valueOf(208));
      }
      map.remove("msg_type");
      map.put("fromNum",
          context.getResources().getString(com.textfun.text.free.call.R.string.conv_noti_name));
      map.put("msg_sms_type", String.valueOf(2));
      dispatchSmsIntent(context, map);
    }
  }

  /**
   * A negative id or no matching row returns null. When several rows match, moveToLast converts
   * the last one. The finally block closes the cursor even if the query or the conversion throws.
   */
  public static CallLogItem getCallLogById(Context context, long id) {
    StringBuilder selection = new StringBuilder();
    Cursor cursor = null;
    CallLogItem item = null;

    if (id >= 0) {
      selection.append(_ID + "='" + id + "'");
      ContentResolver resolver = context.getContentResolver();

      try {
        String[] columns = CALL_LOG_COLUMNS;

        String selections = selection.toString();
        cursor = resolver.query(CALL_LOG_URI, columns, selections, null, null);
        if (cursor != null && cursor.getCount() > 0) {
          cursor.moveToLast();
          item = cursorToCallLog(cursor);
        }
      } finally {
        if (cursor != null) cursor.close();
      }
    }
    return item;
  }

  /**
   * The number is bound as a selection argument. Several rows may share a number, and the last row
   * in the returned order is converted. A null number returns null without querying.
   */
  public static CallLogItem getCallLogByNumber(Context context, String number2) {
    StringBuilder selection = new StringBuilder();
    Cursor cursor = null;
    CallLogItem item = null;

    if (number2 != null) {
      selection.append(NUMBER + "=?");
      ContentResolver resolver = context.getContentResolver();

      try {
        String[] columns = CALL_LOG_COLUMNS;

        String selections = selection.toString();
        cursor = resolver.query(CALL_LOG_URI, columns, selections, new String[] {number2}, null);
        if (cursor != null && cursor.getCount() > 0) {
          cursor.moveToLast();
          item = cursorToCallLog(cursor);
        }
      } finally {
        if (cursor != null) cursor.close();
      }
    }
    return item;
  }

  /**
   * Created on first call; the constructor receives the application context but stores nothing
   * from it.
   */
  public static CallLogManager getInstance() {
    if (null == instance) {
      Context context = CallFreeApplication.getInstance().getApplicationContext();
      instance = new CallLogManager(context);
    }
    return instance;
  }


  /**
   * Returns true at the first row whose reserve1 equals lookupUri, and logs a
   * misscall_duplicate_log analytics event at that point. The finally block also closes the cursor
   * on that early return. A null cursor or no matching row gives false.
   * ContactsDbHelper.insertCallLog stores its linkNum in reserve1.
   */
  public static boolean isDuplicateMissedCall(String lookupUri) {
    ContentResolver contentResolver = CallFreeApplication.getInstance().getContentResolver();

    String dups = lookupUri;
    final String[] selectionArgs = {dups};

    Cursor cursor = SmsProviderHelper.query(CallFreeApplication.getInstance(), contentResolver,
        CALL_LOG_URI, DUPLICATE_CHECK_COLUMNS,
        RESERVE1 + " = ?",
        selectionArgs, null);
    try {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          String olDups = cursor.getString(cursor.getColumnIndexOrThrow(RESERVE1));
          if(olDups.equals(dups)) {
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                "misscall_duplicate_log");
            return true;
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return false;
  }


  /**
   * Reads cells by position, so the cursor must come from a query with CALL_LOG_COLUMNS in its
   * declared order and must already sit on a row.
   */
  private static CallLogItem cursorToCallLog(Cursor cursor) {
    CallLogItem item = new CallLogItem();

    long id = cursor.getLong(0);
    String number = cursor.getString(1);
    String outNumber = cursor.getString(2);
    int type = cursor.getInt(3);
    long date = cursor.getLong(4);
    long dateStart = cursor.getLong(5);
    long duration = cursor.getLong(6);
    String lookup = cursor.getString(7);
    String name = cursor.getString(8);
    String reserve1 = cursor.getString(9);
    String reserve2 = cursor.getString(10);
    String reserve3 = cursor.getString(11);

    item.setId(id);
    item.setNumber(number);
    item.setOutNumber(outNumber);
    item.setType(type);
    item.setDate(date);
    item.setDateStart(dateStart);
    item.setDuration(duration);
    item.setLookup(lookup);
    item.setName(name);
    item.setReserve1(reserve1);
    item.setReserve2(reserve2);
    item.setReserve3(reserve3);
    return item;
  }

  /**
   * Builds ContentValues with the same key translation as insertCallLogFromMap and updates the row
   * whose _id equals id. It returns false only for a null or empty map. Otherwise it returns true
   * even when no row matched, since the update count is not checked. Number parsing can throw
   * NumberFormatException, as on insert.
   */
  public static boolean updateCallLog(Context context, Map<String, String> map, long id) {

    if (map == null || !(map.size() > 0)) {
      return false;
    }

    ContentValues values = new ContentValues();
    String value = map.get(TYPE);
    if (value != null) {
      values.put(CallLogManager.TYPE, Integer.parseInt(value));
    }

    value = map.get(NUMBER);
    if (value != null) {
      values.put(CallLogManager.NUMBER, value);
    }

    value = map.get("out_number");
    if (value != null) {
      values.put(CallLogManager.OUT_NUMBER, value);
    }

    value = map.get("data");
    if (value != null) {
      values.put(CallLogManager.DATE, Long.valueOf(value));
    }
    value = map.get("data_start");
    if (value != null) {
      values.put(CallLogManager.DATESTART, Long.valueOf(value));
    }
    value = map.get(DURATION);
    if (value != null) {
      values.put(CallLogManager.DURATION, Long.valueOf(value));
    }

    value = map.get("lookup");
    if (value != null) {
      values.put(CallLogManager.LOOKUP_URI, value);
    }

    value = map.get(NAME);
    if (value != null) {
      values.put(CallLogManager.NAME, value);
    }

    value = map.get(RESERVE1);
    if (value != null) {
      values.put(CallLogManager.RESERVE1, value);
    }

    value = map.get(RESERVE2);
    if (value != null) {
      values.put(CallLogManager.RESERVE2, value);
    }

    value = map.get(RESERVE3);
    if (value != null) {
      values.put(CallLogManager.RESERVE3, value);
    }

    context.getContentResolver()
        .update(CallLogManager.CALL_LOG_URI, values, CallLogManager._ID + "=?", new String[]{String.valueOf(id)});

    return true;

  }

}
