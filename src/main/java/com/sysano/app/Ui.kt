/*
 * Builds Android views in code from one Context: dp sizes are scaled by the screen density, and
 * colours are passed as resource ids and resolved through col. Small helpers (text, vbox/hbox,
 * rounded, card, icon) are combined into larger widgets such as button, badge, banner, itemRow,
 * listCard and empty, with the Badge and Btn enums choosing their colour sets. The only state is
 * the context and its density, so the methods can be called in any order. Views come back
 * unattached for the caller to add, though icon, iconTile, divider and spacer already carry their
 * own LinearLayout.LayoutParams.
 */
package com.sysano.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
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
 * View-building helpers + the shared design primitives (Card/Badge/Btn/RowItem/EmptyState/Banner).
 */
class Ui(val c: Context) {
    /**
     * Pixels per dp for this context; with a density of 2.5, dp(16) gives 40 px.
     */
    val d = c.resources.displayMetrics.density
    /**
     * The result is truncated toward zero, not rounded; at a density of 2.625, dp(3) = 7.875
     * becomes 7 px.
     */
    fun dp(v: Int) = (v * d).toInt()
    fun dpf(v: Float) = v * d

    // ---------------- Token + primitive enums ----------------
    enum class Badge { OK, WARN, OFF, BRAND, INFO, DANGER }
    enum class Btn { PRIMARY, SECONDARY, TONAL, GHOST, DANGER }

    /**
     * Margins are given in dp and converted here. Width defaults to match parent and height to
     * wrap content.
     */
    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
           top: Int = 0, bottom: Int = 0, start: Int = 0, end: Int = 0) =
        LinearLayout.LayoutParams(w, h).apply { setMargins(dp(start), dp(top), dp(end), dp(bottom)) }

    /**
     * The color argument is a colour resource id, not an ARGB value, because it always goes
     * through col.
     */
    fun text(s: CharSequence, size: Float = 14f, color: Int = R.color.hn_ink, bold: Boolean = false,
             weight: Int = 0): TextView = TextView(c).apply {
        text = s; textSize = size; setTextColor(col(color))
        // Picks the typeface from bold and weight. bold alone (weight 0) gives the medium family
        // in BOLD style. Weight 600 gives medium in NORMAL style, and weight 700 or more gives
        // BOLD. bold with weight 600 stays NORMAL, because the bold shortcut only applies when
        // weight is 0.
        if (bold || weight >= 600)
            setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL),
                if (weight >= 700 || bold && weight == 0) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Monospace, selectable text at 11.5sp, so values such as identifiers can be copied.
     */
    fun mono(s: CharSequence): TextView = text(s, 11.5f, R.color.hn_ink2).apply {
        typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
    }

    fun muted(s: CharSequence, size: Float = 13f): TextView = text(s, size, R.color.hn_muted)

    fun title(s: CharSequence, size: Float = 17f): TextView = text(s, size, R.color.hn_ink, bold = true)

    fun section(s: CharSequence): TextView = text(s, 15f, R.color.hn_ink, bold = true).apply {
        setPadding(dp(4), dp(20), dp(4), dp(8))
    }

    /**
     * pad sets the left and right padding and gap the top and bottom padding. gap does not add
     * space between children.
     */
    fun vbox(pad: Int = 0, gap: Int = 0): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(pad), dp(gap), dp(pad), dp(gap))
    }

    fun hbox(): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * This is a member extension, so it can only be called where a Ui is the receiver. The child
     * gets match-parent width and a top margin in dp.
     */
    fun <T : View> ViewGroup.add(v: T, top: Int = 0): T { addView(v, lp(top = top)); return v }

    // ---------------- Surfaces ----------------
    /** hn-card: filled surface, hairline border, 16dp radius, no elevation. */
    fun card(fill: Int = R.color.hn_surface, stroke: Int = R.color.hn_line, radius: Int = 16): MaterialCardView =
        MaterialCardView(c).apply {
            // radius here is the card property and is filled from the dp parameter of the same
            // name. Zero elevation leaves the 1dp stroke as the only edge.
            this.radius = dpf(radius.toFloat()); cardElevation = 0f
            setCardBackgroundColor(col(fill)); strokeColor = col(stroke); strokeWidth = dp(1)
        }

    /**
     * stroke is an optional colour resource id; when it is given, the drawable gets a 1dp border
     * in that colour.
     */
    fun rounded(color: Int, radius: Int = 12, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dpf(radius.toFloat()); setColor(col(color))
            if (stroke != null) setStroke(dp(1), col(stroke))
        }

    fun col(res: Int) = ContextCompat.getColor(c, res)

    // ---------------- Controls ----------------
    fun button(label: CharSequence, kind: Btn = Btn.SECONDARY, iconRes: Int? = null,
               contentDesc: String? = null, onClick: () -> Unit): MaterialButton =
        MaterialButton(c).apply {
            text = label; isAllCaps = false; textSize = 14f
            cornerRadius = dp(12); insetTop = 0; insetBottom = 0
            minHeight = dp(44); minimumHeight = dp(44); setPadding(dp(16), 0, dp(16), 0)
            // Each kind maps to background, text and stroke colour ids; only SECONDARY has a
            // stroke.
            val (bg, fg, stroke) = when (kind) {
                Btn.PRIMARY -> Triple(R.color.hn_brand, R.color.hn_on_brand, null)
                Btn.SECONDARY -> Triple(R.color.hn_surface, R.color.hn_ink, R.color.hn_line)
                Btn.TONAL -> Triple(R.color.hn_brand_50, R.color.hn_brand_ink, null)
                Btn.GHOST -> Triple(android.R.color.transparent, R.color.hn_brand_ink, null)
                Btn.DANGER -> Triple(R.color.hn_danger_bg, R.color.hn_danger, null)
            }
            backgroundTintList = ColorStateList.valueOf(col(bg))
            setTextColor(col(fg))
            // The stroke width is set on both branches, so a button never gets a border unless its
            // kind has a stroke colour.
            if (stroke != null) { strokeColor = ColorStateList.valueOf(col(stroke)); strokeWidth = dp(1) }
            else strokeWidth = 0
            if (iconRes != null) {
                // The icon takes the same tint as the label, so it follows the colour chosen for
                // the kind.
                setIconResource(iconRes); iconTint = ColorStateList.valueOf(col(fg))
                iconSize = dp(18); iconPadding = dp(8)
            }
            if (contentDesc != null) contentDescription = contentDesc
            // The click listener ignores the View argument and just calls onClick.
            setOnClickListener { onClick() }
        }

    /** Status pill (Badge primitive). */
    fun badge(label: CharSequence, kind: Badge): TextView {
        // Each badge kind pairs a soft background with a stronger text colour; OFF uses the shared
        // muted text colour.
        val (bg, fg) = when (kind) {
            Badge.OK -> R.color.hn_ok_bg to R.color.hn_ok
            Badge.WARN -> R.color.hn_warn_bg to R.color.hn_warn
            Badge.OFF -> R.color.hn_off_bg to R.color.hn_muted
            Badge.BRAND -> R.color.hn_brand_50 to R.color.hn_brand_ink
            Badge.INFO -> R.color.hn_info_bg to R.color.hn_info
            Badge.DANGER -> R.color.hn_danger_bg to R.color.hn_danger
        }
        return TextView(c).apply {
            text = label; textSize = 12f; setTextColor(col(fg))
            // A 999dp corner radius is far larger than half the pill's height, so the ends are
            // drawn fully round.
            background = rounded(bg, radius = 999)
            setPadding(dp(10), dp(3), dp(10), dp(3))
            // Keeps the current font family and only adds bold; maxLines = 1 keeps the pill to one
            // line.
            setTypeface(typeface, Typeface.BOLD); maxLines = 1
        }
    }

    /** Banner: tonal callout with icon + title + body + optional action row. */
    fun banner(iconRes: Int, title: CharSequence, body: CharSequence,
               kind: Badge = Badge.WARN, actions: List<View> = emptyList()): com.google.android.material.card.MaterialCardView {
        // Only OK, WARN and INFO have their own colours; OFF, BRAND and DANGER all use the brand
        // tint.
        val (bg, fg) = when (kind) {
            Badge.OK -> R.color.hn_ok_bg to R.color.hn_ok
            Badge.WARN -> R.color.hn_warn_bg to R.color.hn_warn
            Badge.INFO -> R.color.hn_info_bg to R.color.hn_info
            else -> R.color.hn_brand_50 to R.color.hn_brand_ink
        }
        // Stroke and fill use the same colour, so the border does not show. Inside let, c is the
        // card and hides the Context field, while helper calls still use the field.
        return card(fill = bg, stroke = bg, radius = 16).let { c ->
            val inner = vbox(pad = 16, gap = 14)
            val row = hbox().apply {
                addView(icon(iconRes, fg, 20))
                // The title has weight 1 with zero width, so it takes all the width left after the
                // 20dp icon.
                addView(text(title, 15f, R.color.hn_ink, bold = true).apply { setPadding(dp(10), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            inner.addView(row)
            inner.addView(text(body, 13.5f, R.color.hn_ink2).apply { setPadding(0, dp(6), 0, 0) })
            if (actions.isNotEmpty()) {
                inner.addView(hbox().apply {
                    setPadding(0, dp(10), 0, 0)
                    actions.forEachIndexed { i, v ->
                        addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            // Only actions after the first get an 8dp start margin, giving even
                            // gaps without a leading one.
                            if (i > 0) marginStart = dp(8)
                        })
                    }
                })
            }
            c.addView(inner); c
        }
    }

    /** List row: icon-tile + title + optional subtitle + trailing control + optional chevron. */
    fun itemRow(iconRes: Int?, title: CharSequence, subtitle: CharSequence? = null,
                trailing: View? = null, tint: Int = R.color.hn_brand_ink, bg: Int = R.color.hn_brand_50,
                chevron: Boolean = false, contentDesc: String? = null, onClick: (() -> Unit)? = null): LinearLayout {
        val row = hbox().apply {
            setPadding(dp(16), dp(12), dp(16), dp(12))
            minimumHeight = dp(56)
        }
        // With no icon, the tile is skipped and the text column's start padding below drops from
        // 12dp to 0.
        if (iconRes != null) row.addView(iconTile(iconRes, tint, bg, 40))
        val mid = vbox().apply {
            setPadding(if (iconRes != null) dp(12) else 0, 0, dp(8), 0)
            addView(text(title, 15f, R.color.hn_ink, bold = true).apply {
                ellipsize = android.text.TextUtils.TruncateAt.END; maxLines = 2
            })
            if (subtitle != null) addView(muted(subtitle))
        }
        // Weight 1 lets the text column fill the row, which pushes the trailing view and the
        // chevron to the end edge.
        row.addView(mid, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (trailing != null) row.addView(trailing)
        // The cast relies on icon() having already set LinearLayout.LayoutParams; addView keeps
        // those params, so the 8dp margin takes effect.
        if (chevron) row.addView(icon(R.drawable.ic_chev_r, R.color.hn_muted, 18).apply {
            (layoutParams as LinearLayout.LayoutParams).marginStart = dp(8)
        })
        if (onClick != null) {
            row.isClickable = true; row.isFocusable = true
            val tv = android.util.TypedValue()
            // Looks up the theme's selectableItemBackground and uses it as the foreground, so the
            // press feedback draws over the row's children.
            c.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
            row.foreground = ContextCompat.getDrawable(c, tv.resourceId)
            row.setOnClickListener { onClick() }
        }
        if (contentDesc != null) row.contentDescription = contentDesc
        return row
    }

    fun icon(resId: Int, tint: Int = R.color.hn_ink2, sizeDp: Int = 22): ImageView =
        ImageView(c).apply {
            setImageResource(resId); setImageTintList(ColorStateList.valueOf(col(tint)))
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }

    fun iconTile(iconRes: Int, tint: Int = R.color.hn_brand_ink, bg: Int = R.color.hn_brand_50,
                 sizeDp: Int = 40): FrameLayout =
        FrameLayout(c).apply {
            background = rounded(bg, radius = 12)
            // The glyph is half the tile plus 2dp and is centred: a 40dp tile holds a 22dp icon,
            // and a 56dp tile holds a 30dp icon.
            addView(icon(iconRes, tint, sizeDp / 2 + 2),
                FrameLayout.LayoutParams(dp(sizeDp / 2 + 2), dp(sizeDp / 2 + 2), Gravity.CENTER))
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }

    /** Hairline divider. */
    fun divider(): View = View(c).apply {
        setBackgroundColor(col(R.color.hn_line2))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    /** A card holding rows separated by hairline dividers. */
    fun listCard(rows: List<View>, fill: Int = R.color.hn_surface): MaterialCardView =
        card(fill = fill).apply {
            val v = vbox()
            // A divider goes before every row except the first, so n rows get n−1 dividers; an
            // empty list leaves an empty card.
            rows.forEachIndexed { i, row -> if (i > 0) v.addView(divider()); v.addView(row) }
            addView(v)
        }

    fun spacer(h: Int): View = View(c).apply {
        // A 1 px wide, h dp tall view that only adds vertical space in a vertical LinearLayout.
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    /**
     * Zero width with weight 1: the child shares the leftover horizontal space in an hbox.
     */
    fun weight1() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    /** EmptyState: centred icon tile + title + body (+ optional extra action). */
    fun empty(iconRes: Int, title: CharSequence, body: CharSequence, action: View? = null): MaterialCardView =
        card().let { c ->
            val v = vbox(pad = 24, gap = 28).apply { gravity = Gravity.CENTER_HORIZONTAL }
            // A 56dp tile, so the centred icon inside it is 30dp.
            v.addView(iconTile(iconRes, sizeDp = 56))
            v.addView(text(title, 16f, R.color.hn_ink, bold = true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(4))
            })
            v.addView(muted(body, 13.5f).apply { gravity = Gravity.CENTER })
            // The action keeps its own width and gets a 16dp top margin from lp.
            if (action != null) v.addView(action, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT, top = 16))
            c.addView(v); c
        }
}
