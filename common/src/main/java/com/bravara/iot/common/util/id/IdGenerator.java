/*
 * Source of message ids, used by MessageRequest to number published messages.
 */
package com.bravara.iot.common.util.id;

public interface IdGenerator {
    Integer nextId();
}
