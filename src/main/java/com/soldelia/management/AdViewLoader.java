/*
 * Gives each listener its images, served from a shared in-memory bitmap cache keyed by URL or
 * decoded on a fixed pool of five threads. A listener works in three steps: onCache gives a
 * key-to-URL map, onPrepare builds the decode requests, and onFinished receives a key-to-bitmap
 * map. The three map types come from per-loader pools, and the loader recycles each map once it is
 * done with it. Pending background tasks are tracked per listener in mExecutionMap so that
 * cancelDisplayAdView and release can cancel them.
 */
package com.soldelia.management;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.Pools;
import android.util.Log;

import com.core.adnsdk.BitmapUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 이미지 파일을 디코딩해서 결과를 전달하는 클래스
 *
 */
public class AdViewLoader {

	private static final String TAG = "AdViewLoader";

	/**
	 * Shared by every task and by the synchronous calls. Its size is counted in kilobytes of
	 * bitmap data, as MemoryCache.sizeOf measures it.
	 */
	private final MemoryCache mMemoryCache = new MemoryCache();
	private static final int THREAD_POOL_SIZE = 5;
	private final ExecutorService mExecutorService;
	/**
	 * Holds at most one entry per listener. Calling displayAdView again for the same listener
	 * replaces the older task here.
	 */
	private final ConcurrentHashMap<AdViewLoaderListener, AdViewLoadTask> mExecutionMap =
			new ConcurrentHashMap<AdViewLoaderListener, AdViewLoadTask>();


	/**
	 * 생성자
	 */
	public AdViewLoader() {
		mExecutorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	}

	/**
	 * 캐시 확인하는 함수
	 *
	 * @param caches 캐시 리스트
	 * @return 장착된 모든 이미지가 캐시에 있는지 여부
	 */
	public boolean findInCache(AdViewCacheMap caches) {
		// An empty map counts as fully cached, so the method returns true.
		boolean found = true;

		for (String key : caches.keySet()) {
			String url = caches.get(key);
			if (mMemoryCache.get(url) == null) {
				found = false;
				break;
			}
		}

		return found;
	}

	/**
	 * 캐시 가져오는 함수
	 *
	 * @param caches 캐시 리스트
	 * @return 캐시 리스트
	 */
	public AdViewResponseMap getCache(AdViewCacheMap caches) {
		// A missing URL is stored as a null value. The caller owns the returned map and should
		// hand it to recycleResponseMap.
		AdViewResponseMap responses = obtainResponseMap();

		for (String key : caches.keySet()) {
			String url = caches.get(key);
			responses.put(key, mMemoryCache.get(url));
		}

		return responses;
	}


	/**
	 * 캐시 가져오는 함수
	 *
	 * @param caches 캐시 리스트
	 * @return 캐시 리스트, 캐시에 없는 이미지가 있으면 null
	 */
	public AdViewResponseMap getCacheAtomically(AdViewCacheMap caches) {
		boolean isSuccess = true;
		AdViewResponseMap responses = obtainResponseMap();

		for (String key : caches.keySet()) {
			String url = caches.get(key);
			Bitmap bitmap = mMemoryCache.get(url);
			// Stops at the first miss. The partly filled map is recycled and null is returned, so
			// a caller never sees a partial result. For example, with {"a": url1, "b": url2} where
			// only url1 is cached, the result is null.
			if(bitmap == null) {
				isSuccess = false;
				break;
			}
			responses.put(key, bitmap);
		}

		if(!isSuccess) {
			recycleResponseMap(responses);
			return null;
		}else {
			return responses;
		}
	}


	/**
	 * 이미지를 해당 뷰에 매칭하는 함수.
	 *
	 * @param context A context of application.
	 * @param loaderListener 작업 종료 콜백리스너.
	 * @return 캐시로 인해 즉석에서 반영이 되었는지 여부.
	 */
	public boolean displayAdView(Context context, AdViewLoaderListener loaderListener) {
		if(loaderListener == null) { return false; }

		AdViewCacheMap caches = loaderListener.onCache();
		AdViewResponseMap responses = getCacheAtomically(caches);
		// On a full cache hit, onFinished runs synchronously on the caller's thread and the method
		// returns true. The map is recycled right after the callback, so the listener must not
		// keep a reference to it.
		if(responses != null) {
			loaderListener.onFinished(responses);
			recycleCacheMap(caches);
			recycleResponseMap(responses);
			return true;
		}

		// The cache map is recycled here because the background task calls onCache again on its
		// own thread.
		recycleCacheMap(caches);

		// 캐시에 없는 이미지가 있는 경우만 작업을 수행한다.
		AdViewLoadTask loadTask = new AdViewLoadTask(context, loaderListener);
		// The task is registered before it is submitted, so a cancel issued right afterwards can
		// already find it.
		mExecutionMap.put(loaderListener, loadTask);
		mExecutorService.submit(loadTask);

		return false;
	}

	/**
	 * 이미지를 해당 뷰에 매칭하는 작업 취소하는 함수.
	 *
	 * @param loaderListener 작업 종료 콜백
	 */
	public void cancelDisplayAdView(AdViewLoaderListener loaderListener) {
		if(loaderListener == null) { return; }

		AdViewLoadTask loadTask = mExecutionMap.get(loaderListener);
		if(loadTask == null) { return; }

		// Cancelling only sets a flag. Decoding still runs to completion; only the onFinished
		// callback is skipped.
		loadTask.cancel();
	}


	/**
	 * AdViewRequestMap의 해당되는 이미지 데이터를 가져오는 함수.
	 *
	 * @param context A context of application.
	 * @param loaderListener AdViewLoader의 리스너.
	 * @return 변환이 된 이미지.
	 */
	public HashMap<String, Bitmap> loadAdView(Context context, AdViewLoaderListener loaderListener) {
		// Blocks the caller while it decodes any images missing from the cache. Unlike
		// displayAdView, it never calls onFinished.
		if(loaderListener == null) { return null; }

		AdViewCacheMap caches = loaderListener.onCache();
		AdViewResponseMap responses = getCacheAtomically(caches);
		if(responses == null) {
			AdViewRequestMap requests = loaderListener.onPrepare(caches);
			responses = doLoadAdView(requests);
			recycleRequestMap(requests);
		}
		recycleCacheMap(caches);

		// The entries are copied into a plain HashMap so the pooled response map can be recycled.
		// A failed decode appears as a null value.
		HashMap<String, Bitmap> resMap = new HashMap<String, Bitmap>();
		for (String key : responses.keySet()) { resMap.put(key, responses.get(key)); }

		recycleResponseMap(responses);

		return resMap;
	}



	/**
	 * Each loader has its own pool, holding at most 10 idle maps.
	 */
	private final Pools.SynchronizedPool<AdViewCacheMap> sAdViewCacheMapPool =
            new Pools.SynchronizedPool<AdViewCacheMap>(10);

    public AdViewCacheMap obtainCacheMap() {
        AdViewCacheMap instance = sAdViewCacheMapPool.acquire();
        if (instance != null) {
            instance.init();
            return instance;
        }
        return new AdViewCacheMap();
    }

    public void recycleCacheMap(AdViewCacheMap map) {
        if (map == null) {
            return;
        }
        // The map is cleared before it goes into the pool, so an idle map holds no stale URLs.
        map.clear();
        sAdViewCacheMapPool.release(map);
    }

	/**
	 * 키별 이미지 경로를 보관하는 캐시 맵
	 */
	public class AdViewCacheMap {
		private final HashMap<String, String> mData = new HashMap<String, String>();
		AdViewCacheMap() {}

		public void init() {
			clear();
		}

		public void clear() {
			mData.clear();
		}

		public String get(String key) {
			return mData.get(key);
		}

		public String put(String key, String value) {
			return mData.put(key, value);
		}

		public String remove(String key) {
			return mData.remove(key);
		}

		public Set<String> keySet() {
			return mData.keySet();
		}
	}


	private final Pools.SynchronizedPool<AdViewRequestMap> sAdViewRequestMapPool =
            new Pools.SynchronizedPool<AdViewRequestMap>(10);

    public AdViewRequestMap obtainRequestMap() {
        AdViewRequestMap instance = sAdViewRequestMapPool.acquire();
        if (instance != null) {
            instance.init();
            return instance;
        }
        return new AdViewRequestMap();
    }

    public void recycleRequestMap(AdViewRequestMap map) {
        if (map == null) {
            return;
        }
        map.clear();
        sAdViewRequestMapPool.release(map);
    }

	/**
	 * 키별 이미지 컨디션을 보관하는 리퀘스트 맵
	 */
	public class AdViewRequestMap {
		private final HashMap<String, AdImageCondition> mData = new HashMap<String, AdImageCondition>();
		AdViewRequestMap() {}
		public void init() {
			clear();
		}
		/**
		 * Clearing also returns every stored AdImageCondition to its pool. The map therefore owns
		 * the conditions put into it, and they must not be used after the map is recycled. A
		 * condition taken out with remove is not recycled.
		 */
		public void clear() {
			for (String key : mData.keySet()) {
				AdImageCondition imageCondition = mData.get(key);
				AdImageCondition.recycleAdImageCondition(imageCondition);
			}
			mData.clear();
		}

		public AdImageCondition get(String key) {
			return mData.get(key);
		}

		public AdImageCondition put(String key, AdImageCondition value) {
			return mData.put(key, value);
		}

		public AdImageCondition remove(String key) {
			return mData.remove(key);
		}

		public Set<String> keySet() {
			return mData.keySet();
		}
	}



	private final Pools.SynchronizedPool<AdViewResponseMap> sAdViewResponseMapPool =
            new Pools.SynchronizedPool<AdViewResponseMap>(10);

    public AdViewResponseMap obtainResponseMap() {
        AdViewResponseMap instance = sAdViewResponseMapPool.acquire();
        if (instance != null) {
            instance.init();
            return instance;
        }
        return new AdViewResponseMap();
    }

    public void recycleResponseMap(AdViewResponseMap map) {
        if (map == null) {
            return;
        }
        map.clear();
        sAdViewResponseMapPool.release(map);
    }

	/**
	 * 키별 디코딩된 비트맵을 보관하는 리스폰스 맵
	 */
	public class AdViewResponseMap {
		private final HashMap<String, Bitmap> mData = new HashMap<String, Bitmap>();
		AdViewResponseMap() {}
		public void init() {
			clear();
		}
		public void clear() {
			mData.clear();
		}

		public Bitmap get(String key) {
			return mData.get(key);
		}

		public Bitmap put(String key, Bitmap value) {
			return mData.put(key, value);
		}

		public Bitmap remove(String key) {
			return mData.remove(key);
		}

		public Set<String> keySet() {
			return mData.keySet();
		}

		/**
		 * Copies the entries only, so the source map can be recycled independently of this one.
		 */
		public void putAll(AdViewResponseMap map) {
			for(String key : map.keySet()) {
				mData.put(key, map.get(key));
			}
		}
	}


	/**
	 * 실질적인 이미지를 디코딩하고 캐시 리스트를 보유하는 함수
	 *
	 * @param requests 실질적인 이미지를 디코딩할 컨디션 리스트.
	 * @return 디코딩된 이미지 리스트
	 */
	private AdViewResponseMap doLoadAdView(AdViewRequestMap requests) {
		// For each key the URL is looked up in the cache first. On a miss the file is decoded at
		// the requested size and then cached. If the decode fails, a null value is stored for that
		// key.
		AdViewResponseMap responses = obtainResponseMap();

		for (String key : requests.keySet()) {
			AdImageCondition condition = requests.get(key);

			Bitmap bitmap = mMemoryCache.get(condition.getUrl());
			if (bitmap == null) {
				bitmap = BitmapUtils.decodeBitmapFromFile(condition.getUrl(), condition.getReqWidth(), condition.getReqHeight());
				if(bitmap != null) {
					// put returns false when another thread cached the same URL in the meantime.
					// For example, if two tasks both decode url1, the second one recycles its own
					// copy and uses the bitmap already in the cache, so only one copy stays alive.
					boolean isSuccess = mMemoryCache.put(condition.getUrl(), bitmap);
					if(!isSuccess) {
						bitmap.recycle();
						bitmap = mMemoryCache.get(condition.getUrl());
					}
				}
			}
			responses.put(key, bitmap);
		}

		return responses;
	}


	/**
	 * 비트맵 디코딩 작업하는 쓰레드
	 *
	 */
	private class AdViewLoadTask implements Runnable {

		private final Context mContext;
		private final AdViewLoaderListener mLoaderListener;
		/**
		 * Volatile because cancel sets it from another thread, while it is read on whichever
		 * thread runs the result callback.
		 */
		private volatile boolean mIsCancelled;

		public AdViewLoadTask(Context context, AdViewLoaderListener loaderListener) {
			mContext = context;
			mLoaderListener = loaderListener;
		}

		public void cancel() {
			mIsCancelled = true;
		}

		/**
		 * With a non-null context the result is delivered on the main thread. Without one, it runs
		 * inline on the worker thread.
		 */
		private void postResult(Context context, Runnable runnable) {
			if (mContext != null) {
				runOnUiThread(mContext, runnable);
			} else {
				runOnWorkerThread(runnable);
			}
		}

		private void runOnWorkerThread(Runnable runnable) {
			runnable.run();
		}

		private void runOnUiThread(Context context, final Runnable runnable) {
			if(runnable == null) { return; }

			// Activity.runOnUiThread runs the code at once if it is already on the UI thread; any
			// other context posts it through a Handler on the main looper.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runnable.run();
					}
				});
			} else {
				Handler handler = new Handler(context.getMainLooper());
				handler.post(runnable);
			}
		}

		@Override
		public void run() {
			if(mLoaderListener == null) { return; }

			AdViewCacheMap caches = null;
			AdViewRequestMap requests = null;
			AdViewResponseMap responses = null;
			try {
				// onCache and onPrepare are called on a pool thread, so listener implementations
				// must tolerate that.
				caches = mLoaderListener.onCache();
				requests = mLoaderListener.onPrepare(caches);
				responses = doLoadAdView(requests);

				// The results are copied into a separate map because the finally block recycles
				// responses before the posted callback may run.
				final AdViewResponseMap finalResponses = obtainResponseMap();
				finalResponses.putAll(responses);
				postResult(mContext, new Runnable() {
					@Override
					public void run() {
						// Even when the task is cancelled, the copied map is still recycled and
						// the task's entry is still removed.
						if (!mIsCancelled) {
							mLoaderListener.onFinished(finalResponses);
						}
						recycleResponseMap(finalResponses);
						// The two-argument remove deletes the entry only if it still maps to this
						// task, so a newer task registered for the same listener keeps its entry.
						mExecutionMap.remove(mLoaderListener, AdViewLoadTask.this);
					}
				});
			}catch (Exception ex) {
				// Any exception from the listener or from decoding is logged with its stack trace
				// and reported as onFinished(null).
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				Log.e(TAG, "AdViewLoadTask: error = " + sw.toString());

				postResult(mContext, new Runnable() {
					@Override
					public void run() {
						if (!mIsCancelled) {
							mLoaderListener.onFinished(null);
						}
						mExecutionMap.remove(mLoaderListener, AdViewLoadTask.this);
					}
				});
			}finally {
				// The recycle methods ignore null, so this cleanup is correct even when an earlier
				// step threw before a map was created.
				recycleCacheMap(caches);
				recycleRequestMap(requests);
				recycleResponseMap(responses);
			}
		}
	}

	public void clearCache() {
		mMemoryCache.clear();
	}

	/**
	 * The cache is cleared and every tracked task is cancelled, so no further callbacks fire.
	 * shutdown lets running and queued tasks finish; a later displayAdView would have its submit
	 * rejected by the executor.
	 */
	public void release() {
		clearCache();

		for (AdViewLoaderListener loaderListener : mExecutionMap.keySet()) {
			AdViewLoadTask loadTask = mExecutionMap.get(loaderListener);
			if (loadTask == null) { continue; }
			loadTask.cancel();
		}
		mExecutionMap.clear();

		mExecutorService.shutdown();
	}

	public int getCacheSize() {
		// Returns the total size in kilobytes, with each cached bitmap counted as at least 1, not
		// the number of entries.
		return mMemoryCache.getSize();
	}

	/**
	 * AdViewLoader의 리스너 인터페이스
	 *
	 */
	public interface AdViewLoaderListener {
		/**
		 * The returned map should come from obtainCacheMap, because the loader recycles it.
		 */
		public AdViewCacheMap onCache();
		/**
		 * The returned request map is recycled by the loader, and the conditions in it are
		 * recycled along with it.
		 */
		public AdViewRequestMap onPrepare(AdViewCacheMap caches);
		/**
		 * Receives null when loading failed. The map is recycled once the call returns.
		 */
		public void onFinished(AdViewResponseMap responses);
	}

}
