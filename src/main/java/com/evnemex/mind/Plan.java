package com.evnemex.mind;

/**
 * منطق ترتيب التذكيرات:
 * - الأول: يوم قبل الموعد
 * - بعده: 3 ساعات قبل الموعد
 * - بعد كده: كل نص ساعة
 * يعتمد فقط على الوقت الحالي والموعد، لا يحفظ حالة على القرص.
 */
public final class Plan {
    public static final long MIN = 60000L;
    public static final long HOUR = 3600000L;
    public static final long STEP = 30 * MIN;

    /** هل الموعد فات (مع دقيقة سماحية لتأخير الـ alarm نفسه)؟ */
    public static boolean overdue(long at, long now) {
        return at < now - MIN;
    }

    public static long nextAt(long at, long now) {
        long p1 = at - 24 * HOUR;
        long p2 = at - 3 * HOUR;
        long minFuture = now + 5000;
        if (p1 > minFuture) return p1;
        if (p2 > minFuture) return p2;
        // Rounds up to the next half-hour mark after p2. For example, due 10:00 and now 7:10 gives
        // 7:30. If that mark is within 5 s of now, the following mark is used.
        long periods = (now - p2) / STEP + 1;
        long next = p2 + periods * STEP;
        if (next <= minFuture) next += STEP;
        return next;
    }

    public static boolean future(long at, long now) {
        return at > now;
    }
}
