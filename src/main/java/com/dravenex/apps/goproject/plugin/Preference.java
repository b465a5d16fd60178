/*
 * Stores strings and booleans in a private SharedPreferences file, encrypting strings with
 * CryptGuard before writing and decrypting them on read; booleans are stored as they are. Each put
 * commits synchronously through one editor kept from construction.
 */
package com.dravenex.apps.goproject.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravenex.apps.goproject.utility.Logcat;

public class Preference {
	private static final String TAG = "Preference";
	private static final String PREFERENCE_NAME = "PreferenceFile";

	private CryptGuard crypt;

	private SharedPreferences pref;
	private SharedPreferences.Editor prefEditor;

	public Preference(Context context) {
		Logcat.d("Constructor");

		crypt = new CryptGuard();

		pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		prefEditor = pref.edit();
	}

	public void putString(String name, String value) {
		Logcat.d("Put String, name: "+ name);
		// A null value makes encryptPhase return an empty string, which getString later reads back
		// as empty.
		prefEditor.putString(name, CryptGuard.encryptPhase(value));
		prefEditor.commit();
	}

	public void putBoolean(String name, Boolean value) {
		Logcat.d("Put Boolean, name:"+ name +", value: " + value);
		prefEditor.putBoolean(name, value);
		prefEditor.commit();
	}

	public String getString(String name) {
		// A missing key and a failed decryption both give an empty string.
		String value = pref.getString(name, "");
		Logcat.d("Get String, name: "+ name + ", value: "+value);
		if(!value.isEmpty()){
			value = CryptGuard.decryptPhase(value);
			return value;
		}
		return "";
	}

	public Boolean getBoolean(String name) {
		Logcat.d("Get Boolean, name:"+ name +", value: " + pref.getBoolean(name, false));
		return pref.getBoolean(name, false);
	}
}
