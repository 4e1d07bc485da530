/*
 * Drives the server form against a server started for each test and reads what the form saves
 * straight from the persistent realm. Before each test that realm is emptied of connections and
 * auto-login is turned off. Helpers open the form for a new server, read a field, press save, wait
 * for the credentials step, find a list row by its visible text, and decode a QR bitmap with ZXing
 * where the camera would. The tests add a server by URL after two failed saves, add one from a
 * scanned QR code, share a saved server as a QR image, and edit and then delete one from the
 * server list.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import com.dorrivan.dorrivan.storeServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class EditServerActivityTest {
    private val server = BiServer().apply { start() }
    /**
     * The activities write through this realm too, so stored() shows what the form saved.
     */
    private val realm = RealmHelper.persistentRealm

    @Before
    fun noStoredServers() {
        realm.executeTransaction { it.where(ServerConnection::class.java).findAll().deleteAllFromRealm() }
        defaultSettingsHelper.autoLoginEnabled = false
    }

    @After
    fun stop() = server.shutdown()

    private fun newServerForm(): EditServerActivity = Host.launch(
        Intent(Host.app, EditServerActivity::class.java).putExtra(EditServerActivity.ARG_SELECT_SERVER, true))

    private fun EditServerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun EditServerActivity.save() = findViewById<Button>(R.id.save_server_btn).performClick()

    /** Waits for the credentials form, which the app shows once the server answered connect. */
    private fun EditServerActivity.awaitCredentials() = Host.waitUntil { findViewById<View>(R.id.save_login_btn) != null }

    /**
     * Only attached children are searched, so a row scrolled out of view is not found; the wait
     * lets the adapter bind rows first.
     */
    private fun RecyclerView.row(text: String): View {
        Host.waitUntil { (0 until childCount).any { text in Host.visibleTexts(getChildAt(it)) } }
        return (0 until childCount).map { getChildAt(it) }.first { text in Host.visibleTexts(it) }
    }

    private fun stored() = realm.where(ServerConnection::class.java).findAll()

    /** The camera's part: what the scanner decodes from the QR image. */
    private fun scan(qr: Bitmap): Result {
        // getPixels copies the bitmap into ARGB ints, one row of width pixels at a time.
        // RGBLuminanceSource turns them into grey levels and HybridBinarizer into black and white,
        // and decode throws when it finds no QR code.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
    }

    @Test
    fun addServerByUrlWithLanguageAfterBadUrlAndUnreachableServer() {
        val form = newServerForm()
        val url = form.findViewById<EditText>(R.id.server_url_edit)
        form.findViewById<EditText>(R.id.server_name_edit).setText("Office")

        // Text that is not a URL sets an error on the field.
        url.setText("not a url")
        form.save()
        assertEquals("Invalid URL", url.error)

        // A well-formed address that nothing answers on: the failed connect ends in a toast and
        // leaves no stored connection.
        url.setText("http://127.0.0.1:1/")
        form.save()
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast())
        assertEquals(0, stored().size)

        // The picker returns its choice as an activity result, which Host.returnResult hands back
        // to the form.
        form.findViewById<View>(R.id.language_selection).performClick()
        val languages = Host.next<SelectLanguageActivity>()!!
        languages.findViewById<RecyclerView>(R.id.language_list).row("German").performClick()
        Host.returnResult(languages, form)
        assertEquals("German", form.text(R.id.selected_language_title))

        url.setText(server.url.removePrefix("http://"))
        form.save()
        form.awaitCredentials()
        form.findViewById<EditText>(R.id.server_username_edit).setText("alice")
        form.findViewById<EditText>(R.id.server_password_edit).setText("secret")
        form.findViewById<SwitchCompat>(R.id.auto_login_switch).isChecked = true
        form.findViewById<Button>(R.id.save_login_btn).performClick()

        assertTrue(form.isFinishing)
        // single() fails unless exactly one connection was stored, so the two failed saves must
        // have left nothing; German is stored as the key de.
        val saved = stored().single()
        assertEquals(listOf("Office", server.url, "de", "alice", "secret"),
            listOf(saved.name, saved.address, saved.languageKey, saved.username, saved.password))
        // Saving with the switch on turns on the global auto-login setting and makes the new
        // server the last selected one; its id also comes back in the result intent.
        assertTrue(defaultSettingsHelper.autoLoginEnabled)
        assertEquals(saved.id, defaultSettingsHelper.lastSelectedServer?.id)
        assertEquals(saved.id, shadowOf(form).resultIntent.getStringExtra(EditServerActivity.ARG_SERVER_ID))
    }

    @Test
    fun addServerFromQrCode() {
        val form = newServerForm()
        // The user turned the camera down once: the scanner says what it is for and asks again.
        shadowOf(Host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // With the rationale flag set, the scanner first explains itself in a dialog, and that
        // dialog's positive button leads to the camera permission request.
        form.findViewById<Button>(R.id.add_server_qr_btn).performClick()
        val scanner = Host.next<QRScanActivity>()!!
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitUntil { shadowOf(scanner).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(scanner).lastRequestedPermission.requestedPermissions.toList())

        // A QR code that is not a server link leaves the scanner open for another scan.
        scanner.handleResult(Result("https://www.example.org/", null, null, BarcodeFormat.QR_CODE))
        assertFalse(scanner.isFinishing)

        // toQRCode encodes the unsaved connection; the & in its name checks that the name survives
        // the round trip through the link.
        val shared = ServerConnection().apply { name = "Sales & Ops"; address = server.url; languageKey = "fr" }
        scanner.handleResult(scan(shared.toQRCode()!!))
        assertTrue(scanner.isFinishing)
        Host.returnResult(scanner, form)
        // The form fills its fields after the result comes back, so the test waits for the name;
        // the language key fr is shown as French.
        Host.waitUntil { form.text(R.id.server_name_edit) == "Sales & Ops" }
        assertEquals(server.url, form.text(R.id.server_url_edit))
        assertEquals("French", form.text(R.id.selected_language_title))

        form.save()
        form.awaitCredentials()
        // Saving with an empty login keeps the connection but stores no user name.
        form.findViewById<Button>(R.id.save_server_empty_login_btn).performClick()
        assertTrue(form.isFinishing)
        val saved = stored().single()
        assertEquals(listOf("Sales & Ops", server.url, "fr", null),
            listOf(saved.name, saved.address, saved.languageKey, saved.username))
    }

    @Test
    fun shareServerAsQrCode() {
        val saved = storeServer(server)
        // The device's system chooser, which the share intent resolves to.
        val chooserActivity = ComponentName("android", "com.android.internal.app.ChooserActivity")
        // The chooser activity is registered with a filter for ACTION_CHOOSER in the default
        // category, so the package manager can resolve the share.
        shadowOf(Host.app.packageManager).apply {
            addActivityIfNotPresent(chooserActivity)
            addIntentFilterForActivity(chooserActivity, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val form = Host.launch<EditServerActivity>(
            Intent(Host.app, EditServerActivity::class.java).putExtra(EditServerActivity.ARG_SERVER_ID, saved.id))
        shadowOf(form).clickMenuItem(R.id.share_server)

        // Sharing starts a chooser that wraps an ACTION_VIEW intent for a PNG image, read back
        // from EXTRA_INTENT.
        val chooser = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_VIEW, "image/png"), listOf(view.action, view.type))
        // An image viewer takes the image from the intent's data.
        val image = view.data!!
        // The image comes through the app's FileProvider authority, so the content resolver opens
        // it through that provider.
        assertEquals("com.dorrivan.DORRIVANPlus.fileprovider", image.authority)
        // Left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JVM.
        val png = BitmapFactory.decodeStream(Host.app.contentResolver.openInputStream(image))
        // The decoded QR text is a link whose host and query parameters carry the saved server's
        // name, address and language.
        val link = Uri.parse(scan(png).text)
        assertEquals(listOf("connection", "Stand-in", server.url, "w1"), listOf(link.host,
            link.getQueryParameter("name"), link.getQueryParameter("server"), link.getQueryParameter("language")))
    }

    @Test
    fun editAndDeleteStoredServerFromTheList() {
        storeServer(server)
        val list = Host.launch<ServersActivity>(Intent(Host.app, ServersActivity::class.java))
        val rows = list.findViewById<RecyclerView>(R.id.server_list)

        // Long-pressing a row opens the form for that stored server, where the QR button reads
        // Delete server; for a stored server that button deletes it and closes the form.
        rows.row("Stand-in").performLongClick()
        val form = Host.next<EditServerActivity>()!!
        assertEquals("Delete server", form.text(R.id.add_server_qr_btn))
        form.findViewById<EditText>(R.id.server_name_edit).setText("Head office")
        form.save()
        form.awaitCredentials()
        // The stored user name is already filled in, so saving without retyping keeps it.
        assertEquals("alice", form.text(R.id.server_username_edit))
        form.findViewById<Button>(R.id.save_login_btn).performClick()
        assertTrue(form.isFinishing)
        // The edit renamed the stored row instead of adding a second one.
        assertEquals(listOf("Head office"), stored().map { it.name })

        rows.row("Head office").performLongClick()
        val again = Host.next<EditServerActivity>()!!
        again.findViewById<Button>(R.id.add_server_qr_btn).performClick()
        assertTrue(again.isFinishing)
        assertEquals(0, stored().size)
        // The list may drop the row some time after the delete, so the test waits for the row's
        // text to disappear.
        Host.waitUntil { "Head office" !in Host.visibleTexts(rows) }
    }
}
