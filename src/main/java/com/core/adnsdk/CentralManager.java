/*
 * Singleton hub of the ad SDK. It wires the per-area managers together, turns placement load
 * requests into ready AdObjects, binds those ads to host views for impression and click tracking,
 * and relays results to a CentralManagerListener kept per placeId. A load runs loadAd, then a
 * PlacementManager task calling AdInfoManager.fetchAdInfo, then onAdInfoLoaded or onAdInfoFailed,
 * then ResourceManager.fetchResources, then onAdResourceReady or onAdResourceFailed, with
 * retryFetching queuing loadAd again after failures. Register, unregister, pause and resume share
 * one single-thread executor, so their map updates happen in submission order, and most listener
 * callbacks are posted to the main thread. getInstance(Context) must run first, init(String) must
 * set a key before loadAd can succeed, and release() tears everything down and clears the
 * singleton.
 */
package com.core.adnsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.soldelia.management.AdViewLoader;
import com.resources.reflection.ResFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

class CentralManager implements	AdInfoManager.AdInfoManagerListener,
								ResourceManager.ResourceManagerListener,
                                VideoPlayer.VideoPlayerListener {

    /**
     * Callbacks a host registers per placeId through setListener. Results for a placement with no
     * registered listener are dropped. Most are delivered on the main thread through
     * runOnUiThread, but the video callbacks and onAdReleased run on whichever thread triggers
     * them.
     */
    public interface CentralManagerListener {
		void onAdReady(AdObject adObject);
        void onAdError(AdObject adObject, ErrorMessage errorMessage);
		void onAdClicked(AdObject adObject);
		void onAdFinished(AdObject adObject);
		void onAdReleased(AdObject adObject);
		boolean onAdWatched(AdObject adObject);
		void onAdImpressed(AdObject adObject);
        void onVideoPause(AdObject adObject);
        void onVideoStart(AdObject adObject);
        void onVideoFinish(AdObject adObject);
	}
	
	private final static String TAG = "CentralManager";
	
	/**
	 * loadAd and preloadAd return at once, and hasAd returns false, on devices below this API
	 * level.
	 */
	private final static int SDK_SUPPORT_VERSION = Build.VERSION_CODES.GINGERBREAD;
    /**
     * Pool size passed to AdInfoManager.init by the init overloads that take no explicit count.
     */
    private final static int DEFAULT_PLACEMENT_POOL_SIZE = 3;
    private final static long CHECK_INIT_DELAY_MILLIS = 200;
    private final static long CHECK_PERIOD_MILLIS = 60 * 60 * 1000;
	/**
	 * Thread count of mWorkerExecutorService, which runOnWorkerThread uses for work started from
	 * the main thread.
	 */
	private final static int WORKER_THREAD_LIMIT = 2;
	/**
	 * Retries retryFetching will queue for a placement before it resets the counter and lets the
	 * caller report an error.
	 */
	private final static int MAX_RETRY_COUNT = 3;
	
	/**
	 * Supplies the wait before each retry, indexed by the retry number, which runs from 1 to
	 * MAX_RETRY_COUNT; the retry task sleeps that many seconds.
	 */
	private final RetryInterval mRetryInterval = new RetryInterval();
	
	private Context                           mContext                     = null;
    private SDKController                     mSDKController               = null;
	private ConnectivityManager               mConnectivityManager         = null;
	private ResourceManager                   mResourceManager             = null;
	private AdInfoManager                     mAdInfoManager               = null;
	private ImpressionManager                 mImpressionManager           = null;
	private TrackingManager                   mTrackingManager             = null;
	/**
	 * Package-private so CheckAppListTask can read the ad server list directly.
	 */
	AdServerManager                           mAdServerManager             = null;
	private PlacementManager                  mPlacementManager            = null;
	/**
	 * Listener per placeId. Every callback looks the placement up at delivery time, so
	 * resetListener or releaseResources silences a placement even for callbacks already queued.
	 */
	private ConcurrentHashMap<String, CentralManagerListener>	mListenerMap = null;

    /**
     * Live registrations, mapping each ad to its container and clickable views. Updated from tasks
     * on mSerialExecutorService, which keeps register and unregister steps for an ad in order.
     */
    private HashMap<AdObject, Pair<ViewGroup, List<View>>>			mRegisterMap             = null;
    /**
     * Registrations stashed by pauseImpression so resumeImpression can restore the same container
     * and views. The two ByMyOwn maps play the same two roles for the registration path that
     * passes true to ImpressionManager.
     */
    private HashMap<AdObject, Pair<ViewGroup, List<View>>>			mPausedRegisterMap       = null;
    private HashMap<AdObject, Pair<ViewGroup, List<View>>>			mRegisterByMyOwnMap      = null;
    private HashMap<AdObject, Pair<ViewGroup, List<View>>>			mPausedRegisterByMyOwnMap = null;
	
	/**
	 * Retry count per placeId, created at 0 by init and removed by releaseResources. A missing key
	 * tells retryFetching the placement is gone, so no retry is queued for it.
	 */
	private ConcurrentHashMap<String, Integer> mRetryMap         = null;
	
	/**
	 * Integer id to AdObject, with mReversedAdObjectMap as the inverse. Together they let an ad be
	 * handed to a video activity as an int Intent extra and be looked up again through
	 * getAdObject.
	 */
	private HashMap<Integer, AdObject>         mAdObjectMap         = null;
	private HashMap<AdObject , Integer>        mReversedAdObjectMap = null;
	/**
	 * Ad whose most recent toAction call succeeded. resumeImpression checks it to send
	 * onAdFinished once, when that ad's registration is restored after the action.
	 */
	private AdObject						   mLastCallToActionAdObject;
	
	/**
	 * Bound to the main looper; runOnUiThread posts through it when called from another thread.
	 */
	private Handler mHandler = null;
    private ScheduledExecutorService          mScheduledService        = null;
    private ScheduledFuture<?>                mScheduledServiceFuture  = null;
    /**
     * Single thread, so register, unregister and pause or resume tasks run one at a time in the
     * order they were submitted.
     */
    private ExecutorService                   mSerialExecutorService   = null;
    private ExecutorService                   mWorkerExecutorService   = null;

    private AdViewLoader					  mAdViewLoader       	   = null;

    private final static boolean CHECK_APP_LIST       = false;
    private final static boolean GAIN_AUDIO_FOCUS     = true;

    /**
     * Video players per placeId that the audio focus listener mutes, ducks or restores. Filled by
     * trackVideoForPlaying.
     */
    private HashMap<String, ArrayList<VideoPlayer>> mVideoPlayerMap    = null;
    /**
     * True only while a granted requestAudioFocus call has not yet been abandoned.
     */
    private boolean                           	    mIsGainedAudioFocus = false;

	/**
	 * Only logs connectivity changes. It is added at construction and removed again in release().
	 */
	private ConnectivityManager.ConnectivityListener mConnectivityListener = new ConnectivityManager.ConnectivityListener() {

		@Override
		public void isConnected(boolean isConnected, int type) {

			if (isConnected) {
                VLog.d(TAG, "network is connected, type = " + type);
            } else {
                VLog.d(TAG, "network is disconnected");
            }
		}

		@Override
		public void isWifiConnected(boolean isConnected) {

			if (isConnected) {
                VLog.d(TAG, "wifi is connected");
            } else {
                VLog.d(TAG, "wifi is disconnected");
            }
		}

	};
	
	/**
	 * Volatile so the double-checked locking in getInstance(Context) never hands out a partly
	 * constructed instance.
	 */
	private static volatile CentralManager mCentralManager = null;
	
	/**
	 * Creates the singleton on the first call. Later calls ignore ctx and return the existing
	 * instance, so the first context passed decides which application context is kept.
	 */
	public static CentralManager getInstance(Context ctx) {

        if (mCentralManager == null) {
            synchronized (CentralManager.class) {
                if (mCentralManager == null) {
                    mCentralManager = new CentralManager(ctx);
                }
            }
        }

		return mCentralManager;
	}
	
	/**
	 * For callers that run after setup. It throws IllegalStateException until getInstance(Context)
	 * has run, and again after release() clears the instance.
	 */
	public static CentralManager getInstance() {

        requireInitialization();

		return mCentralManager;
	}
	
	private static void requireInitialization() {

        if (mCentralManager == null) {
            throw new IllegalStateException("CentralManager hasn't been initialized");
        }
	}
	
	private CentralManager(Context context) {

        construct(context);
    }
	
	private void construct(Context context) {

        if (context == null) {
            return;
        }

        // The application context is kept instead of the caller's, so the singleton holds no
        // activity.
        mContext = context.getApplicationContext();

        VLog.i(TAG, "init SDKController");
        mSDKController = SDKController.getInstance(context.getApplicationContext());

        VLog.i(TAG, "init ConnectivityManager");
        mConnectivityManager = ConnectivityManager.getInstance(context.getApplicationContext());

        VLog.i(TAG, "init AdServerManager");
        mAdServerManager = AdServerManager.getInstance(context.getApplicationContext());

        VLog.i(TAG, "init ResourceManager");
        mResourceManager = ResourceManager.getInstance(context.getApplicationContext());

        VLog.i(TAG, "init AdInfoManager");
        mAdInfoManager   = AdInfoManager.getInstance(context.getApplicationContext());

        VLog.i(TAG, "init ImpressionManager");
        mImpressionManager = ImpressionManager.getInstance();

        VLog.i(TAG, "init TrackingManager");
        mTrackingManager = TrackingManager.getInstance(context.getApplicationContext());

        VLog.i(TAG, "init PlacementManager");
        mPlacementManager = PlacementManager.getInstance(context.getApplicationContext());

        // Registering this object routes ad info and resource results into onAdInfoLoaded,
        // onAdInfoFailed, onAdResourceReady and onAdResourceFailed.
        mResourceManager.setListener(this);
        mAdInfoManager.setListener(this);

        mListenerMap           = new ConcurrentHashMap<String, CentralManagerListener>();
        mRegisterMap           = new HashMap<AdObject, Pair<ViewGroup, List<View>>>();
        mPausedRegisterMap     = new HashMap<AdObject, Pair<ViewGroup, List<View>>>();
        mRegisterByMyOwnMap    = new HashMap<AdObject, Pair<ViewGroup, List<View>>>();
        mPausedRegisterByMyOwnMap = new HashMap<AdObject, Pair<ViewGroup, List<View>>>();
        mRetryMap              = new ConcurrentHashMap<String, Integer>();
        mAdObjectMap           = new HashMap<Integer, AdObject>();
        mReversedAdObjectMap   = new HashMap<AdObject, Integer>();

        mHandler = new Handler(mContext.getMainLooper());

        ADNLogger.getInstance().init(mContext.getApplicationContext());

        // One scheduler thread, one serial thread for the view registration maps, and a worker
        // pool of WORKER_THREAD_LIMIT threads.
        mScheduledService      = Executors.newScheduledThreadPool(1);
        mSerialExecutorService = Executors.newFixedThreadPool(1);
        mWorkerExecutorService = Executors.newFixedThreadPool(WORKER_THREAD_LIMIT);

        checkAppList(mContext);

        mAdViewLoader          = new AdViewLoader();

        mVideoPlayerMap        = new HashMap<String, ArrayList<VideoPlayer>>();

        mIsGainedAudioFocus    = false;

        mConnectivityManager.addConnectivityListener(mConnectivityListener);

        // The SDK version, a dot, then the build, compared below with the string the server
        // returns.
        final String currentVersion = SDKController.getInstance().getSdkVersion() + "."
                + SDKController.getInstance().getSdkBuild();

        VLog.i(TAG, "CentralManager constructed!");
        VLog.i(TAG, "SDK version name: " + SDKController.getInstance().getSdkName());
        VLog.i(TAG, "SDK version Code: " + currentVersion);

        // Goes through runOnWorkerThread, so when construction happens on the main thread the
        // version lookup runs on the worker pool instead.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                SDKController.getInstance().getDeviceInfo().getLatestVersion(context, new SDKDeviceInfo.VersionListener() {
                    @Override
                    public void onFailed(String url) {
                        VLog.i(TAG, "Cannot query the most updated SDK version!");
                    }

                    @Override
                    public void onFinished(String data) {
                        if (data == null) {
                            return;
                        }

                        VLog.i(TAG, "Latest SDK version code = " + data);

                        if (data.equals(currentVersion)) {
                            return;
                        }

                        // The comparison is lexicographic String order, not numeric. For example
                        // "3.1.0" against "3.2.0" differs at the third character and is negative,
                        // so the update warning is logged. Equal strings have already returned.
                        if (currentVersion.compareTo(data) < 0) {
                            Log.e(TAG, "Please update ADN SDK to the most updated version!");
                            Log.e(TAG, "Current SDK version: " + currentVersion);
                            Log.e(TAG, "The most updated SDK version: " + data);
                        }
                    }
                });
            }
        });
	}
	
	/**
	 * Sets the user key. loadAd checks that key first and reports CONFIGURATION_ERROR while it is
	 * null or empty.
	 */
	public void init(String apikey) {
		
		requireInitialization();

        mSDKController.setUserKey(apikey);

        if (mContext != null) {
            checkAppList(mContext);
        }
	}

    public String init(Context context, String placement) {
		
		return init(context, placement, AdInfoType.DEFAULT, DEFAULT_PLACEMENT_POOL_SIZE);
	}

    public String init(Context context, String placement, AdInfoType adInfoType) {

        return init(context, placement, adInfoType, DEFAULT_PLACEMENT_POOL_SIZE);
    }

    /**
     * Creates a placement handle: a random UUID string that every other placement method takes as
     * placeId. Its retry counter starts at 0 here, and retryFetching queues retries only for
     * placeIds present in mRetryMap.
     */
    public String init(Context context, String placement, AdInfoType adInfoType, int numberOfPoolingObjects) {
		
		String placeId = UUID.randomUUID().toString();
		
		mAdInfoManager.init(placeId, placement, adInfoType, numberOfPoolingObjects);
		
		mRetryMap.put(placeId, 0);
		
		mPlacementManager.init(context, placeId);
		
		return placeId;
	}
	
	protected void setTrigger(String placeId, Context context) {
		
		mPlacementManager.setTrigger(placeId, context);
	}
	
	protected void unsetTrigger(String placeId) {
		
		mPlacementManager.unsetTrigger(placeId);
	}
	
	protected void addZombie(String placeId) {
		
		mPlacementManager.addZombie(placeId);
	}
	
	protected boolean isZombie(String placeId) {
		
		return mPlacementManager.isZombie(placeId);
	}
	
	/**
	 * Cancels resource loading, queues removal of both registration kinds, drops the id mapping,
	 * then calls onAdReleased on the calling thread. The unregister work waits on the serial
	 * executor, so the listener may hear of the release before those tasks have run.
	 */
	protected void release(AdObject adObject) {
		
		if (adObject == null) {
            return;
        }

        adObject.cancelLoadResources();
		unregisterView(adObject);
        unregisterViewByMyOwn(adObject);
		unregisterAdObject(adObject);

		if (mListenerMap.containsKey(adObject.getPlaceId())) {
			mListenerMap.get(adObject.getPlaceId()).onAdReleased(adObject);
		}
	}
	
	/**
	 * Tears down one placement. Two serial-executor tasks drop its paused registrations and
	 * impressions. A worker task releases its ad info, retry counter and placement state. The
	 * remaining steps run at once on the calling thread. Once the retry entry is removed,
	 * retryFetching returns false for this placeId.
	 */
	protected void releaseResources(final String placeId) {
		
		if (placeId == null) {
			return;
		}
		
		mSerialExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Matches are collected first and removed after the loop, because removing
					// from the map while iterating its keySet would throw
					// ConcurrentModificationException.
					ArrayList<AdObject> removes = new ArrayList<AdObject>();

					for (AdObject adObject : mPausedRegisterMap.keySet()) {
						if (adObject.getPlaceId().equals(placeId)) {
                            removes.add(adObject);
                        }
					}

					for (AdObject adObject : removes) {
						mPausedRegisterMap.remove(adObject);
					}

                    mImpressionManager.clearImpression(placeId);
				} catch (Exception e) {
					VLog.e(TAG, "releaseResources: error = "
							+ Utils.getExceptionCallStack(e));
				}
			}
		});

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<AdObject> removes = new ArrayList<AdObject>();

                    for (AdObject adObject : mPausedRegisterByMyOwnMap.keySet()) {
                        if (adObject.getPlaceId().equals(placeId)) {
                            removes.add(adObject);
                        }
                    }

                    for (AdObject adObject : removes) {
                        mPausedRegisterByMyOwnMap.remove(adObject);
                    }

                    mImpressionManager.clearImpressionByMyOwn(placeId);
                } catch (Exception e) {
                    VLog.e(TAG, "releaseResources: error = "
                            + Utils.getExceptionCallStack(e));
                }
            }
        });
		
		runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				try {
					mAdInfoManager.release(placeId);

					mRetryMap.remove(placeId);
					
					mPlacementManager.release(placeId);
				} catch (Exception e) {
					VLog.e(TAG, "releaseResources: error = " + Utils.getExceptionCallStack(e));
				}
			}
		});
		
		mListenerMap.remove(placeId);

		// Audio focus is shared by all placements, so releasing any one placement gives it up.
		abandonAudioFocus();

		mSDKController.clearTestMode(placeId);
		unregisterAdRenderer(placeId);
		unregisterAdRewardListener(placeId);
        mAdViewLoader.clearCache();
        ResFinder.clearCache();

        mVideoPlayerMap.remove(placeId);
	}

	/**
	 * Cancels scheduled work, shuts the executors down, releases each manager and clears every
	 * map. It then clears the singleton, so getInstance() throws until the next
	 * getInstance(Context) builds a new instance.
	 */
	protected void release() {
		
		if (mScheduledServiceFuture != null) {
            mScheduledServiceFuture.cancel(true);
        }

		// Listener callbacks still queued for the main thread would find the maps below gone.
		mHandler.removeCallbacksAndMessages(null);

		// shutdown rejects new submissions, but tasks already queued are still allowed to run.
		mScheduledService.shutdown();
		mSerialExecutorService.shutdown();
		mWorkerExecutorService.shutdown();
		
		// remove connectivity listener
		mConnectivityManager.removeConnectivityListener(mConnectivityListener);
		
		mSDKController.release();
		mSDKController = null;
		
		mConnectivityManager.release();
		mConnectivityManager = null;
		
		mAdServerManager.release();
		mAdServerManager = null;
		
		mResourceManager.release();
		mResourceManager = null;
		
		mAdInfoManager.release();
		mAdInfoManager = null;
		
		mImpressionManager.release();
		mImpressionManager = null;
		
		mTrackingManager.release();
		mTrackingManager = null;
		
		mPlacementManager.release();
		mPlacementManager = null;
		
		mListenerMap.clear();
		mListenerMap = null;

		mRegisterMap.clear();
		mRegisterMap = null;

		mPausedRegisterMap.clear();
		mPausedRegisterMap = null;

        mRegisterByMyOwnMap.clear();
        mRegisterByMyOwnMap = null;

        mPausedRegisterByMyOwnMap.clear();
        mPausedRegisterByMyOwnMap = null;

		mRetryMap.clear();
		mRetryMap = null;
		
		mAdObjectMap.clear();
		mAdObjectMap = null;

		mReversedAdObjectMap.clear();
		mReversedAdObjectMap = null;

        mAdViewLoader.release();

		mContext = null;
		
		mCentralManager = null;
	}

	/**
	 * Stores the test-mode flag per placement in SDKController; releaseResources clears it again.
	 */
	public void setTestMode(String placeId, boolean testMode) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

        mSDKController.setTestMode(placeId, testMode);
	}
	
	/**
	 * A second call for the same placeId replaces the earlier listener.
	 */
	public void setListener(String placeId, CentralManagerListener listener) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

		mListenerMap.put(placeId, listener);
	}
	
	public void resetListener(String placeId) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

		mListenerMap.remove(placeId);
	}
	
	/**
	 * Runs the placement's call-to-action for a clicked ad. The marker is cleared first, so a
	 * failed attempt never leaves an older ad marked. In-app launch is turned off below API 11. On
	 * success with in-app launch, impression counting is force-paused until the trigger's finish
	 * listener fires.
	 */
	private void toAction(AdObject adObject, boolean inAppLaunch) {
		
		if (adObject == null) {
            return;
        }

		mLastCallToActionAdObject = null;
		
		TriggerManager triggerManager = mPlacementManager.getTrigger(adObject.getPlaceId());
		
		if (triggerManager != null) {
            if (!VersionUtils.hasHoneycomb() && inAppLaunch) {
                VLog.e(TAG, "Cannot use inAppLaunch, because version(" + Build.VERSION.SDK_INT + ") is too old! Minimum requirement is 11.");
                inAppLaunch = false;
            }

            boolean isSuccess = triggerManager.callToAction(adObject, inAppLaunch);
			
			if (isSuccess && inAppLaunch) {
				mImpressionManager.setForcePaused(true);

				triggerManager.setFinishListener(new TriggerManager.TriggerFinishListener() {
					
					@Override
					public void finished() {
						mImpressionManager.setForcePaused(false);
					}
				});
			}

			if (isSuccess) {
                mLastCallToActionAdObject = adObject;
            }
		} else {
			VLog.e(TAG, "No trigger manager");
		}
	}

    /**
     * Uses the current device orientation as the one passed on for restoring after playback.
     */
    public void playVideoInFullScreen(AdObject adObject) {

        if (adObject == null) {
            return;
        }

        playVideoInFullScreen(adObject, SDKController.getInstance().getDeviceInfo().getOrientation());
    }

	/**
	 * The ad travels as the int id from registerAdObject in the adObjectId extra, with
	 * prevOrientation beside it. FLAG_ACTIVITY_NEW_TASK is required because mContext is the
	 * application context, not an activity.
	 */
	public void playVideoInFullScreen(AdObject adObject, int prevOrientation) {

        if (adObject == null) {
            return;
        }

        Intent intent = new Intent(mContext, FullScreenVideoActivity.class);
        int adObjectId = registerAdObject(adObject);
        intent.putExtra("adObjectId", adObjectId);
        intent.putExtra("prevOrientation", prevOrientation);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
	}

    public void playVideoInExpandScreen(AdObject adObject) {

        if (adObject == null) {
            return;
        }

        playVideoInExpandScreen(adObject, SDKController.getInstance().getDeviceInfo().getOrientation());
    }

    /**
     * Same as playVideoInFullScreen, but it opens ExpandScreenVideoActivity.
     */
    public void playVideoInExpandScreen(AdObject adObject, int prevOrientation) {

        if (adObject == null) {
            return;
        }

        Intent intent = new Intent(mContext, ExpandScreenVideoActivity.class);
        int adObjectId = registerAdObject(adObject);
        intent.putExtra("adObjectId", adObjectId);
        intent.putExtra("prevOrientation", prevOrientation);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns -1 for null. An ad already registered gets its existing id back; otherwise a new id
     * from Utils.generateViewId is stored in both maps. Entries leave only through
     * release(AdObject), via unregisterAdObject, or all at once in release().
     */
    public int registerAdObject(AdObject adObject) {

        if (adObject == null) {
            return -1;
        }

        if (mReversedAdObjectMap.get(adObject) != null) {
            return mReversedAdObjectMap.get(adObject);
        }

        int id = Utils.generateViewId();
        mAdObjectMap.put(id, adObject);
        mReversedAdObjectMap.put(adObject, id);

        return id;
    }

    private void unregisterAdObject(AdObject adObject) {

        if (adObject == null) {
            return;
        }

        if (mReversedAdObjectMap.get(adObject) != null) {
            int id = mReversedAdObjectMap.get(adObject);
            mAdObjectMap.remove(id);
            mReversedAdObjectMap.remove(adObject);
        }
    }

    /**
     * Returns null for an id never registered or already unregistered.
     */
    public AdObject getAdObject(int adObjectId) {

        return mAdObjectMap.get(adObjectId);
    }

    public void registerAdRenderer(String placeId, AdRenderer adRenderer) {

        mPlacementManager.registerAdRenderer(placeId, adRenderer);
    }

    public void unregisterAdRenderer(String placeId) {

        mPlacementManager.unregisterAdRenderer(placeId);
    }

    public AdRenderer getAdRenderer(String placeId) {

        return mPlacementManager.getAdRenderer(placeId);
    }

    public void registerAdRewardListener(String placeId, AdRewardListener adRewardListener) {

        mPlacementManager.registerAdRewardListener(placeId, adRewardListener);
    }

    public void unregisterAdRewardListener(String placeId) {

        mPlacementManager.unregisterAdRewardListener(placeId);
    }

    public AdRewardListener getAdRewardListener(String placeId) {

        return mPlacementManager.getAdRewardListener(placeId);
    }
	
	protected String getResourcePath() {
		
		requireInitialization();

		return mResourceManager.getResourcePath();
	}

    /**
     * Replaces any earlier click listener on the view. Each click marks the ad clicked if it is
     * not already marked, then runs toAction.
     */
    protected void registerInteractView(final AdObject adObject, final View view, final boolean inAppLaunch) {

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {

                if (!adObject.isClicked()) {
                    adObject.setClicked();
                }

                toAction(adObject, inAppLaunch);
            }
        });
    }

    private void registerInteractViews(final AdObject adObject, List<View> interacts, boolean inAppLaunch) {

        for (View view : interacts) {
            registerInteractView(adObject, view, inAppLaunch);
        }
    }

    /**
     * Without an explicit list, the container itself becomes the only clickable view.
     */
    public void registerViewForInterAction(final AdObject adObject, final ViewGroup adViewContainer) {

        if (adObject == null) {
            return;
        }

        registerViewForInterAction(adObject, adViewContainer, null);
    }

    /**
     * Register the Ad's view and it's ad interaction.
     *
     * @param adObject           AdObject instance associates with Ad view.
     * @param adViewContainer    ViewGroup to show Ad.
     * @param interacts			 List of view to interact with client.
     */
	public void registerViewForInterAction(final AdObject adObject, final ViewGroup adViewContainer, List<View> interacts) {

        if (adObject == null) {
            return;
        }

		requireInitialization();

		if (interacts == null) {
			interacts = new ArrayList<View>();

            interacts.add(adViewContainer);
		}

        final List<View> finalInteracts = interacts;

        // Any stashed paused registration for the ad is dropped first, so a later resumeImpression
        // cannot restore old views over this registration.
        mSerialExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					if (adObject == null || finalInteracts == null) {
                        return;
                    }

                    if (mPausedRegisterMap.containsKey(adObject)) {
                        mPausedRegisterMap.remove(adObject);
                    }

                    doRegisterViewForInterAction(adObject, adViewContainer, finalInteracts);
				} catch (Exception e) {
					VLog.e(TAG, "registerViewForInterAction: error = " + Utils.getExceptionCallStack(e));
				}
			}
		});
    }

    /**
     * Runs on the serial executor. It sends REGISTER, unregisters an earlier registration of the
     * same ad so its old click listeners and observation are cleared, stores the new pair, and
     * wires clicks with inAppLaunch false. Observation starts with the first VideoPlayer found in
     * the container, and its result picks REGISTER_SUCCESS or REGISTER_FAIL.
     */
    private void doRegisterViewForInterAction(final AdObject adObject, final ViewGroup adViewContainer, final List<View> interacts) {

        if (adObject == null) {
            return;
        }

        adObject.getSession().getRegisterAnalytics().sendStateEvent(FundamentalAnalytics.Event.REGISTER);

        if (mRegisterMap.containsKey(adObject)) {
            VLog.d(TAG, "[CentralManger] Ad is registered! ad: " + adObject + ", adView: " + adViewContainer);
            doUnregisterView(adObject);
        }

        mRegisterMap.put(adObject, new Pair<ViewGroup, List<View>>(adViewContainer, interacts));

        VLog.d(TAG, "[CentralManger] (" + mRegisterMap.size() + ") Register adObject : " + adObject + ", adView: " + adViewContainer);

        registerInteractViews(adObject, interacts, false);

        boolean isSuccess = mImpressionManager.startObserveView(adObject, adViewContainer, findVideoPlayer(adViewContainer), false);

        if (isSuccess) {
            adObject.getSession().getRegisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.REGISTER_SUCCESS);
        } else {
            adObject.getSession().getRegisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.REGISTER_FAIL, "AD is invalid.");
        }
    }

    public void registerViewForInterActionByMyOwn(final AdObject adObject, final ViewGroup adViewContainer) {

        registerViewForInterActionByMyOwn(adObject, adViewContainer, null);
    }

    /**
     * Same flow as registerViewForInterAction, but the entry is stored in mRegisterByMyOwnMap and
     * observed with the ImpressionManager flag set to true.
     */
    public void registerViewForInterActionByMyOwn(final AdObject adObject, final ViewGroup adViewContainer, List<View> interacts) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        if (interacts == null) {
            interacts = new ArrayList<View>();

            interacts.add(adViewContainer);
        }

        final List<View> finalInteracts = interacts;

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adObject == null || finalInteracts == null) {
                        return;
                    }

                    if (mPausedRegisterByMyOwnMap.containsKey(adObject)) {
                        mPausedRegisterByMyOwnMap.remove(adObject);
                    }

                    doRegisterViewForInterActionByMyOwn(adObject, adViewContainer, finalInteracts);
                } catch (Exception e) {
                    VLog.e(TAG, "registerViewForInterActionByMyOwn: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    /**
     * Mirrors doRegisterViewForInterAction on the ByMyOwn maps; in the ImpressionManager call,
     * only the true flag differs.
     */
    private void doRegisterViewForInterActionByMyOwn(final AdObject adObject, final ViewGroup adViewContainer, final List<View> interacts) {

        if (adObject == null) {
            return;
        }

        adObject.getSession().getRegisterAnalytics().sendStateEvent(FundamentalAnalytics.Event.REGISTER);

        if (mRegisterByMyOwnMap.containsKey(adObject)) {
            VLog.d(TAG, "[CentralManger] Ad is registered! ad: " + adObject + ", adView: " + adViewContainer);
            doUnregisterViewByMyOwn(adObject);
        }

        mRegisterByMyOwnMap.put(adObject, new Pair<ViewGroup, List<View>>(adViewContainer, interacts));

        VLog.d(TAG, "[CentralManger] (" + mRegisterByMyOwnMap.size() + ") Register adObject : " + adObject + ", adView: " + adViewContainer);

        registerInteractViews(adObject, interacts, false);

        boolean isSuccess = mImpressionManager.startObserveView(adObject, adViewContainer, findVideoPlayer(adViewContainer), true);

        if (isSuccess) {
            adObject.getSession().getRegisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.REGISTER_SUCCESS);
        } else {
            adObject.getSession().getRegisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.REGISTER_FAIL, "AD is invalid.");
        }
    }

    /**
     * Unregister the Ad's view and it's ad interaction.
     *
     * @param adObject AdObject instance associates with Ad view.
     */
    public void unregisterView(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
                    // Dropping the paused copy as well means a later resumeImpression finds
                    // nothing to restore for this ad.
                    if (mPausedRegisterMap.containsKey(adObject)) {
                        mPausedRegisterMap.remove(adObject);
                    }

                    doUnregisterView(adObject);
				} catch (Exception e) {
					VLog.e(TAG, "unregisterView: error = " + Utils.getExceptionCallStack(e));
				}
			}
		});
    }

    /**
     * Runs on the serial executor. An ad that is neither in mRegisterMap nor active in
     * ImpressionManager is skipped without any analytics. Otherwise the click listeners on its
     * stored views are cleared, the entry is removed and observation stops, with
     * UNREGISTER_SUCCESS or UNREGISTER_FAIL chosen by the stop result.
     */
    private void doUnregisterView(AdObject adObject) {

        if (adObject == null) {
            return;
        }

        if (!mRegisterMap.containsKey(adObject) && !mImpressionManager.isActive(adObject, false)) {
            return;
        }

        adObject.getSession().getUnregisterAnalytics().sendStateEvent(
                FundamentalAnalytics.Event.UNREGISTER);

        if (mRegisterMap.containsKey(adObject)) {
            VLog.d(TAG, "[CentralManger] Ad is unregister! ad: " + adObject);

            Pair<ViewGroup, List<View>> interactPair = mRegisterMap.get(adObject);

            List<View> interacts = interactPair.second;

            for (View view : interacts) {
                view.setOnClickListener(null);
            }

            mRegisterMap.remove(adObject);
        }

        VLog.i(TAG, "[CentralManger] (" + mRegisterMap.size() + ") Unregister adObject : " + adObject);

        boolean isSuccess = mImpressionManager.stopObserveView(adObject, false);

        if (isSuccess) {
            adObject.getSession().getUnregisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.UNREGISTER_SUCCESS);
        } else {
            adObject.getSession().getUnregisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.UNREGISTER_FAIL, "AD is invalid.");
        }
	}

    /**
     * ByMyOwn counterpart of unregisterView; it also drops any paused ByMyOwn entry so that entry
     * cannot be resumed.
     */
    public void unregisterViewByMyOwn(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPausedRegisterByMyOwnMap.containsKey(adObject)) {
                        mPausedRegisterByMyOwnMap.remove(adObject);
                    }

                    doUnregisterViewByMyOwn(adObject);
                } catch (Exception e) {
                    VLog.e(TAG, "unregisterViewByMyOwn: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    /**
     * Same steps as doUnregisterView, applied to mRegisterByMyOwnMap with the ImpressionManager
     * flag set to true.
     */
    private void doUnregisterViewByMyOwn(AdObject adObject) {

        if (adObject == null) {
            return;
        }

        if (!mRegisterByMyOwnMap.containsKey(adObject) && !mImpressionManager.isActive(adObject, true)) {
            return;
        }

        adObject.getSession().getUnregisterAnalytics().sendStateEvent(FundamentalAnalytics.Event.UNREGISTER);

        if (mRegisterByMyOwnMap.containsKey(adObject)) {
            VLog.d(TAG, "[CentralManger] Ad is unregister! ad: " + adObject);

            Pair<ViewGroup, List<View>> interactPair = mRegisterByMyOwnMap.get(adObject);

            List<View> interacts = interactPair.second;

            for (View view : interacts) {
                view.setOnClickListener(null);
            }

            mRegisterByMyOwnMap.remove(adObject);
        }

        VLog.i(TAG, "[CentralManger] (" + mRegisterByMyOwnMap.size() + ") Unregister adObject : " + adObject);

        boolean isSuccess = mImpressionManager.stopObserveView(adObject, true);

        if (isSuccess) {
            adObject.getSession().getUnregisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.UNREGISTER_SUCCESS);
        } else {
            adObject.getSession().getUnregisterAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.UNREGISTER_FAIL, "AD is invalid.");
        }
    }

    /**
     * The registration is copied to mPausedRegisterMap before unregistering. Without that copy,
     * resumeImpression would have nothing to re-register.
     */
    public void pauseImpression(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adObject == null) {
                        return;
                    }

                    // Only a live registration is copied. Pausing an ad that is not registered
                    // still runs doUnregisterView, which stops any active observation.
                    if (mRegisterMap.containsKey(adObject)) {
                        mPausedRegisterMap.put(adObject, mRegisterMap.get(adObject));
                    }

                    doUnregisterView(adObject);
                } catch (Exception e) {
                    VLog.e(TAG, "pauseImpression: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    /**
     * Restores a registration stashed by pauseImpression. It is taken out of the paused map and
     * registered again with the same container and views. If this ad was the last successful
     * call-to-action target, onAdFinished is posted and the marker cleared, so that event fires
     * once per action. An ad that was not paused is left alone.
     */
    public void resumeImpression(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adObject == null) {
                        return;
                    }

                    if (mPausedRegisterMap.containsKey(adObject)) {
                        Pair<ViewGroup, List<View>> interactPair = mPausedRegisterMap.get(adObject);
                        mPausedRegisterMap.remove(adObject);
                        doRegisterViewForInterAction(adObject, interactPair.first, interactPair.second);

                        if (mLastCallToActionAdObject == adObject) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mListenerMap.containsKey(adObject.getPlaceId())) {
                                        mListenerMap.get(adObject.getPlaceId()).onAdFinished(adObject);
                                    }
                                }
                            });

                            mLastCallToActionAdObject = null;
                        }
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "resumeImpression: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    /**
     * ByMyOwn counterpart of pauseImpression(AdObject), stashing into mPausedRegisterByMyOwnMap.
     */
    public void pauseImpressionByMyOwn(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adObject == null) {
                        return;
                    }

                    if (mRegisterByMyOwnMap.containsKey(adObject)) {
                        mPausedRegisterByMyOwnMap.put(adObject, mRegisterByMyOwnMap.get(adObject));
                    }

                    doUnregisterViewByMyOwn(adObject);
                } catch (Exception e) {
                    VLog.e(TAG, "pauseImpressionByMyOwn: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    /**
     * ByMyOwn counterpart of resumeImpression(AdObject), with the same one-time onAdFinished rule.
     */
    public void resumeImpressionByMyOwn(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adObject == null) {
                        return;
                    }

                    if (mPausedRegisterByMyOwnMap.containsKey(adObject)) {
                        Pair<ViewGroup, List<View>> interactPair = mPausedRegisterByMyOwnMap.get(adObject);
                        mPausedRegisterByMyOwnMap.remove(adObject);
                        doRegisterViewForInterActionByMyOwn(adObject, interactPair.first, interactPair.second);

                        if (mLastCallToActionAdObject == adObject) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mListenerMap.containsKey(adObject.getPlaceId())) {
                                        mListenerMap.get(adObject.getPlaceId()).onAdFinished(adObject);
                                    }
                                }
                            });

                            mLastCallToActionAdObject = null;
                        }
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "resumeImpressionByMyOwn: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    /**
     * Pauses impressions for a whole placement through ImpressionManager. Unlike the AdObject
     * overload, it leaves the registration maps untouched.
     */
    public void pauseImpression(final String placeId) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mImpressionManager.pauseImpression(placeId);
                } catch (Exception e) {
                    VLog.e(TAG, "pauseImpression: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    public void resumeImpression(final String placeId) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mImpressionManager.resumeImpression(placeId);
                } catch (Exception e) {
                    VLog.e(TAG, "resumeImpression: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
	}
	
	/**
	 * Delivers onAdWatched on the main thread, looking up the listener at delivery time.
	 */
	public void sendWatchedEvent(final AdObject adObject) {

        if (adObject == null) {
            return;
        }

		VLog.i(TAG, "sendWatchedEvent");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mListenerMap.containsKey(adObject.getPlaceId())) {
					mListenerMap.get(adObject.getPlaceId()).onAdWatched(adObject);
				}
			}
		});

	}

    /**
     * Depth-first search in child order that returns the first VideoPlayer found. For example, a
     * container holding a TextView and a FrameLayout that wraps a VideoPlayer returns that player.
     * Returns null for a null container or when none is found.
     */
    private VideoPlayer findVideoPlayer(ViewGroup container) {

        if (container == null) {
            return null;
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            View currentView = container.getChildAt(i);

            if (currentView instanceof VideoPlayer) {
                return (VideoPlayer) currentView;
            }

            if (currentView instanceof ViewGroup) {
                VideoPlayer view = findVideoPlayer((ViewGroup) currentView);

                if (view != null) {
                    return view;
                }
            }
        }

        return null;
    }
	
	/**
	 * Runs inline when already on the main thread, so the callback finishes before this returns.
	 * Otherwise it posts to mHandler and returns at once.
	 */
	private void runOnUiThread(Runnable runnable) {
	
		if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
	}
	
	/**
	 * The reverse of runOnUiThread. A main-thread caller's task moves to the worker pool, while
	 * any other thread runs the task inline and waits until it finishes.
	 */
	private void runOnWorkerThread(Runnable runnable) {
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
            mWorkerExecutorService.submit(runnable);
        } else {
            runnable.run();
        }
	}
	
	public void loadAd(final String placeId) {
		
		loadAd(placeId, 1);
	}
	
	/**
	 * Checks run in this order: an API level below Gingerbread returns silently, an empty user key
	 * or placement gives CONFIGURATION_ERROR, and a placeId unknown to PlacementManager gives
	 * BAD_REQUEST. Only then is the fetch queued. adCount is how many ads are requested.
	 */
	public void loadAd(final String placeId, final int adCount) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

		if (Build.VERSION.SDK_INT < SDK_SUPPORT_VERSION) {
            return;
        }
		
		if (mSDKController.getUserKey() == null
				|| mSDKController.getUserKey().equals("")) {
			VLog.e(TAG, "api key should not be null or empty");
			sendErrorMessage(placeId, null, ErrorMessage.CONFIGURATION_ERROR);
            return;
		}

        if (mAdInfoManager.getPlacement(placeId) == null
                || mAdInfoManager.getPlacement(placeId).equals("")) {
            VLog.e(TAG, "placement key should not be null or empty");
            sendErrorMessage(placeId, null, ErrorMessage.CONFIGURATION_ERROR);
            return;
        }

        if (!mPlacementManager.has(placeId)) {
            sendErrorMessage(placeId, null, ErrorMessage.BAD_REQUEST);
            return;
        }

        // The fetch runs as a task of this placement in PlacementManager. Results arrive in
        // onAdInfoLoaded or onAdInfoFailed, and a false return from fetchAdInfo is reported here
        // as GENERIC.
        mPlacementManager.submit(placeId, new Runnable() {
			@Override
			public void run() {
                boolean isSuccess = mAdInfoManager.fetchAdInfo(placeId, adCount);

                if (!isSuccess) {
                    sendErrorMessage(placeId, null, ErrorMessage.GENERIC);
                }

                checkAppList(mContext);
			}
		});
	}
	
	/**
	 * False for a null placeId or an unsupported API level; otherwise it asks AdInfoManager
	 * whether it holds ad info for the placement.
	 */
	public boolean hasAd(String placeId) {

        if (placeId == null) {
            return false;
        }

        requireInitialization();

		if (Build.VERSION.SDK_INT < SDK_SUPPORT_VERSION) {
            return false;
        }
		
		return mAdInfoManager.hasAdInfo(placeId);
	}

    public void preloadAd(final String placeId) {

        if (placeId == null) {
            return;
        }

        requireInitialization();

        if (Build.VERSION.SDK_INT < SDK_SUPPORT_VERSION) {
            return;
        }

        mAdInfoManager.preload(placeId);
    }
	
	/**
	 * Placement-level errors pass a null adObject. The error is delivered on the main thread and
	 * dropped if the placement has no listener.
	 */
	public void sendErrorMessage(final String placeId,
								 final AdObject adObject,
								 final ErrorMessage errorCode) {

        if (placeId == null) {
            return;
        }

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mListenerMap.containsKey(placeId)) {
					mListenerMap.get(placeId).onAdError(adObject, errorCode);
				}
			}
		});
	}

	/**
	 * An empty result becomes NOADS. Otherwise AdObjects are built, skipping null entries, only
	 * while the placement still has a listener, and then handed to ResourceManager, whose outcome
	 * arrives in onAdResourceReady or onAdResourceFailed. Exceptions are logged rather than thrown
	 * back to AdInfoManager.
	 */
	@Override
	public void onAdInfoLoaded(final String placeId, final String placement,
                               final List<AdInfoObject> adInfoObjects) {

        if (placeId == null) {
            return;
        }

        try {
            if (adInfoObjects.size() == 0) {
                //if the adinfo pool is empty, need show no ads error
                sendErrorMessage(placeId, null, ErrorMessage.NOADS);
            } else if (adInfoObjects.size() != 0) {
                if (mListenerMap.containsKey(placeId)) {
                    List<AdObject> adObjects = new ArrayList<AdObject>();

                    for (AdInfoObject adInfoObject : adInfoObjects) {
                        if (adInfoObject == null) {
                            continue;
                        }

                        AdObject adObject = new AdObject(placeId, placement, adInfoObject);
                        adObjects.add(adObject);
                    }

                    mResourceManager.fetchResources(adObjects, true);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "onAdInfoLoaded: error = " + Utils.getExceptionCallStack(e));
        }
	}

	/**
	 * Reports ADS_REQUEST_FAIL only when retryFetching declines to queue another attempt.
	 */
	@Override
	public void onAdInfoFailed(final String placeId, String placeName) {

        if (placeId == null) {
            return;
        }

		if (!retryFetching(placeId)) {
			sendErrorMessage(placeId, null, ErrorMessage.ADS_REQUEST_FAIL);
		}
	}
	
	/**
	 * Returns true when a retry will happen or another task is already queued for the placement.
	 * Returns false for a null or released placeId, and once MAX_RETRY_COUNT retries have failed.
	 */
	private boolean retryFetching(String placeId) {

        if (placeId == null) {
            return false;
        }
		
		if (!mRetryMap.containsKey(placeId)) {
            return false;
        }

        // If PlacementManager already holds a task for this placement, nothing new is queued and
        // the caller treats the failure as being retried.
        if (mPlacementManager.hasTask(placeId)) {
            return true;
        }
		
		// Trace: init stores 0. The first failure finds 0 below 3, stores 1 and waits interval 1
		// before calling loadAd. The second and third failures store 2 and 3. A fourth failure
		// finds 3, resets the count to 0 and returns false, so the caller reports the error.
		// onAdReady also resets the count to 0.
		int count = mRetryMap.get(placeId);
		if (count >= MAX_RETRY_COUNT) {
			mRetryMap.put(placeId, 0);
			return false;
		}
        final int waitTime = mRetryInterval.getNextInterval(++count);
		mRetryMap.put(placeId, count);

		VLog.e(TAG, "retry fetching: placeId = " + placeId + ", wait time = " + waitTime);

        mPlacementManager.submit(placeId, new Runnable() {
			@Override
			public void run() {
                try {
                    // The sleep occupies the placement's task before loadAd runs. An interrupt is
                    // printed and loadAd still runs.
                    Thread.sleep(waitTime * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loadAd(placeId);
            }
        });
		
		return true;
	}

	/**
	 * Groups ads by placeId so each placement is handled once. For example, ads A and C of p1 and
	 * B of p2 give p1 with A and C, and p2 with B.
	 */
	@Override
	public void onAdResourceReady(List<AdObject> objs) {

		HashMap<String, ArrayList<AdObject>> adsMap = new HashMap<String, ArrayList<AdObject>>();

        for (AdObject obj : objs) {
            if (adsMap.get(obj.getPlaceId()) == null) {
                adsMap.put(obj.getPlaceId(), new ArrayList<AdObject>());
            }

            adsMap.get(obj.getPlaceId()).add(obj);
        }

        for (String placeId : adsMap.keySet()) {
            onAdReady(placeId, adsMap.get(placeId));
        }
	}

	/**
	 * Resets the retry counter, so the next failure of this placement starts again at the first
	 * retry interval. Each ad sends LOAD_SUCCESS and reaches onAdReady on the main thread.
	 */
	private void onAdReady(String placeId, ArrayList<AdObject> objs) {

        if (placeId == null) {
            return;
        }

		if (mRetryMap.containsKey(placeId)) {
            mRetryMap.put(placeId, 0);
        }

		for (final AdObject adObject : objs) {
			VLog.i(TAG, "onAdReady(" + adObject + ")" + ", id:" + adObject.getPlaceId());

            adObject.getSession().getLoadAnalytics().sendStateEvent(
                    FundamentalAnalytics.Event.LOAD_SUCCESS);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    if (mListenerMap.containsKey(adObject.getPlaceId())) {
                        mListenerMap.get(adObject.getPlaceId()).onAdReady(adObject);
                    }
				}
			});
		}
	}

	/**
	 * Groups failed ads by placeId, as onAdResourceReady does, so retryFetching runs once per
	 * placement and not once per ad.
	 */
	@Override
	public void onAdResourceFailed(List<AdObject> objs) {

		HashMap<String, ArrayList<AdObject>> adsMap = new HashMap<String, ArrayList<AdObject>>();
		
		for (AdObject obj : objs) {
			VLog.i(TAG, "onAdResourceFailed(" + obj + ")");

			if (adsMap.get(obj.getPlaceId()) == null) {
                adsMap.put(obj.getPlaceId(), new ArrayList<AdObject>());
            }

            adsMap.get(obj.getPlaceId()).add(obj);
        }
		
		for (String placeId : adsMap.keySet()) {
            onAdResourceFailed(placeId, adsMap.get(placeId));
        }
	}
	
	/**
	 * When no retry is queued, each ad in the group gets its own RESOURCES_DOWNLOAD_FAIL callback
	 * with that ad attached.
	 */
	private void onAdResourceFailed(String placeId, ArrayList<AdObject> objs) {
		
		if (placeId == null) {
            return;
        }
		
		if (!retryFetching(placeId)) {
            for (AdObject adObject : objs) {
                sendErrorMessage(adObject.getPlaceId(), adObject, ErrorMessage.RESOURCES_DOWNLOAD_FAIL);
            }
        }
	}

    /**
     * Subscribes this manager to the player's events and lists the player under placeId without
     * duplicates, so audio focus changes reach it. releaseResources drops the whole list for the
     * placement.
     */
    protected void trackVideoForPlaying(String placeId, VideoPlayer videoPlayer) {

        if (placeId == null) {
            return;
        }

        videoPlayer.addListener(this);

        if (!mVideoPlayerMap.containsKey(placeId) || mVideoPlayerMap.get(placeId) == null) {
            mVideoPlayerMap.put(placeId, new ArrayList<VideoPlayer>());
        }

        ArrayList<VideoPlayer> videoPlayerList = mVideoPlayerMap.get(placeId);

        if (videoPlayerList.indexOf(videoPlayer) < 0) {
            videoPlayerList.add(videoPlayer);
        }
    }

    /**
     * Stops listening to the player and removes it from its placement's list, if that list exists.
     */
    protected void untrackVideoForPlaying(String placeId, VideoPlayer videoPlayer) {

        if (placeId == null) {
            return;
        }

        videoPlayer.removeListener(this);

        if (mVideoPlayerMap.containsKey(placeId)) {
            ArrayList<VideoPlayer> videoPlayerList = mVideoPlayerMap.get(placeId);

            if (videoPlayerList != null) {
                videoPlayerList.remove(videoPlayer);
            }
        }
    }

    /**
     * Video callbacks are forwarded on the thread the player calls from, not through
     * runOnUiThread.
     */
    @Override
    public void onVideoStart(VideoPlayer adVideoPlayer, final AdObject adObject) {

        VLog.i(TAG, "onMediaPlayerStart(" + adVideoPlayer + ")");

        if (mListenerMap.containsKey(adObject.getPlaceId())) {
            mListenerMap.get(adObject.getPlaceId()).onVideoStart(adObject);
        }
    }

    @Override
    public void onVideoPause(VideoPlayer adVideoPlayer, final AdObject adObject) {

        VLog.i(TAG, "onMediaPlayerPause(" + adVideoPlayer + ")");

        if (mListenerMap.containsKey(adObject.getPlaceId())) {
            mListenerMap.get(adObject.getPlaceId()).onVideoPause(adObject);
        }
    }

    /**
     * Completion sends onVideoFinish, then onAdWatched, in that order.
     */
    @Override
    public void onVideoCompletion(VideoPlayer adVideoPlayer, final AdObject adObject) {

        VLog.i(TAG, "onMediaPlayerCompletion(" + adVideoPlayer + ")");

        if (mListenerMap.containsKey(adObject.getPlaceId())) {
            mListenerMap.get(adObject.getPlaceId()).onVideoFinish(adObject);
            mListenerMap.get(adObject.getPlaceId()).onAdWatched(adObject);
        }
    }

    @Override
    public void onVideoMuted(VideoPlayer adVideoPlayer) {

        VLog.i(TAG, "onMediaPlayerMuted(" + adVideoPlayer + ")");
    }

    /**
     * An unmute is the only event here that requests audio focus.
     */
    @Override
    public void onVideoUnMuted(VideoPlayer adVideoPlayer) {

        VLog.i(TAG, "onMediaPlayerUnMuted(" + adVideoPlayer + ")");

        requestAudioFocus();
    }

	private void checkAppList(Context context) {

        if (!CHECK_APP_LIST) {
            return;
        }
	}
	
	AdServer getAdServer(String placeId) {
		
		return mAdInfoManager.getAdServer(placeId);
	}
	
	AdServer getAdServerByName(String name) {
		
		return mAdServerManager.getAdServerByName(name);
	}
	
	/**
	 * Every event goes to TrackingManager. Only impressions and clicks also notify the listener,
	 * on the main thread.
	 */
	protected void trackEvent(final AdObject adObject, TrackingEvent track) {
		
		if (adObject == null) {
            return;
        }
		
		mTrackingManager.submit(adObject, track);
		
		if (track == TrackingEvent.EVENT_IMPRESSION) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					if (mListenerMap.containsKey(adObject.getPlaceId())) {
                        mListenerMap.get(adObject.getPlaceId()).onAdImpressed(adObject);
                    }
				}
			});
		} else if (track == TrackingEvent.EVENT_CLICK) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					if (mListenerMap.containsKey(adObject.getPlaceId())) {
                        mListenerMap.get(adObject.getPlaceId()).onAdClicked(adObject);
                    }
				}
			});
		}
	}
	
	public float getDpToPixelRatio() {
		
		return mPlacementManager.getDpToPixelRatio();
	}
	
	public AdViewLoader getAdViewLoader() {
		
		return mAdViewLoader;
	}

    // adjusts the volume of all tracked video players when audio focus changes
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {

            switch (focusChange)
            {
                // Regaining focus restores full volume and unmutes every tracked player.
                case AudioManager.AUDIOFOCUS_GAIN:
                    for (String placeId : mVideoPlayerMap.keySet()) {
                        if (mVideoPlayerMap.get(placeId) == null) {
                            continue;
                        }

                        for (VideoPlayer videoPlayer : mVideoPlayerMap.get(placeId)) {
                            videoPlayer.setVolume(1.0f, 1.0f);
                            videoPlayer.unmute();
                        }
                    }

                    break;

                // Permanent loss mutes every player and gives focus up, so the next unmute
                // requests it again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    for (String placeId : mVideoPlayerMap.keySet()) {
                        if (mVideoPlayerMap.get(placeId) == null) {
                            continue;
                        }

                        for (VideoPlayer videoPlayer : mVideoPlayerMap.get(placeId)) {
                            videoPlayer.mute();
                        }
                    }

                    abandonAudioFocus();

                    break;

                // Transient loss mutes but keeps the focus flag; a later GAIN restores sound.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    for (String placeId : mVideoPlayerMap.keySet()) {
                        if (mVideoPlayerMap.get(placeId) == null) {
                            continue;
                        }

                        for (VideoPlayer videoPlayer : mVideoPlayerMap.get(placeId)) {
                            videoPlayer.mute();
                        }
                    }

                    break;

                // Ducking lowers players to 0.2 volume instead of muting them; GAIN restores 1.0.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    for (String placeId : mVideoPlayerMap.keySet()) {
                        if (mVideoPlayerMap.get(placeId) == null) {
                            continue;
                        }

                        for (VideoPlayer videoPlayer : mVideoPlayerMap.get(placeId)) {
                            videoPlayer.setVolume(0.2f, 0.2f);
                        }
                    }

                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Asks once for permanent STREAM_MUSIC focus. The flag is set only when the request is
     * granted, so a denied request is tried again on the next unmute.
     */
    private void requestAudioFocus() {

        if (mIsGainedAudioFocus) {
            return;
        }

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int result =  am.requestAudioFocus(mAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mIsGainedAudioFocus = true;
        }
    }

    /**
     * Does nothing unless focus is held. The flag stays set when the abandon call is not granted.
     */
    private void abandonAudioFocus() {

        if (!mIsGainedAudioFocus) {
            return;
        }

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(mAudioFocusChangeListener);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mIsGainedAudioFocus = false;
        }
    }

    /**
     * Compares the top activity of the most recent running task with the activities this package
     * declares. A match returns false, meaning the app is in front. No match or an empty task list
     * returns true, and an unknown package name returns false. A null context falls back to
     * mContext.
     */
    @SuppressWarnings("deprecation")
    public boolean isApplicationBroughtToBackground(Context context) {

        if (context == null) {
            context = mContext;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;

            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

                for (ActivityInfo activityInfo : pi.activities) {
                    if (topActivity.getClassName().equals(activityInfo.name)) {
                        return false;
                    }
                }

                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return true;
    }

    public final AdResourceSpec getDefaultAdResourceSpec() {

        return mPlacementManager.getDefaultAdResourceSpec();
    }

    public AdResourceSpec getAdResourceSpec(String placeId) {

        return mPlacementManager.getAdResourceSpec(placeId);
    }

    public void setAdResourceImageSpec(String placeId, AdResourceSpec.Spec imageSpec) {

        mPlacementManager.setAdResourceImageSpec(placeId, imageSpec);
    }

    public void setAdResourceIconSpec(String placeId, AdResourceSpec.Spec iconSpec) {

        mPlacementManager.setAdResourceIconSpec(placeId, iconSpec);
    }

    public void setAdResourceCoverSpec(String placeId, AdResourceSpec.Spec coverSpec) {

        mPlacementManager.setAdResourceCoverSpec(placeId, coverSpec);
    }

    public void clearResourceCache() {

        mResourceManager.clearCache();
    }

    /**
     * Asks each ad server known to AdServerManager to clear its connection cache; a null server
     * map means there is nothing to clear.
     */
    public void clearConnectionCache() {

        Map<String, AdServer> adServers = mAdServerManager.getAdServers();

        if (adServers == null) {
            return;
        }

        for (String name : adServers.keySet()) {
            AdServer adServer = adServers.get(name);

            adServer.clearConnectionCache();
        }
    }
}
