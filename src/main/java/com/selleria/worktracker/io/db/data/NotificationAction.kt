package com.selleria.worktracker.io.db.data

/**
 * The act of a push notification.
 */
enum class NotificationAction(val action: String) {
    API_PAGE("api_page"),
    WEB_LINK("web_link"),
    COMPLIANCE("compliance"),
    COMPLIANCE_APPROVED("compliance_approved"),
    FILE_REJECTED("file_rejected");

    companion object {
        fun fromAction(action: String?): NotificationAction? = values().firstOrNull { it.action == action }
    }
}
