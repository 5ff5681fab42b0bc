// Stand-in for android.support.v4.content.ContextCompat, which support-v4 r7 lacks: reads a color resource.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int getColor(Context context, int id) {
		return context.getResources().getColor(id);
	}
}
