/*
 * Finds the predefined JavaScript and TypeScript definition files shipped in the TypeScript
 * compiler folder, and tells whether a file or PSI element belongs to them. Folder lookups go
 * through getAndCacheFromCompilerFolder, which keeps the "external" and "flow" subfolders in
 * ourLibFileCache. Named libraries map through ourLibMappings to plain file names, and each
 * library's files are looked up once and stored in ourLibFiles. The larger union sets are built on
 * first use by AtomicNotNullLazyValue fields and then reused. The provider overrides report which
 * of these files are indexed, which are used for resolve, and which form the one predefined
 * library shown to the user.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.diagnostic.Logger;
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
   * isES6Lib accepts these names outright, so the ES5 base library is loaded whenever the ES6
   * library files are.
   */
  private static final String[] ES5_LIB_FILES = {ECMASCRIPT5_JS};
  /**
   * Both getFilesByLibName, through the LIB_HTML mapping, and isWebLibraryFileName read these
   * names; each must exist in the external folder, or getFilesByNames logs an error and leaves it
   * out.
   */
  public static final String [] HTML_FILES = new String[]{"lib.dom.d.ts", "lib.dom.iterable.d.ts", "lib.scripthost.d.ts",
                                                          "lib.webworker.d.ts", "lib.webworker.importscripts.d.ts", BROWSER_D_TS,
                                                          "xpath.d.ts", "websql.d.ts", "lib.esnext.bigint.d.ts", ES2019_DECORATORS_D_TS};

  /**
   * Maps a library name to the names of the files (relative, without path) it consists of
   */
  @NotNull
  private final static Map<String, String[]> ourLibMappings =
    ContainerUtil.<String, String[]>immutableMapBuilder()
      .put(LIB_HTML, HTML_FILES).put("react.d.ts", new String[]{"react.d.ts"})
      .put(ECMASCRIPT5_JS, new String[]{ECMASCRIPT5_JS}).put(FLOW_UTILITIES_D_TS, new String[]{FLOW_UTILITIES_D_TS})
      .build();
  /**
   * Filled by getFilesByLibName; an empty set stored when the external folder is missing stays
   * here and is not looked up again.
   */
  @NotNull
  private static final ConcurrentMap<String /* libName */, Set<VirtualFile>> ourLibFiles = new ConcurrentHashMap<>();
  /**
   * Keyed by compiler subfolder name ("external" or "flow") and filled through
   * JSLibraryUtil.cacheFile; an entry is reused only while its file is still valid.
   */
  @NotNull
  private static final ConcurrentMap<String /* file name */, Ref<VirtualFile>> ourLibFileCache = new ConcurrentHashMap<>();
  /**
   * Every valid plain file directly in the flow folder, with no name filter, or an empty set if
   * that folder cannot be found.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourFlowJSPredefLibFiles =
    new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        VirtualFile flow = getAndCacheFromCompilerFolder("flow");
        if (flow == null) return Collections.emptySet();
        return StreamEx.of(flow.getChildren())
          .filter(el -> el.isValid() && !el.isDirectory()).toImmutableSet();
      }
    };

  /**
   * HTML, ES5, Flow utilities and every ES6-compatible lib.*.d.ts file;
   * isECMAScriptLibraryFileName matches against this set by name.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourJSPredefLibFiles =
    new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        final Set<VirtualFile> result = new HashSet<>(getHtmlLibraryFiles());
        result.addAll(getJavaScriptCorePredefinedLibraryFiles());
        result.addAll(getFlowJSCorePredefinedLibraryFiles());
        result.addAll(getLibFiles(JSCorePredefinedLibrariesProvider::isES6Lib, false));
        return result;
      }
    };

  /**
   * A superset of the JavaScript set that adds every lib.*.d.ts file and react.d.ts, which the
   * "lib." prefix filter would otherwise drop; isCoreLibraryFile tests against it.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourAllJSAndTSPredefLibFiles =
    new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        final Set<VirtualFile> result = new HashSet<>(getJavaScriptPredefinedLibraryFiles());
        result.addAll(getHtmlLibraryFiles());
        result.addAll(getLibFiles(Conditions.alwaysTrue(), false));
        result.addAll(getJSXPredefinedLibraryFiles());
        return result;
      }
    };

  @NotNull
  private static Set<VirtualFile> getFilesByLibName(@NotNull String name) {
    // computeIfAbsent on the concurrent map runs the lookup at most once for each library name,
    // even with concurrent callers.
    final Set<VirtualFile> set = ourLibFiles.computeIfAbsent(name, libName -> {
      final String[] strings = ourLibMappings.get(libName);
      // The name must be a key of ourLibMappings; the four callers pass LIB_HTML, "react.d.ts",
      // ECMASCRIPT5_JS and FLOW_UTILITIES_D_TS.
      assert strings != null;
      VirtualFile folder = getAndCacheFromCompilerFolder("external");
      if (folder == null) return Collections.emptySet();
      return Collections.unmodifiableSet(getFilesByNames(folder, strings));
    });
    return set;
  }

  /**
   * Compares only the bare name, so any file named, for example, lib.es5.d.ts matches, wherever it
   * is.
   */
  public static boolean isECMAScriptLibraryFileName(String fileName) {
    for (VirtualFile predefLib : ourJSPredefLibFiles.getValue()) {
      if (fileName.equals(predefLib.getName())) return true;
    }
    return false;
  }

  /**
   * Checks the fixed name list alone and never touches the file system.
   */
  public static boolean isWebLibraryFileName(String fileName) {
    return ArrayUtil.indexOf(HTML_FILES, fileName) >= 0;
  }

  public static boolean isCoreLibraryFile(@NotNull VirtualFile libFile) {
    // react.d.ts is inside the full set but is left out of the core files here.
    return getAllJSPredefinedLibraryFiles().contains(libFile) && !getJSXPredefinedLibraryFiles().contains(libFile);
  }

  /**
   * A null element gives false; otherwise the file comes from the original PSI file, then from the
   * indexing key, then from the view provider.
   */
  public static boolean isLibraryElement(@Nullable PsiElement element) {
    PsiFile psiFile = element != null ? element.getContainingFile() : null;
    psiFile = psiFile != null ? psiFile.getOriginalFile() : null;
    VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : null;

    if (file == null) {
      file = IndexingDataKeys.VIRTUAL_FILE.get(psiFile);
    }

    if (file == null && psiFile != null) {
      file = psiFile.getViewProvider().getVirtualFile();
    }

    // An in-memory light copy is traced back to its original, so a copy of a library file still
    // counts as library code.
    if (file instanceof LightVirtualFile) file = ((LightVirtualFile)file).getOriginalFile();

    return file != null && isCoreLibraryFile(file);
  }

  @NotNull
  public static Set<VirtualFile> getJavaScriptPredefinedLibraryFiles() {
    final Set<VirtualFile> value = ourJSPredefLibFiles.getValue();
    return value;
  }

  /** The TypeScript base library files: every lib.*.d.ts file of the compiler folder. */
  @NotNull
  public static Set<VirtualFile> getTypeScriptPredefinedLibraryFiles() {
    // Not cached: each call scans the external folder's children again.
    return getLibFiles(Conditions.alwaysTrue(), false);
  }

  @NotNull
  public static Set<VirtualFile> getJSXPredefinedLibraryFiles() {
    return getFilesByLibName("react.d.ts");
  }

  @NotNull
  public static VirtualFile getReactLibraryFile() {
    // Throws NoSuchElementException when react.d.ts or the external folder was not found, because
    // the set is empty then.
    final VirtualFile next = getJSXPredefinedLibraryFiles().iterator().next();
    return next;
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

  @NotNull
  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    // The HTML library is the only one offered; it is built from the files the LIB_HTML mapping
    // resolves to.
    ScriptingLibraryModel[] result = {
      ScriptingLibraryModel.createPredefinedLibrary(LIB_HTML, VfsUtilCore.toVirtualFileArray(getHtmlLibraryFiles()), true),
    };
    return result;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRequiredLibraryFilesToIndex() {
    // React and all Flow folder files are indexed whatever the project's settings.
    final HashSet<VirtualFile> files = new HashSet<>(getJSXPredefinedLibraryFiles());
    files.addAll(getFlowJSPredefinedLibraryFiles());
    return files;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull Project project) {
    Set<VirtualFile> files = new HashSet<>();
    // The ES6 lib files are added only for an ES6-compatible language level; ES5 and the Flow
    // utilities are always added.
    final JSLanguageLevel level = JSRootConfiguration.getInstance(project).getLanguageLevel();
    if (level.isES6Compatible()) {
      files.addAll(getLibFiles(JSCorePredefinedLibrariesProvider::isES6Lib, false));
    }
    files.addAll(getJavaScriptCorePredefinedLibraryFiles());
    files.addAll(getFlowJSCorePredefinedLibraryFiles());
    return files;
  }

  @NotNull
  public static Set<VirtualFile> getAllJSPredefinedLibraryFiles() {
    Set<VirtualFile> value = ourAllJSAndTSPredefLibFiles.getValue();
    return value;
  }

  /**
   * For example, "lib.es5.d.ts" returns true at once, and "lib.es2015.full.d.ts" returns false
   * before any name is extracted; an extracted library name that is empty or at most four
   * characters is rejected, and anything longer is left to TypeScriptUtil.isES6LibName.
   */
  private static boolean isES6Lib(@NotNull String fileName) {
    if (ArrayUtil.contains(fileName, ES5_LIB_FILES)) return true;
    if (fileName.endsWith(".full.d.ts")) return false;
    String exactLibName = TypeScriptUtil.getLibraryName(fileName);
    if (StringUtil.isEmpty(exactLibName) || exactLibName.length() <= 4) return false;
    return TypeScriptUtil.isES6LibName(exactLibName);
  }

  @Nullable
  private static Ref<VirtualFile> getCachedExternalFileRef(final String name) {
    return ourLibFileCache.get(name);
  }

  @NotNull
  private static Set<VirtualFile> getFilesByNames(@NotNull VirtualFile folder, @NotNull String... predefinedFileNames) {
    // A name that is missing or invalid is logged and skipped, so the result can hold fewer files
    // than there were names.
    Set<VirtualFile> files = new HashSet<>(predefinedFileNames.length);
    for (String predefinedFileName : predefinedFileNames) {
      VirtualFile file = folder.findChild(predefinedFileName);
      if (file == null || !file.isValid()) {
        LOG.error("Cannot find valid library file " + predefinedFileName + ", the installation is possibly broken.");

      } else {
        files.add(file);
      }
    }
    return files;
  }

  @NotNull
  public static Set<VirtualFile> getLibFiles(@NotNull Condition<? super String> includeCondition, boolean includeInvalid) {
    // The helper has already logged the missing folder, so only an empty set is returned here.
    VirtualFile virtualFileExternalDirectory = getAndCacheFromCompilerFolder("external");
    if (virtualFileExternalDirectory == null) {
      Set<VirtualFile> set = Collections.emptySet();
      return set;
    }
    return getLibDtsFilesByVFS(virtualFileExternalDirectory, includeCondition, includeInvalid);
  }

  @Nullable
  private static VirtualFile getAndCacheFromCompilerFolder(@NotNull String externalResourceDirName) {
    // Ref.deref turns a missing cache entry into null, so an uncached folder and a stale one both
    // fall through to a fresh lookup.
    final Ref<VirtualFile> fileRef = getCachedExternalFileRef(externalResourceDirName);
    VirtualFile virtualFileExternalDirectory = Ref.deref(fileRef);
    if (virtualFileExternalDirectory != null && virtualFileExternalDirectory.isValid()) return virtualFileExternalDirectory;

    final File externalDirectory = TypeScriptUtil.getTypeScriptCompilerFolderFile();
    final String rawPath = externalDirectory.getAbsolutePath();
    // VFS paths use forward slashes, so the OS path is converted before the subfolder name is
    // appended, as in "<compiler folder>/external".
    String path = FileUtil.toSystemIndependentName(rawPath) + "/" + externalResourceDirName;
    // Refreshing makes a folder that was created after the last VFS scan visible.
    virtualFileExternalDirectory = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);

    // The cache is updated even with a null result; a later call still retries the lookup, since a
    // null entry is never returned.
    JSLibraryUtil.cacheFile(externalResourceDirName, virtualFileExternalDirectory, ourLibFileCache);
    if (virtualFileExternalDirectory == null) {
      LOG.error("Cannot find external directory " + rawPath + ", the installation is possibly broken.");
      return null;
    }
    return virtualFileExternalDirectory;
  }

  @NotNull
  public static Set<VirtualFile> getLibDtsFilesByVFS(@NotNull VirtualFile directory,
                                                     @NotNull Condition<? super String> includeCondition,
                                                     boolean includeInvalid) {
    // Looks only at direct children: directories are skipped, and so are invalid files unless
    // includeInvalid is set.
    final VirtualFile[] children = directory.getChildren();
    Set<VirtualFile> result = new HashSet<>(children.length);
    for (VirtualFile child : children) {
      if (child.isDirectory()) continue;
      if (!child.isValid() && !includeInvalid) continue;
      final String name = child.getName();
      if (!isLibFileAcceptable(includeCondition, name)) continue;
      result.add(child);
    }
    return result;
  }

  private static boolean isLibFileAcceptable(@NotNull Condition<? super String> includeCondition, @NotNull String name) {
    // The caller's condition runs last, so it only ever sees names that start with "lib." and pass
    // the definition-file check; "react.d.ts" fails the prefix test.
    return name.startsWith("lib.") && TypeScriptUtil.isDefinitionFile(name) && includeCondition.value(name);
  }

  @NotNull
  public static List<VirtualFile> getLibFilesByIO(@NotNull File libFolder,
                                                  @NotNull Condition<? super String> includeCondition,
                                                  boolean includeInvalid) {
    // Works from java.io.File, not the VFS; a folder that is missing or is not a directory gives
    // an empty list and an error log.
    if (!libFolder.exists() || !libFolder.isDirectory()) {
      LOG.error("Cannot find external directory, the installation is possibly broken.");
      List<VirtualFile> list = ContainerUtil.emptyList();
      return list;
    }
    final File[] files = libFolder.listFiles();
    // listFiles returns null on an I/O error even when the folder exists.
    if (files == null) {
      LOG.error("Cannot find files in the external directory, the installation is possibly broken.");
      List<VirtualFile> list = ContainerUtil.emptyList();
      return list;
    }
    final ArrayList<VirtualFile> result = new ArrayList<>(files.length);
    for (File file : files) {
      if (file.isDirectory()) continue;
      final String name = file.getName();
      if (!isLibFileAcceptable(includeCondition, name)) continue;
      // Files that JSLibraryUtil.findFileByIO does not map to a VirtualFile are dropped, so the
      // list can be shorter than the number of names that matched.
      ContainerUtil.addIfNotNull(result, JSLibraryUtil.findFileByIO(file, includeInvalid));
    }
    return result;
  }
}
