package com.core.adnsdk;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The base ViewHolder for any object.
 * It should not be used by end users.
 */
public class RecyclerBaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * The same view passed to the ViewHolder constructor.
     */
    public final View layoutView;
    /**
     * Original position recorded by setOriPosition; -1 until it is set.
     */
    private int position = RecyclerView.NO_POSITION;

    public RecyclerBaseViewHolder(View view){
        super(view);
        layoutView = view;
    }

    public void setOriPosition(int position){
        this.position = position;
    }

    public int getOriPosition(){
        return this.position;
    }
}
