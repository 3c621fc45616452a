/*
 * Maps the act string of a push notification to an action; an unknown or null string gives null.
 */
package com.selleria.worktracker.io.db.data

/**
 * The act of a push notification.
 */
enum class NotificationAction(val action: String) {
    API_PAGE("api_page"),
    WEB_LINK("web_link"),
    COMPLIANCE("compliance");

    companion object {
        fun fromAction(action: String?): NotificationAction? = values().firstOrNull { it.action == action }
    }
}
