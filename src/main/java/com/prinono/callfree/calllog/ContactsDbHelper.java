/*
 * Helpers over two stores: the app's call-log table, reached through CallLogManager's map-based
 * insert and update, and the system contacts provider. Call-log writes build string maps using the
 * keys CallLogManager translates, and the two getLast helpers read the row with the highest _id.
 * The contact helpers first check write-contacts permission. A contact with at most one number is
 * edited in place; otherwise it is deleted and added again as a new raw contact with a name row
 * and one phone row per number.
 */
package com.prinono.callfree.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.toast.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsDbHelper {

  /**
   * callType must be a numeric string, because insertCallLogFromMap parses it as an int. Both date
   * fields take the current time from separate calls, so they can differ by a millisecond.
   * Duration starts at 0, and linkNum goes into reserve1, the column isDuplicateMissedCall matches
   * on.
   */
  public static void insertCallLog(Context context, String prevNum, String outNumber, String callType, String linkNum) {
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("type", callType);
    paramMap.put("number", prevNum);
    paramMap.put("out_number", outNumber);
    paramMap.put("data", String.valueOf(System.currentTimeMillis()));
    paramMap.put("data_start", String.valueOf(System.currentTimeMillis()));
    paramMap.put("duration", "0");
    paramMap.put("name", "");
    paramMap.put("lookup", "");
    paramMap.put("reserve1", linkNum);
    paramMap.put("reserve2", "RESERVE2");
    paramMap.put("reserve3", "RESERVE3");
    CallLogManager.insertCallLogFromMap(context, paramMap);
  }

  // Update callType
  public static void updateCallType(Context context, String callType, long callLogID) {
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put(CallLogManager.TYPE, callType);
    CallLogManager.updateCallLog(context, paramMap, callLogID);
  }

  // Update Duration
  public static void updateCallDuration(Context context, String callDuration, long callLogID) {
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put(CallLogManager.DURATION, callDuration);
    CallLogManager.updateCallLog(context, paramMap, callLogID);
  }

  public static void updateCallDataStart(Context context, String dateStart, long callLogID) {
    Map<String, String> paramMap = new HashMap<String, String>();
    // The key is data_start and not the DATESTART constant (date_start), because updateCallLog
    // reads the date_start column's value from the data_start key; the value must parse as a long.
    paramMap.put("data_start", dateStart);
    CallLogManager.updateCallLog(context, paramMap, callLogID);
  }

  public static long getLastCallId(Context context) {
    Uri CALL_LOG_URI = CallLogManager.CALL_LOG_URI;
    // With _id sorted descending, the first row is the one with the highest id; a null cursor or
    // an empty table leaves the result at 0.
    final String SORT_ORDER = CallLogManager._ID + " DESC";
    long _id = 0;
    Cursor cursor =
        context.getContentResolver()
            .query(CALL_LOG_URI, null, null, null, SORT_ORDER);
    if (cursor != null ) {
      if (cursor.moveToFirst()) {
        _id = cursor.getInt(cursor.getColumnIndex("_id"));
      }
      cursor.close();
    }

    return _id;
  }

  public static String getLastCallNumber(Context context) {
    Uri CALL_LOG_URI = CallLogManager.CALL_LOG_URI;
    // Same ordering as getLastCallId; the result stays null when there is no row.
    final String SORT_ORDER = CallLogManager._ID + " DESC";
    String number = null;

    Cursor cursor =
        context.getContentResolver()
            .query(CALL_LOG_URI, null, null, null, SORT_ORDER);
    if (cursor != null ) {
      if (cursor.moveToFirst()) {
        number = cursor.getString(cursor.getColumnIndex("number"));
      }
      cursor.close();
    }
    return number;
  }
  /**
   * True only when the cursor is open and positioned on a row, neither before the first nor after
   * the last.
   */
  public static boolean isCursorValid(Cursor cursor) {
    return cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast();
  }
  /**
   * A null context or missing permission returns -1. With zero or one number the contact is edited
   * in place and contactId is returned. With several numbers it is deleted and re-created, and the
   * new raw contact id from addContact is returned instead.
   */
  public static long updateContact(Context context, int contactId, ContentResolver resolver, ArrayList<String> multipleNums,
      String newName) {
      if(null == context || !PermissionUtils.hasWriteContactsPermission(context)) {
          return -1;
      }
    if (multipleNums.size() <= 1) {

      ContentValues values = new ContentValues();
      values.put(StructuredName.DISPLAY_NAME, newName);
      values.put(StructuredName.GIVEN_NAME, "");
      values.put(StructuredName.FAMILY_NAME, "");
      values.put(StructuredName.MIDDLE_NAME, "");
      String where = "contact_id=? AND mimetype=? ";
      String[] params = new String[] { String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE };
      // Sets the display name on every name data row of the contact and blanks the given, family
      // and middle names. This count is overwritten by the phone update below, so only the phone
      // step decides the result.
      int affected = resolver.update(ContactsContract.Data.CONTENT_URI, values, where, params);

      values.clear();
      // Every phone row of the contact gets the first number, or an empty string for an empty
      // list. If the contact has no phone row, nothing is updated and the method returns -1.
      values.put(Phone.NUMBER, multipleNums.size() > 0 ? multipleNums.get(0) : "");
      where = "contact_id=? AND mimetype=?";
      params = new String[] { String.valueOf(contactId), Phone.CONTENT_ITEM_TYPE };
      affected = resolver.update(ContactsContract.Data.CONTENT_URI, values, where, params);
      return affected > 0 ? contactId : -1;
    } else if (multipleNums.size() > 1) {
      // Several numbers: the contact is deleted and added again
      int deleteCount = deleteContact(context, contactId, resolver);
      android.util.Log.d("DatabaseUtil", "deleteContact:" + deleteCount);
      return addContact(context, resolver, multipleNums, newName);
    }
    return -1;
  }
  /**
   * Duplicate numbers are dropped and first-seen order is kept, so 123, 456, 123 gives 123, 456; a
   * null cursor gives an empty list.
   */
  public static ArrayList<String> getContactPhones(int contactId, ContentResolver resolver) {
    Cursor contactQuery = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
        Phone.CONTACT_ID + " = " + contactId, null, null);
    ArrayList<String> phones = new ArrayList<String>();
    if (contactQuery != null) {
      while (contactQuery.moveToNext()) {

        String phoneNum = CursorUtils.getString(contactQuery, Phone.NUMBER);
        if (!phones.contains(phoneNum)) {
          phones.add(phoneNum);
        }
      }
      contactQuery.close();
    }
    return phones;
  }

  /**
   * Deletes the contact row and then the raw contacts linked to it. Only the raw-contact delete
   * count is returned, and 0 is returned when permission is missing.
   */
  public static int deleteContact(Context context, int contactId, ContentResolver resolver) {
      if(PermissionUtils.hasWriteContactsPermission(context)) {
          Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
          String where = ContactsContract.Contacts._ID + " =?";

          String[] params = new String[]{contactId + ""};
          resolver.delete(contactUri, where, params);

          // delete
          where = RawContacts.CONTACT_ID + " =?";
          Uri uri = RawContacts.CONTENT_URI;
          int deleteCount = resolver.delete(uri, where, params);
          return deleteCount;
      }
      return 0;
  }

  /**
   * Inserts an empty raw contact, then a name row and phone rows that all refer to its id, each
   * phone row typed mobile. With no numbers a single phone row with an empty number is still
   * added. Any exception, including a null insert URI reaching parseId, shows a toast and returns
   * -1.
   */
  public static long addContact(Context context, ContentResolver resolver, ArrayList<String> multipleNums, String newName) {
      if(null == context || !PermissionUtils.hasWriteContactsPermission(context)) {
          return -1;
      }
    try {
      for (int i = 0; i < multipleNums.size(); i++) {
        Logger2.logDebug("contact", "addContact multipleNums: " + multipleNums.get(i));
      }
      ContentValues values = new ContentValues();
      // The raw contact has to be inserted first, because every data row below refers to its id
      // through RAW_CONTACT_ID.
      long rowContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
      // 插入一条名字
      values.clear();
      values.put(Data.RAW_CONTACT_ID, rowContactId);
      values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
      values.put(StructuredName.DISPLAY_NAME, newName);// 姓名
      values.put(StructuredName.GIVEN_NAME, "");// 姓名
      values.put(StructuredName.FAMILY_NAME, "");// 姓名
      values.put(StructuredName.MIDDLE_NAME, "");// 姓名
      resolver.insert(ContactsContract.Data.CONTENT_URI, values);

      if (multipleNums.size() == 0) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rowContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "");// 电话号码
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
      } else {
        for (int i = 0; i < multipleNums.size(); i++) {
          values.clear();
          values.put(Data.RAW_CONTACT_ID, rowContactId);
          values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
          values.put(Phone.NUMBER, multipleNums.get(i));// 电话号码
          values.put(Phone.TYPE, Phone.TYPE_MOBILE);
          resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
      }

      return rowContactId;
    } catch (Exception x) {
      x.printStackTrace();

      if(context != null) {
          ToastHelper.makeText(context,
                  context.getResources().getString(com.textfun.text.free.call.R.string.add_contact_fail_prompt), Toast.LENGTH_SHORT)
                  .show();
      }

      return -1;
    }
  }
}
