/*
 * Holds one ad built from a parsed server response: its identifiers, text, image and video
 * resources, trackers and playback state. It also records which delivery events (impression,
 * click, action, view, watch quartiles) have fired. Each event setter sets its flag and reports
 * the event through CentralManager and the session's analytics, and callers read the flags to
 * avoid firing twice. Display time is added up from a start timestamp and capped at one hour.
 * Images load through an AdViewLoader callback chain, which collects file paths, computes target
 * sizes and posts the bitmaps to the UI thread, with at most one load in flight per Context. The
 * object can pass through a Parcel, and the state that is not written to the Parcel is rebuilt
 * after reading.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldelia.management.AdImageCondition;
import com.soldelia.management.AdViewLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * AdObject 클래스는 SDK 내부에서 생성된 광고 오브젝트를 담고 있다. 또한 내부적으로 광고 이벤트 (노출, 클릭,
 * 액션, 뷰, 완료)가 발생했는지 여부도 관리하고 있다.
 * 
 */
public class AdObject implements Parcelable {
	private static final String TAG = "AdObject";
	
    /**
     * Upper bound for mImpressionTime in accumulateImpressionTime: 1000 * 60 * 60 = 3,600,000 ms.
     */
    private static final long OVER_IMPRESSION_TIME = 1000 * 60 * 60; // 1시간
    /** Default watched time(milli second). */
    private static final long   DEFAULT_WATCHED_TIME            = 5 * 1000;
    /** Default viewed time(milli second). */
    private static final long   DEFAULT_VIEWED_TIME             = 3 * 1000;
    /**
     * The server-data constructor assigns this to mViewedTime, replacing the 3-second default with
     * 5 seconds. Objects restored from a Parcel keep whatever value was written.
     */
    private static final long   LONG_VIEWED_TIME             = 5 * 1000;
    
    // 관리에 필요한 인자
    private String mPlaceId = null;
    private String mPlaceName = null;
    private String mCtvId = null;
    private String mCmpId = null;
    private String mGrpId = null;

    // 광고 소스와 관련된 인자
    private String              mAdTitle            = null;
    private String              mAdSubTitle         = null;
    private String              mAdDescription      = null;
    private String              mAdCtaText          = null;
    /**
     * The -1 defaults only show before a constructor runs, because both constructors overwrite
     * mAdScore and mAdViewTimes.
     */
    private double              mAdScore            = -1;
    private long                mAdViewTimes        = -1;
    private AdImage             mAdImage            = null;
    private AdImage             mAdIcon             = null;
    private AdVideo             mAdVideo            = null;
    private AdImage             mAdCover            = null;
    private Trigger             mAdTrigger          = null;
    private String              mAdDestinationURL   = null;

    /**
     * Must be non-null. initNonParcelableData calls updateAdInfo on it, and every event setter
     * reads its default analytics.
     */
    private Session                             mSession;

    // Trackers
    private List<Tracker>                       mImpressionTrackers = new ArrayList<Tracker>();
    private ImpressionCondition                 mImpressionCondition;
    private List<Tracker>                       mClickTrackers;

    // 내부 상태를 위한 인자
    private boolean mIsActivated = false;
    /**
     * Each event flag is set only by its package-private setter and never cleared here. The flags
     * are written to the Parcel, so a restored object remembers which events already fired.
     */
    private boolean mIsPlayed = false;
    private boolean mIsClicked = false;
    private boolean mIsImpressed = false;
    private boolean mIsViewed = false;
    private boolean mIsView0 = false;
    private boolean mIsView25 = false;
    private boolean mIsView50 = false;
    private boolean mIsView75 = false;
    /**
     * Looping, cover display and mute all start true. They change only through their setters or a
     * Parcel read.
     */
    private boolean mIsLooping = true;
    private boolean mIsNeedShowCoverImage = true;
    private boolean mIsMuted = true;
    private int     mPlaybackPosition = 0;

    // 노출에 필요한 인자들
    private long  mDisplayTimestamp   = -1; // 처음에 -1 (Not displayed). 이 값을 기준으로 impressionTime을
                                            // 조절한다.
    private long  mImpressionTime     = 0;
    /**
     * Only stored and returned here. Callers use getWatchedTime and getViewedTime as thresholds,
     * and this class does not compare against them itself.
     */
    private long  mWatchedTime        = DEFAULT_WATCHED_TIME;
    private long  mViewedTime         = DEFAULT_VIEWED_TIME;

    
    /**
     * 생성자 함수는 SDK 내부에서만 사용한다.
     * 
     * @param placeId   ad place id
     * @param placeName ad place name
     * @param adInfoObject parsed from server ad object
     */
    AdObject(String placeId, String placeName, AdInfoObject adInfoObject) {
    	// Copies everything from adInfoObject, then prefixes resource paths, then runs
    	// initNonParcelableData last. The order matters because the session's updateAdInfo
    	// receives this object, and it should be fully populated by then.
    	VLog.i(TAG, "AdObject init(" + this + ")");
        
    	mPlaceId = placeId;
    	mPlaceName = placeName;
        
    	mSession = adInfoObject.getSession();
    	
        mCtvId = adInfoObject.getCreativeId();
        mGrpId = adInfoObject.getGroupId();
        mCmpId = adInfoObject.getCampaignId();
        mAdDestinationURL = adInfoObject.getAdDestinationURL();

        mAdTrigger = adInfoObject.getAdTrigger();
        mAdTitle = adInfoObject.getAdTitle();
        mAdSubTitle = adInfoObject.getAdSubTitle();
        mAdDescription = adInfoObject.getAdDescription();
        mAdCtaText = adInfoObject.getAdCtaText();
        mAdViewTimes = adInfoObject.getAdViewTimes();
        mAdScore = adInfoObject.getAdScore();

        mAdImage = adInfoObject.getAdImageResource();
        mAdIcon = adInfoObject.getAdIconResource();
        mAdVideo = adInfoObject.getAdVideoResource();
        mAdCover = adInfoObject.getAdCoverResource();

        //resources 디렉토리 add
        String resourcePath = CentralManager.getInstance().getResourcePath();
        // Each non-null resource gets the SDK resource directory through updateContentPath. Absent
        // resources stay null, and the URL and size getters return null or 0 for them.
        if(mAdImage != null) {
        	mAdImage.updateContentPath(resourcePath);
        }
        if(mAdIcon != null) {
        	 mAdIcon.updateContentPath(resourcePath);
        }
        if(mAdVideo != null) {
        	mAdVideo.updateContentPath(resourcePath);
        }
        if(mAdCover != null) {
        	mAdCover.updateContentPath(resourcePath);
        }
        
        mImpressionCondition = adInfoObject.getImpressionCondition();
        mImpressionTrackers = adInfoObject.getImpressionTrackers();
        mClickTrackers = adInfoObject.getClickTrackers();
        
        // Objects built from server data use the 5-second viewed threshold, not the 3-second field
        // default.
        mViewedTime =  LONG_VIEWED_TIME;

        // Called from both constructors, because the loader, screen size and dp ratio are not
        // written to the Parcel.
        initNonParcelableData();
    }
    
    /**
     * Rebuilds the state that is not carried in a Parcel. It re-registers this object with its
     * session, fetches the shared AdViewLoader, and snapshots the current screen size and dp
     * ratio. mSession must already be set, or updateAdInfo throws NullPointerException.
     */
    private void initNonParcelableData() {
    	// refresh map data
        mSession.updateAdInfo(this);
        
        // 광고 이미지 로더
        mAdViewLoader = CentralManager.getInstance().getAdViewLoader();

        // 현재 화면 크기로 초기화
        int width = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
        int height = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
    	
    	// The screen size is taken once, when the object is created. getBitmapDimension later
    	// bounds images to this snapshot even if the screen changes afterwards.
    	mScreenDimension = new Point();
    	mScreenDimension.x = width;
    	mScreenDimension.y = height;
    	mDpRatio = CentralManager.getInstance().getDpToPixelRatio();
    }

    // 광고 소스를 위한 Access method
    /**
     * {@link AdObject} 인스턴스의 placeId 값 반환
     * 
     * @return  {@link AdObject}의 placeId 값
     */
    public String getPlaceId() {
        return mPlaceId;
    }

    /**
     * {@link AdObject} 인스턴스의 placeName 값 반환
     * 
     * @return  {@link AdObject}의 placeName 값
     */
    public String getPlaceName() {
        return mPlaceName;
    }

    /**
     * {@link AdObject} 인스턴스의 creative id 값 반환
     * 
     * @return  {@link AdObject}의 creative id 값
     */
    public String getCreativeId() {
        return mCtvId;
    }

    public String getGroupId() {
        return mGrpId;
    }
    
    public String getCampaignId() {
        return mCmpId;
    }
    

    /**
     * {@link AdObject} 인스턴스의 ad title 값 반환
     * 
     * @return  {@link AdObject}의 ad title 값 
     */
    public String getAdTitle() {
        return mAdTitle;
    }

    /**
     * {@link AdObject} 인스턴스의 ad sub title 값 반환
     * 
     * @return  {@link AdObject}의 ad sub title 값
     */
    public String getAdSubTitle() {
        return mAdSubTitle;
    }

    /**
     * {@link AdObject} 인스턴스의 ad description 값 반환
     * 
     * @return  {@link AdObject}의 ad description 값
     */
    public String getAdDescription() {
        return mAdDescription;
    }

    /**
     * {@link AdObject} 인스턴스의 ad cta text 값 반환
     * 
     * @return  {@link AdObject}의 ad cta text 값
     */
    public String getAdCtaText() {
        return mAdCtaText;
    }

    /**
     * {@link AdObject} 인스턴스의 ad score 값 반환
     * 
     * @return  {@link AdObject}의 ad score 값
     */
    public Double getAdScore() {
        // The primitive field is auto-boxed, so the result is never null. Before a constructor
        // sets it, the value would be -1.0.
        return mAdScore;
    }

    /**
     * {@link AdObject} 인스턴스의 ad view times 값 반환
     * 
     * @return  {@link AdObject}의 ad view times 값
     */
    public long getAdViewTimes() { return mAdViewTimes; }
    
    /**
     * {@link AdObject} 인스턴스의 ad trigger 값 반환
     * 
     * @return  {@link AdObject}의 ad trigger 값
     */
    public Trigger getAdTrigger() {
        return mAdTrigger;
    }


    
    Session getSession() {
        return mSession;
    }
    
    /**
     * Builds a new list on each call in the order icon, image, video, cover, and skips null
     * resources. Changing the list does not change this object, but the elements are the same
     * resource instances.
     */
    ArrayList<AdResource> getResources() {
    	ArrayList<AdResource> copyList = new ArrayList<AdResource>();
        if (mAdIcon != null) {
            copyList.add(mAdIcon);
        }
        if (mAdImage != null) {
        	copyList.add(mAdImage);
        }
        if (mAdVideo != null) {
        	copyList.add(mAdVideo);
        }
        if (mAdCover != null) {
        	copyList.add(mAdCover);
        }
        return copyList;
    }

    ImpressionCondition getImpressionCondition() {
        return mImpressionCondition;
    }
    
    /**
     * Returns the stored list itself, so changes made by the caller affect this object and what
     * gets written to a Parcel.
     */
    List<Tracker> getImpressionTrackers() {
        return mImpressionTrackers;
    }

    List<Tracker> getClickTrackers() {
        return mClickTrackers;
    }
    

    public String getAdDestinationURL() {
        return mAdDestinationURL;
    }

    // 광고 소스를 위한 Access method
    /**
     * {@link AdObject} 인스턴스의 Image 값 반환
     * 
     * @return  {@link AdObject}의 image 값
     */
    public String getImageUrl() {
        // The URL and dimension getters return null or 0 when the matching resource is absent, so
        // callers can tell a missing image from a present one.
        if (mAdImage != null) {
            return mAdImage.getUrl();
        }
        return null;
    }

    /**
     * {@link AdObject} 인스턴스의 Icon 값 반환
     * 
     * @return  {@link AdObject}의 icon 값
     */
    public String getIconUrl() {
        if (mAdIcon != null) {
            return mAdIcon.getUrl();
        }
        return null;
    }

    /**
     * {@link AdObject} 인스턴스의 Image width 값 반환
     * 
     * @return  {@link AdObject}의 image width 값
     */
    public int getImageWidth() {
        if (mAdImage != null) {
            return mAdImage.getWidth();
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Image height 값 반환
     * 
     * @return  {@link AdObject}의 image height 값
     */
    public int getImageHeight() {
        if (mAdImage != null) {
            return mAdImage.getHeight();
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Image Ratio 값 반환
     * 
     * @return  {@link AdObject}의 image ratio 값
     */
    public float getImageRatio() {
        if (mAdImage != null) {
        	// Width divided by height in float. For example, 1200 / 628 ≈ 1.91. A zero height
        	// yields Infinity, or NaN when both are zero, rather than an exception.
        	return ((float)mAdImage.getWidth() / (float)mAdImage.getHeight());
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Video width 값 반환
     * 
     * @return  {@link AdObject}의 Video width 값
     */
    public int getVideoWidth() {
        if (mAdVideo != null) {
            return mAdVideo.getWidth();
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Video height 값 반환
     * 
     * @return  {@link AdObject}의 Video height 값
     */
    public int getVideoHeight() {
        if (mAdVideo != null) {
            return mAdVideo.getHeight();
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Video Ratio 값 반환
     * 
     * @return  {@link AdObject}의 Video Ratio 값
     */
    public float getVideoRatio() {
        if (mAdVideo != null) {
        	return ((float)mAdVideo.getWidth() / (float)mAdVideo.getHeight());
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Video Length 값 반환 (Milliseconds)
     * 
     * @return  {@link AdObject}의 Video Length 값
     */
    public int getVideoLength() {
        if (mAdVideo != null) {
            // Scales the resource's length by 1000 and truncates to int. For example, a length of
            // 30 gives 30000 ms, which getVastVideoXml then formats as a duration.
            return (int)(mAdVideo.getLength() * 1000);
        }
        return 0;
    }

    /**
     * {@link AdObject} 인스턴스의 Video url 값 반환
     * 
     * @return  {@link AdObject}의 Video 값
     */
    public String getVideoUrl() {
        if (mAdVideo != null) {
            return mAdVideo.getUrl();
        }
        return null;
    }

    
    /**
     * {@link AdObject} 인스턴스의 AdImage 값 반환
     * 
     * @return  {@link AdObject}의 AdImage 값
     */
    public AdImage getAdImageResource() {
    	return mAdImage;
    }
    
    /**
     * {@link AdObject} 인스턴스의 AdIcon 값 반환
     * 
     * @return  {@link AdObject}의 AdIcon 값
     */
    public AdImage getAdIconResource() {
    	return mAdIcon;
    }
    
    /**
     * {@link AdObject} 인스턴스의 AdVideo 값 반환
     * 
     * @return  {@link AdObject}의 AdVideo 값
     */
    public AdVideo getAdVideoResource() {
    	return mAdVideo;
    }
    
    /**
     * {@link AdObject} 인스턴스의 AdCover 값 반환
     * 
     * @return  {@link AdObject}의 AdCover 값
     */
    public AdImage getAdCoverResource() {
    	return mAdCover;
    }
    
    /**
     * Impression 이벤트가 발생되었는지 여부 반환
     * 
     * @return  Impression 이벤트가 발생되었으면 true 반환, 아니면 false 반환
     */
    public boolean isImpressed() {
        return mIsImpressed;
    }

    /**
     * Sets the flag and sends the impression to both the CentralManager tracker and the session
     * analytics. The setter does not check the flag, so calling it twice reports twice, and
     * guarding is up to the caller.
     */
    void setImpressed() {
        mIsImpressed = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_IMPRESSION);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.IMPRESSION);
    }


    /**
     * Action 이벤트가 발생되었는지 여부 반환
     * 
     * @return  Action 이벤트가 발생되었으면 true 반환, 아니면 false 반환
     */
    public boolean isActivated() {
        return mIsActivated;
    }

    /**
     * An action is reported to CentralManager as EVENT_ACTION and to the analytics as CONVERT.
     */
    void setActivated() {
        mIsActivated = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_ACTION);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.CONVERT);
    }

    /**
     * Click 이벤트가 발생되었는지 여부 반환
     * 
     * @return  Click 이벤트가 발생되었으면 true 반환, 아니면 false 반환
     */
    public boolean isClicked() {
        return mIsClicked;
    }

    /**
     * A click also counts as an impression and a 0% watch. It fires those two only if they have
     * not fired yet, and they are reported after the click event. The click event itself has no
     * such guard.
     */
    void setClicked() {
        mIsClicked = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_CLICK);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.CLICK);
        if(!isImpressed()) {
        	setImpressed();
        }
        if(!isView0()) {
        	setView0();
        }
    }
    
    /**
     * Played 이벤트가 발생되었는지 여부 반환
     * 
     * @return  Played 이벤트가 발생되었으면 true 반환, 아니면 false 반환
     */
    public boolean isPlayed() {
        return mIsPlayed;
    }

    /**
     * Completion is reported as the 100% time event and as WATCH with 100, and mIsPlayed is the
     * flag for it.
     */
    void setPlayed() {
        mIsPlayed = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_TIME_100);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.WATCH, 100);
    }

    /**
     * Viewed 이벤트가 발생되었는지 여부 반환
     * 
     * @return  Viewed 이벤트가 발생되었으면 true 반환, 아니면 false 반환
     */
    public boolean isViewed() {
        return mIsViewed;
    }

    /**
     * Sends EVENT_VIEW and the analytics VIEW event. Like the other setters, it does not check
     * mIsViewed first.
     */
    void setViewed() {
        mIsViewed = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_VIEW);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.VIEW);
    }
    
    void setLooping(boolean doRepeat) {
        mIsLooping = doRepeat;
    }
    
    /**
     * 반복 재생 여부 반환
     * 
     * @return  계속 재생을 반복이면  true 반환, 아니면 false 반환
     */
    public boolean isLooping() {
        return mIsLooping;
    }

    void setNeedShowCoverImage(boolean needShowCoverImage) {
        mIsNeedShowCoverImage = needShowCoverImage;
    }
    
    /**
     * Cover 이미지 표시 여부 반환
     * 
     * @return  Cover 이미지를 표시해야 하면  true 반환, 아니면 false 반환
     */
    public boolean isNeedShowCoverImage() {
        return mIsNeedShowCoverImage;
    }
    
    /**
     * The quartile setters (0, 25, 50, 75) each send the matching time event and WATCH with that
     * percentage. setClicked also calls setView0.
     */
    void setView0() {
        mIsView0 = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_TIME_0);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.WATCH, 0);
    }
    
    public boolean isView0() {
        return mIsView0;
    }
    
    void setView25() {
        mIsView25 = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_TIME_25);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.WATCH, 25);
    }
    
    public boolean isView25() {
        return mIsView25;
    }
    
    void setView50() {
        mIsView50 = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_TIME_50);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.WATCH, 50);       
    }
    
    public boolean isView50() {
        return mIsView50;
    }
    
    void setView75() {
        mIsView75 = true;
        CentralManager.getInstance().trackEvent(this, TrackingEvent.EVENT_TIME_75);
        getSession().getDefaultAnalytics().sendTrackEvent(FundamentalAnalytics.Event.WATCH, 75);
    }
    
    public boolean isView75() {
        return mIsView75;
    }
    
    void setMuted(boolean isMute) {
        mIsMuted = isMute;
    }
    
    /**
     * Mute 여부 반환
     * 
     * @return  Mute 상태이면  true 반환, 아니면 false 반환
     */
    public boolean isMuted() {
        return mIsMuted;
    }
    
    
    /**
     * Stored so a player can resume from the same offset. The value is carried through the Parcel.
     */
    void setPlaybackPosition(int position) {
        mPlaybackPosition = position;
    }
    
    /**
     * 광고 플레이 위치
     * 
     * @return  현재 광고 플레이 위치
     */
    public int getPlaybackPosition() {
        return mPlaybackPosition;
    }
    
    
    long getDisplayTimestamp() {
        return mDisplayTimestamp;
    }
    
    void setDisplayTimestamp(long timestamp) {
        mDisplayTimestamp = timestamp;
    }
    
    void resetDisplayTimestamp()  {
        mDisplayTimestamp = -1;
    }
    
    /**
     * Adds the time elapsed since mDisplayTimestamp, unless that is -1. Example: timestamp 1000
     * and currentTime 4000 add 3000 ms. The timestamp itself is left unchanged, so each call adds
     * the whole span from it. The total never exceeds OVER_IMPRESSION_TIME.
     */
    void accumulateImpressionTime(long currentTime) {
        if(mDisplayTimestamp == -1) { // -1이면 insert or resume 되지 않았거나. pause or remove
            return;
        } else {
            // accumulate
            if(currentTime >= mDisplayTimestamp) {
                // If currentTime is earlier than the timestamp, for example after a clock change,
                // nothing is added.
                long offset = currentTime - mDisplayTimestamp;
                mImpressionTime += offset;
                // Clamps at one hour. A total of 3,700,000 ms is stored as 3,600,000.
                if(mImpressionTime > OVER_IMPRESSION_TIME) {
                    mImpressionTime = OVER_IMPRESSION_TIME;
                }
            } else {
                // abnormal case
            }
        }
    }
    
    long getImpressionTime() {
        return mImpressionTime;
    }
    
    void setWatchedTime(long watchedTime) {
        mWatchedTime = watchedTime;
    }
    
    long getWatchedTime() {
        return mWatchedTime;
    }
    
    void setViewedTime(long viewedTime) {
        mViewedTime = viewedTime;
    }
    
    long getViewedTime() {
        return mViewedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in AdObject(Parcel) exactly. Adding,
        // removing or reordering a field on one side only breaks every later read.
        dest.writeString(mPlaceId);
        dest.writeString(mPlaceName);
        dest.writeString(mCtvId);
        dest.writeString(mGrpId);
        dest.writeString(mCmpId);
        dest.writeString(mAdTitle);
        dest.writeString(mAdSubTitle);
        dest.writeString(mAdDescription);
        dest.writeString(mAdCtaText);
        dest.writeDouble(mAdScore);
        dest.writeLong(mAdViewTimes);
        
        dest.writeParcelable(mAdImage, flags);
        dest.writeParcelable(mAdIcon, flags);
        dest.writeParcelable(mAdVideo, flags);
        dest.writeParcelable(mAdCover, flags);
        dest.writeParcelable(mAdTrigger, flags);
        dest.writeString(mAdDestinationURL);
        
        dest.writeParcelable(mImpressionCondition, flags);
        dest.writeTypedList(mImpressionTrackers);
        dest.writeTypedList(mClickTrackers);

        // The session goes through the Parcel, so the restored object can call updateAdInfo and
        // the analytics again.
        dest.writeParcelable(mSession, flags);

        // Booleans are stored as ints, 1 for true and 0 for false. The reader treats only 1 as
        // true.
        dest.writeInt(mIsActivated ? 1 : 0);
        dest.writeInt(mIsClicked ? 1 : 0);
        dest.writeInt(mIsImpressed ? 1 : 0);
        dest.writeInt(mIsPlayed ? 1 : 0);
        dest.writeInt(mIsViewed ? 1 : 0);
        dest.writeInt(mIsView0 ? 1 : 0);
        dest.writeInt(mIsView25 ? 1 : 0);
        dest.writeInt(mIsView50 ? 1 : 0);
        dest.writeInt(mIsView75 ? 1 : 0);
        dest.writeInt(mIsLooping ? 1 : 0);
        dest.writeInt(mIsNeedShowCoverImage ? 1 : 0);
        dest.writeInt(mIsMuted ? 1 : 0);
        dest.writeInt(mPlaybackPosition);
        
        // The display timestamp is written too, so a restored object accumulates from the same
        // start unless it is reset.
        dest.writeLong(mDisplayTimestamp);
        dest.writeLong(mImpressionTime);
        dest.writeLong(mWatchedTime);
        dest.writeLong(mViewedTime);
    }
    
    /**
     * Reads fields in the same order writeToParcel wrote them, then rebuilds the state that is not
     * parcelled. Field initializers such as mAdViewLoaderMap still run before this body, so the
     * loader map starts empty.
     */
    public AdObject(Parcel in) {
        mPlaceId = in.readString();
        mPlaceName = in.readString();
        mCtvId = in.readString();
        mGrpId = in.readString();
        mCmpId = in.readString();
        
        mAdTitle = in.readString();
        mAdSubTitle = in.readString();
        mAdDescription = in.readString();
        mAdCtaText = in.readString();
        mAdScore = in.readDouble();
        mAdViewTimes = in.readLong();
        
        // Each Parcelable is read with its own class's ClassLoader, so the reader can find the
        // concrete class.
        mAdImage = in.readParcelable(AdImage.class.getClassLoader());
        mAdIcon = in.readParcelable(AdImage.class.getClassLoader());
        mAdVideo = in.readParcelable(AdVideo.class.getClassLoader());
        mAdCover = in.readParcelable(AdImage.class.getClassLoader());
        mAdTrigger = in.readParcelable(Trigger.class.getClassLoader());
        
        mAdDestinationURL = in.readString();
        
        mImpressionCondition = in.readParcelable(ImpressionCondition.class.getClassLoader());
        // Fresh lists are allocated because readTypedList fills an existing list rather than
        // creating one.
        mImpressionTrackers = new ArrayList<Tracker>();
        in.readTypedList(mImpressionTrackers, Tracker.CREATOR);
        mClickTrackers = new ArrayList<Tracker>();
        in.readTypedList(mClickTrackers,Tracker.CREATOR);
        
        mSession = in.readParcelable(Session.class.getClassLoader());

        mIsActivated = in.readInt() == 1;
        mIsClicked = in.readInt() == 1;
        mIsImpressed = in.readInt() == 1;
        mIsPlayed = in.readInt() == 1;
        mIsViewed = in.readInt() == 1;
        mIsView0 = in.readInt() == 1;
        mIsView25 = in.readInt() == 1;
        mIsView50 = in.readInt() == 1;
        mIsView75 = in.readInt() == 1;
        mIsLooping = in.readInt() == 1;
        mIsNeedShowCoverImage = in.readInt() == 1;
        mIsMuted = in.readInt() == 1;
        mPlaybackPosition = in.readInt();
        
        mDisplayTimestamp = in.readLong();
        mImpressionTime = in.readLong();
        mWatchedTime = in.readLong();
        mViewedTime = in.readLong();
        
        // Must come after mSession is read, because initNonParcelableData calls updateAdInfo on
        // it.
        initNonParcelableData();
    }
    
    /**
     * Required by the Parcelable contract. It unparcels through the public Parcel constructor and
     * creates typed arrays.
     */
    public static final Parcelable.Creator<AdObject> CREATOR = new Parcelable.Creator<AdObject>() {
	    @Override
	    public AdObject createFromParcel(Parcel in) {
	        return new AdObject(in);  
	    }
	    @Override  
	    public AdObject[] newArray(int size) {
	        return new AdObject[size];  
	    }
	};

	
	/**
	 * Formats milliseconds as HH:MM:SS, truncating to whole seconds. Example: 95000 ms is 95 s, so
	 * h = 0, m = 1, s = 35, giving "00:01:35". Hours do not wrap, so 90,000,000 ms gives h = 25.
	 */
	String getDurationFormattedText(int totalMilliSecond) {
	    int h = totalMilliSecond / 1000 / 3600;
	    int m = (totalMilliSecond / 1000 % 3600) / 60;
	    int s = (totalMilliSecond / 1000 % 3600) % 60;
	    return String.format("%02d:%02d:%02d", h, m, s);
	}
	
	
	/**
	 * Builds a VAST 2.0 document for the video. It has one creative with linear tracking events,
	 * click tracking and a single MP4 media file. Each event gets two tracking URLs, one from the
	 * place's AdServer and one from ADNLogger. The trigger and the ad server must be non-null, or
	 * a NullPointerException is thrown.
	 */
	public String getVastVideoXml() {
		VastAd vast = new VastAd();
		vast.setVersion("2.0");
		vast.setId(SDKController.getInstance().getUserKey());
		vast.setAdSystem("VMFiveAdNetwork");
		vast.setAdTitle(getAdTitle());
		vast.setDescription(getAdDescription());
		
		VastCreative creative = new VastCreative();
		// The duration comes from getVideoLength, which is 0 without a video resource and then
		// formats as "00:00:00".
		creative.setDuration(getDurationFormattedText(getVideoLength()));
		creative.setAdId(SDKController.getInstance().getUserKey());
			
		String trackingUrl;
		AdServer server = CentralManager.getInstance().getAdServer(mPlaceId);
		
		// The impression and view trackers are progress events at offsets of 1 s and 3 s. The
		// quartile trackers use the standard VAST event names and leave the offset empty.
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_IMPRESSION);
		creative.addTracking(new VastTracking("progress", "00:00:01:000", trackingUrl));
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_VIEW);
		creative.addTracking(new VastTracking("progress", "00:00:03:000", trackingUrl));
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_TIME_0);		
		creative.addTracking(new VastTracking("start", "", trackingUrl));
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_TIME_25);
		creative.addTracking(new VastTracking("firstQuartile", "", trackingUrl));
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_TIME_50);
		creative.addTracking(new VastTracking("midpoint", "", trackingUrl));
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_TIME_75);
		creative.addTracking(new VastTracking("thirdQuartile", "", trackingUrl));
		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_TIME_100);
		creative.addTracking(new VastTracking("complete", "", trackingUrl));

		// The same seven events are repeated with ADNLogger URLs, built from the place name and
		// the creative, group and campaign IDs, so each playback milestone hits both trackers.
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.IMPRESSION);
		creative.addTracking(new VastTracking("progress", "00:00:01:000", trackingUrl));
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.VIEW);
		creative.addTracking(new VastTracking("progress", "00:00:03:000", trackingUrl));
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.WATCH0);
		creative.addTracking(new VastTracking("start", "", trackingUrl));
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.WATCH25);
		creative.addTracking(new VastTracking("firstQuartile", "", trackingUrl));
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.WATCH50);
		creative.addTracking(new VastTracking("midpoint", "", trackingUrl));
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.WATCH75);
		creative.addTracking(new VastTracking("thirdQuartile", "", trackingUrl));
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.WATCH100);
		creative.addTracking(new VastTracking("complete", "", trackingUrl));
			
		vast.addCreative(creative);
		
		VastVideoClick click = new VastVideoClick();
		
		// The click-through target is the trigger's action URL, not mAdDestinationURL.
		click.setClickThrough(getAdTrigger().getActionUrl());

		trackingUrl = server.getTrackingUrl(mPlaceId, mPlaceName, this, TrackingEvent.EVENT_CLICK);
		click.addClickTracking(trackingUrl);
		trackingUrl = ADNLogger.getTrackingUrl(mPlaceName, mCtvId, mGrpId, mCmpId, FundamentalAnalytics.TrackingEvent.CLICK);
		click.addClickTracking(trackingUrl);

		creative.addVideoClick(click);
		
		// The media file is declared as a progressive MP4. Its width, height and URL come from the
		// video getters, which give 0 and null when no video resource exists.
		VastMediaFile mediaFile = new VastMediaFile();
		mediaFile.setId("1");
		mediaFile.setDelivery("progressive");
		mediaFile.setType("video/mp4");
		mediaFile.setWidth(String.format("%d", getVideoWidth()));
		mediaFile.setHeight(String.format("%d", getVideoHeight()));	
		mediaFile.setText(getVideoUrl());
		
		creative.addMediaFile(mediaFile);
				
		return vast.toXml(0);
	}
	
	// 각 컨텐트의 resizing을 고려하여 설정한다.
	private float mDpRatio = 0;
	/**
	 * Screen snapshot from initNonParcelableData. getBitmapDimension uses it to keep decoded
	 * images within the screen.
	 */
	private Point mScreenDimension;
	
	/**
	 * One pending asynchronous load per Context. loadResources adds an entry, and
	 * finishAdViewRequests and cancelLoadResources remove it. An entry still present when the load
	 * finishes is what allows the result to be delivered.
	 */
	private HashMap<Context, MyAdViewLoaderListener> mAdViewLoaderMap = new HashMap<Context, MyAdViewLoaderListener>();
	/**
	 * Bridges the AdViewLoader callbacks to this object. onCache gives key to file path, onPrepare
	 * gives key to sized request, and onFinished delivers the bitmaps to the caller's LoadListener
	 * on the UI thread.
	 */
	private class MyAdViewLoaderListener implements AdViewLoader.AdViewLoaderListener {
		private Context mContext = null;
		private AdObject mAdObject = null;
		private LoadListener mLoadListener = null;
		MyAdViewLoaderListener(Context context, AdObject adObject, LoadListener loadListener) {
			mContext = context;
			mAdObject = adObject;
			mLoadListener = loadListener;
		}
		@Override
		public AdViewLoader.AdViewCacheMap onCache() {
			return AdObject.this.cacheAdViewRequests(mAdObject);
		}

		@Override
		public AdViewLoader.AdViewRequestMap onPrepare(AdViewLoader.AdViewCacheMap names) {
			return AdObject.this.prepareAdViewRequests(names, mAdObject);	
		}

		@Override
		public void onFinished(AdViewLoader.AdViewResponseMap response) {
			AdObject.this.finishAdViewRequests(mContext, mAdObject, mLoadListener, response);
		}
	}
	
	/**
	 * Same cache and prepare steps as the async listener, but onFinished does nothing. The
	 * synchronous path takes its result from loadAdView's return value instead.
	 */
	private class MyAdViewSyncLoaderListener implements AdViewLoader.AdViewLoaderListener {
		private Context mContext = null;
		private AdObject mAdObject = null;
		MyAdViewSyncLoaderListener(Context context, AdObject adObject) {
			mContext = context;
			mAdObject = adObject;
		}
		@Override
		public AdViewLoader.AdViewCacheMap onCache() {
			return AdObject.this.cacheAdViewRequests(mAdObject);
		}

		@Override
		public AdViewLoader.AdViewRequestMap onPrepare(AdViewLoader.AdViewCacheMap names) {
			return AdObject.this.prepareAdViewRequests(names, mAdObject);	
		}

		@Override
		public void onFinished(AdViewLoader.AdViewResponseMap response) {
		}
	}
	
	
	/**
	 * Maps each present image resource to its content path under a fixed key: "main" for the
	 * image, "icon" for the icon and "video" for the cover. The video file itself is never added,
	 * so only still images are decoded.
	 */
	private AdViewLoader.AdViewCacheMap cacheAdViewRequests(AdObject adObject) {
		if(adObject == null) {
			return null;
		}
		AdViewLoader.AdViewCacheMap nameMap = mAdViewLoader.obtainCacheMap();

        if (adObject.getAdImageResource() != null) {
        	nameMap.put("main", adObject.getAdImageResource().getContentPath());
        }
        if (adObject.getAdIconResource() != null) {
        	nameMap.put("icon", adObject.getAdIconResource().getContentPath());
        }
        if (adObject.getAdCoverResource() != null) {
        	// The "video" key holds the cover image's path, not the video resource.
        	nameMap.put("video", adObject.getAdCoverResource().getContentPath());
        }
        
        return nameMap;
	}

	/**
	 * Turns each path key into an AdImageCondition with a target size. The requested size comes
	 * from the place's resource spec, or the default spec if the place has none, and is bounded by
	 * the screen and the source size. Null inputs return null.
	 */
	private AdViewLoader.AdViewRequestMap prepareAdViewRequests(AdViewLoader.AdViewCacheMap nameMap, AdObject adObject) {
		if(nameMap == null || adObject == null) {
			return null;
		}
		
        AdViewLoader.AdViewRequestMap requestMap = mAdViewLoader.obtainRequestMap();
        
        // No spec for this place falls back to the default spec after an error log. The default
        // must be non-null, or the spec reads below throw.
        AdResourceSpec spec = CentralManager.getInstance().getAdResourceSpec(adObject.getPlaceId());
		if (spec == null) {
			VLog.e(TAG, "No ad resource spec, try to use default ad resource spec");
			spec = CentralManager.getInstance().getDefaultAdResourceSpec();
		}

        if (nameMap.get("main") != null) {
            // The real pixel size is read from the file on disk and compared with the icon, image
            // or cover request from the spec.
            Point imageDim = BitmapUtils.getBitmapDimension(adObject.getAdImageResource().getContentPath());
            Point reqDim = new Point(spec.getImageSpec().getReqWidth(), spec.getImageSpec().getReqHeight());
            Point dim = getBitmapDimension(imageDim, reqDim, true, true, true);
            AdImageCondition requestObj = AdImageCondition.obtainAdImageCondition(adObject.getAdImageResource().getContentPath(), dim.x, dim.y);
            requestMap.put("main", requestObj);
        }

        if (nameMap.get("icon") != null) {
        	Point imageDim = BitmapUtils.getBitmapDimension(adObject.getAdIconResource().getContentPath());
            Point reqDim = new Point(spec.getIconSpec().getReqWidth(), spec.getIconSpec().getReqHeight());
            Point dim = getBitmapDimension(imageDim, reqDim, true, true, true);
            AdImageCondition requestObj = AdImageCondition.obtainAdImageCondition(adObject.getAdIconResource().getContentPath(), dim.x, dim.y);
            requestMap.put("icon", requestObj);
        }

        if (nameMap.get("video") != null) {
            Point imageDim = BitmapUtils.getBitmapDimension(adObject.getAdCoverResource().getContentPath());
            Point reqDim = new Point(spec.getCoverSpec().getReqWidth(), spec.getCoverSpec().getReqHeight());
            // The cover passes false for isFit, while the main image and the icon pass true. The
            // other two bounds are the same for all three.
            Point dim = getBitmapDimension(imageDim, reqDim, false, true, true);
            AdImageCondition requestObj = AdImageCondition.obtainAdImageCondition(adObject.getAdCoverResource().getContentPath(), dim.x, dim.y);
            requestMap.put("video", requestObj);
        }

        return requestMap;
	}

	/**
	 * Computes the decode size in three steps. First it fits the source to the requested size.
	 * Then, if bBoundScreen is set and either side exceeds the screen, it refits within the
	 * screen. Finally, if bBoundSource is set and either side exceeds the source, it uses the
	 * source size, so images are never enlarged. A new Point is returned, and imageDim and reqDim
	 * are not modified.
	 */
	private Point getBitmapDimension(Point imageDim, Point reqDim, boolean isFit, boolean bBoundScreen, boolean bBoundSource)  {
        Point dim = new Point(reqDim.x, reqDim.y);
        dim = BitmapUtils.calculateFitDimension(imageDim.x, imageDim.y, dim.x, dim.y, isFit);
        if (bBoundScreen) {
            // With a 720x1280 screen, a 1000x500 result is too wide, so it is refitted into
            // 720x1280 with isFit true.
            if (mScreenDimension.x < dim.x  || mScreenDimension.y < dim.y) {
                dim = BitmapUtils.calculateFitDimension(dim.x, dim.y, mScreenDimension.x, mScreenDimension.y, true);
            }
        }
        if (bBoundSource) {
        	// With a 400x300 source, an 800x600 result is replaced by 400x300. A single side
        	// larger than the source is enough to trigger this.
        	if (imageDim.x < dim.x  || imageDim.y < dim.y) {
        		dim.x = imageDim.x;
        		dim.y = imageDim.y;
        	}
        }
        return dim;
	}
	
	/**
	 * Runs the runnable on the main thread. For an Activity it uses runOnUiThread, which runs
	 * immediately when already on the UI thread. Any other Context posts to a Handler on its main
	 * looper. A null runnable is ignored, and a null Context would throw on getMainLooper.
	 */
	private void runOnUiThread(Context context, final Runnable runnable) {
		if(runnable == null) {
			return;
		}
		
        if (context instanceof Activity) {
        	Activity a = (Activity)context;
        	a.runOnUiThread(new Runnable() {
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
	
	/**
	 * Delivers the bitmaps only if this Context is still registered, meaning the load was not
	 * cancelled, and a listener exists. The registration is removed in every case, so the same
	 * Context can start a new load afterwards.
	 */
	private void finishAdViewRequests(Context context, AdObject adObject, final LoadListener loadListener, AdViewLoader.AdViewResponseMap response) {		
    	// 등록 해제
		if(mAdViewLoaderMap.containsKey(context) && loadListener != null) {
	    	// The response is copied into a plain HashMap before it is posted to the UI thread. A
	    	// null response or null adObject delivers an empty map instead of null.
	    	final HashMap<String, Bitmap> resMap = new HashMap<String, Bitmap>();
	    	if(adObject != null && response != null) {
	        	for (String key : response.keySet()) {
	        		resMap.put(key, response.get(key));
	        	}		
			}	    	
	    	
	    	runOnUiThread(context, new Runnable() {
				@Override
				public void run() {
					loadListener.onFinished(resMap);
				}
			});
		}
		// Removing the entry here ends the one-load-per-Context rule for this Context, whether or
		// not anything was delivered.
		mAdViewLoaderMap.remove(context);
	}

	/**
	 * Shared loader fetched in initNonParcelableData. Every load and cancel goes through it, so it
	 * must be set before any of them.
	 */
	private AdViewLoader mAdViewLoader;
    
	/**
	 * Receives the key-to-bitmap map on the main thread. Keys are "main", "icon" and "video" as
	 * set up in cacheAdViewRequests, and the map may be empty.
	 */
	public interface LoadListener {
        public void onFinished(HashMap<String, Bitmap> resources);
    }
    
    /**
     * Returns false without starting anything if either argument is null or this Context already
     * has a load pending. The entry is registered before displayAdView, so a callback that arrives
     * right away finds it. Otherwise the result is whatever displayAdView returns.
     */
    public boolean loadResources(Context context, LoadListener listener) {
    	if(context == null || listener == null || mAdViewLoaderMap.containsKey(context)) {
    		return false;
    	}
    	MyAdViewLoaderListener adviewListener = new MyAdViewLoaderListener(context, this, listener);
    	mAdViewLoaderMap.put(context,  adviewListener);
        return mAdViewLoader.displayAdView(context, adviewListener);
    }

    /**
     * Removes the registration first, so any onFinished that arrives later finds no entry and
     * skips the listener. A Context with no pending load is a no-op.
     */
    public void cancelLoadResources(Context context) {
    	MyAdViewLoaderListener listener = mAdViewLoaderMap.get(context);
    	mAdViewLoaderMap.remove(context);
    	if(listener == null) {
    		return;
    	}
    	mAdViewLoader.cancelDisplayAdView(listener);    	
    }
    
    void cancelLoadResources() {
    	// 순회 중 맵에서 제거하므로 키 목록을 복사해서 사용한다.
    	for(Context ctx : new ArrayList<Context>(mAdViewLoaderMap.keySet())) {
    		cancelLoadResources(ctx);
    	}    		
    }
    
    /**
     * Blocks on loadAdView and returns its map directly. Nothing is put in mAdViewLoaderMap, so
     * this call is not limited to one per Context and is not affected by cancelLoadResources.
     */
    public HashMap<String, Bitmap> loadResourcesSync(Context context) {
    	AdViewLoader.AdViewLoaderListener listener = new MyAdViewSyncLoaderListener(context, this);    	
    	return mAdViewLoader.loadAdView(context, listener);
    }
}
