// Stand-in for the host: the schema editor model (edited objects over a base model).
package com.intellij.database.schemaEditor.model;

import com.intellij.database.model.DasObject;
import com.intellij.database.util.SearchPath;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.JBTreeTraverser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeModel {
  private final Object myModel;
  private final List<DeObject> myRoots = new ArrayList<>();
  private final ExportHelper myExportHelper = new ExportHelper();

  public DeModel(@Nullable Object model) {
    myModel = model;
  }

  /** The model this one edits. */
  public @Nullable Object getModel() {
    return myModel;
  }

  public @NotNull List<DeObject> getRoots() {
    return myRoots;
  }

  public @NotNull JBIterable<DasObject> getModelRoots() {
    return JBIterable.from(myRoots);
  }

  public @NotNull JBTreeTraverser<DasObject> traverser() {
    return JBTreeTraverser.from(o -> o instanceof DeObject ? ((DeObject)o).getChildren() : Collections.emptyList());
  }

  public @NotNull ExportHelper getExportHelper() {
    return myExportHelper;
  }

  /** Writes the model out as SQL. */
  public static class ExportHelper {
    private final ExportContext myContext = new ExportContext();

    public @NotNull ExportContext getContext() {
      return myContext;
    }
  }

  /** Where the export happens: the session's search path. */
  public static class ExportContext {
    private SearchPath mySearchPath;

    public @Nullable SearchPath getSearchPath() {
      return mySearchPath;
    }

    public void setSearchPath(@Nullable SearchPath searchPath) {
      mySearchPath = searchPath;
    }
  }
}
