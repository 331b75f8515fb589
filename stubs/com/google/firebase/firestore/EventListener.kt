// Stand-in for Firestore's EventListener: called with a new value or with the error that ended it.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
