/*
 * Static converters between the AdditionalInfo service model and the AdditionalInfoEntity table
 * row, copying body, changed, language and title field by field.
 */
package com.ixleria.ldms.android.api.database.tables;

import com.ixleria.ldms.android.api.service.users.AdditionalInfo;
import com.ixleria.ldms.android.api.service.users.AdditionalInfoType;

public class Helper {
    /**
     * Returns null for a null entity. The entity's type is not copied in this direction.
     */
    public static AdditionalInfo copyAdditionalInfoEntity(AdditionalInfoEntity entity) {
        if (entity == null)
            return null;
        AdditionalInfo info = new AdditionalInfo();
        info.setBody(entity.getBody());
        info.setChanged(entity.getChanged());
        info.setLanguage(entity.getLanguage());
        info.setTitle(entity.getTitle());
        return info;
    }

    /**
     * Returns null for null info. The type comes from the caller and is stored as its toString
     * text.
     */
    public static AdditionalInfoEntity copyAdditionalInfo(AdditionalInfo info, AdditionalInfoType type) {
        if (info == null)
            return null;
        AdditionalInfoEntity entity = new AdditionalInfoEntity();
        entity.setBody(info.getBody());
        entity.setChanged(info.getChanged());
        entity.setLanguage(info.getLanguage());
        entity.setTitle(info.getTitle());
        // type must be non-null whenever info is non-null, or this line throws a
        // NullPointerException.
        entity.setType(type.toString());
        return entity;
    }
}
