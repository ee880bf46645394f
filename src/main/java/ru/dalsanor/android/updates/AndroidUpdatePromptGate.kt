/*
 * Per-instance gate that offers the update dialog at most once. Choosing later also suppresses
 * further dialogs and turns on a banner until clearDeferredLater is called. clearDeferredLater
 * hides the banner but does not re-enable the dialog.
 */
package ru.dalsanor.android.updates

class AndroidUpdatePromptGate {
    private var dialogOffered = false
    private var deferredLater = false

    fun shouldOfferDialog(hasUpdate: Boolean, availableVersionName: String?): Boolean {
        if (dialogOffered || !hasUpdate || availableVersionName.isNullOrBlank()) {
            return false
        }
        return true
    }

    fun markDialogPresented() {
        dialogOffered = true
    }

    fun markDeferredLater() {
        dialogOffered = true
        deferredLater = true
    }

    fun clearDeferredLater() {
        deferredLater = false
    }

    fun shouldShowBanner(hasUpdate: Boolean, availableVersionName: String?): Boolean =
        deferredLater && hasUpdate && !availableVersionName.isNullOrBlank()

    val isDeferredLater: Boolean
        get() = deferredLater
}
