/*
 * Fetches an hourly forecast for one location key and turns the JSON reply into a list of
 * HourlyForecastInfo, one entry per hour. fetchHourly maps a small option number to the endpoint's
 * hour-range segment and passes any non-null body to parse. parse expects a top-level JSON array
 * and fills one new object per element into the list held in the forecasts field. There is no
 * error Code check: a reply that is not an array fails parsing and yields an empty list. All
 * logging here, errors included, is at debug level.
 */
package com.cyrero.movetime.wifiwatch.smartband2.weather;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourlyForecastParser extends WeatherHttpBase {

    private static final String TAG = "weatherinfo";

    /**
     * Reassigned to a new list by each parse call, so lists returned earlier are not changed
     * afterwards.
     */
    private List<HourlyForecastInfo> forecasts;

    /**
     * Returns null only when httpGet yields null, and exceptions from httpGet propagate.
     */
    public List<HourlyForecastInfo> fetchHourly(String locationKey, int forecastNextHours) throws Exception {

        Logger.debug(TAG,"locationKey = "+locationKey);

        // Map the requested range option to the endpoint's path segment
        String houlyUrl;
        // Options 1 to 6 select 1, 12, 24, 72, 120 and 240 hours, and any other value falls back
        // to 1 hour. For example, forecastNextHours = 4 requests hourly/72hour/ followed by the
        // key.
        switch (forecastNextHours) {
            case 1:
                houlyUrl = "1hour";
                break;
            case 2:
                houlyUrl = "12hour";
                break;
            case 3:
                houlyUrl = "24hour";
                break;
            case 4:
                houlyUrl = "72hour";
                break;
            case 5:
                houlyUrl = "120hour";
                break;
            case 6:
                houlyUrl = "240hour";
                break;
            default:
                houlyUrl = "1hour";
                break;
        }
        String jsonString = httpGet("http://api.accuweather.com/forecasts/v1/hourly/"+houlyUrl+"/"+ locationKey +".json?"
                        +"apikey=YOUR_ACCUWEATHER_API_KEY&metric=true");
        if (jsonString != null) {
            return parse(jsonString);
        }else {
            return null;
        }
    }

    /**
     * One hour's forecast. The temperature is kept as the reply's text, and keys holding JSON null
     * leave Java defaults.
     */
    public class HourlyForecastInfo {

        public String dateTime;
        public long epochDateTime;
        public int weatherIcon;
        public String iconPhrase;
        public boolean isDaylight;
        public String temperature;
    }

    public List<HourlyForecastInfo> parse(String jsonString) {
        Logger.debug(TAG,"parseJSON");
        forecasts = new ArrayList<>();

        try {
            Logger.debug(TAG,"jsonString length " + jsonString.length());
            // An object reply, such as an error body, makes this throw. The catch then returns the
            // still-empty list rather than null.
            JSONArray jsonArray = new JSONArray(jsonString);
            Logger.debug(TAG,"array length " + jsonArray.length());

            int i = 0;
            // Each element is appended only after all of its keys are read. An absent key makes
            // get throw, which drops that element and ends the loop with the earlier hours kept.
            while (i < jsonArray.length()) {
                HourlyForecastInfo forecastsInfo = new HourlyForecastInfo();
                JSONObject item = jsonArray.getJSONObject(i++);

                Logger.debug(TAG,"count : "+i);

                if (item.get("DateTime")!= JSONObject.NULL) {
                    forecastsInfo.dateTime = item.getString("DateTime");
                    Logger.debug(TAG,"mHourlyForecastsInfo.DateTime = "+forecastsInfo.dateTime);
                } else {
                    Logger.debug(TAG,"DateTime = null");
                }

                if (item.get("EpochDateTime")!= JSONObject.NULL) {
                    forecastsInfo.epochDateTime = item.getLong("EpochDateTime");
                    Logger.debug(TAG,"mHourlyForecastsInfo.EpochDateTime = "+forecastsInfo.epochDateTime);
                } else {
                    Logger.debug(TAG,"EpochDateTime = null");
                }

                if (item.get("WeatherIcon")!= JSONObject.NULL) {
                    forecastsInfo.weatherIcon = item.getInt("WeatherIcon");
                    Logger.debug(TAG,"mHourlyForecastsInfo.WeatherIcon = "+forecastsInfo.weatherIcon);
                } else {
                    Logger.debug(TAG,"WeatherIcon = null");
                }

                if (item.get("IconPhrase")!= JSONObject.NULL) {
                    forecastsInfo.iconPhrase = item.getString("IconPhrase");
                    Logger.debug(TAG,"mHourlyForecastsInfo.WeatherText = "+forecastsInfo.iconPhrase);
                } else {
                    Logger.debug(TAG,"IconPhrase = null");
                }

                if (item.get("IsDaylight") != JSONObject.NULL) {
                    forecastsInfo.isDaylight = item.getBoolean("IsDaylight");
                    Logger.debug(TAG, "mHourlyForecastsInfo.IsDayTime = " + forecastsInfo.isDaylight);
                } else {
                    Logger.debug(TAG, "IsDaylight = null");
                }

                // Unlike the current-conditions and daily replies, Temperature here holds Value
                // directly, with no Metric or Imperial level. Its unit follows the metric=true
                // option in the request.
                if (item.get("Temperature")!= JSONObject.NULL) {
                    JSONObject temperatureItem = item.getJSONObject("Temperature");
                    if (temperatureItem.get("Value")!= JSONObject.NULL) {
                        forecastsInfo.temperature = temperatureItem.getString("Value");
                        Logger.debug(TAG,"mHourlyForecastsInfo.Temperature = "+forecastsInfo.temperature);
                    } else {
                        Logger.debug(TAG,"Temperature = null");
                    }
                }
                forecasts.add(forecastsInfo);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
            e.printStackTrace();
        }

        return forecasts;
    }

}
