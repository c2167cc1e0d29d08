package com.jallatix.manager.job;

/**
 * Marks an M1 (impression) error report; the report itself is the URL that BaseAdView sends.
 */
public final class M1Tracker {
}
