/*
 * Holds the fields of a profile or sign-up page as plain strings and turns them into a User. A
 * subclass calls initRequest to read the posted parameters, then verifyRequiredFields to collect
 * error messages keyed by field name, then buildUser to get the user to save. No method here calls
 * the security service, so saving is left to the subclass. The url and forward values are only
 * stored and returned here, and getDefaultTemplate names the view of each concrete form.
 */
package kacang.services.security.ui;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kacang.Application;
import kacang.services.security.User;
import kacang.ui.LightWeightWidget;
import kacang.util.Encryption;

/**
 * The model of the profile and sign-up forms: the user's fields as the form posts
 * them, the messages of the fields that were refused, and where to go after a submit.
 */
public abstract class BaseProfileForm extends LightWeightWidget {
    protected String url;
    protected String forward;
    /**
     * Error messages are keyed by field name, such as username or confirmPassword. Entries only
     * accumulate, because nothing in this class removes them.
     */
    protected Map message = new HashMap();

    private String username;
    private String password;
    private String confirmPassword;
    private String firstName;
    private String lastName;
    private String email;
    private String address;
    private String postcode;
    private String city;
    private String state;
    private String country;
    private String telOffice;
    private String telHome;
    private String telMobile;
    private String fax;

    /**
     * Reads the fields from the request's parameters; a missing one reads as "".
     */
    public void initRequest(HttpServletRequest request) {
        // Every field is overwritten, so no value from an earlier request survives. The email
        // field reads the parameter email, while buildUser stores it as email1.
        setUsername(getParameter(request, "username"));
        setPassword(getParameter(request, "password"));
        setConfirmPassword(getParameter(request, "confirmPassword"));
        setFirstName(getParameter(request, "firstName"));
        setLastName(getParameter(request, "lastName"));
        setEmail(getParameter(request, "email"));
        setAddress(getParameter(request, "address"));
        setPostcode(getParameter(request, "postcode"));
        setCity(getParameter(request, "city"));
        setState(getParameter(request, "state"));
        setCountry(getParameter(request, "country"));
        setTelOffice(getParameter(request, "telOffice"));
        setTelHome(getParameter(request, "telHome"));
        setTelMobile(getParameter(request, "telMobile"));
        setFax(getParameter(request, "fax"));
    }

    private String getParameter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // Trimming makes a value of only spaces read as "", which verifyRequiredFields treats as
        // empty.
        return value != null ? value.trim() : "";
    }

    /**
     * Adds a message for each required field left empty, and for a password that its
     * confirmation does not match.
     */
    public void verifyRequiredFields() {
        Application app = Application.getInstance();
        // Null is checked as well, because the fields stay null until initRequest or a setter
        // runs.
        if (getUsername() == null || getUsername().length() == 0) {
            setMessageEntry("username", app.getMessage("security.error.usernameRequired", "Please Enter Your Username"));
        }
        // A mismatch counts only when a password was typed, so an empty password passes with any
        // confirmation. The message goes under the key confirmPassword.
        if (getPassword() != null && getPassword().length() > 0 && !getPassword().equals(getConfirmPassword())) {
            setMessageEntry("confirmPassword", app.getMessage("security.error.passwordMismatch", "The Passwords Do Not Match"));
        }
    }

    /**
     * Builds a user of the given id from the fields. A typed password is stored as its
     * digest, with its keyed form as the weakpass.
     */
    public User buildUser(String id) {
        User user = new User();
        user.setId(id);
        user.setUsername(getUsername());
        // With an empty password, neither the password nor the weakpass is set, so both stay unset
        // on the new user.
        if (getPassword() != null && getPassword().length() > 0) {
            user.setPassword(new Encryption().encrypt(getPassword()));
            // The weakpass is encrypted with the given id as its key, so it is only set together
            // with the digest and depends on the id passed in.
            user.setProperty("weakpass", Encryption.encrypt(getPassword(), id));
        }
        // The form's email is stored under email1, the property name the user forms and User use.
        user.setProperty("email1", getEmail());
        // These properties are set even when blank, so after initRequest an empty field is stored
        // as "" rather than skipped.
        user.setProperty("firstName", getFirstName());
        user.setProperty("lastName", getLastName());
        user.setProperty("address", getAddress());
        user.setProperty("postcode", getPostcode());
        user.setProperty("city", getCity());
        user.setProperty("state", getState());
        user.setProperty("country", getCountry());
        user.setProperty("telOffice", getTelOffice());
        user.setProperty("telHome", getTelHome());
        user.setProperty("telMobile", getTelMobile());
        user.setProperty("fax", getFax());
        return user;
    }

    public abstract String getDefaultTemplate();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public Map getMessage() {
        return message;
    }

    /**
     * Replaces the whole map, and later calls to setMessageEntry write into the map set here.
     */
    public void setMessage(Map message) {
        this.message = message;
    }

    /**
     * Adds or replaces the message for one field; a second call with the same key keeps only the
     * last value.
     */
    public void setMessageEntry(String key, String value) {
        message.put(key, value);
    }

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

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTelOffice() {
        return telOffice;
    }

    public void setTelOffice(String telOffice) {
        this.telOffice = telOffice;
    }

    public String getTelHome() {
        return telHome;
    }

    public void setTelHome(String telHome) {
        this.telHome = telHome;
    }

    public String getTelMobile() {
        return telMobile;
    }

    public void setTelMobile(String telMobile) {
        this.telMobile = telMobile;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }
}
