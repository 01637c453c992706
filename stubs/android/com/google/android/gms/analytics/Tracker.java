package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker, which no registry here serves: the app only declares a
 * field of this type.
 */
public class Tracker {
}
