package android.liqucn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/*** 
 * get layout Inflater and items 
 * @param <T> 
 */  
public class BaseAdapter<T> extends ArrayAdapter<T> {  
	

    private List<T> mItems;  
    private LayoutInflater mLayoutInflater;

  

    public BaseAdapter(Context context, List<T> items) {
       super(context, 0, items);
       // Automatic notification is off, so after add, remove or clear the caller must call
       // notifyDataSetChanged itself.
       setNotifyOnChange(false);  
       mItems = items; 
	}  

    /** 
     * get items 
     * @return mItems 
     */  
    public List<T> getItems() {  
        return mItems;  
    }  

    /** 
     * get layout inflater 
     * @return mLayoutInflater 
     */  
    public LayoutInflater getLayoutInflater() {  

   	 
        // The inflater is created lazily under the adapter's lock, so concurrent first calls share
        // one instance.
        synchronized (this) {  
            if (mLayoutInflater == null) {  
                mLayoutInflater = LayoutInflater.from(getContext());  
            }  
        }  
        return mLayoutInflater;  
    }  

    /** 
     * get mItems count 
     * @return mItems count if mItems not null else zero; 
     */  
    @Override  
    public int getCount() {
        // Counts the list given to the constructor; a null list counts as 0.
        return mItems == null ? 0 : mItems.size();  
    }  

}
