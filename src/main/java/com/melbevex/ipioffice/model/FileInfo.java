/*
 * Serializable name and path of a file, held in public fields.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * 文件云文件（T_FILE_INFO）
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String fileName;
	public String filePath;
}
