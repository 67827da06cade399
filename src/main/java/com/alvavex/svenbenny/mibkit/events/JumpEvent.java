/*
 * Bus event holding a jump link's path, with its leading slash.
 */
package com.alvavex.svenbenny.mibkit.events;

public class JumpEvent {
    public String mPath;
}
