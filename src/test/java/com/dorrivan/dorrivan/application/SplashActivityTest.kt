/*
 * Launches the launcher intent twice. With no ServerConnection in the persistent Realm it opens
 * OnboardingActivity; once one connection is stored, it opens LoginActivity instead.
 */
package com.dorrivan.dorrivan.application

import android.app.Activity
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.onboarding.OnboardingActivity
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class SplashActivityTest {

    @Test
    fun launchShowsOnboardingWithoutServerAndLoginWithOne() {
        Host.launch<Activity>(Host.launcherIntent)
        assertEquals(OnboardingActivity::class.java, Host.next<Activity>()?.javaClass)

        // The stored connection is what switches the second launch to the login; its name and
        // address are not checked.
        RealmHelper.persistentRealm.executeTransaction {
            it.insert(ServerConnection().apply { name = "Test"; address = "http://127.0.0.1/" })
        }
        Host.launch<Activity>(Host.launcherIntent)
        assertEquals(LoginActivity::class.java, Host.next<Activity>()?.javaClass)
    }
}
