/*
 * Bus event holding the trigger id taken from a trigger link.
 */
package com.alvavex.svenbenny.mibkit.events;

public class TriggerEvent {
    public String mTriggerId;
}
