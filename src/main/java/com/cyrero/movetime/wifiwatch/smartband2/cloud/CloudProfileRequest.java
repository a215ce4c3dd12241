/*
 * Moves the user's profile between the signed-in cloud account and local UserPreferences in both
 * directions, and registers this phone as a device. saveAccountProfile copies the account that
 * AccountModel holds into a UserProfile and into preferences. uploadCloudProfile goes the other
 * way: it builds an Account from preferences and syncs it. checkCloudProfile links the two by
 * fetching the server account and uploading only when the local profile mtime is newer than the
 * server's. A successful upload then stamps the local mtime with the current time.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.profile.CloudUserProfile;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UserProfile;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.StringUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.mapper.AccountMapper;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class CloudProfileRequest {

    /**
     * Reads the account that AccountModel currently holds, so that account must already be loaded.
     * It stores the mtime and nickname as separate preferences, then saves the whole UserProfile
     * marked as synced.
     */
    public static void saveAccountProfile(final Handler handler, Context context) {
        Account account = AccountModel.getInstance().getAccount();

        UserProfile userProfile = new UserProfile();
        userProfile.name = account.getNickname();
        userProfile.updateTime = account.getMtime();
        // The account's mtime becomes the local profile mtime. checkCloudProfile then sees equal
        // times and does not upload straight after a download.
        UserPreferences.getInstance(context).setProfileMtime(account.getMtime());
        UserPreferences.getInstance(context).setNickname(account.getNickname());
        // A birth year of 0 means none was set, so age falls back to 25. Otherwise age is the
        // current year minus the birth year, whether or not the birthday has passed yet.
        if (account.getBirth_year() == 0) {
            userProfile.age = 25;
        } else {
            int age = DateTimeUtil.getCurrentYear() - account.getBirth_year();
            userProfile.age = age;
        }
        // Any gender string other than exactly "male" or "female", including null, leaves the
        // gender as UserProfile created it.
        if ("male".equals(account.getGender())) {
            userProfile.gender = Gender.male;
        } else if ("female".equals(account.getGender())) {
            userProfile.gender = Gender.female;
        }

        userProfile.height = account.getHeight();
        userProfile.weight = account.getWeight();
        userProfile.synced = true;
        userProfile.avatarPath = account.getProfile();
        userProfile.unit = account.getUnit_value();

        // A birthday of 0 is replaced by a fixed fallback timestamp before DateTimeUtil splits it
        // into year, month and day.
        long birthday = account.getBirthday();
        if (0 == account.getBirthday())
            birthday = 1336661166777L;
        if (0 == birthday) {
            userProfile.birthYear = 1990;
            userProfile.birthMonth = 1;
            userProfile.birthDay = 1;
        } else {
            userProfile.birthYear = DateTimeUtil.getInstance(context).getYear(birthday);
            userProfile.birthMonth = DateTimeUtil.getInstance(context).getMonth(birthday);
            userProfile.birthDay = DateTimeUtil.getInstance(context).getDay(birthday);
        }

        UserPreferences.getInstance(context).saveUserProfile(userProfile);
    }

    /**
     * Maps the stored Gender back to the cloud string. Any value other than female, including
     * none, yields "male".
     */
    private static String getGenderString(Context context) {
        String gender = "male";
        if (UserPreferences.getInstance(context).getGender() == Gender.male) {
            gender = "male";
        } else if (UserPreferences.getInstance(context).getGender() == Gender.female) {
            gender = "female";
        }

        return gender;
    }

    /**
     * Converts the "year-month-day" string built by uploadCloudProfile into epoch milliseconds,
     * using the default time zone of SimpleDateFormat. Input that cannot be parsed returns the
     * same fixed fallback timestamp that saveAccountProfile uses.
     */
    private static long parseBirthdayMillis(String birthdayStr) {
        long birthday = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
        try {
            birthday = sdf.parse(birthdayStr).getTime();
        } catch (ParseException e) {
            birthday = 1336661166777L;
            e.printStackTrace();
        }
        return birthday;
    }

    /**
     * Does nothing unless a user is logged in. A null nickName uploads the nickname stored under
     * the current user key, while any non-null value, even an empty one, replaces it. The rx/tx
     * counters only bracket work done inside this method and are only logged.
     */
    public static void uploadCloudProfile(final Context context, String nickName) {
        Logger.debug("CloudProfileRequest", "updateCloudProfileInfo");
        if (!AccountModel.getInstance().isLoggedIn()) {
            Logger.debug("CloudProfileRequest", "updateCloudProfileInfo return nothing");
            return;
        }

        int appUid = WifiWatchApp.getAppUid();
        long rxBegin = TrafficStats.getUidRxBytes(appUid);
        long txBegin = TrafficStats.getUidTxBytes(appUid);
        UserPreferences pref = UserPreferences.getInstance(context);
        CloudUserProfile cloudProfile = new CloudUserProfile();
        cloudProfile.setGender(getGenderString(context));
        cloudProfile.setBirthYear(pref.getBirthYear());
        cloudProfile.setBirthMonth(pref.getBirthMonth());
        cloudProfile.setBirthDay(pref.getBirthDay());
        cloudProfile.setHeightCm(pref.getHeight());
        cloudProfile.setWeightKg(pref.getWeight());
        cloudProfile.setUnit(pref.getUnitValue());
        cloudProfile.setIconId(pref.getProfile());

        PhonePersonalSetState phoneState = new PhonePersonalSetState(context);
        // The phone's personal setting state is sent as a single value alongside the profile
        // fields.
        cloudProfile.setUserSettingState(phoneState.getPhoneStateValue());

        if (nickName != null) {
            cloudProfile.setUserName(nickName);
        } else
            cloudProfile.setUserName(pref.getNickname(CloudRequest.getUserKey()));

        final Account account = new Account();

        new AccountMapper();
        // Fields not overwritten below keep the values AccountMapper.copyAccount put into the new
        // Account.
        AccountMapper.copyAccount(AccountModel.getInstance().getAccount(), account);
        account.setNickname(StringUtil.trimSpaces(cloudProfile.getUserName()));
        // Month and day are joined without zero padding, so the 1990/1/1 default from
        // saveAccountProfile becomes "1990-1-1".
        account.setBirthday(parseBirthdayMillis(cloudProfile.getBirthYear() + "-" + cloudProfile.getBirthMonth() + "-" + cloudProfile.getBirthDay()));
        account.setGender(cloudProfile.getGender());
        account.setHeight(cloudProfile.getHeightCm());
        // The int cast drops any fractional part, so a weight of 70.9 is sent as 70.
        account.setWeight((int) cloudProfile.getWeightKg());
        account.setUnit_value(cloudProfile.getUnit());
        account.setProfile(cloudProfile.getIconId());
        AccountModel.getInstance().syncAccount(account, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // Only an error_id of 0 counts as success. The local profile mtime is then set to
                // now, and checkCloudProfile later compares it with the server mtime.
                if (netStatus.getError_id() == 0) {
                    UserPreferences.getInstance(context).setProfileMtime(System.currentTimeMillis());
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Re-reads the account from the server once the sync completes. It passes a plain
                // DefaultSubscriber, so the result is not handled here.
                AccountModel.getInstance().fetchAccountDetails(account, new DefaultSubscriber<Account>());
            }
        });

        long rxEnd = TrafficStats.getUidRxBytes(appUid);
        long txEnd = TrafficStats.getUidTxBytes(appUid);
        long rxByte = rxEnd - rxBegin;
        long txByte = txEnd - txBegin;
        Logger.debug("CloudProfileRequest", "jdoe add, upload profile data, RXByte = " + rxByte + " TxByte = " + txByte);

        return;
    }

    /**
     * Skips a Device with a blank id. Otherwise it writes this phone's MAC address and model into
     * the passed Device, so the caller sees it changed, marks it active and pushes it.
     */
    public static void updateUserDevice(final Context context, Device deviceInfo) {
        Logger.debug("CloudProfileRequest", "updateUserDeviceInfo");
        if (TextUtil.isBlank(deviceInfo.getDevice_id())) {
            return;
        }

        deviceInfo.setMac_address(NetworkUtil.getLocalMacAddress(context));

        deviceInfo.setDevice_model(android.os.Build.MODEL);
        Logger.debug("CloudProfileRequest", "device_model is: " + deviceInfo.getDevice_model());
        deviceInfo.setActive(true);

        DeviceModel.getInstance().pushDevice(deviceInfo, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // A reply with a non-zero error_id becomes a MessageException passed to onError,
                // so server errors and transport errors share one failure path.
                if (netStatus.getError_id() == 0) {
                    Logger.debug("CloudProfileRequest", "updateUserDeviceInfo return success");
                } else {
                    onError(new MessageException("netStatus.getError_id() :" + netStatus.getError_id() + "netStatus.getError_msg()  :" + netStatus.getError_msg()));
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Logger.debug("CloudProfileRequest", "updateUserDeviceInfo return failed!");
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DeviceModel.getInstance().refreshDeviceList(new DefaultSubscriber<List<Device>>());
            }
        });
    }

    /**
     * Every path ends by sending the same empty message code to the handler. The caller is
     * therefore signalled whether the check is skipped, fails or succeeds. If cloud sync is
     * disabled or no user is logged in, no network call is made.
     */
    public static void checkCloudProfile(final Handler handler, final Context context) {
        if (!UserPreferences.getInstance(context).isCloudSyncEnabled() || !AccountModel.getInstance().isLoggedIn()) {
            Logger.debug("CloudProfileRequest", "checkCloudProfileInfo return nothing");
            handler.sendEmptyMessage(63491);
            return;
        }

        Account account = new Account(AccountModel.getInstance().getUid());

        AccountModel.getInstance().fetchAccountDetails(account, new DefaultSubscriber<Account>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                handler.sendEmptyMessage(63491);
            }

            @Override
            public void onNext(Account loginAccount) {
                super.onNext(loginAccount);
                if (loginAccount.getError_id() == 0) {
                    // Uploads only when the local mtime is strictly newer than the server's. Equal
                    // times, as left by saveAccountProfile, leave the server copy alone. The
                    // upload sends the nickname stored in preferences.
                    if (UserPreferences.getInstance(context).getProfileMtime() > loginAccount.getMtime()) {
                        uploadCloudProfile(context, null);
                    }
                    handler.sendEmptyMessage(63491);
                } else {
                    handler.sendEmptyMessage(63491);
                }
            }
        });
    }
}
