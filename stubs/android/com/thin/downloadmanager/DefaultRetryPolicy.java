// Stand-in for ThinDownloadManager DefaultRetryPolicy: 5 s timeout, one retry, timeout doubled on retry.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {
    private int currentTimeout = 5000;
    private int retryCount;

    @Override
    public int getCurrentTimeout() {
        return currentTimeout;
    }

    @Override
    public boolean retry() {
        retryCount++;
        currentTimeout *= 2;
        return retryCount <= 1;
    }
}
