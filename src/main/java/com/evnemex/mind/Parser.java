/*
 * Turns free-form Egyptian Arabic sentences into tasks or expenses, each with a due time, for
 * saving. parseAll splits the input at separators, sequence connectors, Arabic commas and repeated
 * time expressions, then sends each piece to parse. parse normalizes the text, uses keyword lists
 * and numbers to choose task or expense, cleans the text, and calls resolve. resolve combines
 * relative offsets, findDates results, weekdays and hour words into one due time or a list of
 * choices. parseAll carries the previous due time and kind across pieces, so later undated tasks
 * are staggered after earlier ones.
 */
package com.evnemex.mind;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * يحوّل الجمل العامية المصرية إلى مهام/مصروفات جاهزة للحفظ.
 */
public final class Parser {

    /**
     * Kind codes written to Result.kind; Result starts as KIND_TASK, so any path in parse that
     * sets no kind yields a task.
     */
    public static final int KIND_TASK = 1;
    public static final int KIND_EXPENSE = 2;

    /** يطبّع النص: مسافات واحدة، أرقام عربي/فارسي إنجليزي، ويوحّد الحروف المتغيرة. */
    public static String normalize(String s) {
        // A null input becomes the empty string, which parse and parseAll treat as nothing said.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Arabic-Indic and extended (Persian) digits both map to ASCII by their offset from
            // that script's zero, so '٣' minus '٠' is 3 and becomes '3'. The Arabic decimal and
            // thousands separators become '.' and ','.
            if (ch >= '٠' && ch <= '٩') { ch = (char)('0' + (ch - '٠')); }
            else if (ch >= '۰' && ch <= '۹') { ch = (char)('0' + (ch - '۰')); }
            else if (ch == '٫') { ch = '.'; }
            else if (ch == '٬') { ch = ','; }
            // Tatweel is dropped so stretched words compare equal to plain ones.
            if (ch != 'ـ') sb.append(ch);
        }
        String t = sb.toString();
        // Letter folding lets one spelling match every hamza, alef-maqsura and ta-marbuta variant.
        // Any keyword compared against normalized text must itself be written in this folded form,
        // or it can never match.
        t = t.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
             .replace('ى', 'ي').replace('ة', 'ه')
             .replace('ؤ', 'و').replace('ئ', 'ي');
        // Removes the harakat range U+064B–U+0652 and the superscript alef U+0670.
        t = t.replaceAll("[\u064b-\u0652\u0670]", "");
        // Collapses whitespace last, so callers can split on a single space and get one word per
        // element.
        t = t.replaceAll("\\s+", " ").trim();
        return t;
    }

    /** أرقام غربية ثم تتحول عربي في العرض */
    public static String arDigits(String s) {
        // Inverse of the digit step in normalize, used only for display: '7' becomes '٧' and every
        // other character passes through unchanged.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') sb.append((char)('٠' + (ch - '0')));
            else sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Indexed by the 0-based Calendar.MONTH value in fmtArDate.
     */
    private static final String[] MONTHS = {"يناير","فبراير","مارس","ابريل","مايو","يونيو",
        "يوليو","اغسطس","سبتمبر","اكتوبر","نوفمبر","ديسمبر"};
    /**
     * Number words in folded spelling, where the array position gives the value; index 0 is an
     * empty placeholder that wordNumber's loop skips by starting at 1.
     */
    private static final String[] ONES = {"", "واحد", "اتنين", "تلاته", "اربعه", "خمسه", "سته", "سبعه", "تمانيه", "تسعه"};
    /**
     * Index 0 is ten, so wordNumber returns 10 plus the index.
     */
    private static final String[] TEENS = {"عشره", "حداشر", "اتناشر", "تلتاشر", "اربعتاشر", "خمستاشر", "ستاشر", "سبعتاشر", "تمنتاشر", "تسعتاشر"};
    /**
     * wordNumber searches from index 2, so ten is always found in TEENS first.
     */
    private static final String[] TENS = {"", "عشره", "عشرين", "تلاتين", "اربعين", "خمسين", "ستين", "سبعين", "تمنين", "تسعين"};
    /**
     * The value is the index times 100, so "ميتين" at index 2 gives 200.
     */
    private static final String[] HUND = {"", "ميه", "ميتين", "تلت ميه", "ربع ميه", "خمسميه", "ست ميه", "سبع ميه", "تمن ميه", "تسع ميه"};

    /** فئات المصروفات. */
    private static final String[][] CATS = {
        {"بنزين", "وقود", "سولار", "تعبيه"},
        {"اكل", "طعام", "فطار", "فطور", "غدا", "عشا", "مطعم", "قهوه", "ساندوتش", "عصير", "حلويات"},
        {"مواصلات", "تاكسي", "اوبر", "ميكروباص", "اتوبيس", "تذكره", "مترو", "سفر"},
        {"فاتوره", "كهربا", "ميه", "غاز", "انترنت", "نت", "تليفون", "موبايل", "شحن"},
        {"صيدليه", "دوا", "دكتور", "مستشفي", "علاج", "تحاليل"},
        {"ايجار"},
        {"ملابس", "هدوم", "جزمه"},
        {"تعليم", "كورس", "كتب", "مدرسه", "دروس"},
        {"ترفيه", "سينما", "خروجه", "فسح"},
        {"صيانه", "تصليح", "قطع غيار", "ميكانيكي", "كهربائي"},
        {"بضاعه", "مشتريات", "سوبر ماركت", "بقاله", "خضار", "لحمه", "فراخ"},
    };
    /**
     * Display names carry hamza and ta marbuta because they are only output and are never matched
     * against normalized text.
     */
    private static final String[] CAT_NAMES = {
        "بنزين","أكل","مواصلات","فواتير","صيدلية","إيجار","ملابس","تعليم","ترفيه","صيانة","مشتريات"
    };

    /**
     * A past-tense spending word; together with a currency word or any number, and no task word,
     * it makes parse choose an expense. cleanExpenseText also removes these words from the saved
     * text.
     */
    private static final String[] EXPENSE_VERBS = {"صرفت", "دفعت", "اشتريت", "شريت", "سددت", "مصروف", "اتكلفت", "كلفني"};
    /**
     * Future spending forms; these count only when a number is left after stripWhen has removed
     * the date and time numbers.
     */
    private static final String[] EXPENSE_FUTURE = {"ادفع", "هدفع", "اصرف", "هصرف", "اشتري", "هشتري", "اسدد", "هسدد"};

    /**
     * A NAME_WORDS entry followed by a digit marks that number as part of an address or code, so
     * numberIsName blocks it from becoming an amount.
     */
    private static final String[] NAME_WORDS = {"شارع", "عماره", "عمارة", "شقه", "شقة", "دور", "بلوك", "رقم", "كود", "تليفون", "موبايل", "فيلا", "برج", "ميدان", "منطقه", "منطقة", "محل", "باب", "ساكن", "شقه"};
    /**
     * Any of these words vetoes all three expense routes in parse.
     */
    private static final String[] TASK_WORDS = {"فكرني", "ذكرني", "مهمه", "لازم", "عايز", "اروح", "اعمل", "اكلم", "احجز", "اشوف", "ابعت", "اسلم", "استلم", "ميعاد", "موعد"};
    /**
     * Sunday-first order, so the index equals Calendar.DAY_OF_WEEK minus 1, which the weekday
     * arithmetic in resolve depends on.
     */
    private static final String[] DAYS = {"الاحد", "الاتنين", "التلات", "الاربع", "الخميس", "الجمعه", "السبت"};

    /**
     * Month lengths for a non-leap year; validYmd raises February to 29 in leap years.
     */
    private static final int[] MDAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Used only by splitByTimes to find where time expressions sit. At a given position the first
     * matching alternative wins, so "بعد بكره" is listed before "بكره" to be taken whole.
     */
    private static final String TIME_RE = "(الساعه\\s*\\d{1,2}(:\\d{2})?|\\d{1,2}:\\d{2}|\\d{1,2}\\s*(الصبح|الصباح|بالليل|بالنهار|العصر|الليل|مساء|قبل الضهر|بعد الضهر|بعد الظهر)|الصبح|الصباح|بالليل|بالنهار|العصر|مساء|قبل الضهر|بعد الضهر|بعد الظهر|بعد بكره|بكره|غدا|النهارده|دلوقتي|يوم\\s*\\d{1,2}|بعد\\s+(نص|ربع|\\d+)?\\s*(دقايق|دقيقه|ساعات|ساعتين|ساعه|ايام|يومين|يوم|اسابيع|اسبوع|شهور|شهر)|الخميس|الاحد|الاتنين|التلات|الثلاثاء|الاربع|الجمعه|السبت|\\d{1,2}\\s*/\\s*\\d{1,2})";
    /**
     * Bare time words. trimNoiseTail removes them from the end of a task text, and noiseSegment
     * drops pieces made only of them.
     */
    private static final String[] NOISE = {"صباحا", "صباح", "الصبح", "الصباح", "مساء", "مسائا", "العصر", "بالليل", "الليل", "بالنهار", "دلوقتي", "النهارده", "بكره", "غدا", "الظاهر"};

    /**
     * Verb list for splitConnectors: a space, then "و" glued to one of these verbs, starts a new
     * piece, so "اروح البنك واكلم الدكتور" becomes "اروح البنك" and "اكلم الدكتور".
     */
    private static final String V_ALT = "هروح|هقابل|هكلم|هدفع|هشتري|هعمل|هشوف|هجيب|هحجز|هراجع|هزور|هسلم|هستلم|هجهز|هبعت|هخلص|هصرف|هودي|هرجع|هطلع|هفطر|هتغدي|اروح|اقابل|اكلم|ادفع|اشتري|اعمل|اشوف|اجيب|احجز|اراجع|ازور|اسلم|استلم|اجهز|ابعت|اصرف|اخلص|ارجع|اطلع|نروح|نقابل|نكلم|ندفع|نشتري|نعمل|نشوف|نجيب|نحجز|نراجع|نزور|نسلم|نستلم|نجهز|نبعت|نصرف|نخلص|نرجع|نطلع|اشتريت|شريت|دفعت|صرفت|حجزت|كلمت|روحت|قابلت|خلصت|بعتت|سلمت|استلمت|جهزت|راجعت|زورت|سددت|جبت|شفت|عملت|طلعت|رجعت|فكرني|ذكرني";

    /**
     * A plain substring test, so a keyword also matches inside a longer word.
     */
    private static boolean containsAny(String s, String[] arr) {
        for (String w : arr) if (s.contains(w)) return true;
        return false;
    }

    /**
     * Compares the whole normalized word and returns a positive value for number words, -1 for
     * unknown or empty input, and the negative codes -2, -3 and -4 for the fraction words. Callers
     * test n > 0 or n >= 5, so the fraction codes never become counts. For example, "تلاته" gives
     * 3, "عشرين" gives 20 and "ميتين" gives 200.
     */
    public static int wordNumber(String word) {
        String t = normalize(word);
        if (t.isEmpty()) return -1;
        for (int i = 1; i < ONES.length; i++) if (t.equals(ONES[i])) return i;
        for (int i = 0; i < TEENS.length; i++) if (t.equals(TEENS[i])) return 10 + i;
        for (int i = 2; i < TENS.length; i++) if (t.equals(TENS[i])) return i * 10;
        for (int i = 1; i < HUND.length; i++) if (t.equals(HUND[i])) return i * 100;
        if (t.equals("الف")) return 1000;
        if (t.equals("نص") || t.equals("نصف")) return -2;
        if (t.equals("ربع")) return -3;
        if (t.equals("تلات تربع") || t.equals("تلاته تربع")) return -4;
        return -1;
    }

    /**
     * The first category with a match wins, so the order of CATS sets the priority. A word of
     * four letters or more matches anywhere; a shorter one only where a word starts, after at most
     * "و" and "ال"/"بال"/"لل", so "نت" in "بنت" or "ميه" in "خمسميه" is no bill.
     * CAT_NAMES must stay index-aligned with CATS.
     */
    public static String categoryOf(String t) {
        // Keywords are in folded spelling, so t should already be normalized. With a short
        // keyword, "النت" and "والنت" match at the start of a word through the regex, while
        // "بنزين" has five letters and is found by contains.
        for (int i = 0; i < CATS.length; i++)
            for (String w : CATS[i])
                if (w.length() < 4 ? t.matches("(?s).*(^|\\s)و?(ال|بال|لل)?" + w + ".*") : t.contains(w)) return CAT_NAMES[i];
        // Fallback when no row matches, including for empty text.
        return "أخرى";
    }

    public static boolean numberIsName(String t) {
        // The word is quoted, so it is taken literally. Only a digit counts after it, so "شقه 12"
        // or "رقم 5" returns true, while a spelled-out number does not.
        for (String w : NAME_WORDS) if (t.matches(".*" + Pattern.quote(w) + "\\s*\\d.*")) return true;
        return false;
    }

    /**
     * Returns the first weekday whose name occurs anywhere in t, in Sunday-first order, or -1 when
     * none does. The spelling "الثلاث" is also accepted for index 2.
     */
    public static int dayIndex(String t) {
        for (int i = 0; i < DAYS.length; i++) {
            if (t.contains(DAYS[i])) return i;
            if (i == 2 && t.contains("الثلاث")) return 2;
        }
        return -1;
    }

    private static int firstNumber(String t) {
        // The first run of digits wins, and a decimal is rounded, so "2.5" gives 3.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(t);
        if (m.find()) return (int) Math.round(Double.parseDouble(m.group(1)));
        // Used only when the text has no digits; the first word with a positive value wins, and -1
        // means no number was found.
        for (String w : t.split(" ")) {
            int n = wordNumber(w);
            if (n > 0) return n;
        }
        return -1;
    }

    private static boolean hasMoney(String t) {
        // Currency words matched as substrings anywhere in the text.
        return t.matches(".*(جنيه|جنية|ريال|دولار|يورو).*");
    }

    private static double moneyAmount(String t) {
        // Takes the largest amount, not a sum. An optional "الف" after a number multiplies it by
        // 1000, so "2 الف و 300" gives max(2000, 300) = 2000.
        double best = 0;
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(الف)?").matcher(t);
        while (m.find()) {
            double a = Double.parseDouble(m.group(1));
            if (m.group(2) != null) a = a * 1000;
            if (a > best) best = a;
        }
        if (best > 0) return best;
        // The spelled-out fallback requires at least 5, so words like "واحد" or "اتنين" are not
        // taken as amounts; 0 means no amount was found.
        for (String w : t.split(" ")) { int n = wordNumber(w); if (n >= 5) return n; }
        return 0;
    }

    private static boolean validYmd(int y, int mo, int d) {
        // Rejects a month outside 1–12, a day below 1, or a day beyond the month's length, such as
        // day 31 of month 4.
        if (mo < 1 || mo > 12 || d < 1) return false;
        int md = MDAYS[mo - 1];
        // Gregorian leap rule: divisible by 4 unless by 100, except by 400, so 2000 is a leap year
        // and 1900 is not.
        boolean leap = (y % 4 == 0) && (y % 100 != 0 || y % 400 == 0);
        if (mo == 2 && leap) md = 29;
        if (d > md) return false;
        return true;
    }

    /** يلقط تاريخ الجملة: سنة/شهر/يوم، يوم/شهر/سنة، يوم/شهر، أو "يوم N". */
    public static Dates findDates(String t, Calendar now) {
        // Patterns are tried from most to least specific, and the first hit returns. found is set
        // as soon as any date form is seen, even an invalid one, so resolve can stop with a
        // reason.
        Dates dr = new Dates();
        long today = startOfToday(now);
        int curY = now.get(Calendar.YEAR);

        // Four-digit year first, with slash or dash separators and optional spaces.
        Matcher m = Pattern.compile("(\\d{4})\\s*[/\\-]\\s*(\\d{1,2})\\s*[/\\-]\\s*(\\d{1,2})").matcher(t);
        if (m.find()) {
            int y = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(3));
            dr.found = true; dr.explicitYear = true;
            // An invalid or past date is reported rather than corrected, and a date with an
            // explicit year is never rolled forward.
            if (!validYmd(y, mo, d)) { dr.bad = true; return dr; }
            // Calendar months are 0-based, hence mo - 1. The day starts at midnight in the default
            // time zone, so today itself is not counted as past.
            Calendar c = Calendar.getInstance(); c.set(y, mo - 1, d, 0, 0, 0); c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() < today) { dr.past = true; return dr; }
            dr.list.add(new int[]{y, mo, d});
            return dr;
        }
        // Day first with a four-digit year last; this is checked after the year-first form so that
        // form is not split apart.
        m = Pattern.compile("(\\d{1,2})\\s*[/\\-]\\s*(\\d{1,2})\\s*[/\\-]\\s*(\\d{4})").matcher(t);
        if (m.find()) {
            int d = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
            dr.found = true; dr.explicitYear = true;
            if (!validYmd(y, mo, d)) { dr.bad = true; return dr; }
            Calendar c = Calendar.getInstance(); c.set(y, mo - 1, d, 0, 0, 0); c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() < today) { dr.past = true; return dr; }
            dr.list.add(new int[]{y, mo, d});
            return dr;
        }
        // Day/month with no year. The lookarounds stop it from matching a fragment of a longer
        // slash or dash sequence.
        m = Pattern.compile("(?<![\\d/\\-])(\\d{1,2})\\s*[/\\-]\\s*(\\d{1,2})(?![\\d/\\-])").matcher(t);
        if (m.find()) {
            // Takes the current year without a past check; resolve rolls it forward yearly,
            // because explicitYear stays false.
            int d = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), y = curY;
            dr.found = true;
            if (!validYmd(y, mo, d)) { dr.bad = true; return dr; }
            dr.list.add(new int[]{y, mo, d});
            return dr;
        }

        int day = -1;
        // The lookbehind rejects "يوم" glued to a preceding letter, so "اليوم" is not read as a
        // day number. The digit form is tried first, then a number word limited to 1–31.
        m = Pattern.compile("(?<![\\u0621-\\u064A])يوم\\s+(\\d{1,2})(?![\\d/\\-])").matcher(t);
        if (m.find()) day = Integer.parseInt(m.group(1));
        if (day < 0) {
            m = Pattern.compile("(?<![\\u0621-\\u064A])يوم\\s+([\\u0621-\\u064A]+)").matcher(t);
            if (m.find()) { int n = wordNumber(m.group(1)); if (n >= 1 && n <= 31) day = n; }
        }
        if (day > 0) {
            // Only the digit form can exceed 31 (up to 99), and that is marked bad.
            if (day > 31) { dr.found = true; dr.bad = true; return dr; }
            dr.found = true; dr.dayOnly = true;
            // Year and month are left 0; dayOnly tells resolve to choose this month or the next.
            dr.list.add(new int[]{0, 0, day});
            return dr;
        }
        return dr;
    }

    private static int hourFromWords(String t) {
        // The row index plus 1 is the hour, so "الساعه تلاته" gives 3. "الواحده" is listed before
        // "واحده" within its row.
        String[][] words = {{"الواحده", "واحده"}, {"اتنين"}, {"تلاته", "تلات"}, {"اربعه"}, {"خمسه"}, {"سته"}, {"سبعه"}, {"تمانيه"}, {"تسعه"}, {"عشره"}, {"حداشر"}, {"اتناشر"}};
        for (int h = 0; h < words.length; h++)
            for (String w : words[h])
                if (t.contains("الساعه " + w) || t.contains("الساعه" + w)) return h + 1;
        return -1;
    }

    private static boolean isPm(String t) {
        // Substring hints, so "الليل" also fires inside "بالليل". The Latin "pm" is compared
        // case-sensitively, since normalize does not change Latin case.
        return t.contains("مساء") || t.contains("بالليل") || t.contains("بعد الضهر") || t.contains("بعد الظهر") || t.contains("عصرا") || t.contains("العصر") || t.contains("الليل") || t.contains("pm") || t.contains("بعد العشا");
    }

    private static boolean isAm(String t) {
        // "صباح" as a substring also covers "صباحا" and "الصباح".
        return t.contains("صباح") || t.contains("الصبح") || t.contains("الفجر") || t.contains("am");
    }

    public static int dayPartMinutes(String t) {
        // More specific phrases are checked first. "قبل العصر" gives 11:00 before the plain
        // "العصر" test, and "بعد العصر" gives 17:00 rather than 16:00. Returns -1 when no part of
        // the day is named.
        if (t.contains("قبل الضهر") || t.contains("قبل الظهر") || t.contains("قبل العصر")) return 11 * 60;
        if (t.contains("بعد الضهر") || t.contains("بعد الظهر") || t.contains("بالنهار")) return 13 * 60;
        if (t.contains("بعد العصر")) return 17 * 60;
        if (t.contains("العصر")) return 16 * 60;
        if (t.contains("مساء")) return 18 * 60;
        if (t.contains("بعد العشا") || t.contains("بالليل") || t.contains("الليل")) return 20 * 60;
        if (t.contains("الصبح") || t.contains("الصباح") || t.contains("الفجر")) return 9 * 60;
        return -1;
    }

    private static long startOfToday(Calendar now) {
        // Works on a clone, so the caller's now is not changed.
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static Result parse(String raw, Calendar now) {
        Result out = new Result();
        // raw keeps the input as given, and null becomes "".
        out.raw = raw == null ? "" : raw;
        String t = normalize(raw);
        // Empty text stays a task with an ambiguous due time and a reason, and resolve is not
        // called.
        if (t.isEmpty()) { out.dueWhy = "مفيش كلام في الجملة"; out.dueAmbiguous = true; return out; }

        boolean money = hasMoney(t);
        boolean hasExpVerb = containsAny(t, EXPENSE_VERBS);
        boolean hasTaskW = containsAny(t, TASK_WORDS);
        // Taken from the unstripped text, so in the first route a date or hour number also counts
        // as a number.
        int nfirst = firstNumber(t);

        // Three expense routes, tried in order: a past-tense verb with a currency or any number; a
        // future verb with a number left after stripWhen and no address number; or a currency word
        // with a number and none of "الساعه", "بكره", "بعد". Any task word vetoes all three. If
        // the future route finds no amount, kind keeps its KIND_TASK default.
        if (hasExpVerb && (money || nfirst > 0) && !hasTaskW) out.kind = KIND_EXPENSE;
        else if (containsAny(t, EXPENSE_FUTURE) && !hasTaskW && !numberIsName(t)) {
            // Date and time numbers are removed first, so "هدفع يوم 5" or "هدفع الساعه 5" is not
            // mistaken for an amount.
            if (firstNumber(stripWhen(t)) > 0) out.kind = KIND_EXPENSE;
        }
        else if (money && nfirst > 0 && !hasTaskW && !containsAny(t, new String[]{"الساعه", "بكره", "بعد"})) out.kind = KIND_EXPENSE;
        else out.kind = KIND_TASK;

        if (out.kind == KIND_EXPENSE) {
            // The amount comes from stripped text so that hour and date numbers are not read as
            // money, while category and resolve see the full text.
            out.amount = moneyAmount(stripWhen(t));
            out.category = categoryOf(t);
            out.text = cleanExpenseText(t);
            resolve(t, now, out);
            // Expenses show only the date, while tasks get date and time from fmtAr.
            if (out.dueKnown) out.dueText = fmtArDate(out.dueAt);
            return out;
        }

        out.text = cleanTaskText(t);
        // speak turns false only when "من غير صوت" or "بدون صوت" appears.
        out.speak = !(t.contains("من غير صوت") || t.contains("بدون صوت"));
        resolve(t, now, out);
        if (out.dueKnown) out.dueText = fmtAr(out.dueAt);
        return out;
    }

    public static void resolve(String t, Calendar now, Result out) {
        // Resets every due field so a reused Result carries nothing over from an earlier call.
        out.dueAt = 0; out.dueKnown = false; out.dueAmbiguous = false;
        out.choices.clear(); out.choiceLabels.clear(); out.dueWhy = ""; out.dueText = "";
        // base is a clone of now; relative offsets and weekday moves are applied to it.
        Calendar base = (Calendar) now.clone();

        boolean relativeFound = false, relativeMatched = false;
        // Unit words are prefixes such as "دقيق" and "ساع", so singular, plural and dual forms all
        // match, and a missing count defaults to 1.
        Matcher rm = Pattern.compile("بعد\\s+(نص|ربع|تلات تربع|\\d+|[\\u0621-\\u064A]+)?\\s*(دقايق|دقيق|ساعات|ساعتين|ساع|ايام|يومين|يوم|اسابيع|اسبوع|شهور|شهر)").matcher(t);
        if (rm.find()) {
            // For example, "بعد ساعتين" has no count, so n is 1; the dual unit doubles it to 2,
            // and 120 minutes are added. "بعد نص ساعه" adds 0.5 × 60 = 30 minutes.
            String nm = rm.group(1) == null ? "1" : rm.group(1).trim();
            String u = rm.group(2);
            double n;
            if (nm.equals("نص")) n = 0.5;
            else if (nm.equals("ربع")) n = 0.25;
            else if (nm.equals("تلات تربع")) n = 0.75;
            else if (nm.matches("\\d+")) n = Double.parseDouble(nm);
            else { int nw = wordNumber(nm); n = nw > 0 ? nw : 1; }
            // Dual-form units carry their own count of two.
            if (u.contains("ساعتين")) n *= 2;
            if (u.contains("يومين")) n *= 2;
            if (u.contains("دقيق") || u.contains("دقايق")) base.add(Calendar.MINUTE, (int) Math.round(n));
            else if (u.contains("ساع")) base.add(Calendar.MINUTE, (int) Math.round(n * 60));
            else if (u.contains("يوم") || u.contains("ايام")) base.add(Calendar.DAY_OF_MONTH, (int) Math.round(n));
            else if (u.contains("اسبوع") || u.contains("اسابيع")) base.add(Calendar.DAY_OF_MONTH, (int) Math.round(n * 7));
            else base.add(Calendar.MONTH, (int) Math.round(n));
            relativeFound = true;
            // relativeMatched marks a "بعد" offset. Later it keeps the offset's exact clock time
            // and blocks the next-day roll, while relativeFound is also set by other day words.
            relativeMatched = true;
        }

        // findDates runs even after a relative match; an invalid or past date ends resolve with a
        // reason and no due time.
        Dates dr = findDates(t, now);
        if (dr.bad) { out.dueWhy = "التاريخ ده مش موجود في الشهر"; out.dueAmbiguous = true; return; }
        if (dr.past) { out.dueWhy = "التاريخ ده فات خلاص"; out.dueAmbiguous = true; return; }

        List<Calendar> dates = new ArrayList<Calendar>();
        if (dr.found && !dr.list.isEmpty()) {
            for (int[] d : dr.list) {
                Calendar x = Calendar.getInstance();
                // For a day number alone, the target is this month when the day is not before
                // today, and next month otherwise. It is clamped to the month's length, so "يوم
                // 31" said on the 20th of a 30-day month gives the 30th.
                if (dr.dayOnly) {
                    x.setTimeInMillis(now.getTimeInMillis());
                    x.set(Calendar.DAY_OF_MONTH, 1);
                    x.set(Calendar.HOUR_OF_DAY, 0); x.set(Calendar.MINUTE, 0); x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0);
                    if (d[2] < now.get(Calendar.DAY_OF_MONTH)) x.add(Calendar.MONTH, 1);
                    int lastD = x.getActualMaximum(Calendar.DAY_OF_MONTH);
                    x.set(Calendar.DAY_OF_MONTH, Math.min(d[2], lastD));
                } else {
                    x.set(d[0], d[1] - 1, d[2], 0, 0, 0); x.set(Calendar.MILLISECOND, 0);
                    // Without an explicit year, the date moves forward a year at a time until it
                    // is not before today.
                    if (!dr.explicitYear) while (x.getTimeInMillis() < startOfToday(now)) x.add(Calendar.YEAR, 1);
                }
                dates.add(x);
            }
        } else {
            // These shifts add onto base, which may already carry a "بعد" offset. "بعد بكره" is
            // tested before "بكره" because the latter is contained in it.
            if (t.contains("بعد بكره") || t.contains("بعد غد")) { base.add(Calendar.DAY_OF_MONTH, 2); relativeFound = true; }
            else if (t.contains("بكره") || t.contains("غدا")) { base.add(Calendar.DAY_OF_MONTH, 1); relativeFound = true; }
            else if (t.contains("النهارده") || t.contains("النهاردة") || t.contains("اليوم") || t.contains("دلوقتي")) { relativeFound = true; }
            int wd = dayIndex(t);
            if (wd >= 0) {
                boolean next = t.contains("الجاي") || t.contains("القادم");
                int todayW = base.get(Calendar.DAY_OF_WEEK) - 1;
                // Days ahead from 0 to 6, counted from base's weekday; for example, from Tuesday
                // (2) to "الخميس" (4) gives 2. The same weekday means today unless "الجاي" or
                // "القادم" asks for seven days later.
                int diff = (wd - todayW + 7) % 7;
                if (diff == 0) diff = next ? 7 : 0;
                if (diff > 0) base.add(Calendar.DAY_OF_MONTH, diff);
                relativeFound = true;
            }
            // A bare part of the day, with no other date word, means today.
            if (!relativeFound && dayPartMinutes(t) >= 0) relativeFound = true;
            if (relativeFound) dates.add(base);
        }

        // Hour sources, in priority order: a number word after "الساعه", then "h:mm", then "الساعه
        // N", then a number before a part-of-day word. Minutes come only from the h:mm form.
        int hour = hourFromWords(t);
        if (hour <= 0) hour = -1;
        int minute = 0;
        Matcher hm = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(t);
        if (hour < 0 && hm.find()) { hour = Integer.parseInt(hm.group(1)); minute = Integer.parseInt(hm.group(2)); }
        if (hour < 0) {
            hm = Pattern.compile("الساعه\\s*(\\d{1,2})").matcher(t);
            if (hm.find()) hour = Integer.parseInt(hm.group(1));
        }
        if (hour < 0) {
            hm = Pattern.compile("(\\d{1,2})\\s*(الصبح|بالليل|مساء|صباح|العصر|بالنهار)").matcher(t);
            if (hm.find()) hour = Integer.parseInt(hm.group(1));
        }

        boolean timeGiven = hour >= 0;
        if (timeGiven) {
            // A pm hint adds 12 to hours below 12, but a night word with 1–4 stays early morning,
            // so "2 بالليل" gives 02:00 and "9 بالليل" gives 21:00. With no hint, 1–6 are read as
            // afternoon, so "الساعه 5" gives 17:00, while 7–12 stay as they are.
            boolean evening = (t.contains("بالليل") || t.contains("الليل") || t.contains("مساء"));
            boolean am = isAm(t);
            boolean pmHint = isPm(t);
            if (pmHint && hour < 12) {
                // بالليل مع ساعة من 1 لـ 4 تفضل بعد نص الليل
                if (!evening || hour < 1 || hour > 4) hour += 12;
            }
            else if (!am && !pmHint && hour >= 1 && hour <= 6) hour += 12;
            // With an am or night word, 12 means midnight. Hours above 23 wrap around.
            if ((am || evening) && hour == 12) hour = 0;
            if (hour > 23) hour = hour % 24;
        }
        // Used only when no hour was given.
        int partMinutes = dayPartMinutes(t);

        List<Long> candidates = new ArrayList<Long>();
        for (Calendar d : dates) {
            Calendar x = (Calendar) d.clone();
            // An explicit time overrides the offset's clock time, so "بعد يومين الساعه 5" gives
            // two days later at 17:00. Without a time or a "بعد" offset, the part of the day or
            // 09:00 is used; with an offset and no time, the offset's time of day is kept.
            if (timeGiven) {
                x.set(Calendar.HOUR_OF_DAY, hour); x.set(Calendar.MINUTE, minute); x.set(Calendar.SECOND, 0);
            } else if (!relativeMatched) {
                int h = partMinutes >= 0 ? partMinutes / 60 : 9; int mm = partMinutes >= 0 ? partMinutes % 60 : 0;
                x.set(Calendar.HOUR_OF_DAY, h); x.set(Calendar.MINUTE, mm); x.set(Calendar.SECOND, 0);
            }
            x.set(Calendar.MILLISECOND, 0);
            candidates.add(x.getTimeInMillis());
        }
        // A time with no date word means today at that hour; the roll below may move it to
        // tomorrow.
        if (candidates.isEmpty() && timeGiven) {
            Calendar x = (Calendar) now.clone();
            x.set(Calendar.HOUR_OF_DAY, hour); x.set(Calendar.MINUTE, minute); x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0);
            candidates.add(x.getTimeInMillis());
        }
        if (candidates.isEmpty()) { out.dueWhy = "مفيش تاريخ واضح في الجملة"; out.dueAmbiguous = true; return; }

        if (candidates.size() > 1) {
            out.dueAmbiguous = true;
            out.dueWhy = "القصد أنهي تاريخ؟";
            // choices and choiceLabels are filled in parallel, with labels showing the date only.
            for (Long c : candidates) { out.choices.add(c); out.choiceLabels.add(fmtArDate(c)); }
            return;
        }
        long due = candidates.get(0);
        // A due time within 30 seconds of now, or already past, moves one day ahead, so "الساعه 8
        // الصبح" said at 10:00 lands on tomorrow at 8:00. Relative phrases are exempt because
        // their offset already counts from now, and so are a named weekday or date, which keep
        // the day asked for.
        if (due <= now.getTimeInMillis() + 30000 && !relativeMatched && !dr.found && dayIndex(t) < 0) {
            Calendar x = Calendar.getInstance(); x.setTimeInMillis(due); x.add(Calendar.DAY_OF_MONTH, 1); due = x.getTimeInMillis();
        }
        out.dueAt = due; out.dueKnown = true; out.dueAmbiguous = false;
    }

    /** يحلّ وقت الجملة ويكتب في المصفوفة: [الوقت، 0 لو معروف و1 لو مش معروف]. */
    public static boolean resolveWhen(String t, Calendar now, long[] out) {
        // out needs at least two slots. out[0] is 0 when the time is unknown, because resolve
        // resets dueAt first.
        Result r = new Result();
        resolve(t, now, r);
        out[0] = r.dueAt; out[1] = r.dueKnown ? 0 : 1;
        return r.dueKnown;
    }

    private static String stripWhen(String t) {
        String s = t;
        // Removes a standalone hour in front of a part-of-day word before those words are removed,
        // or "5 الصبح" would leave a bare 5 that reads as an amount. The lookbehind leaves the
        // minutes of "10:30" alone.
        s = s.replaceAll("(?<![\\d:/\\-])\\d{1,2}\\s*(?=(الصبح|الصباح|بالليل|بالنهار|العصر|الليل|مساء|قبل الضهر|قبل الظهر|بعد الضهر|بعد الظهر))", " ");
        // Longer phrases come before the phrases they contain ("بعد بكره" before "بكره", "الخميس
        // الجاي" before "الخميس"), because a plain replace would otherwise leave fragments behind.
        String[] phrases = {"بعد بكره", "بعد غد", "بكره", "غدا", "النهارده", "النهاردة", "دلوقتي", "قبل الضهر", "قبل الظهر", "بعد الضهر", "بعد الظهر", "بعد العصر", "بعد العشا", "الصبح", "الصباح", "بالليل", "بالنهار", "مساء", "العصر", "الليل", "الخميس الجاي", "الاحد الجاي", "الاتنين الجاي", "التلات الجاي", "الاربع الجاي", "الجمعه الجاي", "السبت الجاي", "الخميس", "الاحد", "الاتنين", "التلات", "الثلاثاء", "الثلاث", "الاربعاء", "الاربع", "الجمعه", "السبت", "الجاي", "القادم"};
        for (String p : phrases) s = s.replace(p, " ");
        s = s.replaceAll("بعد\\s+(نص|ربع|\\d+|[\\u0621-\\u064A]+)?\\s*(دقايق|دقيقه|دقيق|ساعات|ساعتين|ساعه|ساع|ايام|يومين|يوم|اسابيع|اسبوع|شهور|شهر)", " ");
        // Full dates are removed before the bare d/m form, so no year fragment is left over.
        s = s.replaceAll("\\d{4}\\s*[/\\-]\\s*\\d{1,2}\\s*[/\\-]\\s*\\d{1,2}", " ");
        s = s.replaceAll("\\d{1,2}\\s*[/\\-]\\s*\\d{1,2}\\s*[/\\-]\\s*\\d{4}", " ");
        s = s.replaceAll("\\d{1,2}\\s*[/\\-]\\s*\\d{1,2}", " ");
        s = s.replaceAll("الساعه\\s*\\d{1,2}(:\\d{2})?", " ");
        s = s.replaceAll("الساعه\\s*(الواحده|واحده|اتنين|تلاته|تلات|اربعه|خمسه|سته|سبعه|تمانيه|تسعه|عشره|حداشر|اتناشر)", " ");
        s = s.replaceAll("(?<![\\u0621-\\u064A])يوم\\s+\\d{1,2}", " ");
        s = s.replaceAll("(?<![\\u0621-\\u064A])يوم\\s+(واحد|اتنين|تلاته|تلات|اربعه|خمسه|سته|سبعه|تمانيه|تسعه|عشره|حداشر|اتناشر|تلتاشر|اربعتاشر|خمستاشر|ستاشر|سبعتاشر|تمنتاشر|تسعتاشر|عشرين|تلاتين)(?=\\s|$)", " ");
        // After "يوم N" and the spelled day numbers, any leftover standalone "يوم" goes too. The
        // lookbehind keeps "اليوم", and the lookahead keeps "يومين".
        s = s.replaceAll("(?<![\\u0621-\\u064A])يوم(?=\\s|$)", " ");
        s = s.replaceAll("(^|\\s)الساعه(?=\\s|$)", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    private static String cleanExpenseText(String t) {
        // Removes time expressions, spending verbs, numbers, currency words and "الف" in that
        // order, then drops a leading "و". Empty text becomes "مصروف".
        String s = stripWhen(t);
        for (String v : EXPENSE_VERBS) s = s.replace(v, " ");
        s = s.replaceAll("\\d+(?:\\.\\d+)?", " ");
        s = s.replaceAll("(جنيه|جنية|ريال|دولار|يورو|الف)", " ");
        s = s.replaceAll("(^|\\s)الساعه(?=\\s|$)", " ");
        s = s.replaceAll("\\s+", " ").trim();
        s = s.replaceAll("^و\\s+", "").trim();
        return s.isEmpty() ? "مصروف" : s;
    }

    private static String cleanTaskText(String t) {
        String s = stripWhen(t);
        for (String w : new String[]{"فكرني", "ذكرني", "مهمه", "من فضلك", "لو سمحت", "عايز"}) s = s.replace(w, " ");
        s = s.replaceAll("\\s+", " ").trim();
        s = s.replaceAll("^و\\s+", "").trim();
        // If stripping leaves nothing, the full normalized sentence is kept, so a task is never
        // saved with empty text; the text is then cut to 160 characters.
        if (s.isEmpty()) s = t;
        if (s.length() > 160) s = s.substring(0, 160);
        return s;
    }

    private static List<String> splitConnectors(String t) {
        // Each connector must be a whole word, bounded by spaces or the ends, and is replaced with
        // a "|" marker that the split below cuts on. A bare "بعد" is not a connector, so "بعد
        // ساعتين" stays intact.
        String s = t.replaceAll("(^|\\s)(وبعدين|وبعد\\s+كده|وبعد\\s+كدا|وبعدها|وبعديها|بعدين|بعد\\s+كده|بعد\\s+كدا|بعدها|وكمان|كمان|ثم)(\\s|$)", " | ");
        s = s.replaceAll("\\s+و(?=(?:" + V_ALT + ")(?:\\s|$))", " | ");
        List<String> out = new ArrayList<String>();
        for (String p : s.split("\\|")) {
            String x = p.trim();
            if (x.length() > 0) out.add(x);
        }
        return out;
    }

    private static String trimLeadWaw(String x) {
        // Drops a leading "و" only when an Arabic letter follows directly and the text is longer
        // than two characters, so "واكلم" becomes "اكلم".
        if (x.length() > 2 && x.charAt(0) == 'و' && x.charAt(1) >= 'ء' && x.charAt(1) <= 'ي') return x.substring(1).trim();
        return x;
    }

    /** يقسّم القطعة لأكتر من مهمة لو فيها أكتر من وقت منفصل. الأوقات المتتالية بتتحسب وقت واحد. */
    private static List<String> splitByTimes(String piece) {
        List<String> out = new ArrayList<String>();
        if (piece == null || piece.trim().length() == 0) return out;
        Matcher m = Pattern.compile(TIME_RE).matcher(piece);
        List<int[]> hits = new ArrayList<int[]>();
        while (m.find()) hits.add(new int[]{m.start(), m.end()});
        if (hits.size() < 2) { out.add(piece.trim()); return out; }
        List<int[]> groups = new ArrayList<int[]>();
        for (int[] h : hits) {
            if (!groups.isEmpty()) {
                int[] last = groups.get(groups.size() - 1);
                String gap = piece.substring(last[1], h[0]);
                // Hits separated only by spaces, digits, ':' or '.' merge into one group, so "بكره
                // الساعه 5" counts as one time and stays one task.
                if (gap.replaceAll("[\\s\\d:.]", "").length() == 0) { last[1] = h[1]; continue; }
            }
            groups.add(new int[]{h[0], h[1]});
        }
        if (groups.size() < 2) { out.add(piece.trim()); return out; }
        int start = 0;
        // Cuts after every group except the last, so each piece ends with its own time: "اروح
        // البنك بكره اكلم الدكتور الخميس" becomes "اروح البنك بكره" and "اكلم الدكتور الخميس". A
        // part shorter than two characters is not cut off and stays with the next piece.
        for (int i = 0; i < groups.size() - 1; i++) {
            int cut = groups.get(i)[1];
            String part = piece.substring(start, cut).trim();
            if (part.length() >= 2) { out.add(trimLeadWaw(part)); start = cut; }
        }
        // Text after the last cut, including a trailing time group, is the final piece.
        String rest = trimLeadWaw(piece.substring(start).trim());
        if (rest.length() >= 2) out.add(rest);
        return out;
    }

    private static String trimNoiseTail(String text) {
        if (text == null) return "";
        // Removes noise words from the end only, comparing each word after normalize; noise words
        // inside the text are kept.
        String[] w = text.trim().split("\\s+");
        int i = w.length;
        while (i > 0) {
            boolean isNoise = false;
            for (String n : NOISE) if (n.equals(normalize(w[i - 1]))) { isNoise = true; break; }
            if (!isNoise) break;
            i--;
        }
        // Unchanged text is returned as is; otherwise the kept words are rejoined with single
        // spaces.
        if (i == w.length) return text;
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < i; k++) { if (sb.length() > 0) sb.append(' '); sb.append(w[k]); }
        return sb.toString();
    }

    private static boolean noiseSegment(String piece) {
        // A piece of one or two words, all in NOISE, such as "بكره الصبح", has nothing to do or
        // pay, so parseAll skips it.
        String[] w = normalize(piece).split("\\s+");
        if (w.length == 0 || w.length > 2) return false;
        for (String x : w) {
            boolean ok = false;
            for (String n : NOISE) if (n.equals(x)) { ok = true; break; }
            if (!ok) return false;
        }
        return true;
    }

    public static List<Result> parseAll(String raw, Calendar now) {
        List<Result> out = new ArrayList<Result>();
        // Newlines become semicolons before normalize folds them into spaces.
        String text = normalize(raw == null ? null : raw.replace('\n', ';'));
        if (text.isEmpty()) return out;

        List<String> initial = new ArrayList<String>();
        // A dot splits only after an Arabic letter or digit, and not before a digit, so "12.5"
        // stays one amount. Newlines and both semicolons always split.
        for (String p : text.split("[\\n;؛]|(?<=[\\u0621-\\u064A0-9])\\.(?!\\d)")) {
            String x = p == null ? "" : p.trim();
            if (x.length() == 0) continue;
            initial.addAll(splitConnectors(x));
        }

        List<String> commaSplit = new ArrayList<String>();
        for (String p : initial) {
            // Only the Arabic comma "،" splits here; an ASCII comma does not.
            for (String x : p.split("،")) {
                String y = x.trim();
                if (y.length() > 0) commaSplit.add(y);
            }
        }

        List<String> segments = new ArrayList<String>();
        for (String p : commaSplit) segments.addAll(splitByTimes(p));

        // prevDue is the last known due time of any kept item, lastUndated is the last slot given
        // to an undated task, and prevKind is the kind of the previous kept item.
        long prevDue = 0, lastUndated = 0;
        int prevKind = 0;
        for (String seg : segments) {
            // Skipped pieces do not update the carried state.
            if (seg.length() < 2 || noiseSegment(seg)) continue;
            Result r = parse(seg, now);
            // raw holds the piece, not the whole input.
            r.raw = seg;
            r.text = trimNoiseTail(r.text);

            // بعد مصروف: قطعة فيها رقم وكلام قليل (مش عنوان) تتحسب مصروف كمان
            if (prevKind == KIND_EXPENSE && r.kind == KIND_TASK && r.amount == 0 && !r.dueKnown) {
                // digits keeps digits and dots, and nonDigit counts everything else. For example,
                // "وبنزين 200" has six other letters, so it becomes an expense of 200 in category
                // "بنزين".
                String digits = seg.replaceAll("[^0-9.]", "");
                String nonDigit = seg.replaceAll("[0-9.\\s]", "");
                if (digits.length() > 0 && nonDigit.length() <= 14 && !numberIsName(seg)) {
                    double amt = moneyAmount(seg);
                    if (amt > 0) { r.kind = KIND_EXPENSE; r.amount = amt; r.category = categoryOf(seg); r.text = cleanExpenseText(seg); }
                }
            }

            // An undated task gets 09:00 on the previous item's day, or on the day of now. It moves
            // to the next day if that time has passed, one hour later if it would equal the
            // previous due time, and an hour after the last undated task if it would not come
            // after it. So tasks that follow a 09:00 item land at 10:00, 11:00 and so on.
            if (r.kind == KIND_TASK && !r.dueKnown) {
                Calendar c = (Calendar) now.clone();
                if (prevDue > 0) c.setTimeInMillis(prevDue);
                c.set(Calendar.HOUR_OF_DAY, 9); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                if (c.getTimeInMillis() <= now.getTimeInMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
                if (prevDue > 0 && c.getTimeInMillis() == prevDue) c.add(Calendar.HOUR_OF_DAY, 1);
                if (c.getTimeInMillis() <= lastUndated) { c.setTimeInMillis(lastUndated); c.add(Calendar.HOUR_OF_DAY, 1); }
                // lastUndated moves forward with each undated task, so the next one lands after
                // it.
                r.dueAt = lastUndated = c.getTimeInMillis(); r.dueKnown = true; r.dueAmbiguous = false; r.dueWhy = "";
            }
            // Only tasks are given the weekday form from fmt, which also covers undated tasks that
            // parse left without text. Expenses keep their date-only text.
            if (r.kind == KIND_TASK && r.dueKnown) r.dueText = fmt(r.dueAt);
            // Known due times of expenses also update prevDue, so undated tasks that follow them
            // take that day.
            if (r.dueKnown) prevDue = r.dueAt;
            prevKind = r.kind;
            out.add(r);
        }
        return out;
    }

    // ============ التنسيق ============
    public static String fmtArDate(long t) {
        // Day of the month in Arabic-Indic digits plus the month name, using the default time
        // zone.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        int d = c.get(Calendar.DAY_OF_MONTH);
        return arDigits(String.valueOf(d)) + " " + MONTHS[c.get(Calendar.MONTH)];
    }

    public static String fmtArTime(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        // A 12-hour clock where Calendar.HOUR 0 shows as 12. Minutes are zero-padded under
        // Locale.US so the digits are ASCII before arDigits converts them; 17:05 gives "٥:٠٥ م".
        int h = c.get(Calendar.HOUR); if (h == 0) h = 12;
        int m = c.get(Calendar.MINUTE);
        int a = c.get(Calendar.AM_PM);
        String suf = a == Calendar.AM ? "ص" : "م";
        return arDigits(h + ":" + String.format(Locale.US, "%02d", m)) + " " + suf;
    }

    public static String fmtAr(long t) {
        return fmtArDate(t) + " " + fmtArTime(t);
    }

    public static String fmt(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        // Sunday-first names indexed by DAY_OF_WEEK minus 1.
        String[] dayNames = {"الأحد", "الاتنين", "التلات", "الأربع", "الخميس", "الجمعة", "السبت"};
        String day = dayNames[c.get(Calendar.DAY_OF_WEEK) - 1];
        return day + " " + fmtAr(t);
    }

    /**
     * A mutable holder filled by parse and resolve and adjusted by parseAll. dueAt is epoch
     * milliseconds, meaningful only when dueKnown is true. dueWhy explains an ambiguous or missing
     * time. choices and choiceLabels are parallel lists filled only when there are several
     * candidates. amount and category are filled only for expenses.
     */
    public static class Result {
        public int kind = KIND_TASK;
        public String text = "";
        public long dueAt = 0;
        public boolean dueKnown = false, dueAmbiguous = false;
        public String dueWhy = "";
        public String dueText = "";
        public List<Long> choices = new ArrayList<Long>();
        public List<String> choiceLabels = new ArrayList<String>();
        public double amount = 0; public String category = "";
        public boolean speak = true;
        public String raw = "";
    }
    /**
     * Each list entry is {year, 1-based month, day}; dayOnly entries have year and month 0. bad
     * and past tell resolve to stop with a reason.
     */
    public static class Dates {
        public List<int[]> list = new ArrayList<int[]>(); public boolean found = false, dayOnly = false, explicitYear = false, bad = false, past = false;
    }
}
