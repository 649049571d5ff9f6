package com.ralneVan.utils

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

object UI {

    /** A dialog with the message and an OK button that calls [listener]. */
    fun showOkDialog(ctx: Context, @StringRes message: Int, cancelable: Boolean, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(ctx)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, listener)
            .show()
    }
}
