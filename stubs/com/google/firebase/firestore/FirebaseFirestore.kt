// Stand-in for Cloud Firestore, which no registry here serves: an in-memory document store of this
// process. Documents are kept by path; snapshot listeners get the document at once and after each set,
// until their registration is removed.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun set(data: Map<String, Any?>): Task<Void> {
        db.documents[path] = HashMap(data)
        val snapshot = snapshot()
        // Listeners run here inside set, not later on the main thread as in Firestore.
        db.listeners[path].orEmpty().toList().forEach { it.onEvent(snapshot, null) }
        // Already complete, unlike Firestore's task, which waits for the server.
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        db.listeners.getOrPut(path) { ArrayList() }.add(listener)
        listener.onEvent(snapshot(), null)
        return ListenerRegistration { db.listeners[path]?.remove(listener) }
    }

    private fun snapshot() = DocumentSnapshot(db.documents[path])
}
