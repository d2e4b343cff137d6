package com.sysano.app

import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.NestedScrollView

/**
 * First-run onboarding: a full-screen flow with a step indicator, a language picker on
 * every screen and role-dependent content.
 *
 * Steps: 1 role choice -> 2 name + home-add entry point (host: background-run setup)
 * -> 3 result, adapted to the role.
 */
class Onboarding(a: MainActivity) {

  /**
   * The step, role, name and home fields below live only in this object; role and name reach
   * storage only through saveName().
   */
  private val activity = a
  private val ui = activity.u
  private var step = 1                                   // 1 role, 2 name, 3 result
  private var role = Prefs.role(activity).ifEmpty { "" } // "host"/"remote" when set, "" while unchosen
  private var name = Prefs.deviceName(activity)
  private var addedHome: String? = null                  // home id once one was added
  /**
   * Holds step + running + exempt joined as text, e.g. step 2, running, not exempt gives
   * "2truefalse".
   */
  private var lastHostSig = ""                           // change-detect guard for host re-renders

  fun show() { render() }

  /** System-back: step back within the flow, or leave (finish) from step 1. */
  fun back(): Boolean {
    // Always returns true, so system back is consumed at every step; at step 1 it finishes the
    // activity.
    if (step == 1) { activity.finish(); return true }
    step -= 1; render(); return true
  }

  /** A home was added: jump to the result step. */
  fun homeAdded(id: String) {
    // Jumps to step 3 whatever the role, skipping any step in between.
    addedHome = id
    step = 3
    render()
  }

  /** Re-renders the host's step 2/3 screens so they follow the live hosting and
   *  battery-exemption state. */
  fun refresh() {
    // Only host steps 2 and 3 show live state; render() itself skips the rebuild when nothing
    // changed.
    if ((step == 3 || step == 2) && role == "host") render()
  }

  // ---- Layout builder ---------------------------------------------------------------
  private fun s(res: Int, vararg args: Any) = activity.getString(res, *args)

  private fun render() {
    // Host screens are not rebuilt while nothing they show has changed.
    if ((step == 3 || step == 2) && role == "host") {
      val sig = "$step${activity.snap.running}${activity.snap.exempt}"
      // An empty content view is rebuilt even with an unchanged signature, so the screen is never
      // left blank.
      if (sig == lastHostSig && activity.content.childCount > 0) return
      lastHostSig = sig
      // Any other step forgets the signature, so coming back to a host step builds it again.
    } else lastHostSig = ""
    val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    // ---- Top bar: step dots + language picker.
    val top = ui.hbox().apply { setPadding(ui.dp(20), ui.dp(12), ui.dp(12), 0) }
    top.addView(dots(), ui.weight1())
    top.addView(ui.button(activity.langNames()[activity.currentLangIndex()], Ui.Btn.SECONDARY,
      R.drawable.ic_globe, "language_picker") {}.apply {
      // Shows the language list as a popup menu anchored to the button.
      setOnClickListener { v ->
        val popup = PopupMenu(activity, v)
        // Item ids are the list indices, so setLanguage(item.itemId) gets the same index that
        // langNames() and currentLangIndex() use.
        var i = 0
        activity.langNames().forEach { n -> popup.menu.add(0, i, i, n); i++ }
        popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
          activity.setLanguage(item.itemId)
          true
        })
        popup.show()
      }
    })
    root.addView(top)

    // ---- Scrollable body for the current step ---------------------------------------
    val body = ui.vbox(20, 16)
    when (step) {
      1 -> stepRole(body)
      2 -> stepName(body)
      else -> stepDone(body)
    }
    val scroll = NestedScrollView(activity).apply { addView(body); isFillViewport = true }
    // Height 0 with weight 1 lets the scroll area take the leftover space, which keeps the nav row
    // pinned below it.
    root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // ---- Bottom navigation row ------------------------------------------------------
    val nav = ui.vbox(20, 12)
    bottomButtons(nav)
    root.addView(nav)

    // Every render replaces the whole screen; views from the previous render are not reused.
    activity.content.removeAllViews()
    activity.content.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  /** Step indicator: three pills, filled up to the current step, the current one wider. */
  private fun dots() = ui.hbox().apply {
    for (i in 1..3) {
      addView(View(activity).apply {
        // Pills up to the current step are filled; e.g. at step 2 the first two use the brand
        // color and only the second is 28dp wide, the rest 18dp.
        background = ui.rounded(if (i <= step) R.color.hn_brand else R.color.hn_line, 99)
      }, LinearLayout.LayoutParams(ui.dp(if (i == step) 28 else 18), ui.dp(5)).apply { marginEnd = ui.dp(6) })
    }
    // The description carries the current step, e.g. "onboarding_step_2".
    contentDescription = "onboarding_step_$step"
  }

  /** Bottom nav row: primary + secondary actions for the current step. */
  private fun bottomButtons(root: LinearLayout) {
    when (step) {
      // The Next button stays tappable while no role is chosen; it is only dimmed, and
      // advanceFromRole() shows the prompt.
      1 -> root.addView(ui.button(s(R.string.next), Ui.Btn.PRIMARY, null, "ob_next") { advanceFromRole() }
        .apply { alpha = if (role.isEmpty()) 0.6f else 1f },
        ui.lp(h = ui.dp(52)))
      2 -> {
        if (role == "host") {
          root.addView(ui.button(s(R.string.ob_start_sharing), Ui.Btn.PRIMARY, null, "ob_next") {
            saveAndShare() }, ui.lp(h = ui.dp(52)))
        } else {
          root.addView(ui.button(s(R.string.ob_skip), Ui.Btn.GHOST, null, "ob_skip") {
            finishOnboardingLater() }, ui.lp(h = ui.dp(48)))
        }
      }
      else -> {
        if (role == "host") {
          root.addView(ui.button(s(R.string.ob_pair_first), Ui.Btn.PRIMARY, R.drawable.ic_qr, "ob_pair") {
            // The two host buttons differ only in the flag passed to finishOnboarding.
            activity.finishOnboarding(true) }, ui.lp(h = ui.dp(52)))
          root.addView(ui.button(s(R.string.ob_done), Ui.Btn.SECONDARY, null, "ob_done") {
            activity.finishOnboarding(false) }, ui.lp(h = ui.dp(48), top = 8))
        } else {
          root.addView(ui.button(s(R.string.ob_open_homes), Ui.Btn.PRIMARY, null, "ob_done") {
            activity.finishOnboarding(false) }, ui.lp(h = ui.dp(52)))
        }
      }
    }
  }

  // ---- Step 1: role choice ----------------------------------------------------------
  private fun stepRole(root: LinearLayout) {
    root.addView(ImageView(activity).apply {
      setImageResource(R.drawable.hn_logo); contentDescription = "SysaNo"
    }, LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)).apply { topMargin = ui.dp(28) })
    root.addView(ui.text(s(R.string.ob_title), 28f, bold = true).apply { setLineSpacing(0f, 1.10f) },
      ui.lp(top = 20))
    root.addView(ui.text(s(R.string.ob_sub), 15f, color = R.color.hn_muted),
      ui.lp(top = 8))

    root.addView(roleCard("host", R.drawable.ic_server, s(R.string.role_host_title), s(R.string.role_host_desc)),
      ui.lp(top = 24))
    root.addView(roleCard("remote", R.drawable.ic_home, s(R.string.role_remote_title), s(R.string.role_remote_desc)),
      ui.lp(top = 12))
    root.addView(ui.muted(s(R.string.ob_role_hint)).apply { gravity = Gravity.CENTER }, ui.lp(top = 16))
  }

  /** Role selector card: the whole card is tappable; selecting it re-renders the step. */
  private fun roleCard(id: String, icon: Int, title: String, body: String): com.google.android.material.card.MaterialCardView {
    // A card counts as selected when the current role equals its id; no card is selected while
    // role is empty.
    val sel = role == id
    val card = ui.card(if (sel) R.color.hn_brand_50 else R.color.hn_surface,
      if (sel) R.color.hn_brand else R.color.hn_line).apply { strokeWidth = ui.dp(if (sel) 2 else 1) }
    val row = ui.hbox().apply { setPadding(ui.dp(16), ui.dp(18), ui.dp(16), ui.dp(18)) }
    row.addView(ui.iconTile(icon, R.color.hn_brand_ink, if (sel) R.color.hn_surface else R.color.hn_brand_50, 52))
    val c = ui.vbox().apply { setPadding(ui.dp(14), 0, 0, 0) }
    c.addView(ui.text(title, 17f, bold = true))
    c.addView(ui.muted(body, 13.5f))
    row.addView(c, ui.weight1())
    card.addView(row)
    card.isClickable = true
    card.contentDescription = "role_$id"
    // Selecting a card stores the role in memory only and rebuilds the whole screen to restyle
    // both cards.
    card.setOnClickListener { role = id; render() }
    return card
  }

  private fun advanceFromRole() {
    if (role.isEmpty()) { activity.snack(s(R.string.ob_pick_role)); return }
    step = 2; render()
  }

  // ---- Step 2: name + home-add entry point (host: background-run setup) -------------
  private fun stepName(root: LinearLayout) {
    // Hosts never get the name field on this step.
    if (role == "host") { stepHostBackground(root); return }
    root.addView(ui.text(s(R.string.ob_name_title), 26f, bold = true),
      ui.lp(top = 28))
    root.addView(ui.text(s(R.string.device_name_help), 15f, color = R.color.hn_muted),
      ui.lp(top = 8))

    val pair = activity.inputField(s(R.string.device_name_label), name)
    val field = pair.first
    val edit = pair.second
    field.setPadding(0, 0, 0, 0)
    edit.contentDescription = "device_name_field"
    edit.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      // Keeps the in-memory name in step with every edit; nothing is written until saveName()
      // runs.
      override fun afterTextChanged(s: Editable?) { name = s.toString() }
    })
    root.addView(field, ui.lp(top = 20))

    if (role == "host") {
      root.addView(ui.banner(R.drawable.ic_folder, s(R.string.ob_host_folder_title), s(R.string.ob_host_folder_body),
        Ui.Badge.INFO), ui.lp(top = 20))
      return
    }

    // ---- Add a home inside the name step ----
    root.addView(ui.title(s(R.string.add_home)), ui.lp(top = 24))
    root.addView(ui.muted(s(R.string.add_home_steps), 14f), ui.lp(top = 4))
    root.addView(ui.button(s(R.string.scan_qr_button), Ui.Btn.PRIMARY, R.drawable.ic_qr, "scan_qr") {
      // Name and role are stored before the scanner opens, so they are already saved when the flow
      // leaves this screen.
      saveName(); activity.startScan() }, ui.lp(top = 16))
    root.addView(ui.button(s(R.string.paste_link_title), Ui.Btn.SECONDARY, R.drawable.ic_kbd, "paste_link_btn") {
      saveName(); activity.pasteLinkDialog() }, ui.lp(top = 8))
  }

  /** Host step 2: asks for the battery-optimization exemption, or confirms it once granted. */
  private fun stepHostBackground(root: LinearLayout) {
    root.addView(ui.text(s(R.string.ob_host_bg_title), 26f, bold = true),
      ui.lp(top = 28))
    root.addView(ui.text(s(R.string.ob_host_bg_body), 15f, color = R.color.hn_muted),
      ui.lp(top = 8))
    // Falls back to asking PowerManager directly when the snapshot does not report the exemption;
    // a missing PowerManager counts as not exempt.
    val exempt = activity.snap.exempt || run {
      val pm = activity.getSystemService(PowerManager::class.java)
      pm != null && pm.isIgnoringBatteryOptimizations(activity.packageName)
    }
    if (exempt) {
      root.addView(ui.banner(R.drawable.ic_battery, s(R.string.battery_title), s(R.string.ob_host_bg_ok),
        Ui.Badge.OK, emptyList()), ui.lp(top = 20))
    } else {
      root.addView(ui.banner(R.drawable.ic_battery, s(R.string.battery_title), s(R.string.battery_body),
        Ui.Badge.WARN, listOf(ui.button(s(R.string.ob_host_bg_allow), Ui.Btn.PRIMARY, R.drawable.ic_battery, "battery_allow") {
          activity.requestBackgroundRun() })), ui.lp(top = 20))
    }
    root.addView(ui.banner(R.drawable.ic_info, s(R.string.ob_host_next_title), s(R.string.ob_host_next_body),
      Ui.Badge.INFO), ui.lp(top = 12))
  }

  // ---- Step 3: result, adapted to role ----------------------------------------------
  private fun stepDone(root: LinearLayout) {
    if (role == "host") {
      root.addView(ImageView(activity).apply {
        setImageResource(R.drawable.hn_logo); contentDescription = "SysaNo"
      }, LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)).apply { topMargin = ui.dp(28) })
      // The title follows the live running flag, so refresh() swaps it once hosting starts.
      root.addView(ui.text(s(if (activity.snap.running) R.string.ob_host_ready else R.string.hero_starting),
        26f, bold = true), ui.lp(top = 16))
      root.addView(ui.text(s(R.string.ob_host_ready_sub), 15f, color = R.color.hn_muted),
        ui.lp(top = 8))
      // A still-unexempt host gets the battery card here.
      if (!activity.snap.exempt) {
        root.addView(ui.banner(R.drawable.ic_battery, s(R.string.battery_title), s(R.string.battery_body),
          Ui.Badge.WARN, listOf(ui.button(s(R.string.battery_opt_button), Ui.Btn.SECONDARY, R.drawable.ic_battery, "battery_opt") {
            activity.openBatterySettings() })), ui.lp(top = 20))
      }
      return
    }

    root.addView(ui.iconTile(R.drawable.ic_check, R.color.hn_ok, R.color.hn_ok_bg, 64),
      LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)).apply { topMargin = ui.dp(40) })
    root.addView(ui.text(s(R.string.home_added_title), 26f, bold = true), ui.lp(top = 16))
    root.addView(ui.text(s(R.string.ob_home_added_sub), 15f, color = R.color.hn_muted),
      ui.lp(top = 8))
  }

  // ---- Actions ----------------------------------------------------------------------

  /** Saves name + role and leaves onboarding (remote, name step "Skip"). */
  private fun finishOnboardingLater() {
    saveName()
    activity.finishOnboarding(false)
  }

  /** Persists the trimmed device name (at most 40 characters) and the chosen role. */
  private fun saveName() {
    // Trimming happens before truncation, e.g. "  Kitchen  " is stored as "Kitchen", and a longer
    // name keeps its first 40 characters, which may end in a space.
    Store.prefs(activity).edit().putString("device_name", name.trim().take(40)).apply()
    Prefs.setRole(activity, role)
  }

  /** Host "start sharing": saves name + role, turns sharing on and leaves onboarding. */
  private fun saveAndShare() {
    // Name and role are stored first, so they are saved before sharing is turned on and before
    // onboarding closes.
    saveName()
    activity.setSharing(true)
    activity.finishOnboarding(false)
  }
}
