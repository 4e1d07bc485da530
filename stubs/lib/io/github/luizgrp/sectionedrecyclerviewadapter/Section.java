// Stand-in for SectionedRecyclerViewAdapter's Section (2.x API), written for this build: one block
// of a SectionedRecyclerViewAdapter, an optional header, getContentItemsTotal() items and an
// optional footer. Only the members the app calls or overrides. Written in Java so that Kotlin
// overrides may declare the View / ViewHolder parameters nullable or not.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    private final SectionParameters parameters;
    private final boolean hasHeader;
    private final boolean hasFooter;

    public Section(SectionParameters sectionParameters) {
        if (sectionParameters == null) {
            throw new NullPointerException("sectionParameters");
        }
        this.parameters = sectionParameters;
        this.hasHeader = sectionParameters.headerResourceId != null || sectionParameters.headerViewWillBeProvided;
        this.hasFooter = sectionParameters.footerResourceId != null || sectionParameters.footerViewWillBeProvided;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final boolean hasFooter() {
        return hasFooter;
    }

    final Integer getItemResourceId() {
        return parameters.itemResourceId;
    }

    final Integer getHeaderResourceId() {
        return parameters.headerResourceId;
    }

    final Integer getFooterResourceId() {
        return parameters.footerResourceId;
    }

    final boolean isHeaderViewWillBeProvided() {
        return parameters.headerViewWillBeProvided;
    }

    final boolean isFooterViewWillBeProvided() {
        return parameters.footerViewWillBeProvided;
    }

    /** Rows this section takes in the adapter: header, items and footer. */
    public final int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + getContentItemsTotal() + (hasFooter ? 1 : 0);
    }

    /** Number of content items, header and footer not counted. */
    public abstract int getContentItemsTotal();

    /** Holder for an item view inflated from the item layout. */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the item at [position] within this section (0 = first item after the header). */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Header view when the parameters say headerViewWillBeProvided; a subclass must override it then. */
    public View getHeaderView(ViewGroup parent) {
        throw new UnsupportedOperationException("getHeaderView must be overridden when headerViewWillBeProvided is set");
    }

    /** Holder for the header view; by default an empty holder that binds nothing. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** Footer view when the parameters say footerViewWillBeProvided; a subclass must override it then. */
    public View getFooterView(ViewGroup parent) {
        throw new UnsupportedOperationException("getFooterView must be overridden when footerViewWillBeProvided is set");
    }

    /** Holder for the footer view; by default an empty holder that binds nothing. */
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** The holder returned by the default header and footer holder factories. */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
