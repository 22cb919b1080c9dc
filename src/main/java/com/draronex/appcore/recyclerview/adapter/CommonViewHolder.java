/*
 * Inflates a row layout into a holder, then serves typed setters that all go through getView and
 * its per-holder cache. Repeated binds of a recycled row skip findViewById after the first hit for
 * each id.
 */
package com.draronex.appcore.recyclerview.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for a row inflated from a layout. Views are looked up once by id and kept; an id the
 * layout doesn't hold gives null.
 */
public class CommonViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public CommonViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
     * only so the layout's root params are resolved against it.
     */
    public static CommonViewHolder getViewHolder(ViewGroup parent, int layoutId) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new CommonViewHolder(itemView);
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        // A miss is not stored, so an id the layout lacks is searched again on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return view;
    }

    /**
     * The setters cast without checks: the id must name a TextView (an ImageView for
     * setImageResource), otherwise a ClassCastException, and an absent id gives a
     * NullPointerException.
     */
    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
    }

    public void setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
    }
}
