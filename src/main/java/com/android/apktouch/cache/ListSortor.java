/*
 * Comparators for the cache: two order CacheInfo records by expiry or by last access, and one
 * orders request parameters by name.
 */
package com.android.apktouch.cache;

import java.util.Comparator;

import org.apache.http.NameValuePair;

public class ListSortor{
	/**
	 * Ascending by the expiry instant updateTime + expires, so the soonest-expiring record comes
	 * first.
	 */
	static class CacheExpiredSortor implements Comparator<CacheInfo> {
        public int compare(CacheInfo lhs, CacheInfo rhs) {
        	long lhsTime = lhs.updateTime + lhs.expires;
        	long rhsTime = rhs.updateTime + rhs.expires;
        	if(lhsTime - rhsTime > 0) return 1;
        	else if(lhsTime == rhsTime) return 0;
            return -1;
        }
    }
	
	/**
	 * Descending by accessTime: comparing 5 with 3 gives an interval of 2, so lhs comes first.
	 */
	static class CacheAccessSortor implements Comparator<CacheInfo> {
        public int compare(CacheInfo lhs, CacheInfo rhs) {
        	long interval = lhs.accessTime - rhs.accessTime;
        	if(interval < 0) return 1;
        	else if(interval > 0) return -1;
            return 0;
        }
    }
	
	static class PostListSortor implements Comparator<NameValuePair>{
		private int orderStyle;
		/**
		 * An orderStyle of -1 reverses name order; any other value sorts ascending.
		 */
		PostListSortor(int orderStyle){
			this.orderStyle = orderStyle;
		}
		public int compare(NameValuePair lhs, NameValuePair rhs) {
			int i = lhs.getName().compareTo(rhs.getName());
			return orderStyle == -1 ? -i : i;
		}
		
	}
}
