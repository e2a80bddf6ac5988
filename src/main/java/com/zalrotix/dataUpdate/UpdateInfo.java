/*
 * Plain holder filled by MapInfoParser from a revision-check reply. version is a decimal such as
 * 1.5, and fileSize is the byte count that must match Content-Length.
 */
package com.zalrotix.dataUpdate;

public class UpdateInfo {
	public int errCode;
	public String errMsg;
	public String mapCode;
	public double version;
	public String url;
	public int fileSize;

}
