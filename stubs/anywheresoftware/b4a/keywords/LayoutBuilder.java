package anywheresoftware.b4a.keywords;

import android.view.View;

import java.util.LinkedHashMap;

/**
 * Stand-in for the part of B4A's runtime that runs designer scripts: the members they call.
 * A view's bounds are set directly on the wrapped android View.
 */
public class LayoutBuilder {

    private static double scaleRate = 0;

    public static void setScaleRate(double rate) {
        scaleRate = rate;
    }

    /**
     * Scales each view's bounds by 1 + rate * (density - 1): a rate of 0 keeps them, 1 follows
     * the screen density fully.
     */
    public static void scaleAll(LinkedHashMap<String, ViewWrapperAndAnchor> views) {
        for (ViewWrapperAndAnchor view : views.values()) {
            ViewWrapper vw = view.vw;
            double factor = 1 + scaleRate * (vw.view.getResources().getDisplayMetrics().density - 1);
            int width = vw.view.getWidth(), height = vw.view.getHeight();
            vw.setLeft((int) (vw.view.getLeft() * factor));
            vw.setTop((int) (vw.view.getTop() * factor));
            vw.setWidth((int) (width * factor));
            vw.setHeight((int) (height * factor));
        }
    }

    public static class ViewWrapperAndAnchor {
        public final ViewWrapper vw;

        public ViewWrapperAndAnchor(View view) {
            vw = new ViewWrapper(view);
        }
    }

    public static class ViewWrapper {
        public final View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        /**
         * Moves the view, keeping its width.
         */
        public void setLeft(int left) {
            int width = view.getWidth();
            view.setLeft(left);
            view.setRight(left + width);
        }

        public void setWidth(int width) {
            view.setRight(view.getLeft() + width);
        }

        /**
         * Moves the view, keeping its height.
         */
        public void setTop(int top) {
            int height = view.getHeight();
            view.setTop(top);
            view.setBottom(top + height);
        }

        public void setHeight(int height) {
            view.setBottom(view.getTop() + height);
        }
    }
}
