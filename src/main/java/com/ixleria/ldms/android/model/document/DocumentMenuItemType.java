package com.ixleria.ldms.android.model.document;

/**
 * The entries of the document side menu.
 */
public enum DocumentMenuItemType {
    INFO, TREE, CHANGES, CHOOSE_VERSION, HELPER, CORRECTION, COMMENTS, BACK_REFERENCES, EXPLANATION
}
