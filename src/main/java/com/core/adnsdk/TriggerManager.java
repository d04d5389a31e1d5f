/*
 * callToAction checks the ad and sends the CTA analytics events in a fixed sequence: CTA first,
 * then either CTA_INVALID, or CTA_EXECUTE followed by CTA_EXECUTE_FAIL or CTA_FINISH. It then
 * fires an ACTION_VIEW intent from the stored Context. setFinishListener calls back at once, so a
 * caller waiting for the action to end is released immediately.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Carries out an ad's call to action: its trigger's action URL is opened with ACTION_VIEW by
 * whatever app handles it. Each step is logged to the ad session's CTA analytics.
 */
class TriggerManager {
    private static final String TAG = "TriggerManager";

    interface TriggerFinishListener {
        void finished();
    }

    private final Context mContext;

    TriggerManager(Context context) {
        mContext = context;
    }

    /**
     * No in-app page is ever opened, so nothing stays in front of the ad: the action has already
     * finished when the listener is set, and it is told so at once.
     */
    void setFinishListener(TriggerFinishListener listener) {
        if (listener != null) {
            listener.finished();
        }
    }

    /**
     * Returns whether the action URL could be opened. Only then is the ad marked activated, once.
     * inAppLaunch asks for an in-app page, which this SDK does not build; the URL is opened
     * outside the app either way.
     */
    boolean callToAction(AdObject adObject, boolean inAppLaunch) {
        // A null ad returns false before any analytics event is sent.
        if (adObject == null) {
            return false;
        }

        // Assumes the ad has a session; the CTA event is sent before any of the checks below can
        // fail.
        FundamentalAnalytics analytics = adObject.getSession().getCTAAnalytics();
        analytics.sendStateEvent(FundamentalAnalytics.Event.CTA);

        // The trigger holds the ad's destination URL, and getActionUrl adds a scheme to it.
        Trigger trigger = adObject.getAdTrigger();
        if (mContext == null || trigger == null || TextUtils.isEmpty(adObject.getAdDestinationURL())) {
            VLog.e(TAG, "callToAction: no context or action url");
            analytics.sendStateEvent(FundamentalAnalytics.Event.CTA_INVALID, "no action url");
            return false;
        }

        if (inAppLaunch) {
            VLog.w(TAG, "callToAction: no in-app page, opening the action url outside the app");
        }

        analytics.sendStateEvent(FundamentalAnalytics.Event.CTA_EXECUTE);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trigger.getActionUrl()));
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        } catch (Exception e) {
            // A missing handler app, such as ActivityNotFoundException, lands here and returns
            // false without marking the ad activated.
            VLog.e(TAG, "callToAction: error = " + Utils.getExceptionCallStack(e));
            analytics.sendStateEvent(FundamentalAnalytics.Event.CTA_EXECUTE_FAIL, e.getMessage());
            return false;
        }

        // Checked first so that setActivated runs once per ad, even across repeated clicks.
        if (!adObject.isActivated()) {
            adObject.setActivated();
        }
        analytics.sendStateEvent(FundamentalAnalytics.Event.CTA_FINISH);
        return true;
    }
}
