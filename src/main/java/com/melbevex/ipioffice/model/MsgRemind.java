/*
 * Mirrors one stored reminder-settings record as a flat set of int flags, each reached through its
 * own getter and setter. None of the setters check the value, so whatever is stored is returned
 * unchanged. Because the class note makes 0 mean enabled and int fields default to 0, a freshly
 * constructed object that was never filled from storage reports every reminder as switched on.
 */
package com.melbevex.ipioffice.model;

/**
 * 消息提醒设置（T_MSG_REMIND），0 为开启
 */
public class MsgRemind {
	/**
	 * Eighteen flags declared together: remindSound and remindTanping first, then a ...Sound and a
	 * ...Tanping flag for each of msg, email, gtasks, notice, gzlist, schedule, activity and vote.
	 * Adding a category means adding both of its flags, with their accessors and the matching
	 * storage column.
	 */
	private int remindSound, remindTanping, msgSound, emailSound, gtasksSound, noticeSound, gzlistSound, scheduleSound, activitySound, voteSound, msgTanping, emailTanping, gtasksTanping, noticeTanping, gzlistTanping, scheduleTanping, activityTanping, voteTanping;

	/**
	 * The accessors below hold no logic, so turning a flag off or back on is just a matter of
	 * which int the caller writes.
	 */
	public int getRemindSound() { return remindSound; }
	public void setRemindSound(int remindSound) { this.remindSound = remindSound; }
	public int getRemindTanping() { return remindTanping; }
	public void setRemindTanping(int remindTanping) { this.remindTanping = remindTanping; }
	public int getMsgSound() { return msgSound; }
	public void setMsgSound(int msgSound) { this.msgSound = msgSound; }
	public int getEmailSound() { return emailSound; }
	public void setEmailSound(int emailSound) { this.emailSound = emailSound; }
	public int getGtasksSound() { return gtasksSound; }
	public void setGtasksSound(int gtasksSound) { this.gtasksSound = gtasksSound; }
	public int getNoticeSound() { return noticeSound; }
	public void setNoticeSound(int noticeSound) { this.noticeSound = noticeSound; }
	public int getGzlistSound() { return gzlistSound; }
	public void setGzlistSound(int gzlistSound) { this.gzlistSound = gzlistSound; }
	public int getScheduleSound() { return scheduleSound; }
	public void setScheduleSound(int scheduleSound) { this.scheduleSound = scheduleSound; }
	public int getActivitySound() { return activitySound; }
	public void setActivitySound(int activitySound) { this.activitySound = activitySound; }
	public int getVoteSound() { return voteSound; }
	public void setVoteSound(int voteSound) { this.voteSound = voteSound; }
	public int getMsgTanping() { return msgTanping; }
	public void setMsgTanping(int msgTanping) { this.msgTanping = msgTanping; }
	public int getEmailTanping() { return emailTanping; }
	public void setEmailTanping(int emailTanping) { this.emailTanping = emailTanping; }
	public int getGtasksTanping() { return gtasksTanping; }
	public void setGtasksTanping(int gtasksTanping) { this.gtasksTanping = gtasksTanping; }
	public int getNoticeTanping() { return noticeTanping; }
	public void setNoticeTanping(int noticeTanping) { this.noticeTanping = noticeTanping; }
	public int getGzlistTanping() { return gzlistTanping; }
	public void setGzlistTanping(int gzlistTanping) { this.gzlistTanping = gzlistTanping; }
	public int getScheduleTanping() { return scheduleTanping; }
	public void setScheduleTanping(int scheduleTanping) { this.scheduleTanping = scheduleTanping; }
	public int getActivityTanping() { return activityTanping; }
	public void setActivityTanping(int activityTanping) { this.activityTanping = activityTanping; }
	public int getVoteTanping() { return voteTanping; }
	public void setVoteTanping(int voteTanping) { this.voteTanping = voteTanping; }
}
