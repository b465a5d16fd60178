/*
 * Implements BundleCompat over a PersistableBundle, the type JobInfo extras accept, forwarding
 * each call to mBundle.
 */
package com.dravenex.apps.goproject.service;

import android.os.PersistableBundle;

class BundleCompatPersistableBundle implements BundleCompat<PersistableBundle> {

    private PersistableBundle mBundle;

    BundleCompatPersistableBundle() {
        mBundle = new PersistableBundle();
    }

    BundleCompatPersistableBundle(PersistableBundle bundle) {
        // Keeps the given bundle by reference, so puts write into the caller's object.
        mBundle = bundle;
    }

    @Override
    public void putString(String key, String value) {
        mBundle.putString(key, value);
    }

    /**
     * The Integer, Long and Boolean values in these puts are unboxed, so a null value throws
     * NullPointerException.
     */
    @Override
    public void putInt(String key, Integer value) {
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
        // Absent keys read as 0 here, as 0L from getLong and as false from getBoolean, so
        // containsKey is needed to tell zero from missing.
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
    public boolean getBoolean(String key, boolean defaultValue){
        return mBundle.getBoolean(key,defaultValue);
    }

    @Override
    public boolean containsKey(String key) {
        return mBundle.containsKey(key);
    }

    @Override
    public PersistableBundle getBundle() {
        return mBundle;
    }
}
