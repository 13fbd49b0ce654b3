/*
 * Holds the per-field validation messages the server returns for a user form, as Gson maps them
 * from the "errors" object. The nested FormErrors keeps one optional message per field under the
 * JSON keys mail, name, field_full_name, field_interest and pass. getErrorsList gathers the
 * messages that are present into a list for display.
 */
package com.ixleria.ldms.android.api.model.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for user form validation errors
 */
public class FormErrorsWrapper implements Serializable {

    /**
     * Gson fills this from the "errors" key, and it stays null when the response has no such key.
     */
    @SerializedName("errors")
    private FormErrors formErrors;

    public FormErrors getFormErrors() {
        return formErrors;
    }

    public void setFormErrors(FormErrors formErrors) {
        this.formErrors = formErrors;
    }

    /**
     * Each field is null unless the server sent a message for that key.
     */
    public static class FormErrors implements Serializable {
        @SerializedName("mail")
        String mailError;
        @SerializedName("name")
        String usernameError;
        @SerializedName("field_full_name")
        String fullNameError;
        @SerializedName("field_interest")
        String interestError;
        @SerializedName("pass")
        String passwordError;

        public String getMailError() {
            return mailError;
        }

        public void setMailError(String mailError) {
            this.mailError = mailError;
        }

        public String getUsernameError() {
            return usernameError;
        }

        public void setUsernameError(String usernameError) {
            this.usernameError = usernameError;
        }

        public String getFullNameError() {
            return fullNameError;
        }

        public void setFullNameError(String fullNameError) {
            this.fullNameError = fullNameError;
        }

        public String getInterestError() {
            return interestError;
        }

        public void setInterestError(String interestError) {
            this.interestError = interestError;
        }

        public String getPasswordError() {
            return passwordError;
        }

        public void setPasswordError(String passwordError) {
            this.passwordError = passwordError;
        }

        /**
         * Builds a new list on every call and skips null fields, so an empty list means no field
         * reported an error. The order is fixed as username, full name, mail, interest, password,
         * whatever the JSON order was. For example, with only pass and mail set, it returns the
         * mail message, then the pass message.
         */
        public List<String> getErrorsList() {
            List<String> list = new ArrayList<String>();

            if (null != usernameError) list.add(usernameError);
            if (null != fullNameError) list.add(fullNameError);
            if (null != mailError) list.add(mailError);
            if (null != interestError) list.add(interestError);
            if (null != passwordError) list.add(passwordError);

            return list;
        }
    }
}
