// Stand-in for Universal Image Loader's failure description: handed to the listener when an image load failed.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
}
