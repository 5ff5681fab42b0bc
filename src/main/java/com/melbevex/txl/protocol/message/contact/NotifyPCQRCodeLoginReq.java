/*
 * Request carrying a single QR code string. The binary hooks are empty and writeBody returns null,
 * so the string is reached through getQrCode and setQrCode.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 通知 PC 扫码登录请求
 */
public class NotifyPCQRCodeLoginReq extends MessageBody {
	private String qrCode;

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
}
