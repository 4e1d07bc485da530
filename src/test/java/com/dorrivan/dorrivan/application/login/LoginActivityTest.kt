package com.dorrivan.dorrivan.application.login

import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.loginToMain
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import standin.BiServer
import standin.HostRunner

@RunWith(HostRunner::class)
class LoginActivityTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun passwordLoginOpensTheMainScreen() {
        val main = loginToMain(server)
        assertTrue(main is MainActivity)
    }
}
