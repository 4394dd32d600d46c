package com.prinono.callfree.modules.record;

import android.content.Context;
import android.text.TextUtils;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.util.FileSizeUtils;
import com.prinono.callfree.util.PermissionUtils;

import f.h.a.i_2;
import f.h.a.m_2;
import f.h.a.r;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton holding only the application context. downloadingRecords is keyed by
 * RecordingUrl; entries are added when a download starts and removed only on completion.
 */
public class RecordDownloadManager {
    private static RecordDownloadManager instance;
    public static HashMap<String, RecordInfo> downloadingRecords = new HashMap<String, RecordInfo>();
    private Context context;

    public static synchronized RecordDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDownloadManager(context);
        }
        return instance;
    }

    private RecordDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns without action when the group permission is missing. The file goes to the tmp path
     * first and is renamed to the complete path when done.
     */
    public void download(RecordInfo info) {
        if (!PermissionUtils.hasGroupIPermission(context)) {
            return;
        }
        List<f.h.a.a> downloads = new ArrayList<>();
        i_2 listener = createDownloadListener();
        m_2 queueSet = new m_2(listener);
        File tmpFile = new File(info.generateRecordTmpPath(context));
        f.h.a.a task = r.d().c(info.RecordingUrl);
        task.g(tmpFile.getAbsolutePath());
        task.Q(6);
        task.G(true);
        task.e(false);
        task.r(info);
        task.l().a();
        downloads.add(task);
        if (downloads.size() > 0) {
            queueSet.b(1);
            queueSet.a(downloads);
            queueSet.c();
            downloadingRecords.put(info.RecordingUrl, info);
            // Status 2 while downloading, 3 once completed.
            info.download_status.g(2);
        }
    }

    public i_2 createDownloadListener() {
        return new i_2() {
            private String currentUrl;

            @Override
            protected void b(f.h.a.a task) {
                // Moves the temp file into place, then clears the map entry, sets status 3 and
                // stores the size. A thrown exception leaves entry and status unchanged.
                RecordInfo tag = (RecordInfo) task.getTag();
                currentUrl = null;
                if (tag != null && context != null) {
                    try {
                        File tmp = new File(tag.generateRecordTmpPath(context));
                        File file = new File(tag.generateRecordCompletePath(context));
                        if (tmp.exists()) {
                            tmp.renameTo(file);
                        }
                        downloadingRecords.remove(tag.RecordingUrl);
                        tag.download_status.g(3);
                        tag.file_size.g(FileSizeUtils.getFileSize(tag.generateRecordCompletePath(context), 2));
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            protected void k(f.h.a.a task) {

            }

            @Override
            protected void f(f.h.a.a task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void g(f.h.a.a task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void h(f.h.a.a task, int soFarBytes, int totalBytes) {
                // Progress counts only for the first URL seen since the last completion or error.
                // It is a percentage, e.g. 512000 of 2048000 bytes gives 25; a zero total is
                // skipped.
                if (TextUtils.isEmpty(currentUrl)) {
                    currentUrl = task.E();
                }
                if (totalBytes != 0) {
                    RecordInfo tag = (RecordInfo) task.getTag();
                    if (tag != null) {
                        if (!TextUtils.isEmpty(tag.RecordingUrl)
                                && TextUtils.equals(task.E(), currentUrl)) {
                            tag.download_progress.g(soFarBytes*100 / totalBytes);
                        }
                    }
                }
            }
            @Override
            protected void d(f.h.a.a task, Throwable throwable) {
                currentUrl = null;
            }
        };
    }
}
