// Sustituto del Samsung Health Data SDK: el error base con su código.
package com.samsung.android.sdk.health.data.error

open class HealthDataException(val errorCode: Int?, val errorMessage: String) : Exception(errorMessage)
