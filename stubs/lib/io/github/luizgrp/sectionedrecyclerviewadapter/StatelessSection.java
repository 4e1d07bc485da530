// Stand-in for SectionedRecyclerViewAdapter's StatelessSection (2.x API), written for this build:
// a Section that always shows its loaded items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
