package android.liqu.market.model;

import java.io.Serializable;

/**
 * An item of the market's lists (app, category, banner, ...). Serializable, so items travel in
 * Intents and Bundles; Comparable, so item lists can be sorted (App orders by pin and time).
 */
@SuppressWarnings("rawtypes")
public interface IItem extends Serializable, Comparable {

    /**
     * Items without an order of their own rank equal.
     */
    @Override
    default int compareTo(Object another) {
        return 0;
    }
}
