/*
 * Shows fonts supplied by other installed packages, each row drawn in its own font loaded from
 * that package's assets. setFontLists flattens several lists into fontItems, the list the adapter
 * wraps, and refreshes the view once the adapter exists. Tapping a row opens a preview dialog in
 * that font. Confirming it returns the FontItem to the host activity under "font_item" and
 * finishes that activity. Back presses are never consumed here.
 */
package com.prinono.callfree.modules.settings.fontpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.common.theme.font.FontItem;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class FontListFragment extends ListFragment implements BackPressHandler {
    /**
     * Created with the fragment, so setFontLists can fill it even before onCreate. The adapter
     * built later wraps this same list and shows whatever it already holds.
     */
    private ArrayList<FontItem> fontItems = new ArrayList<FontItem>();
    private FontListAdapter adapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        adapter = new FontListAdapter(getActivity(), fontItems);
        setListAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the contents with all lists appended in array order. For example, lists of 3 and 2
     * items give 5 rows.
     */
    public void setFontLists(ArrayList<FontItem>[] fontLists) {
        fontItems.clear();
        for (ArrayList<FontItem> value : fontLists) {
            fontItems.addAll(value);
        }
        // Notification is skipped before onCreate or while detached. The adapter reads the filled
        // list whenever it is next drawn.
        if (adapter != null && getActivity() != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always false, since this list has no inner navigation, so the host handles back.
        return false;
    }
    /**
     * Kept in each row's tag so recycled rows skip the findViewById lookups.
     */
    class FontItemViewHolder {
        TextView nameView;
        TextView packageView;
    }

    private class FontListAdapter extends ArrayAdapter<FontItem> {
        ArrayList<FontItem> items;
        Context context;
        public FontListAdapter(Context context, ArrayList<FontItem> fontItems) {
            // Resource 0 is passed because getView inflates its own layout.
            super(context, 0, fontItems);
            items = fontItems;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the wrapped list's size directly, giving 0 when the list is null.
            return items != null ? items.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FontItem fontItem = items.get(position);
            FontItemViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.font_picker_other_list_item, parent, false);

                viewHolder = new FontItemViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.font_name);
                viewHolder.packageView = (TextView) convertView.findViewById(R.id.package_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FontItemViewHolder) convertView.getTag();
            }

            viewHolder.nameView.setText(fontItem.mFontName);
            viewHolder.packageView.setText(fontItem.mPackageName);
            try {
                // The package context gives access to the other package's assets, and mFilePath is
                // an asset path inside that package. A missing package or asset is caught, and the
                // row is still returned.
                Context targetContext = getActivity().createPackageContext(fontItem.mPackageName, Context.CONTEXT_IGNORE_SECURITY);
                Typeface faceSelected = Typeface.createFromAsset(targetContext.getAssets(), fontItem.mFilePath);
                viewHolder.nameView.setTypeface(faceSelected);
                viewHolder.packageView.setTypeface(faceSelected);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new listener is set on every bind, replacing any listener left by a recycled row,
            // so a tap always acts on this position's fontItem.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                    builder.title(R.string.dialog_title_to_pick_font);
                    builder.titleColor(R.color.black_87_alpha);
                    TextView textView = new TextView(getActivity());
                    builder.customView(textView);
                    builder.positiveText(R.string.dialog_ok);
                    builder.positiveColor(R.color.accent_color);
                    builder.negativeText(R.string.dialog_cancel);
                    builder.negativeColor(R.color.accent_color);
                    // OK puts the item into the result intent and finishes the host activity.
                    // Cancel runs no code of its own.
                    builder.callback(new CustomDialog.ButtonListener() {
                        @Override
                        public void onPositive(CustomDialog dialog) {
                            Log.d("Test", fontItem.mFilePath);
                            Intent intent = new Intent();
                            intent.putExtra("font_item", fontItem);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();

                        }

                        @Override
                        public void onNegative(CustomDialog dialog) {

                        }
                    });

                    CustomDialog dialog = builder.build();
                    TextView dialogTextView = (TextView) dialog.getCustomView();

                    dialogTextView.setText(R.string.font_preview_text);
                    dialogTextView.setTextSize(20);
                    dialogTextView.setTextColor(getResources().getColor(R.color.black_87_alpha));
                    // The preview loads the typeface again from the package's assets, the same way
                    // the row does.
                    try {
                        Context targetContext = getActivity().createPackageContext(fontItem.mPackageName, Context.CONTEXT_IGNORE_SECURITY);
                        Typeface faceSelected = Typeface.createFromAsset(targetContext.getAssets(), fontItem.mFilePath);
                        dialogTextView.setTypeface(faceSelected);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialog.show();

                }
            });
            return convertView;
        }
    }
}
