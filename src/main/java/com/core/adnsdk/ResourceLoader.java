/*
 * Downloads the asset files of ad objects to local paths, one task at a time, and tracks them in a
 * FileCache kept under a given directory. submitTask wraps a list of AdObject in a
 * ResourceDownloadTask and hands it to SerialExecutor, which runs queued tasks in order on one
 * background thread. Each task checks every resource against the cache, downloads what is missing
 * over HTTP, and reports success or the first failure to the listener that was set when the task
 * was submitted. Cache lookups, rebuilds and downloads synchronize on mHttpDiskCacheLock, and
 * clearCache rebuilds the cache on an AsyncTask thread. The Wi-Fi flag only chooses which failure
 * event is sent.
 */
package com.core.adnsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.soldelia.management.FileCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ResourceLoader {	
	private static final String TAG = "ResourceLoader";
	
	private static final int HTTP_CACHE_SIZE = 20 * 1024 * 1024;	//Size of App cache size 20 MB
	private static final int IO_BUFFER_SIZE = 8 * 1024;	
	private static final int MESSAGE_CLEAR = 0;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	
	/**
	 * Runs download tasks one after another and gives access to the running one so it can be
	 * cancelled.
	 */
	private final SerialExecutor mSerialExecutor;
	/**
	 * Passed into each task when submitTask is called, so a later setDownloadListener call does
	 * not reach tasks that are already queued.
	 */
	private ResourceLoaderListener mListener;
	
	private final String mHttpCacheDir;
	
	/**
	 * The lookup, download and rebuild paths read or replace this field only while holding
	 * mHttpDiskCacheLock.
	 */
	private FileCache mHttpDiskCache;
	/**
	 * True until initDiskCache finishes. The path-based downloadResource waits on the lock while
	 * it is true.
	 */
	private boolean mHttpDiskCacheStarting = true;
	private final Object mHttpDiskCacheLock = new Object();
	
	/**
	 * Current Wi-fi connection status
	 */
	private volatile boolean mIsWifiConnected = false;
	
	/**
	 * Asynchronous task based on AsyncTask to maintain the file cache: clears or initializes it.
	 * @see FileCache
	 */
	class CacheAsyncTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Runs on the AsyncTask background thread. params[0] is one of the MESSAGE_ codes, boxed
		 * as an Integer by execute.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			// A code other than the two handled below does nothing.
			switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCache();
                    break;
			}
			return null;
		}
	}
	
	/**
	 * Builds the FileCache synchronously on the calling thread, so the starting flag is already
	 * false when the constructor returns and downloads do not wait for the first build.
	 */
	ResourceLoader(Context context, String cacheDir) {		
		mSerialExecutor = new SerialExecutor();		
		mHttpCacheDir = cacheDir;				
		initDiskCache();		
	}
	
	/**
	 * Check if content of a resource is cached
	 *
	 * @param uri			original
	 * @return True if found cache, otherwise false     
	 */
	public boolean hasCache(String uri) {
		boolean ret = false;
		// The key is what Utils.getFileName gives for the path. It is the same key the path-based
		// downloadResource uses, so lookups and downloads of one content path meet on one entry.
		String key = Utils.getFileName(uri);		
		synchronized (mHttpDiskCacheLock) {
			// A null cache counts as a miss.
			if (mHttpDiskCache != null) {			
				ret = mHttpDiskCache.hasCache(key);				
			}
		}
		return ret;
	}
	
	/**
	 * Check if content of a resource is cached
	 * @param uri			original
	 * @param size			original expected file size
	 * @return True if found cache, otherwise false     
	 */
	public boolean hasCache(String uri, long size) {
		boolean ret = false;
		String key = Utils.getFileName(uri);
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {			
				// The expected size is handed to FileCache, which decides how it is matched
				// against the stored entry.
				ret = mHttpDiskCache.hasCache(key, size);								
			}
		}
		return ret;
	}
	
	/**
	 * Passes the path's key to FileCache.hitCache. It does nothing when there is no cache.
	 */
	public void hitCache(String url) {		
		String key = Utils.getFileName(url);
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {			
				mHttpDiskCache.hitCache(key);							
			}
		}
	}

	/**
	 * Creates a new FileCache over mHttpCacheDir, clears the starting flag and wakes every thread
	 * waiting in downloadResource. clearCacheInternal calls it while already holding the lock,
	 * which works because Java monitors are reentrant.
	 */
	private void initDiskCache() {				
		synchronized (mHttpDiskCacheLock) {
			mHttpDiskCache = new FileCache(mHttpCacheDir);	
			
			mHttpDiskCacheStarting = false;                    	
            mHttpDiskCacheLock.notifyAll();
		}
	}
	
	/**
     * Clears the disk cache and initializes a new one.
     */
    private void clearCacheInternal() {
    	// Clearing, nulling and rebuilding happen within one hold of the lock, so no other thread
    	// sees the cache between the steps. With no cache, nothing is done.
    	synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
            	mHttpDiskCache.clearCaches();
            	mHttpDiskCache = null;
            	mHttpDiskCacheStarting = true;
            	initDiskCache();	
            }
        }
    }
    
    public void clearCache() {
    	// Returns at once; the clear runs on an AsyncTask thread. While a download holds the lock,
    	// the clear waits until that download ends.
    	new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }
    
    public void clean() {
    }
    
    public void release() {
    	// Queued tasks are dropped and the running one is flagged to stop before the cache is
    	// released.
    	mSerialExecutor.cancelAllTasks();
    	mHttpDiskCache.release();  
    }
    
    public void setWifiConnected(boolean isConnected) {    	
    	// Volatile because the download thread reads it when it chooses a failure event.
    	mIsWifiConnected = isConnected;
    } 
    
    public void setDownloadListener(final ResourceLoaderListener listener) {
        mListener = listener;
    }
    
    /**
     * Submit download task to queue
     * @param adObjects         targets that need load asset
     * @param rootPath          the root path of folders that save assets
     * @param needCallback      whether need invoke call back function when resources downloaded/cached, 
     *                          true for need, otherwise for not
     */
    public void submitTask(List<AdObject> adObjects, String rootPath, boolean needCallback) {
		mSerialExecutor.execute(new ResourceDownloadTask(adObjects, rootPath, needCallback, mListener));
	}
    
    public void cancelCurrentTask(){
        // Cancel only sets a flag. The task stops at its next byte read and then reports the
        // failure.
        ResourceDownloadTask active = mSerialExecutor.getCurrentActive();
        if (null != active) {
            active.cancel();            
        }        
    }
    
    public void cancelAllTasks(){
        mSerialExecutor.cancelAllTasks();
    }
    
    /**
     * Keeps its own FIFO queue and hands one task at a time to a single-thread executor. A task's
     * wrapper starts the next task when it finishes. State is guarded by this instance's monitor.
     */
    class SerialExecutor implements Executor {
		/**
		 * Parallel queues: each wrapper in mTasks and its raw task in mRawTasks are offered and
		 * polled together, so mRawActiveRunnable is the task that mActiveRunnable runs.
		 */
		final Queue<Runnable> mTasks;    
	    final Queue<ResourceDownloadTask> mRawTasks;
	    final Executor mExecutor;
	    Runnable mActiveRunnable;
	    ResourceDownloadTask mRawActiveRunnable;
	    
	    public SerialExecutor() {
	        mTasks = new ArrayDeque<Runnable>();
	        mRawTasks = new ArrayDeque<ResourceDownloadTask>();
	        mExecutor = Executors.newSingleThreadExecutor();
	    }
	    
	    public synchronized ResourceDownloadTask getCurrentActive() {
	        return mRawActiveRunnable;
	    }
	    
	    public synchronized void cancelAllTasks() {
            // This is the outer ResourceLoader method. It re-enters this monitor through
            // getCurrentActive, which reentrancy allows.
            cancelCurrentTask();
            mTasks.clear();
            mRawTasks.clear();
            // With the slot empty, the next execute starts at once. Its task still waits behind
            // the cancelled one on the single thread, so the two never run side by side.
            mActiveRunnable = null;
            mRawActiveRunnable = null;
            
        }
	    
	    public synchronized void execute(final Runnable runnable) {
	    	if (null == runnable) {
	    		return;
	    	}
	    	
	        mTasks.offer(new Runnable() {
	            public void run() {
	                try {
	                    runnable.run();
	                } finally {
	                    // In finally, so a task that throws still starts the next one. A task that
	                    // cancelAllTasks took out of the active slot starts nothing, as the slot
	                    // may already hold the next task.
	                    synchronized (SerialExecutor.this) {
	                        if (mActiveRunnable == this) {
	                            scheduleNext();
	                        }
	                    }
	                }
	            }
	        });
	        // Kept raw so cancelCurrentTask can reach the task's cancel method.
	        mRawTasks.offer((ResourceDownloadTask)runnable);
	        
	        // Starts only when nothing is active; otherwise the running wrapper starts this task
	        // when it ends.
	        if (mActiveRunnable == null) {
	            scheduleNext();
	        }
	    }
	    
	    protected synchronized void scheduleNext() {
	        // When both queues are empty the slots become null, so the next execute starts its
	        // task directly.
	        mActiveRunnable = mTasks.poll();
	        mRawActiveRunnable = mRawTasks.poll(); 
	        if (mActiveRunnable != null) {
	            mExecutor.execute(mActiveRunnable);
	        }	        
	    }
	}
	
    class ResourceDownloadTask implements Runnable {   
    	final List<AdObject> mObjs;
    	final String mPath;
    	final ResourceLoaderListener mListener;
    	final boolean mIsNeedCallback;
    	
    	/**
    	 * Volatile because cancel is called from another thread while run reads the flag in the
    	 * byte loop.
    	 */
    	private volatile boolean mIsCancelled = false;
    	
    	/**
    	 * Set by the stream overload of downloadResource and read by the path overload and by run,
    	 * so these hold the outcome of the last download only.
    	 */
    	String mLastFailReason;
    	boolean mIsNeedDeleteLastFile;
    	
        public ResourceDownloadTask(final List<AdObject> objs, 
        		final String path, 
        		final boolean needCallback,
        		final ResourceLoaderListener listener) {            
            mObjs = objs;
            mPath = path;
            mListener = listener;
            mIsNeedCallback = needCallback;
        }
        
        public void cancel() {
            mIsCancelled = true;
        }
        
        private void release () {
            List<AdObject> cacheList = null;
            
            synchronized (mObjs) {
                cacheList = new ArrayList<AdObject>(mObjs);
            }
            
            Iterator<AdObject> it = cacheList.iterator();
            while (it.hasNext()) {
                AdObject object = it.next();
                
                for (AdResource resource : object.getResources()) {
                    String resourcePath = resource.getContentPath();
                    
                    if (TextUtils.isEmpty(resourcePath)) {
                        continue;
                    }
                    
                    File file = new File(resourcePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    	
        @Override
        public void run() {
        	// Resources are fetched in list order. The first failed download ends the whole task:
        	// later objects get no LOAD_RES event, and the listener gets onResourceFailed with the
        	// full list, not just the failed object.
        	for (AdObject obj : mObjs) {
        		obj.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES);
        		
        		for (AdResource resource : obj.getResources()) {        			
	                // A quick check only; the path overload checks again under the lock.
	                if (!(hasCache(resource.getContentPath(), resource.getSize()))) {	                	        			
	        			VLog.i(TAG, "Download file ( " + resource.getUrl() + " ) at " + resource.getContentPath());	        			
	        			if (!downloadResource(resource.getUrl(), resource.getContentPath(), resource.getSize())) {
	        				onDownloadFailed(obj, mLastFailReason);
							return;
	        			}	        			
	        		} else {
	        			hitCache(resource.getContentPath());
	        		}
        		}
        		
        		obj.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES_SUCCESS);
        	}
        	// Reached only when every resource of every object was cached or downloaded.
        	if ((null != mListener) && mIsNeedCallback) {        		
        		mListener.onResourceReady(mObjs);
        	}        	
        }
        
        private void onDownloadFailed(final AdObject obj, final String reason) {            
            // The Wi-Fi state at the moment of failure picks the analytics event; the reason comes
            // from mLastFailReason.
            if (!mIsWifiConnected) {
                obj.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES_NO_WIFI_FAIL, reason);
            } else {
                obj.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES_FAIL, reason);
            }
            
            VLog.e(TAG, "Resources download failed: " + reason);
            
            if ((null != mListener) && mIsNeedCallback) {              
                mListener.onResourceFailed(mObjs);
            }
        }
        
        /**
         * Copies the response body into outputStream and always closes that stream. On failure,
         * this sets mLastFailReason, and also mIsNeedDeleteLastFile when a partial or wrong file
         * may be on disk. A non-200 response also sets the delete flag, as the file is already
         * truncated.
         */
        private boolean downloadResource(final String urlString, 
	            final OutputStream outputStream,
	            final long size) {
	        boolean result               = true;
	        HttpURLConnection urlConnection    = null;
	        BufferedOutputStream out     = null;
	        BufferedInputStream in       = null;
	        
	        mLastFailReason = "";
	        mIsNeedDeleteLastFile = false;
	        
	        try {
                final URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                
                // Any status other than 200 fails and the body is not read.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in  = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
                    out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
        
                    int b;
                    // Copies one byte at a time through the 8192-byte buffers. Cancellation is
                    // checked after each read, so a cancelled download stops within one byte.
                    while (-1 != (b = in.read())) {
                        if (mIsCancelled) {
                            mLastFailReason = "Download cancelled";
                            mIsNeedDeleteLastFile = true;
                            result = false; 
                            break;
                        }
                        
                        out.write(b);
                    }
                    // Flushed here, so a failed final write fails the download.
                    out.flush();
                } else {
                    mLastFailReason = "Connection failed";
                    result = false;
                    mIsNeedDeleteLastFile = true;
                }  
	        } catch (Exception ex) {
	            mLastFailReason = "Exception occurred";
	            result = false;
	            mIsNeedDeleteLastFile = true;
	        }  finally {
	            // Read before disconnect. getContentLength gives -1 when the length is unknown.
	            int contentLength = 0;
                if (null != urlConnection) {
                    contentLength = urlConnection.getContentLength();
                    urlConnection.disconnect();
                }
                
                try {
                    // Closing out also closes the wrapped outputStream. When out was never made,
                    // the raw stream is closed, so the file handle is released on every path.
                    if (null != out)  { out.close(); } else if (null != outputStream) { outputStream.close(); }
                    if (null != in)   { in.close(); }
                } catch (IOException e) {}
                
                // The size check is skipped when the expected size is 0 or the reported length is
                // 0 or unknown (-1). With size 1000 and a length of 998, the download fails and the
                // file is marked for deletion.
                if (result && ((size != 0) && (contentLength > 0) && (size != contentLength))) {
                    mLastFailReason = "Resource size is not correct";
                    result = false;
                    mIsNeedDeleteLastFile = true;
                }	            
	        }  
	        
	        return result;
        }

        /**
         * Holds mHttpDiskCacheLock for the whole download, so cache lookups from other threads
         * wait until it ends. Returns true when the file is already cached.
         */
        private boolean downloadResource(final String url, final String localPath, final long size) {
            boolean ret = true;
            final String key = Utils.getFileName(localPath);
            
            synchronized (mHttpDiskCacheLock) {
                // Wait for disk cache to initialize
                while (mHttpDiskCacheStarting) {
                    try {
                        // An interrupt is ignored and the flag is checked again.
                        mHttpDiskCacheLock.wait();
                    } catch (InterruptedException e) {}
                }
                
                if (mHttpDiskCache != null) {
                    mHttpDiskCache.pruneCaches();
                    // The entry is checked again here, under the lock and after pruneCaches,
                    // rather than trusting the earlier check in run.
                    if (!mHttpDiskCache.hasCache(key, size)) {
                        try {
                            // FileOutputStream creates or truncates localPath, and the stream
                            // overload closes it on every path.
                            ret = downloadResource(url, new FileOutputStream(localPath), size);
                        } catch (FileNotFoundException e) {
                            // Thrown when localPath cannot be opened for writing, for example when
                            // its directory does not exist.
                            mLastFailReason = "File not found";                            
                            ret = false;
                        } finally {    
                            // Removes the file when the stream overload flagged it, so no partial,
                            // truncated or wrong-sized file stays at localPath.
                            if (mIsNeedDeleteLastFile) {
                                File f = new File(localPath);
                                f.delete();
                            }
                        }
                    } else {
                        mHttpDiskCache.hitCache(key);
                    }
                }
            }
            
            return ret;
        }
	}    
    
    /**
     * Called on the SerialExecutor thread with the same list given to submitTask, and only for
     * tasks submitted with needCallback true.
     */
    interface ResourceLoaderListener {
    	void onResourceReady(List<AdObject> objs);
        void onResourceFailed(List<AdObject> objs);
    }
}
