/*
 * Decides whether a username and raw password bytes are authorized.
 */
package com.bravara.iot.common.service;

public interface IAuth {
    boolean authorized(String username, byte[] password);
}
