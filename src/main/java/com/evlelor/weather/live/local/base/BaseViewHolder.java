/*
 * RecyclerView holder base whose setPosition stores the position and then calls bindData, so
 * subclasses do their binding in bindData.
 */
package com.evlelor.weather.live.local.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        bindData();
    }

    protected abstract void bindData();
}
