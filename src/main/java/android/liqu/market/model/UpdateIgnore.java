package android.liqu.market.model;

/**
 * The row after the updates in the update list: how many updates are ignored.
 */
public class UpdateIgnore implements IItem {
    private static final long serialVersionUID = 1L;

    public int mNum;
}
