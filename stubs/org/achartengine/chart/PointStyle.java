// Stand-in for AChartEngine's PointStyle: the style the app uses. Not the library's code.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
