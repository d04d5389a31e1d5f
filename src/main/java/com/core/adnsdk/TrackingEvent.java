/*
 * Lists tracking event types, each with a numeric code and a lowercase name; the watch codes are
 * 1000 plus a percentage, e.g. watch75 is 1075.
 */
package com.core.adnsdk;

enum TrackingEvent {
	EVENT_IMPRESSION(1, "impression"), EVENT_CLICK(2, "click"), EVENT_TRIAL(7,
			"trial"), EVENT_VIEW(9, "view"), EVENT_ACTION(10, "action"), EVENT_TIME_0(
			1000, "watch0"), EVENT_TIME_25(1025, "watch25"), EVENT_TIME_50(
			1050, "watch50"), EVENT_TIME_75(1075, "watch75"), EVENT_TIME_100(
			1100, "watch100");

	public final int event_code;
	public final String event_name;

	TrackingEvent(int value, String name) {
		event_code = value;
		event_name = name;
	}

	public int getCode() {
		return event_code;
	}
}
