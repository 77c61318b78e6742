package android.liqucn.market.model;

import java.io.Serializable;

/**
 * A category tag offered in the "guess you like" lists of GuessCategory.
 */
public class ChannelItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
