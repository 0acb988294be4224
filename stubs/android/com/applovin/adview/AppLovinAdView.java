// Stand-in for AppLovin AppLovinAdView: an empty RelativeLayout (inflatable from XML) whose loads answer no fill to its load listener.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public class AppLovinAdView extends RelativeLayout {
    private static final int NO_FILL = 204;
    private AppLovinAdLoadListener loadListener;

    public AppLovinAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    /**
     * The display, event and click listeners are dropped and never called.
     */
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void loadNextAd() {
        // Every call just posts a no-fill failure; no ad loads.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadListener != null) {
                loadListener.failedToReceiveAd(NO_FILL);
            }
        });
    }
}
