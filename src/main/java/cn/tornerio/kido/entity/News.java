/*
 * A serializable record of one news item with getters and setters only. id, type, is_collected and
 * length are Integer rather than int, so each is null until set. Unboxing an unset one, for
 * example comparing it with an int, throws NullPointerException. subType is a plain int and starts
 * at 0.
 */
package cn.tornerio.kido.entity;

import java.io.Serializable;

/**
 * A news item (type 1 text, 2 audio) kept in news_message.
 */
public class News implements Serializable {

	/**
	 * Explicit so that recompiling does not change the serialization id.
	 */
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String phone;
	private String title;
	private int subType;
	private String url;
	/**
	 * Compare it with equals or after a null check. An unset value is null, not 0.
	 */
	private Integer type;
	private String content;
	private String create_date;
	/**
	 * null until set, which is not the same as 0 when compared with equals.
	 */
	private Integer is_collected;
	private String file_name;
	private Integer length;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public Integer getIs_collected() {
		return is_collected;
	}

	public void setIs_collected(Integer is_collected) {
		this.is_collected = is_collected;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}
}
