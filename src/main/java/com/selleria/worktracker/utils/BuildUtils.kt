/*
 * Maps the build flavor string from BuildConfig to an application type, and gives boolean checks
 * that compare against that type.
 */
package com.selleria.worktracker.utils

import com.selleria.worktracker.BuildConfig

object BuildUtils {

    enum class ApplicationType {
        NORMAL, BOND, RECRUITERIE, FILO_HEARTBEAT, FRONTLINE, BFS, DIRECT_MEDICS
    }

    /**
     * Worked out again on every read, since the getter has no backing field; an unknown flavor
     * throws NoSuchFieldException, and so do both checks below.
     */
    val applicationType: ApplicationType
        get() = when (BuildConfig.FLAVOR) {
            "tempmanager" -> ApplicationType.NORMAL
            "bond" -> ApplicationType.BOND
            "recruiterie" -> ApplicationType.RECRUITERIE
            "filoheartbeat" -> ApplicationType.FILO_HEARTBEAT
            "frontline" -> ApplicationType.FRONTLINE
            "bfs" -> ApplicationType.BFS
            "directmedicscom" -> ApplicationType.DIRECT_MEDICS
            else -> throw NoSuchFieldException("Build type release not exists.")
        }

    val isBondApp: Boolean
        get() = applicationType == ApplicationType.BOND

    val isNormalApp: Boolean
        get() = applicationType == ApplicationType.NORMAL
}
