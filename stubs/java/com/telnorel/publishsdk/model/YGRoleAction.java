package com.telnorel.publishsdk.model;

/** Stand-in for the publisher framework's role report action (outside code). */
public enum YGRoleAction {
    CREATE, ENTER_GAME, LEVEL_UP
}
