/*
 * Process-wide static configuration and shared state: preference keys, page sizes, quality and
 * image thresholds, status codes, and hand-off fields such as selectedMap and openedMap. One
 * screen sets a hand-off field before starting another, which reads it. Every field is static and
 * writable, so a value changed anywhere is seen everywhere for the rest of the process.
 */
package com.dorbevo.bsmaps;

public class AppConfig {
    static StateHolder sortState;

    static MapInfo selectedMap;
    static com.google.firebase.firestore.DocumentSnapshot selectedMapDoc;
    static MapInfo openedMap;
    static com.google.firebase.firestore.DocumentSnapshot openedMapDoc;
    static UserProfile currentProfile;
    static com.google.firebase.firestore.DocumentSnapshot profileDoc;

    static boolean adsEnabled = true;

    static String megaIdKey = "com.dorbevo.bsmaps.megaid";
    static String themeKey = "com.dorbevo.bsmaps.theme";
    static String privacyKey = "com.dorbevo.bsmaps.privacy";
    static boolean premium = false;
    static int themeMode = 0;
    static boolean storagePermissionGranted = false;

    static int mapsLoaded = 0;

    //page sizes
    static int pageSizeRefresh = 5;
    /**
     * ProfileFragment uses pageSizeLoad for the first page of a list and pageSizeRefresh for each
     * later page.
     */
    static int pageSizeLoad = 10;

    static int reviewPageSize = 5;
    static int firstReviewPageSize = 5;

    static int maxInfoLength = 512;
    static long unsetStatus = -1;
    static int sortOrder = 0;

    /**
     * %1s is a minimum width of 1, not an argument index, so the three values fill in order; only
     * an empty value gets padded, to one space.
     */
    static String shareTemplate = "mode=%1s\nhash=%2s\nid=%3s";

    static int iconWidth = 128;
    static int iconHeight = 72;

    static long maxScoredDownloads = 1000;
    static long devStarScoreBonus = 1000;

    static String mapFileExtension = "bscm";
    static long publishedMapStatus = 2;

    /**
     * Gives mode, hash and id, the same keys in the same order as shareTemplate.
     */
    static String[] shareParts = "mode/hash/id".split("/");

    static int qualityMinimumVotes = 100;
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    static long verifyResendDelay = 2 * 60 * 1000;

    static int mapQualityBasic = 55;
    static int mapQualityProfessional = 75;
    static int mapQualityLegendary = 90;
    static long cooldownMillis = 60000;

    static int thumbSizeSmall = 256;
    static int thumbSizeMedium = 384;
    static int thumbSizeLarge = 512;
    static int imageMaxSide = 1024;

    static int levelBasic = 1;
    static int levelProfessional = 2;
    static int levelLegendary = 4;

    /**
     * Also caps UserSession's list of recent publication times.
     */
    static int weekDays = 7;

    static int statusNormal = 1;
    static int statusMapper = 2;
    static int statusPro = 3;
    static int statusSpecial = 4;

    static int weekTopLimit = 20;

    /**
     * Joins the publication times in UserSession's last-publications string.
     */
    static String separatorToken = "#urp_bsmm#";

    static boolean busy = false;

    static boolean refreshing = false;

    /**
     * 0 gives light; any other value gives dark.
     */
    static String getThemeName() {
        return themeMode == 0 ? "light" : "dark";
    }

    /**
     * -2 and -1 map to "blocked". Statuses 0 to 3, 9 and 10 index rankNames: 2 gives "pro", 9
     * gives "admin" and 10 gives "god".
     * Any other status gives "wtf".
     */
    static String getRankName(long status) {
        String statusString;
        String[] rankNames = "default/plus/pro/special/wtf/wtf/wtf/moderator/editor/admin/god".split("/");

        if (status == -2 || status == -1) {
            statusString = "blocked";
        } else if (status > 10 || status < -2 || (status < 9 && status > 3)) {
            AppLog.log("============HACKED============");
            statusString = "wtf";
        } else {
            // Only 0 to 3, 9 and 10 reach here, all inside the 11 names, so the cast and the index
            // stay in range.
            statusString = rankNames[(int)status];
        }

        return statusString;
    }
}
