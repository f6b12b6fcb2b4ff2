// A small working in-memory replacement for the Firestore client and its server, which are not
// served here. It keeps only what MainActivity calls, plus the writes the shop's web app makes
// (document(id).set(map) and delete()). Each listener gets a first snapshot of what matches its
// query now, then one per write that changes its result, always on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    private val collections = mutableMapOf<String, TreeMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<Listener>()
    private val mainThread = Handler(Looper.getMainLooper())

    /** One registered query with the result its listener last saw, by document id. */
    private class Listener(
        val query: Query,
        val eventListener: EventListener<QuerySnapshot>,
        val seen: TreeMap<String, Map<String, Any?>>
    )

    fun collection(path: String) = CollectionReference(this, path)

    @Synchronized
    internal fun listen(query: Query, eventListener: EventListener<QuerySnapshot>): ListenerRegistration {
        val seen = TreeMap<String, Map<String, Any?>>()
        collections[query.path]?.forEach { (id, data) ->
            if (query.matches(data)) seen[id] = data
        }
        val listener = Listener(query, eventListener, seen)
        listeners += listener
        deliver(listener, seen.map { (id, data) -> DocumentChange(DocumentChange.Type.ADDED, QueryDocumentSnapshot(id, data)) })
        return ListenerRegistration { synchronized(this) { listeners -= listener } }
    }

    /** Stores data under the id, or deletes the document when data is null. */
    @Synchronized
    internal fun write(path: String, id: String, data: Map<String, Any?>?) {
        val documents = collections.getOrPut(path) { TreeMap() }
        if (data == null) documents.remove(id) else documents[id] = data

        listeners.filter { it.query.path == path }.forEach { listener ->
            val before = listener.seen[id]
            val after = data?.takeIf { listener.query.matches(it) }
            val type = when {
                before == null && after != null -> DocumentChange.Type.ADDED
                before != null && after == null -> DocumentChange.Type.REMOVED
                before != null && before != after -> DocumentChange.Type.MODIFIED
                else -> return@forEach
            }
            if (after == null) listener.seen.remove(id) else listener.seen[id] = after
            deliver(listener, listOf(DocumentChange(type, QueryDocumentSnapshot(id, after ?: before!!))))
        }
    }

    private fun deliver(listener: Listener, changes: List<DocumentChange>) {
        val snapshot = QuerySnapshot(
            listener.seen.map { (id, data) -> QueryDocumentSnapshot(id, data) },
            changes
        )
        // A listener removed before the main thread gets to it hears nothing more.
        mainThread.post {
            if (synchronized(this) { listener in listeners }) listener.eventListener.onEvent(snapshot, null)
        }
    }

    /**
     * Cuts off every listener, as Firestore's terminate() does; the next getInstance() makes a new
     * client. This replacement keeps its documents with the client, so they go too.
     */
    fun terminate() = synchronized(Companion) {
        synchronized(this) { listeners.clear() }
        if (current === this) current = null
    }

    companion object {
        private var current: FirebaseFirestore? = null

        @JvmStatic
        fun getInstance() = synchronized(this) {
            current ?: FirebaseFirestore().also { current = it }
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>
) {
    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, path, filters + (field to value))

    internal fun matches(data: Map<String, Any?>) =
        filters.all { (field, value) -> data[field] == value }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        firestore.listen(this, listener)
}

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    path: String
) : Query(firestore, path, emptyList()) {

    fun document(id: String) = DocumentReference(firestore, path, id)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    val id: String
) {
    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>) = firestore.write(path, id, data.toMap())

    fun delete() = firestore.write(path, id, null)
}

/** Returned by addSnapshotListener: remove() stops the listener. */
fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)

class QuerySnapshot internal constructor(
    val documents: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) {
    fun size() = documents.size
}

class DocumentChange internal constructor(
    val type: Type,
    val document: QueryDocumentSnapshot
) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QueryDocumentSnapshot internal constructor(
    val id: String,
    private val data: Map<String, Any?>
) {
    /**
     * A value of another type gives null here; Firestore's getString and getDouble throw for it.
     */
    fun getString(field: String) = data[field] as? String

    /** Any number reads as a Double; a missing or non-numeric field gives null. */
    fun getDouble(field: String) = (data[field] as? Number)?.toDouble()
}
