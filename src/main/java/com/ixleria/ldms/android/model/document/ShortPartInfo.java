package com.ixleria.ldms.android.model.document;

/**
 * What the document page reports back after it has taken the part statistics (a JSON object).
 * Nothing reads it.
 */
public class ShortPartInfo {
}
