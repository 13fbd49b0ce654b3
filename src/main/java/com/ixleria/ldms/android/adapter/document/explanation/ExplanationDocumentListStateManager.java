/*
 * Holds the explanation documents behind ExplanationDocumentListAdapter and notifies registered
 * DataSetObservers when documents are added. The list is kept through Java serialization, but the
 * observer set is transient and readObject recreates it empty, so adapters must register again
 * after a restore.
 */
package com.ixleria.ldms.android.adapter.document.explanation;

import android.database.DataSetObserver;

import com.ixleria.ldms.android.api.model.document.BackReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExplanationDocumentListStateManager implements Serializable {
    /**
     * ArrayList keeps insertion order, which becomes the row order.
     */
    private List<BackReference> explanationDocuments = new ArrayList<>();
    /**
     * A HashSet ignores a second registration of the same observer, so each observer gets one
     * onChanged per change.
     */
    private transient Set<DataSetObserver> observers = new HashSet<>();

    public ExplanationDocumentListStateManager() {

    }

    /**
     * Observers are not serialized: a manager restored from saved state starts with none.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        observers = new HashSet<>();
    }

    private synchronized void internalDataSetChanged() {
        Iterator iterator = observers.iterator();
        while (iterator.hasNext()) {
            ((DataSetObserver) iterator.next()).onChanged();
        }
    }

    public void fillStore(List<BackReference> backReferenceList) {
        // This appends instead of replacing, so passing the same list twice shows every document
        // twice.
        explanationDocuments.addAll(backReferenceList);
        internalDataSetChanged();
    }

    public void registerDataObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    public void unRegisterDataObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }


    public BackReference getExplanationDocument(int i) {
        // Throws IndexOutOfBoundsException for i outside 0 to getSize() - 1.
        return explanationDocuments.get(i);
    }


    public int getSize() {
        return explanationDocuments.size();
    }

}
