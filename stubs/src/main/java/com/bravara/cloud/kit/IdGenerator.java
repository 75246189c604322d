package com.bravara.cloud.kit;

import java.util.UUID;

/**
 * Stand-in for the maker's own id kit, which can't be had here: each call gives a new unique id.
 */
public class IdGenerator {
    public String nextId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
