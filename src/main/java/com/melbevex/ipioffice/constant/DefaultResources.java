/*
 * Holds fixed lookup tables and shared constants as public static fields, with no methods.
 * statusIcons and statusTexts are read in parallel, so index 0 pairs the online icon with its text
 * and index 1 the busy pair. The picture arrays are chosen by position, so a caller must stay
 * below each length: 9 avatars, 3 dynamic defaults, 3 group defaults, 5 personal-group defaults
 * and 6 name backgrounds per size. The four nameBg arrays list their entries in the same numbered
 * order, so one index picks the same-numbered background at 18, 45, 60 or 66 dp.
 */
package com.melbevex.ipioffice.constant;

import com.melbevex.ipioffice.R;

public class DefaultResources {
    /** 状态图标 */
    public static final int[] statusIcons = { R.drawable.status_online, R.drawable.status_busy };

    /** 状态文本 */
    public static final String[] statusTexts = { "在线", "忙碌" };

    /** 默认头像 */
    public static final int[] defaultAvatars = { R.drawable.default_01, R.drawable.default_02,
            R.drawable.default_03, R.drawable.default_04, R.drawable.default_05,
            R.drawable.default_06, R.drawable.default_07, R.drawable.default_08,
            R.drawable.default_09, };

    /** 默认动态 */
    public static final int[] dynamicDefaults = { R.drawable.img_gzlist_dynamic_default1,
            R.drawable.img_gzlist_dynamic_default2, R.drawable.img_gzlist_dynamic_default3, };

    /** 默认群组头像 */
    public static final int[] groupDefaults = { R.drawable.group_default01,
            R.drawable.group_default02, R.drawable.group_default03, };

    /** 默认个人群组头像 */
    public static final int[] personGroupDefaults = { R.drawable.person_group_default01,
            R.drawable.person_group_default02, R.drawable.person_group_default03,
            R.drawable.person_group_default04, R.drawable.person_group_default05, };

    /** 默认18dp姓名背景图 */
    public static final int[] nameBg18dp = { R.drawable.shape_name_bg_18dp_01,
            R.drawable.shape_name_bg_18dp_02, R.drawable.shape_name_bg_18dp_03,
            R.drawable.shape_name_bg_18dp_04, R.drawable.shape_name_bg_18dp_05,
            R.drawable.shape_name_bg_18dp_06, };

    /** 默认45dp姓名背景图 */
    public static final int[] nameBg45dp = { R.drawable.shape_name_bg_45dp_01,
            R.drawable.shape_name_bg_45dp_02, R.drawable.shape_name_bg_45dp_03,
            R.drawable.shape_name_bg_45dp_04, R.drawable.shape_name_bg_45dp_05,
            R.drawable.shape_name_bg_45dp_06, };

    /** 默认60dp姓名背景图 */
    public static final int[] nameBg60dp = { R.drawable.shape_name_bg_60dp_01,
            R.drawable.shape_name_bg_60dp_02, R.drawable.shape_name_bg_60dp_03,
            R.drawable.shape_name_bg_60dp_04, R.drawable.shape_name_bg_60dp_05,
            R.drawable.shape_name_bg_60dp_06, };

    /** 默认66dp姓名背景图 */
    public static final int[] nameBg66dp = { R.drawable.shape_name_bg_66dp_01,
            R.drawable.shape_name_bg_66dp_02, R.drawable.shape_name_bg_66dp_03,
            R.drawable.shape_name_bg_66dp_04, R.drawable.shape_name_bg_66dp_05,
            R.drawable.shape_name_bg_66dp_06, };

    /**
     * Every extension is lower case with its leading dot, so a case-sensitive endsWith check on
     * 'photo.JPG' matches none of them. No extension appears in two lists, so a suffix places a
     * file in at most one category.
     */
    public static final class FileExtensions {
        /** 图片扩展名 */
        public static final String imageExtensions[] = { ".png", ".gif", ".pcx", ".tiff", ".jpg",
                ".jpeg", ".bmp", ".tga", ".exif", ".fpx", ".svg", ".psd", ".cdr", ".pcd", ".dxf",
                ".ufo", ".eps", ".ai", ".hdri", ".raw", };

        /** 音频扩展名 */
        public static final String audioExtensions[] = { ".mp3", ".wav", ".ape", ".ogg", ".midi",
                ".wma", ".aac", ".m4p", ".m4a", ".amr", };

        /** 文档扩展名 */
        public static final String documentExtensions[] = { ".doc", ".docx", ".txt", ".xls",
                ".xlsx", ".ppt", };

        /** 视频扩展名 */
        public static final String videoExtensions[] = { ".mp4", ".rm", ".navi", ".mpg", ".avi",
                ".mpeg", ".3gp", ".mov", ".flv", ".wmv", ".mkv", ".asf", ".rmvb", };

        /** 压缩文件扩展名 */
        public static final String archiveExtensions[] = { ".jar", ".zip", ".rar", ".gz", };
    }
    
    /**
     * The kind values run from 0 to 2. These ints are public static but not final, so an
     * assignment anywhere changes the value for every reader.
     */
    public static int kindNone = 0;
    public static int kindFirst = 1;
    public static int kindSecond = 2;
    
    /**
     * The role values increase from member (1) through admin (2) to owner (3), so a numeric
     * comparison ranks them in that order.
     */
    public static int roleMember = 1;
    public static int roleAdmin = 2;
    public static int roleOwner = 3;
    
    /**
     * The level values 4 and 5 do not overlap the role values 1 to 3.
     */
    public static int levelLow = 4;
    public static int levelHigh = 5;
    
    /**
     * chooseLimitFlag and contactList are plain strings whose value is their own snake_case text,
     * and, like the ints above, they are not final.
     */
    public static String chooseLimitFlag = "choose_limit_flag";
    
    public static String contactList = "contact_list";

    /** Intent 键：界面之间传递的已选联系人列表（ArrayList<SelectedContact>） */
    public static final String SELECTED_CONTACTS = "selected_contacts";
    /** Intent 键：选择联系人界面是否为转发 */
    public static final String CHOOSE_EXTRA_KEY = "isTranspond";
    /** Intent 键：选择联系人界面用于选择短信接收人 */
    public static final String SHARE_SMS_KEY = "isSmsChoose";
}
