/*
 * Lets the signed-in user choose a language and saves it as the "locale" property of their user
 * record. init lays out a POST form with a label, the nested LocaleSelectBox, a blank label and a
 * panel holding the update and cancel buttons. On each request the select box reloads the user
 * from SecurityService and preselects the stored locale. Its options come from the subdirectories
 * of the language folder. onValidate reads the chosen key, writes it through SecurityService,
 * replaces the user held by the widget manager and forwards "success", or "error" on any
 * exception.
 */
package kacang.services.security.ui;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.Button;
import kacang.stdui.Form;
import kacang.stdui.Label;
import kacang.stdui.Panel;
import kacang.stdui.SelectBox;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.ApplicationResourceBundle;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

public class UserLocaleForm extends Form {
    public final static String FORWARD_SUCCESS = "success";
    public final static String FORWARD_ERROR = "error";

    static Log log = Log.getLog(UserLocaleForm.class);

    SelectBox localeBox;
    Button submit, cancel;

    /**
     * List of custom locales which may not be available in Java and
     * the name to be displayed in the dropdown.  This will display the
     * "Malay" and "Indonesian" locales.  locale code = 0 index, name = 1 index.
     */
    public static String[][] customLocaleNames = new String[][] {
        {"my", "Malay"},
        {"id", "Indonesian"}
    };

    /**
     * Maps locale code to display name, filled from customLocaleNames by the static block below.
     * getOptionMap checks it before the JDK list, so these codes are offered even when
     * Locale.getAvailableLocales() lacks them.
     */
    public static Map customLocales = new HashMap();

    static {
        // Index 0 of each pair becomes the key and index 1 the value; if a code appeared twice,
        // the later name would win.
        for (int i = 0; i < customLocaleNames.length; i++)
            customLocales.put(customLocaleNames[i][0], customLocaleNames[i][1]);
    }

    public UserLocaleForm() {
    }

    public UserLocaleForm(String name) {
        super(name);
    }

    public void init() {
        Application app = Application.getInstance();
        // With two columns, the children added below fall into pairs: the language label beside
        // the select box, then the blank label "l2" ahead of the button panel.
        setColumns(2);
        setMethod("POST");
        localeBox = new LocaleSelectBox(this, "localeBox");
        submit = new Button("submit", app.getMessage("general.label.update", "Update"));
        // The cancel button takes its name from the CANCEL_FORM_ACTION constant inherited from
        // Form.
        cancel = new Button(CANCEL_FORM_ACTION, app.getMessage("general.label.cancel", "Cancel"));
        addChild(new Label("l1", app.getMessage("general.label.language",
                "Language")));
        addChild(localeBox);
        addChild(new Label("l2", ""));
        Panel buttonPanel = new Panel("buttonPanel");
        buttonPanel.addChild(submit);
        buttonPanel.addChild(cancel);
        addChild(buttonPanel);
    }

    public Forward onValidate(Event evt) {
        try {
            String selectedLocale = null;
            // Only the first key of the selection map is used. With nothing selected,
            // selectedLocale stays null and null is stored. Picking the "please select" entry
            // stores its key, the empty string.
            Map selectedMap = localeBox.getSelectedOptions();
            if (selectedMap != null && selectedMap.size() > 0) {
                selectedLocale = (String) selectedMap.keySet().iterator().next();
            }
            User user = getWidgetManager().getUser();
            Application app = Application.getInstance();
            SecurityService ss = (SecurityService) app.getService(SecurityService.class);
            // The user is fetched again by id, so the update is applied to the stored record
            // rather than to the copy held in the session. setUser then swaps that fresh copy in,
            // so later requests see the new locale.
            user = ss.getUser(user.getId());
            user.setProperty("locale", selectedLocale);
            ss.updateUser(user);
            getWidgetManager().setUser(user);
            return new Forward(FORWARD_SUCCESS);
        } catch (Exception e) {
            log.error("Unable to save user locale", e);
            return new Forward(FORWARD_ERROR);
        }
    }

    /**
     * Select box whose options are built by getOptionMap and whose selection is restored from the
     * user's stored locale on every request.
     */
    public static class LocaleSelectBox extends SelectBox {
        private final UserLocaleForm form;

        public LocaleSelectBox(UserLocaleForm form) {
            this.form = form;
        }

        public LocaleSelectBox(UserLocaleForm form, String name) {
            super(name);
            this.form = form;
        }

        public void onRequest(Event evt) {
            User user = getWidgetManager().getUser();
            try {
                Application app = Application.getInstance();
                SecurityService ss = (SecurityService) app.getService(SecurityService.class);
                user = ss.getUser(user.getId());
            } catch (Exception e) {
                // If the lookup fails, the user held by the widget manager is kept, so the
                // preselection may come from an older copy of the record.
                log.error("Error retrieving user from security service", e);
            }
            // The property is null for a user who never saved a locale; it is passed on to
            // setSelectedOption unchanged.
            String localeStr = (String) user.getProperty("locale");
            setSelectedOption(localeStr);
        }

        /**
         * Scans the language directory for language folders directly under the
         * language folder.
         * @return Map of locale abbreviation to full display name
         */
        public Map getOptionMap() {
            // SequencedHashMap keeps insertion order, so the dropdown lists "please select" first
            // and then the languages in the sorted folder order.
            Map languageMap = new SequencedHashMap();

            // add the default
            languageMap.put("", Application.getInstance().getMessage("security.label.pleaseSelect"));

            // obtain handle to language folder
            String languagePath = ApplicationResourceBundle.getLanguagePath();
            File languageDir = new File(languagePath);
            // A missing folder is only logged and execution continues. listFiles then returns
            // null, and the null check below returns a map holding just the default entry.
            if (!languageDir.exists() || !languageDir.isDirectory()) {
                log.error("Language Directory " + languagePath + " does not exist or is not a directory");
            }
            log.debug("Language Path: " + languageDir.getAbsolutePath());

            // sort the files
            File[] fileArray = languageDir.listFiles();
            if (fileArray == null) {
                return languageMap;
            }
            // Names are compared with '-' replaced by '_'. For example, "en_GB" and "en-US"
            // compare as "en_GB" and "en_US", so en_GB sorts first. Raw, "en-US" would come first
            // because '-' sorts before '_'.
            Comparator comparator = new Comparator() {
                public int compare(Object first, Object second) {
                    String file0 = ((File) first).getName().replace('-', '_');
                    String file1 = ((File) second).getName().replace('-', '_');
                    return file0.compareTo(file1);
                }
            };
            Arrays.sort(fileArray, comparator);

            // get the list of available locales
            Locale[] available = Locale.getAvailableLocales();
            Collection availableLocales = Arrays.asList(available);
            // The application locale is passed to parseLocale together with each folder name.
            Locale appLocale = Application.getInstance().getLocale();

            // iterate through all files in this directory looking for subdirectories
            for (int i = 0; i < fileArray.length; i++) {
                File file = fileArray[i];
                // Only subdirectories count; plain files in the language folder are skipped.
                if (file.isDirectory()) {
                    String localeStr = file.getName();
                    Locale loc = ApplicationResourceBundle.parseLocale(localeStr, appLocale);

                    // The custom table wins over the JDK. Any other folder is offered only if its
                    // parsed Locale equals one of the JDK's available locales, labelled with
                    // getDisplayName() in the JVM's default locale; folders matching neither are
                    // left out.
                    if (customLocales.containsKey(localeStr))
                        languageMap.put(localeStr, customLocales.get(localeStr));
                    else if (availableLocales.contains(loc))
                        languageMap.put(localeStr, loc.getDisplayName());
                }
            }

            return languageMap;
        }

    }

}
