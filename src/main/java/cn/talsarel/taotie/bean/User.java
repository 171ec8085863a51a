package cn.talsarel.taotie.bean;

import java.io.Serializable;

/**
 * User account, parsed by Gson from the server's user objects (JSON keys equal the field names)
 * and passed between screens through Java serialization.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private int user_id;
	private String name;
	private String weixin_id;
	private String weixin_name;
	private String mobile;
	/**
	 * MD5 of the password; set on the phone, the server does not send it.
	 */
	private String passWord;
	private String birthday;
	/**
	 * 1 = male, anything else = female.
	 */
	private int sex;
	private String job;
	private String email;
	/**
	 * Avatar URL.
	 */
	private String img_url;
	/**
	 * 1 = manager of the gateway. Not stored locally.
	 */
	private int adminFlag;

	public User() {

	}

	public User(int userId, String name, String weixinId, String weixinName,
			String mobile, String birthday, int sex, String job,
			String password, String imgUrl) {
		this.user_id = userId;
		this.name = name;
		this.weixin_id = weixinId;
		this.weixin_name = weixinName;
		this.mobile = mobile;
		this.birthday = birthday;
		this.sex = sex;
		this.job = job;
		this.passWord = password;
		this.img_url = imgUrl;
	}

	public int getUserId() {
		return user_id;
	}

	public void setUserId(int userId) {
		this.user_id = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWeixinId() {
		return weixin_id;
	}

	public void setWeixinId(String weixinId) {
		this.weixin_id = weixinId;
	}

	/**
	 * Never null: an unbound WeChat account gives an empty name.
	 */
	public String getWeixinName() {
		return weixin_name == null ? "" : weixin_name;
	}

	public void setWeixinName(String weixinName) {
		this.weixin_name = weixinName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getEmail() {
		return email;
	}

	public String getImgUrl() {
		return img_url;
	}

	public void setImgUrl(String imgUrl) {
		this.img_url = imgUrl;
	}

	public int isManager() {
		return adminFlag;
	}

	public void setManager(int adminFlag) {
		this.adminFlag = adminFlag;
	}
}
