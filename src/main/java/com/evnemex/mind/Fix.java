package com.evnemex.mind;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * التصحيحات والأسماء المصحَّحة:
 *  - Pairs  : كلمة خطأ → تصحيح
 *  - Names  : أسماء مصحَّحة تُقارَن تقريباً بكلمات النص
 * محفوظة بـ SharedPreferences.
 */
public final class Fix {
    /**
     * Static helpers only.
     */
    private Fix() {}

    private static final String PREFS = "fixdict";
    private static final String KEY_PAIRS = "pairs";
    private static final String KEY_NAMES = "names";
    private static final String SEP = "=>";

    // === Pairs ===
    public static List<String[]> pairs(Context c) {
        List<String[]> out = new ArrayList<>();
        // Stored as one "from=>to" pair per line under a single prefs key. An empty store gives an
        // empty list.
        String raw = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAIRS, "");
        for (String line : raw.split("\n")) {
            int i = line.indexOf(SEP);
            // Skips lines with no separator, or with it at position 0, which would mean an empty
            // from.
            if (i <= 0) continue;
            String from = line.substring(0, i).trim();
            // Splits at the first "=>" only.
            String to   = line.substring(i + SEP.length()).trim();
            if (from.length() > 0 && to.length() > 0) out.add(new String[]{ from, to });
        }
        return out;
    }

    /** احفظ كل الأزواج في تخزين واحد؛ commit (متزامن) عشان يترحل فوراً. */
    private static boolean savePairs(Context c, List<String[]> list) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String[] p : list) sb.append(p[0]).append(SEP).append(p[1]).append("\n");
            // trim drops the trailing newline, and an empty list is stored as "". commit writes
            // synchronously and returns whether the write succeeded.
            return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PAIRS, sb.toString().trim()).commit();
        } catch (Exception e) { return false; }
    }

    public static boolean addPair(Context c, String from, String to) {
        from = from == null ? "" : from.trim();
        to = to == null ? "" : to.trim();
        // Both sides need at least 3 characters and must differ.
        if (from.length() < 3 || to.length() < 3 || from.equals(to)) return false;
        // split(" ") checks plain spaces only.
        if (from.split(" ").length != 1 || to.split(" ").length != 1) return false; // كلمة لكلمة
        List<String[]> list = pairs(c);
        // An existing from is overwritten in place and keeps its position.
        for (int i = 0; i < list.size(); i++) if (list.get(i)[0].equals(from)) { list.set(i, new String[]{from, to}); return savePairs(c, list); }
        // Capped at 300 pairs. The oldest, at index 0, is dropped first.
        if (list.size() >= 300) list.remove(0);
        list.add(new String[]{ from, to });
        return savePairs(c, list);
    }

    /**
     * index refers to the list as returned by pairs(c), after malformed lines have been skipped.
     */
    public static boolean removePair(Context c, int index) {
        List<String[]> list = pairs(c);
        if (index < 0 || index >= list.size()) return false;
        list.remove(index);
        return savePairs(c, list);
    }

    // === Names ===
    public static List<String> names(Context c) {
        List<String> out = new ArrayList<>();
        String raw = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAMES, "");
        for (String n : raw.split("\n")) { n = n.trim(); if (n.length() > 0) out.add(n); }
        return out;
    }

    private static boolean saveNames(Context c, List<String> list) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String n : list) sb.append(n).append("\n");
            return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NAMES, sb.toString().trim()).commit();
        } catch (Exception e) { return false; }
    }

    /** يحفظ الاسم لو مش مكرر. يرجّع true عند الحفظ أو لو موجود أصلاً. */
    public static boolean addName(Context c, String name) {
        name = name == null ? "" : name.trim();
        if (name.length() < 2) return false;
        List<String> list = names(c);
        for (String n : list) if (n.equals(name)) return true; // موجود أصلاً
        // Capped at 200 names, dropping the oldest.
        if (list.size() >= 200) list.remove(0);
        list.add(name);
        return saveNames(c, list);
    }

    /** يمسح كل المصحّحات والأسماء المصحّحة. */
    public static boolean clearAll(Context c) {
        try { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit(); }
        catch (Exception e) { return false; }
    }

    public static boolean removeName(Context c, int index) {
        List<String> list = names(c);
        if (index < 0 || index >= list.size()) return false;
        list.remove(index);
        return saveNames(c, list);
    }

    // === Apply: يطبِّق الأزواج ثم يصحح الأسماء بالتقارب ===
    /** wrapper يقرأ الأزواج والأسماء من prefs ويمرّرها لـ applyTo. */
    public static String apply(Context c, String text) { return applyTo(text, pairs(c), names(c)); }

    /** طبّق تصحيحات وأسماء مصحّحة على نص أمر. طبقة واحدة فقط على لفظ واحد. */
    public static String applyTo(String text, List<String[]> pairList, List<String> namesList) {
        // null becomes "" and blank text is returned unchanged. Pairs run in list order, so each
        // later pair sees the text produced by the earlier ones.
        if (text == null || text.trim().length() == 0) return text == null ? "" : text;
        // 1) أزواج (كلمة خطأ → تصحيح)، مرة واحدة لكل زوج
        for (String[] p : pairList) text = replaceLoose(text, p[0], p[1]);

        // 2) أسماء: لكل عنقود كلمات (بأطوال من 3 لـ 1) قارن تقريباً بقائمة الأسماء
        if (namesList == null || namesList.isEmpty()) return text;
        String[] toks = text.split("\\s+");
        for (int i = 0; i < toks.length; i++) {
            for (int len = 3; len >= 1; len--) {   // عنقود أطول أولاً عشان الأسماء المركّبة تتلاقى كاملة
                if (i + len > toks.length) continue;
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < len; j++) { if (j > 0) sb.append(' '); sb.append(toks[i + j]); }
                String kraw = sb.toString();
                // Strict < keeps the first listed name among equal distances.
                String bestName = null; int bestDist = 99;
                for (String nm : namesList) {
                    if (nm.split("\\s+").length != len) continue;   // بس نفس عدد الكلمات
                    int d = dist(Parser.normalize(kraw), Parser.normalize(nm));
                    if (d < bestDist) { bestDist = d; bestName = nm; }
                }
                // One edit is allowed for a single word and two for two or three words. Distance 0
                // is skipped because the words already match. Example: a one-word window at
                // distance 1 is replaced, while one at distance 2 is not.
                int maxErr = (len == 1) ? 1 : 2;
                if (bestName != null && bestDist <= maxErr && bestDist > 0) {   // فرق حقيقي وضمن الحد
                    StringBuilder out = new StringBuilder();
                    for (int j = 0; j < toks.length; j++) {
                        // Skips the remaining tokens of the matched window. The rebuilt text joins
                        // tokens with single spaces.
                        if (j == i) { out.append(bestName); j += len - 1; } else out.append(toks[j]);
                        out.append(' ');
                    }
                    return out.toString().trim();   // طبقة واحدة بس؛ بعد أول تصحيح بنرجع
                }
            }
        }
        return text;
    }

    /** استبدل كل ظهور لـ from (كلمة/عبارة) بـ to مع مطابقة حرفية مرنة على الألف/الهاء/الياء/الواو. */
    private static String replaceLoose(String text, String from, String to) {
        try {
            StringBuilder re = new StringBuilder();
            // Builds a regex in which each of these groups match one another: the alef forms; taa
            // marbuta and haa; yaa and alef maqsura; waw and hamza-on-waw. A space in from matches
            // any whitespace run, and regex metacharacters are escaped. There are no word
            // boundaries, so from also matches inside longer words.
            for (int i = 0; i < from.length(); i++) {
                char c = from.charAt(i);
                if (c=='ا'||c=='أ'||c=='إ'||c=='آ') re.append("[اأإآ]");
                else if (c=='ة'||c=='ه') re.append("[هة]");
                else if (c=='ي'||c=='ى') re.append("[يى]");
                else if (c=='ؤ'||c=='و') re.append("[وؤ]");
                else if (c==' ') re.append("\\s+");
                else if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) re.append('\\').append(c);
                else re.append(c);
            }
            Matcher m = Pattern.compile(re.toString()).matcher(text);
            if (!m.find()) return text;
            // quoteReplacement keeps any $ or \ in to literal.
            return m.replaceAll(Matcher.quoteReplacement(to));   // غيّر كل ظهور، مش أول واحد بس
        } catch (Exception e) { return text; }
    }

    /** Levenshtein distance (نسخة صغيرة). */
    public static int dist(String a, String b) {
        // Keeps only two rows of b.length()+1 ints. Example: "kitten" and "sitting" give 3, and an
        // empty a gives b.length().
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i-1) == b.charAt(j-1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j-1] + 1, prev[j] + 1), prev[j-1] + cost);
            }
            // After the swap, prev holds the row just computed, which is why the result is read
            // from prev.
            int[] t = prev; prev = curr; curr = t;
        }
        return prev[b.length()];
    }
}
