/*
 * Checks the values MapInfo derives from its votes, downloads and publish time: the rounded like
 * percent, the rating tier and colour, and the score that orders the week top. Each case builds a
 * MapInfo through votes(). The score case then sets downloads, time and the dev star before
 * calling calculateScore(). The score depends on whole hours since the map's time, so the clock is
 * synced before every test.
 */
package com.dorbevo.bsmaps;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules the map cards rest on: like percent, quality tier, rating colour and week-top score. */
public class MapInfoTest extends AppHarness {

    @Before
    public void syncClock() throws InterruptedException {
        // Runs before each test, because calculateScore() counts hours from the map's time to the
        // current clock.
        syncTime();
    }

    /**
     * Only the two vote counts are set; every other field keeps MapInfo's default.
     */
    static MapInfo votes(long likes, long dislikes) {
        MapInfo map = new MapInfo();
        map.setLikes(likes);
        map.setDislikes(dislikes);
        return map;
    }

    @Test
    public void likePercentRoundsAndTiersNeedEnoughVotesAndStrictlyPassTheThresholds() {
        // 3 of 4 votes gives 75; 2 of 3 is 66.7 and rounds to 67, 1 of 3 rounds to 33, and no
        // votes at all gives 0.
        assertEquals(75, votes(3, 1).getLikePercent());
        assertEquals(67, votes(2, 1).getLikePercent());
        assertEquals(33, votes(1, 2).getLikePercent());
        assertEquals(0, votes(0, 0).getLikePercent());

        // 100 votes are needed; above 90 %, 75 % and 55 % give tiers 3, 2 and 1
        int[][] likesToTier = {{91, 3}, {90, 2}, {76, 2}, {75, 1}, {56, 1}, {55, 0}};
        // Each pair totals exactly 100 votes, so likes equal the percent: 91 passes 90 for tier 3,
        // while 90 itself stays at tier 2.
        for (int[] c : likesToTier) {
            assertEquals("likes " + c[0], c[1], votes(c[0], 100 - c[0]).getRatingTier());
        }
        // 99 likes and no dislikes is 100 % but one vote short of 100, so there is no tier.
        assertEquals(0, votes(99, 0).getRatingTier());

        assertEquals(Color.rgb(255, 0, 0), votes(0, 10).getRatingColor());
        assertEquals(Color.rgb(255, 150, 0), votes(3, 7).getRatingColor());
        assertEquals(Color.rgb(105, 255, 0), votes(8, 2).getRatingColor());
    }

    @Test
    public void scoreGrowsWithLikesAndDownloadsUpToTheCapAndFallsWithHours() {
        MapInfo map = votes(4, 1);
        map.setDownloads(10);
        // 5 hours 10 minutes ago, which counts as 5 whole hours.
        map.setTime(System.currentTimeMillis() - (5 * 60 + 10) * 60000L);
        // 4 * 4 / (4 + 1 + 1) * 100 * 10 downloads / 5 whole hours
        assertEquals(533, map.calculateScore());
        map.setDownloads(5000);
        // 5000 downloads count as 1000: 4 * 4 / 6 * 100 * 1000 / 5 = 53333.
        assertEquals(53333, map.calculateScore());
        map.setDevStar(true);
        assertEquals(53333 + AppConfig.devStarScoreBonus, map.calculateScore());
        // the stored score is the one the week top orders by
        assertEquals(53333 + AppConfig.devStarScoreBonus, map.toMap().get("score"));

        // a map in its first hour scores as at one hour, not infinitely
        MapInfo fresh = votes(1, 0);
        fresh.setDownloads(1);
        fresh.setTime(System.currentTimeMillis() - 30 * 60000L);
        // 1 * 1 / (1 + 0 + 1) * 100 * 1 download / 1 hour = 50, because 30 minutes, zero whole
        // hours, counts as one.
        assertEquals(50, fresh.calculateScore());
        fresh.setTime(System.currentTimeMillis() - 61 * 60000L);
        assertEquals(50, fresh.calculateScore());
    }
}
