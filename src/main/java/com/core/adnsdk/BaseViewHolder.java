/*
 * Keeps the root view of an ad layout together with a position index set by callers.
 */
package com.core.adnsdk;

import android.view.View;

public class BaseViewHolder {

    public final View layoutView;

    /**
     * -1 means no position has been set yet.
     */
    private int position = -1;

    BaseViewHolder(View layoutView) {
        this.layoutView = layoutView;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

}
