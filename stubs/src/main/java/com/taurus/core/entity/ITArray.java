// Stand-in for the Taurus framework's array type, called members only.
package com.taurus.core.entity;

public interface ITArray {
    int size();

    ITObject getTObject(int index);
}
