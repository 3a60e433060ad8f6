/*
 * Application subclass whose only startup work is writing a single info-level log line, tagged by
 * TAG, when the process is created.
 */
package us.tornetix.jc3.link

import android.app.Application
import android.util.Log

/**
 * JC3LinkApplication — application-level entry point; logs startup.
 */
class JC3LinkApplication : Application() {

    companion object {
        private const val TAG = "JC3Link"
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "JC3 LINK v0.1.0 starting")
    }
}
