/*
 * Plain wrapper holding one list of Ring items, with no other state.
 */
package android.liqu.market.model;

import java.util.List;

public class RingListWrapper {
    public List<Ring> mRingList;
}
