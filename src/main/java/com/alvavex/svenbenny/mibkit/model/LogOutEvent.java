/*
 * Bus event that makes the launcher log out; enable is true.
 */
package com.alvavex.svenbenny.mibkit.model;

public class LogOutEvent {
    public boolean enable;
}
