/*
 * Finds the bundled TypeScript definition files under the TypeScript compiler folder and groups
 * them into predefined JavaScript libraries: HTML/DOM, ES5, React, Flow and the lib.*.d.ts files.
 * The "external" and "flow" directories are looked up through the local file system and remembered
 * in ourLibFileCache, and a remembered directory is reused only while it is still valid. Library
 * sets named in ourLibMappings are resolved once per key into ourLibFiles. The wider unions are
 * built once, on first use, by the lazy fields. Static predicates test names, files or PSI
 * elements against these sets, and the provider overrides return subsets that depend on the
 * project's language level.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCorePredefinedLibrariesProvider extends JSPredefinedLibraryProvider {

  private static final Logger LOG = Logger.getInstance(JSCorePredefinedLibrariesProvider.class);

  public static final String LIB_HTML = "HTML";
  public static final String LIB_NASHORN = "Nashorn";
  public static final String LIB_NODE = "Node.js Core";

  public static final String ECMASCRIPT5_JS = "lib.es5.d.ts";
  public static final String BROWSER_D_TS = "browser.d.ts";
  public static final String FLOW_UTILITIES_D_TS = "flow.utilities.d.ts";
  public static final String ES2019_DECORATORS_D_TS = "es2019decorators.d.ts";


  /**
   * Names that isES6Lib accepts at once, before its suffix and library-name checks.
   */
  private static final String[] ES5_LIB_FILES = new String[]{ECMASCRIPT5_JS};

  /**
   * isWebLibraryFileName also uses this list for a plain name match that never touches the file
   * system.
   */
  public static final String[] HTML_FILES = new String[]{"lib.dom.d.ts", "lib.dom.iterable.d.ts", "lib.scripthost.d.ts",
                                                         "lib.webworker.d.ts", "lib.webworker.importscripts.d.ts",
                                                         BROWSER_D_TS, "xpath.d.ts", "websql.d.ts", "lib.esnext.bigint.d.ts",
                                                         ES2019_DECORATORS_D_TS};

  /**
   * getFilesByLibName asserts that its key is present here, so a new library key must be added to
   * this map before it is requested.
   */
  @NotNull
  private static final Map<String, String[]> ourLibMappings = ContainerUtil.<String, String[]>immutableMapBuilder()
    .put(LIB_HTML, HTML_FILES)
    .put("react.d.ts", new String[]{"react.d.ts"})
    .put(ECMASCRIPT5_JS, new String[]{ECMASCRIPT5_JS})
    .put(FLOW_UTILITIES_D_TS, new String[]{FLOW_UTILITIES_D_TS})
    .build();

  /**
   * Keeps one resolved set per library key; once a set is stored it is returned as is and is not
   * refreshed later.
   */
  @NotNull
  private static final ConcurrentMap<String, Set<VirtualFile>> ourLibFiles = new ConcurrentHashMap<>();

  /**
   * Maps a directory name under the compiler folder, such as "external" or "flow", to a Ref of the
   * directory found for it; JSLibraryUtil.cacheFile fills it.
   */
  @NotNull
  private static final ConcurrentMap<String, Ref<VirtualFile>> ourLibFileCache = new ConcurrentHashMap<>();

  /**
   * Computed on first use: every valid child of the "flow" folder that is not a directory. If the
   * folder cannot be found, the empty set is what gets kept.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourFlowJSPredefLibFiles = AtomicNotNullLazyValue.createValue(
    () -> {
      VirtualFile flow = getAndCacheFromCompilerFolder("flow");
      if (flow == null) return Collections.emptySet();
      return StreamEx.of(flow.getChildren())
        .filter(el -> el.isValid() && !el.isDirectory()).toImmutableSet();
    }
  );

  /**
   * Union of the HTML, ES5 and Flow utility sets plus the valid lib.*.d.ts files that pass
   * isES6Lib. isECMAScriptLibraryFileName matches names against it.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourJSPredefLibFiles = AtomicNotNullLazyValue.createValue(
    () -> {
      Set<VirtualFile> result = new HashSet<>(getHtmlLibraryFiles());
      result.addAll(getJavaScriptCorePredefinedLibraryFiles());
      result.addAll(getFlowJSCorePredefinedLibraryFiles());
      result.addAll(getLibFiles(JSCorePredefinedLibrariesProvider::isES6Lib, false));
      return result;
    }
  );
  /**
   * Extends the JavaScript set with every valid lib.*.d.ts file, whatever its ES level, and with
   * React. isCoreLibraryFile therefore has to subtract the React files again.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourAllJSAndTSPredefLibFiles = AtomicNotNullLazyValue.createValue(
    () -> {
      Set<VirtualFile> result = new HashSet<>(getJavaScriptPredefinedLibraryFiles());
      result.addAll(getHtmlLibraryFiles());
      result.addAll(getLibFiles(Conditions.alwaysTrue(), false));
      result.addAll(getJSXPredefinedLibraryFiles());
      return result;
    }
  );

  @NotNull
  private static Set<VirtualFile> getFilesByLibName(@NotNull String name) {
    // computeIfAbsent runs the lookup at most once per key. If the "external" folder is missing at
    // that moment, an empty set is stored for that key and later calls return it.
    return ourLibFiles.computeIfAbsent(name, libName -> {
      String[] strings = ourLibMappings.get(libName);
      assert strings != null;
      VirtualFile folder = getAndCacheFromCompilerFolder("external");
      if (folder == null) return Collections.emptySet();
      // getFilesByNames logs and skips each name it cannot find, so the set can be smaller than
      // its name array.
      return Collections.unmodifiableSet(getFilesByNames(folder, strings));
    });
  }

  /**
   * Matches by file name only, with a linear scan. The first call triggers the whole lazy
   * computation of the JavaScript library set.
   */
  public static boolean isECMAScriptLibraryFileName(String fileName) {
    for (VirtualFile file : ourJSPredefLibFiles.getValue()) {
      if (fileName.equals(file.getName()))
        return true;
    }
    return false;
  }

  public static boolean isWebLibraryFileName(String fileName) {
    return ArrayUtil.indexOf(HTML_FILES, fileName) >= 0;
  }

  /**
   * For example, lib.es5.d.ts gives true, but react.d.ts gives false even though it is part of the
   * all-files set.
   */
  public static boolean isCoreLibraryFile(@Nullable VirtualFile f) {
    return f != null && getAllJSPredefinedLibraryFiles().contains(f) && !getJSXPredefinedLibraryFiles().contains(f);
  }

  /**
   * Finds the file behind the element through fallbacks in order: the original file's virtual
   * file, the indexing data key, the view provider's file, and for a LightVirtualFile its original
   * file. A null element gives false.
   */
  public static boolean isLibraryElement(@Nullable PsiElement e) {
    PsiFile file = e != null ? e.getContainingFile() : null;
    file = file != null ? file.getOriginalFile() : null;
    VirtualFile vf = file != null ? file.getVirtualFile() : null;
    if (vf == null) vf = IndexingDataKeys.VIRTUAL_FILE.get(file);
    if (vf == null && file != null) vf = file.getViewProvider().getVirtualFile();
    if (vf instanceof LightVirtualFile) vf = ((LightVirtualFile)vf).getOriginalFile();

    return vf != null && isCoreLibraryFile(vf);
  }

  @NotNull
  public static Set<VirtualFile> getJavaScriptPredefinedLibraryFiles() {
    return ourJSPredefLibFiles.getValue();
  }

  @NotNull
  public static Set<VirtualFile> getJSXPredefinedLibraryFiles() {
    return getFilesByLibName("react.d.ts");
  }

  @NotNull
  public static VirtualFile getReactLibraryFile() {
    // The React mapping lists a single name, so this set holds at most one file. If that file was
    // missing, the set is empty and next() throws NoSuchElementException.
    return getJSXPredefinedLibraryFiles().iterator().next();
  }

  @NotNull
  public static Set<VirtualFile> getJavaScriptCorePredefinedLibraryFiles() {
    return getFilesByLibName(ECMASCRIPT5_JS);
  }

  public static Set<VirtualFile> getHtmlLibraryFiles() {
    return getFilesByLibName(LIB_HTML);
  }

  @NotNull
  public static Set<VirtualFile> getFlowJSCorePredefinedLibraryFiles() {
    return getFilesByLibName(FLOW_UTILITIES_D_TS);
  }

  public static Set<VirtualFile> getFlowJSPredefinedLibraryFiles() {
    return ourFlowJSPredefLibFiles.getValue();
  }

  @Override
  public ScriptingLibraryModel @NotNull [] getPredefinedLibraries(@NotNull Project project) {
    // Only the HTML set is offered as a predefined library model; the React, ES and Flow files
    // reach the provider's callers through the two methods below.
    return new ScriptingLibraryModel[]{ScriptingLibraryModel.createPredefinedLibrary(LIB_HTML, VfsUtilCore.toVirtualFileArray(
      getHtmlLibraryFiles()),
                                                                                     true)};
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRequiredLibraryFilesToIndex() {
    // Files to index are the React file plus every file in the Flow folder, not only the Flow
    // utilities file.
    HashSet<VirtualFile> files = new HashSet<>(getJSXPredefinedLibraryFiles());
    files.addAll(getFlowJSPredefinedLibraryFiles());
    return files;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull Project project) {
    Set<VirtualFile> files = new HashSet<>();
    final JSLanguageLevel languageLevel = JSRootConfiguration.getInstance(project).getLanguageLevel();
    // ES6 lib files take part in resolve only when the project's language level is ES6-compatible;
    // the ES5 and Flow utility files are always added.
    if (languageLevel.isES6Compatible()) {
      files.addAll(getLibFiles(JSCorePredefinedLibrariesProvider::isES6Lib, false));
    }
    files.addAll(getJavaScriptCorePredefinedLibraryFiles());
    files.addAll(getFlowJSCorePredefinedLibraryFiles());
    return files;
  }

  @NotNull
  public static Set<VirtualFile> getAllJSPredefinedLibraryFiles() {
    return ourAllJSAndTSPredefLibFiles.getValue();
  }

  /**
   * Traces: "lib.es5.d.ts" returns true at the first check, and any name ending in ".full.d.ts"
   * returns false. Any other name must give a library name from TypeScriptUtil that is longer than
   * four characters, and then TypeScriptUtil decides.
   */
  private static boolean isES6Lib(@NotNull String fileName) {
    if (ArrayUtil.contains(fileName, ES5_LIB_FILES)) {
      return true;
    }
    if (fileName.endsWith(".full.d.ts")) {
      return false;
    }
    final String exactLibName = TypeScriptUtil.getLibraryName(fileName);
    if (StringUtil.isEmpty(exactLibName) || exactLibName.length() <= 4) {
      return false;
    }
    return TypeScriptUtil.isES6LibName(exactLibName);
  }

  @Nullable
  private static Ref<VirtualFile> getCachedExternalFileRef(String name) {
    return ourLibFileCache.get(name);
  }

  @NotNull
  private static Set<VirtualFile> getFilesByNames(@NotNull VirtualFile folder, String @NotNull ... predefinedFileNames) {
    // The set is sized for the number of names, which is the most it can hold when every file is
    // found.
    Set<VirtualFile> files = new HashSet<>(predefinedFileNames.length);
    for (String predefinedFileName : predefinedFileNames) {
      VirtualFile file = folder.findChild(predefinedFileName);
      if (file != null && file.isValid()) {
        files.add(file);
      }
      else {
        LOG.error("Cannot find valid library file " + predefinedFileName + ", the installation is possibly broken.");
      }
    }
    return files;
  }

  @NotNull
  public static Set<VirtualFile> getLibFiles(@NotNull Condition<? super String> includeCondition, boolean includeInvalid) {
    VirtualFile virtualFileExternalDirectory = getAndCacheFromCompilerFolder("external");
    if (virtualFileExternalDirectory == null) {
      return Collections.emptySet();
    }
    else {
      return getLibDtsFilesByVFS(virtualFileExternalDirectory, includeCondition, includeInvalid);
    }
  }

  @Nullable
  private static VirtualFile getAndCacheFromCompilerFolder(@NotNull String externalResourceDirName) {
    final Ref<VirtualFile> fileRef = getCachedExternalFileRef(externalResourceDirName);

    // Ref.deref yields null when nothing has been cached yet for this name.
    VirtualFile virtualFileExternalDirectory = Ref.deref(fileRef);

    // A cached directory is reused only while it is still valid; an invalidated one makes the
    // lookup below run again.
    if (virtualFileExternalDirectory != null && virtualFileExternalDirectory.isValid()) {
      return virtualFileExternalDirectory;
    }
    File externalDirectory = TypeScriptUtil.getTypeScriptCompilerFolderFile();
    String rawPath = externalDirectory.getAbsolutePath();
    // Builds "<compiler folder>/<name>" with forward slashes, the path form LocalFileSystem
    // expects.
    String path = FileUtil.toSystemIndependentName(rawPath) + "/" + externalResourceDirName;
    // Refreshing before the lookup lets the call find a directory that the virtual file system
    // does not hold yet.
    virtualFileExternalDirectory = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    // The result is handed to the cache before the null check, so a failed lookup also goes
    // through cacheFile.
    JSLibraryUtil.cacheFile(externalResourceDirName, virtualFileExternalDirectory, ourLibFileCache);
    if (virtualFileExternalDirectory == null) {
      LOG.error("Cannot find external directory " + rawPath + ", the installation is possibly broken.");
      return null;
    }
    return virtualFileExternalDirectory;
  }

  @NotNull
  public static Set<VirtualFile> getLibDtsFilesByVFS(@NotNull final VirtualFile directory,
                                                     @NotNull final Condition<? super String> includeCondition, boolean includeInvalid) {
    // Only direct children are examined; subdirectories are skipped, not searched.
    VirtualFile[] children = directory.getChildren();
    Set<VirtualFile> result = new HashSet<>(children.length);
    for (VirtualFile child : children) {
      // With includeInvalid set, invalid children are kept and still go through the name check.
      if (!child.isDirectory() && (child.isValid() || includeInvalid)) {
        String name = child.getName();
        if (isLibFileAcceptable(includeCondition, name)) {
          result.add(child);
        }
      }
    }
    return result;
  }

  private static boolean isLibFileAcceptable(@NotNull Condition<? super String> includeCondition, @NotNull String name) {
    // The "lib." prefix excludes names such as browser.d.ts or react.d.ts, which is why those
    // appear in explicit name lists instead.
    return name.startsWith("lib.") && TypeScriptUtil.isDefinitionFile(name) && includeCondition.value(name);
  }

  @NotNull
  public static List<VirtualFile> getLibFilesByIO(@NotNull File libFolder,
                                                  @NotNull Condition<? super String> includeCondition, boolean includeInvalid) {
    // Works from java.io.File rather than the virtual file system, and returns an empty list after
    // logging when the folder is absent.
    if (!libFolder.exists() || !libFolder.isDirectory()) {
      LOG.error("Cannot find external directory, the installation is possibly broken.");
      return ContainerUtil.emptyList();
    }
    File[] files = libFolder.listFiles();
    // File.listFiles returns null on an I/O error even for an existing directory.
    if (files == null) {
      LOG.error("Cannot find files in the external directory, the installation is possibly broken.");
      return ContainerUtil.emptyList();
    }

    // The list follows listFiles order, which java.io leaves unspecified.
    final List<VirtualFile> result = new ArrayList<>(files.length);
    for (final File file : files) {
      // A cancellation check runs on each entry so that a long directory listing stays
      // cancellable.
      ProgressManager.checkCanceled();
      if (!file.isDirectory()) {
        String name = file.getName();
        if (isLibFileAcceptable(includeCondition, name)) {
          // findFileByIO may yield null, and addIfNotNull drops such entries, so the list can be
          // shorter than the number of matching names.
          ContainerUtil.addIfNotNull(result, JSLibraryUtil.findFileByIO(file, includeInvalid));
        }
      }
    }
    return result;
  }
}
