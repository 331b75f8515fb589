// Stand-in for Firestore's FirebaseFirestoreException: the error a listener or write reports.
package com.google.firebase.firestore

/**
 * Holds only a message, without the Code that Firestore's exception carries.
 */
class FirebaseFirestoreException(message: String) : Exception(message)
