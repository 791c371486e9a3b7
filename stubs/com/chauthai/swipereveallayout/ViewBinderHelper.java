// Stand-in for the swipe-reveal-layout library (com.chauthai.swipereveallayout, not served by Maven
// Central): a small working replacement. Keeps each item's open or closed state under its id, so a
// recycled row shows the state of the item it is bound to.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    private final Map<String, Integer> mapStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> mapLayouts = new HashMap<>();

    /**
     * Ties the layout to the id: the id's saved state is applied at once and every later change is
     * saved under it.
     */
    public void bind(SwipeRevealLayout swipeLayout, final String id) {
        mapLayouts.values().remove(swipeLayout);
        mapLayouts.put(id, swipeLayout);

        swipeLayout.setDragStateChangeListener(new SwipeRevealLayout.DragStateChangeListener() {
            @Override
            public void onDragStateChanged(int state) {
                mapStates.put(id, state);
            }
        });

        Integer state = mapStates.get(id);
        if (state != null && state == SwipeRevealLayout.STATE_OPEN)
            swipeLayout.open();
        else
            swipeLayout.close();
    }

    /**
     * Lets the layouts bound to these ids be dragged.
     */
    public void unlockSwipe(String... ids) {
        for (String id : ids) {
            SwipeRevealLayout layout = mapLayouts.get(id);
            if (layout != null)
                layout.setLockDrag(false);
        }
    }
}
