/*
 * Plain holder for one version record. Only the seven-argument constructor derives ver, joining
 * versionId, versionCode and versionMini with slashes. The four-argument constructor leaves pid,
 * lastUpdate, versionLab and ver at their defaults (0 or null).
 */
package com.zalrinor.appInfo;

/**
 * 版本信息
 */
public class Version {

	/** 编号 */
	private int pid;

	/** 所属主版本ID */
	private int versionId;

	/**
	 * Composite key built in the full constructor; the setters of its three parts do not refresh
	 * it, so after changing them call setVer yourself.
	 */
	private String ver;

	/** 更新标签 */
	private String versionLab;

	private String versionName;
	/** 版本号 */
	private int versionCode;
	/** 主版本最小升级号 */
	private long versionMini;
	/** 上次更新日期 */
	private long lastUpdate;

	public Version(int pid, int versionId, String versionName, int versionCode,
			String versionLab, long versionMini, long lastUpdate) {
		super();
		this.pid = pid;
		this.versionId = versionId;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.versionLab = versionLab;
		this.versionMini = versionMini;
		this.lastUpdate = lastUpdate;
		// For example, versionId 3, versionCode 12 and versionMini 10 give "3/12/10".
		this.setVer(versionId + "/" + versionCode + "/" + versionMini);
	}

	/**
	 * Leaves ver null, since setVer is not called here.
	 */
	public Version(int versionId, String versionName, int versionCode,
			long versionMini) {
		super();
		this.versionId = versionId;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.versionMini = versionMini;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getVersionId() {
		return versionId;
	}

	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionLab() {
		return versionLab;
	}

	public void setVersionLab(String versionLab) {
		this.versionLab = versionLab;
	}

	public long getVersionMini() {
		return versionMini;
	}

	public void setVersionMini(long versionMini) {
		this.versionMini = versionMini;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}
}
