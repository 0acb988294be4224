// Stand-in for AppLovin MAX: the no-fill error its ad stand-ins report, posted on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

final class NoFill implements MaxError {
    static void report(final MaxAdListener listener, final String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(adUnitId, new NoFill()));
    }

    @Override
    public String toString() {
        return "MaxError{code=204, message=No Fill}";
    }
}
