/*
 * Groups values into a list per key in a HashMap. addValue appends to the key's existing list or
 * creates a one-element list, and size counts distinct keys, not values. For example, adding
 * ("a",1) and then ("a",2) leaves size at 1, with the list [1, 2].
 */
package com.dalraro.infofleet.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultiMap<K, V> {

    private Map<K, ArrayList<V>> entries = new HashMap<K, ArrayList<V>>();

    public int size() {
        return entries.size();
    }

    public void addValue(K key, V value) {

        // Duplicate values are kept in the order they were added.
        if (entries.containsKey(key)) {
            entries.get(key).add(value);
        } else {
            ArrayList<V> newCol = new ArrayList<V>();
            newCol.add(value);
            entries.put(key, newCol);
        }
    }
}
