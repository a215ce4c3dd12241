/*
 * The signed-in user's profile and credentials, held as plain fields named like AccountEntity's so
 * that toAccountEntity can fill an entity by copying same-named fields. The device list and the
 * selected device live only on this side. Both start non-null, and their getters recreate them if
 * a setter stored null, so the getters never return null for those two fields.
 */
package com.cyrero.smartings.data.uiEntity;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.net.ApiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's account: the fields of AccountEntity, under the same names, plus the account's
 * devices and the selected one.
 */
public class Account extends BaseUiEntity {

	/**
	 * "" until an account is loaded: nobody signed in is user "", as CloudRequest keeps it, and
	 * the stores that fall back to this uid bind it as a query argument.
	 */
	private String uid = "";
	private String username;
	/**
	 * password and new_password are held as plain strings, and toAccountEntity copies them into
	 * the entity along with the other fields.
	 */
	private String password;
	private String new_password;
	private String nickname;
	private String profile;
	private String email;
	private String phone;
	private String gender;
	/**
	 * height, weight, unit_value and the other numeric fields stay 0 until they are set or copied
	 * in.
	 */
	private int height;
	private int weight;
	private int unit_value;
	private long birthday;
	private int birth_year;
	private int age;
	private long mtime;
	/**
	 * access_token and account_expired_time are ordinary fields; nothing here compares the expiry
	 * time with the clock.
	 */
	private String access_token;
	private long account_expired_time;
	private String platform;
	private String openid;
	private String secret;
	private String sid;
	private String vcode;
	private String language;

	/**
	 * The account's devices. Never null: the device models add to and set entries in this list.
	 */
	private List<Device> allDeviceList = new ArrayList<>();
	/**
	 * The selected device. Never null: an empty Device until one is selected.
	 */
	private Device selectDevice = new Device();

	/**
	 * Leaves uid at its initial value and the device fields at their fresh empty defaults.
	 */
	public Account() {
	}

	/**
	 * Sets only uid; a null argument is stored as it is.
	 */
	public Account(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNew_password() {
		return new_password;
	}

	public void setNew_password(String new_password) {
		this.new_password = new_password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getUnit_value() {
		return unit_value;
	}

	public void setUnit_value(int unit_value) {
		this.unit_value = unit_value;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public int getBirth_year() {
		return birth_year;
	}

	public void setBirth_year(int birth_year) {
		this.birth_year = birth_year;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public long getAccount_expired_time() {
		return account_expired_time;
	}

	public void setAccount_expired_time(long account_expired_time) {
		this.account_expired_time = account_expired_time;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getVcode() {
		return vcode;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List<Device> getAllDeviceList() {
		// Recreates the list if setAllDeviceList stored null. The returned list is the one held
		// here, so a caller adding to it changes the account.
		if (allDeviceList == null) {
			allDeviceList = new ArrayList<>();
		}
		return allDeviceList;
	}

	/**
	 * Stores the given list itself, not a copy. A null is accepted here and replaced by an empty
	 * list on the next get.
	 */
	public void setAllDeviceList(List<Device> allDeviceList) {
		this.allDeviceList = allDeviceList;
	}

	public Device getSelectDevice() {
		// The same fallback as the list: a null from setSelectDevice becomes a new empty Device on
		// the next read, and that Device is then kept.
		if (selectDevice == null) {
			selectDevice = new Device();
		}
		return selectDevice;
	}

	public void setSelectDevice(Device selectDevice) {
		this.selectDevice = selectDevice;
	}

	/**
	 * A new AccountEntity holding this account's fields, to send to the cloud.
	 */
	public AccountEntity toAccountEntity() {
		// A fresh entity is built on each call, so later changes to this account do not reach an
		// entity that was already returned.
		AccountEntity entity = new AccountEntity();
		// Only fields whose names also exist in AccountEntity are carried over; the rest, such as
		// any field missing from the entity, are dropped.
		ApiHelper.copyMatchingFields(this, entity);
		return entity;
	}
}
