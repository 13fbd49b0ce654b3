/*
 * Holds a user's account data (ids, names, mail, interest, avatar and subscribed labels) together
 * with the links to the user's edit form, subscriptions, payments and comments. It is
 * Serializable, so serializing a User only works while ItemValue, URL and the list object held are
 * serializable too.
 */
package com.ixleria.ldms.android.api.model.user;

import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.home.ItemValue;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user or a comment author, with the links of the user's own lists.
 */
public class User implements Serializable {
    /**
     * Identifier and login name have getters only; only the profile fields from fullName to
     * subscribedLabels can be changed in place.
     */
    private String userId;
    private String name;
    private String fullName;
    private String mail;
    private String interest;
    private ItemValue avatar;
    /**
     * The getter returns this same list object, so changes made to it show in this user.
     */
    private List<String> subscribedLabels;
    /**
     * Links to the user's own pages; read-only here, like userId and name.
     */
    private URL edit;
    private URL subscription;
    private URL payments;
    private URL comments;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public ItemValue getAvatar() {
        return avatar;
    }

    public void setAvatar(ItemValue avatar) {
        this.avatar = avatar;
    }

    public List<String> getSubscribedLabels() {
        return subscribedLabels;
    }

    public void setSubscribedLabels(List<String> subscribedLabels) {
        this.subscribedLabels = subscribedLabels;
    }

    public URL getEdit() {
        return edit;
    }

    public URL getSubscription() {
        return subscription;
    }

    public URL getPayments() {
        return payments;
    }

    public URL getComments() {
        return comments;
    }
}
