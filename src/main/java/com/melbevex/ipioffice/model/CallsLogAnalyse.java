package com.melbevex.ipioffice.model;

/**
 * 通话记录统计
 */
public class CallsLogAnalyse
{
	public String	date		= "";
	// 联通
	public int		cu_in		= 0;	// 呼入
	public long		cu_in_time	= 0;	// 呼入时长
	public int		cu_out		= 0;	// 呼出
	public long		cu_out_time	= 0;	// 呼出时长

	// 电信
	public int		ct_in		= 0;	// 呼入
	public long		ct_in_time	= 0;	// 呼入时长
	public int		ct_out		= 0;	// 呼出
	public long		ct_out_time	= 0;	// 呼出时长

	// 移动
	public int		cm_in		= 0;	// 呼入
	public long		cm_in_time	= 0;	// 呼入时长
	public int		cm_out		= 0;	// 呼出
	public long		cm_out_time	= 0;	// 呼出时长

	// 其他
	public int		o_in		= 0;	// 呼入
	public long		o_in_time	= 0;	// 呼入时长
	public int		o_out		= 0;	// 呼出
	public long		o_out_time	= 0;	// 呼出时长

	@Override
	public String toString()
	{
		return "日期：" + date + ", 统计信息：" + "联通呼入=" + cu_in + ", 时长=" + cu_in_time + ", 联通呼出=" + cu_out
				+ ", 时长=" + cu_out_time + ", 电信呼入=" + ct_in + ", 时长=" + ct_in_time + ", 电信呼出="
				+ ct_out + ", 时长=" + ct_out_time + ", 移动呼入=" + cm_in + ", 时长=" + cm_in_time
				+ ", 移动呼出=" + cm_out + ", 时长=" + cm_out_time + ", 其他呼入=" + o_in + ", 时长="
				+ o_in_time + ", 其他呼出=" + o_out + ", 时长=" + o_out_time
				+ "]";
	}
}
