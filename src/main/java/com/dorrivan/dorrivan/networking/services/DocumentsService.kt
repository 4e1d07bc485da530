/*
 * Wraps the folder and bookmark calls of DocumentsAPI in RxJava streams that run on the io
 * scheduler and deliver results on the main thread. Each call that returns a VFSDocuments tree
 * passes it through updateRealm before the subscriber sees it, so the local File table is replaced
 * by the server's latest state. openDocument and setStartup leave Realm and the settings
 * untouched.
 */
package com.dorrivan.dorrivan.networking.services

import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.networking.DocumentsAPI
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.VFSDocuments
import com.dorrivan.dorrivan.realmmodels.File
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jetbrains.anko.AnkoLogger

class DocumentsService : AnkoLogger {

    /**
     * The custom getter builds a new API instance on every access.
     */
    private val documentsAPI: DocumentsAPI
        get() = DocumentsAPI.create(DocumentsAPI::class.java)

    /**
     * Saves the tree's startup document id, then deletes every stored File and inserts the
     * flattened folders inside one transaction. If the transaction fails, neither the deletion nor
     * the insertion is kept.
     */
    private fun updateRealm(newDocuments: VFSDocuments) {
        val realm = RealmHelper.sessionRealm
        defaultSettingsHelper.startUpDocumentId = newDocuments.startupDocument
        val newFiles = newDocuments.folders.flatMap { File.filesFromVfsItems(it, null) }
        val storedFiles = realm.where(File::class.java).findAll()

        realm.executeTransaction {
            storedFiles.deleteAllFromRealm()
            it.insertOrUpdate(newFiles)
        }
    }

    /**
     * Refresh current documents
     */
    fun refresh(): Single<VFSDocuments> {
        return documentsAPI.refresh()
                .subscribeOn(Schedulers.io())
                .doOnSuccess { documents -> updateRealm(documents) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Create a bookmark from a document
     */
    fun createBookmark(file: File, folder: String): Single<VFSDocuments> {
        // The folder prefix is joined to the caption with no separator added, so "Bookmarks/" and
        // "Sales" give "Bookmarks/Sales".
        return documentsAPI.createBookmark(file.serverId, "$folder${file.caption}")
                .subscribeOn(Schedulers.io())
                .doOnSuccess { documents -> updateRealm(documents) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Remove a bookmark
     */
    fun removeBookmark(file: File, folder: String): Single<VFSDocuments> {
        // Uses the same remove endpoint as unpinFolder, with the folder path first and the file's
        // server id second.
        return documentsAPI
                .remove(folder, file.serverId).subscribeOn(Schedulers.io())
                .doOnSuccess { documents -> updateRealm(documents) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Pin a server folder
     */
    fun pinFolder(srcFolder: File, pinnedFolder: String): Single<VFSDocuments> {
        // Pinning is a server-side copy of the source folder into the pinned folder; the reply
        // becomes the new local tree.
        return documentsAPI
                .copyFolder(srcFolder.serverId, pinnedFolder).subscribeOn(Schedulers.io())
                .doOnSuccess { documents -> updateRealm(documents) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Unpin a folder
     */
    fun unpinFolder(srcFolder: File, pinnedFolder: String): Single<VFSDocuments> {
        return documentsAPI
                .remove(pinnedFolder, srcFolder.serverId).subscribeOn(Schedulers.io())
                .doOnSuccess { documents -> updateRealm(documents) }
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Move a folder to another location
     */
    fun moveFolder(srcFolder: File, destFolder: String, beforeFolder: String, parentFolder: String): Single<VFSDocuments> {
        // beforeFolder and parentFolder go to the server as given; the server decides the final
        // position and returns the full tree.
        return documentsAPI.moveFolder(srcFolder.serverId, destFolder, beforeFolder, parentFolder).
                subscribeOn(Schedulers.io())
                .doOnSuccess { documents -> updateRealm(documents) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reorders a folder within the pinned folder by passing pinnedFolder as both destination and
     * parent.
     */
    fun movePinnedFolder(srcFolder: File, beforeFolder: String, pinnedFolder: String): Single<VFSDocuments> {
        return moveFolder(srcFolder, pinnedFolder, beforeFolder, pinnedFolder)
    }


    /**
     * Open a document
     */
    fun openDocument(serverFileId: String): Single<Document> {
        return documentsAPI.openDocument(serverFileId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Set as Startup document
     */
    fun setStartup(serverFileId: String): Completable {
        // Only the server is told; the startup id in settings changes when a later tree passes
        // through updateRealm.
        return documentsAPI.setStartup(serverFileId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
