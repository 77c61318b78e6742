package android.liqucn.business;

/**
 * Base of the business objects: holds the listener that hears about their loads.
 */
public abstract class BaseBusiness {

	private BusinessListener mBusinessListener;

	public void setBusinessListener(BusinessListener l) {
		mBusinessListener = l;
	}

	public BusinessListener getBusinessListener() {
		return mBusinessListener;
	}
}
