/*
 * Captures the arguments of a cargo-creation request so they can be run later by whatever thread
 * or executor receives this Runnable. run() hands them unchanged, in the same order, to the
 * activity's performCreateOnlineCargo. Every field is final and set only here, so each run uses
 * the values given at construction.
 */
package com.welrotix.app;

final class OnlineCargoRunnable implements Runnable {
    private final MainActivity activity;
    private final int vehicleTypeIndex;
    private final String origin;
    private final String destination;
    private final String cargoType;
    private final String weight;
    private final String fare;
    private final String loadingDate;
    private final String description;
    /**
     * Coordinates are primitive doubles and cannot be null, unlike the string fields.
     */
    private final double latitude;
    private final double longitude;

    OnlineCargoRunnable(MainActivity activity, int vehicleTypeIndex, String origin,
                        String destination, String cargoType, String weight,
                        String fare, String loadingDate, String description,
                        double latitude, double longitude) {
        this.activity = activity;
        this.vehicleTypeIndex = vehicleTypeIndex;
        this.origin = origin;
        this.destination = destination;
        this.cargoType = cargoType;
        this.weight = weight;
        this.fare = fare;
        this.loadingDate = loadingDate;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        // Each invocation makes a separate call with the same captured values.
        activity.performCreateOnlineCargo(vehicleTypeIndex, origin, destination, cargoType, weight,
                fare, loadingDate, description, latitude, longitude);
    }
}
