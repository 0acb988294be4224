// Stand-in for ThinDownloadManager: downloads each request over HttpURLConnection on a pool thread into the destination file,
// reporting progress, completion or failure to the request's listener on the main looper.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor;

    public ThinDownloadManager(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize, runnable -> {
            Thread thread = new Thread(runnable, "ThinDownloadManager");
            thread.setDaemon(true);
            return thread;
        });
    }

    public int add(final DownloadRequest request) {
        request.downloadId = nextId.getAndIncrement();
        executor.execute(() -> download(request));
        return request.downloadId;
    }

    /** Lets the worker threads end once the queued downloads are done. */
    public void release() {
        // Queued downloads still run and report to their listeners here, while the library's
        // release drops pending requests and stops its dispatcher threads.
        executor.shutdown();
    }

    private void download(DownloadRequest request) {
        File file = new File(request.destinationUri.getPath());
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection.setConnectTimeout(request.retryPolicy.getCurrentTimeout());
                connection.setReadTimeout(request.retryPolicy.getCurrentTimeout());
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    fail(request, ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response:" + code + " message:" + connection.getResponseMessage());
                    return;
                }
                transfer(request, connection, file);
                mainHandler.post(() -> request.statusListener.onDownloadComplete(request));
                return;
            } catch (FileError e) {
                file.delete();
                fail(request, ERROR_FILE_ERROR, e.getMessage());
                return;
            } catch (IOException e) {
                file.delete();
                if (!request.retryPolicy.retry()) {
                    fail(request, ERROR_HTTP_DATA_ERROR, "Error in the data transfer: " + e);
                    return;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private void transfer(final DownloadRequest request, HttpURLConnection connection, File file) throws IOException {
        final long total = connection.getContentLengthLong();
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new FileError("Cannot create directory " + dir);
        }
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            throw new FileError("Cannot write " + file + ": " + e.getMessage());
        }
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final long downloaded = done;
                final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    mainHandler.post(() -> request.statusListener.onProgress(request, total, downloaded, progress));
                }
            }
        } finally {
            out.close();
        }
    }

    private void fail(final DownloadRequest request, final int code, final String message) {
        mainHandler.post(() -> request.statusListener.onDownloadFailed(request, code, message));
    }

    private static class FileError extends IOException {
        FileError(String message) {
            super(message);
        }
    }
}
