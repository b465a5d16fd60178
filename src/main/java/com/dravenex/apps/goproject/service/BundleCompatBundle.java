/*
 * Implements BundleCompat over a platform Bundle, forwarding every call to the wrapped mBundle.
 */
package com.dravenex.apps.goproject.service;

import android.content.Intent;
import android.os.Bundle;

class BundleCompatBundle implements BundleCompat<Bundle> {

    private Bundle mBundle;

    BundleCompatBundle() {
        mBundle = new Bundle();
    }

    BundleCompatBundle(Bundle oldBundle) {
        // Stores the given Bundle itself, not a copy, so puts here change the caller's Bundle.
        mBundle = oldBundle;
    }

    BundleCompatBundle(Intent intent) {
        // The intent must carry extras, because mBundle comes from getExtras and every method
        // dereferences it.
        mBundle = intent.getExtras();
    }

    @Override
    public void putString(String key, String value) {
        mBundle.putString(key, value);
    }

    @Override
    public void putInt(String key, Integer value) {
        // value is unboxed to int, so a null Integer throws NullPointerException; the same holds
        // for putLong and putBoolean.
        mBundle.putInt(key, value);
    }

    @Override
    public void putLong(String key, Long value) {
        mBundle.putLong(key, value);
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        mBundle.putBoolean(key, value);
    }

    @Override
    public String getString(String key) {
        return mBundle.getString(key);
    }

    @Override
    public Integer getInt(String key) {
        // A missing key yields 0, boxed, so 0 and absent can only be told apart with containsKey;
        // getLong and getBoolean give 0L and false.
        return mBundle.getInt(key);
    }

    @Override
    public Long getLong(String key) {
        return mBundle.getLong(key);
    }

    @Override
    public boolean getBoolean(String key) {
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean containsKey(String key) {
        return mBundle.containsKey(key);
    }

    @Override
    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue){
        return mBundle.getBoolean(key,defaultValue);
    }
}
