/*
 * Stand-in for AdMob's InitializationStatus (AdMob is not served here).
 */
package com.google.android.gms.ads.initialization;

/**
 * AdMob's status offers getAdapterStatusMap; this class has no members.
 */
public class InitializationStatus {
}
