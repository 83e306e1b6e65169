package com.torneren.V3;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void r() { assertNotNull(Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get()); }
}
