// Stand-in for SectionedRecyclerViewAdapter's SectionedRecyclerViewAdapter (2.x API), written for
// this build: a RecyclerView.Adapter showing its Sections one after another, each as an optional
// header, its items and an optional footer. Only the members the app calls.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's adapter, which also gives sections loading, failed and empty states, skips
 * sections that are not visible and returns a string tag from addSection, this stub always shows
 * every section's header, items and footer, reserves only three view types per section, and keeps
 * no tags.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Kinds of row, as returned by getSectionItemViewType. */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;

    /** View types reserved per section: section i uses i * VIEW_TYPE_QTY + kind. */
    private static final int VIEW_TYPE_QTY = 3;

    private final List<Section> sections = new ArrayList<>();

    /** Appends a section after the ones already added. */
    public void addSection(Section section) {
        if (section == null) {
            throw new NullPointerException("section");
        }
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                return i * VIEW_TYPE_QTY + kindAt(section, position - start, total);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** The kind of row at [position]: VIEW_TYPE_HEADER, VIEW_TYPE_FOOTER or VIEW_TYPE_ITEM_LOADED. */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int index = viewType / VIEW_TYPE_QTY;
        if (index < 0 || index >= sections.size()) {
            throw new IllegalArgumentException("Invalid viewType " + viewType);
        }
        Section section = sections.get(index);
        switch (viewType % VIEW_TYPE_QTY) {
            case VIEW_TYPE_HEADER: {
                View view = section.isHeaderViewWillBeProvided()
                        ? section.getHeaderView(parent)
                        : inflate(section.getHeaderResourceId(), parent, "header");
                return section.getHeaderViewHolder(view);
            }
            case VIEW_TYPE_FOOTER: {
                View view = section.isFooterViewWillBeProvided()
                        ? section.getFooterView(parent)
                        : inflate(section.getFooterResourceId(), parent, "footer");
                return section.getFooterViewHolder(view);
            }
            default: {
                View view = inflate(section.getItemResourceId(), parent, "item");
                return section.getItemViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                int inSection = position - start;
                switch (kindAt(section, inSection, total)) {
                    case VIEW_TYPE_HEADER:
                        section.onBindHeaderViewHolder(holder);
                        break;
                    case VIEW_TYPE_FOOTER:
                        section.onBindFooterViewHolder(holder);
                        break;
                    default:
                        section.onBindItemViewHolder(holder, inSection - (section.hasHeader() ? 1 : 0));
                        break;
                }
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    private static int kindAt(Section section, int inSection, int total) {
        if (section.hasHeader() && inSection == 0) {
            return VIEW_TYPE_HEADER;
        }
        if (section.hasFooter() && inSection == total - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM_LOADED;
    }

    private static View inflate(Integer layoutId, ViewGroup parent, String what) {
        if (layoutId == null) {
            throw new IllegalStateException("Section has no " + what + " layout resource");
        }
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
