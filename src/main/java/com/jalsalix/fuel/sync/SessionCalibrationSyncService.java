package com.jalsalix.fuel.sync;

/**
 * Hosts the session sync adapter for the calibration authority that
 * SessionSyncAdapter.requestCalibrationSync requests; it shares SessionSyncService's adapter.
 */
public class SessionCalibrationSyncService extends SessionSyncService {
}
