/*
 * Shows one folder at a time in a ListView. onCreate reads the start folder and the extension
 * filter from the intent, and reloadFiles refills the shared files list for currentDir, sorts it
 * and tells the adapter to redraw. A tap on a folder moves currentDir down and reloads, and a tap
 * on a file ends the activity with RESULT_OK and its absolute path. rootDir stays fixed after
 * onCreate and is the floor that back climbs up to.
 */
package com.prinono.callfree.modules.ringtone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Browses storage from the folder given in "file_path" and returns the tapped file's path in
 * "file_path". Only folders and files ending in one of "accepted_file_extensions" are listed (all
 * files when none are given). Back climbs one folder until the starting one is reached.
 */
public class FilePickerActivity extends BaseActivity {

    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

    /**
     * The start folder. It is set once in onCreate and is the point where onBackPressed stops
     * climbing.
     */
    private File rootDir;
    private File currentDir;
    /**
     * Backing list handed to the adapter. reloadFiles clears and refills this same object rather
     * than replacing it, because the adapter keeps a reference to it.
     */
    private final ArrayList<File> files = new ArrayList<>();
    /**
     * Lower-cased suffixes. An empty list means every non-hidden file is accepted.
     */
    private final ArrayList<String> extensions = new ArrayList<>();
    private FileListAdapter adapter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.file_picker_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String startPath = intent.getStringExtra(EXTRA_FILE_PATH);
        if (startPath == null) {
            // With no start path the picker opens at the root of primary external storage.
            startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        ArrayList<String> accepted = intent.getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
        if (accepted != null) {
            for (String ext : accepted) {
                extensions.add(ext.toLowerCase(Locale.US));
            }
        }
        rootDir = new File(startPath);
        currentDir = rootDir;

        ListView listView = (ListView) findViewById(R.id.file_picker_list);
        listView.setEmptyView(findViewById(R.id.file_picker_empty));
        adapter = new FileListAdapter(files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes files directly, which matches the rows because the adapter
                // shows the same list.
                File file = files.get(position);
                if (file.isDirectory()) {
                    currentDir = file;
                    reloadFiles();
                } else {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        reloadFiles();
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir.getParentFile();
        // The paths are compared as strings, so back stops at the start folder and then closes the
        // picker. parent is null at the filesystem root, which also closes it.
        if (!currentDir.getAbsolutePath().equals(rootDir.getAbsolutePath()) && parent != null) {
            currentDir = parent;
            reloadFiles();
        } else {
            super.onBackPressed();
        }
    }

    private void reloadFiles() {
        files.clear();
        // listFiles returns null when the folder can't be read. The list then stays empty and the
        // empty view appears.
        File[] listed = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden entries are dropped, hidden folders included.
                if (file.isHidden()) {
                    return false;
                }
                // Folders always pass, so the user can browse into them whatever the filter is.
                if (file.isDirectory() || extensions.isEmpty()) {
                    return true;
                }
                String name = file.getName().toLowerCase(Locale.US);
                for (String ext : extensions) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (listed != null) {
            Collections.addAll(files, listed);
            // Folders first, then by name ignoring case.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() != f2.isDirectory()) {
                        // Example: a folder "zeta" sorts before a file "alpha.mp3", and "Beta"
                        // sorts before "gamma" whatever their case.
                        return f1.isDirectory() ? -1 : 1;
                    }
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
        }
        // The subtitle shows the folder being listed.
        toolbar.setSubtitle(currentDir.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }

    private class FileListAdapter extends ArrayAdapter<File> {

        FileListAdapter(List<File> objects) {
            super(FilePickerActivity.this, R.layout.font_picker_sdcard_list_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView has no recycled row to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.font_picker_sdcard_list_item, parent, false);
            }
            File file = getItem(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.file_picker_image);
            TextView textView = (TextView) convertView.findViewById(R.id.file_picker_text);
            textView.setSingleLine(true);
            textView.setText(file.getName());
            // The test is isFile rather than isDirectory, so anything that is not a regular file
            // gets the folder icon.
            imageView.setImageResource(file.isFile() ? R.drawable.ic_file_gray : R.drawable.ic_folder_gray);
            return convertView;
        }
    }
}
