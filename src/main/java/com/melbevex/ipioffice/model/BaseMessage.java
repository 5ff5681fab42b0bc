/*
 * Serializable base for message records, holding date, isCome, seq, status and tbId with plain
 * getters and setters. Subclasses such as Chat inherit these protected fields.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

public class BaseMessage implements Serializable
{
	/**
	 * A fixed UID keeps earlier serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long	serialVersionUID	= -5054723316478795637L;

	protected String			date;
	protected int				isCome;
	protected int				seq;
	protected int				status;
	protected int				tbId;

	public BaseMessage()
	{
	}

	public String getDate()
	{
		return date;
	}

	public int getIsCome()
	{
		return isCome;
	}

	public int getSeq()
	{
		return seq;
	}

	public int getStatus()
	{
		return status;
	}

	public int getTbId()
	{
		return tbId;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setIsCome(int isCome)
	{
		this.isCome = isCome;
	}

	public void setSeq(int seq)
	{
		this.seq = seq;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setTbId(int tbId)
	{
		this.tbId = tbId;
	}
}
