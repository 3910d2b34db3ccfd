/*
 * Row holder used by CommonAdapter. get either inflates the item layout and stores a new holder as
 * the root view's tag, or takes the holder back from a recycled view's tag and updates its
 * position. Child views found by id are cached in a sparse array, so each id is searched at most
 * once per row while it is found. setText returns the holder, so calls can be chained.
 */
package com.aldezo.selfpay.custom;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 适用普通和网络图片、万能的ViewHolder
 */
public class ViewHolder {
    /**
     * 存储控件的引用
     */
    private final SparseArray<View> mViews;
    private int mPosition;
    private View mConvertView;



    /**
     * Inflating with the parent but attachToRoot false takes the parent's layout params without
     * adding the view; the list adds it itself.
     */
    ViewHolder(Context context, ViewGroup parent, int layoutId,
               int position, boolean loadNetImage) {
        this.mPosition = position;
        this.mViews = new SparseArray<>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // setTag
        mConvertView.setTag(this);

    }

    /**
     * 拿到一个ViewHolder对象
     */
    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position, boolean loadNetImage) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder(context, parent, layoutId, position, loadNetImage);
        } else {
            // convertView must come from an earlier get call, because its tag is cast to
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
            convertView.setTag(viewHolder);
            viewHolder.mPosition = position;
        }
        return viewHolder;

    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * 通过控件的Id获取对于的控件，如有则直接返回
     */
    public <T extends View> T getView(int viewId) {
        // A failed lookup stores null, which reads as a miss, so that id is searched again on the
        // next call. The caller picks T, and a wrong type fails with ClassCastException where the
        // result is assigned.
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    /**
     * 为TextView设置字符串
     */
    public ViewHolder setText(int viewId, String text) {
        // The id must belong to a TextView.
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }


    public int getPosition() {
        return mPosition;
    }

}
