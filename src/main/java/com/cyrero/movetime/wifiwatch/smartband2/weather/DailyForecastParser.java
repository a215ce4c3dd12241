/*
 * Fetches a multi-day forecast for one location key and turns the JSON reply into a list of
 * DailyForecastInfo, one entry per day. fetchDaily maps a small option number to the endpoint's
 * day-range segment, requests details and metric units, and passes any non-null body to parse.
 * parse treats a root object that carries a Code key as an error reply and returns null. Otherwise
 * it walks the DailyForecasts array, fills one new object per element and appends it to the list
 * held in the forecasts field. JSON errors are logged, and the list built so far is returned.
 */
package com.cyrero.movetime.wifiwatch.smartband2.weather;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyForecastParser extends WeatherHttpBase {

    private static final String TAG = "weatherinfo";

    /**
     * List from the latest parse. Each call assigns either a new ArrayList or, for an error reply,
     * null, so lists returned earlier stay as they were.
     */
    private List<DailyForecastInfo> forecasts;

    /**
     * Returns null both when httpGet yields null and when the reply carries an error Code, so a
     * caller cannot tell the two cases apart from the result. Exceptions from httpGet propagate.
     */
    public List<DailyForecastInfo> fetchDaily(String locationKey, int forecastNextDays) throws Exception {

        Logger.info(TAG,"locationKey = "+locationKey);

        // Map the requested range option to the endpoint's path segment
        String dayUrl;
        // Options 1 to 6 select 1, 5, 10, 15, 25 and 25 days, so options 5 and 6 share the 25-day
        // segment. Any other value, such as 0 or 7, falls back to the 1-day request. For example,
        // forecastNextDays = 3 gives the path daily/10day/ followed by the key.
        switch (forecastNextDays) {
            case 1:
                dayUrl = "1day";
                break;
            case 2:
                dayUrl = "5day";
                break;
            case 3:
                dayUrl = "10day";
                break;
            case 4:
                dayUrl = "15day";
                break;
            case 5:
                dayUrl = "25day";
                break;
            case 6:
                dayUrl = "25day";
                break;
            default:
                dayUrl = "1day";
                break;
        }


        // The parser reads a single Value for each temperature, so the metric=true option here
        // decides the unit of temperatureMinimum and temperatureMaximum.
        String jsonString = httpGet("http://api.accuweather.com/forecasts/v1/daily/"+dayUrl+"/"+ locationKey +".json?"
                +"apikey=YOUR_ACCUWEATHER_API_KEY&details=true&metric=true");

        if (jsonString != null) {
            return parse(jsonString);
        } else {
            return null;
        }
    }

    /**
     * One day's forecast. Sun and moon times come both as the reply's text strings and as epoch
     * numbers. Keys that hold JSON null leave their fields at Java defaults: null for strings and
     * 0 for numbers.
     */
    public class DailyForecastInfo {

        public String date;
        public long epochDate;
        public String sunRise;
        public long sunEpochRise;
        public String sunSet;
        public long sunEpochSet;
        public String moonRise;
        public long moonEpochRise;
        public String moonSet;
        public long moonEpochSet;
        public String temperatureMinimum;
        public String temperatureMaximum;
        public int dayIcon;
        public String dayIconPhrase;
        public int nightIcon;
        public String nightIconPhrase;
    }

    /**
     * A null jsonString makes the length call throw NullPointerException. The general handler
     * catches it, so the empty list is returned.
     */
    public List<DailyForecastInfo> parse(String jsonString){

        Logger.info(TAG,"parseJSON");
        forecasts = new ArrayList<>();

        try {
            Logger.info(TAG,"jsonString length " + jsonString.length());
            JSONObject root = new JSONObject(jsonString);
            // A root with a Code key counts as an error reply: the field is set to null and null
            // is returned before DailyForecasts is read.
            if(!root.has("Code")){
                Logger.info(TAG,"not include error Code value!");
            }else {
                Logger.info(TAG,"---DailyForecasts : AccuWeather Bad Request---");
                Logger.info(TAG,"error code = "+root.getString("Code"));
                forecasts = null;
                return forecasts;
            }
            // A missing DailyForecasts key throws here, so the list comes back empty.
            JSONArray jsonArray = root.getJSONArray("DailyForecasts");
            Logger.info(TAG,"array length " + jsonArray.length());

            int i = 0;
            // Each element gets its own object, which is appended only after all of its keys are
            // read. An exception midway drops that element and stops the loop, while earlier days
            // stay in the list. For example, if the third day lacks the Moon key, the list holds
            // two entries.
            while (i < jsonArray.length()) {
                DailyForecastInfo forecastsInfo = new DailyForecastInfo();
                JSONObject item = jsonArray.getJSONObject(i++);

                Logger.debug(TAG,"count : "+i);

                // get throws for an absent key, whereas an explicit JSON null only skips the
                // assignment and logs. Every key checked in this loop behaves that way.
                if (item.get("Date")!= JSONObject.NULL) {
                    forecastsInfo.date = item.getString("Date");
                    Logger.debug(TAG,"mDailyForecastsInfo.Date = "+forecastsInfo.date);
                } else {
                    Logger.debug(TAG,"Date = null");
                }

                if (item.get("EpochDate")!= JSONObject.NULL) {
                    forecastsInfo.epochDate = item.getLong("EpochDate");
                    Logger.debug(TAG,"mDailyForecastsInfo.EpochDate = "+forecastsInfo.epochDate);
                } else {
                    Logger.debug(TAG,"EpochDate = null");
                }

                // Sun and Moon each carry text Rise and Set times plus EpochRise and EpochSet. A
                // JSON null Sun or Moon block leaves all four of its fields at their defaults.
                if (item.get("Sun")!= JSONObject.NULL) {
                    Logger.debug(TAG,"get Sun success");
                    JSONObject sunItem = item.getJSONObject("Sun");
                    if (sunItem.get("Rise")!= JSONObject.NULL) {
                        forecastsInfo.sunRise = sunItem.getString("Rise");
                        Logger.info(TAG,"mDailyForecastsInfo.SunRise = "+forecastsInfo.sunRise);
                    } else {
                        Logger.debug(TAG,"Sun Rise = null");
                    }

                    if (sunItem.get("EpochRise")!= JSONObject.NULL) {
                        forecastsInfo.sunEpochRise = sunItem.getLong("EpochRise");
                        Logger.debug(TAG,"mDailyForecastsInfo.SunEpochRise = "+forecastsInfo.sunEpochRise);
                    } else {
                        Logger.debug(TAG,"Sun EpochRise = null");
                    }

                    if (sunItem.get("Set")!= JSONObject.NULL) {
                        forecastsInfo.sunSet = sunItem.getString("Set");
                        Logger.info(TAG,"mDailyForecastsInfo.SunSet = "+forecastsInfo.sunSet);
                    } else {
                        Logger.debug(TAG,"Sun Set = null");
                    }

                    if (sunItem.get("EpochSet")!= JSONObject.NULL) {
                        forecastsInfo.sunEpochSet = sunItem.getLong("EpochSet");
                        Logger.debug(TAG,"mDailyForecastsInfo.SunEpochSet = "+forecastsInfo.sunEpochSet);
                    } else {
                        Logger.debug(TAG,"Sun EpochSet = null");
                    }
                }

                if (item.get("Moon")!= JSONObject.NULL) {
                    Logger.debug(TAG,"get Moon success");
                    JSONObject moonItem = item.getJSONObject("Moon");
                    if (moonItem.get("Rise")!= JSONObject.NULL) {
                        forecastsInfo.moonRise = moonItem.getString("Rise");
                        Logger.info(TAG,"mDailyForecastsInfo.MoonRise = "+forecastsInfo.moonRise);
                    } else {
                        Logger.debug(TAG,"Moon Rise = null");
                    }

                    if (moonItem.get("EpochRise")!= JSONObject.NULL) {
                        forecastsInfo.moonEpochRise = moonItem.getLong("EpochRise");
                        Logger.info(TAG,"mDailyForecastsInfo.MoonEpochRise = "+forecastsInfo.moonEpochRise);
                    } else {
                        Logger.debug(TAG,"Moon EpochRise = null");
                    }

                    if (moonItem.get("Set")!= JSONObject.NULL) {
                        forecastsInfo.moonSet = moonItem.getString("Set");
                        Logger.info(TAG,"mDailyForecastsInfo.MoonSet = "+forecastsInfo.moonSet);
                    } else {
                        Logger.debug(TAG,"Moon Set = null");
                    }

                    if (moonItem.get("EpochSet")!= JSONObject.NULL) {
                        forecastsInfo.moonEpochSet = moonItem.getLong("EpochSet");
                        Logger.debug(TAG,"mDailyForecastsInfo.MoonEpochSet = "+forecastsInfo.moonEpochSet);
                    } else {
                        Logger.debug(TAG,"Moon EpochSet = null");
                    }
                }

                if (item.get("Temperature")!= JSONObject.NULL) {
                    Logger.info(TAG,"get Temperature success");
                    JSONObject temperatureItem = item.getJSONObject("Temperature");
                    // Unlike the other blocks, a JSON null Minimum or Maximum is skipped without a
                    // log line. The Value inside is read as a string.
                    if (temperatureItem.get("Minimum")!= JSONObject.NULL) {
                        JSONObject minMaxItem = temperatureItem.getJSONObject("Minimum");
                        if (minMaxItem.get("Value")!= JSONObject.NULL) {
                            forecastsInfo.temperatureMinimum = minMaxItem.getString("Value");
                            Logger.info(TAG,"mDailyForecastsInfo.TemperatureMinimum = "+forecastsInfo.temperatureMinimum);
                        } else {
                            Logger.info(TAG,"Minimum Temperature = null");
                        }
                    }

                    if (temperatureItem.get("Maximum")!= JSONObject.NULL) {
                        JSONObject minMaxItem = temperatureItem.getJSONObject("Maximum");
                        if (minMaxItem.get("Value")!= JSONObject.NULL) {
                            forecastsInfo.temperatureMaximum = minMaxItem.getString("Value");
                            Logger.info(TAG,"mDailyForecastsInfo.TemperatureMaximum = "+forecastsInfo.temperatureMaximum);
                        } else {
                            Logger.info(TAG,"Maximum Temperature = null");
                        }
                    }
                }

                // Day and Night each supply an integer Icon and its text IconPhrase.
                if (item.get("Day")!= JSONObject.NULL) {
                    JSONObject dayItem = item.getJSONObject("Day");
                    if (dayItem.get("Icon")!= JSONObject.NULL) {
                        forecastsInfo.dayIcon = dayItem.getInt("Icon");
                        Logger.debug(TAG,"mDailyForecastsInfo.DayIcon = "+forecastsInfo.dayIcon);
                    } else {
                        Logger.debug(TAG,"Day Icon = null");
                    }

                    if (dayItem.get("IconPhrase")!= JSONObject.NULL) {
                        forecastsInfo.dayIconPhrase = dayItem.getString("IconPhrase");
                        Logger.debug(TAG,"mDailyForecastsInfo.DayIconPhrase = "+forecastsInfo.dayIconPhrase);
                    } else {
                        Logger.debug(TAG,"Day IconPhrase = null");
                    }
                }

                if (item.get("Night")!= JSONObject.NULL) {
                    JSONObject nightItem = item.getJSONObject("Night");
                    if (nightItem.get("Icon")!= JSONObject.NULL) {
                        forecastsInfo.nightIcon = nightItem.getInt("Icon");
                        Logger.debug(TAG,"mDailyForecastsInfo.NightIcon = "+forecastsInfo.nightIcon);
                    } else {
                        Logger.debug(TAG,"Night Icon = null");
                    }

                    if (nightItem.get("IconPhrase")!= JSONObject.NULL) {
                        forecastsInfo.nightIconPhrase = nightItem.getString("IconPhrase");
                        Logger.debug(TAG,"mDailyForecastsInfo.NightIconPhrase = "+forecastsInfo.nightIconPhrase);
                    } else {
                        Logger.debug(TAG,"Night IconPhrase = null");
                    }
                }

                // Reached only when no key lookup above has thrown for this element.
                forecasts.add(forecastsInfo);
            }
        } catch (JSONException e) {
            // Both handlers only log, so parse never throws. It returns the list built so far, and
            // null comes only from the Code branch.
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        }

        return forecasts;
    }

}
