/*
 * Supplies bundled JavaScript stub files as predefined libraries, index sets and resolve sets by
 * turning file names packaged beside Marker into VirtualFiles. Every name goes through
 * getPredefinedLibFile, which checks a concurrent cache shared by all methods and keyed by file
 * name before searching the resources, and it drops entries whose file has become invalid. The
 * fixed sets are built lazily once and then reused, while the resolve set is rebuilt per call from
 * the project's language level. A file that cannot be found is logged and left out, so the
 * returned sets can be smaller than the name lists.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.index.predefined.Marker;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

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
   * Default-enabled flags stored in the second slot of each predefined library row.
   */
  private static final String ON = "On";
  private static final String OFF = "Off";
  public static final String LIB_HTML = "HTML";
  public static final String LIB_WEBGL = "WebGL";
  public static final String LIB_NASHORN = "Nashorn";
  public static final String ECMASCRIPT_JS = "EcmaScript.js";
  public static final String ECMASCRIPT5_JS = "EcmaScript5.js";

  /* @formatter:off */
  private static final String[][] ourPredefinedLibraries =
    {
      {LIB_HTML, ON,
        "AJAX.js",
        "DHTML.js",
        "DOMCore.js",
        "DOMEvents.js",
        "DOMXPath.js",
        "DOMTraversalAndRange.js",
        "E4X.js",
        "HTML5.js",
      },
      {LIB_WEBGL, OFF,
        "WebGL.js"
      },
    };
  /* @formatter:on */

  private static final String ES5_LIB_FILES[] = {ECMASCRIPT5_JS};

  private static final String ES6_LIB_FILES[] = {"EcmaScript6.js", "ECMAScript7.js"};

  private static final String[] ourJavaScriptLibraries = {ECMASCRIPT_JS};

  private static final String[] ourActionScriptLibraries = {"ECMAScript.js2", "E4X.js2"};

  private static final String[] ourJSXLibraries = {"react.d.ts"};

  @Override
  @NotNull
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    List<ScriptingLibraryModel> predefinedLibraries = new ArrayList<>();

    for (String[] libDef : ourPredefinedLibraries) {
      assert libDef.length >= 3;
      final String libName = libDef[0];
      final String defaultFlag = libDef[1];

      Set<VirtualFile> libFiles = getFiles(libDef);

      predefinedLibraries.add(ScriptingLibraryModel.createPredefinedLibrary(libName, VfsUtilCore.toVirtualFileArray(libFiles), ON.equals(defaultFlag)));
    }

    return predefinedLibraries.toArray(new ScriptingLibraryModel[predefinedLibraries.size()]);
  }

  @Override
  @NotNull
  public Set<VirtualFile> getRequiredLibraryFilesToIndex() {
    Set<VirtualFile> libFiles = new HashSet<>();
    libFiles.addAll(getJavaScriptCorePredefinedLibraryFiles());
    libFiles.addAll(getActionScriptPredefinedLibraryFiles());
    libFiles.addAll(getJSXPredefinedLibraryFiles());
    return libFiles;
  }

  @Override
  @NotNull
  public Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull Project project) {
    Set<VirtualFile> files = new HashSet<>();

    files.addAll(getJavaScriptCorePredefinedLibraryFiles());

    JSLanguageLevel lang = JSRootConfiguration.getInstance(project).getLanguageLevel();
    if (lang.isES5Compatible()) {
      addFiles(files, ES5_LIB_FILES);
    }
    if (lang.isES6Compatible()) {
      addFiles(files, ES6_LIB_FILES);
    }
    return files;
  }

  @NotNull
  @Override
  public Map<String, String> getPredefinedLibraryRenamingMap() {
    return Collections.emptyMap();
  }

  @NotNull
  public static Set<VirtualFile> getActionScriptPredefinedLibraryFiles() {
    return toVirtualFileSet(ourActionScriptLibraries);
  }

  /**
   * The lazy values compute on the first getValue rather than at class initialisation, so
   * ourLibFileCache, declared further down, is already set when they run.
   */
  private final static AtomicNotNullLazyValue<Set<VirtualFile>> ourJSXPredefLibFiles = newAtomicNotNullLazyValue(ourJSXLibraries);

  @NotNull
  public static Set<VirtualFile> getJSXPredefinedLibraryFiles() {
    return ourJSXPredefLibFiles.getValue();
  }

  private final static AtomicNotNullLazyValue<Set<VirtualFile>> ourJSCorePredefLibFiles = newAtomicNotNullLazyValue(ourJavaScriptLibraries);

  @NotNull
  public static Set<VirtualFile> getJavaScriptCorePredefinedLibraryFiles() {
    return ourJSCorePredefLibFiles.getValue();
  }

  /**
   * Holds the files from both table rows plus EcmaScript.js, computed once and then returned on
   * every call.
   */
  private final static AtomicNotNullLazyValue<Set<VirtualFile>> ourJSPredefLibFiles = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      Set<VirtualFile> result = new HashSet<>();
      // The bound 1 covers the two rows of the table, HTML and WebGL.
      for (int i = 0; i <= 1; i++) {
        String[] libDef = ourPredefinedLibraries[i];
        assert libDef.length >= 3;
        result.addAll(getFiles(libDef));
      }
      for (String libDef : ourJavaScriptLibraries) {
        VirtualFile file = getPredefinedLibFile(libDef);
        if (file != null) {
          result.add(file);
        }
      }
      return result;
    }
  };

  @NotNull
  public static Set<VirtualFile> getJavaScriptPredefinedLibraryFiles() {
    return ourJSPredefLibFiles.getValue();
  }

  /**
   * Extends the JavaScript set with any table rows from index 2 onward and with the ES5 and ES6
   * files.
   */
  private final static AtomicNotNullLazyValue<Set<VirtualFile>> ourAllJSPredefLibFiles = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      Set<VirtualFile> result = new HashSet<>(getJavaScriptPredefinedLibraryFiles());

      for (int i = 2; i < ourPredefinedLibraries.length; i++) {
        String[] libDef = ourPredefinedLibraries[i];
        assert libDef.length >= 3;
        result.addAll(getFiles(libDef));
      }

      result.addAll(toVirtualFileSet(ES5_LIB_FILES));
      result.addAll(toVirtualFileSet(ES6_LIB_FILES));

      return result;
    }
  };

  @NotNull
  public static Set<VirtualFile> getAllJSPredefinedLibraryFiles() {
    return ourAllJSPredefLibFiles.getValue();
  }

  @NotNull
  private static Set<VirtualFile> getFiles(String[] libDef) {
    assert libDef.length >= 3;
    final Set<VirtualFile> libFiles = new HashSet<>();
    for (int i = 2; i < libDef.length; i++) {
      final VirtualFile file = getPredefinedLibFile(libDef[i]);
      if (file != null) {
        libFiles.add(file);
      }
    }
    return libFiles;
  }

  @Nullable
  private static VirtualFile getPredefinedLibFile(@NotNull String libFileName) {
    final Ref<VirtualFile> fileRef = getCachedFileRef(libFileName);
    if (fileRef != null) {
      return fileRef.get();
    }

    final VirtualFile file = findFileByURL(libFileName);
    return cacheFile(libFileName, file);
  }

  @Nullable
  public static VirtualFile findFileByURL(@NotNull final String libFileName) {
    // A relative name resolves against Marker's package, so the stubs must be packaged beside that
    // class.
    URL libFileUrl = Marker.class.getResource(libFileName);
    if (libFileUrl == null) {
      // A missing resource is logged as an error, while a resource that yields no valid
      // VirtualFile is only a warning.
      LOG.error("Cannot find " + libFileName + ", the installation is possibly broken.");
      return null;
    }
    VirtualFile file = VfsUtil.findFileByURL(libFileUrl);
    if (file != null && file.isValid()) {
      return file;
    } else {
      LOG.warn("Cannot find virtual file " + libFileName + " by url " + libFileUrl.toExternalForm());
      return null;
    }
  }

  @Nullable
  private static Ref<VirtualFile> getCachedFileRef(@NotNull String fileName) {
    Ref<VirtualFile> ref = ourLibFileCache.get(fileName);
    VirtualFile file = ref == null ? null : ref.get();
    if (file != null && !file.isValid()) {
      ourLibFileCache.remove(fileName);
      ref = null;
    }
    return ref;
  }

  @Contract("_, null -> null")
  @Nullable
  private static VirtualFile cacheFile(@NotNull String libFileName, @Nullable VirtualFile file) {
    return JSLibraryUtil.cacheFile(libFileName, file, ourLibFileCache);
  }

  @NotNull
  private static Set<VirtualFile> toVirtualFileSet(@NotNull String[] predefinedFileNames) {
    // Sized for the number of names, although unresolved names are skipped.
    Set<VirtualFile> files = ContainerUtil.newHashSet(predefinedFileNames.length);
    addFiles(files, predefinedFileNames);
    return files;
  }

  private static void addFiles(@NotNull Set<VirtualFile> files, @NotNull String[] predefinedFileNames) {
    for (String predefinedFileName : predefinedFileNames) {
      VirtualFile file = getPredefinedLibFile(predefinedFileName);
      if (file != null) {
        files.add(file);
      }
    }
  }

  @NotNull
  private static AtomicNotNullLazyValue<Set<VirtualFile>> newAtomicNotNullLazyValue(@NotNull final String[] predefinedFileNames) {
    return new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        return toVirtualFileSet(predefinedFileNames);
      }
    };
  }

  /**
   * Concurrent, so the lazy computations and the instance methods can fill and prune it from
   * different threads.
   */
  private final static Map<String, Ref<VirtualFile>> ourLibFileCache = ContainerUtil.newConcurrentMap();

  public static boolean isECMAScriptLibraryFileName(String fileName) {
    // Comparison is exact and case-sensitive: "ECMAScript7.js" matches, but "EcmaScript7.js" does
    // not.
    return ECMASCRIPT_JS.equals(fileName) || ArrayUtil.contains(fileName, ES5_LIB_FILES) || ArrayUtil.contains(fileName, ES6_LIB_FILES);
  }

  public static boolean isWebLibraryFileName(String fileName) {
    // An index of 2 or more means the name is one of the HTML row's files, not its name or flag:
    // "AJAX.js" sits at 2 and gives true, "HTML" sits at 0 and gives false, and an absent name
    // gives -1.
    return ArrayUtil.indexOf(ourPredefinedLibraries[0], fileName) >= 2;
  }

}
