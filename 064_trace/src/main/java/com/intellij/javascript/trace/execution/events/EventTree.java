package com.intellij.javascript.trace.execution.events;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The trace's event tree: one top-level document per traced page or script, in the order they were
 * first traced, each holding the events recorded for it. A document expires when the page or
 * script that fed it is gone (reloaded or closed); its events stay until it is removed.
 */
public class EventTree {
    private final Map<String, Document> myDocuments = new LinkedHashMap<String, Document>();
    private String mySelectedDocument;

    /** Adds an event to the named document, making the document if this is its first event. */
    public synchronized void addEvent(@NotNull String documentName, @NotNull String event) {
        Document document = myDocuments.get(documentName);
        if (document == null) {
            document = new Document();
            myDocuments.put(documentName, document);
        }
        document.events.add(event);
    }

    /** Marks the named document as expired; an unknown name is ignored. */
    public synchronized void expireDocument(@NotNull String documentName) {
        Document document = myDocuments.get(documentName);
        if (document != null) {
            document.expired = true;
        }
    }

    /** Selects the named document; null selects none. */
    public synchronized void selectDocument(@Nullable String documentName) {
        mySelectedDocument = documentName;
    }

    public synchronized boolean hasDocuments() {
        return !myDocuments.isEmpty();
    }

    public synchronized boolean hasExpiredDocuments() {
        for (Document document : myDocuments.values()) {
            if (document.expired) {
                return true;
            }
        }
        return false;
    }

    /** The names of the documents, in the order they were first traced. */
    @NotNull
    public synchronized List<String> getDocumentNames() {
        return new ArrayList<String>(myDocuments.keySet());
    }

    /**
     * Removes documents with their events: only the expired ones when onlyExpired is set, all of them
     * otherwise. When keepSelected is set, the selected document stays; otherwise the selection is
     * cleared once its document is removed.
     */
    public synchronized void clear(boolean onlyExpired, boolean keepSelected) {
        Iterator<Map.Entry<String, Document>> it = myDocuments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Document> entry = it.next();
            if (onlyExpired && !entry.getValue().expired) {
                continue;
            }
            if (keepSelected && entry.getKey().equals(mySelectedDocument)) {
                continue;
            }
            it.remove();
        }
        if (mySelectedDocument != null && !myDocuments.containsKey(mySelectedDocument)) {
            mySelectedDocument = null;
        }
    }

    private static final class Document {
        private final List<String> events = new ArrayList<String>();
        private boolean expired;
    }
}
