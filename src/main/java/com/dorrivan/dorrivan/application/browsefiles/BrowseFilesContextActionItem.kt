/*
 * Defines the actions that can appear in a browse-files item's context menu, and picks which of
 * them apply to a given File. Each constant maps to a string resource and an icon.
 * getActionsForFile chooses actions from the file's type, its bookmark parent, the
 * startup-document setting and the pinned-folder list. Actions appear in the list in the order
 * they are added, so documents get information, bookmark, then startup, and folders get pin or
 * unpin before the move actions.
 */
package com.dorrivan.dorrivan.application.browsefiles

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.networking.models.VFSItemFolderType
import com.dorrivan.dorrivan.realmmodels.File

enum class BrowseFilesContextActionItem {
    SHOW_INFORMATION, CREATE_BOOKMARK, REMOVE_BOOKMARK, LOAD_ON_STARTUP, DO_NOT_LOAD_ON_STARTUP, PIN_FOLDER, UNPIN_FOLDER, MOVE_FOLDER_UP, MOVE_FOLDER_DOWN;

    /**
     * The `when` is used as an expression over the enum, so it must cover every constant; adding a
     * constant without a branch here will not compile.
     */
    val textId: Int
        get() {
            return when (this) {
                SHOW_INFORMATION -> R.string.browse_view_controller_context_menu_explanation
                CREATE_BOOKMARK -> R.string.browse_view_controller_context_menu_add_to_bookmarks
                REMOVE_BOOKMARK -> R.string.browse_view_controller_context_menu_remove_bookmark
                LOAD_ON_STARTUP -> R.string.browse_view_controller_context_menu_open_on_startup
                DO_NOT_LOAD_ON_STARTUP -> R.string.browse_view_controller_context_menu_do_not_open_on_startup
                PIN_FOLDER -> R.string.browse_view_controller_context_menu_pin_folder
                UNPIN_FOLDER -> R.string.browse_view_controller_context_menu_unpin_folder
                MOVE_FOLDER_UP -> R.string.browse_view_controller_context_menu_move_folder_up
                MOVE_FOLDER_DOWN -> R.string.browse_view_controller_context_menu_move_folder_down
            }
        }

    /**
     * Each toggle pair shares one icon (bookmark, thumbtack), while the startup pair gets separate
     * play and pause icons.
     */
    val imageIconId: Int
        get() {
            return when (this) {
                SHOW_INFORMATION -> R.drawable.ic_info_circle
                CREATE_BOOKMARK, REMOVE_BOOKMARK -> R.drawable.ic_bookmark
                LOAD_ON_STARTUP -> R.drawable.ic_play_circle
                DO_NOT_LOAD_ON_STARTUP -> R.drawable.ic_pause_circle
                PIN_FOLDER, UNPIN_FOLDER -> R.drawable.ic_thumbtack
                MOVE_FOLDER_UP -> R.drawable.ic_arrow_up
                MOVE_FOLDER_DOWN -> R.drawable.ic_arrow_down
            }
        }

    companion object {
        /**
         * Returns a new list on each call, and only three document types and folders get actions.
         * Any other type hits the empty `else` branch and gets an empty list.
         */
        fun getActionsForFile(file: File): MutableList<BrowseFilesContextActionItem> {
            val items: MutableList<BrowseFilesContextActionItem> = ArrayList()

            when (file.fileType) {
                VFSItemDocumentType.ANALYSIS, VFSItemDocumentType.REPORT, VFSItemDocumentType.REPORT_COLLECTION -> {
                    items.add(SHOW_INFORMATION)
                    // REMOVE_BOOKMARK is offered only when the file is a bookmark and its parent
                    // is the BOOKMARKS folder. A bookmarked file reached under any other parent,
                    // or with a null parent (the safe call yields null, which is not BOOKMARKS),
                    // gets CREATE_BOOKMARK instead.
                    if (file.isBookmark) {
                        val parent = file.parent
                        if (parent?.folderType == VFSItemFolderType.BOOKMARKS) {
                            items.add(REMOVE_BOOKMARK)
                        } else {
                            items.add(CREATE_BOOKMARK)
                        }
                    } else {
                        items.add(CREATE_BOOKMARK)
                    }
                    // This comparison acts as a toggle: the file that is currently the startup
                    // document gets the "do not load" action, and every other document gets
                    // "load".
                    if (file.serverId == defaultSettingsHelper.startUpDocumentId) {
                        items.add(DO_NOT_LOAD_ON_STARTUP)
                    } else {
                        items.add(LOAD_ON_STARTUP)
                    }
                }

                VFSItemDocumentType.FOLDER -> {
                    // Pinned state comes from matching serverId against the pinned list, not from
                    // a flag on this row; the move actions read the neighbours of the pinned copy.
                    val pinnedFile = File.pinnedFiles().find { it.serverId == file.serverId }
                    // Move actions depend only on the pinned copy's neighbours. A pinned folder
                    // for which both before() and after() return null gets UNPIN_FOLDER alone, and
                    // one with only after() non-null gets UNPIN_FOLDER and MOVE_FOLDER_DOWN.
                    if (pinnedFile != null) {
                        items.add(UNPIN_FOLDER)
                        if (pinnedFile.before() != null) {
                            items.add(MOVE_FOLDER_UP)
                        }
                        if (pinnedFile.after() != null) {
                            items.add(MOVE_FOLDER_DOWN)
                        }
                    } else {
                        items.add(PIN_FOLDER)
                    }
                }

                else -> {}
            }

            return items
        }
    }
}
