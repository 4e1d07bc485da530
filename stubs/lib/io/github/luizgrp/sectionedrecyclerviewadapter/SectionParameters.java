// Stand-in for SectionedRecyclerViewAdapter's SectionParameters (2.x API), written for this build:
// the layouts a Section uses, set through builder(). Only the members the app calls.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    /** Item layout, or null. */
    public final Integer itemResourceId;
    /** Header layout, or null (no header unless headerViewWillBeProvided). */
    public final Integer headerResourceId;
    /** Footer layout, or null (no footer unless footerViewWillBeProvided). */
    public final Integer footerResourceId;
    /** The header view comes from Section.getHeaderView(parent) instead of a layout. */
    public final boolean headerViewWillBeProvided;
    /** The footer view comes from Section.getFooterView(parent) instead of a layout. */
    public final boolean footerViewWillBeProvided;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
        footerResourceId = builder.footerResourceId;
        headerViewWillBeProvided = builder.headerViewWillBeProvided;
        footerViewWillBeProvided = builder.footerViewWillBeProvided;

        if (headerResourceId != null && headerViewWillBeProvided) {
            throw new IllegalArgumentException("headerResourceId and headerViewWillBeProvided cannot both be set");
        }
        if (footerResourceId != null && footerViewWillBeProvided) {
            throw new IllegalArgumentException("footerResourceId and footerViewWillBeProvided cannot both be set");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer itemResourceId;
        private Integer headerResourceId;
        private Integer footerResourceId;
        private boolean headerViewWillBeProvided;
        private boolean footerViewWillBeProvided;

        private Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder footerResourceId(int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public Builder headerViewWillBeProvided() {
            this.headerViewWillBeProvided = true;
            return this;
        }

        public Builder footerViewWillBeProvided() {
            this.footerViewWillBeProvided = true;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
