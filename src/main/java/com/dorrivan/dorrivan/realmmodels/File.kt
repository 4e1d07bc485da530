/*
 * Realm-persisted tree of server documents and folders, built by flattening a VFSItem tree into
 * File rows that link upward through parent. Each row's id joins the parent's id and the server
 * id, so one server item can sit under several parents while serverId keeps the server's own id.
 * Children are read back through the parent backlink and ordered by sortIndex for neighbour
 * lookups. Special folders are found by their raw folder type, and the companion queries default
 * to the session Realm from RealmHelper.
 */
package com.dorrivan.dorrivan.realmmodels

import android.net.Uri
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.networking.models.VFSItem
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.networking.models.VFSItemFolderType
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.where
import java.util.UUID

open class File() : RealmObject() {

    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    /**
     * Server id of the item; unlike id it repeats when the same item appears in more than one
     * folder, and pinned and name lookups match on it.
     */
    var serverId: String = ""

    var caption: String = ""
    var isBookmark: Boolean = false
    var isNew: Boolean = false

    /**
     * Sent as the TimeStamp query parameter in thumbnailUrl.
     */
    var time: Long = 0L

    /**
     * Stored as the enum's integer value; fileType maps it back and falls back to NONE for an
     * unknown number.
     */
    var rawFileType: Int = VFSItemDocumentType.NONE.value

    /**
     * Null for ordinary items; the queries below match it against the pinned, bookmarks, recent
     * and searchable folder values.
     */
    var rawFolderType: Int? = null

    /**
     * Position among siblings; before and after pick the nearest lower or higher value.
     */
    var sortIndex: Int = 0

    var parent: File? = null

    /**
     * Filled by Realm with every File whose parent is this one; it stays null on an unmanaged
     * object.
     */
    @LinkingObjects("parent")
    val children: RealmResults<File>? = null

    /**
     * True when any direct child of the pinned folder has the same serverId, since the pinned copy
     * is a separate row with its own id.
     */
    val isPinned
        get() = pinnedFiles().where().equalTo("serverId", serverId).findFirst() != null
    val isStartupDocument
        get() = defaultSettingsHelper.startUpDocumentId == serverId

    // Typed access to rawFileType and rawFolderType as VFSItemDocumentType and VFSItemFolderType
    var fileType: VFSItemDocumentType
        get() = VFSItemDocumentType.values().firstOrNull { it.value == rawFileType } ?: VFSItemDocumentType.NONE
        set(value) {
            rawFileType = value.value
        }

    var folderType: VFSItemFolderType?
        get() {
            val rawValue = rawFolderType ?: return null
            // An unknown raw number gives null, the same result as having no folder type.
            return VFSItemFolderType.values().firstOrNull { it.value == rawValue }
        }
        set(value) {
            rawFolderType = value?.value
        }

    val thumbnailUrl: String
        get() {
            // Percent-encodes the server id while leaving the listed characters unescaped.
            val escapedId = Uri.encode(serverId, "@#=*+-_.,!()/~'%")
            // Adds a slash to the base URL only when it is missing, so both base and base/ give
            // base/documents/thumbnail.
            return "${UserSettings.serverBaseUrl.let { if (it.endsWith("/")) it else "$it/" }}documents/thumbnail?Id=$escapedId&TimeStamp=$time"
        }

    /**
     * Path of the containing folder, without this file's own caption: a root file gives /, a child
     * of root folder A gives /A, and a file below A/B gives /A/B.
     */
    val path: String
        get() = parent?.let { "${if (it.path != "/") it.path + "/" else "/"}${it.caption}" } ?: "/"

    /**
     * Nearest earlier sibling by sortIndex, or null at the first position or for a root file; with
     * siblings at 0, 2 and 5, the file at 5 gets the one at 2.
     */
    fun before(): File? = parent?.children?.where()?.lessThan("sortIndex", sortIndex)?.sort("sortIndex", Sort.DESCENDING)?.findFirst()

    /**
     * Mirror of before: the sibling with the smallest sortIndex above this one.
     */
    fun after(): File? = parent?.children?.where()?.greaterThan("sortIndex", sortIndex)?.sort("sortIndex", Sort.ASCENDING)?.findFirst()

    fun siblings(): List<File> {
        // Compared by id: a managed store hands out a new object for the same file.
        return parent?.children?.filter{ it.id != id } ?: listOf<File>()
    }

    companion object {
        /**
         * Caption of the first row with that serverId, or null when none is stored.
         */
        fun nameForServerId(serverId: String, realm: Realm = RealmHelper.sessionRealm): String? {
            return realm.where<File>().equalTo("serverId", serverId).findFirst()?.caption
        }

        fun pinnedFolder(realm: Realm = RealmHelper.sessionRealm): File? {
            return realm.where<File>().equalTo("rawFolderType", VFSItemFolderType.PINNED_FOLDER.value).findFirst()
        }

        /**
         * Matches through the parent link, so only direct children of a pinned folder count, not
         * items nested deeper.
         */
        fun pinnedFiles(realm : Realm = RealmHelper.sessionRealm): RealmResults<File> {
            return realm.where<File>().equalTo("parent.rawFolderType", VFSItemFolderType.PINNED_FOLDER.value).findAll()
        }

        fun bookmarksFolder(realm: Realm = RealmHelper.sessionRealm): File? {
            return realm.where<File>().equalTo("rawFolderType", VFSItemFolderType.BOOKMARKS.value).findFirst()
        }

        fun bookmarksFiles(realm : Realm = RealmHelper.sessionRealm): RealmResults<File> {
            return realm.where<File>().equalTo("parent.rawFolderType", VFSItemFolderType.BOOKMARKS.value).findAll()
        }

        // Top-level files, excluding the pinned folder
        fun rootFiles(realm: Realm = RealmHelper.sessionRealm): RealmResults<File> {
            return realm.where<File>().isNull("parent").and().notEqualTo("rawFolderType", VFSItemFolderType.PINNED_FOLDER.value).findAll()
        }

        fun recentFolder(realm: Realm = RealmHelper.sessionRealm): File? {
            return realm.where<File>().equalTo("rawFolderType", VFSItemFolderType.RECENT.value).findFirst()
        }

        fun recentFiles(realm : Realm = RealmHelper.sessionRealm): RealmResults<File> {
            return realm.where<File>().equalTo("parent.rawFolderType", VFSItemFolderType.RECENT.value).findAll()
        }

        fun searchableFolders(realm : Realm = RealmHelper.sessionRealm): RealmResults<File> {
            // Only these three folder types are returned; pinned and recent folders are not.
            val searchableFolderTypes = listOf(VFSItemFolderType.SHARED, VFSItemFolderType.BOOKMARKS, VFSItemFolderType.PERSONAL)
            return realm.where<File>().`in`("rawFolderType", searchableFolderTypes.map{it.value}.toTypedArray()).findAll()
        }

        /**
         * Walks the subtree depth first and collects the ids of non-folder items whose caption
         * contains the query, ignoring case; the query rep matches Report.pdf.
         */
        fun filteredIds(file: File, query: String): List<String> {
            return if (file.fileType != VFSItemDocumentType.FOLDER) {
                if (file.caption.contains(query, ignoreCase = true)) listOf(file.id) else listOf()
            } else { // a folder itself never matches, only its items are searched
                // A folder whose children backlink is null, as on an unmanaged object, yields no
                // ids.
                file.children?.flatMap {
                    filteredIds(it, query)
                } ?: listOf()
            }
        }

        /**
         * Builds an unmanaged File from a single VFSItem.
         */
        private fun fileFromVfsItem(vfsItem: VFSItem, parent: File?): File {
            val file = File()

            // Item 7 under parent 3 gets the id 3/7, and its child 9 gets 3/7/9, so the same
            // server item in two folders gets distinct primary keys.
            file.id = parent?.let { "${it.id}/${vfsItem.id}" } ?: vfsItem.id
            file.serverId = vfsItem.id
            file.caption = vfsItem.caption
            file.isBookmark = vfsItem.isBookmark
            file.isNew = vfsItem.isNew
            file.time = vfsItem.time
            // A missing item type is stored as NONE.
            file.rawFileType = (vfsItem.type ?: VFSItemDocumentType.NONE).value
            file.rawFolderType = vfsItem.folderType?.value

            file.sortIndex = vfsItem.sortIndex
            file.parent = parent

            return file
        }

        /**
         * Returns the item followed by all of its descendants in pre-order, each already pointing
         * at its File parent.
         */
        fun filesFromVfsItems(vfsItem: VFSItem, parent: File?): List<File> {
            val file = fileFromVfsItem(vfsItem, parent)
            return listOf(file) + (vfsItem.children?.flatMap { filesFromVfsItems(it, file) } ?: listOf())
        }
    }

}
