// Stand-in for the host: the data context of a component (empty here).
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  /** The data context of the focused component, once known (an empty context here). */
  public org.jetbrains.concurrency.Promise<DataContext> getDataContextFromFocusAsync() {
    return org.jetbrains.concurrency.Promises.resolvedPromise(dataId -> null);
  }

  public DataContext getDataContext(Component component) {
    return dataId -> null;
  }
}
