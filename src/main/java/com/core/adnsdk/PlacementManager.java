/*
 * Keeps per-placement state in one process-wide instance: a worker thread, trigger manager,
 * resource spec, renderer, reward listener and zombie flag, each in a map keyed by placement id.
 * init creates the thread, trigger and spec, while renderers and reward listeners are registered
 * separately. submit passes a task through a single shared executor thread to the placement's own
 * PlacementThread, which keeps only the newest pending task and runs it. release(id) cancels and
 * drops one placement's thread, trigger, spec and zombie flag, but leaves its renderer and reward
 * listener. release() shuts everything down and sets the fields to null, yet getInstance keeps
 * returning this same instance.
 */
package com.core.adnsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class PlacementManager {
    private final static String TAG = "PlacementManager";

    /**
     * volatile so the double-checked locking in getInstance only ever sees a fully built instance.
     */
    private static volatile PlacementManager mPlacementManager;
    /**
     * This map is read from the executor thread in submit and is concurrent; the other maps are
     * plain HashMaps.
     */
    private ConcurrentHashMap<String, PlacementThread> mPlacementThreadMap;
    private HashMap<String, TriggerManager> mTriggerMap;
    private HashMap<String, AdResourceSpec> mAdResourceSpecMap;
    private HashMap<String, AdRenderer> mAdRendererMap;
    private HashMap<String, AdRewardListener> mAdRewardListenerMap;
    /**
     * Entries are added by addZombie and removed only by the two release methods.
     */
    private HashMap<String, Boolean> mZombieMap;
    private float mDpRatio = 0;
    private ExecutorService mSerialExecutorService;

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static PlacementManager getInstance(Context context) {
        if (mPlacementManager == null) {
            synchronized (PlacementManager.class) {
                if (mPlacementManager == null) {
                    mPlacementManager = new PlacementManager(context);
                }
            }
        }

        return mPlacementManager;
    }

    private PlacementManager(Context context) {
        mDpRatio = Utils.convertDpToPixelRatio(context);
        // A single thread, so forwarded submissions reach placement threads in the order submit
        // was called.
        mSerialExecutorService = Executors.newFixedThreadPool(1);
        mPlacementThreadMap = new ConcurrentHashMap<String, PlacementThread>();
        mTriggerMap = new HashMap<String, TriggerManager>();
        mAdResourceSpecMap = new HashMap<String, AdResourceSpec>();
        mAdRendererMap = new HashMap<String, AdRenderer>();
        mAdRewardListenerMap = new HashMap<String, AdRewardListener>();
        mZombieMap = new HashMap<String, Boolean>();
        mPlacementManager = this;
    }

    /**
     * Calling init twice with the same id replaces all three entries without cancelling the thread
     * already stored.
     */
    void init(Context context, String appPlacementId) {
        PlacementThread placementThread = new PlacementThread();
        mPlacementThreadMap.put(appPlacementId, placementThread);
        placementThread.start();

        mTriggerMap.put(appPlacementId, new TriggerManager(context));

        mAdResourceSpecMap.put(appPlacementId, new AdResourceSpec(mDpRatio));
    }

    void release(String appPlacementId) {
        // The thread is cancelled before its entry is removed, because once removed it can no
        // longer be found to cancel.
        if (mPlacementThreadMap.containsKey(appPlacementId)) {
            PlacementThread placementThread = mPlacementThreadMap.get(appPlacementId);
            placementThread.cancel();
        }

        mPlacementThreadMap.remove(appPlacementId);
        mTriggerMap.remove(appPlacementId);
        mAdResourceSpecMap.remove(appPlacementId);
        mZombieMap.remove(appPlacementId);
    }

    /**
     * Replaces any existing trigger with a new one, even though init has already created one.
     */
    void setTrigger(String appPlacementId, Context context) {
        if (appPlacementId == null) {
            return;
        }

        mTriggerMap.put(appPlacementId, new TriggerManager(context));
    }

    void unsetTrigger(String appPlacementId) {
        if (appPlacementId == null) {
            return;
        }

        mTriggerMap.remove(appPlacementId);
    }

    TriggerManager getTrigger(String appPlacementId) {
        if (appPlacementId == null) {
            return null;
        }

        return mTriggerMap.get(appPlacementId);
    }

    /**
     * Returns a new spec on each call, not linked to any placement's stored spec.
     */
    final AdResourceSpec getDefaultAdResourceSpec() {
        return new AdResourceSpec(mDpRatio);
    }

    AdResourceSpec getAdResourceSpec(String appPlacementId) {
        if (appPlacementId == null) {
            return null;
        }

        return mAdResourceSpecMap.get(appPlacementId);
    }

    void setAdResourceImageSpec(String appPlacementId, AdResourceSpec.Spec imageSpec) {
        // Ignores an unknown placement or a null spec without any sign, so a spec can only be
        // changed after init.
        if (appPlacementId == null ||
                !mAdResourceSpecMap.containsKey(appPlacementId) ||
                mAdResourceSpecMap.get(appPlacementId) == null) {
            return;
        }

        if (imageSpec == null) {
            return;
        }

        mAdResourceSpecMap.get(appPlacementId).setImageSpec(imageSpec);
    }

    void setAdResourceIconSpec(String appPlacementId, AdResourceSpec.Spec iconSpec) {
        if (appPlacementId == null ||
                !mAdResourceSpecMap.containsKey(appPlacementId) ||
                mAdResourceSpecMap.get(appPlacementId) == null) {
            return;
        }

        if (iconSpec == null) {
            return;
        }

        mAdResourceSpecMap.get(appPlacementId).setIconSpec(iconSpec);
    }

    void setAdResourceCoverSpec(String appPlacementId, AdResourceSpec.Spec coverSpec) {
        if (appPlacementId == null ||
                !mAdResourceSpecMap.containsKey(appPlacementId) ||
                mAdResourceSpecMap.get(appPlacementId) == null) {
            return;
        }

        if (coverSpec == null) {
            return;
        }

        mAdResourceSpecMap.get(appPlacementId).setCoverSpec(coverSpec);
    }

    void registerAdRenderer(String appPlacementId, AdRenderer adRenderer) {
        if (appPlacementId == null) {
            return;
        }

        mAdRendererMap.put(appPlacementId, adRenderer);
    }

    void unregisterAdRenderer(String appPlacementId) {
        if (appPlacementId == null) {
            return;
        }

        mAdRendererMap.remove(appPlacementId);
    }

    AdRenderer getAdRenderer(String appPlacementId) {
        if (appPlacementId == null) {
            return null;
        }

        return mAdRendererMap.get(appPlacementId);
    }

    void registerAdRewardListener(String appPlacementId, AdRewardListener rewardListener) {
        if (appPlacementId == null) {
            return;
        }

        mAdRewardListenerMap.put(appPlacementId, rewardListener);
    }

    void unregisterAdRewardListener(String appPlacementId) {
        if (appPlacementId == null) {
            return;
        }

        mAdRewardListenerMap.remove(appPlacementId);
    }

    AdRewardListener getAdRewardListener(String appPlacementId) {
        if (appPlacementId == null) {
            return null;
        }

        return mAdRewardListenerMap.get(appPlacementId);
    }

    void addZombie(String appPlacementId) {
        if (appPlacementId == null) {
            return;
        }

        mZombieMap.put(appPlacementId, true);
    }

    boolean isZombie(String appPlacementId) {
        if (appPlacementId == null) {
            return false;
        }

        // The identity comparison works because addZombie's true is autoboxed through
        // Boolean.valueOf to the shared Boolean.TRUE instance.
        return mZombieMap.containsKey(appPlacementId) && mZombieMap.get(appPlacementId) == Boolean.TRUE;
    }

    float getDpToPixelRatio() {
        return mDpRatio;
    }

    boolean has(String appPlacementId) {
        return mPlacementThreadMap.containsKey(appPlacementId);
    }

    /**
     * True only while a task waits to be taken. Once the thread takes it, this turns false even
     * while the task is still running.
     */
    boolean hasTask(String appPlacementId) {
        PlacementThread placementThread = mPlacementThreadMap.get(appPlacementId);
        return placementThread != null && placementThread.hasTask();
    }

    /**
     * Tasks for an unknown placement are dropped. If the placement is released before the executor
     * runs the forward, the lookup returns null, and the resulting NullPointerException is caught
     * and logged.
     */
    void submit(final String appPlacementId, final Runnable r) {
        if (!has(appPlacementId)) {
            return;
        }

        mSerialExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mPlacementThreadMap.get(appPlacementId).submit(r);
                } catch (Exception e) {
                    VLog.e(TAG, "PlacementManager: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    void release() {
        // shutdown refuses new submissions, but forwards already queued may still run after the
        // maps are nulled.
        mSerialExecutorService.shutdown();
        mSerialExecutorService = null;

        for (String appPlacementId : mPlacementThreadMap.keySet()) {
            PlacementThread placementThread = mPlacementThreadMap.get(appPlacementId);
            placementThread.cancel();
        }

        mPlacementThreadMap.clear();
        mPlacementThreadMap = null;

        mTriggerMap.clear();
        mTriggerMap = null;

        mAdResourceSpecMap.clear();
        mAdResourceSpecMap = null;

        mAdRendererMap.clear();
        mAdRendererMap = null;

        mAdRewardListenerMap.clear();
        mAdRewardListenerMap = null;

        mZombieMap.clear();
        mZombieMap = null;
    }

    /**
     * A worker that runs one placement's tasks one at a time and holds at most one pending task.
     */
    private class PlacementThread extends CancellableThread {
        private final ConcurrentLinkedQueue<Runnable> mCmdQueue;
        private volatile Runnable mRunnable;
        private volatile boolean mHasTask = false;

        PlacementThread() {
            mCmdQueue = new ConcurrentLinkedQueue<Runnable>();
        }

        // only the latest submitted task is kept
        public void submit(Runnable r) {
            // notify wakes the worker if it is blocked in wait inside run.
            synchronized (this) {
                mRunnable = r;
                notify();
            }
        }

        public boolean hasTask() {
            return mRunnable != null;
        }

        @Override
        public void run() {
            while (!isCancelled()) {
                Runnable r = null;

                try {
                    synchronized (this) {
                        // The task is taken and cleared under the lock, so each submitted task
                        // runs at most once.
                        r = mRunnable;
                        mRunnable = null;
                    }

                    if (r == null) {
                        synchronized (this) {
                            // Looked at again under the lock, so a submit after the take above
                            // is not missed.
                            if (mRunnable == null) {
                                // wait releases the lock until submit calls notify or the thread
                                // is interrupted.
                                wait();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt goes back to the loop head, where isCancelled is checked again.
                    continue;
                }

                if (r != null) {
                    try {
                        // Runs outside the lock, so submit can queue the next task meanwhile. An
                        // exception is logged and the loop carries on.
                        r.run();
                    } catch (Exception e) {
                        VLog.e(TAG, "PlacementThread: error = " + Utils.getExceptionCallStack(e));
                    }
                }
            }

            // Reached once isCancelled is true. A task still held in mRunnable at that point is
            // never run.
            mCmdQueue.clear();
        }
    }
}
