// Stand-in for the KProgressHUD progress-HUD library (com.kaopiz.kprogresshud), which the Maven
// registry does not serve. It is not that library: a small working HUD with only the members this
// app calls, written from its callers. A Dialog shows an indeterminate spinner and a label, with
// the window behind dimmed by the dim amount.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private var cancellable = false
    private var dimAmount = 0f
    private var label: String? = null
    private var dialog: Dialog? = null
    private var labelView: TextView? = null

    /** The spinner is the only style there is. */
    fun setStyle(style: Style): KProgressHUD = this

    fun setCancellable(cancellable: Boolean): KProgressHUD = apply {
        this.cancellable = cancellable
        dialog?.setCancelable(cancellable)
    }

    /** Accepted for the callers; the platform spinner turns at its own pace. */
    fun setAnimationSpeed(scale: Int): KProgressHUD = this

    fun setDimAmount(dimAmount: Float): KProgressHUD = apply {
        this.dimAmount = dimAmount.coerceIn(0f, 1f)
        dialog?.window?.setDimAmount(this.dimAmount)
    }

    /** A label set while the HUD shows replaces the shown text at once. */
    fun setLabel(label: String?): KProgressHUD = apply {
        this.label = label
        labelView?.let { showLabel(it) }
    }

    fun show(): KProgressHUD = apply {
        val shown = dialog ?: buildDialog().also { dialog = it }
        if (!shown.isShowing) {
            shown.show()
        }
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    private fun buildDialog(): Dialog {
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val spinner = ProgressBar(context).apply { isIndeterminate = true }
        val text = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
        }
        labelView = text
        showLabel(text)

        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumWidth = dp(100)
            minimumHeight = dp(100)
            setPadding(dp(20), dp(16), dp(20), dp(16))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#B0000000"))
                cornerRadius = dp(10).toFloat()
            }
            addView(spinner, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(text, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) })
        }

        return Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(box)
            setCancelable(cancellable)
            setCanceledOnTouchOutside(false)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(dimAmount)
                setGravity(Gravity.CENTER)
            }
        }
    }

    private fun showLabel(view: TextView) {
        view.text = label.orEmpty()
        view.visibility = if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
