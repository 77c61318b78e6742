package android.liqucn.adapter;

import android.content.Context;

import java.util.List;

/***
 * An adapter whose rows are split into consecutive sections. The host sets the first position of
 * every section; a row belongs to the last section that starts at or before it.
 * @param <T>
 */
public class BaseSectionAdapter<T> extends BaseAdapter<T> {

    /** First position of each section, ascending. */
    private int[] mSectionPositions = new int[0];

    public BaseSectionAdapter(Context context, List<T> items) {
        super(context, items);
    }

    /**
     * Sets where the sections start, ascending. Sections may be empty: with (0, 0) every row is in
     * section 1.
     */
    public void setSectionPositions(int... positions) {
        mSectionPositions = positions;
    }

    /**
     * get the section of a row
     * @return the section index, or -1 when no section starts at or before the row
     */
    public int getSectionForPosition(int position) {
        int realPosition = getRealPosition(position);
        int section = -1;
        for (int i = 0; i < mSectionPositions.length; i++) {
            if (realPosition >= mSectionPositions[i]) {
                section = i;
            } else {
                break;
            }
        }
        return section;
    }

    /** Maps a list position to the position the sections count in (subclasses with headers). */
    protected int getRealPosition(int position) {
        return position;
    }
}
