/*
 * Colors the status bar and switches its icons between light and dark on an activity's window.
 * Each change is guarded by an SDK check, so older devices are left as they are.
 */
package statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具: 设置状态栏颜色和亮色模式(深色图标)
 */
public class StatusBarUtil {

    /**
     * 设置状态栏颜色。Android 5.0 以下的系统不能着色，保持原样。
     */
    public static void setColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // The translucent-status flag has to be cleared and the system-bar-background flag
            // added, or setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * 亮色模式: 状态栏图标和文字为深色，用于浅色背景。需要 Android 6.0 以上。
     */
    public static void setLightMode(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = activity.getWindow().getDecorView();
            // Starts from the current flags and changes only the light-status-bar bit, so any
            // other system UI flags already set are kept.
            int flags = decor.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
