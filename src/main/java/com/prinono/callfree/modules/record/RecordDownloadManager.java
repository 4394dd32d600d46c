/*
 * Downloads a call recording from its RecordingUrl into a temporary file with FileDownloader, then
 * moves it to its final path and publishes state on the RecordInfo's observable fields. download()
 * builds a one-task queue with its own listener and saves the status the record had before. The
 * listener updates download_progress as bytes arrive. It sets status 3 and the file size on
 * success, and restores the saved status on error. Both download() and every listener read and
 * write the static downloadingRecords map.
 */
package com.prinono.callfree.modules.record;

import android.content.Context;
import android.text.TextUtils;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.util.FileSizeUtils;
import com.prinono.callfree.util.PermissionUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton holding only the application context. downloadingRecords is keyed by
 * RecordingUrl; entries are added when a download starts and removed on completion or error.
 */
public class RecordDownloadManager {
    private static RecordDownloadManager instance;
    public static HashMap<String, RecordInfo> downloadingRecords = new HashMap<String, RecordInfo>();
    private Context context;

    /**
     * The context from the first call builds the instance, and later calls ignore their argument.
     */
    public static synchronized RecordDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDownloadManager(context);
        }
        return instance;
    }

    private RecordDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        // FileDownloader.setup has to run before download() calls FileDownloader.getImpl.
        FileDownloader.setup(this.context);
    }

    /**
     * Returns without downloading when PermissionUtils.hasGroupIPermission is false.
     * setForceReDownload makes the library fetch again even if the temporary file already exists.
     */
    public void download(RecordInfo info) {
        if (!PermissionUtils.hasGroupIPermission(context)) {
            return;
        }
        List<BaseDownloadTask> downloads = new ArrayList<>();
        FileDownloadListener listener = createDownloadListener();
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(listener);
        File tmpFile = new File(info.generateRecordTmpPath(context));
        BaseDownloadTask task = FileDownloader.getImpl().create(info.RecordingUrl);
        task.setPath(tmpFile.getAbsolutePath());
        task.setCallbackProgressTimes(6);
        task.setForceReDownload(true);
        task.setSyncCallback(false);
        task.setTag(info);
        // Tag 0 keeps the status from before this call, because status becomes 2 right after start
        // and error needs the earlier value back.
        task.setTag(0, info.download_status.get());
        downloads.add(task);
        // The list always holds the single task built above, so this block always runs, with one
        // automatic retry before error is reported.
        if (downloads.size() > 0) {
            queueSet.setAutoRetryTimes(1);
            queueSet.downloadTogether(downloads);
            queueSet.start();
            downloadingRecords.put(info.RecordingUrl, info);
            info.download_status.set(2);
        }
    }

    public FileDownloadListener createDownloadListener() {
        return new FileDownloadListener() {
            private String currentUrl;

            // Moves the temporary file onto the complete path when it exists, then removes the map
            // entry and sets status 3 and the size of the complete file. An exception here is
            // swallowed, leaving the map entry and status as they were.
            @Override
            protected void completed(BaseDownloadTask task) {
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
                        tag.download_status.set(3);
                        tag.file_size.set(FileSizeUtils.getFileSize(tag.generateRecordCompletePath(context), 2));
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // The first callback pins currentUrl, and later ones update only while the task
                // URL matches it. Progress is an integer percent: 3000 of 12000 bytes gives 300000
                // / 12000 = 25. A total of 0 is skipped, which avoids division by zero.
                if (TextUtils.isEmpty(currentUrl)) {
                    currentUrl = task.getUrl();
                }
                if (totalBytes != 0) {
                    RecordInfo tag = (RecordInfo) task.getTag();
                    if (tag != null) {
                        if (!TextUtils.isEmpty(tag.RecordingUrl)
                                && TextUtils.equals(task.getUrl(), currentUrl)) {
                            tag.download_progress.set(soFarBytes*100 / totalBytes);
                        }
                    }
                }
            }
            // Clears the pinned URL and removes the map entry. If tag 0 holds an Integer, it
            // restores the status that download() saved there.
            @Override
            protected void error(BaseDownloadTask task, Throwable throwable) {
                currentUrl = null;
                RecordInfo tag = (RecordInfo) task.getTag();
                if (tag != null) {
                    downloadingRecords.remove(tag.RecordingUrl);
                    Object previous = task.getTag(0);
                    if (previous instanceof Integer) {
                        tag.download_status.set((Integer) previous);
                    }
                }
            }
        };
    }
}
