package com.evnemex.mind;

/**
 * Converts Arabic number WORDS to digits, including compound forms such as
 * a unit followed by "ten" or by "and twenty". Words are normalized
 * (alef/taa-marbuta) before matching, so plain forms appear in a couple of
 * spellings.
 */
public final class Arnum {
    // ordinal words 1..11, each in several spellings
    private static final String[][] ORD = {
            {"الاول", "الاولي", "اول", "اولي"},
            {"الثاني", "الثانيه", "التاني", "التانيه"},
            {"الثالث", "الثالثه", "التالت", "التالته"},
            {"الرابع", "الرابعه", "رابع", "رابعه"},
            {"الخامس", "الخامسه", "خامس", "خامسه"},
            {"السادس", "السادسه", "سادس", "سادسه"},
            {"السابع", "السابعه", "سابع", "سابعه"},
            {"الثامن", "الثامنه", "تامن", "تامنه"},
            {"التاسع", "التاسعه", "تاسع", "تاسعه"},
            {"العاشر", "العاشره", "عاشر", "عاشره"},
            {"الحادي", "الحاديه", "حاديه", "حادي"},
    };

    // cardinal words: index is the value up to 19, then the tens 20..90
    private static final String[] CARD = {
            "", "واحد", "اتنين", "تلاته", "اربعه", "خمسه", "سته", "سبعه", "تمانيه", "تسعه",
            "عشره", "حداشر", "اتناشر", "تلتاشر", "اربعتاشر", "خمستاشر", "ستاشر", "سبعتاشر", "تمنتاشر", "تسعتاشر",
            "عشرين", "تلاتين", "اربعين", "خمسين", "ستين", "سبعين", "تمنين", "تسعين",
    };

    /** Returns the standalone value of a single Arabic word, or -1 if not a number. */
    private static int cardOf(String w) {
        // This short form is absent from CARD, so it is matched first.
        if (w.equals("عشر")) return 10;
        int idx = -1;
        for (int i = 1; i < CARD.length; i++) {
            if (CARD[i].equals(w)) { idx = i; break; }
        }
        if (idx < 0) {
            if (w.equals("اثنين") || w.equals("اثنان")) idx = 2;
            else if (w.equals("ثلاثه") || w.equals("ثلاث")) idx = 3;
            else if (w.equals("اربعه") || w.equals("اربع")) idx = 4;
            else if (w.equals("خمسه") || w.equals("خمس")) idx = 5;
            else if (w.equals("سته") || w.equals("ست")) idx = 6;
            else if (w.equals("سبعه") || w.equals("سبع")) idx = 7;
            else if (w.equals("ثمانيه") || w.equals("تمان") || w.equals("ثمان") || w.equals("تمن")) idx = 8;
            else if (w.equals("تسعه") || w.equals("تسع")) idx = 9;
            else if (w.equals("عشرون")) return 20;
            else if (w.equals("ثلاثين")) return 30;
            else if (w.equals("اربعون")) return 40;
            else if (w.equals("خمسون")) return 50;
            else if (w.equals("ستون")) return 60;
            else if (w.equals("سبعون")) return 70;
            else if (w.equals("ثمانين")) return 80;
            else if (w.equals("تسعون")) return 90;
            else if (w.equals("ميه") || w.equals("مائه") || w.equals("مايه")) return 100;
            else return -1;
        }
        // map canonical index to value
        if (idx < 20) return idx; // 1..19
        // CARD indexes 20..27 hold the tens. Example: index 21 gives (21 - 18) * 10 = 30.
        return (idx - 18) * 10;   // 20..90
    }

    /** The trailing "X" of "وX" (wa-X) -> value, or -1. */
    private static int andRest(String w) {
        // Needs at least two letters after the leading waw, and only positive values count.
        if (w.length() > 2 && w.charAt(0) == 'و') {
            String rest = w.substring(1);
            int v = cardOf(rest);
            if (v > 0) return v;
        }
        return -1;
    }

    /** Map an ordinal word to its value, or -1. */
    private static int ordOf(String w) {
        for (int i = 0; i < ORD.length; i++) {
            for (String s : ORD[i]) if (s.equals(w)) return i + 1;
        }
        return -1;
    }

    private static boolean isTen(String w) {
        return w.equals("عشر") || w.equals("عشره") || w.equals("تاعشر") || w.equals("تتعشر")
                || w.equals("تاشر") || w.equals("تعشر");
    }

    /** Replace compound / ordinal number words (multi-word) with digits. */
    public static String convert(String text) {
        if (text == null || text.isEmpty()) return "";
        String[] w = text.split(" ");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < w.length; i++) {
            String word = w[i];
            String nc = Parser.normalize(word);
            // ordOf gives 1..11. cardOf gives 1..19, a tens value up to 90, or 100, and returns -1
            // when nothing matches.
            int ordv = ordOf(nc);
            int single = cardOf(nc);
            String repl = null;
            int consume = 1;
            // pair construct (greedy)
            if (i + 1 < w.length) {
                String nx = Parser.normalize(w[i + 1]);
                int td = cardOf(nx);
                // A unit or ordinal followed by a ten word forms 11..19. Unit 5 gives "15" and
                // ordinal 11 gives "11". Ordinal 10 is never paired.
                if (isTen(nx)) {
                    // [ordinal|N] + ten -> 11..19
                    if (ordv == 11) { repl = "11"; consume = 2; }
                    else if (ordv >= 1 && ordv <= 9) { repl = String.valueOf(ordv + 10); consume = 2; }
                    else if (single >= 1 && single <= 9) { repl = String.valueOf(single + 10); consume = 2; }
                } else if (td >= 20 && single >= 1 && single <= 9) {
                    // A unit followed by a tens word: unit 3 and 20 give "23". A unit followed by
                    // the hundred word multiplies it: unit 5 and 100 give "500".
                    repl = String.valueOf(td == 100 ? single * 100 : td + single); consume = 2;
                }
            }
            // N + "وX" with X >= 20 -> X + N
            if (repl == null && i + 1 < w.length) {
                String nx = Parser.normalize(w[i + 1]);
                int rest = andRest(nx);
                // A unit followed by wa-tens: unit 4 and waw plus 30 give "34".
                if (rest >= 20 && single >= 1 && single <= 9) { repl = String.valueOf(rest + single); consume = 2; }
            }
            // standalone "وX" (X >= 20)
            if (repl == null) {
                int rest = andRest(nc);
                // Only wa-tens is replaced, so waw plus a unit stays a word.
                if (rest >= 20) { repl = String.valueOf(rest); consume = 1; }
            }
            // single ordinal or cardinal word
            if (repl == null) {
                if (ordv > 0) { repl = String.valueOf(ordv); consume = 1; }
                else if (single > 0) { repl = String.valueOf(single); consume = 1; }
            }
            if (out.length() > 0) out.append(' ');
            // Unmatched words keep their original, unnormalized form.
            out.append(repl == null ? word : repl);
            // Skips the second word when a pair was consumed.
            i += consume - 1;
        }
        return out.toString();
    }

    /** True when a transcript carries no real request (noise / subtitle boilerplate). */
    public static boolean unusable(String t) {
        if (t == null) return true;
        String a = Parser.normalize(t);
        // Keeps only Arabic letters U+0621..U+064A and ASCII digits. Latin-only text therefore
        // counts as under three letters and is unusable.
        String letters = a.replaceAll("[^\\u0621-\\u064A0-9]", "");
        if (letters.length() < 3) return true;
        String[] bad = {"شكرا للمشاهده", "شكرا علي المشاهده", "شكرا لمشاهده",
                "اشترك في القناه", "ترجمه نون", "المزيد من الفيديوهات",
                "شكرا لكم", "thank you", "subscribe", "موسيقي"};
        // Phrases are normalized like the text and matched anywhere in it, so any transcript
        // containing one is rejected.
        for (String b : bad) if (a.contains(Parser.normalize(b))) return true;
        return false;
    }
}
