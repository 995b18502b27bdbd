package kacang.services.security;

import kacang.model.DefaultDataObject;

/**
 * A user: its id, username and password digest as bean properties, and the rest
 * (firstName, lastName, email1, address, postcode, city, state, country, telOffice,
 * telHome, telMobile, fax, weakpass, active, locale) as mapped properties.
 */
public class User extends DefaultDataObject {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the name to show: the first and last names, else the username.
     */
    public String getName() {
        StringBuffer name = new StringBuffer();
        if (getProperty("firstName") != null) {
            name.append(getProperty("firstName"));
        }
        if (getProperty("lastName") != null) {
            name.append(" ").append(getProperty("lastName"));
        }
        return name.toString().trim().length() > 0 ? name.toString().trim() : username;
    }

    public String toString() {
        return getUsername();
    }
}
