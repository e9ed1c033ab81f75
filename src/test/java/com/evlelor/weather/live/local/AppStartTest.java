package com.evlelor.weather.live.local;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Weather Live Local", context.getString(R.string.app_name));
    }
}
