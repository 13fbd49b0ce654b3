// Stand-in for ActiveAndroid's @Column (the library is not served by Maven Central): maps a field to a column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores the annotated model field in the column {@link #name()}. Supported field types: String,
 * Long/long, Integer/int, Boolean/boolean and Date.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
