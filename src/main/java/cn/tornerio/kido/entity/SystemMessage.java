/*
 * A serializable holder for one system message row, with getters and setters only and no
 * validation. id and isConsent are ints that default to 0. The rest are strings that default to
 * null, so a message built without setters has no action, names or group.
 */
package cn.tornerio.kido.entity;

import java.io.Serializable;

/**
 * An invitation, application or group notice kept in sys_message.
 */
public class SystemMessage implements Serializable {

	/**
	 * Explicit so that recompiling does not change the serialization id.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String userId;
	private String messageId;
	private String hreadImage;
	private String nickName;
	private String action;
	/**
	 * An int that stays 0 until a setter assigns it.
	 */
	private int isConsent;
	private String groupName;
	private String groupId;
	private String phone;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getHreadImage() {
		return hreadImage;
	}

	public void setHreadImage(String hreadImage) {
		this.hreadImage = hreadImage;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getIsConsent() {
		return isConsent;
	}

	public void setIsConsent(int isConsent) {
		this.isConsent = isConsent;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
