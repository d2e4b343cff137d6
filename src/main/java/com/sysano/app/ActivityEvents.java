/*
 * Turns raw host log dumps into a short, persisted activity feed and renders it in the current
 * language. ingest keeps the non-blank lines and skips everything up to the last line it saw
 * before. translate turns each remaining line into a time, a string resource key and arguments,
 * and add stores it with a rising sequence number, keeping at most 100 entries. items, lastSeq and
 * lastRaw go to SharedPreferences whenever ingest has new lines, and the constructor restores
 * them, re-sorting entries by sequence. render and ingest are synchronized on the instance so they
 * never interleave over items.
 */
package com.sysano.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sysano.Sysano;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityEvents {

    private static final int MAX_ITEMS = 100;
    public static final Companion Companion = new Companion();
    private final SharedPreferences prefs;
    private final Context ctx;
    /**
     * Kept in ascending sequence order: add appends at the end and trims from the front.
     */
    private final List<String> items = new ArrayList<>(); // <seq>\t<hhmm>\t<key>...
    /**
     * Last sequence number handed out; it is persisted so numbering keeps rising across restarts
     * even after old entries have been dropped.
     */
    private int lastSeq;
    private String lastRaw = ""; // last raw line ingested; lines up to it are skipped next time

    private void add(final List<String> fields) {
        // Pre-increment, so the first entry gets 1 when lastSeq starts at 0; seqOf reads this
        // number back to restore order on load.
        final int seq = ++lastSeq;
        final List<String> parts = new ArrayList<>();
        parts.add(String.valueOf(seq));
        // A tab inside a field would shift every later field when render splits on tabs, so tabs
        // are flattened to spaces.
        for (final String field : fields) parts.add(field.replace('\t', ' '));
        // With 100 entries already stored, appending a 101st removes the oldest, so the list never
        // holds more than MAX_ITEMS.
        items.add(String.join("\t", parts));
        while (items.size() > MAX_ITEMS) items.remove(0);
    }

    private void save() {
        // A string set keeps no order, so the leading sequence number keeps entries distinct and
        // lets the constructor sort them back; apply() writes asynchronously.
        prefs.edit()
                .putStringSet("activity_items", new LinkedHashSet<>(items))
                .putInt("activity_seq", lastSeq)
                .putString("activity_last_raw", lastRaw).apply();
    }

    // Paired device id → its name; otherwise "?" plus a short id.
    private String deviceName(final String id) {
        try {
            // The paired list is re-read from Sysano on each call, as a JSON array of objects with
            // an id and an optional name.
            final JSONArray paired = new JSONArray(Sysano.listPaired());
            for (int k = 0; k < paired.length(); k++) {
                final JSONObject p = paired.getJSONObject(k);
                final String pid = p.getString("id");
                // an id may be shortened with a leading ellipsis: match on its tail
                if (pid.equals(id) || pid.endsWith(id.startsWith("\u2026") ? id.substring(1) : id)) {
                    final String name = p.optString("name", "");
                    // A match with an empty name doesn't end the search; a later entry may still
                    // match.
                    if (!name.isEmpty()) return name;
                }
            }
        } catch (final Exception ignored) {
        }
        // Parse failures also land here. The "?" prefix tells render to format the id with
        // device_short in the current language; for example "abcdef1234" is stored as "?abcdef".
        return "?" + shortId(id);
    }

    private String shortId(final String id) {
        return id.substring(0, Math.min(6, id.length()));
    }

    /**
     * Binary units, one decimal for GB and MB and none for kB: 1536 bytes is 1.5 kB, printed as "2
     * kB"; 5242880 bytes gives "5.0 MB". Locale.US keeps the decimal point as ".".
     */
    private String humanSize(final long b) {
        if (b >= 1L << 30) return String.format(Locale.US, "%.1f", b / (double) (1L << 30)) + " GB";
        if (b >= 1L << 20) return String.format(Locale.US, "%.1f", b / (double) (1L << 20)) + " MB";
        if (b >= 1L << 10) return String.format(Locale.US, "%.0f", b / (double) (1L << 10)) + " kB";
        return b + " B";
    }

    // ---- translation: log line → {hhmm, key, args...} --------------------

    // One log line → fields (hhmm + string resource key [+ args]), or null if
    // it isn't shown. The key is resolved and formatted against `ctx` at render
    // time (see render()).
    private static final Pattern LEADING_HHMM =
            Pattern.compile("^(\\d\\d:\\d\\d):\\d\\d (.*)$");
    private static final Pattern HOST_STARTED =
            Pattern.compile("^Host started");
    private static final Pattern MSG_FROM =
            Pattern.compile("^\\[MSG] From (\\S+): (.*)$");
    private static final Pattern FILE_SAVED =
            Pattern.compile("^\\[FILE] Saved '(.+)' \\((\\d+) bytes\\) from (\\S+)");
    private static final Pattern FILE_REJECTED =
            Pattern.compile("^\\[FILE] rejected from (\\S+): (.*)$");
    private static final Pattern DENY_UNPAIRED =
            Pattern.compile("^\\[DENY] unpaired peer (\\S+)");
    private static final Pattern DENY_RATE =
            Pattern.compile("^\\[DENY] rate limit");
    private static final Pattern PAIR_ON =
            Pattern.compile("^\\[PAIR] pairing mode on");
    private static final Pattern PAIR_OK = Pattern.compile("^\\[PAIR] paired new device '(.*)' (\\S+)");
    private static final Pattern PAIR_REFUSED =
            Pattern.compile("^\\[PAIR] refused");
    private static final Pattern PAIR_REVOKED =
            Pattern.compile("^\\[PAIR] revoked (\\S+)");
    // result of sending a message/file from this phone to the home node
    private static final Pattern SEND_MSG_RESULT =
            Pattern.compile("^\\[SEND] msg -> \\S+: (.*)$");
    /**
     * The byte count is matched but not captured; only the file name and the reply text are used.
     */
    private static final Pattern SEND_FILE_RESULT =
            Pattern.compile("^\\[SEND] file (.+) \\(\\d+ bytes\\) -> \\S+: (.*)$");
    private static final Pattern PAIR_OUT_FAIL = Pattern.compile("^\\[PAIR] -> \\S+: (\\S+)");

    // Build the stored fields: hhmm + key + positional args.
    private static List<String> translateEntry(final String hhmm, final String key, final String... args) {
        final List<String> fields = new ArrayList<>(Arrays.asList(hhmm, key));
        fields.addAll(Arrays.asList(args));
        return fields;
    }

    // Matcher positioned on the first match in s, or null if there is none.
    private static Matcher find(final Pattern pattern, final String s) {
        final Matcher matcher = pattern.matcher(s);
        // find(0) searches from the start. With the ^ anchors every pattern is a prefix match, and
        // trailing text after the matched part is allowed.
        return matcher.find(0) ? matcher : null;
    }

    /**
     * The first pattern that matches wins, and its branch picks the resource key and the argument
     * order the string resource expects.
     */
    private List<String> translate(final String raw) {
        final Matcher lm = find(LEADING_HHMM, raw);
        // Lines without a leading hh:mm:ss stamp are not shown. Seconds are dropped: "14:03:27
        // Host stopped" gives hhmm "14:03" and message "Host stopped".
        if (lm == null) return null;
        final String hhmm = lm.group(1), m = lm.group(2);
        if (find(HOST_STARTED, m) != null) return translateEntry(hhmm, "ev_hoststart");
        // Exact comparison, so "Host stopped" followed by more text isn't shown.
        if (m.equals("Host stopped")) return translateEntry(hhmm, "ev_hoststop");
        Matcher r;
        if ((r = find(MSG_FROM, m)) != null)
            return translateEntry(hhmm, "ev_msg_from", r.group(2), deviceName(r.group(1)));
        if ((r = find(FILE_SAVED, m)) != null)
            return translateEntry(hhmm, "ev_file_from", r.group(1),
                    humanSize(Long.parseLong(r.group(2))),
                    deviceName(r.group(3)));
        if ((r = find(FILE_REJECTED, m)) != null) {
            final String code = r.group(2);
            // The reason text is matched by substring: a "too large" rejection names the sender, a
            // "free space" rejection does not.
            if (code.contains("too large"))
                return translateEntry(hhmm, "ev_file_rejected_large", deviceName(r.group(1)));
            if (code.contains("free space"))
                return translateEntry(hhmm, "ev_file_rejected_space");
            return translateEntry(hhmm, "ev_file_rejected", deviceName(r.group(1)));
        }
        if ((r = find(DENY_UNPAIRED, m)) != null)
            return translateEntry(hhmm, "ev_denied", deviceName(r.group(1)));
        if (find(DENY_RATE, m) != null) return translateEntry(hhmm, "ev_rate_limited");
        if (find(PAIR_ON, m) != null) return translateEntry(hhmm, "ev_pair_on");
        if ((r = find(PAIR_OK, m)) != null)
            return translateEntry(hhmm, "ev_device_connected", r.group(1));
        if (find(PAIR_REFUSED, m) != null) return translateEntry(hhmm, "ev_pair_refused");
        // Rate-limited pairing is shown with the same text as a refused pairing.
        if (m.startsWith("[PAIR] rate limited")) return translateEntry(hhmm, "ev_pair_refused");
        if ((r = find(PAIR_REVOKED, m)) != null)
            return translateEntry(hhmm, "ev_device_removed", deviceName(r.group(1)));
        if ((r = find(PAIR_OUT_FAIL, m)) != null)
            return translateEntry(hhmm, r.group(1).equals("PAIR_OK")
                    ? "ev_connected_home" : "ev_pairfail");
        if ((r = find(SEND_MSG_RESULT, m)) != null)
            return translateEntry(hhmm, r.group(1).startsWith("HOMENODE_OK")
                    ? "ev_sendmsg_home" : "ev_sendmsgfail_home");
        if ((r = find(SEND_FILE_RESULT, m)) != null) {
            final String fname = r.group(1);
            // The file name is passed as an argument for both the success and the failure text.
            return translateEntry(hhmm, r.group(2).startsWith("FILE_OK")
                    ? "ev_sendfile_home" : "ev_sendfilefail_home", fname);
        }
        return null;
    }

    // Localize + format the latest lines for display in the current language.
    public final synchronized String render() {
        // newest first. items entry is "seq\thhmm\tkey\targ1\targ2…"; an entry
        // whose key has no string resource is skipped.
        final List<String> out = new ArrayList<>();
        // Walks from the newest entry back and stops after 20 lines, whatever MAX_ITEMS holds.
        for (int n = items.size() - 1; n >= 0; n--) {
            final String it = items.get(n);
            if (out.size() >= 20) break;
            // The -1 limit keeps trailing empty fields, so an empty argument keeps its position.
            final List<String> f = Arrays.asList(it.split("\t", -1));
            // At least seq, hhmm and key are needed; shorter entries are skipped.
            if (f.size() < 3) continue;
            final String t = f.get(1);
            final String key = f.get(2);
            final String text;
            if (key.equals("literal")) {
                text = f.get(3);
            } else {
                // getIdentifier returns 0 when no string resource has that name.
                final int res = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
                if (res == 0) continue;
                final List<String> args = new ArrayList<>();
                for (final String a : f.subList(3, f.size())) {
                    // a "?id" short device id is rendered here, in the current language
                    if (a.startsWith("?"))
                        args.add(ctx.getString(R.string.device_short, a.substring(1)));
                    else
                        args.add(a);
                }
                // Arguments fill the resource's format placeholders in stored order.
                text = (args.isEmpty() ? ctx.getString(res)
                        : ctx.getString(res, (Object[]) args.toArray(new String[0])));
            }
            out.add(t + "  " + text);
        }
        return String.join("\n", out);
    }

    // Translates the new non-blank lines of a raw log dump into stored entries.
    public final synchronized void ingest(final String raw) {
        // An empty dump leaves the stored state and lastRaw untouched.
        if (raw.isEmpty()) return;
        final List<String> lines = new ArrayList<>();
        for (final String ln : raw.split("\n", -1))
            if (!isBlank(ln)) lines.add(ln);
        int start = 0; // only ingest the tail after the last seen line
        if (lastRaw.length() > 0) {
            // lastIndexOf picks the last occurrence. With lines A, B, C, B and lastRaw B, start is
            // 4, which equals the size, so nothing is added. If lastRaw isn't found, the whole
            // dump is read again.
            final int idx = lines.lastIndexOf(lastRaw);
            if (idx >= 0) start = idx + 1;
        }
        // Nothing new: returning here also skips save().
        if (start >= lines.size()) return;
        for (int k = start; k < lines.size(); k++) {
            final List<String> e = translate(lines.get(k));
            if (e != null) add(e);
        }
        // The last line is remembered even when translate dropped it, so it is not read again next
        // time.
        lastRaw = lines.get(lines.size() - 1);
        save();
    }

    private static boolean isBlank(final String s) {
        for (int k = 0; k < s.length(); k++) {
            final char ch = s.charAt(k);
            // isSpaceChar also catches Unicode spaces such as the no-break space, which
            // isWhitespace does not count.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) return false;
        }
        return true;
    }

    // Leading "<seq>" field of a stored entry; 0 when it isn't a number.
    private static long seqOf(final String entry) {
        final int tab = entry.indexOf('\t');
        try {
            // An entry without a tab is parsed as a whole.
            return Long.parseLong(tab >= 0 ? entry.substring(0, tab) : entry);
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }

    public ActivityEvents(final Context c) {
        prefs = Store.INSTANCE.prefs(c);
        // render resolves strings against the context from Store.INSTANCE.de, not against c
        // itself.
        ctx = Store.INSTANCE.de(c);
        final List<String> stored =
                new ArrayList<>(prefs.getStringSet("activity_items", Collections.emptySet()));
        Collections.sort(stored, (a, b) -> Long.compare(seqOf(a), seqOf(b))); // entries without a numeric seq sort first
        items.addAll(stored);
        lastSeq = prefs.getInt("activity_seq", 0);
        final String last = prefs.getString("activity_last_raw", "");
        // The stored value could still be null, so it is guarded to keep lastRaw non-null.
        lastRaw = last != null ? last : "";
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
