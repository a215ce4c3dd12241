package com.cyrero.movetime.wifiwatch.smartband2.weather;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET for the weather parsers. The system property "weather.server" (a scheme and host, such
 * as http://localhost:8080) sends the requests to another weather server than the one written in
 * the URLs.
 */
public class WeatherHttpBase {

    private static final String TAG = "weatherinfo";

    /**
     * Returns the body of a 200 reply, or null for any other status.
     */
    protected String httpGet(String url) throws Exception {
        String server = System.getProperty("weather.server");
        if (server != null && !server.isEmpty()) {
            URL original = new URL(url);
            String file = original.getFile();
            url = server.replaceAll("/+$", "") + file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "http status " + status);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
