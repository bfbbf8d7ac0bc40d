// Stand-in for the Taurus framework's array: a list of TObjects.
package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

public class TArray implements ITArray {
    private final List<ITObject> items = new ArrayList<>();

    public void addTObject(ITObject item) { items.add(item); }

    @Override
    public int size() { return items.size(); }

    @Override
    public ITObject getTObject(int index) { return items.get(index); }
}
