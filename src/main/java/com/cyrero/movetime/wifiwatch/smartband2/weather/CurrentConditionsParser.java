/*
 * Fetches the current weather for one location key over HTTP and turns the JSON reply into a
 * single CurrentConditionsInfo. fetchCurrent builds the request URL, passes it to the inherited
 * httpGet, and hands any non-null body to parse. A null body is returned as null without parsing.
 * parse expects a top-level JSON array and copies the known keys into a fresh object that it keeps
 * in the conditions field, which each call replaces.
 */
package com.cyrero.movetime.wifiwatch.smartband2.weather;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentConditionsParser extends WeatherHttpBase {

    private static final String TAG = "weatherinfo";

    /**
     * Holds the result of the latest parse. It is reassigned at the start of every parse call, so
     * an object returned earlier is not changed by later calls.
     */
    private CurrentConditionsInfo conditions;

    /**
     * Returns null only when httpGet yields null; otherwise it returns what parse returns, which
     * is never null. Exceptions from httpGet reach the caller, while JSON errors are absorbed
     * inside parse.
     */
    public CurrentConditionsInfo fetchCurrent(String locationKey) throws Exception {

        Logger.info(TAG,"locationKey = "+locationKey);

        String jsonString = httpGet("http://api.accuweather.com/currentconditions/v1/"+locationKey+".json?apikey=YOUR_ACCUWEATHER_API_KEY");
        if (jsonString != null) {
            return parse(jsonString);
        }else {
            return null;
        }
    }

    /**
     * A non-static inner class, so code outside the parser needs a parser instance to create one.
     * Fields the reply leaves out keep Java defaults: null for the strings, 0 for epochTime and
     * weatherIcon, and false for isDayTime.
     */
    public class CurrentConditionsInfo {

        public String observationTime;
        public long epochTime;
        public String weatherText;
        public int weatherIcon;
        public boolean isDayTime;
        public String temperatureMetric;
        public String temperatureImperial;
    }

    public CurrentConditionsInfo parse(String jsonString) {
        Logger.info(TAG, "parseJSON");
        conditions = new CurrentConditionsInfo();

        try {
            Logger.info(TAG, "jsonString length " + jsonString.length());
            Logger.info(TAG,"not include error Code value!");
            // A reply that is not a JSON array makes this constructor throw, and the catch below
            // then returns the object with every field still at its default.
            JSONArray jsonArray = new JSONArray(jsonString);
            Logger.info(TAG, "array length " + jsonArray.length());
            int i = 0;
            // Every element writes into the same conditions object, so when there are several
            // elements the later ones overwrite the earlier ones field by field. An empty array
            // leaves all defaults.
            while (i < jsonArray.length()) {
                JSONObject item = jsonArray.getJSONObject(i++);

                // JSONObject.get throws when the key is absent, which ends the loop at that point.
                // This check only picks out an explicit JSON null, which leaves the field
                // unchanged and logs instead.
                if (item.get("LocalObservationDateTime")!= JSONObject.NULL) {
                    conditions.observationTime = item.getString("LocalObservationDateTime");
                    Logger.debug(TAG,"mCurrentConditionsInfo.LocalObservationDateTime = "+conditions.observationTime);
                } else {
                    Logger.debug(TAG, "LocalObservationDateTime = null");
                }

                if (item.get("EpochTime")!= JSONObject.NULL) {
                    conditions.epochTime = item.getLong("EpochTime");
                    Logger.debug(TAG,"mCurrentConditionsInfo.EpochTime = "+conditions.epochTime);
                } else {
                    Logger.debug(TAG, "EpochTime = null");
                }

                if (item.get("WeatherText")!= JSONObject.NULL) {
                    conditions.weatherText = item.getString("WeatherText");
                    Logger.info(TAG,"mCurrentConditionsInfo.WeatherText = "+conditions.weatherText);
                } else {
                    Logger.info(TAG, "WeatherText = null");
                }

                if (item.get("WeatherIcon")!= JSONObject.NULL) {
                    conditions.weatherIcon = item.getInt("WeatherIcon");
                    Logger.info(TAG,"mCurrentConditionsInfo.WeatherIcon = "+conditions.weatherIcon);
                } else {
                    Logger.info(TAG, "WeatherIcon = null");
                }

                if (item.get("IsDayTime") != JSONObject.NULL) {
                    conditions.isDayTime = item.getBoolean("IsDayTime");
                    Logger.info(TAG, "mCurrentConditionsInfo.IsDayTime = " + conditions.isDayTime);
                } else {
                    Logger.info(TAG, "IsDayTime = null");
                }

                // The temperature sits two levels down, as Temperature.Metric.Value and
                // Temperature.Imperial.Value, and each value is read as a string rather than a
                // number.
                if (item.get("Temperature")!= JSONObject.NULL) {
                    JSONObject temperatureItem = item.getJSONObject("Temperature");
                    if (temperatureItem.get("Metric")!= JSONObject.NULL) {
                        JSONObject metricImperialItem = temperatureItem.getJSONObject("Metric");
                        if (metricImperialItem.get("Value")!= JSONObject.NULL) {
                            conditions.temperatureMetric = metricImperialItem.getString("Value");
                            Logger.info(TAG,"mCurrentConditionsInfo.temperatureMetric = "+conditions.temperatureMetric);
                        } else {
                            Logger.info(TAG,"Metric Temperature = null");
                        }
                    } else {
                        Logger.info(TAG, "Metric = null");
                    }
                    if (temperatureItem.get("Imperial")!= JSONObject.NULL) {
                        JSONObject metricImperialItem = temperatureItem.getJSONObject("Imperial");
                        if (metricImperialItem.get("Value")!= JSONObject.NULL) {
                            conditions.temperatureImperial = metricImperialItem.getString("Value");
                            Logger.info(TAG,"mCurrentConditionsInfo.temperatureImperial = "+conditions.temperatureImperial);
                        } else {
                            Logger.info(TAG,"Imperial Temperature = null");
                        }
                    } else {
                        Logger.info(TAG, "Imperial = null");
                    }
                }
            }

        } catch (JSONException e) {
            // Errors are logged and not rethrown, so the caller receives whatever fields were
            // filled before the failure.
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        }

        return conditions;
    }

}
