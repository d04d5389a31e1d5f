/*
 * Builds a vertical layout as the screen's content and initializes the SDK. It then creates three
 * ads: a banner that lives in that layout, an interstitial and a reward ad. Each ad gets an Events
 * listener that logs under TAG with its placement name in front. The interstitial and reward
 * listeners override onAdLoaded to call showAd, so each appears as soon as its load ends. The
 * banner follows the activity's resume and pause, and all three ads are destroyed in onDestroy.
 */
package example.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.core.adnsdk.ADN;
import com.core.adnsdk.AdInterstitial;
import com.core.adnsdk.AdListener;
import com.core.adnsdk.AdObject;
import com.core.adnsdk.AdReward;
import com.core.adnsdk.AdRewardListener;
import com.core.adnsdk.AdView;
import com.core.adnsdk.AdViewType;
import com.core.adnsdk.ErrorMessage;

/**
 * An app's screen with the three ad formats: a banner in its layout, an interstitial and a
 * rewarded video, each shown as soon as it has loaded. Every listener event is logged.
 */
public class ExampleActivity extends Activity {
    /**
     * Public so that ExampleLauncher can filter the log by this tag, and can find the "banner:
     * onAdLoaded" line it waits for.
     */
    public static final String TAG = "ExampleActivity";

    private AdView mBanner;
    private AdInterstitial mInterstitial;
    private AdReward mReward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        ADN.initialize(this, "example-key");

        // Built after setContentView, with the content layout handed to it.
        mBanner = new AdView(this, "banner", AdViewType.BANNER, layout);
        mBanner.setAdListener(new Events("banner"));
        // The listener is set before loadAd, so no load event can come before there is a listener
        // to receive it.
        mBanner.loadAd();

        mInterstitial = new AdInterstitial(this, "interstitial");
        mInterstitial.setAdListener(new Events("interstitial") {
            @Override
            public void onAdLoaded(AdObject ad) {
                // The super call writes the onAdLoaded log line before showAd runs, so in the log
                // the load comes before any event that showing causes.
                super.onAdLoaded(ad);
                // This reads the field, which was assigned before loadAd was called, so it is
                // never null here.
                mInterstitial.showAd();
            }
        });
        // The load starts only after the listener above is set, for the same reason as the banner.
        mInterstitial.loadAd();

        mReward = new AdReward(this, "reward");
        mReward.setAdListener(new Events("reward") {
            @Override
            public void onAdLoaded(AdObject ad) {
                super.onAdLoaded(ad);
                // The same pattern as the interstitial: log the load first, then show the ad.
                mReward.showAd();
            }
        });
        mReward.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the banner gets resume and pause calls; the other two ads are only destroyed.
        mBanner.onResume();
    }

    @Override
    protected void onPause() {
        // Here the banner pauses before super.onPause, the reverse of the order in onResume.
        mBanner.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three ads are destroyed before the activity itself.
        mBanner.onDestroy();
        mInterstitial.onDestroy();
        mReward.onDestroy();
        super.onDestroy();
    }

    /** Logs each event of one placement. */
    private static class Events implements AdListener, AdRewardListener {
        /**
         * Put in front of every message, so that lines from the three ads can be told apart in one
         * log.
         */
        private final String mPlacement;

        Events(String placement) {
            mPlacement = placement;
        }

        private void log(String event) {
            Log.i(TAG, mPlacement + ": " + event);
        }

        @Override
        public void onAdLoaded(AdObject ad) {
            // The ad's title goes in quotes, so an empty title still shows as "".
            log("onAdLoaded \"" + ad.getAdTitle() + "\"");
        }

        @Override
        public void onError(ErrorMessage err) {
            log("onError " + err);
        }

        @Override
        public void onAdClicked() {
            log("onAdClicked");
        }

        @Override
        public void onAdFinished() {
            log("onAdFinished");
        }

        @Override
        public void onAdReleased() {
            log("onAdReleased");
        }

        @Override
        public boolean onAdWatched() {
            log("onAdWatched");
            return false;
        }

        @Override
        public void onAdImpressed() {
            log("onAdImpressed");
        }

        @Override
        public void onAdRewarded(String rewardItem, double rewardAmount) {
            // The amount is logged before the item.
            log("onAdRewarded " + rewardAmount + " " + rewardItem);
        }

        @Override
        public void onAdReplayed() {
            log("onAdReplayed");
        }

        @Override
        public void onAdClosed() {
            log("onAdClosed");
        }
    }
}
