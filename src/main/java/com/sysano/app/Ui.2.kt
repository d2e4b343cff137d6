/*
 * Builds themed Android views in code, so screens can be laid out without XML. Every helper shares
 * the Context `c` and its display density, and goes through `dp` for sizes and `col` for colour
 * resources. The small pieces (boxes, shapes, text, icons, buttons) are combined by `banner`,
 * `itemRow`, `empty` and `listCard` into finished blocks. Each helper returns a new view that has
 * no parent, and the caller attaches it.
 */
package com.sysano.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * Small factory for themed views built in code. You feed it a [Context] and it hands back
 * a themed primitive; sizes are given in dp and converted with the display density.
 */
class Ui(val c: Context) {

    /**
     * The density is read once, when Ui is built. At a density of 2.625, dp(44) = 115.5, which
     * becomes 115 pixels.
     */
    val d = c.resources.displayMetrics.density
    /**
     * toInt truncates toward zero, so at a density of 0.75, dp(1) gives 0 pixels.
     */
    fun dp(v: Int) = (v * d).toInt()
    fun dpf(v: Float) = v * d
    fun col(r: Int) = ContextCompat.getColor(c, r)

    // ---- layout helpers -----------------------------------------------------------------

    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT,
           h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
           top: Int = 0, bottom: Int = 0, start: Int = 0, end: Int = 0) =
        LinearLayout.LayoutParams(w, h).apply { setMargins(dp(start), dp(top), dp(end), dp(bottom)) }

    /**
     * A width of 0 with weight 1 makes the view take whatever horizontal space its siblings in an
     * hbox leave over.
     */
    fun weight1() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    /**
     * This is a member extension, so it can only be called inside Ui's scope. The child always
     * gets full width, wrapped height and a top margin in dp, and the same view comes back for
     * chaining.
     */
    fun <T : View> ViewGroup.add(v: T, top: Int = 0): T {
        addView(v, lp(top = top)); return v
    }

    // padH is applied left/right, padV top/bottom
    fun vbox(padH: Int = 0, padV: Int = 0) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(padH), dp(padV), dp(padH), dp(padV))
    }

    fun hbox() = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    // ---- shapes -------------------------------------------------------------------------

    fun rounded(fillRes: Int, radiusDp: Int = 12, strokeRes: Int? = null) =
        GradientDrawable().apply {
            // The border is always 1dp wide and is drawn only when a stroke colour is given.
            cornerRadius = dpf(radiusDp.toFloat()); setColor(col(fillRes))
            if (strokeRes != null) setStroke(dp(1), col(strokeRes))
        }

    // ---- surfaces -----------------------------------------------------------------------

    fun card(fillRes: Int = R.color.hn_surface, strokeRes: Int = R.color.hn_line,
             radius: Int = 16) = MaterialCardView(c).apply {
        // Elevation 0 draws the card flat, so only the 1dp stroke marks its edge.
        this.radius = dpf(radius.toFloat()); cardElevation = 0f
        setCardBackgroundColor(col(fillRes)); setStrokeColor(col(strokeRes)); strokeWidth = dp(1)
    }

    fun divider() = View(c).apply {
        setBackgroundColor(col(R.color.hn_line2))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    /**
     * The spacer has a fixed width of 1 pixel, and only its height is given in dp.
     */
    fun spacer(h: Int) = View(c).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    // ---- typography ---------------------------------------------------------------------

    fun text(s: CharSequence, sizeSp: Float = 14f, colorRes: Int = R.color.hn_ink, bold: Boolean = false,
             weight: Int = 0) = TextView(c).apply {
        text = s; textSize = sizeSp; setTextColor(col(colorRes))
        // A weight of 600 or more, or bold, switches to the medium family. The style is BOLD only
        // for a weight of 700 or more, or for bold with no weight. For example, weight 600 gives
        // medium normal, bold alone gives medium bold, and weight 500 keeps the default typeface.
        if (bold || weight >= 600) setTypeface(
            Typeface.create("sans-serif-medium", Typeface.NORMAL),
            if (weight >= 700 || (bold && weight == 0)) Typeface.BOLD else Typeface.NORMAL)
    }

    fun title(s: CharSequence, sizeSp: Float = 17f) = text(s, sizeSp, R.color.hn_ink, bold = true)

    /**
     * The padding of 20dp above and 8dp below separates a section heading from the content around
     * it.
     */
    fun section(s: CharSequence): TextView =
        text(s, 15f, R.color.hn_ink, bold = true).apply { setPadding(dp(4), dp(20), dp(4), dp(8)) }

    fun muted(s: CharSequence, sizeSp: Float = 13f) = text(s, sizeSp, R.color.hn_muted)

    /**
     * The monospace typeface is set after text() has built the view, so it replaces any typeface
     * that text() chose.
     */
    fun mono(s: CharSequence) = text(s, 11.5f, R.color.hn_ink2).apply {
        typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
    }

    // ---- icons (tinted via imageTintList) -----------------------------------------------

    fun icon(res: Int, tintRes: Int = R.color.hn_ink2, sizeDp: Int = 22) = ImageView(c).apply {
        // The size is applied as LinearLayout params; callers that place the icon elsewhere pass
        // their own params.
        setImageResource(res); imageTintList = ColorStateList.valueOf(col(tintRes))
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

    /** An icon inside a tinted rounded tile. */
    fun iconTile(res: Int, tintRes: Int = R.color.hn_brand_ink,
                 bgRes: Int = R.color.hn_brand_50, tileDp: Int = 40) = FrameLayout(c).apply {
        background = rounded(bgRes)
        // The glyph is half the tile plus 2dp: 40 gives 22, and 56 gives 30. The division is
        // integer division, so 41 also gives 22. The FrameLayout params passed here replace the
        // icon's LinearLayout params and centre it.
        addView(icon(res, tintRes, (tileDp / 2) + 2),
            FrameLayout.LayoutParams(dp((tileDp / 2) + 2), dp((tileDp / 2) + 2),
                Gravity.CENTER) )
        layoutParams = LinearLayout.LayoutParams(dp(tileDp), dp(tileDp))
    }

    // ---- buttons; min touch target 44dp --------------------------------------------------

    /** Button styles. */
    enum class Btn { PRIMARY, SECONDARY, TONAL, GHOST, DANGER }

    fun button(label: CharSequence, kind: Btn = Btn.SECONDARY, iconRes: Int? = null,
               contentDesc: String? = null, onClick: () -> Unit) =
        MaterialButton(c, null).apply {
            text = label; isAllCaps = false; textSize = 14f; cornerRadius = dp(12)
            // The default Material insets are removed, so the 44dp minimum is the visible height.
            // Both the TextView and the View minimum heights are set.
            insetTop = 0; insetBottom = 0; minHeight = dp(44); minimumHeight = dp(44)
            setPadding(dp(16), 0, dp(16), 0)
            // A null stroke means no border. Of the five kinds, only SECONDARY gets an outline.
            val (fill, content, stroke) = when (kind) {
                Btn.PRIMARY   -> Triple(R.color.hn_brand, R.color.hn_on_brand, null)
                Btn.SECONDARY -> Triple(R.color.hn_surface, R.color.hn_ink, R.color.hn_line)
                Btn.TONAL     -> Triple(R.color.hn_brand_50, R.color.hn_brand_ink, null)
                Btn.GHOST     -> Triple(android.R.color.transparent, R.color.hn_brand_ink, null)
                Btn.DANGER    -> Triple(R.color.hn_danger_bg, R.color.hn_danger, null)
            }
            backgroundTintList = ColorStateList.valueOf(col(fill))
            setTextColor(col(content))
            if (stroke != null) {
                strokeColor = ColorStateList.valueOf(col(stroke)); strokeWidth = dp(1)
            } else strokeWidth = 0
            if (iconRes != null) {
                setIconResource(iconRes)
                // The icon takes the same colour as the label, so it follows the button kind.
                iconTint = ColorStateList.valueOf(col(content))
                iconSize = dp(18); iconPadding = dp(8)
            }
            if (contentDesc != null) this.contentDescription = contentDesc
            // The clicked View is ignored, and the callback takes no arguments.
            setOnClickListener { onClick() }
        }

    // ---- composites ---------------------------------------------------------------------

    enum class Badge { OK, WARN, OFF, BRAND, INFO, DANGER }

    /**
     * Small rounded status pill coloured by [kind].
     */
    fun badge(label: CharSequence, kind: Badge): TextView {
        // OFF pairs a grey fill with the muted text colour, and every other kind has its own
        // background and ink pair.
        val (fillRes, textRes) = when (kind) {
            Badge.OK -> R.color.hn_ok_bg to R.color.hn_ok
            Badge.WARN -> R.color.hn_warn_bg to R.color.hn_warn
            Badge.OFF -> R.color.hn_off_bg to R.color.hn_muted
            Badge.BRAND -> R.color.hn_brand_50 to R.color.hn_brand_ink
            Badge.INFO -> R.color.hn_info_bg to R.color.hn_info
            Badge.DANGER -> R.color.hn_danger_bg to R.color.hn_danger
        }
        return TextView(c).apply {
            text = label; textSize = 12f; setTextColor(col(textRes))
            // A radius of 999dp is far larger than the badge's height, which turns the ends into a
            // round pill.
            background = rounded(fillRes, radiusDp = 999)
            setPadding(dp(10), dp(3), dp(10), dp(3))
            // Passing the current typeface keeps its family and only adds bold. maxLines 1 keeps
            // the pill to a single line.
            setTypeface(typeface, Typeface.BOLD); maxLines = 1
        }
    }

    /**
     * Status banner: tinted card with icon, title and body, plus an optional row of
     * [actions].
     */
    fun banner(icon: Int, title: CharSequence, body: CharSequence,
               kind: Badge = Badge.WARN, actions: List<View> = emptyList()): MaterialCardView {
        // OFF, BRAND and DANGER all fall through to the brand colours, so a DANGER banner looks
        // the same as a BRAND one.
        val (fillRes, inkRes) = when (kind) {
            Badge.OK -> R.color.hn_ok_bg to R.color.hn_ok
            Badge.WARN -> R.color.hn_warn_bg to R.color.hn_warn
            Badge.INFO -> R.color.hn_info_bg to R.color.hn_info
            else -> R.color.hn_brand_50 to R.color.hn_brand_ink
        }
        // The local `c` shadows the Context property. Passing the fill as the stroke makes the
        // border blend into the card. The parameters `icon` and `title` are Int and CharSequence,
        // which have no invoke, so `icon(...)` and `title(...)` below still call the member
        // functions.
        val c = card(fillRes, fillRes)
        val col = vbox(padH = 16, padV = 14)
        val head = hbox().apply {
            addView(icon(icon, inkRes, 20))
            // The title takes the width left beside the 20dp icon.
            addView(title(title, 15f).apply { setPadding(dp(10), 0, 0, 0) }, weight1())
        }
        col.addView(head)
        col.addView(text(body, 13.5f, R.color.hn_ink2).apply { setPadding(0, dp(6), 0, 0) })
        if (actions.isNotEmpty()) {
            val row = hbox().apply { setPadding(0, dp(10), 0, 0) }
            // Every action after the first gets an 8dp start margin, so there is no gap before the
            // first button.
            actions.forEachIndexed { i, v ->
                row.addView(v, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    if (i > 0) marginStart = dp(8)
                })
            }
            col.addView(row)
        }
        // The card holds one column with the header, body and optional actions.
        c.addView(col)
        return c
    }

    /** A list row: optional leading tile + title/subtitle + trailing view + optional chevron. */
    fun itemRow(icon: Int?, title: CharSequence, subtitle: CharSequence? = null,
                trailing: View? = null, tintRes: Int = R.color.hn_brand_ink,
                tileRes: Int = R.color.hn_brand_50, chevron: Boolean = false,
                contentDesc: String? = null, onClick: (() -> Unit)? = null) =
        hbox().apply {
            // A minimum height of 56dp keeps rows even when they have no subtitle or tile.
            setPadding(dp(16), dp(12), dp(16), dp(12)); minimumHeight = dp(56)
            if (icon != null) addView(iconTile(icon, tintRes, tileRes))
            addView(vbox().apply {
                // The 12dp gap before the text is used only when a leading tile is present.
                setPadding(if (icon != null) dp(12) else 0, 0, dp(8), 0)
                addView(text(title, 15f, bold = true).apply {
                    // Long titles wrap to two lines and then end in an ellipsis.
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                })
                if (subtitle != null) addView(muted(subtitle))
            }, weight1())
            if (trailing != null) addView(trailing)
            // icon() has already set LinearLayout params, so the cast succeeds and only the margin
            // is changed.
            if (chevron) addView(icon(R.drawable.ic_chev_r, R.color.hn_muted, 18)
                .apply { (layoutParams as LinearLayout.LayoutParams).marginStart = dp(8) })
            if (onClick != null) {
                // The row is made clickable and focusable only when it has a handler, so rows
                // without one show no ripple.
                isClickable = true; isFocusable = true
                val tv = TypedValue()
                // This resolves the theme's selectable background to a resource id. Set as the
                // foreground, the ripple draws over the row without replacing its background.
                c.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                foreground = ContextCompat.getDrawable(c, tv.resourceId)
                setOnClickListener { onClick() }
            }
            if (contentDesc != null) this.contentDescription = contentDesc
        }

    /**
     * Empty-state card: icon tile + title + body + optional action.
     */
    fun empty(icon: Int, title: CharSequence, body: CharSequence,
              action: View? = null): MaterialCardView {
        val c = card()
        // Centring the column's children horizontally puts the tile, title, body and action on one
        // axis.
        val col = vbox(padH = 24, padV = 28).apply { gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(iconTile(icon, R.color.hn_brand_ink, R.color.hn_brand_50, 56))
        col.addView(title(title, 16f).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(4))
        })
        col.addView(muted(body, 13.5f).apply { gravity = Gravity.CENTER })
        // Only the action gets wrap-width params with a 16dp top margin, so a button is not
        // stretched across the card.
        if (action != null) col.addView(action, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT,
            top = 16))
        c.addView(col)
        return c
    }

    /** Stacks [rows] inside one bordered card with hairline dividers between them. */
    fun listCard(rows: List<View>, fillRes: Int = R.color.hn_surface): MaterialCardView =
        card(fillRes).apply {
            // A divider goes before every row except the first, so n rows get n − 1 dividers, and
            // an empty list gives an empty bordered card.
            addView(vbox().apply {
                rows.forEachIndexed { i, v ->
                    if (i > 0) addView(divider())
                    addView(v)
                }
            })
        }
}
