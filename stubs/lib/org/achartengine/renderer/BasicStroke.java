// Stand-in for AChartEngine 1.2.0 org.achartengine.renderer.BasicStroke (AChartEngine is not served
// by the registries here): the stroke styles the app uses.
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke();

    private BasicStroke() {
    }
}
