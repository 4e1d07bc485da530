/*
 * Fetches the demo server address as plain text through DemoLocatorAPI on the IO thread, logs it
 * at verbose level, then delivers it on the main thread.
 */
package com.dorrivan.dorrivan.networking.services

import com.dorrivan.dorrivan.networking.DemoLocatorAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.verbose

/**
 * The default argument builds the API with DemoLocatorAPI.create, and callers may pass another
 * instance.
 */
internal class DemoLocatorService(private val demoLocatorAPI: DemoLocatorAPI = DemoLocatorAPI.create()): AnkoLogger {

    fun getDemoServer(): Single<String> {
        return demoLocatorAPI.getDemoServer()
                .subscribeOn(Schedulers.io())
                .map { it.string() }
                .doOnSuccess { verbose("Demo server url: $it") }
                .observeOn(AndroidSchedulers.mainThread())
    }
}
