// Stand-in for the Baidu map SDK. Maps are not available here; initializing has nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
