// Stand-in for Firebase Authentication, which needs Google Play services and a Firebase project.
// No social sign-in happens in this app, so no user is ever signed in here.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        /**
         * Here no FirebaseApp setup is needed, unlike Firebase's getInstance, which throws without
         * one.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser
