// Stand-in for Cloud Firestore, which no registry serves: a working replacement that keeps the
// documents in memory, in this process, with the members the app calls. Results come as real
// play-services-tasks Tasks, whose listeners run on the main thread as Firestore's do.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    /** collection → document id → fields */
    val documents = mutableMapOf<String, MutableMap<String, Map<String, Any>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, val id: String) {

    fun document(documentPath: String) = DocumentReference(firestore, id, documentPath)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(synchronized(firestore) {
        firestore.documents[id].orEmpty().map { (docId, fields) -> QueryDocumentSnapshot(docId, fields) }
    }))
}

class DocumentReference(private val firestore: FirebaseFirestore, private val collection: String, val id: String) {

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(id, synchronized(firestore) { firestore.documents[collection]?.get(id) }))

    /** Replaces the document with the fields of [data], a map as the app passes it. */
    fun set(data: Any): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        val fields = HashMap(data as Map<String, Any>)
        synchronized(firestore) { firestore.documents.getOrPut(collection) { mutableMapOf() }[id] = fields }
        return Tasks.forResult(null)
    }
}

open class DocumentSnapshot(val id: String, open val data: Map<String, Any>?)

class QueryDocumentSnapshot(id: String, override val data: Map<String, Any>) : DocumentSnapshot(id, data)

class QuerySnapshot(private val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    override fun iterator() = documents.iterator()
}
