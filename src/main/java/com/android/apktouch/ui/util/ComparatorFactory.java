/*
 * Hands out Comparators that sort strings, or App records by name, size or date, selected by an
 * ORDER code. Each comparator multiplies its result by a sort order of 1 (ascending) or -1
 * (descending) to flip the direction; an unknown code gives null. The return type is raw, so the
 * caller must match the code to the element type: ORDER_BY_STRING expects String, and the other
 * three expect App.
 */
package com.android.apktouch.ui.util;

import android.liqu.market.model.App;
import android.liqucn.util.StringUtil;

import java.text.Collator;
import java.util.Comparator;

public class ComparatorFactory {
  
  /**
   * Used as a multiplier on comparison results; -1 reverses the order.
   */
  public static final int SORT_ORDER_DESC = -1;
  public static final int SORT_ORDER_ASC  = 1;
  
  public static final int ORDER_BY_STRING = 0;
  public static final int ORDER_MANAGE_BY_NAME = 1;
  public static final int ORDER_MANAGE_BY_SIZE = 2;
  public static final int ORDER_MANAGE_BY_DATE = 3;
  
  public static Comparator createComparator(int orderBy, int sortOrder) {
    
    if (orderBy == ORDER_MANAGE_BY_NAME) {
      
      return createAppNameComparator(sortOrder);
      
    } else if (orderBy == ORDER_MANAGE_BY_SIZE) {
      
      return createAppSizeComparator(sortOrder);
      
    } else if (orderBy == ORDER_MANAGE_BY_DATE) {
      
      return createAppDateComparator(sortOrder);
      
    } else if (orderBy == ORDER_BY_STRING) {
      
      return createStringComparator(sortOrder);
    } 
    
    // Unknown codes return null, so callers must check before sorting.
    return null;
  }
  
  public static Comparator createComparator(int orderBy) {
    
    // Defaults to ascending order.
    return createComparator(orderBy, SORT_ORDER_ASC);
  }
    
  private static Comparator<String> createStringComparator(final int sortOrder) {
    
    return new Comparator<String>() {
      
      // Each comparator gets its own Collator for the default locale at creation time, giving
      // locale-aware order instead of code-point order.
      private Collator clt = Collator.getInstance();
      
      public int compare(String lhs, String rhs) {
        
        return clt.compare(lhs, rhs) * sortOrder;
      }
    };
  }
  
  private static Comparator<App> createAppNameComparator(final int sortOrder) {
    
    return new Comparator<App>() {
      
      private Collator clt = Collator.getInstance();
      
      public int compare(App lhs, App rhs) {
        
        // mSortKey is preferred; mName, passed through makeSafe, is used only when the key is
        // empty.
        String lhsStr = StringUtil.isEmpty(lhs.mSortKey) ? 
            StringUtil.makeSafe(lhs.mName) : lhs.mSortKey;
        
        String rhsStr = StringUtil.isEmpty(rhs.mSortKey) ? 
            StringUtil.makeSafe(rhs.mName) : rhs.mSortKey;
            
        return clt.compare(lhsStr, rhsStr) * sortOrder;
      }
    };
  }
  
  private static Comparator<App> createAppDateComparator(final int sortOrder) {
    
    return new Comparator<App>() {
      
      public int compare(App lhs, App rhs) {
        
        long lhsDate = lhs.mDate;
        long rhsDate = rhs.mDate;
        
        // For example, lhs 5 and rhs 3 give 1 * sortOrder; with DESC that is -1, so the larger
        // mDate sorts first.
        if (lhsDate > rhsDate) {
          return 1 * sortOrder;
        }
        
        // Ties return 0 in both orders, so a stable sort keeps their existing order.
        if (lhsDate == rhsDate) {
          return 0;
        }
        
        return -1 * sortOrder;
      }
    };
  }
  
  private static Comparator<App> createAppSizeComparator(final int sortOrder) {
    
    return new Comparator<App>() {
      
      public int compare(App lhs, App rhs) {
        
        // Same pattern as the date comparator: larger mSize ranks later in ASC and earlier in
        // DESC.
        if (lhs.mSize > rhs.mSize) {
          return 1 * sortOrder;
        }
        
        if (lhs.mSize == rhs.mSize) {
          return 0;
        }
        
        return -1 * sortOrder;
      }
    };
  }
}
