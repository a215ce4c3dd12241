package com.cyrero.movetime.wifiwatch.smartband2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherParsersTest {

    private HttpServer server;

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void startWeatherServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/locations/v1/cities/geoposition/search.json",
                "{\"Key\":\"623\",\"Type\":\"City\",\"Rank\":10,\"EnglishName\":\"Lyon\",\"LocalizedName\":\"\"}");
        serve("/currentconditions/v1/623.json",
                "[{\"LocalObservationDateTime\":\"2023-11-14T23:13:20+01:00\",\"EpochTime\":1700000000,"
                        + "\"WeatherText\":\"Sunny\",\"WeatherIcon\":1,\"IsDayTime\":true,"
                        + "\"Temperature\":{\"Metric\":{\"Value\":21.5,\"Unit\":\"C\"},"
                        + "\"Imperial\":{\"Value\":70.7,\"Unit\":\"F\"}}}]");
        serve("/forecasts/v1/daily/5day/623.json",
                "{\"Headline\":{},\"DailyForecasts\":[{\"Date\":\"2023-11-15T07:00:00+01:00\",\"EpochDate\":1700028000,"
                        + "\"Sun\":{\"Rise\":\"2023-11-15T07:40:00+01:00\",\"EpochRise\":1700030400,"
                        + "\"Set\":\"2023-11-15T17:10:00+01:00\",\"EpochSet\":1700064600},"
                        + "\"Moon\":{\"Rise\":null,\"EpochRise\":null,\"Set\":null,\"EpochSet\":null},"
                        + "\"Temperature\":{\"Minimum\":{\"Value\":3.2},\"Maximum\":{\"Value\":12.8}},"
                        + "\"Day\":{\"Icon\":2,\"IconPhrase\":\"Mostly sunny\"},"
                        + "\"Night\":{\"Icon\":34,\"IconPhrase\":\"Mostly clear\"}}]}");
        serve("/forecasts/v1/hourly/12hour/623.json",
                "[{\"DateTime\":\"2023-11-15T08:00:00+01:00\",\"EpochDateTime\":1700031600,\"WeatherIcon\":6,"
                        + "\"IconPhrase\":\"Mostly cloudy\",\"IsDaylight\":true,\"Temperature\":{\"Value\":5.0}},"
                        + "{\"DateTime\":\"2023-11-15T09:00:00+01:00\",\"EpochDateTime\":1700035200,\"WeatherIcon\":7,"
                        + "\"IconPhrase\":\"Cloudy\",\"IsDaylight\":true,\"Temperature\":{\"Value\":6.5}}]");
        serve("/forecasts/v1/daily/1day/bad.json", "{\"Code\":\"ServiceUnavailable\",\"Message\":\"down\"}");
        server.start();
        System.setProperty("weather.server", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopWeatherServer() {
        System.clearProperty("weather.server");
        server.stop(0);
    }

    @Test
    public void repliesBecomeTheRecordsSentToTheWatch() throws Exception {
        Location here = new Location("network");
        here.setLatitude(45.76);
        here.setLongitude(4.84);
        LocationParser.LocationInfo location = new LocationParser().fetchByGeoposition(here, "en");
        assertEquals("623", location.key);
        assertEquals("Lyon", location.localizedName);

        CurrentConditionsParser.CurrentConditionsInfo current = new CurrentConditionsParser().fetchCurrent(location.key);
        assertEquals(1700000000L, current.epochTime);
        assertEquals(1, current.weatherIcon);
        assertTrue(current.isDayTime);
        assertEquals(21.5f, Float.parseFloat(current.temperatureMetric), 0f);
        assertEquals(70.7f, Float.parseFloat(current.temperatureImperial), 0f);

        List<DailyForecastParser.DailyForecastInfo> days = new DailyForecastParser().fetchDaily(location.key, 2);
        assertEquals(1, days.size());
        DailyForecastParser.DailyForecastInfo day = days.get(0);
        assertEquals(1700028000L, day.epochDate);
        assertEquals(2, day.dayIcon);
        assertEquals(34, day.nightIcon);
        assertEquals(3.2f, Float.parseFloat(day.temperatureMinimum), 0f);
        assertEquals(12.8f, Float.parseFloat(day.temperatureMaximum), 0f);
        assertEquals(1700030400L, day.sunEpochRise);
        assertEquals(1700064600L, day.sunEpochSet);

        List<HourlyForecastParser.HourlyForecastInfo> hours = new HourlyForecastParser().fetchHourly(location.key, 2);
        assertEquals(2, hours.size());
        assertEquals(1700035200L, hours.get(1).epochDateTime);
        assertEquals(7, hours.get(1).weatherIcon);
        assertEquals(6.5f, Float.parseFloat(hours.get(1).temperature), 0f);

        // an error reply of the service ("Code") gives no forecast, and an unknown key no reply
        assertNull(new DailyForecastParser().fetchDaily("bad", 1));
        assertNull(new CurrentConditionsParser().fetchCurrent("unknown"));
    }
}
