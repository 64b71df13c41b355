/*
 * Checks that the designer script's LS_general moves the view keyed mapfragment1 to the top left
 * corner and sizes it to exactly the width and height passed in, for two screen sizes.
 */
package sysatra.iranstudio.designerscripts;

import static org.junit.Assert.assertEquals;

import android.view.View;

import anywheresoftware.b4a.keywords.LayoutBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class LS_mainTest {

    @Test
    public void mapFragmentFillsTheScreen() {
        for (int[] size : new int[][]{{1080, 1920}, {720, 1280}}) {
            View map = new View(RuntimeEnvironment.getApplication());
            // Starts at 100x200 placed at 10,20, which matches no target, so a pass shows the
            // script moved and sized the view.
            map.layout(10, 20, 110, 220);
            LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views = new LinkedHashMap<>();
            views.put("mapfragment1", new LayoutBuilder.ViewWrapperAndAnchor(map));
            LS_main.LS_general(views, size[0], size[1], 1);
            assertEquals(0, map.getLeft());
            assertEquals(0, map.getTop());
            assertEquals(size[0], map.getWidth());
            assertEquals(size[1], map.getHeight());
        }
    }
}
