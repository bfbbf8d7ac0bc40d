// Stand-in for the Taurus framework's callback.
package com.taurus.core.util;

public interface ICallback<T> {
    void action(T value);
}
