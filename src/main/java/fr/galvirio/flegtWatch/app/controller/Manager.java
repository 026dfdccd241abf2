/*
 * Generic contract for saving, editing and removing objects of one type.
 */
package fr.galvirio.flegtWatch.app.controller;

import java.io.IOException;
import java.util.List;

public interface Manager<T> {
    boolean save(T t) throws IOException;
    void remove(T t);
    void removeAll(List<T> t);
    boolean edit(T t);
}
