/*
 * Stand-in for MPAndroidChart 3.0.x Legend (not served here): when enabled, the chart draws a
 * colour box and the label of each labelled data set (each labelled slice of a pie) below the data.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
