/*
 * Tests UserSession's publication record and AppConfig's status names. The first test finds the
 * start of the current week on Monday 00:00 UTC from TrueTime and stores publications either side
 * of it. It round-trips them through toMap and fromMap, checks that only this week's entries
 * count, and checks that the record keeps at most AppConfig.weekDays entries, newest first. The
 * other two map status numbers to rank names, with unmapped values getting a fallback name.
 */
package com.dorbevo.bsmaps;

import com.instacart.library.truetime.TrueTime;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Rules the weekly publishing quota and the session's status name rest on. */
public class UserSessionTest extends AppHarness {

    @Test
    public void publicationsSurviveTheUserDocumentAndOnlyThisWeeksCount() throws Exception {
        // TrueTime is synced first so that now() has a time to return.
        syncTime();
        long now = TrueTime.now().getTime();
        // this week began on Monday 00:00 UTC
        long monday = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

        Map<String, Object> doc = UserSession.toMap();
        // A round trip of an empty record must still count zero.
        UserSession.fromMap(doc);
        assertEquals(0, UserSession.countThisWeekPublications());

        // One millisecond before Monday belongs to last week, so of these three only monday and
        // now count, giving 2.
        UserSession.addPublication(monday - 1);
        UserSession.addPublication(monday);
        UserSession.addPublication(now);
        doc = UserSession.toMap();
        UserSession.reset();
        UserSession.fromMap(doc);
        assertEquals(2, UserSession.countThisWeekPublications());
        // The joined record lists the newest entry first, which here is now.
        assertEquals(String.valueOf(now), UserSession.publicationsToString().split(AppConfig.separatorToken)[0]);

        // at most a week's worth is kept, newest first
        for (int i = 1; i <= AppConfig.weekDays; i++) {
            // Adding weekDays newer entries pushes the older ones out, leaving now+weekDays down
            // to now+1.
            UserSession.addPublication(now + i);
        }
        String[] kept = UserSession.publicationsToString().split(AppConfig.separatorToken);
        assertEquals(AppConfig.weekDays, kept.length);
        assertEquals(String.valueOf(now + AppConfig.weekDays), kept[0]);
        assertEquals(String.valueOf(now + 1), kept[kept.length - 1]);
        assertEquals(AppConfig.weekDays, UserSession.countThisWeekPublications());
    }

    @Test
    public void statusNames() {
        assertEquals("blocked", AppConfig.getRankName(-2));
        // Both -1 and -2 are blocked.
        assertEquals("blocked", AppConfig.getRankName(-1));
        assertEquals("default", AppConfig.getRankName(0));
        assertEquals("special", AppConfig.getRankName(3));
        assertEquals("admin", AppConfig.getRankName(9));
        assertEquals("god", AppConfig.getRankName(10));
    }

    @Test
    public void statusesWithoutARankGetOneInsteadOfCrashing() {
        // Statuses with no rank, such as 4, 8, 11 and -3, get "wtf" instead of throwing.
        assertEquals("wtf", AppConfig.getRankName(4));
        assertEquals("wtf", AppConfig.getRankName(8));
        assertEquals("wtf", AppConfig.getRankName(11));
        assertEquals("wtf", AppConfig.getRankName(-3));
    }
}
