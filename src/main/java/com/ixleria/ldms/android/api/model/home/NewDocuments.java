/*
 * Serializable pair of home document lists, one for normative and one for informative documents,
 * both starting empty so they can be iterated before either is set.
 */
package com.ixleria.ldms.android.api.model.home;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewDocuments implements Serializable {
    private List<HomeDocument> normative = new ArrayList<>();
    private List<HomeDocument> informative = new ArrayList<>();

    public List<HomeDocument> getNormative() {
        return normative;
    }

    /**
     * Stores the given list as is; null replaces the empty default.
     */
    public void setNormative(List<HomeDocument> normative) {
        this.normative = normative;
    }

    public List<HomeDocument> getInformative() {
        return informative;
    }

    public void setInformative(List<HomeDocument> informative) {
        this.informative = informative;
    }
}
