/*
 * Makes a JavaScript stub file bundled on the classpath available as a predefined scripting
 * library named "HTTP Response Handler". The stub is located once, lazily, and kept in a shared
 * static value. Both overrides here read that value, and the resolve-scope provider in this
 * package reads it as well.
 */
package com.intellij.ws.http.request.run.js;

import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class HttpResponseHandlerJSProvider extends JSPredefinedLibraryProvider {
  private static final String LIBRARY_NAME = "HTTP Response Handler";

  /**
   * Computed on the first getValue call and then reused, so every caller gets the same VirtualFile
   * instance.
   */
  public static final AtomicNotNullLazyValue<VirtualFile> LIBRARY_FILE = new AtomicNotNullLazyValue<VirtualFile>() {
    @Override
    @NotNull
    protected VirtualFile compute() {
      // The leading slash makes this an absolute classpath path, not one relative to this class's
      // package.
      final URL resource = HttpResponseHandlerJSProvider.class.getResource("/com/intellij/ws/rest/client/stubs/http-client-stub.js");
      assert resource != null : "Can not find 'http-client-stub.js', the installation is possibly broken.";

      final VirtualFile file = VfsUtil.findFileByURL(resource);
      assert file != null;
      return file;
    }
  };

  @Override
  @NotNull
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    // The library consists of exactly one file, the stub.
    final VirtualFile libFile = LIBRARY_FILE.getValue();
    final ScriptingLibraryModel libraryModel =
      ScriptingLibraryModel.createPredefinedLibrary(LIBRARY_NAME, new VirtualFile[]{libFile}, false);

    return new ScriptingLibraryModel[]{libraryModel};
  }

  @Override
  public Collection<VirtualFile> getFilesForGlobalsProcessing() {
    // Globals processing covers only this one stub file.
    return Collections.singleton(LIBRARY_FILE.getValue());
  }
}
