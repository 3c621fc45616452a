/*
 * Koin definitions for the app: preferences, the Room database, the selfie state holder, one
 * Retrofit Api, and the interactors and use cases built on that Api. Each single is created once,
 * on first request, and then shared; get() fills a constructor argument from these same
 * definitions, so all network classes share one Api and one AuthPrefs. The HTTP client reads the
 * token from AuthPrefs on each request, so signing in takes effect without rebuilding anything.
 */
package com.selleria.worktracker.di

import androidx.room.Room
import com.selleria.worktracker.R
import com.selleria.worktracker.feature.introduction.viewmodel.TakeSelfieViewModel
import com.selleria.worktracker.io.db.prefs.AuthPrefs
import com.selleria.worktracker.io.db.prefs.FcmPrefs
import com.selleria.worktracker.io.db.room.RoomDB
import com.selleria.worktracker.io.interactor.FetchEventMyInteractor
import com.selleria.worktracker.io.interactor.FetchNotificationsInteractor
import com.selleria.worktracker.io.interactor.FetchProfileInteractor
import com.selleria.worktracker.io.interactor.FetchSubLocationInteractor
import com.selleria.worktracker.io.interactor.LoginInteractor
import com.selleria.worktracker.io.interactor.PostFillTimesheetInteractor
import com.selleria.worktracker.io.interactor.SendNotificationReceivedInteractor
import com.selleria.worktracker.io.interactor.UploadFilledTimesheetsInteractor
import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.ApiUtils
import com.selleria.worktracker.io.source.LocalTakeSelfieDataSource
import com.selleria.worktracker.io.usecase.FetchFavouritesInteractor
import com.selleria.worktracker.io.usecase.RefreshComplianceUseCase
import com.selleria.worktracker.io.usecase.SendComplianceAttachmentUseCase
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val appModule = module {
    single { AuthPrefs(androidContext()) }
    single { FcmPrefs(androidContext()) }
    single { Room.databaseBuilder(androidContext(), RoomDB::class.java, "worktracker.db").build() }
    single { LocalTakeSelfieDataSource() }

    // One Api serves the whole app. Retrofit requires the base URL to end with a slash, and the
    // tests point it at their local server through the property read below.
    single {
        val authPrefs: AuthPrefs = get()
        // The interceptor runs on every call and reads the token afresh, so a token stored after
        // sign-in applies to later requests. header() replaces any value of the same name, and
        // Authorization is left off while no token is stored.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder().header("User-Agent", ApiUtils.getUserAgent())
            authPrefs.accessToken?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        // The system property worktracker.api.url, where set, overrides the api_url setting
        Retrofit.Builder()
            .baseUrl(System.getProperty("worktracker.api.url") ?: androidContext().getString(R.string.api_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)
    }

    single { LoginInteractor(get(), get()) }
    single { FetchSubLocationInteractor(get()) }
    single { FetchProfileInteractor(get(), get()) }
    single { FetchFavouritesInteractor(get()) }
    single { PostFillTimesheetInteractor(get()) }
    single { UploadFilledTimesheetsInteractor(get(), get(), get(), androidContext()) }
    single { FetchNotificationsInteractor(get()) }
    single { SendNotificationReceivedInteractor(get()) }
    single { FetchEventMyInteractor(get()) }
    single { RefreshComplianceUseCase(get()) }
    single { SendComplianceAttachmentUseCase(get(), androidContext()) }
    // A factory, unlike the singles, builds a new view model each time one is asked for.
    factory { TakeSelfieViewModel(get(), get()) }
}
