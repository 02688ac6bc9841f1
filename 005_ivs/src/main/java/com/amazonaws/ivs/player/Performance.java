package com.amazonaws.ivs.player;

import java.util.HashMap;

/**
 *  Helpers for timing measurements.
 */
class Performance {
    /**
     * Measures and stores performance trackables.
     */
    static class Monitor {

        /**
         * Keeps track of all created tracked entries.
         */
        private final HashMap<String, Trackable> trackables = new HashMap<>();

        Monitor() {}

        /**
         * Returns a snapshot of the performance time
         * entries, i.e. the mean time and the number of samples,
         * identified by measurementDescription.
         *
         * Returns an empty result set if
         * measurementDescription does not exist.
         *
         * @param measurementDescription measurement description of identifying the tracking entry
         * @return snapshot of all measurements, as seen by the tracking entry
         */
        Snapshot getSnapshot( String measurementDescription ) {
            Trackable entry = trackables.get( measurementDescription );
            if ( entry != null ) {
                return entry.getSnapshot();
            }

            // This empty result is not stored, so samples() and time() both return 0.
            return new Snapshot();
        }

        /**
         * Times how long it takes to execute a
         * User-Defined code block.
         *
         * @param measurementDescription description of the time code block will be measured under
         * @return handle to the (autocloseable) trackable object
         */
        Trackable time( String measurementDescription ) {
            // Entries are created on first use and then reused, so every call with the same
            // description feeds one running mean.
            Trackable trackable = trackables.get( measurementDescription );
            if ( trackable == null ) {
                trackable = new Trackable();
                trackables.put( measurementDescription, trackable );
            }

            // The start time lives on the shared Trackable, so overlapping timings of the same
            // description overwrite each other's start.
            trackable.setStartTime();
            return trackable;
        }

        /**
         * Resets the running statistics
         * stored with measurementDescription.
         *
         * @param measurementDescription measurement description of identifying the tracking entry
         */
        void reset( String measurementDescription ) {
            Trackable trackable = trackables.get( measurementDescription );
            if ( trackable != null ) {
                // The entry is kept and only its statistics are cleared. Unknown descriptions are
                // ignored.
                trackable.reset();
            }
        }
    }

    /**
     * Trackable object that measures
     * execution time until it is closed.
     *
     * Typically used in a try-with-resource statement, to monitor
     * a block of code.
     */
    static class Trackable implements AutoCloseable {
        Trackable() {}

        /**
         * Returns a snapshot of all performance
         * measurements so far.
         *
         * @return snapshot of all performance measurements
         */
        Snapshot getSnapshot() {
            // This returns the live snapshot, not a copy, so later measurements change what the
            // caller holds.
            return this.snapshot;
        }

        /**
         * The running snapshot of all performance
         * measurements so far.
         */
        private final Snapshot snapshot = new Snapshot();

        /**
         * The start time to measure elapsed
         * execution time.
         */
        private long startTime;

        // Callable by Performance.Monitor only
        private void setStartTime() {
            this.startTime = System.nanoTime();
        }

        // Updates the running mean with a new measurement
        private void update(long executionTime) {
            snapshot.numMeasurements++;
            // This is an incremental mean, computed in float. For example, a mean of 10 after one
            // sample plus a new value of 20 gives 10 + (20 - 10) / 2 = 15.
            snapshot.meanMeasurement += (executionTime - snapshot.meanMeasurement) / snapshot.numMeasurements;
        }

        // Callable by Performance.Monitor only
        private void reset() {
            snapshot.reset();
        }

        @Override
        public void close() {
            long executionTime = System.nanoTime() - startTime;
            update( executionTime );
        }
    }

    /**
     * Keeps track of the latest and running performance statistics.
     */
    static class Snapshot {

        /**
         * Number of samples set.
         */
        private int numMeasurements = 0;

        /**
         * Mean execution time of all measurements,
         * in nanoseconds.
         */
        private float meanMeasurement = 0.0f;

        /**
         * @return mean time so far, in milliseconds
         */
        float time() {
            // Converts nanoseconds to milliseconds; for example, 2,500,000 ns gives 2.5 ms.
            return meanMeasurement / (1000.0f * 1000.0f);
        }

        /**
         * @return number of time samples
         */
        int samples() {
            return numMeasurements;
        }

        /**
         * Resets the entry.
         */
        private void reset() {
            numMeasurements = 0;
            meanMeasurement = 0.0f;
        }
    }
}
