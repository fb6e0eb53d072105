/*
 * An ordered list of fields plus a map from lowercase name to position, so lookups by name ignore
 * case. Every change to the list rebuilds the whole map, which keeps positions valid after a
 * removal shifts later fields down. Lookups return -1 or null for unknown names or out-of-range
 * indexes rather than throwing.
 */
package com.garralin.adf.gis.geodb.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Fields implements IFields {
    private List<IField> fieldList;
    private Map<String, Integer> indexByName;

    public Fields() {
        fieldList = new ArrayList<>();
        indexByName = new HashMap<>();
    }

    public Fields(Collection<IField> fields) {
        fieldList = new ArrayList<>(fields);
        indexByName = new HashMap<>();

        // Indexes the copied collection so that name lookups work straight after construction.
        rebuildIndex();
    }

    @Override
    public int getFieldCount() {
        return fieldList.size();
    }

    @Override
    public boolean contains(String fieldName) {
        return indexByName.containsKey(fieldName.toLowerCase());
    }

    @Override
    public Iterator<IField> iterator() {
        return fieldList.iterator();
    }

    @Override
    public IField[] toArray() {
        return fieldList.toArray(new IField[0]);
    }

    @Override
    public String toString() {
        List<String> names = fieldList.stream().map(IField::getName).collect(Collectors.toList());
        return String.join(",", names);
    }

    @Override
    public void addField(IField field) {
        fieldList.add(field);
        rebuildIndex();
    }

    @Override
    public void removeField(int index) {
        IField field = getField(index);
        if (field != null) {
            // Later fields move down one place, e.g. removing index 1 of [a,b,c] leaves c at 1,
            // hence the rebuild.
            fieldList.remove(index);
            rebuildIndex();
        }
    }

    @Override
    public void removeField(String fieldName) {
        int index = findFieldIndex(fieldName);
        if (index >= 0) {
            fieldList.remove(index);
            rebuildIndex();
        }
    }

    @Override
    public IField getField(int index) {
        if (index < fieldList.size() && index > -1) {
            return fieldList.get(index);
        }
        return null;
    }

    @Override
    public IField findField(String fieldName) {
        int index = findFieldIndex(fieldName);
        return getField(index);
    }

    @Override
    public int findFieldIndex(String fieldName) {
        // The name is lowercased for every lookup, so "NAME" and "name" find the same field.
        if (!indexByName.containsKey(fieldName.toLowerCase())) {
            return -1;
        }
        return indexByName.get(fieldName.toLowerCase());
    }

    private void rebuildIndex() {
        indexByName.clear();
        for (int i = 0; i<fieldList.size(); i++) {
            // If two names differ only in case, the later one overwrites the earlier, so a lookup
            // returns the higher index.
            indexByName.put(fieldList.get(i).getName().toLowerCase(), i);
        }
    }
}
