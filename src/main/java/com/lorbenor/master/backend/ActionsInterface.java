package com.lorbenor.master.backend;

import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.Element;

/**
 * Receives every navigation request. element is the drawer item that asked for it, or null when
 * the request comes from a button or the code.
 */
public interface ActionsInterface {
    void onActionRequested(Element element, Action action);
}
