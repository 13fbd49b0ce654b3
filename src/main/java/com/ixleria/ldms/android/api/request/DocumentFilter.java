/*
 * Carries the search form's values as strings, one per query parameter: free text and where to
 * look for it, group, type, issuer, signing and publishing date ranges, number, registration code,
 * statuses, sort order, page size and page. Each field starts null, and a null leaves its
 * parameter out of the query. Every field is a String, so serializing a filter keeps the whole
 * search as it is.
 */
package com.ixleria.ldms.android.api.request;

import java.io.Serializable;

/**
 * Search form values. A null value leaves its parameter out of the search query.
 */
public class DocumentFilter implements Serializable {
    /**
     * The searched text; queryTarget goes with it as its own parameter.
     */
    private String query;
    private String queryTarget;
    private String group;
    private String type;
    private String issuer;
    /**
     * Dates are kept as text exactly as they will be sent; nothing here checks their format or
     * that a From date comes before its To date.
     */
    private String signingDateFrom;
    private String signingDateTo;
    private String publishingDateFrom;
    private String publishingDateTo;
    private String number;
    private String registrationCode;
    private String status;
    private String additionalStatus;
    /**
     * sort, limit and page are text too, so a page number must be turned into a string, e.g. "2",
     * before setPage.
     */
    private String sort;
    /**
     * Has a getter but no setter, so it stays null unless filled some other way, and by default
     * its parameter is left out.
     */
    private String limit;
    private String page;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQueryTarget() {
        return queryTarget;
    }

    public void setQueryTarget(String queryTarget) {
        this.queryTarget = queryTarget;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSigningDateFrom() {
        return signingDateFrom;
    }

    public void setSigningDateFrom(String signingDateFrom) {
        this.signingDateFrom = signingDateFrom;
    }

    public String getSigningDateTo() {
        return signingDateTo;
    }

    public void setSigningDateTo(String signingDateTo) {
        this.signingDateTo = signingDateTo;
    }

    public String getPublishingDateFrom() {
        return publishingDateFrom;
    }

    public void setPublishingDateFrom(String publishingDateFrom) {
        this.publishingDateFrom = publishingDateFrom;
    }

    public String getPublishingDateTo() {
        return publishingDateTo;
    }

    public void setPublishingDateTo(String publishingDateTo) {
        this.publishingDateTo = publishingDateTo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAdditionalStatus() {
        return additionalStatus;
    }

    public void setAdditionalStatus(String additionalStatus) {
        this.additionalStatus = additionalStatus;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getLimit() {
        return limit;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
