package kacang.model;

import java.util.ResourceBundle;

/**
 * A module of the application, declared in kacang-config with its DAO and bundle.
 */
public interface Module {

    public void init();

    public Dao getDao();

    public void setDao(Dao dao);

    public ResourceBundle getResourceBundle();

    public void setResourceBundle(ResourceBundle resourceBundle);
}
