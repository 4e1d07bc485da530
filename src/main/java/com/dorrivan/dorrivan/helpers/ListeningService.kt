/*
 * Forwards each intent carrying the app's action as a broadcast under the service action, copying
 * its extras; other actions are ignored, and a null intent or missing extras throws.
 */
package com.dorrivan.dorrivan.helpers

import android.app.IntentService
import android.content.Intent

class ListeningService : IntentService("ListeningService")
{
    override fun onHandleIntent( intent: Intent? )
    {
        if (intent!!.action == "com.dorrivan.dorrivan.ACTION")
        {
            // Re-broadcast the incoming extras under the service action
            val broadcast = Intent()
            broadcast.action = "com.dorrivan.dorrivan.service.ACTION"
            broadcast.putExtras(intent.extras!!)
            sendBroadcast(broadcast)
        }
    }
}
