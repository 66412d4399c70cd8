/*
 * Keeps one fetch session per URL hash in a process-wide singleton map, so callers asking for the
 * same URL share a session. acquireSession creates a session on first use and resets an expired
 * one in place. get, has and remove look up or drop an entry by the same hash without creating
 * anything.
 */
package com.youzan.spiderman.html;

import java.util.concurrent.ConcurrentHashMap;

public class FetchingPool {
    private ConcurrentHashMap<String, FetchSession> mFetchingMap =
            new ConcurrentHashMap<>();

    public static FetchingPool getInstance() {
        return FetchingPoolHolder.sInstance;
    }

    private FetchingPool() {
    }

    /**
     * Synchronized so that two callers cannot both see no entry and each create a session for the
     * same hash.
     */
    public synchronized FetchSession acquireSession(HtmlUrl htmlUrl) {
        FetchSession session = mFetchingMap.get(htmlUrl.getHash());
        if (session == null) {
            session = new FetchSession(htmlUrl);
            mFetchingMap.put(htmlUrl.getHash(), session);
        } else {
            long now = System.currentTimeMillis();
            if (session.isExpired(now)) {
                session.reset(now);
            }
        }
        return session;
    }

    public FetchSession get(HtmlUrl htmlUrl) {
        return mFetchingMap.get(htmlUrl.getHash());
    }

    public boolean has(HtmlUrl htmlUrl) {
        return mFetchingMap.containsKey(htmlUrl.getHash());
    }

    public FetchSession remove(HtmlUrl htmlUrl) {
        return mFetchingMap.remove(htmlUrl.getHash());
    }

    public static class FetchingPoolHolder {
        static FetchingPool sInstance = new FetchingPool();

        private FetchingPoolHolder() {
        }
    }

}
