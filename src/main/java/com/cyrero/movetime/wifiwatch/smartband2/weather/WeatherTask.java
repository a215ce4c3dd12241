/*
 * Serves weather to a paired band: BandProtocol listeners turn band requests into messages for a
 * WeatherHandler on its own HandlerThread, which calls fetchWeatherByType. That either locates the
 * phone on a worker thread and queries by geoposition, or, if the saved location key is under ten
 * minutes old, queries by that key in WeatherFetchTask. Results land in shared fields, and
 * dispatchResult posts a MSG_SEND_* message whose handler packs them into bytes for
 * CommandManager. Failures go out as a one-byte error, and missing network or location also opens
 * a settings dialog at most daily per kind. run also pushes time-zone offsets, cached in
 * preferences.
 */
package com.cyrero.movetime.wifiwatch.smartband2.weather;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.LogUtil;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.TimeZoneEntity;
import com.cyrero.smartings.data.model.DeviceSettingsModel;
import com.cyrero.smartings.util.ByteUtil;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreate must run before any band callback or broadcast arrives, because it creates mHandler and
 * every request path posts to it; after onDestroy mHandler is null, which is why the request*
 * helpers catch NullPointerException.
 */
public class WeatherTask extends Task {
    /**
     * Message codes handled by WeatherHandler. Each MSG_GET_* code calls fetchWeatherByType with
     * the matching STEP_* value, and each MSG_SEND_* code calls the encoder that packs the shared
     * result fields and sends them to the band.
     */
    private static final int MSG_GET_WEATHER_LOCATIONS = 0;
    private static final int MSG_GET_CURRENT_CONDITIONS = 1;
    private static final int MSG_GET_HOUR_FORECASTS = 2;
    private static final int MSG_GET_DAY_FORECASTS = 3;
    private static final int MSG_SEND_WEATHER_LOCATIONS = 4;
    private static final int MSG_SEND_CURRENT_CONDITIONS = 5;
    private static final int MSG_SEND_HOUR_FORECASTS = 6;
    private static final int MSG_SEND_DAY_FORECASTS = 7;
    /**
     * MSG_GET_WEATHER_INFO and MSG_SEND_WEATHER_INFO cover the combined payload of current
     * conditions plus daily forecasts that STEP_ALL produces.
     */
    private static final int MSG_GET_WEATHER_INFO = 8;
    private static final int MSG_SEND_WEATHER_INFO = 9;
    /**
     * Carries its error code in the message Bundle under KEY_ERROR_CODE; the handler turns it into
     * a one-byte SEND_WEATHER_ERROR command.
     */
    private static final int MSG_SEND_ERROR = 10;
    /**
     * Register and remove the LocationManager listeners; locateDevice posts these so the listeners
     * are registered on the handler thread's looper rather than on the worker thread that waits
     * for a fix.
     */
    private static final int MSG_REQUEST_LOCATION_UPDATE = 11;
    private static final int MSG_REMOVE_LOCATION_UPDATE = 12;
    /**
     * Both dialog messages first post MSG_REMOVE_LOCATION_UPDATE and send an error code to the
     * band before showing a dialog.
     */
    private static final int MSG_SHOW_NETWORK_DLG = 13;
    private static final int MSG_OPEN_GPS = 14;
    /**
     * Posted by Receiver when the custom start-location-update broadcast arrives; it leads to
     * startLocationsUpdate.
     */
    private static final int MSG_START_LOCATION_UPDATE = 15;
    /**
     * Calls fetchWeatherByType(STEP_WEATHERKEY), whose result is dispatched as
     * MSG_SEND_WEATHER_LOCATIONS_KEY.
     */
    private static final int MSG_GET_WEATHERKEY = 16;
    private static final int MSG_SEND_WEATHER_LOCATIONS_KEY = 17;

    /**
     * Step codes travel as the Integer second parameter of the fetch tasks and come back as their
     * result; dispatchResult maps each one to a MSG_SEND_* code, so a step without a case there
     * sends nothing to the band.
     */
    private static final int STEP_LOCATIONS = 1;
    private static final int STEP_CURRENT_CONDITIONS = 2;
    private static final int STEP_HOUR_FORECASTS = 3;
    private static final int STEP_DAY_FORECASTS = 4;
    /**
     * Fetches current conditions plus two days of daily forecasts, then picks the current icon
     * with selectWeatherIcon.
     */
    private static final int STEP_ALL = 5;
    // result of a failed locate; it is not dispatched to the handler
    private static final int STEP_LOCATE_FAILED = 6;
    /**
     * Resolves only the city; the task broadcasts the city name and dispatchResult has no case for
     * it, so nothing goes to the band.
     */
    private static final int STEP_Locations_UPDATE = 8;
    /**
     * Waits for a location fix and then sends the saved location key held in locationInfo to the
     * band.
     */
    private static final int STEP_WEATHERKEY = 9;

    /**
     * Error codes sent to the band as a single byte by sendWeatherErrorStatus.
     * NETWORK_CLOSED_ERROR is what MSG_OPEN_GPS sends when the location providers are off, and
     * FETCH_ERROR is sent when a result field is still null at send time.
     */
    private static final int NETWORK_NONE_ERROR = 1;
    private static final int NETWORK_CLOSED_ERROR = 2;
    private static final int LOCATE_ERROR = 3;
    private static final int FETCH_ERROR = 4;

    /**
     * 600000 ms is ten minutes; a location update time younger than this lets fetchWeatherByType
     * reuse the saved location key instead of locating again.
     */
    private static final long UPDATE_TIME = 600000L;
    private static final String KEY_ERROR_CODE = "error_code";

    /**
     * fetchWeatherByType returns false without fetching while this is true; the shown code only
     * assigns false to it.
     */
    private boolean running = false;
    /**
     * Handler bound to handlerThread's looper; set in onCreate and nulled in onDestroy.
     */
    private WeatherHandler mHandler;
    private LocationManager lm;
    /**
     * Set by a band callback just before it posts a request and cleared by the matching send
     * method or by sendWeatherErrorStatus, so a second band request is ignored until the first one
     * has answered.
     */
    private boolean currentConditionsRequested = false;
    private boolean hourForecastsRequested = false;
    private boolean dayForecastsRequested = false;
    private String bestProvider;
    /**
     * Set by the update threads while they locate and fetch; the band callbacks also ignore
     * requests while these are true.
     */
    private boolean locationsUpdating = false;
    private boolean currentConditionsUpdating = false;
    private boolean hourForecastsUpdating = false;
    private boolean dayForecastsUpdating = false;
    private boolean weatherUpdating = false;
    /**
     * Shared results: written by WeatherFetchTask and LocationWeatherTask on background threads,
     * read by the send methods on the handler thread. A fetch that fails leaves null here, which
     * the send methods report as FETCH_ERROR.
     */
    private LocationParser.LocationInfo locationInfo = null;
    private CurrentConditionsParser.CurrentConditionsInfo currentConditions = null;
    private List<HourlyForecastParser.HourlyForecastInfo> hourForecasts = null;
    private List<DailyForecastParser.DailyForecastInfo> dayForecasts = null;
    /**
     * Last known fixes of the gps and network providers, kept across calls of
     * findLastKnownLocation so a provider that is disabled now keeps the value it had earlier.
     */
    private Location networkLocation;
    private Location gpsLocation;
    /**
     * The fix used for the next geoposition query; written by onPhoneLocation, both
     * LocationManager listeners and findLastKnownLocation, and cleared by locateDevice when a new
     * locate starts.
     */
    private Location currentLocation;
    /**
     * Counts active LocationManager registrations, kept at 0 or 1 by requestLocationUpdates and
     * removeLocationUpdates so listeners are never registered twice and removal only happens once
     * per registration.
     */
    private int locationUpdateCount = 0;
    /**
     * True while a fused-location request started by locateDevice is pending; onPhoneLocation
     * clears it together with setting locationReceived.
     */
    private boolean locating;
    /**
     * Set by any location source that delivers a fix; the wait loops in locateDevice and
     * WeatherFetchTask poll it once a second.
     */
    private boolean locationReceived;
    /**
     * The app's uid, used with TrafficStats to log how much data the network provider's location
     * listener costs.
     */
    private int uid;
    /**
     * Hold TrafficStats counters snapshotted in requestLocationUpdates; the first networkListener
     * callback afterwards turns them into the traffic used since that snapshot.
     */
    private long rxBytes = 0;
    private long txBytes = 0;
    private BroadcastReceiver mReceiver = new Receiver();
    /**
     * Maps language display names to lower-case language tags; several names with no tag of their
     * own map to en-us.
     */
    private Map<String, String> languageLocaleMap = new HashMap<String, String>() {
        {
            put("Shqip", "en-us");
            put("العربية", "ar");
            put("Български", "bg");
            put("中文简体", "zh");
            put("中文繁体(香港)", "zh-hk");
            put("中文繁体(台湾)", "zh-tw");
            put("Hrvatski", "hr");
            put("čeština", "cs");
            put("dansk", "da");
            put("Nederlands", "nl");
            put("English", "en");
            put("English (United States)", "en-us");
            put("suomi", "fi");
            put("Français", "fr");
            put("Français (Canada)", "fr-ca");
            put("Deutsch", "de");
            put("Ελληνικά", "el");
            put("magyar", "hu");
            put("Bahasa Indonesia", "id");
            put("Italiano", "it");
            put("日本語", "ja");
            put("ខ្មែរ (កម្ពុជា)", "en-us");
            put("ລາວ", "en-us");
            put("M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438", "mk");
            put("Bahasa Melayu", "ms");
            put("ျမန္မာ", "en-us");
            put("Norsk (bokmål)", "no");
            put("polski", "pl");
            put("Português", "pt");
            put("Português (Brasil)", "pt-br");
            put("română", "ro");
            put("P\u0443\u0441\u0441\u043a\u0438\u0439", "ru");
            put("srpski (latinica)", "sr");
            put("sloven\u010dina", "sk");
            put("slovenski", "sl");
            put("Español", "es");
            put("Español (Latam.)", "es-mx");
            put("svenska", "sv");
            put("தமிழ்", "en-us");
            put("ไทย", "th");
            put("Türkçe", "tr");
            put("\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", "uk");
            put("Ti\u00ea\u0301ng Vi\u1ec7t", "vi");

        }
    };
    /**
     * Owns the looper mHandler runs on; started in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Non-null while the matching dialog is on screen; the show methods skip building another
     * while it is set, and the button handlers clear it.
     */
    private AlertDialog gpsDialog;
    private AlertDialog networkDialog;
    /**
     * Created lazily by requestPhoneLocation and set back to null by stopPhoneLocation, so a null
     * value means no fused-location request is active.
     */
    private FusedLocationProviderClient fusedClient;
    /**
     * Receives fused-location results on the main looper, as requested in requestPhoneLocation.
     */
    private LocationCallback phoneLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            LogUtil.debug("weatherdebug",
                "startGetPhoneLocation onLocationResult: " + locationResult);
            if (locationResult != null) {
                // Each location goes to onPhoneLocation, which stops the request after storing it,
                // so with several locations in one result the last one is the fix kept.
                for (Location location : locationResult.getLocations()) {
                    onPhoneLocation(location);
                }
            }
        }
    };
    /**
     * Answers the band's combined weather request; only weatherUpdating guards it, and that flag
     * is set only on the locate path, not when the saved key is reused.
     */
    private BandProtocol.DataListener weatherInfoCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            if (!weatherUpdating) {
                if (isNetworkAvailable()) {
                    requestWeatherInfo();
                    Logger.info("weatherdebug", "-------getweatherInfo------");
                } else {
                    // Without mobile or Wi-Fi connectivity the band gets NETWORK_NONE_ERROR and
                    // the phone may show the network dialog.
                    mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DLG);
                }
            } else {
                Logger.error("weatherdebug", "mWeatherInfoUpdate is still running!");
            }
            return true;
        }
    };

    /**
     * Refreshes only the city: needs network and an enabled GPS provider, and otherwise posts the
     * matching dialog message through checkLocationReady.
     */
    private void startLocationsUpdate() {
        if (checkLocationReady()) {
            new LocationsUpdateThread().start();
        }
    }

    /**
     * Answers the band's city-name request; requests arriving while WeatherLocationsUpdateThread
     * is running are logged and dropped.
     */
    private BandProtocol.DataListener locationsCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            if (!locationsUpdating) {
                LogUtil.debug("weatherdebug", "----------------locationcallback---------------");

                if (isNetworkAvailable()) {

                    requestWeatherLocations();
                } else {
                    mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DLG);
                }
            } else {
                Logger.error("weatherdebug", "mLocationInfoUpdate is still running!");
            }
            return true;
        }
    };
    /**
     * Only logs the key request; the key is sent through sendWeatherLocationsKey from the
     * MSG_GET_WEATHERKEY path.
     */
    private BandProtocol.DataListener locationKeyCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            LogUtil.debug("weatherdebug", "----------------locationcallKeyback---------------");
            return true;
        }
    };
    /**
     * Accepts a request only when none is pending or being fetched.
     */
    private BandProtocol.DataListener currentConditionsCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            Logger.error("weatherdebug", "---getCurrentConditionsCallback---");
            if (currentConditionsRequested || currentConditionsUpdating){
                Logger.error("weatherdebug", "mCurrentConditionsInfoUpdate is still running!");
            } else if (isNetworkAvailable()) {
                // Set before posting so a repeat request arriving before the handler runs is
                // already rejected; sendCurrentConditions or sendWeatherErrorStatus clears it.
                currentConditionsRequested = true;
                requestCurrentConditions();
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DLG);
            }
            return true;
        }
    };
    /**
     * Same gating as the current-conditions callback, using the hourly flags.
     */
    private BandProtocol.DataListener hourForecastsCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            Logger.error("weatherdebug", "---getHourForecastsCallback---");
            if (hourForecastsRequested || hourForecastsUpdating){
                Logger.error("weatherdebug", "mHourlyForecastsInfoUpdate is still running!");
            } else if (isNetworkAvailable()) {
                hourForecastsRequested = true;
                requestHourForecasts();
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DLG);
            }
            return true;
        }
    };

    /**
     * Only logs the first byte of the band's reply; an empty data array would make data[0] throw.
     */
    private BandProtocol.DataListener timeZonesCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            Logger.info("weatherdebug", "====: receive setTimeZonesCallback:" + data[0]);

            return false;
        }
    };

    /**
     * Same gating as the current-conditions callback, using the daily flags.
     */
    private BandProtocol.DataListener dayForecastsCallback = new BandProtocol.DataListener() {
        @Override
        public boolean onReceive(long timestamp_ms, int errCode, byte[] data) {
            Logger.error("weatherdebug", "---getDayForecastsCallback---");
            if (dayForecastsRequested || dayForecastsUpdating){
                Logger.error("weatherdebug", "mDailyForecastsInfoUpdate is still running!");
            } else if (isNetworkAvailable()) {
                dayForecastsRequested = true;
                requestDayForecasts();
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DLG);
            }
            return true;
        }
    };
    /**
     * Registered only through requestLocationUpdates; a fix sets locationReceived, which ends the
     * second wait loop in locateDevice.
     */
    LocationListener gpsListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Logger.error("weatherdebug", "---mGpsListener onLocationChanged---");
                locationReceived = true;
                currentLocation = location;
            }
        }
    };
    /**
     * Besides storing the fix, logs the data used since requestLocationUpdates took its
     * TrafficStats snapshot.
     */
    LocationListener networkListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Logger.error("weatherdebug", "---mNetworkListener onLocationChanged---");
                currentLocation = location;
                locationReceived = true;
            }
            // The fields now hold the difference from the snapshot, not a counter, so only the
            // first callback after a request measures from that request.
            rxBytes = TrafficStats.getUidRxBytes(uid) - rxBytes;
            txBytes = TrafficStats.getUidTxBytes(uid) - txBytes;
            Logger.error("weatherdebug", "dev add, mNetworkListener get data, RXByte = " + rxBytes +
                " TxByte = " + txBytes);
        }
    };

    /**
     * Sends the city name as a length byte followed by the name bytes. With locationInfo null the
     * band gets FETCH_ERROR; with a null localizedName nothing is sent at all.
     */
    public void sendWeatherLocations() {
        Logger.error("weatherdebug", "---sendWeatherLocations---");
        if (locationInfo != null) {
            if (locationInfo.localizedName != null) {
                byte[] localizedName = null;
                byte localizedNameLength = 0;

                // String.getBytes uses the platform default charset, UTF-8 on Android, so a
                // non-ASCII name takes more bytes than characters.
                localizedName = locationInfo.localizedName.getBytes();
                // The length is cut to its low eight bits: a 200-byte name is sent as c8 but logs
                // as -56, and a 300-byte name would be sent as 2c.
                localizedNameLength = (byte)localizedName.length;
                Logger.error("weatherdebug", "localizedNameLength = " + localizedNameLength);
                // Example: a name of five ASCII letters gives a six-byte payload, 05 followed by
                // the five letter codes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1 + localizedName.length);
                byteBuffer.put(localizedNameLength);
                byteBuffer.put(localizedName);
                byte[] data = byteBuffer.array();
                String byteInfo = "";
                // Builds a hex dump of the payload only for the log line below.
                for (byte item : data) {
                    byteInfo += String.format("%02x ", item);
                }
                Logger.error("weatherdebug", "byteInfo = " + byteInfo);
                // The outcome of the send is only logged; nothing retries on failure.
                CommandManager.getInstance()
                    .sendCommand(BandProtocol.BandCommand.GET_WEATHER_LOCATIONS, byteBuffer.array(),
                        new CommandManager.CommandCallback() {
                            @Override
                            public void onSuccess(long timestampMs) {
                                Logger.error("weatherdebug", "sendWeatherLocations success!");
                            }

                            @Override
                            public void onFailure(long timestampMs, int code) {
                                Logger.error("weatherdebug",
                                    "sendWeatherLocations Failed and errorCode is : " + code);
                            }
                        });
            }
        } else {

            Logger.error("weatherdebug", "Get Data failed!");
            sendError(FETCH_ERROR);
        }

    }

    /**
     * Same framing as sendWeatherLocations, a length byte then the key bytes, sent with
     * GET_WEATHER_LOCATIONS_KEY.
     */
    public void sendWeatherLocationsKey() {
        Logger.error("weatherdebug", "---sendWeatherLocationsKey---");
        if (locationInfo != null) {
            if (locationInfo.key != null) {
                byte[] keyByte = null;
                byte keyNameLength = 0;

                keyByte = locationInfo.key.getBytes();
                keyNameLength = (byte)keyByte.length;
                Logger.error("weatherdebug", "localizedNameLength = " + keyNameLength);
                ByteBuffer byteBuffer = ByteBuffer.allocate(1 + keyByte.length);
                byteBuffer.put(keyNameLength);
                byteBuffer.put(keyByte);
                byte[] data = byteBuffer.array();
                String byteInfo = "";
                for (byte item : data) {
                    byteInfo += String.format("%02x ", item);
                }
                Logger.error("weatherdebug", "byteInfo = " + byteInfo);
                CommandManager.getInstance()
                    .sendCommand(BandProtocol.BandCommand.GET_WEATHER_LOCATIONS_KEY, byteBuffer.array(),
                        new CommandManager.CommandCallback() {
                            @Override
                            public void onSuccess(long timestampMs) {
                                Logger.error("weatherdebug", "sendWeatherLocationsKey success!");
                            }

                            @Override
                            public void onFailure(long timestampMs, int code) {
                                Logger.error("weatherdebug",
                                    "sendWeatherLocationsKey Failed and errorCode is : " + code);
                            }
                        });
            }
        } else {

            Logger.error("weatherdebug", "Get Data failed!");
            sendError(FETCH_ERROR);
        }

    }

    /**
     * Payload of 16 bytes: six date-time bytes, the icon, a day flag (1 or 0), then the metric and
     * imperial temperatures as four-byte little-endian floats. The requested flag is cleared at
     * the end either way.
     */
    public void sendCurrentConditions() {
        Logger.error("weatherdebug", "---sendCurrentConditions---");
        if (currentConditions != null) {

            // The parsed epochs are treated as seconds, as selectWeatherIcon's comparison with
            // currentTimeMillis()/1000 also assumes, so each is scaled by 1000 before DateTimeUtil
            // splits it into year, month, day, hour, minute and second.
            byte[] localizedTimes =
                {(byte)DateTimeUtil.getYearSince2000(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getMonthValue(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getDay(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getHour(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getMinute(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getSecond(currentConditions.epochTime * 1000l),};
            // Only the low eight bits of the icon number are kept.
            byte icons = (byte)currentConditions.weatherIcon;
            byte daytimes = (byte)(currentConditions.isDayTime ? 1 : 0);
            byte[] temperatureMetrics = new byte[4];
            // A null temperature string is sent as 0.0f, whose bits are four zero bytes; a string
            // that is not a number makes parseFloat throw, and handleMessage catches and logs it.
            int metricBits = Float.floatToIntBits(
                (currentConditions.temperatureMetric != null) ? Float
                    .parseFloat(currentConditions.temperatureMetric) : 0);
            // Low byte first: 20.5f has bits 0x41A40000 and is sent as 00 00 a4 41.
            temperatureMetrics[0] = (byte)(metricBits & 0xff);
            temperatureMetrics[1] = (byte)(metricBits >> 8 & 0xff);
            temperatureMetrics[2] = (byte)(metricBits >> 16 & 0xff);
            temperatureMetrics[3] = (byte)(metricBits >> 24 & 0xff);
            byte[] temperatureImperials = new byte[4];
            int imperialBits = Float.floatToIntBits(
                (currentConditions.temperatureImperial != null) ? Float
                    .parseFloat(currentConditions.temperatureImperial) : 0);
            temperatureImperials[0] = (byte)(imperialBits & 0xff);
            temperatureImperials[1] = (byte)(imperialBits >> 8 & 0xff);
            temperatureImperials[2] = (byte)(imperialBits >> 16 & 0xff);
            temperatureImperials[3] = (byte)(imperialBits >> 24 & 0xff);

            // 6 + 1 + 1 + 4 + 4 = 16 bytes.
            ByteBuffer byteBuffer =
                ByteBuffer.allocate(localizedTimes.length + 1 + 1 + temperatureMetrics.length
                    + temperatureImperials.length);
            byteBuffer.put(localizedTimes);
            byteBuffer.put(icons);
            byteBuffer.put(daytimes);
            byteBuffer.put(temperatureMetrics);
            byteBuffer.put(temperatureImperials);
            byte[] data = byteBuffer.array();
            String byteInfo = "";
            for (byte item : data) {
                byteInfo += String.format("%02x ", item);
            }
            Logger.error("weatherdebug", "byteInfo = " + byteInfo + " \nbuffer.array length = "
                + byteBuffer.array().length);
            CommandManager.getInstance()
                .sendCommand(BandProtocol.BandCommand.GET_WEATHER_CURRENT_CONDITIONS, byteBuffer.array(),
                    new CommandManager.CommandCallback() {
                        @Override
                        public void onSuccess(long timestampMs) {
                            Logger.error("weatherdebug", "sendCurrentConditions success!");
                        }

                        @Override
                        public void onFailure(long timestampMs, int code) {
                            Logger.error("weatherdebug",
                                "sendWeatherLocations Failed and errorCode is : " + code);
                        }
                    });
        } else {

            Logger.error("weatherdebug", "Get Data failed!");
            sendError(FETCH_ERROR);
        }
        // Cleared after the send so the band's next current-conditions request is accepted.
        currentConditionsRequested = false;
    }

    /**
     * Payload: a count byte, the year, month and day of the first entry, then six bytes per hour
     * (hour, icon, little-endian float temperature). A null list is reported as FETCH_ERROR, which
     * also clears hourForecastsRequested through sendWeatherErrorStatus.
     */
    public void sendHourForecasts() {
        Logger.error("weatherdebug", "---sendHourForecasts---");
        if (hourForecasts != null) {

            Logger.error("weatherdebug", "array length = " + hourForecasts.size());
            // The count keeps only the low eight bits of the list size.
            byte count = (byte)hourForecasts.size();
            // An empty list makes get(0) throw here; handleMessage catches and logs it.
            byte[] epochTimers =
                {(byte)DateTimeUtil.getYearSince2000(hourForecasts.get(0).epochDateTime * 1000l),
                    (byte)DateTimeUtil.getMonthValue(hourForecasts.get(0).epochDateTime * 1000l),
                    (byte)DateTimeUtil.getDay(hourForecasts.get(0).epochDateTime * 1000l),};

            // Six bytes per entry: hour, icon and four temperature bytes, with j advancing by 6.
            byte[] forecastsInfo = new byte[hourForecasts.size() * 6];
            int j = 0;
            for (int i = 0; i < hourForecasts.size(); i++) {
                forecastsInfo[j] =
                    (byte)DateTimeUtil.getHour(hourForecasts.get(i).epochDateTime * 1000l);
                forecastsInfo[j + 1] = (byte)hourForecasts.get(i).weatherIcon;
                int value = Float.floatToIntBits(
                    (hourForecasts.get(i).temperature != null) ? Float
                        .parseFloat(hourForecasts.get(i).temperature) : 0);
                forecastsInfo[j + 2] = (byte)(value & 0xff);
                forecastsInfo[j + 3] = (byte)(value >> 8 & 0xff);
                forecastsInfo[j + 4] = (byte)(value >> 16 & 0xff);
                forecastsInfo[j + 5] = (byte)(value >> 24 & 0xff);
                j = j + 6;
            }
            // Example: 12 hourly entries give 1 + 3 + 72 = 76 bytes.
            ByteBuffer byteBuffer =
                ByteBuffer.allocate(1 + epochTimers.length + forecastsInfo.length);

            byteBuffer.put(count);
            byteBuffer.put(epochTimers);
            byteBuffer.put(forecastsInfo);
            byte[] data = byteBuffer.array();
            String byteInfo = "";
            for (byte item : data) {
                byteInfo += String.format("%02x ", item);
            }
            Logger.error("weatherdebug", "byteInfo = " + byteInfo + " \nbuffer.array length = "
                + byteBuffer.array().length);
            CommandManager.getInstance()
                .sendCommand(BandProtocol.BandCommand.GET_WEATHER_HOUR_FORECASTS, byteBuffer.array(),
                    new CommandManager.CommandCallback() {
                        @Override
                        public void onSuccess(long timestampMs) {
                            Logger.error("weatherdebug", "sendHourForecasts success!");
                        }

                        @Override
                        public void onFailure(long timestampMs, int code) {
                            Logger.error("weatherdebug",
                                "sendWeatherLocations Failed and errorCode is : " + code);
                        }
                    });

            hourForecastsRequested = false;
        } else {
            Logger.error("weatherdebug", "Get Data failed!");
            sendError(FETCH_ERROR);
        }
    }

    /**
     * Payload: a count byte, then 19 bytes per day: year, month, day, day icon, night icon,
     * minimum and maximum as little-endian floats, and sunrise and sunset as hour, minute, second.
     */
    public void sendDayForecasts() {
        Logger.error("weatherdebug", "---sendDayForecasts---");
        if (dayForecasts != null) {
            Logger.error("weatherdebug", "array length = " + dayForecasts.size());
            byte count = (byte)dayForecasts.size();
            // Two days, as fetched with fetchDaily(..., 2), give 38 bytes here and 39 with the
            // count.
            byte[] forecastsInfo = new byte[dayForecasts.size() * 19];
            int j = 0;
            for (int i = 0; i < dayForecasts.size(); i++) {
                forecastsInfo[j] =
                    (byte)DateTimeUtil.getYearSince2000(dayForecasts.get(i).epochDate * 1000l);
                forecastsInfo[j + 1] =
                    (byte)DateTimeUtil.getMonthValue(dayForecasts.get(i).epochDate * 1000l);
                forecastsInfo[j + 2] =
                    (byte)DateTimeUtil.getDay(dayForecasts.get(i).epochDate * 1000l);
                forecastsInfo[j + 3] = (byte)dayForecasts.get(i).dayIcon;
                forecastsInfo[j + 4] = (byte)dayForecasts.get(i).nightIcon;
                int minimumBits = Float.floatToIntBits(
                    (dayForecasts.get(i).temperatureMinimum != null) ? Float
                        .parseFloat(dayForecasts.get(i).temperatureMinimum) : 0);
                forecastsInfo[j + 5] = (byte)(minimumBits & 0xff);
                forecastsInfo[j + 6] = (byte)(minimumBits >> 8 & 0xff);
                forecastsInfo[j + 7] = (byte)(minimumBits >> 16 & 0xff);
                forecastsInfo[j + 8] = (byte)(minimumBits >> 24 & 0xff);
                int maximumBits = Float.floatToIntBits(
                    (dayForecasts.get(i).temperatureMaximum != null) ? Float
                        .parseFloat(dayForecasts.get(i).temperatureMaximum) : 0);
                forecastsInfo[j + 9] = (byte)(maximumBits & 0xff);
                forecastsInfo[j + 10] = (byte)(maximumBits >> 8 & 0xff);
                forecastsInfo[j + 11] = (byte)(maximumBits >> 16 & 0xff);
                forecastsInfo[j + 12] = (byte)(maximumBits >> 24 & 0xff);
                // Sunrise and sunset epochs are also scaled from seconds to milliseconds; only
                // their time of day is sent, not their date.
                forecastsInfo[j + 13] =
                    (byte)DateTimeUtil.getHour(dayForecasts.get(i).sunEpochRise * 1000l);
                forecastsInfo[j + 14] =
                    (byte)DateTimeUtil.getMinute(dayForecasts.get(i).sunEpochRise * 1000l);
                forecastsInfo[j + 15] =
                    (byte)DateTimeUtil.getSecond(dayForecasts.get(i).sunEpochRise * 1000l);
                forecastsInfo[j + 16] =
                    (byte)DateTimeUtil.getHour(dayForecasts.get(i).sunEpochSet * 1000l);
                forecastsInfo[j + 17] =
                    (byte)DateTimeUtil.getMinute(dayForecasts.get(i).sunEpochSet * 1000l);
                forecastsInfo[j + 18] =
                    (byte)DateTimeUtil.getSecond(dayForecasts.get(i).sunEpochSet * 1000l);
                j = j + 19;
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(1 + forecastsInfo.length);

            byteBuffer.put(count);
            byteBuffer.put(forecastsInfo);
            byte[] data = byteBuffer.array();
            String byteInfo = "";
            for (byte item : data) {
                byteInfo += String.format("%02x ", item);
            }
            Logger.error("weatherdebug", "byteInfo = " + byteInfo + " \nbuffer.array length = "
                + byteBuffer.array().length);
            CommandManager.getInstance()
                .sendCommand(BandProtocol.BandCommand.GET_WEATHER_DAY_FORECASTS, byteBuffer.array(),
                    new CommandManager.CommandCallback() {
                        @Override
                        public void onSuccess(long timestampMs) {
                            Logger.error("weatherdebug", "sendDayForecasts success!");
                        }

                        @Override
                        public void onFailure(long timestampMs, int code) {
                            Logger.error("weatherdebug",
                                "sendWeatherLocations Failed and errorCode is : " + code);
                        }
                    });
            dayForecastsRequested = false;
        } else {
            Logger.error("weatherdebug", "Get Data failed!");
            sendError(FETCH_ERROR);
            // Returns before the trailing log lines, which read dayForecasts.get(0) and would fail
            // on a null list.
            return;
        }
        // Logs the first day's date only to check the date fields sent above.
        Logger.info("weatherdebug",
            "dateString : " + DateTimeUtil.formatIsoDate(dayForecasts.get(0).epochDate * 1000l));
        Logger.info("weatherdebug",
            "year = " + DateTimeUtil.getYearSince2000(dayForecasts.get(0).epochDate * 1000l)
                + " month = " + DateTimeUtil.getMonthValue(dayForecasts.get(0).epochDate * 1000l)
                + " day =" + DateTimeUtil.getDay(dayForecasts.get(0).epochDate * 1000l));
    }

    /**
     * Combines the 16-byte current-conditions block with the count byte and 19-byte daily records
     * of sendDayForecasts in one GET_WEATHER_INFO command. Both fields must be non-null, otherwise
     * only FETCH_ERROR is sent.
     */
    public void sendWeatherInfo() {
        Logger.error("weatherdebug", "---sendWeatherInfo---");
        if (currentConditions != null && dayForecasts != null) {

            byte[] localizedTimes =
                {(byte)DateTimeUtil.getYearSince2000(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getMonthValue(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getDay(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getHour(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getMinute(currentConditions.epochTime * 1000l),
                    (byte)DateTimeUtil.getSecond(currentConditions.epochTime * 1000l),};
            byte icons = (byte)currentConditions.weatherIcon;
            byte daytimes = (byte)(currentConditions.isDayTime ? 1 : 0);
            byte[] temperatureMetrics = new byte[4];
            int metricBits = Float.floatToIntBits(
                (currentConditions.temperatureMetric != null) ? Float
                    .parseFloat(currentConditions.temperatureMetric) : 0);
            temperatureMetrics[0] = (byte)(metricBits & 0xff);
            temperatureMetrics[1] = (byte)(metricBits >> 8 & 0xff);
            temperatureMetrics[2] = (byte)(metricBits >> 16 & 0xff);
            temperatureMetrics[3] = (byte)(metricBits >> 24 & 0xff);
            byte[] temperatureImperials = new byte[4];
            int imperialBits = Float.floatToIntBits(
                (currentConditions.temperatureImperial != null) ? Float
                    .parseFloat(currentConditions.temperatureImperial) : 0);
            temperatureImperials[0] = (byte)(imperialBits & 0xff);
            temperatureImperials[1] = (byte)(imperialBits >> 8 & 0xff);
            temperatureImperials[2] = (byte)(imperialBits >> 16 & 0xff);
            temperatureImperials[3] = (byte)(imperialBits >> 24 & 0xff);

            Logger.error("weatherdebug", "array length = " + dayForecasts.size());
            byte count = (byte)dayForecasts.size();
            byte[] forecastsInfo = new byte[dayForecasts.size() * 19];
            int j = 0;
            for (int i = 0; i < dayForecasts.size(); i++) {
                forecastsInfo[j] =
                    (byte)DateTimeUtil.getYearSince2000(dayForecasts.get(i).epochDate * 1000l);
                forecastsInfo[j + 1] =
                    (byte)DateTimeUtil.getMonthValue(dayForecasts.get(i).epochDate * 1000l);
                forecastsInfo[j + 2] =
                    (byte)DateTimeUtil.getDay(dayForecasts.get(i).epochDate * 1000l);
                forecastsInfo[j + 3] = (byte)dayForecasts.get(i).dayIcon;
                forecastsInfo[j + 4] = (byte)dayForecasts.get(i).nightIcon;
                int minimumBits = Float.floatToIntBits(
                    (dayForecasts.get(i).temperatureMinimum != null) ? Float
                        .parseFloat(dayForecasts.get(i).temperatureMinimum) : 0);
                forecastsInfo[j + 5] = (byte)(minimumBits & 0xff);
                forecastsInfo[j + 6] = (byte)(minimumBits >> 8 & 0xff);
                forecastsInfo[j + 7] = (byte)(minimumBits >> 16 & 0xff);
                forecastsInfo[j + 8] = (byte)(minimumBits >> 24 & 0xff);
                int maximumBits = Float.floatToIntBits(
                    (dayForecasts.get(i).temperatureMaximum != null) ? Float
                        .parseFloat(dayForecasts.get(i).temperatureMaximum) : 0);
                forecastsInfo[j + 9] = (byte)(maximumBits & 0xff);
                forecastsInfo[j + 10] = (byte)(maximumBits >> 8 & 0xff);
                forecastsInfo[j + 11] = (byte)(maximumBits >> 16 & 0xff);
                forecastsInfo[j + 12] = (byte)(maximumBits >> 24 & 0xff);
                forecastsInfo[j + 13] =
                    (byte)DateTimeUtil.getHour(dayForecasts.get(i).sunEpochRise * 1000l);
                forecastsInfo[j + 14] =
                    (byte)DateTimeUtil.getMinute(dayForecasts.get(i).sunEpochRise * 1000l);
                forecastsInfo[j + 15] =
                    (byte)DateTimeUtil.getSecond(dayForecasts.get(i).sunEpochRise * 1000l);
                forecastsInfo[j + 16] =
                    (byte)DateTimeUtil.getHour(dayForecasts.get(i).sunEpochSet * 1000l);
                forecastsInfo[j + 17] =
                    (byte)DateTimeUtil.getMinute(dayForecasts.get(i).sunEpochSet * 1000l);
                forecastsInfo[j + 18] =
                    (byte)DateTimeUtil.getSecond(dayForecasts.get(i).sunEpochSet * 1000l);
                j = j + 19;
            }
            // Example: with two days the payload is 16 + 1 + 38 = 55 bytes.
            ByteBuffer byteBuffer =
                ByteBuffer.allocate(localizedTimes.length + 1 + 1 + temperatureMetrics.length
                    + temperatureImperials.length + 1 + forecastsInfo.length);

            byteBuffer.put(localizedTimes);
            byteBuffer.put(icons);
            byteBuffer.put(daytimes);
            byteBuffer.put(temperatureMetrics);
            byteBuffer.put(temperatureImperials);
            byteBuffer.put(count);
            byteBuffer.put(forecastsInfo);
            byte[] data = byteBuffer.array();
            String byteInfo = "";
            for (byte item : data) {
                byteInfo += String.format("%02x ", item);
            }
            Logger.error("weatherdebug", "byteInfo = " + byteInfo + " \nbuffer.array length = "
                + byteBuffer.array().length);
            CommandManager.getInstance()
                .sendCommand(BandProtocol.BandCommand.GET_WEATHER_INFO, byteBuffer.array(),
                    new CommandManager.CommandCallback() {
                        @Override
                        public void onSuccess(long timestampMs) {
                            Logger.error("weatherdebug", "sendWeatherInfo success!");
                        }

                        @Override
                        public void onFailure(long timestampMs, int code) {
                            Logger.error("weatherdebug",
                                "sendWeatherInfo Failed and errorCode is : " + code);
                        }
                    });
        } else {
            Logger.error("weatherdebug", "Get Data failed!");
            sendError(FETCH_ERROR);
        }
    }

    /**
     * Sends the error code as one byte and clears all three requested flags, so every pending
     * per-type band request can be retried afterwards.
     */
    public void sendWeatherErrorStatus(int errorType) {
        Logger.error("weatherdebug", "---sendWeatherErrorStatus---");
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        byteBuffer.put((byte)errorType);
        byte[] data = byteBuffer.array();
        String byteInfo = "";
        for (byte item : data) {
            byteInfo += String.format("%02x ", item);
        }
        Logger.error("weatherdebug", "byteInfo = " + byteInfo + " \nbuffer.array length = "
            + byteBuffer.array().length);
        CommandManager.getInstance()
            .sendCommand(BandProtocol.BandCommand.SEND_WEATHER_ERROR, byteBuffer.array(),
                new CommandManager.CommandCallback() {
                    @Override
                    public void onSuccess(long timestampMs) {
                        Logger.error("weatherdebug", "sendWeatherError success!");
                    }

                    @Override
                    public void onFailure(long timestampMs, int code) {
                        Logger.error("weatherdebug",
                            "sendWeatherError Failed and errorCode is : " + code);
                    }
                });
        // This reset is what lets the hourly and daily requests be made again after a fetch
        // failure, since their send methods clear the flag only on success.
        currentConditionsRequested = false;
        hourForecastsRequested = false;
        dayForecastsRequested = false;
    }

    /**
     * Runs locateDevice on its own thread because that method blocks for up to about 25 seconds
     * while polling for a fix.
     */
    private class LocationsUpdateThread extends Thread {

        @Override
        public void run() {
            Logger.error("weatherdebug", "---LocationsUpdateThread---");
            locateDevice();
            // Passes the fix found, possibly null, to a STEP_Locations_UPDATE task, whose result
            // reaches the phone as a broadcast instead of a band command.
            new LocationWeatherTask().execute(currentLocation, STEP_Locations_UPDATE);

        }
    }

    /**
     * After update, loads the time-zone list and sends it to the band twice: as two-byte minute
     * values and as one-byte whole hours.
     */
    @Override
    public void run() {
        update();

        // 72 slots; the loops below fill at most this many entries.
        final int[] timeZones = new int[71+1];

        DeviceSettingsModel.getInstance().loadTimeZones(new DefaultSubscriber<List<TimeZoneEntity>>() {
            @Override
            public void onNext(List<TimeZoneEntity> timeZoneEntities) {
                super.onNext(timeZoneEntities);

                // Entries are written in reverse: with 72 entries the first loaded zone lands at
                // index 71.
                int length = timeZoneEntities.size();
                for (int i = 0; i < length; ++i) {

                    // The zone's current offset in hours from DateTimeUtil, compared with the
                    // entity's stored DST offset below.
                    float off = DateTimeUtil.getOffsetHours(timeZoneEntities.get(i).getTimeZoneId());
                    float dstOff = timeZoneEntities.get(i).getDstoffset();
                    if(Math.abs(off - dstOff) > 1){
                        // fall back to the DST offset when the two differ by more than an hour
                        off = timeZoneEntities.get(i).getDstoffset();
                    }
                    // Shifting by 12 hours keeps values non-negative: +5.5 h gives 1050 minutes,
                    // -12 h gives 0 and +14 h gives 1560.
                    timeZones[length-1-i] =(int)((off+12)*60);//trans utc offset to minute.
                }

                //save the utc offset
                synchronized ("sampleTimeZonesMutex") {
                    // The lock is a string literal, which Java interns, so every block in the app
                    // that locks on this same literal excludes this one. Keys are the indices "0"
                    // up to length - 1.
                    SharedPreferences.Editor editor = WeatherTask.this.context.getSharedPreferences("sampleTimeZones",
                        Context.MODE_PRIVATE).edit();
                    for (int i = 0; i < length; ++i) {
                        editor.putInt(Integer.toString(i), timeZones[i]);
                    }
                    // commit writes synchronously so onError can rely on the stored values on a
                    // later run.
                    editor.commit();
                }

                // Two bytes per zone as produced by ByteUtil.getByteByShort, in the reversed order
                // built above.
                ByteBuffer bb = ByteBuffer.allocate(length*2);
                for(int i = 0; i< length;i++) {
                    bb.put(ByteUtil.getByteByShort((short)timeZones[i]));
                    Logger.error("weatherdebug", "sendtimezone： " + timeZones[i]);
                }
                byte[] byTimeZones = bb.array();
                CommandManager.getInstance().sendCommandNoCallback(
                    BandProtocol.BandCommand.SYNC_SETTINGS_SET_TIMEZONES_EXTRA, byTimeZones);


                // The hour list always has 71 entries taken from indices 0 to 70; with 72 loaded
                // zones the one at index 71, the first loaded, is left out here.
                byte[] timeZones2 = new byte[71];
                for(int i=0;i<71;i++){
                    // Integer division drops half hours: 1050 minutes becomes 17.
                    timeZones2[i] = (byte)(timeZones[i]/60);
                }
                CommandManager.getInstance().sendCommandNoCallback(
                    BandProtocol.BandCommand.SYNC_SETTINGS_SET_TIMEZONES, timeZones2);
            }

            @Override
            public void onError(Throwable e) {
                // Replays the values a previous successful load stored, so the band still gets
                // time zones while the list cannot be loaded.
                super.onError(e);
                //resend the stored timezones when they cannot be loaded
                LogUtil.error("sampleTag", "onError ... no net");
                // 144 bytes is two bytes for each of the 72 stored values read below.
                ByteBuffer bb = ByteBuffer.allocate(144);
                synchronized ("sampleTimeZonesMutex") {
                    SharedPreferences sharedPreferences = WeatherTask.this.context.getSharedPreferences("sampleTimeZones",
                        Context.MODE_PRIVATE);
                    // All keys "0" to "71" must be present; the first missing one, detected by the
                    // 404 default, returns without sending anything, so the replay works only
                    // after an earlier load stored at least 72 zones.
                    for (int i = 0; i < 72; ++i) {
                        int offset = sharedPreferences.getInt(Integer.toString(i), 404);
                        if(offset == 404)
                            return;
                        bb.put(ByteUtil.getByteByShort((short)offset));
                    }
                    byte[] byTimeZones = bb.array();
                    CommandManager.getInstance().sendCommandNoCallback(
                        BandProtocol.BandCommand.SYNC_SETTINGS_SET_TIMEZONES_EXTRA, byTimeZones);

                    // Rebuilds the 71-entry whole-hour list from the same stored minutes, using
                    // the same division by 60 as onNext.
                    byte[] timeZones = new byte[71];
                    for (int i = 0; i< 71; i++) {
                        int offset = sharedPreferences.getInt(Integer.toString(i), 404);
                        if(offset == 404)
                            return;
                        timeZones[i] = (byte) (offset / 60);
                    }
                    CommandManager.getInstance().sendCommandNoCallback(
                        BandProtocol.BandCommand.SYNC_SETTINGS_SET_TIMEZONES, timeZones);
                }
            }
        });

    }

    /**
     * Errors are queued to the handler rather than sent directly, so callers on background threads
     * never touch CommandManager here and the band sees them in message order.
     */
    public void sendError(int errorType) {
        Logger.error("weatherdebug", "---sendError--- errorType = " + errorType);
        Message msg = mHandler.obtainMessage(MSG_SEND_ERROR);
        Bundle data = new Bundle();
        data.putInt(KEY_ERROR_CODE, errorType);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }


    /**
     * Creates the handler thread and handler first, since the band callbacks registered at the end
     * post to mHandler as soon as a command arrives.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        handlerThread = new HandlerThread("smartBand2:WeatherTask");
        handlerThread.start();
        mHandler = new WeatherHandler(handlerThread.getLooper());

        running = false;
        locationUpdateCount = 0;
        // LocationManager is kept for the listener registration and last-known lookups later.
        lm = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
        Logger.debug("weatherdebug", "mNetworkLocation = " + networkLocation);
        Logger.debug("weatherdebug", "mGpsLocation = " + gpsLocation);
        // Connectivity and provider changes are only logged by Receiver; the custom action starts
        // a city refresh.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifilter.addAction("android.location.PROVIDERS_CHANGED");
        ifilter.addAction("com.jrdcom.gowatch.ACTION_START_LOCATION_UPDATE");
        ReceiverUtil.registerAppReceiver(this.context, mReceiver, ifilter);
        uid = WifiWatchApp.getAppUid();


        // Each weather command of the band is bound to its listener; from here on the band can
        // trigger fetches.
        BandProtocol.BandCommand.GET_WEATHER_INFO.registerCallback(weatherInfoCallback);
        BandProtocol.BandCommand.GET_WEATHER_LOCATIONS.registerCallback(locationsCallback);
        BandProtocol.BandCommand.GET_WEATHER_LOCATIONS_KEY.registerCallback(locationKeyCallback);
        BandProtocol.BandCommand.GET_WEATHER_CURRENT_CONDITIONS.registerCallback(currentConditionsCallback);
        BandProtocol.BandCommand.GET_WEATHER_HOUR_FORECASTS.registerCallback(hourForecastsCallback);
        BandProtocol.BandCommand.GET_WEATHER_DAY_FORECASTS.registerCallback(dayForecastsCallback);
        BandProtocol.BandCommand.SYNC_SETTINGS_SET_TIMEZONES.registerCallback(timeZonesCallback);

        // The result is only printed.
        boolean needStore = TimeZoneStore.getInstance(this.context).needStore(new Date());
        System.out.print("====: getTimeZones needStore:" + needStore);
    }

    @Override
    public void onConnected() {
        super.onConnected();
    }

    /**
     * Clears every request and update flag so the next connection starts fresh, and removes all
     * location requests. locationUpdateCount is zeroed so requestLocationUpdates registers again
     * next time.
     */
    @Override
    public void onDisconnect() {
        currentConditionsRequested = false;
        hourForecastsRequested = false;
        dayForecastsRequested = false;
        locationsUpdating = false;
        currentConditionsUpdating = false;
        hourForecastsUpdating = false;
        dayForecastsUpdating = false;
        weatherUpdating = false;
        locationUpdateCount = 0;
        // Failures while removing listeners are only logged so super.onDisconnect always runs.
        try {
            if (gpsListener != null) {
                lm.removeUpdates(gpsListener);
            }
            if (networkListener != null) {
                lm.removeUpdates(networkListener);
            }
            stopPhoneLocation();
        } catch (Exception e) {
            Logger.debug("weatherdebug", e.toString());
        }
        super.onDisconnect();
    }

    /**
     * Unregisters the receiver and stops the handler thread before dropping mHandler; later posts
     * then fail with NullPointerException, which the request* methods catch.
     */
    @Override
    public void onDestroy() {
        context.unregisterReceiver(mReceiver);
        handlerThread.quit();

        mHandler = null;
        locationUpdateCount = 0;
        try {
            if (gpsListener != null) {
                lm.removeUpdates(gpsListener);
            }
            if (networkListener != null) {
                lm.removeUpdates(networkListener);
            }
            stopPhoneLocation();
        } catch (Exception e) {
            Logger.debug("weatherdebug", e.toString());
        }
        super.onDestroy();
    }

    /**
     * Posts instead of fetching directly so fetchWeatherByType always runs on the handler thread;
     * the catch covers mHandler being null after onDestroy.
     */
    void requestWeatherInfo() {
        Logger.error("weatherdebug", "---getWeatherInfo---");
        try {

            mHandler.sendEmptyMessage(MSG_GET_WEATHER_INFO);
        } catch (NullPointerException e) {
            Logger.logException("weatherdebug", "", e);
        }
    }

    /**
     * Posts MSG_GET_WEATHER_LOCATIONS with the same null-handler guard as requestWeatherInfo.
     */
    void requestWeatherLocations() {
        Logger.error("weatherdebug", "---getWeatherLocations---");
        try {
            mHandler.sendEmptyMessage(MSG_GET_WEATHER_LOCATIONS);
        } catch (NullPointerException e) {
            Logger.logException("weatherdebug", "", e);
        }
    }

    /**
     * Posts MSG_GET_CURRENT_CONDITIONS with the same null-handler guard.
     */
    void requestCurrentConditions() {
        Logger.error("weatherdebug", "---getCurrentConditions---");
        try {

            mHandler.sendEmptyMessage(MSG_GET_CURRENT_CONDITIONS);
        } catch (NullPointerException e) {
            Logger.logException("weatherdebug", "", e);
        }
    }

    /**
     * Posts MSG_GET_HOUR_FORECASTS with the same null-handler guard.
     */
    void requestHourForecasts() {
        Logger.error("weatherdebug", "---getHourForecasts---");
        try {

            mHandler.sendEmptyMessage(MSG_GET_HOUR_FORECASTS);
        } catch (NullPointerException e) {
            Logger.logException("weatherdebug", "", e);
        }
    }

    /**
     * Posts MSG_GET_DAY_FORECASTS with the same null-handler guard.
     */
    void requestDayForecasts() {
        Logger.error("weatherdebug", "---getDayForecasts---");
        try {

            mHandler.sendEmptyMessage(MSG_GET_DAY_FORECASTS);
        } catch (NullPointerException e) {
            Logger.logException("weatherdebug", "", e);
        }
    }

    /**
     * Locates the phone and fetches everything on this thread, keeping weatherUpdating true for
     * the whole locate-and-fetch so repeat band requests are dropped.
     */
    private class WeatherInfoUpdateThread extends Thread {

        @Override
        public void run() {
            Logger.error("weatherdebug", "---WeatherInfoUpdateThread---");
            weatherUpdating = true;
            locationReceived = false;
            locateDevice();
            LocationWeatherTask task = new LocationWeatherTask();
            // Calls fetchLocationWeather directly rather than execute, so the result is ready
            // before weatherUpdating is cleared; dispatchResult only posts to mHandler, which
            // works from any thread.
            task.dispatchResult(task.fetchLocationWeather(currentLocation, STEP_ALL));
            weatherUpdating = false;
        }


    }

    /**
     * Same synchronous pattern as WeatherInfoUpdateThread, so locationsUpdating covers the whole
     * fetch.
     */
    private class WeatherLocationsUpdateThread extends Thread {

        @Override
        public void run() {
            Logger.error("weatherdebug", "---WeatherLocationsUpdateThread---");
            locationsUpdating = true;
            locationReceived = false;
            locateDevice();
            LocationWeatherTask task = new LocationWeatherTask();
            task.dispatchResult(task.fetchLocationWeather(currentLocation, STEP_LOCATIONS));
            locationsUpdating = false;
        }


    }

    /**
     * Unlike the two threads above, this one hands the fetch to execute, which returns at once.
     */
    private class CurrentConditionsUpdateThread extends Thread {

        @Override
        public void run() {
            Logger.error("weatherdebug", "---CurrentConditionsUpdateThread---");
            currentConditionsUpdating = true;
            locationReceived = false;
            locateDevice();
            // currentConditionsUpdating therefore drops back to false while the fetch may still
            // run; the requested flag set by the band callback is what keeps repeats out until the
            // reply is sent.
            new LocationWeatherTask().execute(currentLocation, STEP_CURRENT_CONDITIONS);
            currentConditionsUpdating = false;
        }

    }

    /**
     * Same locate-then-execute pattern for hourly forecasts.
     */
    private class HourForecastsUpdateThread extends Thread {

        @Override
        public void run() {
            Logger.error("weatherdebug", "---HourForecastsUpdateThread---");
            hourForecastsUpdating = true;
            locationReceived = false;
            locateDevice();
            new LocationWeatherTask().execute(currentLocation, STEP_HOUR_FORECASTS);
            hourForecastsUpdating = false;
        }

    }

    /**
     * Same locate-then-execute pattern for daily forecasts.
     */
    private class DayForecastsUpdateThread extends Thread {

        @Override
        public void run() {
            Logger.error("weatherdebug", "---DayForecastsUpdateThread---");
            dayForecastsUpdating = true;
            locationReceived = false;
            locateDevice();
            new LocationWeatherTask().execute(currentLocation, STEP_DAY_FORECASTS);
            dayForecastsUpdating = false;
        }

    }

    /**
     * Returns false only when running is set or no location provider is enabled; otherwise it
     * starts work and returns true. For every step but STEP_WEATHERKEY, a saved update time older
     * than ten minutes, or never saved (read as 0), starts a locating thread; a newer one reuses
     * the saved key.
     */
    public synchronized boolean fetchWeatherByType(int type) {
        Logger.info("weatherdebug", "---mRun---" + running);
        if (running) {
            return false;
        }
        // Either the GPS or the network provider being enabled is enough here, unlike
        // checkLocationReady, which demands GPS.
        if (isLocationEnabled(context)) {
            switch (type) {
                case STEP_LOCATIONS:
                    // Example: an update saved 4 minutes ago gives 240000 < 600000, so the saved
                    // key is reused without locating.
                    if (System.currentTimeMillis() - getLocationUpdateTime() >= UPDATE_TIME) {
                        new WeatherLocationsUpdateThread().start();
                    } else
                        new WeatherFetchTask().execute(getLocationKey(), STEP_LOCATIONS);
                    break;
                case STEP_CURRENT_CONDITIONS:
                    if (System.currentTimeMillis() - getLocationUpdateTime() >= UPDATE_TIME) {
                        new CurrentConditionsUpdateThread().start();
                    } else
                        new WeatherFetchTask().execute(getLocationKey(),
                            STEP_CURRENT_CONDITIONS);
                    break;
                case STEP_HOUR_FORECASTS:
                    if (System.currentTimeMillis() - getLocationUpdateTime() >= UPDATE_TIME) {
                        new HourForecastsUpdateThread().start();
                    } else
                        new WeatherFetchTask().execute(getLocationKey(), STEP_HOUR_FORECASTS);
                    break;
                case STEP_DAY_FORECASTS:
                    if (System.currentTimeMillis() - getLocationUpdateTime() >= UPDATE_TIME) {
                        new DayForecastsUpdateThread().start();
                    } else
                        new WeatherFetchTask().execute(getLocationKey(), STEP_DAY_FORECASTS);
                    break;
                case STEP_ALL:
                    if (System.currentTimeMillis() - getLocationUpdateTime() >= UPDATE_TIME) {
                        new WeatherInfoUpdateThread().start();
                    } else
                        new WeatherFetchTask().execute(getLocationKey(), STEP_ALL);
                    break;
                // Runs only with a non-empty saved key whose update time is at least ten minutes
                // old; otherwise nothing is started and the method still returns true.
                case STEP_WEATHERKEY:
                    if (!getLocationKey().equals("")) {
                        if (System.currentTimeMillis() - getLocationUpdateTime() < UPDATE_TIME) {
                            break;
                        }
                        new WeatherFetchTask().execute(getLocationKey(), STEP_WEATHERKEY);
                    }
                    break;
            }
        } else { // open GPS
            // Location off: the handler sends NETWORK_CLOSED_ERROR to the band and may show the
            // GPS dialog.
            mHandler.sendEmptyMessage(MSG_OPEN_GPS);
            Logger.info("weatherdebug", "---MSG_OPEN_GPS and return false---");
            return false;
        }
        return true;
    }

    /**
     * Only the custom start-location-update action leads to work; the other two actions are
     * logged.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.error("weatherdebug", "---CONNECTIVITY_ACTION--");

            } else if (action.equals("android.location.PROVIDERS_CHANGED")) {
                Logger.error("weatherdebug", "---PROVIDERS_CHANGED--");
            } else if (action.equals("com.jrdcom.gowatch.ACTION_START_LOCATION_UPDATE")) {
                // Handled on the handler thread, where startLocationsUpdate checks network and GPS
                // before starting a thread.
                mHandler.sendEmptyMessage(MSG_START_LOCATION_UPDATE);
            }
        }

    }

    /**
     * Fetches by the saved location key, skipping the locate step; params are the key String and
     * the Integer step.
     */
    class WeatherFetchTask extends AsyncTask<Object, Integer, Integer> {
        long startTime = 0;

        @Override
        protected Integer doInBackground(Object... params) {
            return fetchWeather(params);
        }

        /**
         * Returns the step unchanged in every case, so dispatchResult always posts the matching
         * send message and the send methods report any null field as FETCH_ERROR.
         */
        protected Integer fetchWeather(Object... params) {

            startTime = System.currentTimeMillis();
            int type;

            String locationKey = (String)params[0];
            type = (Integer)params[1];
            Logger.error("weatherdebug", "locationKey = " + locationKey + "type = " + type);

            LocationParser locationParser = new LocationParser();
            HourlyForecastParser hourlyForecastParser = new HourlyForecastParser();
            CurrentConditionsParser currentParser = new CurrentConditionsParser();
            DailyForecastParser dailyForecastParser = new DailyForecastParser();

            // The key step does not start locating; it waits up to 20 one-second polls for some
            // other path to report a fix, then sends whatever key locationInfo holds.
            if (type == STEP_WEATHERKEY) {
                int count = 0;
                while (count < 20) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (locationReceived) {
                        break;
                    }
                    count++;
                }
            } else {
                switch (type) {
                    // A failure sends FETCH_ERROR here without nulling the fields, and the step is
                    // still dispatched to sendWeatherInfo.
                    case STEP_ALL:
                        try {
                            currentConditions = currentParser.fetchCurrent(locationKey);
                            // The 2 asks the parser for two daily records, which fixes the daily
                            // payload at 2 × 19 bytes when both come back.
                            dayForecasts = dailyForecastParser.fetchDaily(locationKey, 2);
                            selectWeatherIcon();
                        } catch (Exception e) {
                            Logger.errorWithThrowable("weatherdebug", "getWeatherFromServer", e);
                            Logger.error("weatherdebug", e.toString());
                            sendError(FETCH_ERROR);
                            e.printStackTrace();
                        }

                        break;
                    // Failures null the field so sendDayForecasts reports FETCH_ERROR instead of
                    // sending old data.
                    case STEP_DAY_FORECASTS:
                        try {
                            dayForecasts = dailyForecastParser.fetchDaily(locationKey, 2);
                        } catch (Exception e) {
                            Logger.errorWithThrowable("weatherdebug", "getDayForecastsFromServer",
                                e);
                            dayForecasts = null;
                            Logger.error("weatherdebug", e.toString());
                            e.printStackTrace();
                        }

                        break;
                    case STEP_HOUR_FORECASTS:
                        try {
                            hourForecasts = hourlyForecastParser.fetchHourly(locationKey, 2);
                        } catch (Exception e) {
                            Logger.errorWithThrowable("weatherdebug",
                                "getHourForecastsFromServer", e);
                            hourForecasts = null;
                            Logger.error("weatherdebug", e.toString());
                            e.printStackTrace();
                        }

                        break;
                    case STEP_CURRENT_CONDITIONS:
                        try {
                            currentConditions = currentParser.fetchCurrent(locationKey);
                        } catch (Exception e) {
                            Logger.errorWithThrowable("weatherdebug",
                                "getCurrentConditionsFromServer", e);
                            currentConditions = null;
                            Logger.error("weatherdebug", e.toString());
                            e.printStackTrace();
                        }

                        break;
                    // Looks the place up by key in the language LocaleUtil reports for the web, so
                    // the city name the band shows follows the phone's language.
                    case STEP_LOCATIONS:
                        try {
                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);
                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            locationInfo = locationParser.fetchByKey(locationKey, currentLanguage);
                        } catch (Exception e) {
                            Logger.errorWithThrowable("weatherdebug", "getLocationsFromServer", e);
                            locationInfo = null;
                            Logger.error("weatherdebug", e.toString());
                            e.printStackTrace();
                        }

                        break;

                }
            }
            Logger.error("weatherdebug", "type = " + type);
            return type;
        }

        @Override
        public void onPostExecute(Integer result) {
            dispatchResult(result);
        }

        /**
         * Posts the send message for the step; a step without a case is dropped silently.
         */
        public void dispatchResult(Integer result) {
            switch (result) {
                case STEP_ALL:
                    mHandler.sendEmptyMessage(MSG_SEND_WEATHER_INFO);
                    break;
                case STEP_WEATHERKEY:
                    mHandler.sendEmptyMessage(MSG_SEND_WEATHER_LOCATIONS_KEY);
                    break;
                case STEP_LOCATIONS:
                    mHandler.sendEmptyMessage(MSG_SEND_WEATHER_LOCATIONS);
                    break;
                case STEP_CURRENT_CONDITIONS:
                    mHandler.sendEmptyMessage(MSG_SEND_CURRENT_CONDITIONS);
                    break;
                case STEP_HOUR_FORECASTS:
                    mHandler.sendEmptyMessage(MSG_SEND_HOUR_FORECASTS);
                    break;
                case STEP_DAY_FORECASTS:
                    mHandler.sendEmptyMessage(MSG_SEND_DAY_FORECASTS);
                    break;
            }
        }
    }

    /**
     * Runs every message on handlerThread, so the send methods, dialogs and LocationManager
     * registrations all happen on that one looper in posting order.
     */
    private class WeatherHandler extends Handler {


        public WeatherHandler(Looper Looper) {
            super(Looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.warn("weatherdebug", "handleMessage:" + msg.what);
            // Any exception from a step, such as a parse failure or an empty list in an encoder,
            // is logged here so one bad message does not stop the handler thread.
            try {
                switch (msg.what) {
                    // Broadcast-triggered city refresh; the band does not start it.
                    case MSG_START_LOCATION_UPDATE:
                        startLocationsUpdate();
                        break;
                    // The boolean from fetchWeatherByType is only logged; on false the
                    // MSG_OPEN_GPS path has already queued its own error.
                    case MSG_GET_WEATHER_LOCATIONS:
                        Logger.warn("weatherdebug",
                            "getWeatherInfo:  type = "
                                + STEP_LOCATIONS
                                + "and "
                                + fetchWeatherByType(STEP_LOCATIONS));
                        break;
                    case MSG_SEND_WEATHER_LOCATIONS:
                        sendWeatherLocations();
                        break;
                    case MSG_SEND_WEATHER_LOCATIONS_KEY:
                        sendWeatherLocationsKey();
                        break;
                    case MSG_SEND_CURRENT_CONDITIONS:
                        sendCurrentConditions();
                        break;
                    case MSG_GET_CURRENT_CONDITIONS:
                        Logger.warn("weatherdebug",
                            "getWeatherInfo:  type = "
                                + STEP_CURRENT_CONDITIONS
                                + "and "
                                + fetchWeatherByType(STEP_CURRENT_CONDITIONS));
                        break;
                    case MSG_SEND_HOUR_FORECASTS:
                        sendHourForecasts();
                        break;
                    case MSG_GET_HOUR_FORECASTS:
                        Logger.warn("weatherdebug",
                            "getWeatherInfo:  type = "
                                + STEP_HOUR_FORECASTS
                                + "and "
                                + fetchWeatherByType(STEP_HOUR_FORECASTS));
                        break;
                    case MSG_SEND_DAY_FORECASTS:
                        sendDayForecasts();
                        break;
                    case MSG_GET_DAY_FORECASTS:
                        Logger.warn("weatherdebug",
                            "getWeatherInfo:  type = "
                                + STEP_DAY_FORECASTS
                                + "and "
                                + fetchWeatherByType(STEP_DAY_FORECASTS));
                        break;
                    case MSG_GET_WEATHER_INFO:
                        Logger.warn("weatherdebug",
                            "getWeatherInfo:  type = "
                                + STEP_ALL
                                + "and "
                                + fetchWeatherByType(STEP_ALL));
                        break;
                    case MSG_SEND_WEATHER_INFO:
                        sendWeatherInfo();
                        break;
                    // Reads the code sendError put in the Bundle; a missing key would read as 0.
                    case MSG_SEND_ERROR:
                        int errorType = msg.getData().getInt(KEY_ERROR_CODE);
                        Logger.error("weatherdebug", "errorType = " + errorType);
                        sendWeatherErrorStatus(errorType);
                        break;
                    // Registering here, on the handler thread, makes the listeners deliver fixes
                    // through this looper while locateDevice sleeps on its worker thread.
                    case MSG_REQUEST_LOCATION_UPDATE:
                        requestLocationUpdates();
                        break;
                    case MSG_REMOVE_LOCATION_UPDATE:
                        removeLocationUpdates();
                        break;
                    // Removal is posted rather than called so it runs after messages already
                    // queued, then the band gets NETWORK_NONE_ERROR and the dialog may show.
                    case MSG_SHOW_NETWORK_DLG:
                        mHandler.sendEmptyMessage(MSG_REMOVE_LOCATION_UPDATE);
                        sendError(NETWORK_NONE_ERROR);
                        showNetworkDialog();
                        break;
                    // Same sequence for disabled location, sending NETWORK_CLOSED_ERROR.
                    case MSG_OPEN_GPS:
                        mHandler.sendEmptyMessage(MSG_REMOVE_LOCATION_UPDATE);
                        sendError(NETWORK_CLOSED_ERROR);
                        showGpsDialog();
                        break;
                    case MSG_GET_WEATHERKEY:
                        Logger.warn("weatherdebug",
                            "getWeatherkeyInfo:  type = "
                                + STEP_WEATHERKEY
                                + "and "
                                + fetchWeatherByType(STEP_WEATHERKEY));
                        break;
                }
            } catch (Exception e) {
                // Logged only; the message is not retried.
                Logger.logException("weatherdebug", "", e);
            }
        }

    }

    /**
     * Fetches by a fresh fix: params are a Location, possibly null, and the Integer step. Each
     * step resolves the place by geoposition, saves a changed key, then fetches its data; the
     * update time is saved at the end whatever happened.
     */
    class LocationWeatherTask extends AsyncTask<Object, Integer, Integer> {
        long startTime = 0;

        @Override
        protected Integer doInBackground(Object... params) {
            return fetchLocationWeather(params);
        }

        protected Integer fetchLocationWeather(Object... params) {

            startTime = System.currentTimeMillis();
            int type;

            // This local shadows the field, so the task uses the fix passed at execute time even
            // if a listener replaces currentLocation later.
            Location currentLocation = (Location)params[0];
            type = (Integer)params[1];
            Logger.error("weatherdebug", "currentLocation = " + currentLocation + "type = " + type);

            LocationParser locationParser = new LocationParser();
            HourlyForecastParser hourlyForecastParser = new HourlyForecastParser();
            CurrentConditionsParser currentParser = new CurrentConditionsParser();
            DailyForecastParser dailyForecastParser = new DailyForecastParser();

            // Without a fix each step sends LOCATE_ERROR and returns STEP_LOCATE_FAILED, which
            // dispatchResult ignores, so the band sees only the error.
            switch (type) {
                case STEP_ALL:
                    try {
                        if (currentLocation != null) {

                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);

                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            // The lookup language follows LocaleUtil.getWebLanguageTag, so the
                            // stored city name is localized.
                            locationInfo = locationParser.fetchByGeoposition(currentLocation,
                                currentLanguage);
                            if (locationInfo != null) {
                                Logger.error("weatherdebug",
                                    "mLocationInfo.Key = " + locationInfo.key);
                                Logger.error("weatherdebug",
                                    "getLastLocationKey = " + getLocationKey());
                                // A changed key is saved and, for this step and STEP_LOCATIONS,
                                // the city name is stored in WatchSettings; the same key skips
                                // both writes.
                                if (locationInfo.key.equals(getLocationKey())) {
                                    Logger.error("weatherdebug", "Same City");
                                } else {
                                    saveLocationKey(locationInfo.key);
                                    WatchSettings.getInstance(context).setLocationCity(
                                        locationInfo.localizedName);
                                }
                                // Data is fetched with the key just resolved, not the saved one,
                                // so a move to another city is reflected at once.
                                currentConditions = currentParser.fetchCurrent(locationInfo.key);
                                dayForecasts = dailyForecastParser.fetchDaily(locationInfo.key, 2);
                                selectWeatherIcon();

                            } else {
                                // A failed lookup leaves both fields null, which sendWeatherInfo
                                // reports as FETCH_ERROR.
                                currentConditions = null;
                                dayForecasts = null;
                            }
                        } else {

                            // Both branches do the same thing; an empty saved key adds only an
                            // extra log line.
                            if (getLocationKey().equals("")) {

                                Logger.error("weatherdebug",
                                    "can't get weather info without locationkey");
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);

                            } else {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            }
                            type = STEP_LOCATE_FAILED;
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("weatherdebug", "getWeatherFromServer", e);
                        Logger.error("weatherdebug", e.toString());
                        // Unlike the per-type steps, STEP_ALL sends FETCH_ERROR directly on an
                        // exception and still dispatches, so sendWeatherInfo runs with whatever
                        // the fields hold.
                        sendError(FETCH_ERROR);
                        e.printStackTrace();
                    }

                    break;
                // Day, hour and current steps save a changed key but do not update the city name
                // in WatchSettings.
                case STEP_DAY_FORECASTS:
                    try {
                        if (currentLocation != null) {

                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);

                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            locationInfo = locationParser.fetchByGeoposition(currentLocation,
                                currentLanguage);
                            if (locationInfo != null) {
                                if (locationInfo.key.equals(getLocationKey())) {
                                    Logger.error("weatherdebug", "Same City");
                                } else {
                                    saveLocationKey(locationInfo.key);
                                }
                                dayForecasts = dailyForecastParser.fetchDaily(locationInfo.key, 2);
                            } else
                                dayForecasts = null;
                        } else {

                            if (getLocationKey().equals("")) {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            } else {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            }
                            // Marking the step failed stops dispatchResult from calling
                            // sendDayForecasts, which would otherwise add FETCH_ERROR to the
                            // LOCATE_ERROR already sent.
                            type = STEP_LOCATE_FAILED;
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("weatherdebug", "getDayForecastsFromServer", e);
                        dayForecasts = null;
                        Logger.error("weatherdebug", e.toString());
                        e.printStackTrace();
                    }

                    break;
                case STEP_HOUR_FORECASTS:
                    try {
                        if (currentLocation != null) {

                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);

                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            locationInfo = locationParser.fetchByGeoposition(currentLocation,
                                currentLanguage);
                            if (locationInfo != null) {
                                if (locationInfo.key.equals(getLocationKey())) {
                                    Logger.error("weatherdebug", "Same City");
                                } else {
                                    saveLocationKey(locationInfo.key);
                                }
                                hourForecasts = hourlyForecastParser.fetchHourly(locationInfo.key, 2);
                            } else {
                                hourForecasts = null;
                            }
                        } else {

                            if (getLocationKey().equals("")) {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            } else {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            }
                            type = STEP_LOCATE_FAILED;
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("weatherdebug", "getHourForecastsFromServer", e);
                        hourForecasts = null;
                        Logger.error("weatherdebug", e.toString());
                        e.printStackTrace();
                    }

                    break;
                // Same flow as the day step, fetching current conditions only; selectWeatherIcon
                // is not applied on this path.
                case STEP_CURRENT_CONDITIONS:
                    try {
                        if (currentLocation != null) {

                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);

                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            locationInfo = locationParser.fetchByGeoposition(currentLocation,
                                currentLanguage);
                            if (locationInfo != null) {
                                if (locationInfo.key.equals(getLocationKey())) {
                                    Logger.error("weatherdebug", "Same City");
                                } else {
                                    saveLocationKey(locationInfo.key);
                                }
                                currentConditions = currentParser.fetchCurrent(locationInfo.key);
                            } else {
                                currentConditions = null;
                            }
                        } else {

                            if (getLocationKey().equals("")) {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                                type = STEP_LOCATE_FAILED;
                            } else {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                                type = STEP_LOCATE_FAILED;
                            }
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("weatherdebug", "getCurrentConditionsFromServer", e);
                        currentConditions = null;
                        Logger.error("weatherdebug", e.toString());
                        e.printStackTrace();
                    }

                    break;
                // Resolves the city only; locationInfo is what sendWeatherLocations reads once
                // this step is dispatched.
                case STEP_LOCATIONS:
                    try {
                        if (currentLocation != null) {

                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);

                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            locationInfo = locationParser.fetchByGeoposition(currentLocation,
                                currentLanguage);
                            // A null lookup leaves locationInfo null, which sendWeatherLocations
                            // reports as FETCH_ERROR.
                            if (locationInfo != null) {
                                Logger.error("weatherdebug",
                                    "mLocationInfo.Key = " + locationInfo.key);
                                Logger.error("weatherdebug",
                                    "getLastLocationKey = " + getLocationKey());
                                if (locationInfo.key.equals(getLocationKey())) {
                                    Logger.error("weatherdebug", "Same City");
                                } else {
                                    saveLocationKey(locationInfo.key);
                                    WatchSettings.getInstance(context).setLocationCity(
                                        locationInfo.localizedName);

                                }
                            }
                        } else {

                            if (getLocationKey().equals("")) {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            } else {
                                Logger.error("weatherdebug", "Locate failed");
                                sendError(LOCATE_ERROR);
                            }
                            type = STEP_LOCATE_FAILED;
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("weatherdebug", "getLocationsFromServer", e);
                        locationInfo = null;
                        Logger.error("weatherdebug", e.toString());
                        e.printStackTrace();
                    }

                    break;
                // Saves the key and city unconditionally, then tells the phone through a
                // broadcast; the band gets nothing since this step has no dispatch case.
                case STEP_Locations_UPDATE:
                    try {
                        if (currentLocation != null) {

                            String currentLanguage = LocaleUtil.getWebLanguageTag(context);

                            Logger.error("weatherdebug", "currentLanguage = " + currentLanguage);
                            locationInfo = locationParser.fetchByGeoposition(currentLocation,
                                currentLanguage);
                            if (locationInfo != null) {
                                Logger.error("weatherdebug",
                                    "mLocationInfo.Key = " + locationInfo.key);
                                Logger.error("weatherdebug",
                                    "LocalizedName = " + locationInfo.localizedName);
                                saveLocationKey(locationInfo.key);
                                WatchSettings.getInstance(context).setLocationCity(
                                    locationInfo.localizedName);
                                // Receivers get the localized city in the location_city extra.
                                Intent intent =
                                    new Intent(
                                        "com.jrdcom.gowatch.ACTION_LOCATION_UPDATE");
                                intent.putExtra("location_city", locationInfo.localizedName);
                                context.sendBroadcast(intent);
                            }
                        } else {

                            // Without a fix the broadcast still goes out with an empty city, so
                            // listeners learn the refresh ended.
                            Logger.error("weatherdebug", "Locate failed");
                            Intent intent =
                                new Intent(
                                    "com.jrdcom.gowatch.ACTION_LOCATION_UPDATE");
                            intent.putExtra("location_city", "");
                            context.sendBroadcast(intent);
                            type = STEP_LOCATE_FAILED;
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("weatherdebug", "getLocationsFromServer", e);
                        locationInfo = null;
                        Logger.error("weatherdebug", e.toString());
                        e.printStackTrace();
                    }

                    break;
            }
            // Saved even when locating or fetching failed, so for the next ten minutes
            // fetchWeatherByType reuses the saved key instead of locating again.
            saveLocationUpdateTime(System.currentTimeMillis());
            Logger.error("weatherdebug", "type = " + type);
            return type;
        }

        @Override
        public void onPostExecute(Integer result) {
            dispatchResult(result);
        }

        /**
         * Same mapping as WeatherFetchTask.dispatchResult; STEP_LOCATE_FAILED and
         * STEP_Locations_UPDATE fall through with nothing posted.
         */
        public void dispatchResult(Integer result) {
            switch (result) {
                case STEP_ALL:
                    mHandler.sendEmptyMessage(MSG_SEND_WEATHER_INFO);
                    break;
                case STEP_WEATHERKEY:
                    mHandler.sendEmptyMessage(MSG_SEND_WEATHER_LOCATIONS_KEY);
                    break;
                case STEP_LOCATIONS:
                    mHandler.sendEmptyMessage(MSG_SEND_WEATHER_LOCATIONS);
                    break;
                case STEP_CURRENT_CONDITIONS:
                    mHandler.sendEmptyMessage(MSG_SEND_CURRENT_CONDITIONS);
                    break;
                case STEP_HOUR_FORECASTS:
                    mHandler.sendEmptyMessage(MSG_SEND_HOUR_FORECASTS);
                    break;
                case STEP_DAY_FORECASTS:
                    mHandler.sendEmptyMessage(MSG_SEND_DAY_FORECASTS);
                    break;
            }
        }
    }

    /**
     * Replaces currentConditions.weatherIcon with one chosen from the weather string array by
     * matching weatherText. With no match the icon is left as parsed; with several, the time of
     * day picks between them.
     */
    public void selectWeatherIcon() {
        // Each array entry is read as "icon,text"; entries with fewer than two comma-separated
        // parts are skipped, and a non-numeric icon makes Integer.valueOf throw into the caller's
        // catch.
        String[] text_array = context.getResources().getStringArray(R.array.weather);
        String text = "";
        if (currentConditions != null) {
            text = currentConditions.weatherText;
        }
        List<Integer> icons = new ArrayList<Integer>();
        for (String pattern : text_array) {
            String[] model_array = pattern.split(",");
            if (model_array.length >= 2 && model_array[1].equals(text)) {
                icons.add(Integer.valueOf(model_array[0]));
            }
        }
        // Example: entries "5,X" and "36,X" with weatherText X give icons [5, 36]; between the
        // first day's sunrise and sunset 5 is chosen, otherwise 36.
        if (icons.size() > 0) {
            if (icons.size() == 1) {
                currentConditions.weatherIcon = icons.get(0);
            } else if (icons.size() >= 2) {
                // Seconds, to compare with the sunrise and sunset epochs of the first daily
                // record; with two or more matches dayForecasts must hold at least one record.
                long epochTime = System.currentTimeMillis() / 1000;
                long sunEpochRise = dayForecasts.get(0).sunEpochRise;
                long sunEpochSet = dayForecasts.get(0).sunEpochSet;
                if (epochTime >= sunEpochRise && epochTime <= sunEpochSet) {
                    // The loop does not break, so if several matching icons are 32 or below, the
                    // last one in array order wins.
                    for (Integer icon : icons) {
                        if (icon <= 32) {
                            currentConditions.weatherIcon = icon;
                        }
                    }
                } else {
                    // At night only icons 33 and above qualify, again keeping the last match; with
                    // none in range the parsed icon stays.
                    for (Integer icon : icons) {
                        if (icon >= 33) {
                            currentConditions.weatherIcon = icon;
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread for up to about 25 seconds: first waits for a fused fix, then for
     * LocationManager listeners, then falls back to last known fixes. Must not run on the handler
     * thread, since it relies on that thread to register and remove the listeners it posts for.
     */
    private void locateDevice() {

        // A locate already in progress is joined rather than restarted, so its fused request and
        // any fix already stored are kept.
        if (!locating) {
            currentLocation = null;
            requestPhoneLocation();

            locating = true;
            locationReceived = false;
        }

        // Up to 15 one-second polls; onPhoneLocation sets locationReceived and clears locating
        // together, which ends the wait early.
        for (int i = 0; i < 15; ++i) {
            try {
                if (locationReceived && !locating) {
                    break;
                }
                Logger.error("weatherdebug", "Locating...");
                Thread.sleep(1000);
            } catch (Exception e) {
                Logger.debug("weatherdebug", e.toString());
                e.printStackTrace();
            }
        }

        // Stops the fused request whether or not it produced a fix, so at most one is ever left
        // running.
        stopPhoneLocation();
        locating = false;

        // The listener fallback runs only when neither a fix nor a received flag exists; a fix
        // already reported by a listener skips it.
        if (currentLocation == null && !locationReceived) {

            // Posted, so registration happens on the handler thread; the ten polls below give the
            // providers time to report.
            mHandler.sendEmptyMessage(MSG_REQUEST_LOCATION_UPDATE);

            for (int i = 0; i < 10; ++i) {
                try {
                    if (locationReceived) {
                        break;
                    }
                    Logger.error("weatherdebug", "Locating...");
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.debug("weatherdebug", e.toString());
                    e.printStackTrace();
                }
            }

            // With locationUpdateCount at most 1, this removal and the one at the end are safe
            // together: the second finds the count at 0 and does nothing.
            mHandler.sendEmptyMessage(MSG_REMOVE_LOCATION_UPDATE);
        }
        // Last resort: an older cached fix is used rather than failing the request.
        if (currentLocation == null) {
            findLastKnownLocation();
        }

        if (currentLocation == null) {
            Logger.info("weatherdebug", "mLocation = null");
        } else {
            Logger.error("weatherdebug", "Flat = " + currentLocation.getLatitude() + " Flon = "
                + currentLocation.getLongitude());
        }
        Logger.error("weatherdebug", "mLocation = " + currentLocation);

        // Posted on every path, so listeners registered by any earlier request are also removed
        // once locating ends.
        mHandler.sendEmptyMessage(MSG_REMOVE_LOCATION_UPDATE);
    }

    /**
     * Asks the provider chosen by criteria for its last fix; if that gives nothing, compares the
     * gps and network last fixes with isBetterLocation. Updates currentLocation as well as
     * returning it.
     */
    @SuppressLint("MissingPermission")
    private Location findLastKnownLocation() {
        // fall back to the last known location of the best provider, then of gps / network
        Criteria mCriteria = new Criteria();
        // Low power and no altitude or bearing, with cost allowed; these criteria only steer which
        // provider getBestProvider names.
        mCriteria.setAccuracy(2);
        mCriteria.setAltitudeRequired(false);
        mCriteria.setBearingRequired(false);
        mCriteria.setCostAllowed(true);
        mCriteria.setPowerRequirement(Criteria.POWER_LOW);

        // enabledOnly is false, so the named provider may be disabled; its last known fix is still
        // used if one exists.
        bestProvider = lm.getBestProvider(mCriteria, false);
        currentLocation = lm.getLastKnownLocation(bestProvider);

        // gps and network fixes are read only for providers enabled now; a disabled one keeps the
        // value from an earlier call.
        if (currentLocation == null) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // Ties and a null gps fix go to the network fix, which may itself be null.
            if (isBetterLocation(gpsLocation, networkLocation)) {
                currentLocation = gpsLocation;

            } else {

                currentLocation = networkLocation;
            }
        }
        return currentLocation;

    }

    /**
     * Demands both connectivity and an enabled GPS provider; a failure posts the matching dialog
     * message and returns false, so callers need not report it.
     */
    private boolean checkLocationReady() {
        if (isNetworkAvailable()) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            } else {
                mHandler.sendEmptyMessage(MSG_OPEN_GPS);
                return false;
            }
        } else {
            mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DLG);
            return false;
        }
    }

    /**
     * Registers both LocationManager listeners at most once until removeLocationUpdates runs; a
     * call while already registered changes nothing but the traffic snapshot.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        Logger.info("weatherdebug", "requestLocationUpdate");
        Logger.info("weatherdebug", "before mLocationUpdateRepuestCount = " + locationUpdateCount);
        // Snapshot for the traffic log in networkListener, retaken on every call even when no
        // registration follows.
        rxBytes = TrafficStats.getUidRxBytes(uid);
        txBytes = TrafficStats.getUidTxBytes(uid);
        // The counter guard keeps a second request from registering the same listeners again while
        // the first is active.
        if (locationUpdateCount == 0) {
            try {

                Logger.error("weatherdebug", "mStrLocation = " + bestProvider);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Every 5000 ms with no minimum distance; without a looper argument the
                    // listeners deliver on the calling thread's looper, the handler thread here.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0,
                        networkListener);
                }
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener);
                }

                // Counted even if neither provider was enabled, so the next removal still runs its
                // cleanup.
                locationUpdateCount++;
            } catch (Exception e) {
                Logger.info("weatherdebug", e.toString());
            }
        }
        Logger.info("weatherdebug", "after mLocationUpdateRepuestCount = " + locationUpdateCount);
    }

    /**
     * Removes both listeners and any fused request, then clears locating; with the counter at 0 it
     * does nothing at all.
     */
    public void removeLocationUpdates() {
        Logger.info("weatherdebug", "removeLocationUpdate");
        Logger.info("weatherdebug", "mLocationUpdateRepuestCount = " + locationUpdateCount);
        // The guard makes repeated removals harmless, as locateDevice relies on when it posts
        // removal twice.
        if (locationUpdateCount > 0) {

            locationUpdateCount--;

            Logger.debug("weatherdebug", "removeLocationUpdate success");
            try {
                if (gpsListener != null) {
                    lm.removeUpdates(gpsListener);
                }

                if (networkListener != null) {
                    lm.removeUpdates(networkListener);
                }
                // Stopping the fused request here also means a location-update removal posted
                // while locateDevice is still in its first wait cancels that wait's fused request.
                stopPhoneLocation();
                locating = false;
            } catch (Exception e) {
                Logger.error("weatherdebug", e.toString());
            }
        }
    }

    /**
     * Shows a GPS settings prompt over other apps, at most once per 24 hours and never while one
     * is already shown.
     */
    private void showGpsDialog() {
        if (gpsDialog == null && shouldShowDialog("Gps")) {
            // Switches the app language to the one saved for the phone before building, so the
            // dialog strings come out in that language.
            String language =
                WatchSettings.getInstance(context).getAbbPhoneLanguage();
            if (!LocaleUtil.getDefaultLanguage()
                .equals(language)) {
                LocaleUtil.setAppLanguage(context, language);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.string_dialog_open_gps_title);
            dialog.setMessage(R.string.string_dialog_open_gps_message).setPositiveButton(
                R.string.str_set_bluetooth_open, (dialog12, which) -> {
                    gpsDialog = null;
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }).setNegativeButton(R.string.str_sync_later, (dialog1, which) -> {
                gpsDialog = null;
            });
            gpsDialog = dialog.create();

            // A context that is not an activity needs an overlay window type:
            // TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT before.
            gpsDialog.getWindow()
                .setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // Outside taps cannot dismiss it, so gpsDialog is cleared through one of the two
            // buttons.
            gpsDialog.setCanceledOnTouchOutside(false);
            gpsDialog.show();
            // Stamps the show time under "Gps" in the Weather preferences, starting the 24-hour
            // quiet period.
            markDialogShown("Gps");
        }
    }

    /**
     * Same pattern as showGpsDialog for the network prompt, stamped under "NetWork"; the positive
     * button opens wireless settings.
     */
    private void showNetworkDialog() {
        if (networkDialog == null && shouldShowDialog("NetWork")) {
            String language =
                WatchSettings.getInstance(context).getAbbPhoneLanguage();
            // Compares the language of the default locale with the saved phone language before
            // switching.
            if (!LocaleUtil.getDefaultLocale()
                .getLanguage()
                .equals(language)) {
                LocaleUtil.setAppLanguage(context, language);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.string_dialog_open_network_title);
            dialog.setMessage(R.string.string_dialog_open_network_message).setPositiveButton(
                R.string.settings, (dialog2, which) -> {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        networkDialog = null;
                    }
                )
                .setNegativeButton(R.string.str_sync_later, (dialog3, which) -> {
                    networkDialog = null;
                });

            networkDialog = dialog.create();

            networkDialog.getWindow()
                .setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            networkDialog.setCanceledOnTouchOutside(false);
            networkDialog.show();
            markDialogShown("NetWork");
        }
    }

    /**
     * True when more than 24 hours have passed since markDialogShown stamped this action; a
     * never-stamped action reads 0 and is always shown.
     */
    private boolean shouldShowDialog(String action) {
        SharedPreferences sp =
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE);

        // 24 × 60 × 60 × 1000 = 86400000 ms; a dialog shown 23 hours ago is suppressed.
        if (System.currentTimeMillis() - sp.getLong(action, 0) > 24 * 60 * 60 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * commit writes synchronously, so a check right after sees the new stamp.
     */
    private void markDialogShown(String action) {
        SharedPreferences.Editor sp =
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE)
                .edit();
        sp.putLong(action, System.currentTimeMillis());
        sp.commit();
    }

    /**
     * Stores the key under location_key; the geoposition steps call this only when the key differs
     * from the saved one.
     */
    private void saveLocationKey(String key) {
        SharedPreferences.Editor sp =
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE)
                .edit();
        sp.putString("location_key", key);
        sp.commit();
    }

    /**
     * Returns an empty string when no key was ever saved, which fetchWeatherByType and the failure
     * branches test for.
     */
    private String getLocationKey() {
        SharedPreferences sp =
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE);
        return sp.getString("location_key", "");
    }
    /**
     * Time of the last geoposition attempt, successful or not; fetchWeatherByType compares it with
     * UPDATE_TIME.
     */
    private void saveLocationUpdateTime(long time) {
        SharedPreferences.Editor sp =
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE)
                .edit();
        sp.putLong("updata_location_time", time);
        sp.commit();
    }

    /**
     * Never saved reads as 0, which always looks older than ten minutes and forces a locate.
     */
    private long getLocationUpdateTime() {
        SharedPreferences sp =
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE);
        return sp.getLong("updata_location_time", 0);
    }

    /**
     * Counts only a connected mobile or Wi-Fi network as available; other network types return
     * false. Both branches log the two states before returning.
     */
    boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Either transport being connected is enough; each NetworkInfo may be null when the device
        // lacks that type.
        if ((mobileInfo != null && mobileInfo.isConnected())
            || (wifiInfo != null && wifiInfo.isConnected())) {
            if (mobileInfo != null && wifiInfo != null) {
                Logger.error("weatherdebug", "mobileInfo.isConnected() = "
                    + mobileInfo.isConnected() + " wifiInfo.isConnected() = "
                    + wifiInfo.isConnected());
            } else {
                Logger.error("weatherdebug", "mobileInfo = " + mobileInfo + " wifiInfo = "
                    + wifiInfo);
            }
            return true;
        }
        Logger.warn("weatherdebug", "NetworkInfo is not active ");
        if (mobileInfo != null && wifiInfo != null) {
            Logger.error("weatherdebug", "mobileInfo.isConnected() = " + mobileInfo.isConnected()
                + " wifiInfo.isConnected() = " + wifiInfo.isConnected());
        } else {
            Logger.error("weatherdebug", "mobileInfo = " + mobileInfo + " wifiInfo = " + wifiInfo);
        }
        return false;

    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            // No new location is never better
            return false;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer
        boolean isSignificantlyNewer =
            location.getElapsedRealtimeNanos() > currentBestLocation.getElapsedRealtimeNanos() + 11;
        // Any fix more than 11 ns newer by elapsed realtime wins outright; accuracy is compared
        // only when neither fix is that much newer.
        if (isSignificantlyNewer) {
            return true;
        }

        // Check whether the new location fix is more accurate
        if (!location.hasAccuracy()) {
            return false;
        }
        if (!currentBestLocation.hasAccuracy()) {
            return true;
        }
        // A smaller accuracy radius is better: at equal times a 20 m fix beats a 50 m one.
        return location.getAccuracy() < currentBestLocation.getAccuracy();
    }

    /**
     * Either the GPS or the network provider being enabled counts; fetchWeatherByType uses this
     * before any fetch.
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
            (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Logger.error("weatherdebug", "gps status = " + gps + " network status = " + network);
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * Starts a fused-location request after checking location settings; updates begin only if that
     * check succeeds, and a failed check is just logged, leaving locateDevice to its fallbacks.
     */
    @SuppressLint("MissingPermission")
    public void requestPhoneLocation() {
        // Cancels any earlier fused request first, so only one callback registration exists at a
        // time.
        stopPhoneLocation();

        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
        }
        // A 60-second interval with 30 seconds fastest; onPhoneLocation stops the request after
        // the first fix, so in practice one fix is taken.
        LocationRequest request = LocationRequest.create();
        request.setInterval(60000L);
        request.setFastestInterval(30000L);
        request.setPriority(100);

        // The settings check uses the same request, so it tests the settings that request needs.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

        com.google.android.gms.tasks.Task<LocationSettingsResponse> task =
            LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
        task.addOnSuccessListener(result -> {
            Log.i("weatherdebug", "startGetPhoneLocation: success");
            // stopPhoneLocation may have nulled fusedClient before the check finished; in that
            // case no updates are requested.
            if (fusedClient != null) {
                fusedClient.requestLocationUpdates(request, phoneLocationCallback,
                    Looper.getMainLooper());
            }
        });
        // The resolvable flag is computed but nothing is done with it; the failure only ends up in
        // the log.
        task.addOnFailureListener(e -> {
            Log.i("weatherdebug",
                "startGetPhoneLocation: " + e.getMessage());
            boolean resolvable = e instanceof ResolvableApiException;
        });
    }

    /**
     * Nulling fusedClient marks the request as stopped; requestPhoneLocation creates a new client
     * next time.
     */
    public void stopPhoneLocation() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(phoneLocationCallback);
            fusedClient = null;
        }
    }

    /**
     * Keeps only latitude and longitude in a fresh Location, so accuracy and timestamp from the
     * fused fix are not carried over.
     */
    private void onPhoneLocation(Location location) {
        Log.i("weatherdebug", "startGetPhoneLocation getPhoneSuccessNext: "
            + location.getLongitude() + location.getLatitude());

        Location mocLocation = new Location("BDLocation");
        mocLocation.setLatitude(location.getLatitude());
        mocLocation.setLongitude(location.getLongitude());
        currentLocation = mocLocation;
        // Setting locationReceived here while clearing locating below is what ends the first wait
        // loop in locateDevice.
        locationReceived = true;
        // Stops after the first fix, which also nulls fusedClient, so later results in the same
        // batch arrive with no active request.
        stopPhoneLocation();
        locating = false;
    }
}
