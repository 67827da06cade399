/*
 * One eagerly created instance, shared by the whole process, holds the per-position URL map.
 * getUrlList returns the live map itself, so a put through it or through addToUrlList is seen by
 * every caller. A repeated key keeps only the newest URL.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;
import java.util.Map;

public class AlvaVexSingletonManager {
    private static final AlvaVexSingletonManager INSTANCE = new AlvaVexSingletonManager();

    // "blockId-position" to the last URL shown there.
    private final Map<String, String> mUrlList = new HashMap<>();
    private int mPosition = -1;

    public static AlvaVexSingletonManager getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getUrlList() {
        return mUrlList;
    }

    public void addToUrlList(String key, String url) {
        mUrlList.put(key, url);
    }

    public int getPosition() {
        return mPosition;
    }
}
