/*
 * Process-wide Android application object: onCreate prepares storage folders, SDKs, the SQLCipher
 * libraries, the DAOs, crash reporting, emoji maps, the image loader and the chat menu lists, then
 * publishes itself through the static instance. The rest of the class holds session, server and
 * cache state that other code reads and writes through accessors. deptCatch, grpContactCatch and
 * msgDataCatch refill caches from DAO queries whose Object arrays are unpacked by position. As its
 * own lifecycle listener it counts started activities. When the count drops to zero on a matching
 * device model, it runs a thread that loops a silent clip until an activity starts again.
 */
package com.melbevex.ipioffice.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.aspire.strangecallssdk.StrangeCallsManager;
import com.baidu.mapapi.SDKInitializer;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.GroupDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.PerContactDao;
import com.melbevex.ipioffice.dao.StarredContactDao;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.MsgMore;
import com.melbevex.ipioffice.model.MsgRemind;
import com.melbevex.ipioffice.model.MyFileInfo;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.model.SignInInfo;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.tool.EntInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 基类
 */
@SuppressLint("UseSparseArrays")
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks{

    /**
     * Assigned near the end of onCreate, after the DAOs, crash handler and emoji maps exist, so it
     * stays null while those steps run.
     */
    public static MainApplication instance;
    /**
     * Set first in onCreate because initSDCardFile, initImageLoader and the silence thread's
     * MediaPlayer.create all read it.
     */
    public static Context mContext;
    private short shortClientVersion; // 客户端软件版本
    private long entId;
    /**
     * Starts at -1 and keeps that value until setToken stores another.
     */
    private long token = -1;
    private String deviceId;
    private String userName; // 登录用户名
    private String SSOToken;
    private short tempStatus = 1; // 临时IM状态, 包括在线、离开、推送、免扰
    private int currStatus = 0; // 当前IM状态, 显示用, 0不在线
    private int showStatus = 0; // 切换显示IM状态, 包括在线、离开、推送、免扰、离线, 0为无(对应离开临时状态)
    private boolean clearDataFlag = false;
    private short olStatus = 0;
    public boolean msgOfflineNotification = false;
    public static String mobile = "";
    
    /**
     * Filled from element 0 of EmojiLoader.load's result in onCreate; null before that.
     */
    public static HashMap<String, Integer> emojiList;
    /**
     * Filled from element 1 of the same EmojiLoader.load result.
     */
    public static HashMap<String, String> emojiNameList;

    /**
     * Replaced as a whole by setStatusMap; getStatusMap hands out the live map, so callers may
     * change it in place.
     */
    private Map<Long, Integer> statusMap = new HashMap<Long, Integer>();

    private String phoneModel;
    private String versionName = "";
    private String apkDir;
    private String tmpDir; // 存放缩略图等缓存文件的目录
    private String databasePath; //数据库路径
    
    private NetTask callback;
    
    private String buyPhoneUrl; // 购买号码URL
    private String oaServerUrl;
    private String webServerUrl;
    private String phoneTypeAdapterUrl;
    private String specialtyUrl;
    private String shareInfo;
    private String shareInfoMore;

    private String yunFileServerUrl; // 云盘服务器地址
    private String yunFilePermission; // 云盘权限
    private String productSharePlatformUrl; // 云盘分享平台接口
    private int fileServerPort; // 文件服务器端口
    private String fileServerIp; // 文件服务器IP地址
    private PerContactDao perDao = null;
    private GroupDao groupDao = null;
    private MsgDao msgDao;
    private DeptDao deptDao;

    private String webRtcServerUri;
    private String webRtcUsername;
    private String webRtcPassword;
       
    private boolean needUpdateNewApk = false; //需要更新新版本apk
    private boolean isMustUpdate = false; // 是否强制更新	
    private boolean isUpdate = false;
    private String msgIp;
    private int msgPort;
    private short pcLoginStatus;
    private int viewLev;
    private boolean isManualOffline;
    private boolean logining = false;
    private boolean canReqAnnouncement = true;
    private boolean isQuickLoginFailed = false;
    private short quickLoginFailedCode;
    
    
    /**
     * Starts at -999 and changes only through setFavoriteId; hasFavorite is kept separately and is
     * not derived from it.
     */
    private int FavoriteId = -999;
    private boolean hasFavorite = false;
    @SuppressLint("UseSparseArrays")
	private Map<Long, GrpContact> bakContactMap = new HashMap<Long, GrpContact>();
    /**
     * Built during field initialisation, which runs when the framework constructs the application
     * on the main thread, so posts run on the main looper unless setUIHandler swaps the handler.
     */
    private Handler UIHandler = new Handler();
    private boolean hasUpdate = false;
    private boolean hasNewEmail = false;
    private Map<Long, List<MyFileInfo>> myFileMap = new HashMap<Long, List<MyFileInfo>>();
	/**
	 * Has a getter but no setter, so all callers share and mutate this one map.
	 */
	private Map<Long, Bitmap> bmpMap = new HashMap<Long, Bitmap>();
    private boolean isLockScreen = false;
    private boolean canGetEmail = false;// 具备获取邮件条件
    /**
     * Both menu lists are filled once by initList during onCreate and handed out live by their
     * getters.
     */
    private List<MsgMore> signleList = new ArrayList<MsgMore>();
    private List<MsgMore> moreList = new ArrayList<MsgMore>();
    
    
    /**
     * Kept as a string that starts at "0" and is replaced only by setSignAddrCheck.
     */
    private String signAddrCheck = "0";
    /**
     * No setter exists, so callers change sign-in data in place through getSignInInfoList.
     */
    private List<SignInInfo> signInInfoList = new ArrayList<SignInInfo>();//签到信息
    private List<String> clockList = new ArrayList<String>();
    
    // 联系人部分变量
    private List<PerContact> perContactForSearchContacts = new ArrayList<PerContact>();
    private List<GrpContact> grpUserForSearch = new ArrayList<GrpContact>();
    private List<GrpContact> grpCollaborateForSearch = new ArrayList<GrpContact>();
    private List<GrpContact> allContactForSearch = new ArrayList<GrpContact>();
    /**
     * Replaced wholesale by element 2 of queryContactCache's result in grpContactCatch.
     */
    private Map<Long, List<GrpContact>> deptContactMap = new HashMap<Long, List<GrpContact>>();
    /**
     * Null until deptCatch or setDeptMap runs; each long key maps to a list of departments.
     */
    private Map<Long, List<Department>> deptMap;
    private Map<Long, Department> allDeptMap;
    		
    private boolean isContactSync;
    private boolean isDeptSync;
	private boolean isCallBack;
    private String callNum;
    private View callView;
    private boolean callLogUpdate;
    private boolean callLogPhotoUpdate;
	
    private boolean hasSyncDialog = false;
    private Dialog syncProgressDialog; // 同步联系人/部门对话框
    
    private List<EntInfo> tempEntInfo;
    /**
     * Starts true and changes only through setInBackground; the activity counting in
     * onActivityStarted and onActivityStopped does not touch it.
     */
    private boolean isInBackground = true;
    private boolean isRecentBackground = true;
    
    private MediaPlayer player; //音频播放器
    /**
     * Volatile because the lifecycle callbacks write it while the silence thread polls it outside
     * the lock.
     */
    private volatile boolean isExit;
    /**
     * The loop thread started last. An older loop thread ends once it is no longer this one.
     */
    private volatile Thread silenceThread;
    /**
     * Guards each create, start, pause, stop and release of player, so the lifecycle callbacks and
     * the silence thread never act on it at the same time.
     */
    private final Object playerLock = new Object();
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; both run on the main thread,
     * and the silence thread never reads it.
     */
    private int countActivity = 0;
    
    private int msgSessionId;
    private Activity msgAct;
    private int chatUid;
    private List<Integer> noticeSeq = new ArrayList<Integer>();
    private List<Long> noticeIdList = new ArrayList<Long>();
    private Map<String, Integer> msgModeMap = new HashMap<String, Integer>();
    private Map<String, Chat> isOpenTimerMap = new HashMap<String, Chat>();
    private Map<String, Long> msgMap = new HashMap<String, Long>();
    private ImageView changeStatus_group;
    
    private boolean isVideoActivity = false;
    private int type_activity;
  
    private MsgRemind msgRemind;
    
    private List<Integer> userIdList = new ArrayList<Integer>();
    public static long contactId;
    private long lastTime;
    private long lastSignInTime;	//最后一次签到时间
    private int entType;
    private int notifyUid;
    
    private int managerKey;
    
    private int newMsgNum = 0;
    //sqlite操作类
    private StarredContactDao starredContactDao;
    
    private List<Integer> idsList = new ArrayList<Integer>();
    
    /**
     * Returns the DAO built in onCreate, or null before then; grpContactCatch and both avatar
     * lookups go through here.
     */
    public ContactDao getGrpContactDao() {
		return grpContactDao;
	}

	public void setGrpContactDao(ContactDao grpContactDao) {
		this.grpContactDao = grpContactDao;
	}

	/**
	 * Declared after its accessors; onCreate replaces the null with a ContactDao.
	 */
	private ContactDao grpContactDao = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // These two static logging flags are set before any other step, so everything after them
        // runs with them already in place.
        LogUtil.level = Log.VERBOSE; // 设置Log等级为详细
        LogUtil.debug = true; // 开启调试日志
        // Needs mContext from the line above; besides creating folders it records apkDir and
        // tmpDir.
        initSDCardFile();
        StrangeCallsManager.init(getApplicationContext());
        SDKInitializer.initialize(this);
        // Loads the SQLCipher native libraries before any DAO is constructed, since SQLCipher
        // needs them loaded before a database is opened.
        SQLiteDatabase.loadLibs(getApplicationContext());
        // Each DAO receives the application context, and all six are built before the crash
        // handler, emoji and image loader setup.
        perDao = new PerContactDao(getApplicationContext());
        groupDao = new GroupDao(getApplicationContext());
        grpContactDao = new ContactDao(getApplicationContext());
        msgDao = new MsgDao(getApplicationContext());
        deptDao = new DeptDao(getApplicationContext());
        starredContactDao = new StarredContactDao(getApplicationContext());
        // 删除旧版本使用过的addressbook.db数据库文件
        File db = getApplicationContext().getDatabasePath("addressbook.db");
		// Deletes a leftover database file if present; the result of delete is ignored, and the
		// check simply runs again on the next start.
		if (db.exists()) {
			db.delete();
		}
        final CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());      
        crashHandler.reportPending(this);
        // load returns an Object array whose first two elements are the emoji maps; the casts
        // below rely on that order, and because generics are erased only the HashMap type is
        // checked at runtime, so wrong key or value types would surface later when the maps are
        // used.
        Object[] list = EmojiLoader.load(this);
        emojiList = (HashMap<String, Integer>) list[0];
        emojiNameList = (HashMap<String, String>) list[1];
        instance = this;
        // Configures the global ImageLoader singleton once, with a disk cache in a picCache folder
        // under the main directory that initSDCardFile created.
        initImageLoader();
        // Reads the version name with this application as context and hands it to AppHelper.
        AppHelper.setClientVersion(AppHelper.readVersionName(this, this), this);
        initList();
        // Registered last, so activity counting begins only after all setup above has finished.
        registerActivityLifecycleCallbacks(this);
    }
	
	/**
	 * Builds the chat attachment menus: signleList gets all eight entries (ids 1 to 8) and
	 * moreList gets six, leaving out ids 6 and 7. Entries present in both lists are the same
	 * MsgMore objects, so changing one through either getter changes it in both. A second call
	 * would append duplicates, so it runs once from onCreate.
	 */
	private void initList() {
		MsgMore msgMoreTemp = new MsgMore(R.drawable.chat_picture_selector, "图片", 1);
		signleList.add(msgMoreTemp);
		moreList.add(msgMoreTemp);
		msgMoreTemp = new MsgMore(R.drawable.chat_camera_selector, "拍照",
				2);
		signleList.add(msgMoreTemp);
		moreList.add(msgMoreTemp);
		msgMoreTemp = new MsgMore(R.drawable.location_selector, "位置",
				3);
		signleList.add(msgMoreTemp);
		moreList.add(msgMoreTemp);
		msgMoreTemp = new MsgMore(R.drawable.selector_send_file, "文件", 4);
		signleList.add(msgMoreTemp);
		moreList.add(msgMoreTemp);
		msgMoreTemp = new MsgMore(R.drawable.selector_send_video, "小视频", 5);
		signleList.add(msgMoreTemp);
		moreList.add(msgMoreTemp);
		// The voice chat entry and the video chat entry after it go into signleList only.
		msgMoreTemp = new MsgMore(R.drawable.selector_audio_call, "语音聊天", 6);
		signleList.add(msgMoreTemp);
		msgMoreTemp = new MsgMore(R.drawable.selector_video_call, "视频聊天", 7);
		signleList.add(msgMoreTemp);
		// The last entry goes back into both lists.
		msgMoreTemp = new MsgMore(R.drawable.selector_audio_to_text, "语音输入", 8);
		signleList.add(msgMoreTemp);
		moreList.add(msgMoreTemp);
	}
    
    /**
     * Creates the main, avatar, picture and audio folders; the upgrade package path is only
     * recorded here, not created.
     */
    private void initSDCardFile() {
        FileTypeUtil.createDir(StorageUtil.getMainDir(mContext)); // 主目录
        FileTypeUtil.createDir(StorageUtil.getAvatarDir(mContext)); // 头像
        FileTypeUtil.createDir(StorageUtil.getPicDir(mContext)); // 图片
        FileTypeUtil.createDir(StorageUtil.getAudioDir(mContext)); // 音频
        apkDir = StorageUtil.getFileDir(mContext); // 升级安装包
        // Temporary images share the picture folder rather than using a separate one.
        tmpDir = StorageUtil.getPicDir(mContext); // 头像裁剪等临时图片
    }
    
	/**
	 * Refreshes both department caches from a single DAO query: element 0 becomes deptMap and
	 * element 1 becomes allDeptMap. Both fields are replaced, not merged, so entries missing from
	 * the new query disappear.
	 */
	public void deptCatch() {
		Object[] list = deptDao.queryDeptMaps();
		setDeptMap((Map<Long, List<Department>>) list[0]);
		setAllDeptMap((Map<Long, Department>) list[1]);
		
	}
	
	/**
	 * Replaces msgMap with the map queryMsgMap builds for the given sequence numbers and target;
	 * earlier entries are discarded rather than merged.
	 */
	public void msgDataCatch(List<Integer> seqs, long target) {
		setMsgMap(getMsgDao().queryMsgMap(seqs, target));
	}

    /**
     * Reloads the contact caches from queryContactCache. A null result keeps the previous lists
     * and maps. Otherwise elements 0 to 4 become grpUserForSearch, grpCollaborateForSearch,
     * deptContactMap, allContactForSearch and userIdList in that fixed order, so the DAO and this
     * method must agree on positions.
     */
    public void grpContactCatch() {
    	Object[] objects = getGrpContactDao().queryContactCache();
		if (objects != null) {
			setGrpUserForSearch((List<GrpContact>)objects[0]);
			setGrpCollaborateForSearch((List<GrpContact>)objects[1]);
			setDeptContactMap((Map<Long, List<GrpContact>>)objects[2]);
			setAllContactForSearch((List<GrpContact>)objects[3]);
			setUserIdList((List<Integer>) objects[4]);
		}
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public PerContactDao getPerDao() {
        return perDao;
    }

    public void setPerDao(PerContactDao perDao) {
        this.perDao = perDao;
    }
    
    public int getEntType() {
		return entType;
	}

	public void setEntType(int entType) {
		this.entType = entType;
	}

   
    public Map<Long, Department> getAllDeptMap() {
		return allDeptMap;
	}

	public void setAllDeptMap(Map<Long, Department> allDeptMap) {
		this.allDeptMap = allDeptMap;
	}
	
	public List<GrpContact> getGrpUserForSearch() {
		return grpUserForSearch;
	}

	public void setGrpUserForSearch(List<GrpContact> grpUserForSearch) {
		this.grpUserForSearch = grpUserForSearch;
	}
	
	public List<GrpContact> getGrpCollaborateForSearch() {
		return grpCollaborateForSearch;
	}

	public void setGrpCollaborateForSearch(List<GrpContact> grpCollaborateForSearch) {
		this.grpCollaborateForSearch = grpCollaborateForSearch;
	}

	public List<GrpContact> getAllContactForSearch() {
		return allContactForSearch;
	}

	public void setAllContactForSearch(List<GrpContact> allContactForSearch) {
		this.allContactForSearch = allContactForSearch;
	}
	
    public String getDatabasePath() {
		return databasePath;
	}

	public void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}

	public Map<Long, List<Department>> getDeptMap() {
		return deptMap;
	}

	public void setDeptMap(Map<Long, List<Department>> deptMap) {
		this.deptMap = deptMap;
	}

	public List<PerContact> getPerContactForSearchContacts() {
		return perContactForSearchContacts;
	}

	public void setPerContactForSearchContacts(
			List<PerContact> perContactForSearchContacts) {
		this.perContactForSearchContacts = perContactForSearchContacts;
	}

	public int getShowStatus() {
		return showStatus;
	}

	public void setShowStatus(int showStatus) {
		this.showStatus = showStatus;
	}
	
	public List<Integer> getNoticeSeq() {
		return noticeSeq;
	}

	public void setNoticeSeq(List<Integer> noticeSeq) {
		this.noticeSeq = noticeSeq;
	}

	public int getNewMsgNum() {
		return newMsgNum;
	}

	public void setNewMsgNum(int newMsgNum) {
		this.newMsgNum = newMsgNum;
	}

	public StarredContactDao getStarredContactDao() {
		return starredContactDao;
	}

	public void setStarredContactDao(StarredContactDao starredContactDao) {
		this.starredContactDao = starredContactDao;
	}

	public List<Integer> getIdsList() {
		return idsList;
	}

	public void setIdsList(List<Integer> idsList) {
		this.idsList = idsList;
	}

	public int getMsgSessionId() {
		return msgSessionId;
	}

	public void setMsgSessionId(int msgSessionId) {
		this.msgSessionId = msgSessionId;
	}

	public Activity getMsgAct() {
		return msgAct;
	}

	public void setMsgAct(Activity msgAct) {
		this.msgAct = msgAct;
	}

	public boolean isVideoActivity() {
		return isVideoActivity;
	}

	public void setVideoActivity(boolean isVideoActivity) {
		this.isVideoActivity = isVideoActivity;
	}

	public int getType_activity() {
		return type_activity;
	}

	public void setType_activity(int type_activity) {
		this.type_activity = type_activity;
	}

	public int getChatUid() {
		return chatUid;
	}

	public void setChatUid(int chatUid) {
		this.chatUid = chatUid;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public Map<Long, List<GrpContact>> getDeptContactMap() {
		return deptContactMap;
	}

	public void setDeptContactMap(Map<Long, List<GrpContact>> deptContactMap) {
		this.deptContactMap = deptContactMap;
	}

	public int getNotifyUid() {
		return notifyUid;
	}

	public void setNotifyUid(int notifyUid) {
		this.notifyUid = notifyUid;
	}

	public long getLastSignInTime() {
		return lastSignInTime;
	}

	public void setLastSignInTime(long lastSignInTime) {
		this.lastSignInTime = lastSignInTime;
	}

	public MsgRemind getMsgRemind() {
		return msgRemind;
	}

	public void setMsgRemind(MsgRemind msgRemind) {
		this.msgRemind = msgRemind;
	}

	public List<Integer> getUserIdList() {
		return userIdList;
	}

	public void setUserIdList(List<Integer> userIdList) {
		this.userIdList = userIdList;
	}

	public boolean isContactSync() {
		return isContactSync;
	}

	public void setContactSync(boolean isContactSync) {
		this.isContactSync = isContactSync;
	}
	
	public boolean isDeptSync() {
		return isDeptSync;
	}

	public void setDeptSync(boolean isDeptSync) {
		this.isDeptSync = isDeptSync;
	}

	 //进入应用后初始化器
	public void initImageLoader() {
		//创建配置ImageLoader(所有的选项都是可选的,只使用那些你真的想定制),这个可以设定在APPLACATION里面,设置为全局的配置参数
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(2)
                .threadPriority(5)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache(new File(StorageUtil.getMainDir(mContext)+"picCache"), 30*24*60*60)) // 缓存持续30天	 
                .imageDownloader(new BaseImageDownloader(getApplicationContext())) //设置图片下载器
                .build();
        //完成配置
        ImageLoader.getInstance().init(config);
	}

	public boolean isMustUpdate() {
		return isMustUpdate;
	}

	public void setMustUpdate(boolean isMustUpdate) {
		this.isMustUpdate = isMustUpdate;
	}

	public String getFileServerIp() {
		return fileServerIp;
	}

	public void setFileServerIp(String fileServerIp) {
		this.fileServerIp = fileServerIp;
	}

	public int getFileServerPort() {
		return fileServerPort;
	}

	public void setFileServerPort(int fileServerPort) {
		this.fileServerPort = fileServerPort;
	}

    public boolean isInBackground() {
        return isInBackground;
    }

	public void setInBackground(boolean isInBackground) {
        this.isInBackground = isInBackground;
    }

    public void setRecentBackground(boolean isRecentBackground) {
        this.isRecentBackground = isRecentBackground;
    }

    public boolean isRecentBackground() {
        return isRecentBackground;
    }

	public String getSignAddrCheck() {
		return signAddrCheck;
	}

	public void setSignAddrCheck(String signAddrCheck) {
		this.signAddrCheck = signAddrCheck;
	}

	public List<SignInInfo> getSignInInfoList() {
		return signInInfoList;
	}

	public List<String> getClockList() {
		return clockList;
	}

	public List<MsgMore> getSignleList() {
		return signleList;
	}

	public List<MsgMore> getMoreList() {
		return moreList;
	}

	public int getViewLev() {
		return viewLev;
	}

	public void setViewLev(int viewLev) {
		this.viewLev = viewLev;
	}

	public short getPcLoginStatus() {
		return pcLoginStatus;
	}

	public void setPcLoginStatus(short pcLoginStatus) {
		this.pcLoginStatus = pcLoginStatus;
	}

	public String getMsgIp() {
		return msgIp;
	}

	public void setMsgIp(String msgIp) {
		this.msgIp = msgIp;
	}

	public int getMsgPort() {
		return msgPort;
	}

	public void setMsgPort(int msgPort) {
		this.msgPort = msgPort;
	}

	public boolean isCanReqAnnouncement() {
		return canReqAnnouncement;
	}

	public void setCanReqAnnouncement(boolean canReqAnnouncement) {
		this.canReqAnnouncement = canReqAnnouncement;
	}

	/**
	 * Live list with no setter; callers change it in place.
	 */
	public List<Long> getNoticeIdList() {
		return noticeIdList;
	}

	public boolean isHasSyncDialog() {
		return hasSyncDialog;
	}

	public void setHasSyncDialog(boolean hasSyncDialog) {
		this.hasSyncDialog = hasSyncDialog;
	}

	public Dialog getSyncProgressDialog() {
		return syncProgressDialog;
	}

	public void setSyncProgressDialog(Dialog syncProgressDialog) {
		this.syncProgressDialog = syncProgressDialog;
	}

	public boolean isLogining() {
		return logining;
	}

	public void setLogining(boolean logining) {
		this.logining = logining;
	}
	public long getEntId() {
		return entId;
	}

	public void setEntId(long entId) {
		this.entId = entId;
	}

	public short getOlStatus() {
		return olStatus;
	}

	public void setOlStatus(short olStatus) {
		this.olStatus = olStatus;
	}
	
	public long getToken() {
		return token;
	}
	
	public void setToken(long token) {
		this.token = token;
	}

	public short getQuickLoginFailedCode() {
		return quickLoginFailedCode;
	}

	public void setQuickLoginFailedCode(short quickLoginFailedCode) {
		this.quickLoginFailedCode = quickLoginFailedCode;
	}

	public MsgDao getMsgDao() {
		return msgDao;
	}

	public void setMsgDao(MsgDao msgDao) {
		this.msgDao = msgDao;
	}

	public int getManagerKey() {
		return managerKey;
	}

	public void setManagerKey(int managerKey) {
		this.managerKey = managerKey;
	}

	public List<EntInfo> getTempEntInfo() {
		return tempEntInfo;
	}

	public void setTempEntInfo(List<EntInfo> tempEntInfo) {
		this.tempEntInfo = tempEntInfo;
	}
	
	/**
	 * Live map with no setter; callers add and remove entries directly.
	 */
	public Map<String, Integer> getMsgModeMap() {
		return msgModeMap;
	}

	public boolean isManualOffline() {
		return isManualOffline;
	}

	public void setManualOffline(boolean isManualOffline) {
		this.isManualOffline = isManualOffline;
	}
	
	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public int getFavoriteId() {
		return FavoriteId;
	}

	public void setFavoriteId(int favoriteId) {
		FavoriteId = favoriteId;
	}

	public boolean isHasFavorite() {
		return hasFavorite;
	}

	public void setHasFavorite(boolean hasFavorite) {
		this.hasFavorite = hasFavorite;
	}

	public Map<Long, GrpContact> getBakContactMap() {
		return bakContactMap;
	}

	public void setBakContactMap(Map<Long, GrpContact> bakContactMap) {
		this.bakContactMap = bakContactMap;
	}

	public Map<String, Chat> getIsOpenTimerMap() {
		return isOpenTimerMap;
	}
	
	/**
	 * Looks up a contact photo by id. AvatarCache is checked first under the key
	 * String.valueOf(id), so id 42 uses key "42". On a miss the photo is read through the contact
	 * DAO and cached only when non-null, so a contact without a photo is queried again on every
	 * call.
	 */
	public Bitmap getBitmapFromMemCache(long id) {
    	Bitmap bmap = AvatarCache.getInstance().get(String.valueOf(id));
    	if (bmap == null) {
    		bmap = getGrpContactDao().queryPhoto(id);
    		if (bmap != null)
    			AvatarCache.getInstance().put(String.valueOf(id), bmap);
    	}
    	return bmap;
    }
	
	/**
	 * Resolves a phone number to a contact id and reuses the id lookup; queryContactId's -1 means
	 * no match and yields null without touching the cache.
	 */
	public Bitmap getBitmapFromMemCache(String userPhone) {
		long id = getGrpContactDao().queryContactId(userPhone);
		if (id != -1) {
			return getBitmapFromMemCache(id);
		}
    	return null;
    }
	
	public View getCallView() {
		return callView;
	}

	public void setCallView(View callView) {
		this.callView = callView;
	}
	
	public boolean isCallLogUpdate() {
		return callLogUpdate;
	}

	public void setCallLogUpdate(boolean callLogUpdate) {
		this.callLogUpdate = callLogUpdate;
	}

	public boolean isCallLogPhotoUpdate() {
		return callLogPhotoUpdate;
	}

	public void setCallLogPhotoUpdate(boolean callLogPhotoUpdate) {
		this.callLogPhotoUpdate = callLogPhotoUpdate;
	}

	public String getCallNum() {
		return callNum;
	}

	public void setCallNum(String callNum) {
		this.callNum = callNum;
	}

	public boolean isCallBack() {
		return isCallBack;
	}

	public void setCallBack(boolean isCallBack) {
		this.isCallBack = isCallBack;
	}

	public NetTask getCallback() {
		return callback;
	}

	public void setCallback(NetTask callback) {
		this.callback = callback;
	}

	public String getBuyPhoneUrl() {
		return buyPhoneUrl;
	}

	public void setBuyPhoneUrl(String buyPhoneUrl) {
		this.buyPhoneUrl = buyPhoneUrl;
	}

	public String getWebServerUrl() {
		return webServerUrl;
	}

	public void setWebServerUrl(String webServerUrl) {
		this.webServerUrl = webServerUrl;
	}

	public String getOaServerUrl() {
		return oaServerUrl;
	}

	public void setOaServerUrl(String oaServerUrl) {
		this.oaServerUrl = oaServerUrl;
	}

	public String getPhoneTypeAdapterUrl() {
		return phoneTypeAdapterUrl;
	}

	public void setPhoneTypeAdapterUrl(String phoneTypeAdapterUrl) {
		this.phoneTypeAdapterUrl = phoneTypeAdapterUrl;
	}

	public String getSpecialtyUrl() {
		return specialtyUrl;
	}

	public void setSpecialtyUrl(String specialtyUrl) {
		this.specialtyUrl = specialtyUrl;
	}

	public String getShareInfo() {
		return shareInfo;
	}

	public void setShareInfo(String shareInfo) {
		this.shareInfo = shareInfo;
	}

	public String getShareInfoMore() {
		return shareInfoMore;
	}

	public void setShareInfoMore(String shareInfoMore) {
		this.shareInfoMore = shareInfoMore;
	}

	public String getYunFileServerUrl() {
		return yunFileServerUrl;
	}

	public void setYunFileServerUrl(String yunFileServerUrl) {
		this.yunFileServerUrl = yunFileServerUrl;
	}

	public String getYunFilePermission() {
		return yunFilePermission;
	}

	public void setYunFilePermission(String yunFilePermission) {
		this.yunFilePermission = yunFilePermission;
	}

	public String getProductSharePlatformUrl() {
		return productSharePlatformUrl;
	}

	public void setProductSharePlatformUrl(String productSharePlatformUrl) {
		this.productSharePlatformUrl = productSharePlatformUrl;
	}

	public String getWebRtcServerUri() {
		return webRtcServerUri;
	}

	public void setWebRtcServerUri(String webRtcServerUri) {
		this.webRtcServerUri = webRtcServerUri;
	}

	public String getWebRtcUsername() {
		return webRtcUsername;
	}

	public void setWebRtcUsername(String webRtcUsername) {
		this.webRtcUsername = webRtcUsername;
	}

	public String getWebRtcPassword() {
		return webRtcPassword;
	}

	public void setWebRtcPassword(String webRtcPassword) {
		this.webRtcPassword = webRtcPassword;
	}

	public Map<Long, List<MyFileInfo>> getMyFileMap() {
		return myFileMap;
	}

	public void setMyFileMap(Map<Long, List<MyFileInfo>> myFileMap) {
		this.myFileMap = myFileMap;
	}

	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public short getShortClientVersion() {
		return shortClientVersion;
	}

	public void setShortClientVersion(short shortClientVersion) {
		this.shortClientVersion = shortClientVersion;
	}

	public Handler getUIHandler() {
		return UIHandler;
	}

	/**
	 * Replaces the shared handler; code that already fetched the old one keeps posting to it.
	 */
	public void setUIHandler(Handler uIHandler) {
		UIHandler = uIHandler;
	}

	public boolean isHasNewEmail() {
		return hasNewEmail;
	}

	public void setHasNewEmail(boolean hasNewEmail) {
		this.hasNewEmail = hasNewEmail;
	}
	
	public Map<Long, Bitmap> getBmpMap() {
		return bmpMap;
	}

	public boolean isLockScreen() {
		return isLockScreen;
	}

	public void setLockScreen(boolean isLockScreen) {
		this.isLockScreen = isLockScreen;
	}

	public boolean isCanGetEmail() {
		return canGetEmail;
	}

	public void setCanGetEmail(boolean canGetEmail) {
		this.canGetEmail = canGetEmail;
	}

	public int getCurrStatus() {
		return currStatus;
	}

	public void setCurrStatus(int currStatus) {
		this.currStatus = currStatus;
	}

	public short getTempStatus() {
		return tempStatus;
	}

	public void setTempStatus(short tempStatus) {
		this.tempStatus = tempStatus;
	}

	public Map<Long, Integer> getStatusMap() {
		return statusMap;
	}

	public void setStatusMap(Map<Long, Integer> statusMap) {
		this.statusMap = statusMap;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSSOToken() {
		return SSOToken;
	}

	public void setSSOToken(String ssoToken) {
		SSOToken = ssoToken;
	}

	public Map<String, Long> getMsgMap() {
		return msgMap;
	}

	public void setMsgMap(Map<String, Long> msgMap) {
		this.msgMap = msgMap;
	}

	public boolean isQuickLoginFailed() {
		return isQuickLoginFailed;
	}

	public void setQuickLoginFailed(boolean isQuickLoginFailed) {
		this.isQuickLoginFailed = isQuickLoginFailed;
	}

	public boolean isNeedUpdateNewApk() {
		return needUpdateNewApk;
	}

	public void setNeedUpdateNewApk(boolean needUpdateNewApk) {
		this.needUpdateNewApk = needUpdateNewApk;
	}

	/**
	 * Same path as the picture folder unless setTmpDir changes it.
	 */
	public String getTmpDir() {
		return tmpDir;
	}

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	/**
	 * Path from StorageUtil.getFileDir; initSDCardFile records it but does not create the folder.
	 */
	public String getApkDir() {
		return apkDir;
	}

	public void setApkDir(String apkDir) {
		this.apkDir = apkDir;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public boolean isClearDataFlag() {
		return clearDataFlag;
	}

	public void setClearDataFlag(boolean clearDataFlag) {
		this.clearDataFlag = clearDataFlag;
	}
	
	/**
	 * Returns the id stored by setDeviceId; null until that setter runs.
	 */
	public String getAppDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public ImageView getChangeStatus_group() {
		return changeStatus_group;
	}

	public void setChangeStatus_group(ImageView changeStatus_group) {
		this.changeStatus_group = changeStatus_group;
	}

	/**
	 * Only the started and stopped callbacks do work; this and the other empty overrides exist to
	 * satisfy ActivityLifecycleCallbacks.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Runs whenever an activity becomes visible, including when the app returns from the
		// background.
		countActivity++;
		// Setting isExit ends a running silence loop at its next check, which may come up to one
		// sleep later; the thread itself is not interrupted.
		isExit = true;
		// Stops, releases and nulls the player under the lock, so the loop's null checks skip
		// start and pause, and the next trip to the background creates a fresh player.
		synchronized (playerLock) {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
		}
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// During a switch inside the app the new activity starts before the old one stops: going
		// from A to B takes the count from 1 to 2 and back to 1, so the zero check below fails.
		// Only the last stop, from 1 to 0, starts a thread.
		countActivity--;
		// The loop runs only when phoneModel is empty or contains the current Build.MODEL as a
		// substring; for example phoneModel "A1,B2" matches models "A1" and "B2", and also any
		// substring such as "1".
		if (StringUtil.isEmpty(phoneModel) || phoneModel.contains(android.os.Build.MODEL)) {
			// Clearing isExit before the thread starts lets its while loop run. Only
			// onActivityStarted setting it back to true, or a newer loop thread, ends the loop.
			isExit = false;
			// Using <= rather than == also covers a count that has gone below zero.
			if (countActivity <= 0) {
				// 进入后台后循环播放静音片段
				silenceThread = new Thread() {
					public void run() {
						try {
							// Creates the player once per trip to the background, reusing any
							// player already present. If MediaPlayer.create returns null,
							// setLooping throws, and the catch below logs it and ends the thread.
							synchronized (playerLock) {
								if (player == null) {
									player = MediaPlayer.create(mContext, R.raw.silence_piece);
									player.setLooping(true);
								}
							}
							// Each pass plays the looping clip for about one second, pauses it,
							// then waits about three seconds, so playback repeats roughly every
							// four seconds while the app stays in the background.
							while (!isExit && silenceThread == this) {
								synchronized (playerLock) {
									// isExit and ownership are checked again under the lock
									// because onActivityStarted may have released the player, or a
									// newer thread may have taken over, since the loop test.
									if (player != null && !isExit && silenceThread == this)
										player.start();
								}
								// An interrupt only cuts the wait short; the loop condition still
								// decides whether to continue.
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								synchronized (playerLock) {
									// Once onActivityStarted has run, player is null and this
									// pause is skipped; the ownership test keeps an older thread
									// off a newer thread's player.
									if (player != null && silenceThread == this)
										player.pause();
								}
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}
						} catch (Throwable e) {
							// Any Throwable ends the thread here and is passed to saveCrashLog
							// instead of reaching the default handler.
							CrashHandler.getInstance().saveCrashLog(e);
						}
					}
				};
				// The field is assigned before start, so the new thread sees itself as current;
				// any older loop thread now fails its identity check and ends after its current
				// sleep.
				silenceThread.start();
			}
		}
		
	}
}
