/*
 * Binds a cursor of messages to chat-bubble list rows. newView chooses a received or sent layout
 * from the row's type column and styles the bubble from the settings that loadCustomSettings
 * reads. bindView gets a MessageItem, reusing one from an LRU cache keyed by message id when it
 * can, and decides from the previous row whether that message shows its date. It then applies the
 * edit mode and the selection state, and recomputes the selection state from selectedPositions
 * afterwards. notifyDataSetChanged reloads the settings and empties the cache, and a listener is
 * told about cursor and data changes.
 */
package com.prinono.callfree.modules.msglist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.common.theme.font.FontItem;
import com.google.gson.Gson;
import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.modules.msg.adapter.item.MessageListItem;
import com.prinono.callfree.modules.settings.wallpaper.BubbleStyleResources;
import com.prinono.callfree.modules.views.UrlSpanTextView;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.adapter.CursorAdapterBase;
import com.textfun.text.free.call.R;


import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MessageCursorAdapter extends CursorAdapterBase {
  /**
   * The order of these names matches the fixed positions set by the no-argument ColumnIndices
   * constructor, for example type at 8 and sms_sub_type at 14.
   */
  public static final String[] columnNames = new String[]{
      "transport_type",
      "_id",
      "thread_id",
      "address",
      "body",
      "date",
      "date_sent",
      "read",
      "type",
      "status",
      "locked",
      "error_code",
      "service_center",
      "sms_type",
      "sms_sub_type"
  };

  /**
   * Fixed at construction, either as positional defaults or as indices looked up by name in the
   * first cursor.
   */
  private final ColumnIndices columnIndices;
  private final MessageItemCache messageItemCache;

  protected LayoutInflater inflater;
  private Pattern            highlightPattern;
  private MessageAdapterListener listener;

  private ContactPermissions.ItemMode editMode = ContactPermissions.ItemMode.normal;
  /**
   * empty means some rows are selected, select means all rows and unselect means none, judging by
   * how bindView uses and recomputes it.
   */
  private ContactPermissions.SelectMode selectionState = ContactPermissions.SelectMode.empty;
  /**
   * Holds cursor positions, and only bindView's empty branch consults it row by row.
   */
  private List<Integer> selectedPositions = new ArrayList<>();
  private boolean showDetails;
  private Handler handler;

  private Context context;
  /**
   * The styling fields below are refreshed only while this is true, and newView reads them only
   * while it is true.
   */
  private boolean useCustomSettings = false;
  private int bubbleStyleIndex;
  private int sendTextColor;
  private int receiveTextColor;
  private int sendBubbleColor;
  private int receiveBubbleColor;
  private float textSize;
  private String appFontJson;
  private String customFontPath;


  @Override public boolean areAllItemsEnabled() {
    return true;
  }

  // Get the view type for this message: 0 = received, 1 = sent.
  private int getMessageViewType(Cursor cursor) {
    // Inbox and "all" rows give 0, and any other type (sent, outbox, draft, failed and so on)
    // gives 1.
    int messageType = cursor.getInt(columnIndices.typeIndex);

    if (messageType == Sms.MESSAGE_TYPE_INBOX || messageType == Sms.MESSAGE_TYPE_ALL) {
      return 0;
    } else {
      return 1;
    }
  }


  /**
   * Returns null for a null cursor, and otherwise delegates to loadMessageItem with the transport
   * type and id of the cursor's current row.
   */
  private MessageItem getMessageItemFromCursor(Cursor cursor) {
    MessageItem messageItem = null;
    if (cursor != null) {
      String transportType = cursor.getString(columnIndices.transportTypeIndex);
      long qId = cursor.getLong(columnIndices.idIndex);
      messageItem = loadMessageItem(transportType, qId, cursor);
    }
    return messageItem;
  }

  /**
   * Runs at construction and on every notifyDataSetChanged, so rows inflated after a settings
   * change use the new values; a text size of 0 counts as unset because newView applies only
   * positive sizes.
   */
  private void loadCustomSettings() {
    SettingsStore settingsStore = SettingsStore.getInstance();
    useCustomSettings = settingsStore.getBoolean("pref_key_use_custom_settings", false);
    if (useCustomSettings) {
      bubbleStyleIndex = settingsStore.getInt("pref_bubble_style_index", 0);
      sendTextColor = settingsStore.getInt("pref_compose_send_text_sms_color", Color.WHITE);
      receiveTextColor = settingsStore.getInt("pref_compose_rece_text_sms_color", Color.BLACK);
      sendBubbleColor = settingsStore.getInt("pref_bubble_background_color", Color.WHITE);
      receiveBubbleColor = settingsStore.getInt("pref_rece_bubble_background_color", Color.WHITE);
      textSize = settingsStore.getFloat("pref_compose_send_text_size", 0.0f);
      appFontJson = settingsStore.getString("pref_key_use_app_font", null);
      customFontPath = settingsStore.getString("pref_key_select_font_file", null);
    }
  }


  /**
   * A freshly queried cursor sitting at position -1 fails here, so callers must have moved it onto
   * a row first.
   */
  private boolean isCursorUsable(Cursor cursor) {
    if (cursor == null) {
      return false;
    }
    if (cursor.isClosed()) {
      return false;
    }
    if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
      return false;
    }
    return true;
  }


  /**
   * With select, every current position is added, so a count of 3 gives [0, 1, 2]; unselect clears
   * the list, and empty leaves it untouched.
   */
  public void setSelectionState(ContactPermissions.SelectMode selectionState) {
    switch (selectionState) {
      case empty:
        this.selectionState = ContactPermissions.SelectMode.empty;
        break;
      case select:
        this.selectionState = ContactPermissions.SelectMode.select;
        selectedPositions.clear();
        for (int i = 0; i < getCount(); i++) {
          selectedPositions.add(i);
        }
        break;
      case unselect:
        this.selectionState = ContactPermissions.SelectMode.unselect;
        selectedPositions.clear();
        break;
    }

  }


  @Override public void bindView(View view, Context context, Cursor cursor) {
    // Views of any other class are left exactly as they were.
    if (view instanceof MessageListItem) {
      MessageItem msgItem = getMessageItemFromCursor(cursor);
      if (msgItem == null) {
        return;
      }
      MessageListItem item = (MessageListItem) view;
      int pos = cursor.getPosition();
      // The first row never recomputes showDate here, so it keeps the value already on the item,
      // which may be a cached one.
      if (pos > 0) {
        MessageItem pre = getMessageItemFromCursor((Cursor) getItem(pos - 1));
        if (pre != null) {
          // Because items are cached, this flag stays on the cached item until the cache is
          // evicted.
          boolean isShow = CallUtils.isTimeDiffOver3Min(pre.date, msgItem.date);
          msgItem.setShowDate(isShow);
        }
      }
      item.setStatus(editMode);
      // In partial mode each row checks its own position; select and unselect force every row on
      // or off.
      if (selectionState == ContactPermissions.SelectMode.empty) {
        if (selectedPositions.contains(pos)) {
          msgItem.setSelected(true);
        } else {
          msgItem.setSelected(false);
        }
      } else if (selectionState == ContactPermissions.SelectMode.select) {
        msgItem.setSelected(true);
      } else {
        msgItem.setSelected(false);
      }

      item.bind(msgItem, showDetails,pos);
      item.setMsgListItemHandler(handler);
      // After each bind the mode is recomputed from the list size: with 5 rows, 0 selected gives
      // unselect, 5 gives select and 2 gives empty.
      int selectedCount = getSelectedPositions().size();
      if (selectedCount == 0) {
        selectionState = ContactPermissions.SelectMode.unselect;
      } else if (selectedCount == getCount()) {
        selectionState = ContactPermissions.SelectMode.select;
      } else {
        selectionState = ContactPermissions.SelectMode.empty;
      }
    }
  }

  @Override public int getItemViewType(int pos) {
    // Yields only 0 or 1, which indexes the received or sent layout that newView inflates.
    Cursor cursor = (Cursor) getItem(pos);
    return getMessageViewType(cursor);
  }

  @Override public int getViewTypeCount() {
    return 4;
  }

  @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
    int type = getMessageViewType(cursor);
    View view;
    try {
      // If inflating the linked layout throws, the no-link variant of the same direction is used
      // instead.
      view = inflater.inflate(type == 0 ?
          R.layout.message_list_item_recv : //
          R.layout.message_list_item_send, parent, false);
    } catch (Exception e) {
      view = inflater.inflate(type == 0 ?
          R.layout.message_list_item_recv_no_link : //
          R.layout.message_list_item_send_no_link, parent, false);
    }
    // The default bubble background is set first, so it stays unless custom settings replace it
    // below.
    if (type == 0) {
      view.findViewById(R.id.text_view).setBackground(this.context.getResources().getDrawable(R.drawable.btn_compose_receive_text_bg));
    } else {
      view.findViewById(R.id.text_view).setBackground(this.context.getResources().getDrawable(R.drawable.btn_compose_send_text_bg));
    }
    UrlSpanTextView urlSpanTextView = (UrlSpanTextView) view.findViewById(R.id.text_view);
    if (useCustomSettings) {
      //font
      if (!TextUtils.isEmpty(appFontJson)) {
        // The app font is stored as JSON naming another package and an asset path; any failure is
        // swallowed and the default typeface stays.
        try {
          FontItem item = new Gson().fromJson(appFontJson, FontItem.class);
          urlSpanTextView.setTypeface(Typeface.createFromAsset(this.context.createPackageContext(item.mPackageName, Context.CONTEXT_IGNORE_SECURITY).getAssets(), item.mFilePath));
        } catch (Exception e) {

        }
      }
      // Applied after the app font, so a font file wins when both are set.
      if (!TextUtils.isEmpty(customFontPath)) {
        try {
          urlSpanTextView.setTypeface(Typeface.createFromFile(customFontPath));
        } catch (Exception e) {

        }
      }

      if (textSize > 0) {
        // The size is taken as raw pixels, not scaled units.
        urlSpanTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      }

      if (type != 0) {
        // A style index of -1 is treated as 0 and written back to the field, so later views see 0
        // as well.
        if (bubbleStyleIndex == -1) {
          bubbleStyleIndex = 0;
        }
        urlSpanTextView.setBackgroundResource(BubbleStyleResources.sendBubbleIds[bubbleStyleIndex]);
        urlSpanTextView.setTextColor(sendTextColor);
        // -1 is the int value of Color.WHITE, which is also the stored default, so a white or
        // default bubble color gets no tint.
        if (sendBubbleColor != -1) {
          urlSpanTextView.getBackground().setColorFilter(sendBubbleColor, PorterDuff.Mode.SRC_IN);
        }
      } else {
        if (bubbleStyleIndex == -1) {
          bubbleStyleIndex = 0;
        }
        urlSpanTextView.setBackgroundResource(BubbleStyleResources.receiveBubbleIds[bubbleStyleIndex]);
        // -1 (the int value of white) gives black text and -2 gives white text; any other value is
        // used as the color.
        if (receiveTextColor == -1) {
          urlSpanTextView.setTextColor(Color.BLACK);
        } else if (receiveTextColor == -2) {
          urlSpanTextView.setTextColor(Color.WHITE);
        } else {
          urlSpanTextView.setTextColor(receiveTextColor);
        }
        if (receiveBubbleColor != -1) {
          urlSpanTextView.getBackground().setColorFilter(receiveBubbleColor, PorterDuff.Mode.SRC_IN);
        }
      }

    }

    return view;
  }

  @Override protected void onContentChanged() {
    // Rather than reloading here, the change is passed to the listener, and only while the current
    // cursor is still open.
    if (getCursor() != null && !getCursor().isClosed()) {
      if (listener != null) {
        listener.onCursorChanged(this);
      }
    }
  }


  public interface MessageAdapterListener {
    void onCursorChanged(MessageCursorAdapter adapter);

    void onDataSetChanged(MessageCursorAdapter adapter);
  }

  public MessageCursorAdapter(Context context, Cursor c, ListView listView, boolean isActivityMode,
                              Pattern highlightPattern) {
    // flag 2: register a content observer
    super(context, c, 2);
    this.context = context;
    loadCustomSettings();
    this.highlightPattern = highlightPattern;
    // Settings are loaded above before any row can be inflated, since newView reads them.
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    messageItemCache = new MessageItemCache(50);
    // Activity mode relies on the cursor having exactly the columnNames order; otherwise indices
    // are resolved by name from c.
    if (isActivityMode) {
      columnIndices = new ColumnIndices();
    } else {
      columnIndices = new ColumnIndices(c);
    }

    // Rows moved to the scrap heap drop their thumbnail click listener before they are reused.
    listView.setRecyclerListener(new AbsListView.RecyclerListener() {
      @Override public void onMovedToScrapHeap(View view) {
        if (view instanceof MessageListItem) {
          ((MessageListItem) view).clearThumbnailClickListener();
        }
      }
    });
  }

  /**
   * Any column that is missing is logged and its index stays 0, the field default.
   */
  public static class ColumnIndices {
    public int transportTypeIndex;
    public int idIndex;
    public int addressIndex;
    public int bodyIndex;
    public int dateIndex;
    public int typeIndex;
    public int statusIndex;
    public int lockedIndex;
    public int errorCodeIndex;
    public int smsTypeIndex;
    public int smsSubTypeIndex;

    public ColumnIndices() {
      transportTypeIndex = 0;
      idIndex            = 1;
      addressIndex       = 3;
      bodyIndex          = 4;
      dateIndex          = 5;
      typeIndex          = 8;
      statusIndex        = 9;
      lockedIndex        = 10;
      errorCodeIndex     = 11;
      smsTypeIndex       = 13;
      smsSubTypeIndex    = 14;
    }

    /**
     * Each lookup has its own try block, so one missing column does not stop the rest; date_sent
     * and service_center are looked up only so that their absence is logged.
     */
    public ColumnIndices(Cursor c) {
      try {
        transportTypeIndex = c.getColumnIndexOrThrow("transport_type");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        idIndex = c.getColumnIndexOrThrow("_id");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        addressIndex = c.getColumnIndexOrThrow("address");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        bodyIndex = c.getColumnIndexOrThrow("body");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        dateIndex = c.getColumnIndexOrThrow("date");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        c.getColumnIndexOrThrow("date_sent");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        typeIndex = c.getColumnIndexOrThrow("type");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        statusIndex = c.getColumnIndexOrThrow("status");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }

      try {
        lockedIndex = c.getColumnIndexOrThrow("locked");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }
      try {
        errorCodeIndex = c.getColumnIndexOrThrow("error_code");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }
      try {
        c.getColumnIndexOrThrow("service_center");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }
      try {
        smsTypeIndex = c.getColumnIndexOrThrow("sms_type");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }
      try {
        smsSubTypeIndex = c.getColumnIndexOrThrow("sms_sub_type");
      } catch (IllegalArgumentException iae) {
        Logger2.warn("colsMap", iae.getMessage());
      }
    }
  }

  /**
   * Caches MessageItems by message id so they are not rebuilt on every bind.
   */
  private static class MessageItemCache extends LruCache<Long, MessageItem> {

    public MessageItemCache(int maxSize) {
      super(maxSize);
    }

    /**
     * Eviction does nothing beyond dropping the entry.
     */
    @Override protected void entryRemoved(boolean evicted, Long key, MessageItem oldValue,
                                          MessageItem newValue) {
    }
  }


  /**
   * The transport type is ignored, so the key is the message id alone.
   */
  private static long toCacheKey(String transportType, long msgId) {
    return msgId;
  }

  /**
   * A cache hit is returned without building anything; on a miss the item is built from the
   * current row if the cursor is usable, stored under its own id and returned. A build failure is
   * logged and null is returned.
   */
  public MessageItem getCachedMessageItem(Cursor cursor) {
    long msgId = 0;
    String transportType = cursor.getString(columnIndices.transportTypeIndex);

    msgId = cursor.getLong(columnIndices.idIndex);

    MessageItem item = messageItemCache.get(toCacheKey(transportType, msgId));
    if (item == null && cursor != null && isCursorUsable(cursor)) {
      try {
        item = new MessageItem(context, transportType, cursor, columnIndices, highlightPattern);
      } catch (CallLogException e) {
        Logger2.logError("Mms", "getCachedMessageItem: ", e);
        return item;
      }
      messageItemCache.put(toCacheKey(item.transportType, item.id), item);
    }

    return item;
  }


  /**
   * Same lookup as getCachedMessageItem, except that the caller supplies the transport type and id
   * instead of having them read from the cursor.
   */
  public MessageItem loadMessageItem(String transportType, long msgId, Cursor cursor) {
    MessageItem item = messageItemCache.get(toCacheKey(transportType, msgId));
    if (item == null && cursor != null && isCursorUsable(cursor)) {
      try {
        item = new MessageItem(context, transportType, cursor, columnIndices, highlightPattern);
      } catch (CallLogException e) {
        Logger2.logError("Mms", "getCachedMessageItem: ", e);
        return item;
      }
      messageItemCache.put(toCacheKey(item.transportType, item.id), item);
    }
    return item;
  }

  public ContactPermissions.SelectMode getSelectionState() {
    return selectionState;
  }


  @Override public void notifyDataSetChanged() {
    // Evicting the cache forces every row to be rebuilt from the new data with a fresh showDate,
    // while reloaded settings reach only newly inflated views.
    super.notifyDataSetChanged();
    loadCustomSettings();
    messageItemCache.evictAll();

    if (listener != null) {
      listener.onDataSetChanged(this);
    }
  }

  public Cursor findCursorForMessage(MessageItem msgId) {
    Cursor cursor = getCursor();
    // The cursor must already be on a row to pass isCursorUsable; the scan then restarts from the
    // first row.
    if (!isCursorUsable(cursor) || !cursor.moveToFirst()) {
      return null;
    }

    do {
      long id = cursor.getLong(rowIdColumn);
      String transportType = cursor.getString(columnIndices.transportTypeIndex);
      // A match needs both the row id and an equal, non-null transport type, and the adapter's own
      // cursor is returned left on that row.
      if (id == msgId.id && transportType != null &&
          transportType.equals(msgId.transportType)) {
        // We've found the right record.
        return cursor;
      }
    } while (cursor.moveToNext());

    // Can't find a corresponding record.
    return null;
  }

  public boolean exitEditMode() {
    // Returns false after leaving edit mode, where it clears the selection and rebinds, and true
    // when the adapter was not in edit mode.
    if (editMode == ContactPermissions.ItemMode.edit) {
      setEditMode(ContactPermissions.ItemMode.normal);
      setSelectionState(ContactPermissions.SelectMode.unselect);
      notifyDataSetChanged();
      return false;
    }

    return true;

  }

  public ContactPermissions.ItemMode getEditMode() {
    return editMode;
  }

  /**
   * Callers receive the live list, so their changes affect the next bind.
   */
  public List<Integer> getSelectedPositions() {
    return selectedPositions;
  }


  public void setShowDetails(boolean showDetails) {
    this.showDetails = showDetails;
  }

  public void setEditMode(ContactPermissions.ItemMode editMode) {
    this.editMode = editMode;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }


  public void setListener(MessageAdapterListener listener) {
    this.listener = listener;
  }


}
