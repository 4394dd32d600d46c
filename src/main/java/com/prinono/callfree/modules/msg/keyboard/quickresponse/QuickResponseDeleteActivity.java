/*
 * Lets the user tick quick responses and remove them from the stored list. The list is read once
 * in onCreate, either from the JSON string under "pref_quick_response_list" or, when nothing is
 * stored, from the default string array, and each row is shown with a checkbox. Row taps flip a
 * parallel list of flags. The delete button drops the flagged entries, writes the shorter list
 * back under the same key and closes the screen.
 */
package com.prinono.callfree.modules.msg.keyboard.quickresponse;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickResponseDeleteActivity extends BaseActivity {

  /**
   * Index i here pairs with index i of checkedStates, and the adapter and both listeners rely on
   * that pairing.
   */
  private ArrayList<String> responses = new ArrayList<>();
  private ArrayList<Boolean> checkedStates = new ArrayList<>();
  private ListView responseList;
  private CheckableResponseAdapter adapter;
  private Button cancelButton;
  private Button deleteButton;

  /**
   * Fills responses and adds one unchecked flag per entry, so both lists start at the same size;
   * getView and the toggle listener read both lists with the same position.
   */
  private void loadResponses() {
    responses.clear();
    String savedResponses = SettingsStore.getInstance().getString("pref_quick_response_list", null);
    // A missing or empty stored string falls back to the bundled default array, so the screen
    // starts from that array until a list has been saved.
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

    for (int i = 0; i < responses.size(); i++) {
      checkedStates.add(false);
    }
  }

  /**
   * Overwrites the whole stored list with the current contents as a JSON array, the same format
   * that loadResponses parses.
   */
  private void saveResponses() {
    Gson gson = new Gson();
    String savedResponses = gson.toJson(responses);
    SettingsStore.getInstance().putString("pref_quick_response_list", savedResponses);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_delete_quick_response);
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
      actionBar.setTitle(R.string.delete_response);
    }
    loadResponses();
    responseList = (ListView) findViewById(R.id.response_list);
    adapter = new CheckableResponseAdapter(this, responses);
    responseList.setAdapter(adapter);
    responseList.setOnItemClickListener(new ToggleItemListener());
    responseList.addFooterView(new View(this));

    cancelButton = (Button) findViewById(R.id.cancel_btn);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    deleteButton = (Button) findViewById(R.id.delete_btn);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Walks backwards so that removing index i does not shift entries still to be checked.
        // With [A, B, C] and flags [false, true, true], i=2 removes C and i=1 removes B, leaving
        // [A]; a forward walk would skip the item after each removal. checkedStates is left as it
        // is because the screen finishes right after.
        for (int i = responses.size() - 1; i >= 0; i--) {
          if (checkedStates.get(i)) {
            responses.remove(i);
          }
        }
        adapter.notifyDataSetChanged();
        // Saving before finish lets QuickResponseSettingsActivity, which reloads this key in
        // onResume, show the shorter list when the user returns.
        saveResponses();
        finish();
      }
    });
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  private class CheckableResponseAdapter extends ArrayAdapter<String> {
    public CheckableResponseAdapter(Context context, List<String> models) {
      super(context, 0, models);
    }

    @Override public int getCount() {
      return responses.size();
    }

    /**
     * Reuses convertView when given and resets both the text and the checkbox from the shared
     * lists, so a recycled row does not keep the check state of the item it showed before.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      String response = responses.get(position);
      LayoutInflater inflater =
          (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.quick_response_delete_list_item, null, false);
      }
      TextView responseView = (TextView) convertView.findViewById(R.id.response);
      responseView.setText(response);
      CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_cb);
      checkBox.setChecked(checkedStates.get(position));
      return convertView;
    }
  }

  private class ToggleItemListener implements AdapterView.OnItemClickListener {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Flips the flag for the tapped row and refreshes the list, since getView draws the checkbox
      // only from checkedStates.
      boolean checked = !checkedStates.get(position);
      checkedStates.set(position, checked);
      adapter.notifyDataSetChanged();
    }
  }
}
