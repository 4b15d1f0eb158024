/*
 * Models a user comment with author uid, text, timestamp and a three-state vote, convertible to
 * and from a map keyed uid, message, rate and time. The upvoted and downvoted flags change only
 * together, through setUpvoted, setDownvoted and clearRating, so at most one is set. getRate turns
 * them into 1, -1 or 0.
 */
package com.dorbevo.bsmaps;

import java.util.HashMap;
import java.util.Map;

public class Comment {

    private String authorUid = "";
    private String message = "";
    private boolean upvoted = false;
    private boolean downvoted = false;
    private long timestamp = 0;

    public Comment() {

    }

    /**
     * Only the sign of rate matters: 5 sets upvoted, so getRate later returns 1.
     */
    public Comment(String authorUid, String message, int rate) {
        this.authorUid = authorUid;
        this.message = message;
        if (rate < 0) {
            setDownvoted();
        }
        if (rate == 0) {
            clearRating();
        }
        if (rate > 0) {
            setUpvoted();
        }
    }

    /**
     * Returns null instead of throwing for a null map, a missing rate or time (unboxing null
     * throws) or a value of another type. The numbers must be Long, as Firestore returns whole
     * numbers.
     */
    static Comment fromMap(Map map) {
        Comment comment = null;
        try {
            String authorUid = (String) map.get("uid");
            String message = (String) map.get("message");
            long rate = (Long) map.get("rate");
            long time = (Long) map.get("time");

            // Built with 0, and the vote is then set from the long rate, which the int constructor
            // does not take.
            comment = new Comment(authorUid, message, 0);
            comment.setTimestamp(time);
            if (rate < 0) {
                comment.setDownvoted();
            }
            if (rate == 0) {
                comment.clearRating();
            }
            if (rate > 0) {
                comment.setUpvoted();
            }
        } catch (Exception e) {
            comment = null;
        }
        return comment;
    }

    public String getAuthorUid() {
        return authorUid;
    }

    public void setAuthorUid(String authorUid) {
        this.authorUid = authorUid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("rate", getRate());
        map.put("message", message);
        map.put("uid", authorUid);
        map.put("time", timestamp);

        return map;
    }

    public void setUpvoted() {
        upvoted = true;
        downvoted = false;
    }

    public void setDownvoted() {
        upvoted = false;
        downvoted = true;
    }

    public void clearRating() {
        upvoted = false;
        downvoted = false;
    }

    public int getRate() {
        return upvoted && !downvoted ? 1 : !upvoted && downvoted ? -1 : 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
