/*
 * Holds one inflated list row and its child views. get either inflates a new row and stores the
 * holder in the row's tag, or reads the holder back from a recycled row. getView finds a child by
 * id once and keeps it in a SparseArray, so later calls skip findViewById.
 */
package com.calveria.originalscanner.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One list row: the inflated view, kept in its tag, and the child views already looked up.
 */
public class ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();

    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // With attachToRoot false, the parent only supplies layout params; the list adds the row
        // itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    // 复用已有的行, 没有时新建
    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // The tag must be the ViewHolder the constructor stored; any other view fails this cast.
        return (ViewHolder) convertView.getTag();
    }

    View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // An id with no matching child stores null, which reads back as absent, so that id is
            // searched again on every call.
            mViews.put(viewId, view);
        }
        return view;
    }

    /**
     * The view under viewId must be a TextView, or the cast throws ClassCastException.
     */
    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }
}
