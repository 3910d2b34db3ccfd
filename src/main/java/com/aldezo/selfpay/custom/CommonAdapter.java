/*
 * Base for list adapters whose rows share one item layout. For each row, getView asks
 * ViewHolder.get to inflate a new row or reuse a recycled one. It passes that holder and the item
 * at the position to the subclass's convert, which fills the row, then returns the holder's root
 * view. The data list is kept by reference, and setmDatas replaces it without notifying observers,
 * so callers must do that themselves.
 */
package com.aldezo.selfpay.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    protected final int mItemLayoutId;
    /**
     * Overwritten on every getView call, so it only ever refers to the row bound most recently.
     */
    ViewHolder viewHolder;
    protected boolean isLoadNetImage;
    private boolean isDownload = false;


    public CommonAdapter(Context mContext, List<T> datas, int itemLayoutId, boolean isLoadNetImage) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDatas = datas;
        this.mItemLayoutId = itemLayoutId;
        this.isLoadNetImage = isLoadNetImage;
    }


    @Override
    public int getCount() {
        // The list must be non-null, since size is read without a check.
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        viewHolder = getViewHolder(position, convertView, parent, isLoadNetImage);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();

    }

    public abstract void convert(ViewHolder helper, T item);

    private ViewHolder getViewHolder(int position, View convertView,
                                     ViewGroup parent, boolean isLoadNetImage) {
        return ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position, isLoadNetImage);
    }

    /**
     * Rows stay as they are until the caller calls notifyDataSetChanged.
     */
    public void setmDatas(List<T> list) {
        this.mDatas = list;
    }
}
