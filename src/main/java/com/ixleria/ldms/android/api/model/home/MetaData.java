/*
 * Model of the app's reference metadata: lists of document types, labels, issuers, interests,
 * avatars and service types; links to conditions and instructions; contact details, an API key, a
 * site address and a last update time. Unlike HomeData it does not implement Serializable, so it
 * cannot be passed where Java serialization is required. Lists default to empty, while the links,
 * contact, strings and date default to null.
 */
package com.ixleria.ldms.android.api.model.home;

import com.ixleria.ldms.android.api.model.URL;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetaData {
    /**
     * The JSON key groups fills documentTypes; Gson matches the annotation, not the field name.
     */
    @SerializedName("groups")
    private List<ItemValue> documentTypes = new ArrayList<>();
    private List<ItemValue> labels = new ArrayList<>();
    private List<Issuer> issuers = new ArrayList<>();
    private List<ItemValue> interests = new ArrayList<>();
    /**
     * Avatars and interests share the ItemValue shape used for labels and document types.
     */
    private List<ItemValue> avatars = new ArrayList<>();
    private List<ServiceType> serviceTypes = new ArrayList<>();
    private URL conditions;
    private URL instructions;
    private Contact contact;
    private String apiKey;
    private String siteURL;
    /**
     * Held as a Date, so its JSON form must match the Gson date handling in use.
     */
    private Date lastUpdateTime;

    public List<ItemValue> getDocumentTypes() {
        return documentTypes;
    }

    /**
     * Setters store the given list itself, not a copy, and accept null, which replaces the empty
     * default.
     */
    public void setDocumentTypes(List<ItemValue> documentTypes) {
        this.documentTypes = documentTypes;
    }

    public List<ItemValue> getLabels() {
        return labels;
    }

    public void setLabels(List<ItemValue> labels) {
        this.labels = labels;
    }

    public List<Issuer> getIssuers() {
        return issuers;
    }

    public void setIssuers(List<Issuer> issuers) {
        this.issuers = issuers;
    }

    public List<ItemValue> getInterests() {
        return interests;
    }

    public void setInterests(List<ItemValue> interests) {
        this.interests = interests;
    }

    public URL getConditions() {
        return conditions;
    }

    public void setConditions(URL conditions) {
        this.conditions = conditions;
    }

    public URL getInstructions() {
        return instructions;
    }

    public void setInstructions(URL instructions) {
        this.instructions = instructions;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSiteURL() {
        return siteURL;
    }

    public void setSiteURL(String siteURL) {
        this.siteURL = siteURL;
    }

    public List<ItemValue> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<ItemValue> avatars) {
        this.avatars = avatars;
    }

    public List<ServiceType> getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(List<ServiceType> serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
