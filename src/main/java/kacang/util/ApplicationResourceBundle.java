package kacang.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The application's resource bundle. Its messages are the *.properties files of
 * one sub-folder of the language folder, named by the locale that the subclass
 * gives (for example "en" or "zh_TW"); ResourceBundle.getBundle finds the subclass
 * by its suffix and chains it to the bundles of the broader locales.
 */
public abstract class ApplicationResourceBundle extends ResourceBundle {
    public static final String LANGUAGE_FOLDER = "/language";

    private Properties messages;

    /**
     * Gets the locale string of this bundle, which names its language sub-folder.
     */
    public abstract String getLocaleString();

    /**
     * Gets the language folder: the folder "language" at the classpath root, holding one
     * sub-folder for each locale.
     */
    public static String getLanguagePath() {
        URL url = ApplicationResourceBundle.class.getResource(LANGUAGE_FOLDER);
        return url != null ? new File(URI.create(url.toExternalForm())).getAbsolutePath() : null;
    }

    /**
     * Parses "en", "zh_TW" or "zh-TW" into a locale; a blank string gives the default.
     */
    public static Locale parseLocale(String localeString, Locale defaultLocale) {
        if (localeString == null || localeString.trim().length() == 0) {
            return defaultLocale;
        }
        String[] parts = localeString.trim().replace('-', '_').split("_");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    protected synchronized Properties getMessages() {
        if (messages == null) {
            messages = new Properties();
            String path = getLanguagePath();
            File[] files = path != null ? new File(path, getLocaleString()).listFiles() : null;
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(".properties")) {
                    try {
                        InputStream in = new FileInputStream(files[i]);
                        try {
                            messages.load(in);
                        }
                        finally {
                            in.close();
                        }
                    }
                    catch (IOException e) {
                        Log.getLog(ApplicationResourceBundle.class).error("Error loading " + files[i], e);
                    }
                }
            }
        }
        return messages;
    }

    protected Object handleGetObject(String key) {
        return getMessages().getProperty(key);
    }

    public Enumeration getKeys() {
        return getMessages().propertyNames();
    }
}
