// Stand-in for Firestore's DocumentSnapshot: the fields of one document, or null when it is missing.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun get(field: String): Any? = data?.get(field)
}
