/*
 * Gathers the main screen's dialog builders. Each class keeps the Context it is given and builds
 * its dialog from string resources, views made in code or a Lottie animation. No dialog is shown
 * here: the caller may add to the returned builder before showing it.
 */
package com.galnodor.utils.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.galnodor.R
import com.galnodor.models.Promotion
import com.galnodor.utils.dp

/*
 * The main screen's dialogs. Each builder returns an AlertDialog.Builder whose show() shows the
 * dialog and returns it; each button runs its callback.
 */

class ConfirmDialogBuilder(private val context: Context, inflater: LayoutInflater) {

    /**
     * The only button is the positive one. Closing the dialog another way, such as back or a touch
     * outside, runs no callback given here.
     */
    fun alertWithText(title: String, message: String, buttonRes: Int, onConfirm: () -> Unit): AlertDialog.Builder =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonRes) { _, _ -> onConfirm() }

    /**
     * Resolves the title resource and delegates, so both variants build the same dialog.
     */
    fun alert(titleRes: Int, message: String, buttonRes: Int, onConfirm: () -> Unit): AlertDialog.Builder =
        alertWithText(context.getString(titleRes), message, buttonRes, onConfirm)

    /** Without onNegative the dialog has no negative button. */
    fun confirm(
        titleRes: Int, message: String, positiveRes: Int, negativeRes: Int,
        onPositive: () -> Unit, onNegative: (() -> Unit)?
    ): AlertDialog.Builder {
        val builder = alert(titleRes, message, positiveRes, onPositive)
        // Setting the negative button after alert() leaves the positive button from alert() in
        // place.
        onNegative?.let { builder.setNegativeButton(negativeRes) { _, _ -> it() } }
        return builder
    }
}

class ChoiceDialogBuilder(private val context: Context, inflater: LayoutInflater) {

    /**
     * Same shape as ConfirmDialogBuilder.alert, but the message is a resource id.
     */
    fun alert(titleRes: Int, messageRes: Int, buttonRes: Int, onConfirm: () -> Unit): AlertDialog.Builder =
        AlertDialog.Builder(context)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(buttonRes) { _, _ -> onConfirm() }

    /**
     * No title is set. The cancel button has a null listener, so it only dismisses the dialog.
     */
    fun confirm(messageRes: Int, buttonRes: Int, onConfirm: () -> Unit): AlertDialog.Builder =
        AlertDialog.Builder(context)
            .setMessage(messageRes)
            .setPositiveButton(buttonRes) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
}

class FareDialogBuilder(private val context: Context, inflater: LayoutInflater) {

    fun success(message: String, animationRes: Int, onConfirm: () -> Unit): AlertDialog.Builder {
        // Built in code, so no layout is inflated; setAnimation takes a raw resource id.
        val animation = LottieAnimationView(context).apply {
            setAnimation(animationRes)
            playAnimation()
        }

        // setView places the animation in the custom-view area, below the message.
        return AlertDialog.Builder(context)
            .setView(animation)
            .setMessage(message)
            .setPositiveButton(R.string.ok_) { _, _ -> onConfirm() }
    }
}

class ProgressDialogBuilder(private val context: Context, inflater: LayoutInflater) {

    fun loading(messageRes: Int): AlertDialog.Builder {
        // A horizontal row, the LinearLayout default: the spinner, then the message 16 dp to its
        // right, with 24 dp of padding around both.
        val content = LinearLayout(context).apply {
            setPadding(24.dp, 24.dp, 24.dp, 24.dp)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                setText(messageRes)
                setPadding(16.dp, 0, 0, 0)
            })
        }

        // No buttons are set, so the dialog stays open until the caller dismisses it or the user
        // cancels it.
        return AlertDialog.Builder(context).setView(content)
    }
}

class PromotionDialogBuilder(private val context: Context, inflater: LayoutInflater) {

    /** The promotion with its addresses; one button opens the coupons, the other the promotion. */
    fun promotion(
        promotion: Promotion, destinationAddress: String,
        onCoupons: () -> Unit, onPromotion: (Promotion) -> Unit
    ): AlertDialog.Builder {
        // Joins the description and, for a non-empty address, the formatted address line, with a
        // blank line between; null parts drop out. A description "10% off" with address "Av. X"
        // gives two paragraphs, while a null description with an empty address gives an empty
        // message.
        val message = listOfNotNull(
            promotion.description,
            destinationAddress.takeIf { it.isNotEmpty() }
                ?.let { context.getString(R.string.promotion_addresses, it) }
        ).joinToString("\n\n")

        // The positive button passes the same promotion back, and the neutral button calls
        // onCoupons. A null title leaves the dialog untitled.
        return AlertDialog.Builder(context)
            .setTitle(promotion.title)
            .setMessage(message)
            .setPositiveButton(R.string.descpromozao) { _, _ -> onPromotion(promotion) }
            .setNeutralButton(R.string.coupons) { _, _ -> onCoupons() }
    }
}
