/*
 * Base adapter that turns each entry of a list into a row built through ViewHolder. getView asks
 * ViewHolder.get for a recycled or newly inflated row, hands that holder, the item and its
 * position to the subclass's convert, and returns the row's view.
 */
package com.calveria.originalscanner.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows the caller's list as it is: changes to that list appear after notifyDataSetChanged.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    private final Context mContext;

    private final List<T> mDatas;

    private final int mLayoutId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item that moves in the list gets a new id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is cast back from its tag, so it must come from this adapter's
        // ViewHolder.get with the same layout.
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        // convert runs for reused rows too, so it must set every child it uses, or the previous
        // item's content stays visible.
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    // 填充一行的内容
    public abstract void convert(ViewHolder holder, T item, int position);
}
