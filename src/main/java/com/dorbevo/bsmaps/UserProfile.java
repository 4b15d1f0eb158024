/*
 * Holds one user's public profile and converts it to and from the map in Firestore "users"
 * documents, keyed uid, nickname, status, mapper and info. ProfileFragment shows the nickname and
 * info that fromMap returns.
 */
package com.dorbevo.bsmaps;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {

    private String uid = "";
    private String nickname = "";
    private long status = 0;
    private boolean mapper = false;
    private String separator = AppConfig.separatorToken;
    private String info = "";

    private String[] tags;

    public UserProfile() {
        status = 0;
        tags = new String[2];
    }

    public Map<String, Object> toMap() {
        Map<String, Object> userMap = new HashMap<>();

        userMap.put("uid", uid);
        userMap.put("nickname", nickname);
        userMap.put("status", status);
        userMap.put("mapper", mapper);
        userMap.put("info", info);

        return userMap;
    }

    /**
     * Returns null instead of throwing for a null map, a missing status or mapper entry, or a
     * value of another type; status must be a Long, as Firestore returns whole numbers. A missing
     * uid, nickname or info just becomes null.
     */
    public static UserProfile fromMap(Map<String, Object> userMap) {
        UserProfile profile = null;
        try {
            profile = new UserProfile();
            profile.setUid((String) userMap.get("uid"));
            profile.setNickname((String) userMap.get("nickname"));
            profile.setStatus((long) userMap.get("status"));
            profile.setMapper((boolean) userMap.get("mapper"));
            profile.setInfo((String) userMap.get("info"));
        } catch (Exception e) {
            profile = null;
            AppLog.log(e);
        }
        return profile;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public void setMapper(boolean mapper) {
        this.mapper = mapper;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
