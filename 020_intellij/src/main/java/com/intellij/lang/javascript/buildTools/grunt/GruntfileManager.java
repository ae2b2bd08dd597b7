/*
 * Adapts the shared build-tool file manager to grunt. The constructor hands the base the grunt
 * service, and the cached-structure getter and the fetch method narrow the base's general
 * structure type to the grunt one by casting. fetchGruntStructure wraps the caller's consumer in
 * an adapter that casts each structure and passes failures through unchanged.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The gruntfiles of a project with the task structure last listed for each.
 */
public class GruntfileManager extends JsbtFileManager {
  public GruntfileManager(@NotNull Project project) {
    super(project, GruntService.getInstance());
  }

  @NotNull
  public static GruntfileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GruntfileManager.class);
  }

  @Nullable
  @Override
  public GruntfileStructure getCachedStructure(@NotNull VirtualFile gruntfile) {
    // The cast assumes the base cached a GruntfileStructure for this file, and a null from the
    // base passes through as null.
    return (GruntfileStructure)super.getCachedStructure(gruntfile);
  }

  /** Lists the gruntfile's tasks as fetchStructure does; the consumer gets the gruntfile structure or the failure. */
  public void fetchGruntStructure(@NotNull VirtualFile gruntfile,
                                  @NotNull CatchingConsumer<GruntfileStructure, JsbtTaskFetchException> consumer) {
    fetchStructure(gruntfile, new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
      @Override
      public void consume(JsbtFileStructure structure) {
        // Cast so the caller gets the grunt type; a structure of another type would throw
        // ClassCastException here.
        consumer.consume((GruntfileStructure)structure);
      }

      @Override
      public void consume(JsbtTaskFetchException e) {
        consumer.consume(e);
      }
    });
  }
}
