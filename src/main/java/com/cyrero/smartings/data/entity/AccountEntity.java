/*
 * Carries one account between the cloud and the app as a Gson-mapped bean. Each field is bound to
 * its JSON key by @SerializedName, and the getters and setters only store and return. The
 * base-class hooks at the end key the entity by uid, for both the cache file name and the paths.
 * No field depends on another here, so any check or derived value is left to callers.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A user account as the cloud sends and takes it: profile, credentials, token and the fields
 * of the login, registration and password calls. Keyed by uid.
 */
public class AccountEntity extends BaseEntity {

    /**
     * This uid doubles as the entity id, so it must be set before the entity serves as a cache
     * key.
     */
    @SerializedName("uid")
    private String uid;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("new_password")
    private String new_password;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("profile")
    private String profile;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    @SerializedName("gender")
    private String gender;
    /**
     * The number fields are primitives, so a key missing from the reply leaves 0, and a missing
     * value cannot be told apart from a real 0.
     */
    @SerializedName("height")
    private int height;
    @SerializedName("weight")
    private int weight;
    @SerializedName("unit_value")
    private int unit_value;
    /**
     * birthday, birth_year and age are stored separately. No setter keeps them in step, so
     * changing one leaves the others as they were.
     */
    @SerializedName("birthday")
    private long birthday;
    @SerializedName("birth_year")
    private int birth_year;
    @SerializedName("age")
    private int age;
    @SerializedName("mtime")
    private long mtime;
    /**
     * The token and the expiry fields are plain values here, and nothing in this class compares
     * them with the clock.
     */
    @SerializedName("access_token")
    private String access_token;
    @SerializedName("expired_at")
    private long expired_at;
    @SerializedName("expired_time")
    private String expired_time;
    @SerializedName("account_expired_time")
    private long account_expired_time;
    @SerializedName("platform")
    private String platform;
    @SerializedName("openid")
    private String openid;
    @SerializedName("secret")
    private String secret;
    @SerializedName("sid")
    private String sid;
    @SerializedName("vcode")
    private String vcode;
    @SerializedName("language")
    private String language;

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

    @Override
    public String getEntityId() {
        // This is the cache key. A uid of "42" gives the file AccountEntity_42, and a null uid
        // gives AccountEntity_null through string concatenation, so every account without a uid
        // would share that one file.
        return uid;
    }

    @Override
    public String getEntityDefaultFileName() {
        // getSimpleName ties the cache file prefix to the class name, so renaming the class leaves
        // earlier cache files under the old name, where loads no longer find them.
        return AccountEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        // List and item use the same path with one placeholder.
        return "account/{$1}";
    }

    @Override
    public String GetTURL() {
        return "account/{$1}";
    }
}
