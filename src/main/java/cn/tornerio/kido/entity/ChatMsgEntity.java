/*
 * A serializable holder with getters and setters for one message row and no logic, so every field
 * is exactly what the caller stored. Besides stored data it carries display state.
 * ConversationSelectAdapter reads checked for the checkbox and shows messTime through
 * ShowTime.showTimePlay. It passes message to AudioTasckBin.play_audio and to
 * CollectBean.deleteAll.
 */
package cn.tornerio.kido.entity;

import java.io.Serializable;

/**
 * One voice message row (audio_message) or one collected story (shoucan_message).
 */
public class ChatMsgEntity implements Serializable {

	/**
	 * Kept explicit so the stream id does not change on recompiling. Adding fields keeps
	 * serialized data readable; removing or retyping fields does not.
	 */
	private static final long serialVersionUID = 1L;

	private String audioId;
	private String messageId;
	private String groupId;
	private String audiodate;
	private long audioTime;
	/**
	 * Passed unchanged both to the audio player and to the collection delete, so it names the clip
	 * for both.
	 */
	private String message;
	/**
	 * Seconds, as ShowTime formats them. For example, 97 shows as 01:37.
	 */
	private int messTime;
	private int isReading;
	private int isComMeg;
	private String phone;
	private String textSystem;
	private String imageUrl;
	/**
	 * Serialized together with the message, which works because User is Serializable too.
	 */
	private User user;
	private String title;
	private int subType;
	private int ntype;
	private int imageResour;
	/**
	 * Selection state that ConversationSelectAdapter reads for the row's checkbox. It starts as
	 * false.
	 */
	private boolean checked;

	public String getAudioId() {
		return audioId;
	}

	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAudiodate() {
		return audiodate;
	}

	public void setAudiodate(String audiodate) {
		this.audiodate = audiodate;
	}

	public long getAudioTime() {
		return audioTime;
	}

	public void setAudioTime(long audioTime) {
		this.audioTime = audioTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessTime() {
		return messTime;
	}

	public void setMessTime(int messTime) {
		this.messTime = messTime;
	}

	public int getIsReading() {
		return isReading;
	}

	public void setIsReading(int isReading) {
		this.isReading = isReading;
	}

	public int getIsComMeg() {
		return isComMeg;
	}

	public void setIsComMeg(int isComMeg) {
		this.isComMeg = isComMeg;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTextSystem() {
		return textSystem;
	}

	public void setTextSystem(String textSystem) {
		this.textSystem = textSystem;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getNtype() {
		return ntype;
	}

	public void setNtype(int ntype) {
		this.ntype = ntype;
	}

	public int getImageResour() {
		return imageResour;
	}

	public void setImageResour(int imageResour) {
		this.imageResour = imageResour;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
