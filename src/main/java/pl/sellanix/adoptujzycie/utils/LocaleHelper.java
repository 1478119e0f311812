package pl.sellanix.adoptujzycie.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import pl.sellanix.adoptujzycie.AdoptujZycie;

/**
 * Keeps the app's language as "languagePreference" in "appPrefs" and applies it to a context.
 */
public class LocaleHelper {

    /**
     * Stores the language, makes it the locale of the context's resources, and returns a context
     * with that configuration for attachBaseContext.
     */
    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("languagePreference", language).apply();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    /**
     * Returns the stored language, or the device's when none is stored.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("languagePreference", Locale.getDefault().getLanguage());
    }
}
