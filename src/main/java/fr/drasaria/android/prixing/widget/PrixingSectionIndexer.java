package fr.drasaria.android.prixing.widget;

import android.widget.SectionIndexer;

/**
 * Section indexer built from section titles and the number of rows in each section, in list
 * order. The rows of section n start right after those of sections 0 to n-1.
 */
public class PrixingSectionIndexer implements SectionIndexer {

    private final String[] mSections;

    /**
     * First row of each section. A section without rows shares its position with the next one.
     */
    private final int[] mPositions;

    /**
     * Total number of rows.
     */
    private final int mCount;

    /**
     * @param sections The section titles, in list order
     * @param counts   The number of rows of each section, same order and length as sections
     */
    public PrixingSectionIndexer(String[] sections, int[] counts) {
        mSections = sections;
        mPositions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            mPositions[i] = position;
            position += counts[i];
        }
        mCount = position;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * An index out of range is clipped to the first or last section. For example, counts {3, 5}
     * give position 0 for section 0 and 3 for section 1.
     */
    @Override
    public int getPositionForSection(int section) {
        if (mPositions.length == 0) {
            return 0;
        }
        if (section < 0) {
            section = 0;
        } else if (section >= mPositions.length) {
            section = mPositions.length - 1;
        }
        return mPositions[section];
    }

    /**
     * The section is the last one starting at or before the position, so empty sections are
     * skipped. A position out of range is clipped to the first or last row.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (mPositions.length == 0) {
            return 0;
        }
        if (position < 0) {
            position = 0;
        } else if (position >= mCount) {
            position = mCount - 1;
        }
        for (int i = mPositions.length - 1; i > 0; i--) {
            if (mPositions[i] <= position) {
                return i;
            }
        }
        return 0;
    }
}
