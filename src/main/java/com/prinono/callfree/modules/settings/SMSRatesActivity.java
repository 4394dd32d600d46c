/*
 * Shows call and SMS rates for a fixed sample list of countries and lets the user look up rates
 * for a typed number. onCreate parses '#'-separated country rows into parallel flag, name and code
 * lists, then starts LoadRatesTask, which fills callRates and smsRates with one entry per sample
 * country and null where no rate exists. When the task ends, a message to the handler copies those
 * lists into RateAdapter and refreshes the sample list. The query button goes through onClick to
 * showRates, which asks RateDataManager for the number's call rate and message rates and fills the
 * top result fields and OutgoingRateAdapter.
 */
package com.prinono.callfree.modules.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.dao.data.CallRateItem;
import com.prinono.callfree.dao.data.MsgRateItem;
import com.prinono.callfree.dao.data.RateDataManager;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.msglist.OutgoingRateAdapter;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.EmojiUtils;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class SMSRatesActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Each row is '#'-separated: column 0 is the flag name, column 1 the country name and column 2
   * the code, so a row "x#y#z" puts x in flagNames, y in names and z in codes.
   */
  private String[] countryCodes;
  private String[] allCountryRows;
  /**
   * codes, names and flagNames are parallel lists filled in onCreate; position i is the same
   * country in each, and codes.size() sets the sample list length.
   */
  private ArrayList<String> codes = new ArrayList<>();
  private ArrayList<String> names = new ArrayList<>();
  /**
   * Written by LoadRatesTask on a background thread and read only after its completion message;
   * entries line up index by index with codes.
   */
  private ArrayList<CallRateItem> callRates = new ArrayList<>();
  private ArrayList<MsgRateItem> smsRates = new ArrayList<>();
  private LoadRatesTask loadTask;
  private RateAdapter rateAdapter;

  private ListView sampleList;
  private ListView operatorList;

  private OutgoingRateAdapter operatorAdapter;

  private TextView outVoiceValue;
  private TextView inVoiceValue;
  private TextView inMsgValue;
  private TextView countryResult;
  private EditText queryInput;
  private ArrayList<String> flagNames = new ArrayList<>();
  private ArrayList<String> allCodes = new ArrayList<>();

  /**
   * Created on the main thread, so handleMessage runs there; message 1 is the load-complete signal
   * and pushes copies of the loaded lists into the adapter.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1:
          rateAdapter.setRates(callRates, smsRates);
          rateAdapter.notifyDataSetChanged();
          break;
      }
    }
  };

  /**
   * Uses the decor view's window token so the keyboard closes whichever view has focus; a missing
   * InputMethodManager is ignored.
   */
  private void hideSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
  }

  private void setupActionBar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_nav_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        hideSoftKeyboard();
        onBackPressed();
      }
    });
  }

  /**
   * Looks up a single call rate and a list of message rates for the number. Incoming voice shows a
   * fixed 0.02 rather than a looked-up value. The country is marked unsupported only when both
   * lookups return null; if either succeeds, incoming messages are labelled free.
   */
  private void showRates(String number) {
    RateDataManager dataManager = RateDataManager.getInstance();
    CallRateItem rateItem = dataManager.findCallRateByNumber(number);
    ArrayList<MsgRateItem> msgRates = dataManager.findMsgRates(number);

    if (rateItem != null) {
      countryResult.setText(getString(R.string.sms_rates_country, rateItem.country));
      outVoiceValue.setText(getString(R.string.unit_call_rate, CallUtils.formatCentsPrecise(this, rateItem.outVoicePerMin, true)));
      inVoiceValue.setText(getString(R.string.unit_call_rate, CallUtils.formatCentsPrecise(this, 0.02, true)));
    }
    operatorAdapter.setRates(msgRates);
    if (rateItem == null && msgRates == null) {
      countryResult.setText(getString(R.string.rate_unsupported));
    } else {
      inMsgValue.setText(getResources().getString(R.string.signal_free));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.sms_rate_query:
        // Only emptiness is checked; the text goes to the lookup exactly as typed.
        String queryNumber = queryInput.getText().toString();
        if (!TextUtils.isEmpty(queryNumber)) {
          // Fields are reset to "--" first so values from a previous query do not remain when the
          // new lookup finds only part of the data.
          countryResult.setText("");
          outVoiceValue.setText("--");
          inVoiceValue.setText("--");
          inMsgValue.setText("--");
          operatorAdapter.setRates(null);
          showRates(queryNumber);
          hideSoftKeyboard();
        } else {
          ToastUtils.showToastMessage(getString(R.string.invalid_query_number));
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sms_rates_layout);
    setupActionBar();
    findViewById(R.id.sms_rate_query).setOnClickListener(this);
    queryInput = (EditText) findViewById(R.id.sms_rates_input_number);
    countryResult = (TextView) findViewById(R.id.search_result_country);
    outVoiceValue = (TextView) findViewById(R.id.query_out_voice_value);
    inVoiceValue = (TextView) findViewById(R.id.query_in_voice_value);
    inMsgValue = (TextView) findViewById(R.id.query_in_msg_value);

    countryCodes = getResources().getStringArray(R.array.common_country_code);
    allCountryRows = CallUtils.getCountryCodes(this);
    // Column 2 of each country row goes into allCodes; each row needs at least three '#' fields or
    // the indexing throws.
    for (String row : allCountryRows) {
      String[] cols = row.split("#");
      allCodes.add(cols[2]);
    }

    for (int i = 0; i < countryCodes.length; i++) {
      String[] cols = countryCodes[i].split("#");
      flagNames.add(cols[0]);
      names.add(cols[1]);
      codes.add(cols[2]);
    }

    sampleList = (ListView) findViewById(R.id.query_sample_list);
    rateAdapter = new RateAdapter();
    // Starts empty so rows show "--" rates until the background load completes.
    rateAdapter.setRates(null, null);

    sampleList.setAdapter(rateAdapter);
    sampleList.setVisibility(View.VISIBLE);
    loadTask = new LoadRatesTask();
    // Runs on the shared thread pool rather than the default serial executor, so it does not queue
    // behind other AsyncTasks.
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    operatorList = (ListView) findViewById(R.id.operator_list);
    operatorAdapter = new OutgoingRateAdapter(this);
    operatorList.setAdapter(operatorAdapter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A cancelled AsyncTask does not call onPostExecute, and clearing the handler drops any
    // pending load-complete message, so the adapter is not updated after destroy.
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  private static class RateViewHolder {

    ImageView flagView;
    TextView countryText;
    TextView inCallText;
    TextView outCallText;
    TextView inMsgText;
    TextView outMsgText;
    View titleContainer;
  }

  /**
   * Non-static inner task: it reads countryCodes and appends straight to the activity's callRates
   * and smsRates.
   */
  class LoadRatesTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      RateDataManager dataManager = RateDataManager.getInstance();

      // null entries keep the positions aligned with the country list
      for (int i = 0; i < countryCodes.length; i++) {
        String[] cols = countryCodes[i].split("#");
        // The code in column 2 is searched separately for a call rate and an SMS rate, and either
        // result may be null.
        CallRateItem rateItem = dataManager.searchCallRates(cols[2]);
        if (rateItem != null) {
          callRates.add(rateItem);
        } else {
          callRates.add(null);
        }
        MsgRateItem msgRateItem = dataManager.findMsgRateByNumber(cols[2]);
        if (msgRateItem != null) {
          smsRates.add(msgRateItem);
        } else {
          smsRates.add(null);
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Posts message 1 instead of touching the adapter here; the handler then runs on the main
      // thread.
      if (handler != null) {
        handler.sendEmptyMessage(1);
      }
      super.onPostExecute(aVoid);
    }
  }

  /**
   * Keeps its own copies of the rate lists, shadowing the activity fields of the same names, so
   * getView reads only what setRates last supplied.
   */
  private class RateAdapter extends BaseAdapter {

    private ArrayList<CallRateItem> callRates = new ArrayList<>();
    private ArrayList<MsgRateItem> smsRates = new ArrayList<>();

    /**
     * Clears, then copies; a null argument leaves that list empty, which getView shows as "--".
     */
    public void setRates(ArrayList<CallRateItem> callRates, ArrayList<MsgRateItem> smsRates) {
      this.callRates.clear();
      if (callRates != null) {
        this.callRates.addAll(callRates);
      }
      this.smsRates.clear();
      if (smsRates != null) {
        this.smsRates.addAll(smsRates);
      }
    }

    @Override
    public int getCount() {
      // The row count follows the sample countries, not the loaded rates, so rows exist before
      // loading ends.
      return codes.size();
    }

    @Override
    public Object getItem(int position) {
      return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      RateViewHolder holder = null;
      if (view == null) {
        holder = new RateViewHolder();
        view = LayoutInflater.from(SMSRatesActivity.this).inflate(R.layout.rate_result_layout, null, false);
        holder.titleContainer = view.findViewById(R.id.search_result_title_container);
        view.findViewById(R.id.search_rate_sample_title_layout);
        holder.flagView = (ImageView) view.findViewById(R.id.query_sample_flag);
        holder.countryText = (TextView) view.findViewById(R.id.sample_title_country);
        holder.outCallText = (TextView) view.findViewById(R.id.query_out_voice_value);
        holder.inCallText = (TextView) view.findViewById(R.id.query_in_voice_value);
        holder.outMsgText = (TextView) view.findViewById(R.id.query_out_msg_value);
        holder.inMsgText = (TextView) view.findViewById(R.id.query_in_msg_value);
        view.setTag(holder);
      } else {
        holder = (RateViewHolder) view.getTag();
      }

      // Flag and name are set for each row, and the title container is made INVISIBLE, which keeps
      // its space.
      EmojiUtils.setEmojiImage(getApplicationContext(), flagNames.get(position), holder.flagView);
      holder.countryText.setText(names.get(position));
      holder.titleContainer.setVisibility(View.INVISIBLE);
      // Call rates show only when the loaded list reaches this position and holds a non-null
      // entry; incoming is a fixed 0.02 and outgoing comes from outVoicePerMin.
      if (callRates != null && callRates.size() > 0 && position < callRates.size() && callRates.get(position) != null) {
        holder.inCallText.setText(getString(R.string.unit_call_rate, CallUtils.formatCentsPrecise(SMSRatesActivity.this, 0.02, true)));
        holder.outCallText.setText(getString(R.string.unit_call_rate, CallUtils.formatCentsPrecise(SMSRatesActivity.this, this.callRates.get(position).outVoicePerMin, true)));
      } else {
        holder.outCallText.setText("--");
        holder.inCallText.setText("--");
      }

      if (smsRates != null && smsRates.size() > 0 && position < smsRates.size() && smsRates.get(position) != null) {
        double price = this.smsRates.get(position).price;
        holder.outMsgText.setText(getString(R.string.unit_msg_rate, CallUtils.formatCentsPrecise(SMSRatesActivity.this, price, true)));

        // Incoming SMS shows its per-message price only when above zero, and zero or below shows
        // the free label; with insmsPerMsg 0 the row reads free, with 0.01 it shows the formatted
        // 0.01 rate.
        double insms = this.smsRates.get(position).insmsPerMsg;
        String inmsgText = getString(R.string.signal_free);
        if (insms > 0) {
          inmsgText = getString(R.string.unit_msg_rate, CallUtils.formatCentsPrecise(SMSRatesActivity.this, insms, true));
        }
        holder.inMsgText.setText(inmsgText);
      } else {
        holder.outMsgText.setText("--");
        holder.inMsgText.setText("--");
      }

      return view;
    }
  }
}
