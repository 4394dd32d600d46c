/*
 * Shows a searchable, letter-indexed list of countries, highlights the one passed in through the
 * "name" and "code" extras, and returns the tapped country's name, area code and flag as result
 * extras. onCreate loads all entries into allCountries, copies them into visibleCountries and
 * builds letterPositions; each search keystroke refills visibleCountries from allCountries and
 * rebuilds the index. The side bar scrolls through letterPositions and CountryAdapter reads the
 * same map for its dividers, so the map must match the list the adapter holds. The side bar hides
 * while the container shrinks sharply.
 */
package com.prinono.callfree.modules.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.views.quicksidebarview.OnQuickSideBarTouchListener;
import com.prinono.callfree.modules.views.quicksidebarview.QuickSideBarTipsView;
import com.prinono.callfree.modules.views.quicksidebarview.QuickSideBarView;
import com.prinono.callfree.modules.views.quicksidebarview.SectionedAdapter;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.EmojiUtils;
import com.prinono.callfree.util.SettingsStore;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCountryActivity extends BaseActivity implements View.OnLayoutChangeListener,
    OnQuickSideBarTouchListener{
  /**
   * Maps each section's index letter to the first row it occupies in visibleCountries; filled by
   * refreshLetterIndex and read by the side bar and the divider logic.
   */
  private final HashMap<String, Integer> letterPositions = new HashMap<>();
  /**
   * The same list instance is handed to the adapter; the search watcher clears and refills it in
   * place, then passes it to setItems again.
   */
  private final List<String> visibleCountries = new ArrayList<>();
  /**
   * Unfiltered entries from CallUtils; each search starts again from this array, never from the
   * filtered list.
   */
  private String[] allCountries;
  private CountryAdapter countryAdapter;
  private RecyclerView recyclerView;
  private QuickSideBarView sideBar;
  private QuickSideBarTipsView tipsView;
  private EditText searchInput;
  private String selectedName;
  private View container;
  private String selectedCode;
  private int screenHeight = 0;
  /**
   * A third of the display height, e.g. 1920 px gives 640, so only a large jump in the container's
   * bottom edge toggles the side bar.
   */
  private int sideBarThreshold = 0;

  private int selectedPosition = 0;

  public SelectCountryActivity() {
  }

  /**
   * Records only the first row of each letter while walking visibleCountries in order, so sections
   * must be contiguous; it never clears letterPositions, so callers clear it first. Example:
   * sections A, A, B yield A→0, B→2 and side-bar letters [A, B]. A section equal to the
   * country-code header string, ignoring case, is indexed under '#'.
   */
  private void refreshLetterIndex() {
    List<String> indexLetters = new ArrayList<>();
    for (int i = 0; i < visibleCountries.size(); i++) {
      String[] split = visibleCountries.get(i).split("#");
      if (TextUtils.equals(split[1].toUpperCase(), getString(R.string.common_country_code_header).toUpperCase())) {
        split[1] = "#";
      }

      String firstLetter = split[1].substring(0, 1).toUpperCase();
      if (!letterPositions.containsKey(firstLetter)) {
        letterPositions.put(firstLetter, i);
        indexLetters.add(firstLetter);
      }
    }
    sideBar.setLetters(indexLetters);
  }

  private void setupActionBar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_nav_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((InputMethodManager) getSystemService(SelectCountryActivity.this.INPUT_METHOD_SERVICE)).
            hideSoftInputFromWindow(SelectCountryActivity.this.getWindow().getDecorView().getWindowToken(), 0);
        // The soft keyboard is closed before going back, so leaving through the toolbar does not
        // keep it up.
        onBackPressed();
      }
    });
  }

  @Override
  public void setTipsVisible(boolean visible) {
    tipsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void showLetterTip(String currentLetter, int currentPosition, float y) {
    tipsView.setText(currentLetter, currentPosition, y);
    // A letter with no row in the current filtered list only updates the tip; the list does not
    // move.
    if (letterPositions.containsKey(currentLetter)) {
      recyclerView.scrollToPosition(letterPositions.get(currentLetter));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_country_layout);

    Intent intent = getIntent();
    if (intent != null) {
      selectedName = intent.getStringExtra("name");
      selectedCode = intent.getStringExtra("code");
    }

    container = findViewById(R.id.select_country_container);
    screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    sideBarThreshold = screenHeight / 3;

    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

    sideBar = (QuickSideBarView) findViewById(R.id.quick_side_bar_view);
    tipsView = (QuickSideBarTipsView) findViewById(R.id.quick_side_bar_tips_view);
    sideBar.setOnQuickSideBarTouchListener(this);

    countryAdapter = new CountryAdapter();
    allCountries = CallUtils.getCountryCodes(this);

    // visibleCountries starts as a full copy, so the first index and the adapter contents cover
    // every country.
    for (String code : allCountries) {
      visibleCountries.add(code);
    }
    countryAdapter.setItems(visibleCountries);

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(mLayoutManager);

    // Built before the adapter is attached, so the divider logic in onBindViewHolder can already
    // look up section starts.
    refreshLetterIndex();
    recyclerView.setAdapter(countryAdapter);

    // Setup sticky header decoration
    final StickyRecyclerHeadersDecoration decor = new StickyRecyclerHeadersDecoration(countryAdapter);

    recyclerView.addItemDecoration(decor);
    countryAdapter.setOnItemClickListener(new OnItemClickListener() {
       @Override
       public void onItemClick(View view, int position) {
        if(visibleCountries.size() <= 0 || position > visibleCountries.size()){
          return;
        }
        // The launching intent is reused as the result, so its incoming extras go back along with
        // the new ones; the extras and the saved country name are set only when flag, name and
        // code are all non-empty, but RESULT_OK is sent either way.
        Intent intent = SelectCountryActivity.this.getIntent();
        // Entries are '#'-separated: flag, section, name, area code
        String[] split = visibleCountries.get(position).split("#");
        String flagUnicode = split[0];
        String name = split[2];
        String code = split[3];
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(flagUnicode)) {
          intent.putExtra("country_name", name);
          intent.putExtra("area_code", code);
          intent.putExtra("flag_unicode", flagUnicode);
          SettingsStore.getInstance().putString("pref_select_country_name", name);
        }
        setResult(RESULT_OK, intent);
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        finish();
       }
     });

    searchInput = (EditText) findViewById(R.id.et_select_country_search);
    // Finds the row whose name and code both match the extras; if none matches, selectedPosition
    // stays 0.
    for(int i = 0; i < visibleCountries.size(); i++){
      String s = visibleCountries.get(i);
      String[] split = s.split("#");
      String name = split[2];
      String code = split[3];
      if(name.equals(selectedName) && code.equals(selectedCode)){
        selectedPosition = i;
        break;
      }
    }
    // Targets five rows above the match so a few rows show before the selected one.
    recyclerView.scrollToPosition(selectedPosition - 5);

    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The list and the letter index are rebuilt from scratch on every keystroke; clearing
        // letterPositions here is what lets refreshLetterIndex record the new first rows.
        visibleCountries.clear();
        letterPositions.clear();
        if (!TextUtils.isEmpty(s)) {
          for (int i = 0; i < allCountries.length; i++) {
            String[] split = allCountries[i].split("#");
            String name = split[2];
            String code = split[3];
            // Case-insensitive substring match on name or area code, e.g. typing "44" keeps any
            // entry whose code contains 44.
            if (name.toLowerCase().contains(s.toString().toLowerCase())
                || code.toLowerCase().contains(s.toString().toLowerCase())) {
              visibleCountries.add(allCountries[i]);
            }
          }
        }else {
          for (int i = 0; i < allCountries.length; i++) {
            visibleCountries.add(allCountries[i]);
          }
        }

        if(visibleCountries.size() > 0){
          countryAdapter.setItems(visibleCountries);
        }else {
          countryAdapter.clearItems();
        }
        refreshLetterIndex();
        // Keeps the cursor at the end of the typed text.
        searchInput.setSelection(s.toString().length());
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    setupActionBar();
  }

  // Hide the side bar while the container shrinks (keyboard shown), show it again when it grows back
  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom,
                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Zero bottoms, as on a first layout, are ignored; with a 640 px threshold a drop of the
    // bottom edge from 1800 to 1000 hides the bar, and a rise by the same amount shows it again.
    if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > sideBarThreshold) {
      sideBar.setVisibility(View.INVISIBLE);
    } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > sideBarThreshold) {
      sideBar.setVisibility(View.VISIBLE);
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    // Registered in onResume and removed here, so the layout listener is active only while the
    // activity is in the foreground and is never added twice.
    container.removeOnLayoutChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    container.addOnLayoutChangeListener(this);
  }


  interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  /**
   * Sticky-header adapter over the entries passed to setItems; its header ids and dividers depend
   * on the activity's letterPositions and on the selected name and code.
   */
  private class CountryAdapter extends SectionedAdapter<RecyclerView.ViewHolder>
      implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private OnItemClickListener clickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
      clickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.quicksidebar_view_header, parent, false);
      return new RecyclerView.ViewHolder(view) {
      };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder vh, int position) {
      ((TextView)vh.itemView.findViewById(R.id.tv_quick_side_bar_header)).setText(String.valueOf(getItem(position).getSection()));
    }

    @Override
    public long getHeaderId(int position) {
      // The id is the character code of the section's first letter, with the country-code header
      // section mapped to '#', so rows that share a letter share one sticky header; e.g. section
      // "B" gives 66.
      String letter = getItem(position).getSection();
      if (TextUtils.equals(letter.toUpperCase(),
          getString(R.string.common_country_code_header).toUpperCase())) {
        letter = "#";
      }
      return letter.charAt(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      final View itemView = holder.itemView;
      View divider = itemView.findViewById(R.id.divider);
      TextView areaCode = (TextView) itemView.findViewById(R.id.tv_area_code);
      TextView countryName = (TextView) itemView.findViewById(R.id.tv_country_name);
      ImageView iconFlag = (ImageView) itemView.findViewById(R.id.flag_icon);
      ImageView emojiSelected = (ImageView) itemView.findViewById(R.id.img_selected_country);

      EmojiUtils.setEmojiImage(SelectCountryActivity.this.getApplicationContext(),getItem(position).getFlagUnicode(),iconFlag);

      final String code = getItem(position).getAreaCode();
      final String name = getItem(position).getCountryName();
      areaCode.setText(code);
      countryName.setText(name);
      // The row matching the country passed in gets the check mark and primary colour; every other
      // row is reset, since a recycled view may still carry the highlight from an earlier bind.
      if(TextUtils.equals(selectedName, name) && TextUtils.equals(selectedCode, code)){
        emojiSelected.setVisibility(View.VISIBLE);
        areaCode.setTextColor(getResources().getColor(R.color.primary_color));
        countryName.setTextColor(getResources().getColor(R.color.primary_color));
      }else {
        emojiSelected.setVisibility(View.GONE);
        areaCode.setTextColor(getResources().getColor(R.color.text_color_main));
        countryName.setTextColor(getResources().getColor(R.color.text_color_main));
      }

      if (clickListener != null) {
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The position captured at bind time is what the activity uses to index
            // visibleCountries.
            clickListener.onItemClick(itemView, position);
          }
        });
      }
      // A row gets the full-width divider when it ends its section, that is when the next row is
      // the first row recorded for its letter: with B starting at row 2, row 1 gets the full
      // divider and row 0 the inset one.
      int nextSectionPosition = position + 1;
      if (nextSectionPosition < getItemCount()) {
        String nextSectionLetter = getItem(nextSectionPosition).getSection();
        if (nextSectionLetter != null && TextUtils.equals(nextSectionLetter.toUpperCase(),
            getString(R.string.common_country_code_header).toUpperCase())) {
          nextSectionLetter = "#";
        }
        if (letterPositions.containsKey(nextSectionLetter)) {
          if (position == letterPositions.get(nextSectionLetter) - 1) {
            divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_full));
          } else {
            divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
          }
        } else {
          divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
        }
      } else {
        // Reached only for the final row, which therefore gets the full divider.
        if (position == getItemCount() - 1) {
          divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_full));
        } else {
          divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
        }
      }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Every list row uses the same item layout; viewType is not consulted.
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.sms_rates_country_item, parent, false);
      return new RecyclerView.ViewHolder(view) {
      };
    }

  }
}
