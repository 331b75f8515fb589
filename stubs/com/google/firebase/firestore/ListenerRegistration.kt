// Stand-in for Firestore's ListenerRegistration: what addSnapshotListener gives to stop listening.
package com.google.firebase.firestore

fun interface ListenerRegistration {
    fun remove()
}
