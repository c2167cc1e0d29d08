package com.jallatix.manager.job;

/**
 * Marks an M0 (request) error report; the report itself is the URL that BaseAdView sends.
 */
public final class M0Tracker {
}
