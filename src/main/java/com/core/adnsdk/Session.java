/*
 * Groups five FundamentalAnalytics objects for one placement, one each for default, load,
 * register, call-to-action and unregister events, and keeps their data in step. On construction
 * each object gets the same placement id and ad form. Each is also tagged with the CTA object's
 * session token under "adn_cta_sid", so all five event streams can be tied to one CTA session. The
 * updateAdInfo overloads pass the same ad data to all five. Parcelable support writes the five
 * objects and the place type in a fixed order, and the Parcel constructor must read them back in
 * that same order.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class depends on FundamentalAnalytics class
 *
 */
class Session implements Parcelable {
	public static final String SESSION_TOKEN = "session";

	private final String mPlaceType; // duplicate from FundamentalAnalytics
	private final FundamentalAnalytics mDefaultAnalytics;
	private final FundamentalAnalytics mLoadAnalytics;
	private final FundamentalAnalytics mRegisterAnalytics;
	private final FundamentalAnalytics mCTAAnalytics;
	private final FundamentalAnalytics mUnregisterAnalytics;

	public Session(final String placeId, final String placeType) {
		mDefaultAnalytics = new FundamentalAnalytics(placeId);
		mLoadAnalytics = new FundamentalAnalytics(placeId);
		mRegisterAnalytics = new FundamentalAnalytics(placeId);
		mCTAAnalytics = new FundamentalAnalytics(placeId);
		mUnregisterAnalytics = new FundamentalAnalytics(placeId);

		mDefaultAnalytics.setAdForm(placeType);
		mLoadAnalytics.setAdForm(placeType);
		mRegisterAnalytics.setAdForm(placeType);
		mCTAAnalytics.setAdForm(placeType);
		mUnregisterAnalytics.setAdForm(placeType);
		
		// The CTA token is read only after all five objects exist, and every one, the CTA object
		// included, carries it.
		mDefaultAnalytics.addCoupleToken("adn_cta_sid", mCTAAnalytics.getSessionToken());
		mLoadAnalytics.addCoupleToken("adn_cta_sid", mCTAAnalytics.getSessionToken());
		mRegisterAnalytics.addCoupleToken("adn_cta_sid", mCTAAnalytics.getSessionToken());
		mCTAAnalytics.addCoupleToken("adn_cta_sid", mCTAAnalytics.getSessionToken());
		mUnregisterAnalytics.addCoupleToken("adn_cta_sid", mCTAAnalytics.getSessionToken());

		mPlaceType = placeType;
	}

	public String getPlaceType() {
		return mPlaceType;
	}

	public FundamentalAnalytics getDefaultAnalytics() {
		return mDefaultAnalytics;
	}

	public FundamentalAnalytics getLoadAnalytics() {
		return mLoadAnalytics;
	}

	public FundamentalAnalytics getRegisterAnalytics() {
		return mRegisterAnalytics;
	}

	public FundamentalAnalytics getCTAAnalytics() {
		return mCTAAnalytics;
	}

	public FundamentalAnalytics getUnregisterAnalytics() {
		return mUnregisterAnalytics;
	}

	/**
	 * Each overload forwards to the same-named FundamentalAnalytics method on every object, always
	 * in the same order.
	 */
	public void updateAdInfo(final String pid, final String rid,
			final String bid) {
		mDefaultAnalytics.updateAdInfo(pid, rid, bid);
		mLoadAnalytics.updateAdInfo(pid, rid, bid);
		mRegisterAnalytics.updateAdInfo(pid, rid, bid);
		mCTAAnalytics.updateAdInfo(pid, rid, bid);
		mUnregisterAnalytics.updateAdInfo(pid, rid, bid);
	}

	public void updateAdInfo(final String pid, final String rid,
			final String bid, final AdInfoObject adInfo) {
		mDefaultAnalytics.updateAdInfo(pid, rid, bid, adInfo);
		mLoadAnalytics.updateAdInfo(pid, rid, bid, adInfo);
		mRegisterAnalytics.updateAdInfo(pid, rid, bid, adInfo);
		mCTAAnalytics.updateAdInfo(pid, rid, bid, adInfo);
		mUnregisterAnalytics.updateAdInfo(pid, rid, bid, adInfo);
	}

	public void updateAdInfo(final AdObject adObj) {
		mDefaultAnalytics.updateAdInfo(adObj);
		mLoadAnalytics.updateAdInfo(adObj);
		mRegisterAnalytics.updateAdInfo(adObj);
		mCTAAnalytics.updateAdInfo(adObj);
		mUnregisterAnalytics.updateAdInfo(adObj);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in the Parcel constructor; reordering either
		// side would swap the analytics objects.
		dest.writeParcelable(mDefaultAnalytics, flags);
		dest.writeParcelable(mLoadAnalytics, flags);
		dest.writeParcelable(mRegisterAnalytics, flags);
		dest.writeParcelable(mCTAAnalytics, flags);
		dest.writeParcelable(mUnregisterAnalytics, flags);
		dest.writeString(mPlaceType);
	}

	/**
	 * Passes the FundamentalAnalytics class loader explicitly so the nested parcelables can be
	 * instantiated.
	 */
	public Session(Parcel src) {
		mDefaultAnalytics = src
				.readParcelable(FundamentalAnalytics.class.getClassLoader());
		mLoadAnalytics = src
				.readParcelable(FundamentalAnalytics.class.getClassLoader());
		mRegisterAnalytics = src
				.readParcelable(FundamentalAnalytics.class.getClassLoader());
		mCTAAnalytics = src
				.readParcelable(FundamentalAnalytics.class.getClassLoader());
		mUnregisterAnalytics = src
				.readParcelable(FundamentalAnalytics.class.getClassLoader());
		mPlaceType = src.readString();
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild Session instances from a Parcel.
	 */
	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {

		@Override
		public Session createFromParcel(Parcel source) {
			return new Session(source);
		}

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}

	};
}
