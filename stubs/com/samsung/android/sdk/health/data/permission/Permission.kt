// Sustituto del Samsung Health Data SDK: un permiso es un tipo de dato con su acceso.
package com.samsung.android.sdk.health.data.permission

import com.samsung.android.sdk.health.data.request.DataType

enum class AccessType { READ }

@ConsistentCopyVisibility
data class Permission internal constructor(val dataType: DataType, val accessType: AccessType) {
    companion object {
        @JvmStatic
        fun of(dataType: DataType, accessType: AccessType) = Permission(dataType, accessType)
    }
}
