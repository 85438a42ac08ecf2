package com.telnorel.publishsdk.model;

/** Stand-in for the publisher framework's anti-addiction answer (outside code). */
public enum YGAntiAddictionStatus {
    ADULT, MINOR, UNKNOWN
}
