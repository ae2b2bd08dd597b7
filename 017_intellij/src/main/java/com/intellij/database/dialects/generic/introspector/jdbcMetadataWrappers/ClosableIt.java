package com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers;

import org.jetbrains.annotations.NotNull;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An iterator over metadata rows that holds a driver result set until closed.
 */
public interface ClosableIt<T> extends Iterator<T>, AutoCloseable {
  @Override
  void close() throws SQLException;

  /** Rows already read; closing does nothing. */
  static <T> @NotNull ClosableIt<T> of(@NotNull Iterable<? extends T> items) {
    Iterator<? extends T> it = items.iterator();
    return new ClosableIt<>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public T next() {
        return it.next();
      }

      @Override
      public void close() {
      }
    };
  }

  /**
   * Walks groups (a table, a key, an index, ...); after each next, groupIt walks the rows of that group.
   */
  final class GroupingIt<G, T> implements ClosableIt<G> {
    private final Iterator<Map.Entry<G, List<T>>> myGroups;
    private List<T> myGroup = Collections.emptyList();

    public GroupingIt(@NotNull Map<G, List<T>> groups) {
      myGroups = groups.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
      return myGroups.hasNext();
    }

    @Override
    public G next() {
      Map.Entry<G, List<T>> entry = myGroups.next();
      myGroup = entry.getValue();
      return entry.getKey();
    }

    /** The rows of the group the last next returned. */
    public @NotNull Iterator<T> groupIt() {
      return myGroup.iterator();
    }

    @Override
    public void close() {
    }
  }
}
