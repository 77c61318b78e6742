/*
 * Converts between Date and String using a caller-given SimpleDateFormat pattern, returning null
 * or an empty string instead of throwing.
 */
package com.android.apktouch.ui.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

  public static Date parse(String dateStr, String dateFormat) {
    
    if (TextUtil.isEmpty(dateStr)) {
      return null;
    }
    
    try {
      // A new formatter for each call, in the default locale; a bad pattern or unparseable text is
      // caught and gives null.
      return new SimpleDateFormat(dateFormat).parse(dateStr);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return null;
  }
  
  public static String format(Date date, String dateFormat) {
    
    String dateStr = "";
    
    if (date != null) {
      // A null date leaves the empty string as the result.
      dateStr = new SimpleDateFormat(dateFormat).format(date);
    }
    
    return dateStr;
  }
}
