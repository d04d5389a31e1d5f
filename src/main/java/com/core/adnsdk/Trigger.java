package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Trigger implements Parcelable {
	public static final String ACTIONTYPE_VIDEO = "video";

	private static final String TAG = "Trigger";
	private String mActionType;
	private JSONObject mActionParams;
	private String mActionUrl;

	Trigger(final String actionType, JSONObject params, final String actionUrl) {
		mActionType = actionType;
		mActionUrl = actionUrl;
		mActionParams = (params == null) ? new JSONObject() : params;
	}

	public String getActionType() {
		return mActionType;
	}

	public String getActionUrl() {
		// Default to http when the url has no scheme
		String url = mActionUrl;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		return url;
	}

	public JSONObject getActionParams() {
		return mActionParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mActionType);
		// Params travel as a JSON string and are parsed back in the Parcel constructor, which
		// reads type, params and URL in this same order.
		dest.writeString(mActionParams.toString());
		dest.writeString(mActionUrl);
	}

	public static final Parcelable.Creator<Trigger> CREATOR = new Parcelable.Creator<Trigger>() {

		@Override
		public Trigger createFromParcel(Parcel source) {
			return new Trigger(source);
		}

		@Override
		public Trigger[] newArray(int size) {
			return new Trigger[size];
		}
	};

	public Trigger(Parcel src) {
		// If parsing fails, the error is logged and the fields not yet assigned stay null.
		try {
			mActionType = src.readString();
			mActionParams = new JSONObject(src.readString());
			mActionUrl = src.readString();
		} catch (Exception e) {
			VLog.e(TAG, "JSONObject can't not parcel correctly");
		}
	}
}
