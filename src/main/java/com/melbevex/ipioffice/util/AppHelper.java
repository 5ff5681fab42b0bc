/*
 * Static helpers that turn numeric codes and item names into drawable resources and labels for
 * user status, office apps, approval items and message types, plus a few device and environment
 * queries: dp-to-pixel conversion, reading and packing the app version, a foreground check, the
 * status bar height, the device id and a scan of the shared image store. The methods keep no state
 * of their own. The only state they touch is the MainApplication passed in: readVersionName and
 * setClientVersion write to it, and getOfficeAppInfo reads its new-message flags. setClientVersion
 * expects a dotted string with at least three numeric parts.
 */
package com.melbevex.ipioffice.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.model.OfficeAppInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AppHelper {

    /**
     * 获取状态图标资源ID
     *
     * @param status
     * @return
     */
    public static int getStatusIcon(int status) {
        int statusIcon;
        // Only status codes 1, 2 and 3 get their own icons; 0, negatives and any other value fall
        // to the default offline icon.
        switch (status) {
            case 1: // 在线
                statusIcon = R.drawable.status_online;
                break;
            case 2: // 忙碌
                statusIcon = R.drawable.status_busy;
                break;
            case 3: // 会议
                statusIcon = R.drawable.status_meeting;
                break;
            default: // 离线
                statusIcon = R.drawable.status_l_free;
                break;
        }
        return statusIcon;
    }

    /**
     * 把dp转成像素
     * @param context
     * @param dpValue
     * @return
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 10 dp at density 1.5 gives 15.0 + 0.5 = 15.5, which becomes 15, and 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 封装OA办公app信息到实体对象
     *
     * @param appType
     * @param mainApp
     * @return
     */
    public static OfficeAppInfo getOfficeAppInfo(int appType, MainApplication mainApp) {
        OfficeAppInfo appInfo = new OfficeAppInfo();
        // Only codes 1, 2 and 4 to 11 fill the object. Code 3 or any unknown code returns a new
        // OfficeAppInfo with no icon, name or type set.
        switch (appType) {
        case 1:
            appInfo.resId = R.drawable.img_work_approval;
            appInfo.officeName = "审批";
            appInfo.type = appType;
            break;
        case 2:
            appInfo.resId = R.drawable.img_work_mailbox;
            appInfo.officeName = "邮箱";
            appInfo.type = appType;
            // The mailbox badge takes the application's new-mail flag as it stands when this
            // method runs.
            appInfo.hasNewMsg = mainApp.isHasNewEmail();
            break;
        case 4:
            appInfo.resId = R.drawable.img_work_yunfile;
            appInfo.officeName = "云盘";
            appInfo.type = appType;
            break;
        case 5:
            appInfo.resId = R.drawable.img_work_signin;
            appInfo.officeName = "签到";
            appInfo.type = appType;
            break;
        case 6:
            appInfo.resId = R.drawable.img_work_notice;
            appInfo.officeName = "公告";
            appInfo.type = appType;
            break;
        case 7:
            appInfo.resId = R.drawable.img_work_gzlist;
            appInfo.officeName = "工作圈";
            appInfo.type = appType;
            // The work-circle badge comes from the application's update flag instead of the mail
            // flag.
            appInfo.hasNewMsg = mainApp.isHasUpdate();
            break;
        case 8:
            appInfo.resId = R.drawable.img_work_news;
            appInfo.officeName = "企业新闻";
            appInfo.type = appType;
            break;
        case 9:
            appInfo.resId = R.drawable.img_work_schedule;
            appInfo.officeName = "日程";
            appInfo.type = appType;
            break;
        case 10:
            appInfo.resId = R.drawable.img_work_activity;
            appInfo.officeName = "活动";
            appInfo.type = appType;
            break;
        case 11:
            appInfo.resId = R.drawable.img_work_vote;
            appInfo.officeName = "投票";
            appInfo.type = appType;
            break;
        }
        return appInfo;
    }


    /**
     * 设置待办事宜相关application信息
     *
     * @param appName
     * @param itemId
     * @return
     */
    public static OfficeAppInfo getApproveAppInfo(String appName, long itemId) {
        OfficeAppInfo appInfo = new OfficeAppInfo();

        // Names are matched exactly with equals, so a null appName throws NullPointerException.
        // Every branch sets officeName and itemId; branches differ only in the icon and, in two
        // cases, type.
        if (appName.equals("请假")) {
            appInfo.resId = R.drawable.img_work_approve_leave;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("出差")) {
            appInfo.resId = R.drawable.img_work_approve_business;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("加班")) {
            appInfo.resId = R.drawable.img_work_approve_overtime;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("工作日加班调休")) {
            appInfo.resId = R.drawable.img_work_approve_falls;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("网络使用")) {
            appInfo.resId = R.drawable.img_work_approve_net;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("图书借阅")) {
            appInfo.resId = R.drawable.img_work_approve_book;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("会议")) {
            appInfo.resId = R.drawable.img_work_approve_meeting;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("会议纪要")) {
            // Meeting minutes reuse the meeting icon, so the two items look the same.
            appInfo.resId = R.drawable.img_work_approve_meeting;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("使用个人笔记本电脑")) {
            appInfo.resId = R.drawable.iimg_work_approve_computer;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("工程设备")) {
            appInfo.resId = R.drawable.img_work_approve_equipment;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("周报")) {
            appInfo.resId = R.drawable.img_work_approve_weekly;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("市场人员周报")) {
            appInfo.resId = R.drawable.img_work_approve_weekly_1;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("项目需求")) {
            appInfo.resId = R.drawable.img_work_approve_demand;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("研发项目评审")) {
            appInfo.resId = R.drawable.img_work_approve_review;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("现网问题")) {
            appInfo.resId = R.drawable.img_work_approve_problem;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("版本")) {
            appInfo.resId = R.drawable.img_work_approve_versions;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("员工自我评估与沟通")) {
            appInfo.resId = R.drawable.img_work_approve_personnel_1;
            appInfo.officeName = appName;
            // Only this entry (type 1) and the add entry (type -1) set type; every other branch
            // leaves it unset.
            appInfo.type = 1;
            appInfo.itemId = itemId;

        } else if (appName.equals("员工离职")) {
            appInfo.resId = R.drawable.img_work_approve_personnel_2;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("员工入职")) {
            appInfo.resId = R.drawable.img_work_approve_personnel_3;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("积分兑换")) {
            appInfo.resId = R.drawable.img_work_approve_integral;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("绩效")) {
            appInfo.resId = R.drawable.img_work_approve_performance;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("调休")) {
            appInfo.resId = R.drawable.img_work_approve_falls_1;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        } else if (appName.equals("合同外需求")) {
            appInfo.resId = R.drawable.img_work_approve_demand_1;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;

        }  else if (appName.equals("添加")) {
            appInfo.resId = R.drawable.img_work_approve_add;
            appInfo.type = -1;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;
        }else {
            // Any name not listed falls back to the generic approval icon but keeps the given
            // name.
            appInfo.resId = R.drawable.img_work_approval;
            appInfo.officeName = appName;
            appInfo.itemId = itemId;
        }
        return appInfo;
    }

    /**
     * 读取程序的版本号
     *
     * @param context
     * @return
     */
    public static String readVersionName(Context context, MainApplication mainApp) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // Any exception from the package lookup is swallowed, and the initial empty string is
        // returned.
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // The application receives the raw versionName before the null check below, so it can
            // be given null while the caller gets an empty string.
            mainApp.setVersionName(versionName);
            if (versionName == null || versionName.length() <= 0) {
                versionName = "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }


    /**
     * 设置系统版本号
     *
     * @return
     */
    public static void setClientVersion(String versionStr, MainApplication mainApp) {
        // The string needs at least three dot-separated numeric parts. A string such as "1.0"
        // throws ArrayIndexOutOfBoundsException, and "1.0.0-beta" throws NumberFormatException;
        // neither is caught here.
        String[] s = versionStr.split("\\.");
        int major = Integer.parseInt(s[0]) << 12;
        int minor = Integer.parseInt(s[1]) << 8;
        int patch = Integer.parseInt(s[2]);
        // The major part is shifted 12 bits and the minor part 8 bits, and the patch is added
        // unshifted. For "2.3.5" this gives 8192 + 768 + 5 = 8965. The fields stay apart only
        // while minor is below 16 and patch is below 256, and the short cast wraps once the sum
        // passes 32767, as happens with major 8 (8 << 12 = 32768).
        short shortVersion = (short) (major + minor + patch);
        mainApp.setShortClientVersion(shortVersion);
    }


    /**
     * 判断应用程序是否在后台运行
     *
     * @return
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested. The app counts as background when that task's top
        // activity belongs to another package.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        // An empty task list leaves the result false, so the app is then reported as in the
        // foreground.
        if (!task.isEmpty()) {
            ComponentName topActivity = task.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
            }
        }
        return isInBackground;
    }
    /**
     * 封装消息过滤各个消息资源ID
     *
     * @param bizType
     * @return
     */
    public static int getMsgIcon(int bizType) {
        int resId = 0;
        // Types -1 to -9 map to icons. Any other type, including a positive one, returns 0, which
        // Android never assigns as a resource id.
        switch (bizType) {
            case -1: // 系统消息
                resId = R.drawable.img_system;
                break;
            case -2: // 公告通知
                resId = R.drawable.notice_inform;
                break;
            case -3: //待办事宜
                resId = R.drawable.wait_done_case;
                break;
            case -4: // 新邮件
                resId = R.drawable.new_email;
                break;
            case -5: // 工作圈
                resId = R.drawable.img_gzlist_dynamic;
                break;
            case -6: // 企业新闻
                resId = R.drawable.img_msgmain_news;
                break;
            case -8: // 企业活动
                resId = R.drawable.img_msgmain_activity;
                break;
            case -7: // 日历
                resId = R.drawable.img_msgmain_schedule;
                break;
            case -9: // 投票
                resId = R.drawable.img_msgmain_vote;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Reads the status bar height through reflection on the platform's internal dimen class. The
     * field's value is a resource id, which is then resolved to a pixel size with this app's
     * resources. Any failure along the way is printed, and 0 is returned.
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;

        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The field value comes back boxed, so it is turned into a string and parsed back into
            // the int id.
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;

    }

    /**
     * 获取状态文本信息
     *
     * @param status
     * @return
     */
    public static String getStatusText(int status) {
        String statusStr = "[离线]";
        // The label starts as offline, so codes outside 0 to 3 also read as offline; case 0 only
        // restates that default.
        switch (status) {
            case 0:
                statusStr = "[离线]";
                break;
            case 1: // 在线
                statusStr = "[在线]";
                break;
            case 2: // 忙碌
                statusStr = "[忙碌]";
                break;
            case 3: // 会议
                statusStr = "[会议]";
                break;
        }
        return statusStr;
    }


    /**
     * 获取手机唯一标识IMEI
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns whatever the telephony service reports for this device; the platform requires
        // the phone-state permission for this call.
        return telephonyManager.getDeviceId();
    }

    /**
     * 加载所有图片
     *
     * @return
     */
    public static List<FileInfoForSend> loadImageFiles(Context context) {
        List<FileInfoForSend> photos = new ArrayList<FileInfoForSend>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Queries every column of the external image store with no filter or sort. Columns are
        // then read by position: 1 as the path, 2 as the size and 3 as the display name.
        Cursor cur = context.getContentResolver().query(uri, null, null, null, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                FileInfoForSend fileInfo = new FileInfoForSend();
                fileInfo.filePath = cur.getString(1);;
                fileInfo.fileName = cur.getString(3);
                // Rows with an empty path, or whose file no longer exists on disk, are skipped.
                if(StringUtil.isEmpty(fileInfo.filePath)) continue;
                File file = new File(fileInfo.filePath);
                if (!file.exists()) continue;
                long size = cur.getLong(2);
                // Only images whose size column is above 10 * 1024 = 10240 bytes are kept. The
                // stored size is then read from the file itself, and each kept image gets fileType
                // 3.
                if (size > 10*1024) {
                    fileInfo.fileSize = file.length();
                    fileInfo.fileType = 3;
                    // Inserting at index 0 reverses the cursor order, so the provider's last row
                    // ends up first in the list.
                    photos.add(0, fileInfo);
                }
            }
            cur.close();
        }
        return photos;
    }

}
