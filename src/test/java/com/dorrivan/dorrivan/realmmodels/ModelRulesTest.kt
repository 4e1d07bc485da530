/*
 * Checks model rules that need no server: Document command masks, turning a VFSItem tree into File
 * rows, the Realm queries over those rows, criteria section grouping, criteria icons, server QR
 * codes, the stored Realm key and the language table. vfs and folder build VFSItem trees whose
 * caption is the last path segment of the id, and item builds CriteriaTreeItem trees. The query
 * test stores the output of File.filesFromVfsItems unchanged in RealmHelper.sessionRealm before
 * querying it.
 */
package com.dorrivan.dorrivan.realmmodels

import android.content.Context
import android.util.Base64
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.Language
import com.dorrivan.dorrivan.application.analysis.criteria.hierarchy.CriteriaItemSection
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.RealmPrefs
import com.dorrivan.dorrivan.helpers.RealmPrefsAES
import com.dorrivan.dorrivan.networking.models.CriteriaState
import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.DocumentCommands.EXPORT_ALL_TO_EXCEL
import com.dorrivan.dorrivan.networking.models.DocumentCommands.EXPORT_REPORT_LAYOUT_TO_PDF
import com.dorrivan.dorrivan.networking.models.DocumentType
import com.dorrivan.dorrivan.networking.models.VFSItem
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.networking.models.VFSItemFolderType
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class ModelRulesTest {

    /**
     * The caption drops a trailing slash first, so "/Shared/Sales/" gets the caption "Sales".
     */
    private fun vfs(id: String, type: VFSItemDocumentType? = VFSItemDocumentType.ANALYSIS, folder: VFSItemFolderType? = null,
                    sortIndex: Int = 0, children: List<VFSItem>? = null) =
        VFSItem(id, id.trimEnd('/').substringAfterLast('/'), type, false, false, sortIndex, folder, 0, children)

    private fun folder(id: String, type: VFSItemFolderType, vararg children: VFSItem) =
        vfs(id, VFSItemDocumentType.FOLDER, type, children = children.toList())

    /**
     * Passes whether any children were given, and null in place of an empty child list.
     */
    private fun item(id: Int, caption: String?, vararg children: CriteriaTreeItem) =
        CriteriaTreeItem(id, caption, children.isNotEmpty(), false, false, CriteriaState.NONE, children.toMutableList().takeIf { it.isNotEmpty() })

    @Test
    fun enabledCommandsAreTheSetBitsOfTheMask() {
        // Only the raw mask varies; every other field of the Document is fixed.
        fun commands(raw: Int) = Document(raw, null, "i", "f", DocumentType.ANALYSIS, null, false, null, null, null).getEnabledCommands()
        assertEquals(emptySet<Any>(), commands(0))
        assertEquals(setOf(EXPORT_ALL_TO_EXCEL), commands(1))
        assertEquals(setOf(EXPORT_REPORT_LAYOUT_TO_PDF), commands(2))
        assertEquals(setOf(EXPORT_ALL_TO_EXCEL, EXPORT_REPORT_LAYOUT_TO_PDF), commands(3))
        // Bit 0 enables Excel export and bit 1 enables PDF export; mask 4 sets only bit 2, which
        // maps to no command.
        assertEquals(emptySet<Any>(), commands(4))
    }

    @Test
    fun vfsTreeBecomesFilesWithChainedIdsParentsAndTypes() {
        val tree = folder("/Shared/", VFSItemFolderType.SHARED,
            folder("/Shared/Sales/", VFSItemFolderType.FOLDER, vfs("/Shared/Sales/Q1.xv", sortIndex = 3)),
            vfs("/Shared/Note", type = null, sortIndex = 1))
        // The tree is flattened depth first, each parent before its children, in the given child
        // order.
        val files = File.filesFromVfsItems(tree, null)

        // A child's id is its parent's id, a slash, then its own server id, so "/Shared/" and
        // "/Shared/Sales/" give "/Shared///Shared/Sales/".
        assertEquals(listOf("/Shared/", "/Shared///Shared/Sales/", "/Shared///Shared/Sales///Shared/Sales/Q1.xv", "/Shared///Shared/Note"), files.map { it.id })
        assertEquals(listOf("/Shared/", "/Shared/Sales/", "/Shared/Sales/Q1.xv", "/Shared/Note"), files.map { it.serverId })
        assertEquals(listOf(null, files[0], files[1], files[0]), files.map { it.parent })
        // Only items built with a folder type carry a raw folder type; the others get null.
        assertEquals(listOf(1, 6, null, null), files.map { it.rawFolderType })
        // An item with no document type becomes NONE.
        assertEquals(listOf(VFSItemDocumentType.FOLDER, VFSItemDocumentType.FOLDER, VFSItemDocumentType.ANALYSIS, VFSItemDocumentType.NONE), files.map { it.fileType })

        // Given a parent, even a root item's id gets that parent's id as a prefix, and its parent
        // is that same object.
        val under = File.filesFromVfsItems(vfs("/Recent/x.xv"), files[0])
        assertEquals("/Shared///Recent/x.xv", under.single().id)
        assertSame(files[0], under.single().parent)
    }

    @Test
    fun screenQueriesFindRootPinnedBookmarksAndNeighbours() {
        val roots = listOf(
            folder("/Personal/", VFSItemFolderType.PERSONAL, vfs("/Personal/A.xv")),
            folder("/Shared/", VFSItemFolderType.SHARED, folder("/Shared/Sales/", VFSItemFolderType.FOLDER)),
            folder("/Pinned/", VFSItemFolderType.PINNED_FOLDER,
                vfs("/Shared/Sales/", VFSItemDocumentType.FOLDER, sortIndex = 0),
                vfs("/Shared/Region/", VFSItemDocumentType.FOLDER, sortIndex = 2),
                vfs("/Shared/Finance/", VFSItemDocumentType.FOLDER, sortIndex = 1)),
            folder("/Bookmarks/", VFSItemFolderType.BOOKMARKS, vfs("/Bookmarks/B")))
        val realm = RealmHelper.sessionRealm
        realm.executeTransaction { r -> r.insertOrUpdate(roots.flatMap { File.filesFromVfsItems(it, null) }) }

        // Parentless rows in stored order, leaving out the pinned folder.
        assertEquals(listOf("/Personal/", "/Shared/", "/Bookmarks/"), File.rootFiles(realm).map { it.serverId })
        assertEquals("/Bookmarks/", File.bookmarksFolder(realm)?.serverId)
        // The pinned folder's children in stored order (sortIndex 0, 2, 1); their server ids
        // repeat shared folders, but their chained ids keep them as separate rows.
        val (sales, region, finance) = File.pinnedFiles(realm).toList()
        assertEquals(listOf("/Shared/Sales/", "/Shared/Region/", "/Shared/Finance/"), listOf(sales, region, finance).map { it.serverId })

        // before and after follow sortIndex instead: Sales 0, Finance 1, Region 2.
        assertEquals(listOf(null, sales, finance), listOf(sales, finance, region).map { it.before() })
        assertEquals(listOf(finance, region, null), listOf(sales, finance, region).map { it.after() })
        // Siblings leave out the item itself and are ordered by sortIndex.
        assertEquals(listOf(sales, region), finance.siblings())
        // A root folder has no siblings even though other roots exist.
        assertEquals(emptyList<File>(), File.bookmarksFolder(realm)!!.siblings())
    }

    @Test
    fun criteriaSectionsGroupByFirstLetterOrByAncestorPath() {
        val byLetter = CriteriaItemSection.fromItems(listOf(item(1, "apple"), item(2, "Avocado"), item(3, "banana"), item(4, null), item(5, ""), item(6, "Apricot")))
        // Sections are runs of consecutive items whose first letters match without regard to case;
        // null and empty captions share the "" title, and the later "Apricot" opens a second "A"
        // section.
        assertEquals(listOf("A" to listOf(1, 2), "B" to listOf(3), "" to listOf(4, 5), "A" to listOf(6)), byLetter.map { it.title to it.items.map { i -> i.id } })

        val found = CriteriaItemSection.fromSearchItems(listOf(
            item(1, "Europe", item(11, "Denmark"), item(12, "Germany", item(121, "Berlin")), item(13, null, item(131, "Oslo"))),
            item(3, "asia", item(31, "Japan"))))
        // Top-level matches go under ""; deeper items go under their ancestors' captions joined by
        // ", ", where the null caption of 13 adds nothing, so Oslo falls under "Europe"; "asia"
        // comes first although Europe is first in the input.
        assertEquals(listOf("" to listOf(1, 3), "asia" to listOf(31), "Europe" to listOf(11, 12, 13, 131), "Europe, Germany" to listOf(121)),
            found.map { it.title to it.items.map { i -> i.id } })
    }

    @Test
    fun criteriaStateIconsDependOnTheSelectMode() {
        // Each state maps to its icon in single select mode and then in multi select mode.
        val icons = CriteriaState.values().associateWith { listOf(it.imageIdForMode(true), it.imageIdForMode(false)) }
        assertEquals(mapOf(
            CriteriaState.NONE to listOf(R.drawable.ic_circle, R.drawable.ic_square),
            CriteriaState.SELECTED to listOf(R.drawable.ic_check_circle, R.drawable.ic_check_square),
            CriteriaState.PARTIALLY_SELECTED to listOf(R.drawable.ic_circle, R.drawable.ic_minus_square),
            CriteriaState.MORE to listOf(null, null)), icons)
    }

    @Test
    fun serverQrCodeDecodesBackToItsConnectionLink() {
        val server = ServerConnection().apply { name = "Sales & Co"; address = "https://bi.example/x?y=1"; languageKey = "de"; username = "u"; password = "p" }
        // The bitmap's pixels are read back and decoded with ZXing to get the encoded text.
        val bitmap = server.toQRCode()!!
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text

        // Name, server and language are form-encoded into the link; username and password are not
        // included.
        assertEquals("dorrivan://connection/create?name=Sales+%26+Co&server=https%3A%2F%2Fbi.example%2Fx%3Fy%3D1&language=de", text)
        // A connection without an address has no QR code.
        assertNull(ServerConnection().apply { name = "No address" }.toQRCode())
    }

    @Test
    fun aStoredKeyThatNoLongerDecryptsGivesWayToANewOne() {
        // The keystore pair was lost and made again, so the key stored under the old one no longer decrypts.
        Host.app.getSharedPreferences(RealmPrefs, Context.MODE_PRIVATE).edit()
            .putString(RealmPrefsAES, Base64.encodeToString(ByteArray(256), Base64.NO_WRAP)).commit()
        // getOrGenerateKey is private, so it is reached by reflection.
        val key = RealmHelper::class.java.getDeclaredMethod("getOrGenerateKey").apply { isAccessible = true }
        val fresh = key.invoke(RealmHelper) as ByteArray
        // The unusable value is replaced by a 64-byte key, the size Realm requires for encryption,
        // and a second call returns the same key.
        assertEquals(64, fresh.size)
        assertArrayEquals(fresh, key.invoke(RealmHelper) as ByteArray)
    }

    @Test
    fun languagesComeFromResourcesAndIncludeTheDefault() {
        assertEquals("German", Language.getLanguageForKey("de")?.title)
        assertNull(Language.getLanguageForKey("xx"))
        // The default language must be found by its own key.
        assertEquals(Language.default.title, Language.getLanguageForKey(Language.default.key)?.title)
    }
}
