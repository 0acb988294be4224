// Stand-in for ThinDownloadManager RetryPolicy: the timeout of the next attempt and whether another attempt is allowed.
package com.thin.downloadmanager;

public interface RetryPolicy {
    int getCurrentTimeout();

    /** Counts a failed attempt; true if another may follow. */
    boolean retry();
}
