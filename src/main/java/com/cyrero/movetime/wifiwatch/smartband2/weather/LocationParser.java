/*
 * Looks up a location, either by latitude and longitude or by a known location key, and turns the
 * JSON reply into a LocationInfo. Both fetch methods build a request URL with the given language
 * code, call the inherited httpGet and pass any non-null body to the private parse. parse treats a
 * root object with a Code key as an error reply and returns null. Otherwise it copies the key,
 * type, rank and names, and fills an empty or null localized name from the English name.
 */
package com.cyrero.movetime.wifiwatch.smartband2.weather;

import android.location.Location;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationParser extends WeatherHttpBase {

    private static final String TAG = "weatherinfo";

    /**
     * Coordinates are narrowed to float before they are formatted, so the query carries them at
     * float precision. Returns null when httpGet yields null or when the reply has an error Code,
     * and exceptions from httpGet propagate.
     */
    public LocationInfo fetchByGeoposition(Location position, String languageCode) throws Exception {
        float fLat = (float)position.getLatitude();
        float fLon = (float)position.getLongitude();

        Logger.info(TAG,"fLat = "+fLat+" fLon = "+fLon);
        Logger.info(TAG,"languageCode = "+languageCode);

        String jsonString = httpGet("http://api.accuweather.com/locations/v1/cities/geoposition/search.json?q="
                +Double.toString(fLat) + ","+ Double.toString(fLon) + "&apikey=YOUR_ACCUWEATHER_API_KEY"
                +"&language="+languageCode);
        if (jsonString != null) {
            return parse(jsonString);
        }else {
            return null;
        }
    }

    /**
     * Follows the same result rules as fetchByGeoposition, but the location is addressed by its
     * key in the URL path.
     */
    public LocationInfo fetchByKey(String key, String languageCode) throws Exception {

        Logger.info(TAG,"locationKey = "+key);
        Logger.info(TAG,"languageCode = "+languageCode);

        String jsonString = httpGet("http://api.accuweather.com/locations/v1/"+key
                +".json?apikey=YOUR_ACCUWEATHER_API_KEY&language="+languageCode);
        if (jsonString != null) {
            return parse(jsonString);
        }else {
            return null;
        }
    }


    /**
     * A non-static inner class, created here only by parse. Absent or JSON null fields keep their
     * defaults: null for the strings and 0 for rank.
     */
    public class LocationInfo {
        public String englishName;
        public String key;
        public String type;
        public int rank;
        public String localizedName;
    }

    /**
     * Returns null only for an error reply. JSON failures are logged, and the partly filled object
     * is returned.
     */
    private LocationInfo parse(String jsonString) {
        Logger.info(TAG,"parseJSON");
        LocationInfo location = new LocationInfo();

        Logger.info(TAG,"jsonString length " + jsonString.length());
        try {
            JSONObject root = new JSONObject(jsonString);
            if(!root.has("Code")){
                Logger.info(TAG,"not include error Code value!");
            }else {
                Logger.info(TAG,"---Locations : AccuWeather Bad Request---");
                Logger.info(TAG,"error code = "+root.getString("Code"));
                location = null;
                return location;
            }

            // get throws for an absent key, which ends parsing with the later fields left at
            // defaults. A JSON null only skips the assignment.
            if (root.get("Key") != JSONObject.NULL) {
                location.key= root.getString("Key");
                Logger.info(TAG,"mLocationInfo.Key = "+location.key);
            } else {
                Logger.info(TAG,"Key = null");
            }

            if (root.get("Type") != JSONObject.NULL) {
                location.type = root.getString("Type");
                Logger.debug(TAG,"mLocationInfo.Type = "+location.type);
            } else {
                Logger.debug(TAG,"Type = null");
            }

            if (root.get("Rank") != JSONObject.NULL) {
                location.rank = root.getInt("Rank");
                Logger.debug(TAG,"mLocationInfo.Rank = "+location.rank);
            } else {
                Logger.debug(TAG,"Rank = null");
            }

            // EnglishName is read before LocalizedName so that the fallback below can use it. If
            // EnglishName is absent, the exception stops parsing before LocalizedName is reached.
            if (root.get("EnglishName") != JSONObject.NULL) {
                location.englishName = root.getString("EnglishName");
                Logger.info(TAG,"mLocationInfo.EnglishName = "+location.englishName);
            } else {
                Logger.info(TAG,"EnglishName = null");
            }

            // Fall back to the English name when no localized name is given
            if (root.get("LocalizedName") != JSONObject.NULL) {
                location.localizedName = root.getString("LocalizedName");
                Logger.info(TAG,"mLocationInfo.LocalizedName = "+location.localizedName);
                // For example, LocalizedName "" with EnglishName "Paris" ends as "Paris". If
                // englishName is null, the empty string is kept.
                if(location.localizedName.equals("")) {
                    if (location.englishName != null) {
                        location.localizedName = location.englishName;
                    }
                    Logger.info(TAG,"mLocationInfo.LocalizedName after = " + location.localizedName);
                }
            } else {
                Logger.info(TAG,"LocalizedName = null");
                // With a JSON null LocalizedName and no English name, localizedName stays null.
                if (location.englishName != null) {
                    location.localizedName = location.englishName;
                }
                Logger.info(TAG,"mLocationInfo.LocalizedName = " + location.localizedName);
            }
        } catch (JSONException e) {
            Logger.error(TAG,e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error(TAG,e.toString());
            e.printStackTrace();
        }

        return location;
    }

}
