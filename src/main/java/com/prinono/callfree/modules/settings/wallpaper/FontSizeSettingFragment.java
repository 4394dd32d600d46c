/*
 * Lets the user set the text size of sent messages with a seek bar while a preview list of sample
 * messages shows the result. Progress maps linearly from the small to the large size dimension,
 * both read in onAttach. The bar starts from the saved size, or from the huge size when none is
 * saved. Each later change of more than half a pixel is stored and the preview is rebound.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class FontSizeSettingFragment extends BaseFragment {

  private MessageBubbleAdapter adapter;
  private Activity activity;
  private ListView listView;
  private FontSizeSeekListener seekListener;
  private SeekBar seekBar;
  private float currentSize;

  private float smallTextSize;
  private float largeTextSize;
  private float hugeTextSize;
  private float sizeRange;

  public FontSizeSettingFragment() {
    seekListener = new FontSizeSeekListener();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    smallTextSize = activity.getResources().getDimension(R.dimen.font_size_setting_small_text_size);
    // This second assignment keeps the small size as a whole pixel count, replacing the float from
    // the line above. sizeRange is measured from it.
    smallTextSize = this.activity.getResources().getDimensionPixelSize(R.dimen.font_size_setting_small_text_size);
    largeTextSize = this.activity.getResources().getDimension(R.dimen.font_size_setting_large_text_size);
    hugeTextSize = this.activity.getResources().getDimension(R.dimen.text_size_huge);
    // Width of the scale in pixels: progress 0 maps to smallTextSize and progress 100 to
    // largeTextSize.
    sizeRange = largeTextSize - smallTextSize;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_font_size_setting, container,
            false);

    listView = (ListView) view.findViewById(R.id.font_size_demonstration_list);
    loadPreviewAdapter();
    listView.setAdapter(adapter);

	this.currentSize = loadSavedFontSize();

	seekBar = (SeekBar) view.findViewById(R.id.font_size_seek_bar);

	// without a saved size, start from the huge text size
	float sizeMultiple;
	if (currentSize != -1) {
		// With small 12 px, large 24 px and a saved 18 px, (18 - 12) / 12 = 0.5, giving progress
		// 50.
		sizeMultiple = ((currentSize - smallTextSize) / sizeRange);
	} else {
		sizeMultiple = ((hugeTextSize - smallTextSize) / sizeRange);
	}

	// setProgress clamps values outside the bar's range, as happens when the huge size lies beyond
	// the large one.
	seekBar.setProgress((int) (sizeMultiple * 100));
	// Attached after the initial setProgress, so only the user's moves save a size.
	seekBar.setOnSeekBarChangeListener(seekListener);

    return view;
  }

  private class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Inverse of the mapping in onCreateView: with the numbers above, progress 25 gives 12 * 25
      // / 100 + 12 = 15 px.
      float size = sizeRange * progress / 100.0F + smallTextSize;
      if (Math.abs(currentSize - size) > 0.5f) { // ignore changes below half a pixel
        currentSize = size;
        saveFontSize(currentSize);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      // do nothing
    }
  }

  /**
   * Even-indexed samples become primary items and odd ones secondary items. This must run after
   * listView is looked up, since the adapter is given it.
   */
  private void loadPreviewAdapter() {
      List<MessageItem> messageItems = new ArrayList<MessageItem>();
      String[] chatContentArray = getResources()
              .getStringArray(R.array.font_size_content_list);
      for (int i = 0; i < chatContentArray.length; i++) {
          boolean incoming = i % 2 == 0;
          MessageItem message = incoming ? CustomSettingsHelper.createPrimaryMessageItem(getActivity(),
                  chatContentArray[i]) : CustomSettingsHelper.createSecondaryMessageItem(getActivity(), chatContentArray[i]);
          messageItems.add(message);
      }

      adapter = new MessageBubbleAdapter(getActivity(), messageItems, listView);
  }

  private float loadSavedFontSize() {
    SettingsStore store = SettingsStore.getInstance();
    // -1 means no size has been saved yet.
    return store.getFloat("pref_compose_send_text_size", -1);
  }

  private void saveFontSize(float fontSize) {
      SettingsStore store = SettingsStore.getInstance();
      // Stores the new size, rebinds the preview list and updates the custom-settings flag.
      store.putFloat("pref_compose_send_text_size", fontSize);
      adapter.notifyDataSetChanged();
      CustomSettingsHelper.updateCustomSettingsFlag(getActivity(), null);
  }

  @Override
  public void onDestroy() {
      // Releases the preview messages and detaches the list adapter. Both steps are null-guarded,
      // so onDetach can repeat them.
      if (adapter != null) {
          adapter.clearMessages();
      }
      if (listView != null) {
          listView.setAdapter(null);
      }
      System.gc();
      super.onDestroy();
  }

  @Override
  public void onDetach() {
      if (adapter != null) {
          adapter.clearMessages();
      }
      if (listView != null) {
          listView.setAdapter(null);
      }
      super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
