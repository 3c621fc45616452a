/*
 * States of a selfie upload, held in LocalTakeSelfieDataSource's uploadStateFlow and starting at
 * IDLE.
 */
package com.selleria.worktracker.feature.introduction.model

enum class UploadState {
    IDLE, IN_PROGRESS, SUCCESS, FAILED
}
