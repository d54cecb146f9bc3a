/*
 * Plain JUnit checks, without Robolectric, of the rules under the app: Parser splitting and
 * reading typed sentences, Arnum turning number words into digits, Fix.applyTo correcting words
 * and names, and Plan timing reminders. Every parse is made against the same fixed clock from
 * now(), so relative words such as tomorrow resolve to known dates. ymdh prints results as local
 * year-month-day hour:minute for exact string compares.
 */
package com.evnemex.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The rules that typed entries and reminders rest on: Parser, Arnum, Fix.applyTo, Plan. */
public class RulesTest {
    /** Wednesday 10 June 2026, 10:00 */
    private static Calendar now() {
        // A new Calendar on each call, so no test sees changes another made to a shared instance.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JUNE, 10, 10, 0, 0);
        // Milliseconds cleared so getTimeInMillis is exactly 10:00:00.000, which the Plan test
        // adds hours to.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar at(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); return c; }

    private static String ymdh(long t) {
        Calendar c = at(t);
        // Calendar months start at 0, hence the + 1; minutes are not padded, so five o'clock
        // prints as "17:0".
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    private static Parser.Result one(String s) { return Parser.parse(s, now()); }

    @Test public void parserTellsTasksFromExpensesAndSplitsSentences() {
        // Three pieces, split at the joining word and at the comma.
        List<Parser.Result> rs = Parser.parseAll("فكرني اشتري عيش بكره وبعدين صرفت ٢ الف جنيه ايجار، هدفع يوم 5 الكهربا", now());
        assertEquals(3, rs.size());
        assertEquals(Parser.KIND_TASK, rs.get(0).kind);
        assertEquals(Parser.KIND_EXPENSE, rs.get(1).kind);
        // Arabic-Indic ٢ followed by the word for thousand gives 2000.
        assertEquals(2000, rs.get(1).amount, 0);
        assertEquals("إيجار", rs.get(1).category);
        // a day number is not an amount
        assertEquals(Parser.KIND_TASK, rs.get(2).kind);
        // an address number is not an amount
        assertEquals(Parser.KIND_TASK, one("اشتري هديه من محل شارع 9").kind);
        assertEquals(Parser.KIND_EXPENSE, one("اشتريت قهوه ب 30 جنيه").kind);
        assertEquals("أكل", one("اشتريت قهوه ب 30 جنيه").category);
        assertFalse(one("فكرني اكلم ماما بدون صوت").speak);
        assertTrue(one("فكرني اكلم ماما").speak);
        // a new line splits, a decimal point does not
        assertEquals(2, Parser.parseAll("فكرني اروح البنك بكره\nصرفت 50 جنيه اكل", now()).size());
        // ٫ is the Arabic decimal separator, so the amount reads as 12.5 and the sentence is not
        // split there.
        rs = Parser.parseAll("صرفت ١٢٫٥ جنيه اكل", now());
        assertEquals(1, rs.size());
        assertEquals(12.5, rs.get(0).amount, 0);
        // a day or an hour is no amount, and a follow-up piece's numbers are not run together
        assertEquals(20, one("صرفت 20 جنيه اكل يوم 25").amount, 0);
        assertEquals(Parser.KIND_TASK, one("هدفع الايجار الساعه 5").kind);
        // The second piece holds 30 and 15; its amount is 30, not the two run together.
        assertEquals(30, Parser.parseAll("صرفت 50 جنيه اكل، 30 تاكسي 15 مترو", now()).get(1).amount, 0);
        // a short bill word inside another word is no bill
        assertEquals("ملابس", one("اشتريت هدوم ب خمسميه جنيه").category);
    }

    @Test public void parserResolvesTimesAndDates() {
        // At 10:00 a bare 5 gives 17:00 the same day, while 8 in the morning has passed and moves
        // to the next day.
        assertEquals("2026-6-10 17:0", ymdh(one("فكرني الساعه 5").dueAt));
        assertEquals("2026-6-11 8:0", ymdh(one("فكرني الساعه 8 الصبح").dueAt));
        assertEquals("2026-6-11 2:0", ymdh(one("فكرني بكره 2 بالليل").dueAt));
        assertEquals("2026-6-11 21:30", ymdh(one("فكرني بكره 9:30 بالليل").dueAt));
        // Two hours after 10:00 gives 12:00.
        assertEquals("2026-6-10 12:0", ymdh(one("فكرني بعد ساعتين").dueAt));
        // With no time given, 09:00 is used.
        assertEquals("2026-6-12 9:0", ymdh(one("فكرني بعد بكره").dueAt));
        assertEquals("2026-6-11 9:0", ymdh(one("فكرني الخميس").dueAt));
        assertEquals("2026-6-17 9:0", ymdh(one("فكرني الاربع الجاي").dueAt));
        // June has 30 days, so day 31 becomes the 30th.
        assertEquals("2026-6-30 9:0", ymdh(one("فكرني يوم 31").dueAt));
        // 5/2 reads as day 5 of February; February 2026 is past, so 2027.
        assertEquals("2027-2-5 9:0", ymdh(one("فكرني 5/2").dueAt));
        // 30 February does not exist, so the due time is unknown and dueWhy says why.
        Parser.Result bad = one("فكرني 30/2/2027");
        assertFalse(bad.dueKnown);
        assertEquals("التاريخ ده مش موجود في الشهر", bad.dueWhy);
        assertFalse(one("فكرني 2025/1/1").dueKnown);
        assertEquals("2026-6-10 11:0", ymdh(one("فكرني الساعه 11 بالنهار").dueAt));
        assertEquals("2026-6-10 11:0", ymdh(one("فكرني 11 بالنهار").dueAt));
        // Twelve at night is midnight, the start of the 11th.
        assertEquals("2026-6-11 0:0", ymdh(one("فكرني الساعه 12 بالليل").dueAt));
        assertEquals("2026-6-10 16:0", ymdh(one("فكرني العصر").dueAt));
        assertEquals("2026-6-10 18:0", ymdh(one("فكرني اكلم ماما مساء").dueAt));
        // today's weekday or date keeps its day after 09:00; a time alone moves to tomorrow
        assertEquals("2026-6-10 9:0", ymdh(one("فكرني الاربع").dueAt));
        assertEquals("2026-6-10 9:0", ymdh(one("فكرني 10/6").dueAt));
        // undated tasks after a dated one land on its day, an hour apart
        List<Parser.Result> rs = Parser.parseAll("فكرني اروح البنك بكره، اشوف الدكتور", now());
        assertEquals("2026-6-11 9:0", ymdh(rs.get(0).dueAt));
        assertEquals("2026-6-11 10:0", ymdh(rs.get(1).dueAt));
    }

    @Test public void arnumTurnsNumberWordsIntoDigits() {
        assertEquals("صرفت 15 جنيه", Arnum.convert("صرفت خمسه عشر جنيه"));
        assertEquals("صرفت 23 جنيه", Arnum.convert("صرفت تلاته وعشرين جنيه"));
        assertEquals("يوم 11", Arnum.convert("يوم الحادي عشر"));
        assertEquals("الساعه 3 والتانيه 2", Arnum.convert("الساعه تلاته والتانيه اتنين"));
        // A number word joined by و after a tens word stays a word, not added in.
        assertEquals("60 وخمسه", Arnum.convert("ستين وخمسه"));
        // Five followed by hundred multiplies to 500.
        assertEquals("صرفت 500 جنيه", Arnum.convert("صرفت خمسه ميه جنيه"));
        assertTrue(Arnum.unusable("شكراً للمشاهدة"));
        assertTrue(Arnum.unusable("ok"));
        assertFalse(Arnum.unusable("فكرني اروح"));
    }

    @Test public void fixAppliesPairsLooselyAndOneNameCorrection() {
        List<String[]> pairs = Collections.singletonList(new String[]{"احمد", "أحمد"});
        // The pair matches loosely: both alef spellings of the wrong word are replaced.
        assertEquals("كلم أحمد وأحمد", Fix.applyTo("كلم إحمد واحمد", pairs, null));
        List<String> names = Arrays.asList("محمود", "عبد الرحمن");
        // A name one edit away is replaced: محمد gains one letter to become محمود, and a two-word
        // name loses one letter.
        assertEquals("كلم محمود", Fix.applyTo("كلم محمد", Collections.emptyList(), names));
        assertEquals("كلم عبد الرحمن بكره", Fix.applyTo("كلم عبد الرحمان بكره", Collections.emptyList(), names));
        // two edits on one word is too far
        assertEquals("كلم مصطفى", Fix.applyTo("كلم مصطفى", Collections.emptyList(), names));
        // one correction only
        assertEquals("محمود محمد", Fix.applyTo("محمد محمد", Collections.emptyList(), names));
    }

    @Test public void planStaysFiveSecondsAheadAndGivesAMinuteOfGrace() {
        long due = now().getTimeInMillis() + 4 * Plan.HOUR;
        // p2 is the three-hours-before point; half-hour steps count from there.
        long p2 = due - 3 * Plan.HOUR;
        // a half-hour mark within 5 s of now is skipped for the one after it
        assertEquals(p2 + 2 * Plan.STEP, Plan.nextAt(due, p2 + Plan.STEP - 3000));
        // At 6 s before the mark, more than the 5 s lead remains, so that mark is kept.
        assertEquals(p2 + Plan.STEP, Plan.nextAt(due, p2 + Plan.STEP - 6000));
        // Overdue only after a minute of grace: 59 s past due is not, 61 s is.
        assertFalse(Plan.overdue(due, due + 59000));
        assertTrue(Plan.overdue(due, due + 61000));
    }
}
