// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components): the app switches
// every chart's legend off, so this stand-in draws none.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
