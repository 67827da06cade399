/*
 * Bus event holding a media link's media id and action.
 */
package com.alvavex.svenbenny.mibkit.events;

public class MediaEvent {
    public String mMediaId;
    public String mAction;
}
