// Stand-in for MPAndroidChart (not served by the registries): only the members the app calls.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
