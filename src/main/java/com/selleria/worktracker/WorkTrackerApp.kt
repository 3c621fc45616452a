/*
 * Application entry point: it sets up logging, Firebase and the Koin container, and gives
 * WorkManager its configuration.
 */
package com.selleria.worktracker

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.selleria.worktracker.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class WorkTrackerApp : Application(), Configuration.Provider {

    /**
     * Koin must be started here, before any activity or worker injects a dependency.
     */
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        FirebaseApp.initializeApp(this)
        startKoin {
            androidContext(this@WorkTrackerApp)
            modules(appModule)
        }
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
