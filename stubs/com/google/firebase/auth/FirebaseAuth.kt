// Stand-in for Firebase Authentication, a sign-in service no registry here serves: anonymous
// sign-in succeeds at once in this process, with no server.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * FirebaseUser has no members here, unlike Firebase's user, which carries a uid.
 */
class FirebaseUser

class AuthResult

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        currentUser = FirebaseUser()
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
