package com.ixleria.ldms.android.api.model.document;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

/**
 * Counts and list links of one document part. An entry is null when the part has none of that kind.
 */
public class PartStatistic implements Serializable {
    private String partId;
    private PartStatisticEntry comments;
    private PartStatisticEntry backReferences;
    private PartStatisticEntry explanations;

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public PartStatisticEntry getComments() {
        return comments;
    }

    public void setComments(PartStatisticEntry comments) {
        this.comments = comments;
    }

    public PartStatisticEntry getBackReferences() {
        return backReferences;
    }

    public PartStatisticEntry getExplanations() {
        return explanations;
    }

    /**
     * A count with the link to its list.
     */
    public static class PartStatisticEntry extends URL {
        private Integer count;

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }
    }
}
