package com.torneren.V3;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Test
    public void appStartsWithThisBuildsProductProfile() {
        TornerenApplication app = (TornerenApplication) RuntimeEnvironment.getApplication();
        assertSame(app, TornerenApplication.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());

        // com.torneren.V3.intl is the international profile: its folder, name and share targets.
        assertEquals(2, AppSession.getAppType());
        assertEquals("HaloCam", AppSession.getAppFolderName(app));
        assertEquals("HaloCam", AppSession.getAppName());
        assertFalse(AppSession.isSdvDevice());
        assertTrue(AppSession.isCarEnabled());
    }
}
