/*
 * Reapplies the default locale to an activity's resources, updating the configuration only when
 * the two differ, so an unchanged locale causes no resource update.
 */
package com.torneren.V3;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Keeps the app's language on its resources after a configuration change. */
public class V3ContextWrapper {

    public static void refresh(Activity activity) {
        Locale locale = Locale.getDefault();
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        if (!locale.equals(config.locale)) {
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
