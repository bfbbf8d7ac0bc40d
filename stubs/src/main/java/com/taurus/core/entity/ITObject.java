// Stand-in for the Taurus framework's object type: a map of named values, called members only.
package com.taurus.core.entity;

public interface ITObject {
    int getInt(String key);

    String getString(String key);

    void putInt(String key, int value);

    void putString(String key, String value);

    boolean containsKey(String key);
}
