package com.soldelia.management;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;
import android.util.Pair;

import com.core.adnsdk.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 이미지를 캐시를 관리하는 클래스
 *
 */
public class FileCache {

    private static final String TAG = "FileCache";

	// Maximum size of photo cache - 50MB
	private static final int CACHE_SIZE = 50 * 1024 * 1024;
	// Delay until first cache prune - 0ms
	private static final int PRUNE_CACHE_INIT_DELAY_MILLIS = 0;
	// Interval between cache prunes - 60s
	private static final int PRUNE_CACHE_PERIOD_MILLIS = 60000;
	// Files older than this threshold will be removed in the first pruning
	private static final int OLD_FILE_THRESHOLD_MILLIS = 300000;

	private final File mCacheDir;

	private final ScheduledExecutorService mScheduledService = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> mScheduledServiceFuture = null;

	/**
	 * 생성자
	 *
	 * @param cacheDir A cacheDir path.
	 */
	public FileCache(String cacheDir) {
		// cache directory
		mCacheDir = new File(cacheDir);
		ensureCacheDir();

		// schedule a cache prune
		mScheduledServiceFuture = mScheduledService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// An exception escaping the task would suppress every later scheduled run, so all
				// errors are swallowed here.
				try {
					pruneCaches();
				} catch (Exception ex) {}
			}
		}, PRUNE_CACHE_INIT_DELAY_MILLIS, PRUNE_CACHE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * 내부 캐시 디렉터리 확인하는 함수
	 */
	private void ensureCacheDir() {
		if(!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	/**
	 * 이미지 캐시 존재 여부 확인하는 함수
	 *
	 * @param key A name of file cached.
	 * @return 캐시 존재 여부
	 */
	public boolean hasCache(String key) {
		ensureCacheDir();
		// key is used as a file name directly under the cache directory.
		File f = new File(mCacheDir.getAbsolutePath() + File.separator + key);
		return f.exists();
	}

	/**
	 * 이미지 캐시 존재 여부 확인하는 함수
	 *
	 * @param key A name of file cached.
	 * @param size A size of file cached.
	 * @return 캐시 존재 여부
	 */
	public boolean hasCache(String key, long size) {
		ensureCacheDir();
		File f = new File(mCacheDir.getAbsolutePath() + File.separator + key);

		// A size or file length of 0 skips the check. A file of any other wrong length is deleted
		// and reported as missing.
		if (f.exists() && size != 0 && f.length() != 0 && f.length() != size) {
			f.delete();
			return false;
		}
		return f.exists();
	}

	/**
	 * 캐시 히트시 lastModified 조정하는 함수
	 *
	 * @param key A name of file cached.
	 */
	public void hitCache(String key) {
		ensureCacheDir();
		// Truncated to whole seconds, e.g. 1234567 ms becomes 1234000.
		long currentTime = System.currentTimeMillis() / 1000 * 1000;
		String filePath = mCacheDir.getAbsolutePath() + File.separator + key;
		File f = new File(filePath);
		if (f.exists()) {
			boolean success = f.setLastModified(currentTime);
			if (!success) {
				// When setLastModified fails, growing and then shrinking the file by one byte
				// forces a modification time update while leaving the content unchanged.
				try {
					// write on the file to bump the device last mod time
					RandomAccessFile raf;
					raf = new RandomAccessFile(filePath, "rw");
					try {
						long length = raf.length();
						raf.setLength(length + 1);
						raf.setLength(length);
					} finally {
						raf.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 모든 캐시 삭제하는 함수
	 */
	public void clearCaches() {
		File[] files = mCacheDir.listFiles();
		if(files == null) { return; }

		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * 리소스 해제하는 함수
	 */
	public void release() {
		mScheduledServiceFuture.cancel(true);
		mScheduledService.shutdown();
	}

	/**
	 * 캐시 최대 용량에 따라 삭제하는 함수
	 */
	public void pruneCaches() {
		// Nothing is deleted while the directory holds 50 MB or less.
		long folderSize = getFolderSize(mCacheDir);
		if (folderSize > CACHE_SIZE) {
			File[] files = mCacheDir.listFiles();
			if(files == null) { return; }

			long currentTime = System.currentTimeMillis() / 1000 * 1000;
			for (File f : files) {
				long lastModifiedTime = f.lastModified();
				// The first pass drops files untouched for over 5 minutes. hitCache keeps files in
				// use recent.
				if (lastModifiedTime < currentTime - OLD_FILE_THRESHOLD_MILLIS) {
					f.delete();
				}
			}

			folderSize = getFolderSize(mCacheDir);
			if (folderSize > CACHE_SIZE) {
				// If the directory is still over the limit, the oldest half is deleted.
				pruneHalfCaches();
			}
		}
	}

	/**
	 * 수정 시간이 가장 오래된 절반의 캐시 파일을 삭제하는 함수.
	 */
	private void pruneHalfCaches() {
		File[] files = mCacheDir.listFiles();
		if(files == null) { return; }

		List<Pair<File, Long>> lists = new ArrayList<Pair<File, Long>>();
		for (File f : files) {
			long lastModifiedTime = f.lastModified();
			lists.add(new Pair<File, Long>(f, lastModifiedTime));
		}

		Collections.sort(lists, new Comparator<Pair<File, Long>>() {
			public int compare(Pair<File, Long> o1, Pair<File, Long> o2) {
				if (o1.second < o2.second) { return -1; }
				else if(o1.second > o2.second) { return 1; }
				else { return 0; }
			}
		});

		int size = lists.size();
		for (int i = 0; i < size; i++) {
			// With 7 files, the 3 oldest are deleted (7 / 2 = 3).
			if( i < size / 2 ) {
				lists.get(i).first.delete();
			}
		}
	}


	/**
	 * 지정된 디렉터리 용량 구하는 함수
	 *
	 * @param directory 디렉터리
	 * @return 지정된 디렉터리의 용량
	 */
	private long getFolderSize(File directory) {
		long length = 0;

		File[] files = directory.listFiles();
		if(files == null) { return 0; }

		for (File f : files) {
			if (f.isFile()) {
				length += f.length();
			} else {
				// Subdirectories count toward the total, but pruning only deletes entries listed
				// directly in the cache directory.
				length += getFolderSize(f);
			}
		}

		return length;
	}


	/**
	 * 지정된 경로의 사용 가능한 용량을 구하는 함수
	 *
	 * @param path 디렉터리
	 * @return 사용 가능한 용량
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getUsableSpace(File path) {
		if(VersionUtils.hasGingerbread()) {
			return path.getUsableSpace();
		}

        final StatFs stats = new StatFs(path.getPath());
        // Both values are cast before multiplying so the product of two ints cannot overflow.
        return (long)stats.getBlockSize() * (long)stats.getAvailableBlocks();
    }

}
