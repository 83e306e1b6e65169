/*
 * Checks the product profile that AppSession and CCGlobal derive when the application starts. It
 * also checks that saving a connected device's config records whether it was an SDV device, for
 * later sessions to read.
 */
package com.torneren.V3;

import com.meltelin.un.tool.util.CCGlobal;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.model.X1Device;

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
        // Robolectric builds the application from the manifest, so its onCreate has already set
        // the singleton and initialised the image loader.
        TornerenApplication app = (TornerenApplication) RuntimeEnvironment.getApplication();
        assertSame(app, TornerenApplication.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());

        // com.torneren.V3.intl is the international profile: its folder, name and share targets.
        assertEquals(2, AppSession.getAppType());
        assertEquals("HaloCam", AppSession.getAppFolderName(app));
        assertEquals("HaloCam", AppSession.getAppName());
        assertFalse(AppSession.isSdvDevice());
        assertTrue(AppSession.isCarEnabled());
        // The storage root in CCGlobal must end in the same folder name that AppSession reports.
        assertTrue(CCGlobal.MAIN_DIR.endsWith("/HaloCam"));
    }

    @Test
    public void anSdvDeviceSeenOnceMakesTheNextStartAnSdvOne() {
        X1Device device = new X1Device();
        device.setDev_type(15000);
        CCGlobal.device = device;
        CCGlobal.isOffLineMode = false;
        // saveDeviceConfig reads CCGlobal.device, and offline mode is cleared first. The finally
        // block restores no device and offline mode, the state other tests start from.
        try {
            CCGlobal.saveDeviceConfig();
        } finally {
            CCGlobal.device = null;
            CCGlobal.isOffLineMode = true;
        }
        // CCGlobal.device is null again here, so the flag must have been stored, not read from the
        // device.
        assertTrue(AppSession.isSdvDevice());
    }
}
