/*
 * Static, process-wide state for the signed-in user, read by screens such as ProfileFragment. It
 * holds the loggedIn flag, the Firebase user, the uid and email from loadUser, and the profile
 * fields from fromMap. It also keeps the user's recent publication times, newest first and at most
 * weekDays (7) when grown only by addPublication, stored in the "last-publications" entry as one
 * separator-joined string. countThisWeekPublications relies on TrueTime having been initialized,
 * as TimeSyncTask does.
 */
package com.dorbevo.bsmaps;

import java.util.HashMap;
import java.util.Map;

public class UserSession {
    private static com.google.firebase.auth.FirebaseUser currentUser;
    private static boolean loggedIn;

    private static String uid;
    private static String nickname;
    private static long status;
    private static String email;
    private static boolean mapper;

    private static String info = "";
    private static String[] emptyStrings = new String[0];

    private static String publicationSeparator = AppConfig.separatorToken;
    /**
     * Newest first: index 0 is the latest publication time.
     */
    private static long[] publications = new long[0];

    static Map<String, Object> toMap() {
        Map<String, Object> userMap = new HashMap<>();

        userMap.put("uid", uid);
        userMap.put("nickname", nickname);
        userMap.put("status", status);
        userMap.put("mapper", mapper);
        userMap.put("last-publications", publicationsToString());
        userMap.put("info", info);

        return userMap;
    }

    /**
     * Clears uid, nickname, status, publications and info; loggedIn, email, mapper and the
     * Firebase user keep their values.
     */
    public static void reset() {
        uid = "";
        nickname = "";
        status = 0L;
        publications = new long[0];
        info = "";
    }

    public static void addPublication(long time) {
        AppLog.log("addPublication() called; time: " + time + "; length: " + publications.length);
        // Only a list of exactly weekDays entries shifts, dropping the oldest; any other length
        // grows by one. For example, [5, 3] plus 9 gives [9, 5, 3].
        if (publications.length == AppConfig.weekDays) {
            for (int i = publications.length - 1; i >= 1; i--) {
                publications[i] = publications[i-1];
            }
            publications[0] = time;
        } else {
            long[] rawArray = new long[publications.length + 1];
            rawArray[0] = time;
            for (int i = 1; i < rawArray.length; i++) {
                rawArray[i] = publications[i-1];
            }
            publications = rawArray;
        }
    }

    static int countThisWeekPublications() {
        int count = 0;
        long currentTime = com.instacart.library.truetime.TrueTime.now().getTime();
        // weeks start on Monday 00:00 UTC; the epoch began on a Thursday, three days later
        long lowerTime = currentTime - (currentTime + 259200000L) % 604800000L;
        // 604800000 ms is 7 days and 259200000 ms is 3 days. At time 0, (0 + 259200000) %
        // 604800000 = 259200000, so lowerTime is -259200000, the Monday three days earlier.
        long upperTime = 604800000L + lowerTime;
        for (int i = 0; i < publications.length; i++) {
            long currentPublication = publications[i];
            // Both ends are inclusive, so a time exactly at the next Monday 00:00 also counts.
            if (lowerTime <= currentPublication && currentPublication <= upperTime) {
                count++;
            }
        }

        AppLog.log("getThisWeekPublicationsCount called; count: " + count);

        return count;
    }

    /**
     * Fields are set in order, so a failing entry leaves the earlier ones updated and the later
     * ones unchanged. A missing status, for example, updates uid and nickname but keeps the old
     * mapper, info and publications. A null last-publications throws in parsePublications and
     * keeps the old list.
     */
    static void fromMap(Map<String, Object> userMap) {
        try {
            uid = (String) userMap.get("uid");
            nickname = (String) userMap.get("nickname");
            status = (long) userMap.get("status");
            mapper = (boolean) userMap.get("mapper");
            info = (String) userMap.get("info");

            publications = parsePublications((String) userMap.get("last-publications"));
        } catch (Exception e) {
            AppLog.log(e);
        }
    }

    /**
     * Sets only uid, email and the Firebase user; nickname and the other profile fields come from
     * fromMap.
     */
    static void loadUser(com.google.firebase.auth.FirebaseUser firebaseUser) {
        uid = firebaseUser.getUid();
        email = firebaseUser.getEmail();
        currentUser = firebaseUser;
    }

    /**
     * Inverse of publicationsToString: "5#urp_bsmm#3" gives [5, 3]. An empty string gives [];
     * a null string throws.
     */
    private static long[] parsePublications(String str) {
        long[] result = null;
        // split would return one empty part, read as a publication at time 0
        if (str.isEmpty()) {
            return new long[0];
        }

        // A part that is not a number throws NumberFormatException to the caller, which fromMap
        // catches.
        String[] rawArray = str.split(publicationSeparator);
        if (rawArray != null) {
            result = new long[rawArray.length];
            for (int i = 0; i < rawArray.length; i++) {
                // Empty parts stay 0: "#urp_bsmm#5" gives [0, 5]. split drops trailing empty
                // parts, so "5#urp_bsmm#" gives [5].
                if (!rawArray[i].equals("")) {
                    result[i] = Long.parseLong(rawArray[i]);
                }
            }
        } else {
            result = new long[0];
        }

        return result;
    }

    /**
     * Joins with the separator and adds none at the end: [9, 5, 3] gives
     * "9#urp_bsmm#5#urp_bsmm#3", and an empty or null list gives "".
     */
    public static String publicationsToString() {
        String result = "";
        if (publications != null && publications.length > 0) {
            for (int i = 0; i < publications.length-1; i++) {
                result += publications[i] + publicationSeparator;
            }
            result += publications[publications.length-1];
        }
        return result;
    }

    public static void setUser(com.google.firebase.auth.FirebaseUser user) {
        currentUser = user;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        UserSession.loggedIn = loggedIn;
    }

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        UserSession.uid = uid;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        UserSession.nickname = nickname;
    }

    public static long getStatus() {
        return status;
    }

    public static void setStatus(long status) {
        UserSession.status = status;
    }

    public static String getEmail() {
        return email;
    }

}
