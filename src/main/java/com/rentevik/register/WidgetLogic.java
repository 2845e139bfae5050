package com.rentevik.register;

/**
 * Pure decision/selection logic for the attendance summary widget — no Android SDK types,
 * so it can be tested off-device: which slot is "current", when a slot counts as closed,
 * and how the displayed values are derived.
 */
public class WidgetLogic {

    private WidgetLogic() {}

    // Default slot windows (minutes since midnight) when the stored payload has none:
    // slot 0 = Morning 07:00–11:30, slot 1 = Noon 13:00–17:00, slot 2 = Evening 17:00–20:00.
    public static final int[] DEF_START_MIN = { 420, 780, 1020 };
    public static final int[] DEF_END_MIN   = { 690, 1020, 1200 };

    // "HH:MM" to minutes since midnight; null/garbage/out-of-range -> def.
    public static int timeMinutes(String s, int def) {
        if (s == null) return def;
        try {
            // "7:5" is accepted as 07:05; "24:00" or "12:30:00" give def.
            String[] p = s.split(":");
            if (p.length != 2) return def;
            int h = Integer.parseInt(p[0].trim()), m = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return def;
            return h * 60 + m;
        } catch (Exception e) { return def; }
    }

    // Cleans a possibly-null/malformed active-slot list: keeps only values 0..2 in ascending
    // slot order, and falls back to all three slots when nothing valid remains.
    public static int[] cleanActive(int[] active) {
        boolean[] ok = new boolean[3];
        if (active != null) {
            // Duplicates collapse and the order is normalised, e.g. {2, 0, 2, 5} -> {0, 2}.
            for (int s : active) if (s >= 0 && s <= 2) ok[s] = true;
        }
        int cnt = 0;
        for (boolean b : ok) if (b) cnt++;
        if (cnt == 0) return new int[] { 0, 1, 2 };
        int[] out = new int[cnt]; int i = 0;
        for (int s = 0; s < 3; s++) if (ok[s]) out[i++] = s;
        return out;
    }

    // Which slot should be selected right now (nowMin = minutes since local midnight).
    // Rule: (1) a slot whose [start,end) window contains now; else (2) the most recently
    // started slot that has already begun; else (3) the last active slot, taken from
    // yesterday.
    // Returns {slot, previousDayFallback} where previousDayFallback is 0 (selected day is
    // today) or 1 (selected day is yesterday).
    public static int[] selectSlot(int[] active, int[] start, int[] end, int nowMin) {
        int[] a = cleanActive(active);
        for (int s : a)
            if (nowMin >= start[s] && nowMin < end[s]) return new int[] { s, 0 };

        int cur = -1, curStart = -1;
        for (int s : a)
            if (start[s] <= nowMin && start[s] >= curStart) { cur = s; curStart = start[s]; }
        if (cur >= 0) return new int[] { cur, 0 };

        // Reached only before every active slot has started, e.g. 06:00 with the defaults gives
        // {2, 1}.
        return new int[] { a[a.length - 1], 1 };
    }

    // True once the slot's end time on the given day has passed; always false when
    // continuousDay is false.
    public static boolean isClosed(boolean continuousDay, long dayStartMillis, int endMin, long nowMillis) {
        if (!continuousDay) return false;
        // End 690 gives 41,400,000 ms after dayStart; strict < means the slot is not yet closed at
        // exactly that instant.
        long closureInstant = dayStartMillis + (long) endMin * 60L * 1000L;
        return closureInstant < nowMillis;
    }

    public static final String[] DAYS = { "اتوار","سوموار","منگل","بدھ","جمعرات","جمعہ","ہفتہ" };
    public static final String[] MON  = { "جنوری","فروری","مارچ","اپریل","مئی","جون","جولائی",
                                          "اگست","ستمبر","اکتوبر","نومبر","دسمبر" };

    public static String formatDateUrdu(int day, int month0, int year) {
        // An out-of-range month index is clamped instead of throwing.
        int m = month0 < 0 ? 0 : (month0 > 11 ? 11 : month0);
        return day + " " + MON[m] + " " + year;
    }

    public static String dateSuffix(int day, int month0, int year, int today, int todayMonth0, int todayYear) {
        // Empty when the date is today.
        if (day == today && month0 == todayMonth0 && year == todayYear) return "";
        return " — " + formatDateUrdu(day, month0, year);
    }

    public static String title(String slotName, String suffix) {
        return "اس وقت کا خلاصہ — " + slotName + suffix;
    }

    // counts = [present, absent, leave, todo]; once closed, the not-yet-marked count as absent.
    public static int[] computeCounts(int present, int leave, int absent, int unmarked, boolean closed) {
        // Present 10, leave 2, absent 3, unmarked 5: open -> [10, 3, 2, 5]; closed -> [10, 8, 2,
        // 0].
        return new int[] { present, absent + (closed ? unmarked : 0), leave, closed ? 0 : unmarked };
    }
}
