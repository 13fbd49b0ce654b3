/*
 * Keys the cached additional-info entries that DBInstance reads and updates.
 */
package com.ixleria.ldms.android.api.service.users;

public enum AdditionalInfoType {
    SEARCH_INSTRUCTIONS,
    CONDITIONS
}
