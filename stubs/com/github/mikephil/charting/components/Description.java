// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components): the app sets
// every chart's description to null, so this stand-in has no text and draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
