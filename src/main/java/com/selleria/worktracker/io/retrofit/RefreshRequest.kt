package com.selleria.worktracker.io.retrofit

import io.reactivex.Completable

/**
 * A fetch that a server error body can ask for through refresh_required.
 */
interface RefreshRequest {
    fun refresh(): Completable
}
