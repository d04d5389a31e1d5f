/*
 * Singleton for the whole process that queues tracking requests and sends them on one background
 * thread. submit only enqueues an ad and an event. The thread then reports each pair to the
 * placement's AdServer, if there is one. For impressions and clicks, it also passes each tracker
 * URL to every registered Tracking handler that accepts it. release cancels the thread and clears
 * the context and handlers.
 */
package com.core.adnsdk;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class TrackingManager {
	private static final String TAG = "TrackingManager";
	private volatile static TrackingManager mTrackingManager = null;

	/**
	 * Only the context from the first call is kept; later calls ignore theirs.
	 */
	public static TrackingManager getInstance(Context ctx) {
		if (mTrackingManager == null) {
			synchronized (TrackingManager.class) {
				if (mTrackingManager == null) {
					mTrackingManager = new TrackingManager(ctx);
				}
			}
		}
		return mTrackingManager;
	}

	private Context mContext;
	private TrackingThread mTrackingService;
	private final ArrayList<Tracking> mTrackings;

	private TrackingManager(Context ctx) {
		mContext = ctx;

		mTrackingService = new TrackingThread();
		mTrackingService.start();

		mTrackings = new ArrayList<Tracking>();
		mTrackings.add(new MiaoZhenTracking());
	}

	public void release() {
		mTrackingService.cancel();
		mTrackingService = null;
		mTrackings.clear();
		mContext = null;
	}

	public void submit(AdObject adObj, TrackingEvent track) {
		mTrackingService.submit(adObj, track);
	}

	private void doTrackEvent(final AdObject adObj, final TrackingEvent track) {
		VLog.i(TAG,
				"Send track event : " + track.name() + " (" + adObj
						+ ")");

		// check if should make track event using server-to-server
		AdServer adServer = CentralManager.getInstance().getAdServer(
				adObj.getPlaceId());
		// Server-side tracking runs for every event type, and its outcome is ignored by the empty
		// handler.
		if (adServer != null) {
			adServer.track(adObj.getPlaceId(), adObj.getPlaceName(), adObj,
					track, new AdServer.TrackHandler() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure(String errMsg) {
						}
					});
		}

		// check if should make impression/click event
		if ((track == TrackingEvent.EVENT_IMPRESSION)
				|| (track == TrackingEvent.EVENT_CLICK)) {
			if (track == TrackingEvent.EVENT_IMPRESSION) {
				List<Tracker> list = adObj.getImpressionTrackers();
				for (final Tracker tracker : list) {
					// A URL accepted by several handlers is sent by each one.
					for (final Tracking t : mTrackings) {
						if (t.accept(tracker.getUrl())) {
							t.doImpression(mContext, tracker.getUrl());
						}
					}
				}
			} else {
				List<Tracker> list = adObj.getClickTrackers();
				for (final Tracker tracker : list) {
					for (final Tracking t : mTrackings) {
						if (t.accept(tracker.getUrl())) {
							t.doClick(mContext, tracker.getUrl());
						}
					}
				}
			}
		}
	}

	private class TrackingThread extends CancellableThread {
		private final ConcurrentLinkedQueue<Pair<AdObject, TrackingEvent>> mTrackingQueue = new ConcurrentLinkedQueue<Pair<AdObject, TrackingEvent>>();

		public TrackingThread() {
		}

		public void submit(AdObject adObj, TrackingEvent track) {
			mTrackingQueue.offer(new Pair<AdObject, TrackingEvent>(adObj, track));
			// The item is queued before the wake, so the thread finds it once it runs.
			wake();
		}

		@Override
		public void run() {
			while (!isCancelled()) {
				Pair<AdObject, TrackingEvent> toTrack = null;
				try {
					// Takes at most one item per loop; when the queue is empty it waits on this
					// thread object until woken.
					if (mTrackingQueue.peek() != null) {
						synchronized (mTrackingQueue) {
							if (mTrackingQueue.peek() != null) {
								toTrack = mTrackingQueue.poll();
							}
						}
					}
					if (toTrack == null) {
						synchronized (this) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt restarts the loop, so the cancel check runs again.
					continue;
				}

				// Then track it
				if (toTrack != null) {
					try {
						// Exceptions are logged so that one failing event does not end the thread.
						doTrackEvent(toTrack.first, toTrack.second);
					} catch (Exception e) {
						VLog.e(TAG,
								"TrackingService: error = "
										+ Utils.getExceptionCallStack(e));
					}
				}
			}

			// Items still queued at cancel time are dropped unsent.
			mTrackingQueue.clear();
		}
	}
}
