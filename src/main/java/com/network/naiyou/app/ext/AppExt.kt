package com.network.naiyou.app.ext

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * A message dialog with one button (and a second one when [negativeButtonText] is given).
 */
fun AppCompatActivity.showMessage(
    message: String,
    title: String = "温馨提示",
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = {},
    negativeButtonText: String = "",
    negativeAction: () -> Unit = {}
) {
    messageDialog(this, message, title, positiveButtonText, positiveAction, negativeButtonText, negativeAction)
}

/**
 * The fragment form of [AppCompatActivity.showMessage]. Callers name the text [message] or [msg],
 * the button [positiveButtonText], [confirmBtnText] or [confirmLabel], its action [positiveAction]
 * or [confirmClick]; the later names, when given, win. Does nothing once the fragment is detached.
 */
fun Fragment.showMessage(
    message: String = "",
    title: String = "温馨提示",
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = {},
    negativeButtonText: String = "",
    negativeAction: () -> Unit = {},
    msg: String = message,
    confirmBtnText: String = positiveButtonText,
    confirmLabel: String = confirmBtnText,
    confirmClick: () -> Unit = positiveAction
) {
    val context = activity ?: return
    messageDialog(context, msg, title, confirmLabel, confirmClick, negativeButtonText, negativeAction)
}

/**
 * The update prompt: up to three buttons, and it cannot be dismissed without choosing one, so the
 * screen behind it always learns the user's choice.
 */
fun updateShowMessage(
    context: Context,
    message: String,
    title: String = "温馨提示",
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = {},
    negativeButtonText: String = "",
    negativeAction: () -> Unit = {},
    neutralButtonText: String = "",
    neutralAction: () -> Unit = {}
) {
    if (context is Activity && (context.isFinishing || context.isDestroyed)) return
    val builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(positiveButtonText) { _, _ -> positiveAction() }
    if (negativeButtonText.isNotEmpty()) builder.setNegativeButton(negativeButtonText) { _, _ -> negativeAction() }
    if (neutralButtonText.isNotEmpty()) builder.setNeutralButton(neutralButtonText) { _, _ -> neutralAction() }
    builder.show()
}

/** The fragment form of [updateShowMessage]; does nothing once the fragment is detached. */
fun Fragment.updateShowMessage(
    message: String,
    title: String = "温馨提示",
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = {},
    negativeButtonText: String = "",
    negativeAction: () -> Unit = {},
    neutralButtonText: String = "",
    neutralAction: () -> Unit = {}
) {
    val context = activity ?: return
    updateShowMessage(
        context, message, title, positiveButtonText, positiveAction,
        negativeButtonText, negativeAction, neutralButtonText, neutralAction
    )
}

private fun messageDialog(
    context: Context,
    message: String,
    title: String,
    positiveButtonText: String,
    positiveAction: () -> Unit,
    negativeButtonText: String,
    negativeAction: () -> Unit
) {
    if (context is Activity && (context.isFinishing || context.isDestroyed)) return
    val builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText) { _, _ -> positiveAction() }
    if (negativeButtonText.isNotEmpty()) builder.setNegativeButton(negativeButtonText) { _, _ -> negativeAction() }
    builder.show()
}

/** Hides the soft keyboard of [activity]'s focused view, if any. */
fun hideSoftKeyboard(activity: Activity?) {
    val view = activity?.currentFocus ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
