package com.core.adnsdk;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resource manager to manage asset downloading and cache cleanings
 */
class ResourceManager implements ResourceLoader.ResourceLoaderListener{
	/**
	 * Singleton that filters ad objects against the cache. It sends misses to ResourceLoader only
	 * while on Wi-Fi and forwards the loader's callbacks to mListener.
	 */
	private static final String TAG = "ResourceManager";
	
	private static final String RESOURCE_FOLDER = "adnw_resources";         //Customized folder name of cached resources
	private Context mContext;	
	
	private ResourceLoader mResourceLoader;
	private final ExecutorService mWorkerExecutorService;
	
	private String mResourcesRootPath;
	private ResourceManagerListener mListener;
	
	private boolean mIsWifiConnected = false;
	
	private volatile static ResourceManager mResourceManager = null;
	
	/**
	 * Double-checked locking on a volatile field. Only the first caller's context is kept; later
	 * ctx arguments are ignored.
	 */
	public static ResourceManager getInstance(Context ctx) {
		if (null == mResourceManager) {
			synchronized (ResourceManager.class) {
				if (null == mResourceManager) {
					mResourceManager = new ResourceManager(ctx);
				}
			}
		}
		
		return mResourceManager;
	}	
	
	private ResourceManager(Context ctx) {
		mWorkerExecutorService = Executors.newFixedThreadPool(1);
		mContext = ctx;
		
		//Get root path of cached resources.		
		try {
		    mResourcesRootPath = Utils.getDiskCacheDir(mContext, RESOURCE_FOLDER);
		} catch (Exception e) {	
	        VLog.e(TAG, "ResourceRootPath: no cache directory exist!");
		    try {
	            //Fall back to the data directory if no cache directory is available
    	        String cachePath = Utils.getDataDir(mContext);
    	        // Used only when the cache directory cannot be resolved.
    	        mResourcesRootPath = Utils.concatPath(cachePath, RESOURCE_FOLDER);
		    } catch (Exception e2) {
		        VLog.e(TAG, "ResourceRootPath: error = " + Utils.getExceptionCallStack(e2));
		    }
		}	
		
		//Create directories for resources
		File extRootDir = new File(mResourcesRootPath);
    	// The folder must exist before ResourceLoader builds its cache on it.
    	if (!(extRootDir.exists() && extRootDir.isDirectory())) {
    		extRootDir.mkdirs();
    	}
    	
    	mResourceLoader = new ResourceLoader(mContext, mResourcesRootPath);
    	mResourceLoader.setDownloadListener(this);
		
    	ConnectivityManager.getInstance().addConnectivityListener(mConnectivityListener);
		mResourceManager = this;		
		
		VLog.i(TAG, "ResourceManager constructed! root mPath: " + mResourcesRootPath);
	}
	
	private ConnectivityManager.ConnectivityListener mConnectivityListener = new ConnectivityManager.ConnectivityListener() {
        @Override
        public void isConnected(boolean isConnected, int connectionType) {
            
        }
        
        @Override
        public void isWifiConnected(boolean isConnected) {
            // Losing Wi-Fi cancels the running download and drops every queued one. Regaining it
            // does not resume them; they must be fetched again.
            if (isConnected) {    
                mIsWifiConnected = true;
                mResourceLoader.setWifiConnected(mIsWifiConnected);               
            } else {
                mIsWifiConnected = false;
                mResourceLoader.setWifiConnected(mIsWifiConnected);
                mResourceLoader.cancelAllTasks();
            }
        }
    };
    
	/**
	 * Get root path of cached resources.
	 * @return the root path to store asset
	 */
	public String getResourcePath() {		
        return mResourcesRootPath;		
	}
	
	private void runOnWorkerThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mWorkerExecutorService.submit(r);
		} else {
			r.run();
		}
	}
	
	public void setListener(final ResourceManagerListener l) {
		mListener = l;
	}
	
	/**
	 * To decide fetch resources from local cache or initiate new downloading. Once all resources are cached
	 * locally, either call onAdResourceReady if callback is NEEDED or return otherwise.
	 * 
	 * @param adObjects          a list of @link AdObject that target assets. 
	 * @param willCallback       whether need invoke call back function
	 */
	public void fetchResources(final List<AdObject> adObjects, final boolean willCallback) {			
        // Null lists and null entries are skipped. An empty result counts as fully cached and is
        // reported ready when willCallback is true.
        final List<AdObject> adObjectsFiltered = new ArrayList<AdObject>();
        boolean hasNoCache = false;
        
        //Check each asset file existed in local cache. If not, enqueue the asset for further downloading, 
        //otherwise update cached list  
        for (int i = 0; (adObjects != null) && (i < adObjects.size()); i++) {
        	final AdObject adObject = adObjects.get(i);
        	
        	if (adObject != null) {        		
        		for (AdResource extraItem: adObject.getResources()) {           
            		// One miss sends the whole filtered list to download. The task then skips
            		// resources that are already cached.
            		if (!mResourceLoader.hasCache(extraItem.getContentPath(), extraItem.getSize())) {            		
            			hasNoCache = true;        			
            		} else {
            			mResourceLoader.hitCache(extraItem.getContentPath());
            		}
            	}        		               		      	
            	adObjectsFiltered.add(adObject);
        	}
        }
        
        //To download file when no cache         
        if (hasNoCache) {
            // Without Wi-Fi nothing is downloaded. Every object is reported failed at once (when
            // willCallback is true), even if only one resource was missing.
            if (mIsWifiConnected) {
                mResourceLoader.submitTask(adObjectsFiltered, mResourcesRootPath, willCallback);                
            } else {
                for (final AdObject object : adObjectsFiltered) {
                    object.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES_NO_WIFI_FAIL, "no file cache");                    
                }
                if ((mListener != null) && willCallback) {
                    mListener.onAdResourceFailed(adObjectsFiltered);
                }
            }
        } else if ((mListener != null) && willCallback) {
            for (final AdObject object : adObjectsFiltered) {
                object.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES);
                object.getSession().getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_RES_SUCCESS);
            }
            mListener.onAdResourceReady(adObjectsFiltered);
        }		
	}
	
	/**
	 * To release objects attach to current resources. Once the current resources are no need any more.
	 * release them.
	 */
	public void release() {	
		// Also clears the singleton, so the next getInstance builds a new manager and loader.
		mWorkerExecutorService.shutdown();	
		ConnectivityManager.getInstance().removeConnectivityListener(mConnectivityListener);
		mResourceLoader.release();
		mResourceLoader = null;
		mResourcesRootPath = null;
		mResourceManager = null;
		mListener = null;
		mContext = null;
	}
	
	public void clearCache() {
		mResourceLoader.clearCache();
	}
	
	interface ResourceManagerListener {
		void onAdResourceReady(List<AdObject> objs);
		void onAdResourceFailed(List<AdObject> objs);
	}
	
	@Override
	public void onResourceReady(List<AdObject> objs) {
		if (mListener!=null) {
			mListener.onAdResourceReady(objs);
		}		
	}

	@Override
	public void onResourceFailed(List<AdObject> objs) {
		if (mListener!=null) {
			mListener.onAdResourceFailed(objs);
		}		
	}
}
