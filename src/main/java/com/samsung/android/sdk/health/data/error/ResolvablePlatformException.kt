/*
 * Turns a health-data error into a recovery step the user can take. resolve reads the inherited
 * errorCode and starts one Activity intent for the matching code. The two connection codes open a
 * store page for the health app, but only when hasResolution is true. The permission code opens
 * that app's system settings page, and the launch code starts the app itself. A null or unlisted
 * code does nothing.
 */
package com.samsung.android.sdk.health.data.error

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

public class ResolvablePlatformException
    internal constructor(
    errorCode: Int?,
    errorMessage: String,
    public val hasResolution: Boolean
) : HealthDataException(errorCode, errorMessage) {
    /**
     * Resolves the error by calling an intent action using the provided activity.
     *
     * @param activity The activity used to resolve the error.
     *
     * @throws NullPointerException If null is passed for the non-nullable [activity] parameter
     */
    public fun resolve(activity: Activity) {
        when (this.errorCode) {
            COULD_NOT_ESTABLISH_CONNECTION, COULD_NOT_ESTABLISH_CONNECTION_2 -> {
                // Only the connection codes check hasResolution, so when it is false they start
                // nothing. The other codes ignore the flag.
                if (hasResolution) {
                    val baseContext = activity.baseContext
                    // Samsung Apps store when it is installed and enabled, Play Store otherwise.
                    val marketUrl = try {
                        // If the store package is not installed, getPackageInfo throws
                        // NameNotFoundException, and the catch falls back to the market URL.
                        if (baseContext.packageManager
                                .getPackageInfo("com.sec.android.app.samsungapps", 0).applicationInfo.enabled
                        ) {
                            "samsungapps://ProductDetail/$SHEALTH_PACKAGE_NAME"
                        } else {
                            "market://details?id=$SHEALTH_PACKAGE_NAME"
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        "market://details?id=$SHEALTH_PACKAGE_NAME"
                    }
                    val uri = Uri.parse(marketUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(intent)
                }
            }

            GRANT_PERMISSION -> {
                // The "package:" scheme tells the settings screen which app's details page to
                // open.
                val uri = Uri.parse("package:$SHEALTH_PACKAGE_NAME")
                val intentSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                activity.startActivity(intentSettings)
            }

            LAUNCH_SHEALTH -> {
                // setPackage limits the launcher intent to the health app, so no other launcher
                // entry can answer it.
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    setPackage(SHEALTH_PACKAGE_NAME)
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }
                activity.startActivity(intent)
            }
        }
    }

    // The codes are compared only inside resolve, and the package name is reused by every branch.
    public companion object {
        private const val COULD_NOT_ESTABLISH_CONNECTION = 3000
        private const val COULD_NOT_ESTABLISH_CONNECTION_2 = 3001
        private const val GRANT_PERMISSION = 3002
        private const val LAUNCH_SHEALTH = 3003
        private const val SHEALTH_PACKAGE_NAME = "com.sec.android.app.shealth"
    }
}
