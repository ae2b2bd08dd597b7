/*
 * Supplies the bundled JavaScript, ActionScript and TypeScript definition files that the IDE
 * offers as predefined libraries. Each file name is resolved to a VirtualFile in one of two ways:
 * as a class-path resource next to Marker, or, for TypeScript names listed in
 * JavaScriptIndex.LIBS_D_TS, from the external folder of the TypeScript compiler on disk. Every
 * resolution, including a failed one, is recorded in one shared concurrent name-to-Ref cache. Each
 * found file is first passed through the registered JSPredefinedLibraryFilesConverter extensions.
 * Several fixed file groups are also memoized in lazy values, while getPredefinedLibraries builds
 * its models again from the table on each call.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.predefined.Marker;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCorePredefinedLibrariesProvider extends JSPredefinedLibraryProvider {
  private static final Logger LOG = Logger.getInstance(JSCorePredefinedLibrariesProvider.class);

  /**
   * Second entry of each table row: ON makes the library enabled by default, and any other value
   * leaves it off.
   */
  private static final String ON = "On";
  private static final String OFF = "Off";

  public static final String LIB_HTML = "HTML";
  public static final String LIB_HTML5 = "HTML5 / ECMAScript 5";
  public static final String LIB_ES6 = "ECMAScript 6";
  public static final String LIB_WEBGL = "WebGL";
  public static final String LIB_NASHORN = "Nashorn";

  /**
   * Each row is a name, a default flag, then one or more resource file names, hence the length >=
   * 3 asserts. Row order matters because ourJSPredefLibFiles picks rows 0 and 1 by index.
   */
  private static final String[][] ourPredefinedLibraries = {
    {LIB_HTML, ON, "AJAX.js", "DHTML.js", "DOMCore.js", "DOMEvents.js", "DOMXPath.js", "DOMTraversalAndRange.js", "E4X.js"},
    {LIB_HTML5, ON, "HTML5.js", "EcmaScript5.js"},
    {LIB_ES6, OFF, "EcmaScript6.js"},
    {LIB_WEBGL, OFF, "WebGL.js"}
  };
  /**
   * Single-file groups; the TypeScript names are resolved through getTypeScriptPredefinedLibFile,
   * the others through getPredefinedLibFile.
   */
  private static final String[] ourJavaScriptLibraries = new String[]{"EcmaScript.js"};
  private static final String[] ourActionScriptLibraries = new String[]{"ECMAScript.js2", "E4X.js2"};
  private static final String[] ourTypeScriptLibraries = new String[]{"lib.d.ts"};
  private static final String[] ourTypeScriptES6Libraries = new String[]{"lib.es6.d.ts"};


  /**
   * Creates new models on each call, one per table row and in table order. For example, the ES6
   * row yields a model named "ECMAScript 6" that holds EcmaScript6.js and is disabled by default
   * because its flag is OFF. Files that fail to resolve are dropped by getFiles, so a model can
   * end up with no files.
   */
  @Override
  @NotNull
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    final List<ScriptingLibraryModel> predefinedLibraries = new ArrayList<ScriptingLibraryModel>();
    for (final String[] libDef : ourPredefinedLibraries) {
      assert libDef.length >= 3;
      final String libName = libDef[0];
      final String defaultFlag = libDef[1];

      Set<VirtualFile> libFiles = getFiles(libDef);
      predefinedLibraries.add(ScriptingLibraryModel.createPredefinedLibrary(libName,
                                                                            VfsUtilCore.toVirtualFileArray(libFiles),
                                                                            ON.equals(defaultFlag)));
    }

    return predefinedLibraries.toArray(new ScriptingLibraryModel[predefinedLibraries.size()]);
  }

  /**
   * Union of the four file groups; a VirtualFile that appears in more than one group is kept once
   * by the set.
   */
  @Override
  @NotNull
  public Set<VirtualFile> getRequiredLibraryFiles() {
    Set<VirtualFile> libFiles = new com.intellij.util.containers.HashSet<VirtualFile>();
    libFiles.addAll(JSCorePredefinedLibrariesProvider.getJavaScriptCorePredefinedLibraryFiles());
    libFiles.addAll(JSCorePredefinedLibrariesProvider.getActionScriptPredefinedLibraryFiles());
    libFiles.addAll(JSCorePredefinedLibrariesProvider.getTypeScriptPredefinedLibraryFiles());
    libFiles.addAll(JSCorePredefinedLibrariesProvider.getTypeScriptES6PredefinedLibraryFiles());
    return libFiles;
  }

  /**
   * Maps the spelling "HTML5 / EcmaScript 5" to LIB_HTML5, which differs only in the capitals of
   * "ECMAScript".
   */
  @NotNull
  @Override
  public Map<String, String> getPredefinedLibraryRenamingMap() {
    return Collections.singletonMap(
      "HTML5 / EcmaScript 5", LIB_HTML5
    );
  }

  /**
   * Built again on every call, but after its first lookup each name is answered from the shared
   * cache.
   */
  public static Set<VirtualFile> getActionScriptPredefinedLibraryFiles() {
    Set<VirtualFile> libFiles = new HashSet<VirtualFile>();
    for (String libDef : ourActionScriptLibraries) {
      libFiles.add(getPredefinedLibFile(libDef));
    }
    return libFiles;
  }

  /**
   * Computed on the first getValue and reused afterwards. Names that cannot be found are left out
   * of the set instead of being stored in it.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourTypeScriptPredefLibFiles = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      Set<VirtualFile> result = new HashSet<VirtualFile>(ourTypeScriptLibraries.length);
      for (String libDef : ourTypeScriptLibraries) {
        VirtualFile file = getTypeScriptPredefinedLibFile(libDef);
        if (file != null) result.add(file);
      }
      return result;
    }
  };

  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourTypeScriptES6PredefLibFiles = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      Set<VirtualFile> result = new HashSet<VirtualFile>(ourTypeScriptLibraries.length);
      for (String libDef : ourTypeScriptES6Libraries) {
        VirtualFile file = getTypeScriptPredefinedLibFile(libDef);
        if (file != null) result.add(file);
      }
      return result;
    }
  };

  public static Set<VirtualFile> getTypeScriptPredefinedLibraryFiles() {
    return ourTypeScriptPredefLibFiles.getValue();
  }

  public static Set<VirtualFile> getTypeScriptES6PredefinedLibraryFiles() {
    return ourTypeScriptES6PredefLibFiles.getValue();
  }

  /**
   * Holds the resolved EcmaScript.js and is computed on first use.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourJSCorePredefLibFiles = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      Set<VirtualFile> result = new HashSet<VirtualFile>(ourJavaScriptLibraries.length);
      for (String libDef : ourJavaScriptLibraries) {
        result.add(getPredefinedLibFile(libDef));
      }
      return result;
    }
  };

  public static Set<VirtualFile> getJavaScriptCorePredefinedLibraryFiles() {
    return ourJSCorePredefLibFiles.getValue();
  }

  /**
   * The JavaScript set: the files of rows 0 and 1 (HTML, and HTML5 / ECMAScript 5) plus
   * EcmaScript.js. The ES6 and WebGL rows are not included.
   */
  private final static AtomicNotNullLazyValue<Set<VirtualFile>> ourJSPredefLibFiles = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      Set<VirtualFile> result = new HashSet<VirtualFile>();
      // The indexes are fixed, so inserting a row before HTML5 in ourPredefinedLibraries would
      // change this set.
      for (int i = 0; i <= 1; i++) {
        final String[] libDef = ourPredefinedLibraries[i];
        assert libDef.length >= 3;
        result.addAll(getFiles(libDef));
      }
      for (String libDef : ourJavaScriptLibraries) {
        result.add(getPredefinedLibFile(libDef));
      }
      return result;

    }
  };

  public static Set<VirtualFile> getJavaScriptPredefinedLibraryFiles() {
    return ourJSPredefLibFiles.getValue();
  }

  private static Set<VirtualFile> getFiles(final String[] libDef) {
    assert libDef.length >= 3;
    Set<VirtualFile> libFiles = new HashSet<VirtualFile>();
    // Starts at index 2 to skip the name and the flag. For example, the HTML5 row gives at most
    // HTML5.js and EcmaScript5.js, and fewer when one of them is not found.
    for (int i = 2; i < libDef.length; i++) {
      VirtualFile file = getPredefinedLibFile(libDef[i]);
      if (file != null) {
        libFiles.add(file);
      }
    }
    return libFiles;
  }

  @Nullable
  private static VirtualFile getTypeScriptPredefinedLibFile(@NotNull String name) {
    // Names outside LIBS_D_TS are bundled resources, so they take the class-path route instead.
    if (!JavaScriptIndex.LIBS_D_TS.contains(name)) return getPredefinedLibFile(name);

    // A non-null Ref means an earlier lookup already ran, possibly a failed one whose Ref holds
    // null. In either case the disk is not searched again.
    Ref<VirtualFile> fileRef = getCachedFileRef(name);
    if (fileRef != null) {
      return fileRef.get();
    }

    VirtualFileSystem fileSystem = VirtualFileManager.getInstance().getFileSystem("file");
    // Returns before cacheFile, so nothing is cached here and the next call tries again.
    if (!(fileSystem instanceof LocalFileSystem)) return null;
    final LocalFileSystem localFileSystem = (LocalFileSystem)fileSystem;
    // For lib.d.ts this is the compiler folder, then external, then lib.d.ts.
    File ioFile = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "external" + File.separator + name);
    final VirtualFile file = findFileByIoFile(localFileSystem, ioFile);
    return cacheFile(name, file);
  }

  @Nullable
  private static VirtualFile getPredefinedLibFile(@NotNull String libFileName) {
    Ref<VirtualFile> fileRef = getCachedFileRef(libFileName);
    if (fileRef != null) {
      return fileRef.get();
    }

    final VirtualFile file = findFileByURL(libFileName);
    return cacheFile(libFileName, file);
  }

  @Nullable
  private static VirtualFile findFileByIoFile(@NotNull LocalFileSystem localFileSystem, @NotNull File ioFile) {
    // A file missing on disk is logged as an error, while a disk file with no valid virtual file
    // only gets a warning. Both cases return null, which the caller then caches.
    if (!ioFile.isFile()) {
      LOG.error("Cannot find " + ioFile.getAbsolutePath() + ", the installation is possibly broken.");
      return null;
    }
    VirtualFile file = localFileSystem.findFileByIoFile(ioFile);
    if (file == null || !file.isValid()) {
      LOG.warn("Cannot find virtual file for " + ioFile.getAbsolutePath());
      return null;
    }
    return file;
  }

  @Nullable
  private static VirtualFile findFileByURL(@NotNull String libFileName) {
    // getResource with a relative name resolves against Marker's package, so each bundled file
    // must sit beside that class.
    URL libFileUrl = Marker.class.getResource(libFileName);//$NON-NLS-1$
    VirtualFile file;
    if (libFileUrl == null) {
      LOG.error("Cannot find " + libFileName + ", the installation is possibly broken.");
      return null;
    }
    file = VfsUtil.findFileByURL(libFileUrl);
    if (file == null || !file.isValid()) {
      LOG.warn("Cannot find virtual file " + libFileName + " by url " + libFileUrl.toExternalForm());
      return null;
    }
    return file;
  }

  /**
   * Returns null only when nothing is cached for the name. A cached file that has become invalid
   * is removed so the caller resolves it again. A cached Ref holding null is returned as it is and
   * never removed.
   */
  @Nullable
  private static Ref<VirtualFile> getCachedFileRef(@NotNull String fileName) {
    Ref<VirtualFile> ref = ourLibFileCache.get(fileName);
    VirtualFile file = ref != null ? ref.get() : null;
    if (file != null && !file.isValid()) {
      ourLibFileCache.remove(fileName);
      ref = null;
    }
    return ref;
  }

  /**
   * Each converter receives the output of the one before it, so the order of the extensions
   * decides the final file. The result, null included, is stored and returned, so later lookups of
   * a failed name skip the search.
   */
  @Contract("_, null -> null")
  @Nullable
  private static VirtualFile cacheFile(@NotNull String libFileName, @Nullable VirtualFile file) {
    if (file != null) {
      for (final JSPredefinedLibraryFilesConverter converter : JSPredefinedLibraryFilesConverter.EP_NAME.getExtensions()) {
        file = converter.convert(file);
      }
    }
    ourLibFileCache.put(libFileName, Ref.create(file));
    return file;
  }

  /**
   * Keyed by bare file name and shared by the resource route and the TypeScript route. It is
   * assigned during class initialization, before any lazy value computes, because those compute
   * only on getValue.
   */
  private static final Map<String, Ref<VirtualFile>> ourLibFileCache = ContainerUtil.newConcurrentMap();
}
