/*
 * Carries the outcome of a network request and also serves as its callback. A request class fills
 * progress, result, error code, data and parameter through the setters, then runs the object.
 * Subclasses override run to react to the outcome. Three static collections hold process-wide sync
 * flags, sync results and waiting tasks. Single calls on them are thread-safe, but iterating
 * pendingTasks needs a lock on the list.
 */
package com.melbevex.ipioffice.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络请求的回调任务兼结果载体：请求类在网络线程填好结果，再 post 到 UI 线程执行 run()。
 * 每个含义一个取值方法：
 * getProgress 进度（应答已到为 100）；getResult 结果（1 成功，0 失败）；
 * getErrorCode 错误码即应答状态（如 101 密码错、185 验证码错，超时为 100）；
 * getData 数据对象（LoginRsp、企业列表、头像 byte[]、升级信息等）；getParam 参数（头像所属联系人 id）；
 * isSuccess 同步类请求是否已把数据存好。
 * 不能声明 setResult(int)、getString、finish、startActivity、sendBroadcast、getSharedPreferences：
 * Activity 里的匿名子类调用的是 Activity 的这些方法。
 */
public class NetTask implements Runnable {
	/** 登录应答列出的待同步项（SYNC_ENT_CONTACT_KEY、SYNC_ENT_DEPTS_KEY） */
	public static Map<String, Boolean> syncFlags = new ConcurrentHashMap<String, Boolean>();
	/** 各同步项最近一次的结果 */
	public static Map<String, Boolean> syncStatus = new ConcurrentHashMap<String, Boolean>();
	/** 等待中的任务，换账号登录时清空 */
	public static List<NetTask> pendingTasks = Collections.synchronizedList(new ArrayList<NetTask>());

	private int progress;
	/**
	 * Until a setter runs, result reads 0, which is the failure value. errorCode reads 0, data and
	 * param read null, and success reads false.
	 */
	private int result;
	private int errorCode;
	private Object data;
	private Object param;
	private boolean success;
	private String taskName;

	/**
	 * The empty default lets a request run a task that has no reaction; subclasses override it.
	 */
	@Override
	public void run() {
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getResult() {
		return result;
	}

	/**
	 * Named setState, unlike the field, so that anonymous subclasses inside an Activity still
	 * reach the Activity's own setResult(int).
	 */
	public void setState(int result) {
		this.result = result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getParam() {
		return param;
	}

	public void setParam(Object param) {
		this.param = param;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
}
