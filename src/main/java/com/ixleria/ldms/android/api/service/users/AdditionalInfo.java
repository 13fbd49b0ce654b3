/*
 * Plain holder for an info page such as terms or search instructions: title, HTML body, language
 * and a changed stamp, all kept as strings with getters and setters.
 */
package com.ixleria.ldms.android.api.service.users;

/**
 * An info page (terms, search instructions); body is HTML.
 */
public class AdditionalInfo {
    private String title;
    private String body;
    private String language;
    /**
     * Kept as raw text; nothing here parses it as a date.
     */
    private String changed;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }
}
