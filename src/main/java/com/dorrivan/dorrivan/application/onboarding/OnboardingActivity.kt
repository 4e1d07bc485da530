/*
 * Offers two ways in: trying a demo server, or setting up a server. The demo path fetches a server
 * URL, makes sure it ends with a slash, logs in through SessionManager, and on success opens
 * MainActivity and finishes. Each failure along that path restores the buttons, shows a toast and
 * reports the error to Crashlytics. setIsLoggingIn switches between the buttons and the spinner,
 * and all subscriptions are disposed in onDestroy.
 */
package com.dorrivan.dorrivan.application.onboarding

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.login.servers.EditServerActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.networking.services.DemoLocatorService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class OnboardingActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Lazy, so the locator service is built only when the demo button is first pressed.
     */
    private val demoLocatorService : DemoLocatorService by lazy { DemoLocatorService() }

    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        findViewById<Button>(R.id.try_demo_btn).setOnClickListener {
            // The buttons are hidden before the request starts; they come back only on failure,
            // because success finishes the activity.
            setIsLoggingIn(true)

            demoLocatorService.getDemoServer().subscribe({ serverURL ->
                val sanitizedURL = if (serverURL.endsWith("/"))  serverURL
                else "$serverURL/"

                startDemoLogin(sanitizedURL)
            }, { error ->
                setIsLoggingIn(false)
                // Read once: the server's error body can be read only once.
                val message = error.dorrivanError
                error(message)
                val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
                toast.show()
                FirebaseCrashlytics.getInstance().recordException(error)
            }).addTo(compositeDisposable)
        }

        findViewById<Button>(R.id.setup_server_btn).setOnClickListener {
            startActivity<LoginActivity>()
            // Login opens first and the server editor is stacked on top of it in server-selection
            // mode; its result comes back to this activity under request code 100.
            startActivityForResult<EditServerActivity>(100, EditServerActivity.ARG_SELECT_SERVER to true)
        }

        Tracking.Screens.ONBOARDING.trackAppearing()
    }

    override fun onStop() {
        super.onStop()
        Tracking.Screens.ONBOARDING.trackDisappearing()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposed rather than cleared, since the activity is finished and takes no new
        // subscriptions.
        compositeDisposable.dispose()
    }

    private fun startDemoLogin(serverURL: String) {
        SessionManager.demoLogin(serverURL)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                didLogin()
            }, { error ->
                setIsLoggingIn(false)
                val toast = Toast.makeText(this, error.dorrivanError, Toast.LENGTH_LONG)
                toast.show()
                FirebaseCrashlytics.getInstance().recordException(error)
            }).addTo(compositeDisposable)
    }

    /**
     * One flag drives four views: the spinner is shown exactly when the buttons and text are
     * hidden.
     */
    private fun setIsLoggingIn(isLoggingIn: Boolean) {
        val tryDemoButton = findViewById<Button>(R.id.try_demo_btn)
        tryDemoButton.visibility = if (isLoggingIn) View.GONE else View.VISIBLE

        val setupServerButton = findViewById<Button>(R.id.setup_server_btn)
        setupServerButton.visibility = if (isLoggingIn) View.GONE else View.VISIBLE

        val onboardingText = findViewById<TextView>(R.id.onboarding_text)
        onboardingText.visibility = if (isLoggingIn) View.GONE else View.VISIBLE

        val onboardingSpinner = findViewById<ProgressBar>(R.id.onboarding_spinner)
        onboardingSpinner.visibility = if (isLoggingIn) View.VISIBLE else View.GONE
    }

    private fun didLogin() {
        startActivity<MainActivity>()
        // Finishing removes onboarding from the back stack, so Back from the main screen does not
        // return here.
        finish()
    }
}
