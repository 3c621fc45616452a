/*
 * Holds the client id and secret that LoginInteractor sends.
 */
package com.selleria.worktracker.io.retrofit

object ApiClientConst {
    const val VALUE_OF_CLIENT_ID = "YOUR_CLIENT_ID"
    const val VALUE_OF_CLIENT_SECRET = "YOUR_CLIENT_SECRET"
}
