package com.bravara.iot.common.cache;

import com.bravara.iot.common.model.mqtt.SessionStore;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话缓存
 * A session holds a live channel, so sessions stay in this JVM and are not shared with the
 * cluster.
 */
public class SessionCache {
    private static final SessionCache instance = new SessionCache();
    private final ConcurrentHashMap<String, SessionStore> sessions = new ConcurrentHashMap<>();

    public static SessionCache getInstance() {
        return instance;
    }

    public SessionStore get(String clientId) {
        return sessions.get(clientId);
    }

    public void put(String clientId, SessionStore session) {
        sessions.put(clientId, session);
    }

    public void remove(String clientId) {
        sessions.remove(clientId);
    }
}
