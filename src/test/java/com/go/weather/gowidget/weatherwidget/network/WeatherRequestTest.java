/*
 * Exercises WeatherRequest against the test server and follows its answers into storage. Answers
 * records every callback: the request type, plus the body on success or the code on error. Each
 * test starts a request, waits until an answer is recorded, and then parses it with
 * WeatherFormatter or stores and reads it through ApplicationModules. The cases cover two places
 * stored and read back by name, a refused forecast endpoint reaching onError, and an hourly
 * request whose extra string carries the day it was made for.
 */
package com.go.weather.gowidget.weatherwidget.network;

import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WeatherRequestTest extends AppTestBase {

    /** Collects the answers a WeatherCallback gets. */
    static class Answers implements WeatherCallback {
        final List<String> responses = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * Overwritten by each callback of either kind, so it holds the type of the latest answer.
         */
        RequestType lastType;

        @Override
        public void onSuccess(RequestType requestType, String response, String extra) {
            lastType = requestType;
            responses.add(response);
        }

        @Override
        public void onError(RequestType requestType, int code, String message) {
            lastType = requestType;
            errors.add(code);
        }
    }

    @Test
    public void fetchesTwoPlacesStoresAndReadsThemBack() throws Exception {
        Address oslo = place("Oslo, Norway", 59.91, 10.75);
        Address lagos = place("Lagos, Nigeria", 6.52, 3.37);
        for (Address address : new Address[]{oslo, lagos}) {
            Answers answers = new Answers();
            WeatherRequest request = new WeatherRequest(answers);
            request.requestWeather(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng(), 0);
            // Still loading right after the call, so the answer comes later on another path and
            // the test must await it.
            assertTrue(request.isLoading());
            await(() -> !answers.responses.isEmpty());
            assertEquals(RequestType.WEATHER_REQUEST, answers.lastType);
            WeatherEntity weather = WeatherFormatter.parseWeather(answers.responses.get(0));
            // Saved under getAddressId of the address but read back below by the formatted name,
            // so for these places the two keys agree.
            ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(address), weather);
        }
        WeatherEntity osloWeather = ApplicationModules.getInstance().getWeatherData(app, "Oslo, Norway");
        WeatherEntity lagosWeather = ApplicationModules.getInstance().getWeatherData(app, "Lagos, Nigeria");
        assertEquals(59.91, Double.parseDouble(osloWeather.getLatitude()), 0.001);
        // The forecast parses to 48 hourly entries and 8 daily entries.
        assertEquals(48, osloWeather.getHourly().getData().size());
        assertEquals(8, lagosWeather.getDaily().getData().size());
        assertTrue("the tropics are warmer", lagosWeather.getCurrently().getTemperature()
                > osloWeather.getCurrently().getTemperature());
    }

    @Test
    public void refusedRequestReachesTheErrorCallback() throws Exception {
        // Makes the server answer /forecast with an error, which the callback below receives as
        // 503.
        server.refuse("/forecast", true);
        Answers answers = new Answers();
        // The type given here is echoed back in the callback. The one-argument constructor used
        // elsewhere reports WEATHER_REQUEST.
        WeatherRequest request = new WeatherRequest(RequestType.NOTIFI_WEATHER, answers);
        request.requestWeather(48.85, 2.35, 0);
        await(() -> !answers.errors.isEmpty());
        // Reset as soon as the error arrives, so the endpoint is not left refused for other
        // requests.
        server.refuse("/forecast", false);
        assertEquals(503, (int) answers.errors.get(0));
        assertEquals(RequestType.NOTIFI_WEATHER, answers.lastType);
        assertTrue(!request.isLoading());
        // A failed request stores no weather for the place.
        assertNull(ApplicationModules.getInstance().getWeatherData(app, "Paris, France"));
    }

    @Test
    public void hourlyRequestCarriesTheDaysTimeAndIsCachedUnderIt() throws Exception {
        // Saves each hourly answer under its extra string, which the lookup below finds by the day
        // value it was requested for.
        Answers answers = new Answers() {
            @Override
            public void onSuccess(RequestType requestType, String response, String extra) {
                super.onSuccess(requestType, response, extra);
                ApplicationModules.getInstance().saveHourlyWeatherData(app, extra, "CURRENT_ADDRESS",
                        WeatherFormatter.parseWeather(response));
            }
        };
        // Two days ahead, in seconds: the current time divided by 1000, plus 2 × 86400 = 172800.
        long day = System.currentTimeMillis() / 1000 + 2 * 86400;
        new WeatherRequest(answers).requestHourlyWeather(40.71, -74.0, day);
        await(() -> !answers.responses.isEmpty());
        assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answers.lastType);
        assertNotNull(ApplicationModules.getInstance().getHourlyWeatherData(app, day, "CURRENT_ADDRESS"));
        // Clearing old hourly data keeps an entry whose day lies in the future.
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(app);
        assertNotNull("a future day stays", ApplicationModules.getInstance().getHourlyWeatherData(app, day, "CURRENT_ADDRESS"));
    }
}
