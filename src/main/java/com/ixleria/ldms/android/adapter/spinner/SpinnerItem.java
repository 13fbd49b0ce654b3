package com.ixleria.ldms.android.adapter.spinner;

/**
 * A spinner choice: the id sent to the server and the label shown.
 */
public class SpinnerItem {
    private String id;
    private String label;

    public SpinnerItem(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
