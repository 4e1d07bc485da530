/*
 * Command flags, each a single bit, which can be combined into one integer mask.
 */
package com.dorrivan.dorrivan.networking.models

enum class DocumentCommands(val value: Int) {
    NONE(0),
    EXPORT_ALL_TO_EXCEL(1),
    EXPORT_REPORT_LAYOUT_TO_PDF(2);

    fun contains(documentCommands: DocumentCommands): Boolean {
        return getCommands().contains(documentCommands)
    }

    private fun getCommands(): Set<DocumentCommands> {
        val result = mutableSetOf<DocumentCommands>()

        for (cmd in DocumentCommands.values()) {
            // NONE always passes this test because its value is zero, so contains(NONE) is true
            // for every constant.
            if (this.value and cmd.value == cmd.value) {
                result.add(cmd)
            }
        }

        return result
    }
}
