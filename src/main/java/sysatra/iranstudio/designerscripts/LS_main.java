/*
 * Scales every view at a fixed rate, then stretches mapfragment1 to fill the layout, converting
 * percentage edges into pixel positions from the given width and height.
 */
package sysatra.iranstudio.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

public class LS_main{

public static void LS_general(java.util.LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
views.get("mapfragment1").vw.setLeft(((int)(0 + width * (0.0 / 100.0))));
// Width is the right edge minus the left edge, so a 480-pixel layout gives 480 minus 0, which is
// 480.
views.get("mapfragment1").vw.setWidth(((int)(0 + width * (100.0 / 100.0) - (0 + width * (0.0 / 100.0)))));
views.get("mapfragment1").vw.setTop(((int)(0 + height * (0.0 / 100.0))));
views.get("mapfragment1").vw.setHeight(((int)(0 + height * (100.0 / 100.0) - (0 + height * (0.0 / 100.0)))));

}
}
