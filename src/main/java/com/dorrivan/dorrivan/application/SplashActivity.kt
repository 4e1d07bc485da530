/*
 * Chooses the first screen at launch: onboarding when the persistent Realm holds no saved server
 * connection, otherwise login, and then finishes so the splash is not left on the back stack.
 */
package com.dorrivan.dorrivan.application

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.onboarding.OnboardingActivity
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerConnection

import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val realm = RealmHelper.persistentRealm

        val query = realm.where(ServerConnection::class.java)
        // Only whether any ServerConnection is stored matters, not how many.
        val count = query.count()

        if (count == 0L) {
            startActivity<OnboardingActivity>()
        } else {
            startActivity<LoginActivity>()
        }

        finish()
    }
}
