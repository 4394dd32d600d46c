/*
 * Shows the stored quick responses and lets the user add or edit them, or open a separate screen
 * to delete them. The list is stored as a JSON string array under "pref_quick_response_list" and
 * falls back to the default string array when unset. Every add or edit rewrites that key and then
 * refreshes the adapter, which wraps the same ArrayList. Adding opens a dialog from the floating
 * button, and editing opens a similar dialog for the tapped row; opening either dismisses the
 * other. Deletion happens in QuickResponseDeleteActivity, and onResume reloads the key so its
 * changes appear on return.
 */
package com.prinono.callfree.modules.msg.keyboard.quickresponse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.toast.ToastHelper;
import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickResponseSettingsActivity extends BaseActivity {

  /**
   * Backs ResponseAdapter directly, so every change here must be followed by notifyDataSetChanged
   * for the list to redraw.
   */
  private ArrayList<String> responses = new ArrayList<>();
  /**
   * Text fields inside the add and edit dialogs; each is reassigned whenever its dialog is built
   * and is read by that dialog's OK callback.
   */
  private EditText addInput;
  private EditText editInput;
  private CustomDialog addDialog;
  private CustomDialog editDialog;
  private ListView responseList;
  private ResponseAdapter adapter;

  /**
   * Clears first because it runs in both onCreate and onResume; without the clear, each resume
   * would append another copy of the list.
   */
  private void loadResponses() {
    responses.clear();
    String savedResponses = SettingsStore.getInstance().getString("pref_quick_response_list", null);
    if (TextUtils.isEmpty(savedResponses)) {
      String[] defaultReponses = getResources().getStringArray(R.array.default_quick_response);
      List<String> list = Arrays.asList(defaultReponses);
      responses.addAll(list);
    } else {
      Gson gson = new Gson();
      List<String> list = gson.fromJson(savedResponses, new TypeToken<List<String>>() {
      }.getType());
      responses.addAll(list);
    }
  }

  private void showAddDialog() {
    // Closes an open edit dialog first so only one input dialog is on screen.
    if (editDialog != null && editDialog.isShowing()) {
      editDialog.dismiss();
    }

    final InputMethodManager inputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    CustomDialog.Builder builder = new CustomDialog.Builder(this);
    builder.title(R.string.add_response);
    builder.customView(R.layout.text_in_preview_dialog);
    builder.positiveText(R.string.dialog_ok);
    builder.negativeText(R.string.dialog_cancel);
    builder.colorRes(R.color.black_87_alpha);
    builder.callback(new CustomDialog.ButtonListener() {
      // Cancel dismisses the dialog, sets the activity's soft input mode to hidden and hides the
      // keyboard using the dialog view's window token.
      @Override public void onNegative(CustomDialog dialog) {
        addDialog.dismiss();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputMethodManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
      }

      @Override public void onPositive(CustomDialog dialog) {
        String newResponse = addInput.getText().toString();
        // Empty text only shows a toast; the dialog is still dismissed below, so nothing is saved
        // and the user must reopen the dialog to try again.
        if (TextUtils.isEmpty(newResponse)) {
          ToastHelper.makeText(QuickResponseSettingsActivity.this,
              R.string.response_cannot_be_null, Toast.LENGTH_SHORT).show();
        } else {
          // Inserts at index 0 so the new response appears at the top, and saves before refreshing
          // so storage and screen agree.
          responses.add(0, newResponse);
          saveResponses();
          adapter.notifyDataSetChanged();
        }
        addDialog.dismiss();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputMethodManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
      }
    });
    addDialog = builder.build();
    addInput = (EditText) addDialog.getCustomView();
    // Anchors the dialog to the top of the window, above where the keyboard opens.
    addDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    addDialog.show();
    // Requests the keyboard now and again after 100 ms. The delayed step runs after show() has
    // been called, and it sets the dialog window's soft input mode to visible and forces the
    // keyboard onto addInput.
    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    addInput.postDelayed(new Runnable() {
      @Override public void run() {
        addDialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
        inputMethodManager.showSoftInput(addInput,
            InputMethodManager.SHOW_FORCED);
      }
    }, 100L);
  }

  /**
   * position is the row index passed from ItemClickListener; it is captured for the OK callback,
   * which replaces that entry in place.
   */
  private void showEditDialog(final int position) {
    if (addDialog != null && addDialog.isShowing()) {
      addDialog.dismiss();
    }
    final InputMethodManager inputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    CustomDialog.Builder builder = new CustomDialog.Builder(this);
    builder.title(R.string.edit_response);
    builder.customView(R.layout.text_in_preview_dialog);
    builder.positiveText(R.string.dialog_ok);
    builder.negativeText(R.string.dialog_cancel);
    builder.colorRes(R.color.black_87_alpha);
    builder.callback(new CustomDialog.ButtonListener() {
      @Override public void onNegative(CustomDialog dialog) {
        editDialog.dismiss();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputMethodManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
      }

      @Override public void onPositive(CustomDialog dialog) {
        String newResponse = editInput.getText().toString();
        if (TextUtils.isEmpty(newResponse)) {
          ToastHelper.makeText(QuickResponseSettingsActivity.this,
              R.string.response_cannot_be_null, Toast.LENGTH_SHORT).show();
        } else {
          // Replaces rather than inserts, so the edited response keeps its place in the list.
          responses.set(position, newResponse);
          saveResponses();
          adapter.notifyDataSetChanged();
        }
        editDialog.dismiss();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputMethodManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
      }
    });
    editDialog = builder.build();
    editInput = (EditText) editDialog.getCustomView();
    editDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    editDialog.show();
    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

    // Prefills the field with the current text so the user edits it instead of retyping it.
    String oldText = responses.get(position);
    editInput.setText(oldText);
    editInput.postDelayed(new Runnable() {
      @Override public void run() {
        editDialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
        inputMethodManager.showSoftInput(editInput,
            InputMethodManager.SHOW_FORCED);
      }
    }, 100L);
  }

  /**
   * Serializes the whole list as a JSON array under the shared key, which
   * QuickResponseDeleteActivity also reads and writes.
   */
  private void saveResponses() {
    Gson gson = new Gson();
    String savedResponses = gson.toJson(responses);
    SettingsStore.getInstance().putString("pref_quick_response_list", savedResponses);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quick_response_settings_layout);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_nav_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.quick_response_title);
    }
    // Writes true under "quick_response_new_hint" each time this screen is created.
    SettingsStore.getInstance().putBoolean("quick_response_new_hint", true);
    loadResponses();
    responseList = (ListView) findViewById(R.id.response_list);
    adapter = new ResponseAdapter(this, responses);
    View view = new View(this);
    view.setVisibility(View.GONE);
    responseList.addFooterView(view);
    responseList.setAdapter(adapter);
    responseList.setOnItemClickListener(new ItemClickListener());
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showAddDialog();
      }
    });
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.quick_response_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_delete:
        // The delete screen saves the stored list itself, and this activity picks up the result
        // through the reload in onResume.
        startActivity(new Intent(this, QuickResponseDeleteActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    // Reloads from storage on every resume, including the first one right after onCreate, so
    // deletions made in QuickResponseDeleteActivity are shown when the user comes back.
    loadResponses();
    adapter.notifyDataSetChanged();
  }


  private class ResponseAdapter extends ArrayAdapter<String> {
    public ResponseAdapter(Context context, List<String> models) {
      super(context, 0, models);
    }

    @Override public int getCount() {
      return responses.size();
    }

    /**
     * Reuses convertView when present and always resets its text, so a recycled row shows the
     * response for its new position.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      String response = responses.get(position);
      LayoutInflater inflater =
          (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.quick_response_setting_list_item, null, false);
      }
      TextView responseView = (TextView) convertView.findViewById(R.id.response);
      responseView.setText(response);
      return convertView;
    }
  }

  /**
   * Maps a row tap to the edit dialog for that same index in responses.
   */
  private class ItemClickListener implements AdapterView.OnItemClickListener {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      showEditDialog(position);
    }
  }
}
