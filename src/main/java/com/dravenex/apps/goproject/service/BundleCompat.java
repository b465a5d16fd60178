/*
 * Key-value interface that lets callers put and read strings, numbers and flags alike, whether the
 * backing store is a Bundle or a PersistableBundle.
 */
package com.dravenex.apps.goproject.service;

public interface BundleCompat<T> {
    void putString(String key, String value);

    void putInt(String key, Integer value);

    void putLong(String key, Long value);

    void putBoolean(String key, Boolean value);

    String getString(String key);

    Integer getInt(String key);

    Long getLong(String key);

    boolean getBoolean(String key);

    boolean getBoolean(String key,boolean defaultValue);

    boolean containsKey(String key);

    T getBundle();
}
