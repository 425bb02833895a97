package com.garlevia.filewrangler.util;

/**
 * Responsible for calculating the average speed of transfer in MB/s. The start
 * method needs to be called in order to reset the tracking variables. Bytes
 * transfered and time variables are kept in order to calculate the correct
 * current speed.
 * 
 */
public class CurrentSpeedTimer {

	/**
	 * One second in nanoseconds, the length of each averaging window.
	 */
	private static int CALCULATION_TRIGGER = 1000000000;

	/**
	 * 1e9 / 1048576 ≈ 953.674, which turns bytes per nanosecond into MiB per second. Example:
	 * 1048576 bytes in 1e9 ns gives 0.001048576 × 953.67 ≈ 1.0.
	 */
	private static double BPNS_TO_MBPS = 953.67432; // (1000000000 / (1024 *
													// 1024));

	private long startTime = 0;
	private long bytesTransferred = 0;
	private Float currentSpeed = null;

	/**
	 * Gets the last calculated average speed of transfer.
	 * 
	 * @return The latest calculated average speed of transfer in MB/s.
	 */
	public float getCurrentSpeed() {

		updateCurrentSpeed();
		// Never null here, because updateCurrentSpeed fills it when it is null.
		return currentSpeed;
	}

	/**
	 * The last number of bytes transfered to be factored into the calculations
	 * of the current speed.
	 * 
	 * @param bytes
	 *            The number of bytes transfered since the last calculation.
	 */
	public void bytesProcessed(long bytes) {
		bytesTransferred += bytes;
		updateCurrentSpeed();
	}

	private void setCurrentSpeed(long time, long bytes) {

		// Calculate the number of bytes per nanosecond
		double bytesPerNanoSecond = (double) bytes / (double) time;
		currentSpeed = (float) (BPNS_TO_MBPS * bytesPerNanoSecond);
	}

	/*
	 * Updates the average speed if enough time has passed since the last
	 * calculation, or if no speed has been calculated yet.
	 */
	private void updateCurrentSpeed() {

		Long time = System.nanoTime() - startTime;
		// After a full window the speed is fixed and the counters restart. Until the next window
		// ends, the last value is reported.
		if (time > CALCULATION_TRIGGER) {

			setCurrentSpeed(time, bytesTransferred);
			reset();

		} else if (currentSpeed == null) {
			// The first reading comes from a partial window so that a value exists at once.
			// Without start(), startTime is 0 and this window spans the whole nanoTime value.
			setCurrentSpeed(time, bytesTransferred);
		}
	}

	/*
	 * Resets the tracking variables.
	 */
	private void reset() {
		startTime = System.nanoTime();
		bytesTransferred = 0;
	}

	/**
	 * Responsible for starting of calculating the speed of transfer. Resets
	 * previous states as well.
	 */
	public void start() {
		reset();
		currentSpeed = null;
	}
}
