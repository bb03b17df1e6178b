/*
 * A serializable holder for a group and its device settings. It is built empty and filled by
 * setters, or built in one go by the nine-argument constructor. Its only logic, getStringVolume,
 * turns the numeric volume into a display word.
 */
package cn.tornerio.kido.entity;

import java.io.Serializable;

/**
 * The family group the user belongs to, with its device's settings (group_message).
 */
public class GroupMessaging implements Serializable {

	/**
	 * Explicit so that recompiling does not change the serialization id.
	 */
	private static final long serialVersionUID = 1L;

	private String groupName;
	private String groupPath;
	private String description;
	private String groupId;
	private String deviceId;
	private String birthday;
	private String phone;
	/**
	 * Expected to be 1 to 3. getStringVolume shows any other value, including the default 0, as an
	 * empty string.
	 */
	private int volume;
	private int interval;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupPath() {
		return groupPath;
	}

	public void setGroupPath(String groupPath) {
		this.groupPath = groupPath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Used for setter-by-setter filling. The ints start at 0 and the strings at null.
	 */
	public GroupMessaging() {
	}

	/**
	 * Arguments are assigned by position, so swapping two String arguments compiles and quietly
	 * mixes up fields. Note that deviceId comes after groupId.
	 */
	public GroupMessaging(String groupName, String groupPath, String description, String groupId, String deviceId,
			String birthday, String phone, int volume, int interval) {
		this.groupName = groupName;
		this.groupPath = groupPath;
		this.description = description;
		this.groupId = groupId;
		this.deviceId = deviceId;
		this.birthday = birthday;
		this.phone = phone;
		this.volume = volume;
		this.interval = interval;
	}

	/** 音量 3/2/1 显示为 高/中/低 */
	public String getStringVolume() {
		// For example, volume 2 gives 中. 0 or 4 give an empty string rather than null, so the
		// result can go straight onto a TextView.
		switch (volume) {
		case 3:
			return "高";
		case 2:
			return "中";
		case 1:
			return "低";
		default:
			return "";
		}
	}

}
