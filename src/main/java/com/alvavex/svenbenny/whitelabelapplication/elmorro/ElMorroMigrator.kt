/*
 * Holds only a log tag constant in its companion object.
 */
package com.alvavex.svenbenny.whitelabelapplication.elmorro

class ElMorroMigrator {
    companion object {
        const val LOG_TAG = "ElMorroMigrator"
    }
}
