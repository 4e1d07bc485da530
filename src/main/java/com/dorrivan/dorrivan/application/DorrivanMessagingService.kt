/*
 * Receives Firebase push messages and turns each one into a system notification that reopens
 * MainActivity with the message's extras, and keeps the stored push token current.
 * onMessageReceived only logs the payload and then always calls sendNotification. sendNotification
 * builds the tap intent, ensures a channel exists on Android O and later, and posts the
 * notification. onNewToken saves a rotated token in the settings and forwards it to
 * SessionManager.
 */
package com.dorrivan.dorrivan.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.helpers.SessionManager

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug

class DorrivanMessagingService : FirebaseMessagingService(), AnkoLogger {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        debug("From: ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {
            debug("Message data payload: " + remoteMessage.data)
        }

        if (remoteMessage.notification != null) {
            debug("Message Notification Body: ${remoteMessage.notification?.body}")
        }

        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        val intent = Intent(this, MainActivity::class.java)
        // toIntent carries the message's data and metadata as extras, so MainActivity can read the
        // payload when the notification is tapped.
        val messageBundle = remoteMessage.toIntent().extras
        messageBundle?.let {
            intent.putExtras(it)
        }

        // If MainActivity is already in the task, the activities above it are cleared rather than
        // a further copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the tap intent fire only once; FLAG_UPDATE_CURRENT gives an unused one this
        // message's extras; from Android 12 the mutability must be given.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Messages without a notification part or channel id go to the shared "Default" channel.
        val channelId = remoteMessage.notification?.channelId ?: "Default"

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.notification?.title ?: getString(R.string.app_name))
                .setContentText(remoteMessage.notification?.body)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O. Re-creating an existing channel does not change its
        // importance. A priority (MIN -2 to MAX 2) gives the importance of the same rank (MIN 1 to
        // MAX 5), so the default priority 0 gives the default importance 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no notification part or no priority, the channel falls back to default
            // importance; a priority of 1 gives 3 + 1 - 0 = 4.
            val channel = NotificationChannel(channelId, "Default channel", remoteMessage.notification?.notificationPriority
                ?.let { NotificationManager.IMPORTANCE_DEFAULT + it - NotificationCompat.PRIORITY_DEFAULT } ?: NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Every notification uses id 0, so each new message replaces the one still shown.
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        defaultSettingsHelper.notificationToken = token
        // The token is stored locally first and then passed on to SessionManager.
        SessionManager.updateNotificationToken(token)
    }
}
