/*
 * RecyclerView holder base that stores the bound position and then calls onBindData, so subclasses
 * bind from setPosition.
 */
package com.go.weather.gowidget.weatherwidget.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        this.onBindData();
    }

    protected abstract void onBindData();
}
