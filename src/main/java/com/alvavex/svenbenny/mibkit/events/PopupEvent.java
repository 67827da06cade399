/*
 * Bus event holding a popup link's name and its optional action.
 */
package com.alvavex.svenbenny.mibkit.events;

public class PopupEvent {
    public String mPopup;
    public String mAction;
}
