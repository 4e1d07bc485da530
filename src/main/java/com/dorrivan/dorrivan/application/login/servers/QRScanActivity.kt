/*
 * Scans QR codes with the camera and returns a connection URI to the activity that started it. The
 * camera starts in onResume, stops in onPause, and is started again once the permission request is
 * granted. Each decoded code goes to handleResult. A code whose host is not "connection" resumes
 * scanning. Otherwise the parsed Uri is put under ARG_CONNECTION_URL, RESULT_QR_SCANNED is set and
 * the activity finishes.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import com.dorrivan.dorrivan.R
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.verbose

class QRScanActivity : AppCompatActivity(), AnkoLogger, ZXingScannerView.ResultHandler {

    companion object {
        private const val REQUEST_CAMERA_PERMISSIONS = 3
        const val REQUEST_QR_SCAN = 200
        const val RESULT_QR_SCANNED = 201
        const val ARG_CONNECTION_URL = "connection_url"
    }

    private lateinit var scannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scannerView = ZXingScannerView(this)
        setContentView(scannerView)
        requestCameraPermission()
    }

    override fun onResume() {
        super.onResume()
        // The handler is registered again on every resume, before the camera starts, so results
        // are delivered after returning to the activity.
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // After a denial the user is first told what the camera is for, then asked again.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSIONS)
        } else {
            AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.title_qr_scan)
                .setMessage(R.string.qr_scan_camera_rationale)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSIONS)
                }
                .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result is checked, since only CAMERA is requested. An empty array, as
            // when the request is cancelled, leaves the camera off.
            REQUEST_CAMERA_PERMISSIONS -> if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                scannerView.startCamera()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun handleResult(rawResult: Result?) {
        // A null result, or one without text, ends handling without resuming the preview.
        val uri = rawResult?.text?.toUri() ?: return
        verbose { rawResult.text }
        if (uri.host != "connection") {
            info { "Invalid QR code scanned" }
            // This registers the handler again so scanning continues after the rejected code.
            scannerView.resumeCameraPreview(this)
            return
        }
        val returnIntent = Intent()
        returnIntent.putExtra(ARG_CONNECTION_URL, uri)
        // A custom result code is set instead of RESULT_OK, so callers have to test for
        // RESULT_QR_SCANNED.
        setResult(RESULT_QR_SCANNED, returnIntent)
        finish()
    }
}
