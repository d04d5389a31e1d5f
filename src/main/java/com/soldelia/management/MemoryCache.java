package com.soldelia.management;

import android.annotation.TargetApi;
import android.support.v4.util.LruCache;
import android.graphics.Bitmap;
import android.os.Build;

import com.core.adnsdk.VersionUtils;

/**
 * 이미지를 메모리 캐시를 관리하는 클래스
 *
 */
public class MemoryCache {

    private static final String TAG = "MemoryCache";

    /**
     * Counted in kilobytes like sizeOf, so 20 * 1024 KB is 20 MB.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 20 * 1024; // 20MB

    private LruCache<String, Bitmap> mCaches;
    private int mCacheSize;


    /**
	 * 생성자
	 */
	public MemoryCache() {
		this(DEFAULT_MEM_CACHE_SIZE);
	}


    /**
	 * 생성자
	 *
	 * @param cacheSize Memory size for allocate.
	 */
	public MemoryCache(int cacheSize) {
		init(cacheSize);
	}

	/**
	 * 생성자
	 *
	 * @param percent Memory percentage for allocate.
	 */
	public MemoryCache(float percent) {
		if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException("percent must be between 0.01 and 0.8 (inclusive)");
        }
		// The budget is in KB, e.g. 0.25 of a 256 MB heap gives 65536.
		int cacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		init(cacheSize);
	}

	public void init(int cacheSize) {
		mCacheSize = cacheSize;
		mCaches = new LruCache<String, Bitmap>(mCacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap value) {
	            // The cache size will be measured in kilobytes rather than number of items.
	        	int bitmapSize = getBitmapSize(value) / 1024;
	        	// Bitmaps under 1 KB still count as 1, so every entry uses some of the budget.
	        	return bitmapSize == 0 ? 1 : bitmapSize;
	    	}
	    };
	}


	/**
	 * 캐시 가져오는 함수
	 *
	 * @param id 이미지 id
	 * @return 캐시
	 */
	public Bitmap get(String id) {

		if (mCaches.get(id) == null) { return null; }
		return mCaches.get(id);
	}

	/**
	 * 캐시 등록하는 함수
	 *
	 * @param id 이미지 id
	 * @return 캐시 등록 성공 여부
	 */
	public boolean put(String id, Bitmap bitmap) {

		synchronized (mCaches) {
			// An existing entry is kept and the new bitmap is not stored. The caller must handle
			// false and decide what to do with its own bitmap.
			if (mCaches.get(id) != null) { return false; }

			mCaches.put(id, bitmap);
			return true;
		}
	}

	/**
	 * 캐시 삭제하는 함수
	 */
	public void clear() {
		mCaches.evictAll();
	}

	/**
	 * 현재 캐시 크기 가져오는 함수
	 *
	 * @return 캐시 크기
	 */
	public int getSize() {
		return mCaches.size();
	}


	/**
	 * 지정된 비트맵 용량 구하는 함수
	 *
	 * @param bitmap 비트맵
	 * @return 지정된 비트맵의 용량
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int getBitmapSize(Bitmap bitmap) {
		// From KitKat on, this is the full allocation, which can exceed the pixel bytes of a
		// reused bitmap.
		if(VersionUtils.hasKitKat()) {
			return bitmap.getAllocationByteCount();
		}
		if (VersionUtils.hasHoneycombMR1()) {
			return bitmap.getByteCount();
		}

		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}


}
