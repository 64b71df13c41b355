package anywheresoftware.b4a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for B4A's runtime object of an app: raiseEvent prints the event and keeps it in events.
 */
public class BA {

    /**
     * Each event raised, as its name followed by its parameters.
     */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    /**
     * Always returns null and runs no sub, unlike B4A, which runs the event's sub.
     */
    public Object raiseEvent(Object sender, String event, Object... params) {
        System.out.println("B4A " + event + Arrays.toString(params));
        Object[] raised = new Object[params.length + 1];
        raised[0] = event;
        System.arraycopy(params, 0, raised, 1, params.length);
        events.add(raised);
        return null;
    }
}
