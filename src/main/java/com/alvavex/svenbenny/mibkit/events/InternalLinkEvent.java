/*
 * Bus event holding the destination an internal link points to.
 */
package com.alvavex.svenbenny.mibkit.events;

public class InternalLinkEvent {
    public String mDestination;
}
