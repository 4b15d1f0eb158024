/*
 * Holds one custom map's listing data and converts it to and from a string-keyed map for storage,
 * with fromMap reversing toMap for most keys. Construction sizes the links array by the current
 * user's status, copies rating thresholds from AppConfig into static fields shared by all
 * instances, and computes an initial score. The rating helpers derive a like percent, and from it
 * a tier and a red-to-green color. The map id is parsed from the third line of the text stored
 * under "map-id".
 */
package com.dorbevo.bsmaps;

import android.graphics.Color;

import com.instacart.library.truetime.TrueTime;

import java.util.HashMap;
import java.util.Map;

public class MapInfo {
    private String meta = "";

    private long reports = 0;

    public long getReports() {
        return reports;
    }

    public void setReports(long reports) {
        this.reports = reports;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public MapInfo() {
        // number of link slots depends on the user's status
        switch((int)UserSession.getStatus()) {
            case 1:
                links = new String[AppConfig.statusSpecial];
                break;
            case 2:
                links = new String[AppConfig.statusPro];
                break;
            case 3:
                links = new String[AppConfig.statusMapper];
                break;
            case 9:
            case 10:
                links = new String[4];
                break;
            // Any other status, including 0, gets one link slot.
            default:
                links = new String[1];
                break;
        }
        // Runs on every construction, so the static thresholds are reset from AppConfig on each
        // new MapInfo.
        loadRatingThresholds();
        // With the default fields this gives 0, since likes and downloads are still 0.
        calculateScore();
    }

    /**
     * Starting values, replaced by loadRatingThresholds whenever a MapInfo is constructed.
     */
    static int okRatingThreshold = 55;
    static int goodRatingThreshold = 75;
    static int greatRatingThreshold = 90;

    private String name = "";
    private String authorUid = "";
    private String shortDescription = "";
    private String main = "";
    private long likes = 0;
    private long dislikes = 0;
    private long time = 0;
    private boolean devStar = false;
    private long downloads = 0;

    public long calculateScore() {
        double likesSquared = likes * likes;
        double votesPlusOne = likes + dislikes + 1;
        // Whole hours, truncated; an age under one hour counts as one hour.
        long ageHours = Math.max(1, (TrueTime.now().getTime() - time) / 1000 / 60 / 60);
        // Downloads count only up to AppConfig.maxScoredDownloads.
        double cappedDownloads = Math.min(AppConfig.maxScoredDownloads, downloads);
        // Example: 10 likes, 0 dislikes, 50 downloads under the cap, 5 hours old: 100 / 11 * 100 *
        // 50 / 5 = 9090.9, truncated to 9090. A time in the future also gives an age of 1.
        double rawScore = likesSquared / votesPlusOne * 100 * cappedDownloads / ageHours;
        // score is kept in the field, so toMap stores the last computed value.
        score = (long) rawScore;

        if (devStar)
            score += AppConfig.devStarScoreBonus;
        return score;
    }

    private boolean militaryMode = false;
    private boolean bunnyhopMode = false;
    private String extraInfo = "";
    /**
     * Copied from AppConfig when the object is built; joinLinks uses this copy, while splitLinks
     * reads AppConfig directly.
     */
    private String separator = AppConfig.separatorToken;

    public void setStatus(long status) {
        this.status = status;
    }

    private long score = 0;

    public Map<String, Object> toMap() {
        // The keys match those fromMap reads, plus reason and block-time, which fromMap does not
        // read back.
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("author-uid", authorUid);
        map.put("short", shortDescription);
        map.put("main", main);
        map.put("likes", likes);
        map.put("dislikes", dislikes);
        map.put("military-mode", militaryMode);

        map.put("bunnyhop-mode", bunnyhopMode);

        map.put("downloads", downloads);
        // map-id holds the whole txtInfo text, not the parsed id.
        map.put("map-id", txtInfo);

        map.put("dev-star", devStar);
        // This second put under "author-uid" replaces the authorUid value stored above with
        // authorId.
        map.put("author-uid", authorId);

        map.put("icon-name", iconName);

        map.put("time", time);

        map.put("status", status);
        map.put("score", score);

        map.put("meta", meta);
        map.put("reports", reports);

        map.put("links", joinLinks());

        map.put("reason", reason);
        map.put("block-time", blockTime);

        return map;
    }

    /**
     * Example: {"a","b","c"} becomes "a" + separator + "b" + separator + "c". A null or empty array
     * gives "".
     */
    private String joinLinks() {
        String result = "";
        if (links != null && links.length > 0) {
            for (int i = 0; i < links.length - 1; i++) {
                // A null element is appended as the text null.
                result = result + links[i] + separator;
            }
            result += links[links.length - 1];
        }
        return result;
    }

    static String[] splitLinks(String s) {
        // String.split treats the token as a regular expression and drops trailing empty strings,
        // so "a" + separator + "b" + separator yields two elements.
        String[] result = s.split(AppConfig.separatorToken);
        return result;
    }

    static MapInfo fromMap(Map<String, Object> map) {
        if (map != null) {
            try {
                // The constructor sizes links by status, but setLinks below replaces that array
                // with the split result, whose length may differ.
                MapInfo mi = new MapInfo();
                mi.setName((String) map.get("name"));
                mi.setAuthorUid((String) map.get("author-uid"));
                mi.setShortDescription((String) map.get("short"));
                mi.setMain((String) map.get("main"));

                // Each long or boolean key must be present with exactly that boxed type; a missing
                // key or an Integer value throws, and the catch turns that into a null result.
                mi.setLikes((long) map.get("likes"));
                mi.setDislikes((long) map.get("dislikes"));
                mi.setMilitaryMode((boolean) map.get("military-mode"));

                mi.setBunnyhopMode((boolean) map.get("bunnyhop-mode"));

                mi.setDownloads((long) map.get("downloads"));
                mi.setMapId((String) map.get("map-id"));
                mi.setDevStar((boolean)map.get("dev-star"));

                mi.setAuthorId((String)map.get("author-uid"));
                mi.setIconName((String)map.get("icon-name"));
                mi.setTime((long)map.get("time"));
                // Runs after likes, dislikes, downloads, time and devStar are set, since the score
                // depends on all five.
                mi.calculateScore();
                mi.setStatus((long)map.get("status"));

                mi.setMeta((String) map.get("meta"));
                mi.setReports((long)map.get("reports"));

                // A missing links value makes split throw, which also yields null.
                mi.setLinks(splitLinks((String) map.get("links")));

                return mi;
            } catch (Exception e) {
                AppLog.log("getting data using Map.fromHashMap() failed");
                AppLog.logException(e);
                return null;
            }
        } else {
            return null;
        }
    }

    public int getLikePercent() {
        // Example: 7 likes and 3 dislikes give round(0.7 * 100) = 70.
        int totalVotes = (int) (likes + dislikes);
        if (totalVotes > 0) {

            return (int) Math.round((double) likes / totalVotes * 100.0);
        } else {
            // Reached when the vote total is not positive; with no votes the result is 0.
            if (likes == 0) {
                return 0;
            } else {
                return 100;
            }
        }
    }

    /**
     * Returns 0 below AppConfig.qualityMinimumVotes total votes. Comparisons are strict, so a percent
     * equal to a threshold falls into the lower tier.
     */
    public int getRatingTier() {
        float likePercent = getLikePercent();
        // Example with thresholds 55, 75 and 90 and enough votes: 80% gives tier 2.
        if ((likes + dislikes) >= AppConfig.qualityMinimumVotes) {
            if (likePercent > greatRatingThreshold) {
                return 3;
            } else if (likePercent > goodRatingThreshold) {
                return 2;
            } else if (likePercent > okRatingThreshold) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getRatingColor() {
        int like_percent = getLikePercent();
        int r, g, b;
        if(like_percent <= 50){
            r = 255;
            // Math.round(5.1f) is 5, so green rises from 0 to 250 across 0 to 50 percent; for
            // example, 30% gives (255, 150, 0).
            g = like_percent * Math.round(5.1f);
        }
        else{
            g = 255;
            // Red falls from 255 at 50 percent to 5 at 100; for example, 70% gives (155, 255, 0).
            r = 255 - Math.round(5.1f) * (like_percent - 50);
        }
        b = 0;
        return Color.rgb(r, g, b);
    }

    public String getDownloadUrl() {
        // %1s leaves a non-empty id unchanged and pads an empty one to a single space, which is
        // what an unparseable txtInfo gives.
        return String.format("https://drive.google.com/uc?id=%1s&confirm=no_antivitus&export=download", extractMapId(txtInfo));
    }

    private String extractMapId(String s) {
        AppLog.log("getMapIdFromTxt() called; s:\n" + s);

        try {
            // Takes the third line and the text between its first and second "="; for example,
            // lines "a", "b", "id=XYZ" give "XYZ". Fewer than three lines, no "=", or null text
            // all land in the catch.
            String id = s.split("\n")[2].split("=")[1];
            AppLog.log("id: " + id);
            return id;
        } catch (Exception e) {
            AppLog.log("error getting map id");
            return "";
        }
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAuthorUid(String authorUid) {
        this.authorUid = authorUid;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public String getMain() {
        return main;
    }

    public void setLikes(long likes) {
        this.likes = likes;
    }

    public long getLikes() {
        return likes;
    }

    public void setDislikes(long dislikes) {
        this.dislikes = dislikes;
    }

    public long getDislikes() {
        return dislikes;
    }

    public void setDownloads(long downloads) {
        this.downloads = downloads;
    }

    public long getDownloads() {
        return downloads;
    }

    public void setMilitaryMode(boolean militaryMode) {
        this.militaryMode = militaryMode;
    }

    public void setBunnyhopMode(boolean bunnyhopMode) { this.bunnyhopMode = bunnyhopMode; }

    public void setTime(long time) { this.time = time; }

    /**
     * Text stored under map-id; setMapId fills it, and the id is parsed from it on demand.
     */
    private String txtInfo;

    public void setMapId(String mapId) {
        this.txtInfo = mapId;
    }

    public boolean isDevStar() {
        return devStar;
    }

    public void setDevStar(boolean devStar) {
        this.devStar = devStar;
    }

    public String getAuthorId() {
        return authorId;
    }

    private String authorId;

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    /**
     * loadIcon appends .png to this name when it builds the storage path.
     */
    private String iconName = "test.png";

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    private long status = 0;

    public String getTxtInfo() {
        AppLog.log("getTxtInfo() called; s:\n " + txtInfo);
        return txtInfo;
    }

    public String getMapId() {
        // Uses the same parsing as extractMapId, so both return the same id for the same text.
        return parseMapIdFromTxt();
    }

    public String parseMapIdFromTxt() {
        String s = txtInfo;
        AppLog.log("getMapIdFromTxt() called; s: " + s);

        try {
            String id = s.split("\n")[2].split("=")[1];
            AppLog.log("id: " + id);
            return id;
        } catch (Exception e) {
            AppLog.log("error getting map id");
            return "";
        }
    }

    private String[] links;

    // Why and until when the map is blocked; stored with the map in "blocked-maps".
    private String reason;
    private long blockTime = 0;

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public String[] getLinks() {
        return links;
    }

    public void setLinks(String[] links) {
        this.links = links;
    }

    public void loadRatingThresholds() {
        try {
            okRatingThreshold = AppConfig.mapQualityBasic;
            goodRatingThreshold = AppConfig.mapQualityProfessional;
            greatRatingThreshold = AppConfig.mapQualityLegendary;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
