package kacang.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import kacang.Application;

/**
 * The base module: holds its DAO and its resource bundle.
 */
public class DefaultModule implements Module {
    private Dao dao;
    private ResourceBundle resourceBundle;

    public void init() {
    }

    public Dao getDao() {
        return dao;
    }

    public void setDao(Dao dao) {
        this.dao = dao;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * Gets a message from the module's bundle, else from the application's.
     */
    public String getMessage(String key, String defaultMessage) {
        if (resourceBundle != null) {
            try {
                return resourceBundle.getString(key);
            }
            catch (MissingResourceException e) {
                // falls back to the application bundle
            }
        }
        return Application.getInstance().getMessage(key, defaultMessage);
    }
}
