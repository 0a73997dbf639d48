// Stand-in for AChartEngine's BasicStroke: the stroke the app uses. Not the library's code.
package org.achartengine.renderer;

public class BasicStroke {

    public static final BasicStroke SOLID = new BasicStroke();

    private BasicStroke() {
    }
}
