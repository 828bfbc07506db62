/*
 * Opens an encrypted preferences file, reads a boolean flag from it with a fallback, and checks
 * whether the app's manifest requests RECEIVE_SMS.
 */
package com.payu.otpparser

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal object OtpPreferences {

    /**
     * Returns null instead of throwing on any failure. A null context or name counts as a failure,
     * because the !! operators raise an exception that is caught here.
     */
    fun createEncryptedPrefs(context: Context?, name: String?): SharedPreferences? {
        try {
            val masterKey =
                MasterKey.Builder(context!!)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            return EncryptedSharedPreferences.create(
                context,
                name!!,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Checks the permissions declared in the app's manifest, not whether the user has granted them
     * at runtime. A missing package record yields false.
     */
    fun hasReceiveSmsPermission(context: Context): Boolean = context.packageManager.run {
        var result = false
        try {
            val packageInfo =
                getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            packageInfo.requestedPermissions?.run {
                if (size != 0 && contains(Manifest.permission.RECEIVE_SMS)) {
                    result = true
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        result
    }

    /**
     * Opens the file named by PREF on every call and returns the stored flag, or false when it is
     * absent. If opening or reading fails, it clears every entry in that file (when the file was
     * opened) and returns false.
     */
    fun getBooleanPref(context: Context, key: String?): Boolean = run {
        val encryptedSharedPreferences = createEncryptedPrefs(context, PREF)
        try {
            encryptedSharedPreferences!!.getBoolean(key, false)
        } catch (e: Exception) {
            encryptedSharedPreferences?.edit()?.clear()?.apply()
            false
        }
    }

    const val PREF = "OTP_PARSER_PREF"
}
