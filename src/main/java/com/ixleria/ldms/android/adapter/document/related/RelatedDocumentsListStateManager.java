/*
 * Turns BackReference items into RelatedDocument entries grouped by group name, and gives them to
 * RelatedDocumentsListAdapter as one flat list read by position. fillStore replaces all content,
 * records the total count and notifies the registered observers. getBackReference walks the groups
 * in map order to turn a flat position into an entry. Observers are transient and reset to an
 * empty set when the object is deserialized.
 */
package com.ixleria.ldms.android.adapter.document.related;

import android.database.DataSetObserver;

import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.model.document.relatedDocument.RelatedDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelatedDocumentsListStateManager implements Serializable {
    /**
     * Total entries across all groups, set by fillStore; each input item adds exactly one entry,
     * so this equals the sum of the list sizes.
     */
    private int size;
    /**
     * Group order in the flat list is the HashMap's iteration order, which need not match input
     * order; within a group, entries keep their input order.
     */
    private Map<String, List<RelatedDocument>> relatedDocuments = new HashMap<>();
    private transient Set<DataSetObserver> observers = new HashSet<>();

    public RelatedDocumentsListStateManager() {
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

    /**
     * Replaces the store, grouping documents by getGroup(). A document that creates a new group
     * list is flagged as first, so it carries the group header.
     */
    public void fillStore(List<BackReference> backReferences) {
        relatedDocuments.clear();
        boolean isFirst = false;
        for (BackReference backReference : backReferences) {
            // isFirst is reset for each item, so only the entry that opens a group list is
            // flagged; that entry sits at index 0 of its list and therefore at the top of its
            // group's block in flat order.
            isFirst = false;
            if(relatedDocuments.get(backReference.getGroup()) == null){
                isFirst = true;
                relatedDocuments.put(backReference.getGroup(), new ArrayList<RelatedDocument>());
            }
            RelatedDocument relatedDocument = new RelatedDocument(backReference.getTitle(), backReference.getGroup(), backReference.getLinks().size(), backReference.getSelf(), isFirst);
            relatedDocuments.get(backReference.getGroup()).add(relatedDocument);

        }
        // The count comes from the input list because every item produced exactly one entry.
        size = backReferences.size();
        internalDataSetChanged();
    }


    public void registerDataObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    public void unRegisterDataObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }


    public RelatedDocument getBackReference(int i) {
        // Example: group A holds 2 entries and group B holds 3, iterated in that order, and i = 3.
        // A's size 2 is not greater than 3, so i becomes 1; B's size 3 is greater than 1, so B's
        // entry 1 is returned. Any i at or above the total reaches the null return.
        for(String key: relatedDocuments.keySet()){
            if(relatedDocuments.get(key).size() > i){
                return relatedDocuments.get(key).get(i);
            }else{
                i -= relatedDocuments.get(key).size();
            }
        }
        return null;
    }


    public int getSize() {
        return size;
    }


}
