package android.liqucn.market.model;

public class AskMsgListWrapper {
	/** Number of unread messages. */
	public int mUnread;
}
