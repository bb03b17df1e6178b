/*
 * A serializable profile of one user: personal fields plus the group it belongs to and whether it
 * owns that group. isOwner is stored as a boolean but can also be set and read as 1 or 0 through
 * the int overloads. The same object therefore fits a numeric column and boolean code.
 */
package cn.tornerio.kido.entity;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Explicit so that recompiling does not change the serialization id.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String phone;
	private String nickname;
	private String identity;
	private String headImg;
	private String birthday;
	private String gourpId;
	private String gourpName;
	private String description;
	private boolean isOwner;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGourpId() {
		return gourpId;
	}

	public void setGourpId(String gourpId) {
		this.gourpId = gourpId;
	}

	public String getGourpName() {
		return gourpName;
	}

	public void setGourpName(String gourpName) {
		this.gourpName = gourpName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	/** The sole_users table keeps isOwner as a number. */
	public void setIsOwner(int isOwner) {
		// Only 1 counts as owner; 0, 2 and -1 all give false.
		this.isOwner = isOwner == 1;
	}

	public boolean getIsOwner() {
		return isOwner;
	}

	/**
	 * The inverse of setIsOwner(int) for the values 1 and 0. A stored 2 read in through the int
	 * setter comes back out as 0.
	 */
	public int getIsOwnerInt() {
		return isOwner ? 1 : 0;
	}

}
