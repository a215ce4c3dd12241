/*
 * Measurement systems; british makes distances display in whole miles instead of kilometres.
 */
package com.cyrero.movetime.wifiwatch.smartband2.model;

public enum UnitSystem {
    metric,
    british,
    NA
}
