package cn.tornerio.kido.entity;

/**
 * The newest version as /version/get describes it: sequence is compared with the installed versionCode.
 */
public class VersionInfo {

	private int sequence;
	private String versionName;
	private String url;
	private String description;

	public int getSequence() {
		return sequence;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
}
