package de.lorrovik.walletlite.gui;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Haelt einen generischen Typ fuer {@link JsonStore}. Eine Unterklasse wie
 * {@code SampleMapType} behaelt T in ihrer Superklassen-Signatur.
 */
public abstract class TypeHelper<T> {

    private final Type type;

    protected TypeHelper() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public final Type getType() {
        return type;
    }

    public static Type toType(Class<?> type) {
        return type;
    }
}
