package cn.tornerio.kido.entity;

/**
 * A phone contact: its name, the name's pinyin for sorting, its number and whether it is in the group.
 */
public class MobileSoftware {

	private String phoneName;
	private String ephoneName;
	private String phoneNum;
	private boolean join;

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getEphoneName() {
		return ephoneName;
	}

	public void setEphoneName(String ephoneName) {
		this.ephoneName = ephoneName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}
}
