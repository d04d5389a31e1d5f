/*
 * Drives a rewarded video ad end to end on the shared test server: it loads the ad, shows it,
 * launches the RewardActivity the SDK asked for and plays its 2-second video to the end. Listener
 * callbacks are recorded as strings in order, so the assertions check both which events fired and
 * how many times. The reward must arrive once, at the video's end. A replay must play again
 * without a second reward, and only the close button finishes the screen.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static com.core.adnsdk.VideoScreensTest.launch;
import static com.core.adnsdk.VideoScreensTest.surfaceUp;
import static com.core.adnsdk.VideoScreensTest.waitForPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    @Test
    public void theRewardComesOnceWhenTheVideoEndsThenReplayAndClose() throws Exception {
        Activity activity = StandIn.startSdk();
        // Every media source reports 2000 ms, so the 2500 ms idles below are sure to run the video
        // past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<String> events = new ArrayList<>();
        AdReward reward = new AdReward(activity, "reward", AdRewardType.REWARD_VIDEO);
        reward.setAdListener(new AdRewardListenerAdapter() {
            @Override
            public void onAdRewarded(String rewardItem, double rewardAmount) {
                events.add("rewarded");
            }

            @Override
            public void onAdReplayed() {
                events.add("replayed");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        });
        reward.loadAd();
        waitFor("the reward ad", reward::isLoaded);
        reward.showAd();

        ActivityController<RewardActivity> screen = launch(RewardActivity.class, shadowOf(activity).getNextStartedActivity());
        final ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        waitFor("the ad drawn", () -> root.getVisibility() == View.VISIBLE);
        RewardViewHolder holder = (RewardViewHolder) root.getChildAt(0).getTag();
        ViewGroup layout = (ViewGroup) holder.layoutView;
        // Replay and close are found by position, as the last two children of the layout; adding a
        // view after them breaks these lookups.
        View replay = layout.getChildAt(layout.getChildCount() - 2);
        View close = layout.getChildAt(layout.getChildCount() - 1);

        surfaceUp(holder.videoPlayer);
        waitForPlaying("the video playing", holder.videoPlayer);
        // Back pressed while the video plays must not finish the screen.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Exactly one reward by now; a second "rewarded" after the replay would fail the final
        // check.
        assertEquals("[rewarded]", events.toString());
        // The main image shows again once the video has ended.
        assertEquals(View.VISIBLE, holder.mainImageView.getVisibility());

        replay.performClick();
        waitForPlaying("the video playing again", holder.videoPlayer);
        // The replay is also run to its end before closing, since it has the same 2000 ms length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        close.performClick();
        assertTrue(screen.get().isFinishing());
        // The screen is taken down through its lifecycle before the final event list is read.
        screen.pause().stop().destroy();
        assertEquals("[rewarded, replayed, closed]", events.toString());
    }
}
