/*
 * An empty class with no fields, used as the type argument of VoidResponse; inside this package it
 * shadows java.lang.Void.
 */
package com.ixleria.ldms.android.api.model;

public class Void {
}
