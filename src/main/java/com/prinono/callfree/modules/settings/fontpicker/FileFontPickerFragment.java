/*
 * Lets the user browse the file system from the external storage root and pick a .ttf file as a
 * font. Each directory listing is rebuilt by reloadFiles into the same fileList that the adapter
 * wraps, with directories first, then names ignoring case. Tapping a directory descends into it,
 * and onBackPressed climbs to the parent until rootDir is reached. Tapping a file shows a preview
 * dialog. Confirming it returns a FontItem to the host activity under "font_item" and finishes
 * that activity. onCreate must run before reloadFiles, because it creates the list, adapter and
 * filter extensions that reloadFiles uses.
 */
package com.prinono.callfree.modules.settings.fontpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.common.theme.font.FontItem;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.textfun.text.free.call.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileFontPickerFragment extends ListFragment implements BackPressHandler {


    /**
     * Computed once when the class loads. It serves as both the starting directory and the lowest
     * directory the user can navigate back to.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().toString();

    protected File currentDir;
    protected File rootDir;
    protected FileListAdapter adapter;
    /**
     * This is the very list object the adapter was built with, so reloadFiles refills it in place
     * rather than replacing it.
     */
    protected ArrayList<File> fileList;
    /**
     * When false, hidden entries are left out of every listing. Nothing in this class sets it to
     * true.
     */
    protected boolean showHiddenFiles = false;
    // Filters
    protected String[] extensions;

    @Override
    public boolean onBackPressed() {
        // Paths are compared as strings, so two different File objects for the storage root still
        // match. Returning false at the root lets the caller handle back itself.
        if (rootDir.getAbsolutePath().equals(currentDir.getAbsolutePath())) {
            return false;
        }

        // getParentFile is null at the top of the file system, so there is nowhere further up to
        // go.
        if (currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            reloadFiles();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Each list item is a File taken from fileList.
        final File file = (File) l.getItemAtPosition(position);
        if (file.isFile() == true) {
            final FontItem fontItem = new FontItem();
            fontItem.mFilePath = file.getAbsolutePath();
            // String.replace strips every ".ttf" in the name, not only the suffix. For example,
            // "Roboto.ttf" becomes "Roboto".
            fontItem.mFontName = file.getName().replace(".ttf", "");
            fontItem.mGridType = 5;
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.title(R.string.dialog_title_to_pick_font);
            builder.titleColor(R.color.black_87_alpha);
            TextView textView = new TextView(getActivity());
            builder.customView(textView);
            builder.positiveText(R.string.dialog_ok);
            builder.positiveColor(R.color.accent_color);
            builder.negativeText(R.string.dialog_cancel);
            builder.negativeColor(R.color.accent_color);
            // OK puts the FontItem into the result intent and finishes the host activity. Cancel
            // runs no code of its own.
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
            // The dialog's custom view is cast back to TextView, which holds only because a
            // TextView was passed to customView above.
            TextView dialogTextView = (TextView) dialog.getCustomView();

            dialogTextView.setText(R.string.font_preview_text);
            dialogTextView.setTextSize(20);
            dialogTextView.setTextColor(getResources().getColor(R.color.black_87_alpha));
            // createFromFile throws for a missing or invalid font. The exception is caught so the
            // dialog still shows, using the default typeface.
            try {
                Typeface faceSelected = Typeface.createFromFile(fontItem.mFilePath);
                dialogTextView.setTypeface(faceSelected);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dialog.show();
        } else {
            // Any entry that is not a regular file is treated as a directory to enter, and the
            // list is refreshed for it.
            currentDir = file;
            reloadFiles();
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Both directories start at the same path, so a back press before any navigation returns
        // false at once.
        currentDir = new File(externalStorageRoot);
        rootDir = new File(externalStorageRoot);
        fileList = new ArrayList<>();
        // The suffix check is case-sensitive, so "A.TTF" is filtered out while "a.ttf" is kept.
        extensions = new String[]{".ttf"};
        // The adapter must exist before onResume calls reloadFiles, which notifies it.
        adapter = new FileListAdapter(getActivity(), fileList);
        setListAdapter(adapter);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-listing on every resume picks up files added or removed while the fragment was away.
     */
    public void onResume() {
        reloadFiles();

        super.onResume();
    }

    /**
     * listFiles returns null for an unreadable path or one that is not a directory. In that case
     * the list stays empty, but the adapter is still notified so the screen clears.
     */
    protected void reloadFiles() {
        fileList.clear();
        FontFileFilter filter = new FontFileFilter(extensions);
        File[] files = currentDir.listFiles(filter);

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isHidden() || showHiddenFiles) {
                    fileList.add(file);
                }
            }
            // Directories first, then by name
            Collections.sort(fileList, new FileComparator());
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Reuses a recycled row when one is given, otherwise inflates the item layout, then shows the
     * entry's name with a file or folder icon.
     */
    private class FileListAdapter extends ArrayAdapter<File> {
        private List<File> files;

        public FileListAdapter(Context context, List<File> objects) {
            // The android.R.id.text1 id is used only by ArrayAdapter's default getView, which this
            // class overrides.
            super(context, R.layout.font_picker_sdcard_list_item, android.R.id.text1, objects);
            files = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.font_picker_sdcard_list_item, parent, false);
            }

            File file = files.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.file_picker_image);
            TextView textView = (TextView) convertView.findViewById(R.id.file_picker_text);

            textView.setSingleLine(true);
            textView.setText(file.getName());


            if (file.isFile()) {
                // show file image
                imageView.setImageResource(R.drawable.ic_file_gray);
            } else {
                // shows directory image
                imageView.setImageResource(R.drawable.ic_folder_gray);
            }

            return convertView;
        }
    }

    /**
     * Sorts directories above files, then by name ignoring case. For example, folder "zeta" comes
     * before file "A.ttf", and "A.ttf" comes before "b.ttf".
     */
    private class FileComparator implements Comparator<File> {

        public int compare(File f1, File f2) {

            // A reference check that returns 0 for the same object without touching the file
            // system.
            if (f1 == f2) {
                return 0;
            }

            if (f1.isDirectory() && f2.isFile()) {
                // Show directories above files
                return -1;
            }

            if (f1.isFile() && f2.isDirectory()) {
                // Show files below directories
                return 1;
            }

            // Sort by name, ignoring case
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }


    /**
     * Accepts every directory so the user can keep navigating. A file passes only if its name ends
     * with one of the extensions. A null or empty extensions array accepts every file.
     */
    private class FontFileFilter implements FilenameFilter {

        private String[] extensions;

        public FontFileFilter(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String filename) {

            // Builds a File for each name to ask the file system whether it is a directory, so
            // every entry costs one extra lookup.
            if (new File(dir, filename).isDirectory()) {
                // Accept all directory names
                return true;
            }

            if (extensions != null && extensions.length > 0) {
                for (int i = 0; i < extensions.length; i++) {
                    if (filename.endsWith(extensions[i])) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

    }
}
