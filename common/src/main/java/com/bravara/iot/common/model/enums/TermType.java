/*
 * Terminal types, each with an int code returned by getValue.
 */
package com.bravara.iot.common.model.enums;

/**
 * 终端类型
 */
public enum TermType {
    IOS(1); // iOS

    private int value;

    TermType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
