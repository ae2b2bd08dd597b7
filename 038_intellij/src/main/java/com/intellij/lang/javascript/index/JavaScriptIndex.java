/*
 * Decides which files are indexed for JavaScript and gives project-level access to the symbols and
 * file entries stored in those indexes. The shared input filter checks each file in a fixed order:
 * file type, HTML inside jars, generated cache names, minified copies, the skip flag, size limits
 * and extension providers. The accepted file types are computed lazily, once, from the registered
 * file types. The per-project instance answers queries through the JSEntryIndex file index, the
 * symbol and name stub indexes and resolve helpers, using either the JavaScript resolve scope or
 * the project content scope.
 */
package com.intellij.lang.javascript.index;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.JSMinifiedFileUtil;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSNameIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.PersistentFSConstants;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.stubs.SerializationManager;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.util.Consumer;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaScriptIndex {
  /**
   * A file whose user data holds Boolean.TRUE under this key is rejected by the input filter, so
   * no index data is built for it.
   */
  public static final Key<Boolean> SKIP_STUB_CREATION = Key.create("js.skip.stub.creation");

  /** File names of the bundled TypeScript base libraries (lib.d.ts, lib.es6.d.ts). */
  public static final Collection<String> LIBS_D_TS = com.intellij.lang.typescript.library.TypeScriptLibraryProvider.LIBS_D_TS;

  /**
   * Size limits are read once, when this filter object is created, so later changes to the system
   * property have no effect.
   */
  public static final FileBasedIndex.InputFilter ourIndexedFilesFilter = new FileBasedIndex.FileTypeSpecificInputFilter() {
    // The property value, or 8 * 1024 when it is absent or not a number, is shifted left by 10,
    // i.e. multiplied by 1024, so the default is 8388608.
    private final int JS_SPECIFIC_FILESIZE_LIMIT = (StringUtil.parseInt(System.getProperty("idea.js.max.intellisense.filesize"), 8 * 1024)) << 10;
    // Ordinary JavaScript files use whichever is larger, the user file size limit or the
    // JS-specific limit.
    private final int MAX_JS_FILESIZE_LIMIT = Math.max(FileUtilRt.getUserFileSizeLimit(), JS_SPECIFIC_FILESIZE_LIMIT);
    private final int MAX_DTS_FILESIZE_LIMIT = FileUtilRt.getUserContentLoadLimit();


    @Override
    public boolean acceptInput(@NotNull VirtualFile file) {
      final FileType fileType = file.getFileType();

      if (!getFileTypesToIndexJS().contains(fileType)) {
        return false;
      }

      // HTML files inside jar archives are never indexed.
      if (fileType == HtmlFileType.INSTANCE && file.getFileSystem().getProtocol().equals(JarFileSystem.PROTOCOL)) {
        return false;
      }
      String fileName = file.getName();
      int ind = fileName.indexOf(".cache.");
      // A .js name is rejected when the part before ".cache." is non-empty and made only of hex
      // digits. "0a1b2c.cache.js" is rejected. "app.cache.js" is kept because 'p' is not a hex
      // digit, and ".cache.js" is kept because its prefix is empty.
      if (ind != -1 && fileName.endsWith(".js")) {
        boolean isGenerated = ind > 0;
        for (int i = 0; i < ind && isGenerated; ++i) {
          isGenerated = StringUtil.isHexDigit(fileName.charAt(i));
        }
        if (isGenerated) return false;
      }

      if (isMinifiedCopy(file)) {
        return false;
      }
      if (Boolean.TRUE.equals(file.getUserData(SKIP_STUB_CREATION))) {
        return false;
      }
      // A file over the intellisense size limit is rejected only when its content is also
      // minified; larger files of any kind are still checked against the limit below.
      if (SingleRootFileViewProvider.fileSizeIsGreaterThan(file, PersistentFSConstants.getMaxIntellisenseFileSize()) &&
          JSMinifiedFileUtil.isFileContentMinified(JSIndexedFileContentKt.JSIndexedFileContent(file))) {
        return false;
      }
      if (SingleRootFileViewProvider.fileSizeIsGreaterThan(file, getLimitByFile(file))) {
        return false;
      }

      // Every registered provider can veto a file; the first rejection wins.
      for (JSIndexedFilesFilterProvider filterProvider : JSIndexedFilesFilterProvider.EP_NAME.getExtensionList()) {
        if (!filterProvider.acceptInput(file)) {
          return false;
        }
      }

      return true;
    }

    // Definition files get the content load limit instead of the JS limit.
    private int getLimitByFile(@NotNull VirtualFile file) {
      if (TypeScriptUtil.isDefinitionFile(file)) {
        return MAX_DTS_FILESIZE_LIMIT;
      }
      return MAX_JS_FILESIZE_LIMIT;
    }

    private boolean isMinifiedCopy(@NotNull VirtualFile file) {
      final String fileName = file.getName();
      final String devVersion = JSLibraryUtil.getDevVersionLocation(fileName);
      // A file counts as a minified copy when its computed development name differs from its own
      // name and a file with that name sits in the same directory.
      return !StringUtil.equals(fileName, devVersion) && file.getParent() != null && file.getParent().findChild(devVersion) != null;
    }

    @Override
    public void registerFileTypesUsedForIndexing(@NotNull final Consumer<FileType> fileTypeSink) {
      // Registers the same type set that acceptInput checks first, so the index is asked only
      // about files of these types.
      for (FileType ft : getFileTypesToIndexJS()) {
        fileTypeSink.consume(ft);
      }
    }
  };

  @NotNull
  public static Set<FileType> getFileTypesToIndexJS() {
    Set<FileType> value = ourFileTypesToIndexJS.getValue();
    return value;
  }

  /**
   * Computed on first use from the file types registered at that moment and kept afterwards. HTML
   * is always included. A type is added when its language is a kind of JavaScript or HTML, or when
   * it is a template language that has a parser definition.
   */
  private static final NotNullLazyValue<Set<FileType>> ourFileTypesToIndexJS = NotNullLazyValue.createValue(() -> {
    Set<FileType> fileTypesForJSCompletion = new HashSet<>();
    fileTypesForJSCompletion.add(HtmlFileType.INSTANCE);
    for (FileType fileType : FileTypeRegistry.getInstance().getRegisteredFileTypes()) {
      if (fileType instanceof LanguageFileType) {
        final Language lang = ((LanguageFileType)fileType).getLanguage();

        if (lang.isKindOf(JavascriptLanguage.INSTANCE) || lang.isKindOf(HTMLLanguage.INSTANCE) ||
            lang instanceof TemplateLanguage && LanguageParserDefinitions.INSTANCE.forLanguage(lang) != null) {
          fileTypesForJSCompletion.add(fileType);
        }
      }
    }
    return fileTypesForJSCompletion;
  });

  public final static String ECMASCRIPT_JS2 = "ECMAScript.js2";

  private final Project myProject;

  public JavaScriptIndex(final Project project) {
    myProject = project;
  }

  private static final int BASE_VERSION = 171;
  /**
   * Fixed at class initialization, so the framework handlers' versions are read only once.
   */
  private static final int COMPUTED_TOTAL_VERSION = FrameworkIndexingHandler.computeTotalVersion(BASE_VERSION);

  public static int getVersionStatic() {
    return COMPUTED_TOTAL_VERSION;
  }

  /** A stub version: the given base with the framework handlers' versions, plus an extra part. */
  public static int getVersion(int baseVersion, int additionalVersion) {
    return FrameworkIndexingHandler.computeTotalVersion(baseVersion) + additionalVersion;
  }

  public static boolean isAcceptableFile(final VirtualFile fileOrDir) {
    // Null and directories are rejected before the filter is asked.
    return fileOrDir != null && !fileOrDir.isDirectory() && ourIndexedFilesFilter.acceptInput(fileOrDir);
  }

  public static JavaScriptIndex getInstance(Project project) {
    return ServiceManager.getService(project, JavaScriptIndex.class);
  }

  /** The entry JSEntryIndex keeps for the file, or null when the file has no virtual file or no entry. */
  @Nullable
  public JSIndexEntry getEntryForFile(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    // Files that exist only in memory have no virtual file, so they yield null.
    return virtualFile != null ? FileBasedIndex.getInstance().getSingleEntryIndexData(JSEntryIndex.INDEX_ID, virtualFile, myProject) : null;
  }

  /** The entry JSEntryIndex keeps for the file, or null when the file is outside the scope or has no entry. */
  @Nullable
  public JSIndexEntry getEntryForFile(@NotNull VirtualFile file, @NotNull GlobalSearchScope scope) {
    return scope.contains(file) ? FileBasedIndex.getInstance().getSingleEntryIndexData(JSEntryIndex.INDEX_ID, file, myProject) : null;
  }

  public NavigationItem[] getFileByName(String s, boolean includeNonProjectItems) {
    return FilenameIndex.getFilesByName(myProject, s, getCollectScope(includeNonProjectItems));
  }

  private GlobalSearchScope getCollectScope(boolean includeNonProjectItems) {
    // Including non-project items widens the search to the JavaScript resolve scope; otherwise
    // only project content is searched.
    return includeNonProjectItems ? JSResolveUtil.getJavaScriptSymbolsResolveScope(myProject) :
           ProjectScope.getContentScope(myProject);
  }

  public final Project getProject() {
    return myProject;
  }

  /**
   * Walks every indexed symbol: the declarations of the top-level namespace of each file entry
   * JSEntryIndex keeps, in the JavaScript resolve scope.
   *
   * @return false when the processor stopped the walk
   */
  public boolean processAllSymbols(@NotNull JavaScriptSymbolProcessor processor) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    GlobalSearchScope scope = getCollectScope(true);
    // Keys of JSEntryIndex are file ids; getValues with the scope drops the entries of files
    // outside it.
    for (Integer fileId : index.getAllKeys(JSEntryIndex.INDEX_ID, myProject)) {
      for (JSIndexEntry entry : index.getValues(JSEntryIndex.INDEX_ID, fileId, scope)) {
        if (!entry.getTopLevelNs().processDeclarations(processor)) return false;
      }
    }
    return true;
  }

  /** The names getSymbolsByName looks symbols up by: the keys of the symbol and name indexes. */
  public String[] getSymbolNames() {
    // Collecting into a set merges names found in both indexes into a single entry.
    Set<String> names = new HashSet<>(StubIndex.getInstance().getAllKeys(JSSymbolIndex2.KEY, myProject));
    names.addAll(StubIndex.getInstance().getAllKeys(JSNameIndex.KEY, myProject));
    return names.toArray(new String[0]);
  }

  @NotNull
  public NavigationItem[] getSymbolsByName(final String name, boolean includeNonProjectItems) {
    return processSymbols(name, includeNonProjectItems, false);
  }

  @NotNull
  private NavigationItem[] processSymbols(final String name, boolean includeNonProjectItems, boolean justClasses) {
    GlobalSearchScope scope = getCollectScope(includeNonProjectItems);
    // For class-only searches this is the only lookup.
    Collection<JSPsiElementBase> symbolNavItems = JSClassResolver.findElementsByNameIncludingImplicit(name, scope, justClasses);

    if (!justClasses) {
      Collection<JSQualifiedNamedElement> qualifiedItems = JSResolveUtil.findElementsByName(name, myProject, scope);
      // Keeps only the qualified elements whose file name ends with ".swf" and removes the others
      // before they are merged with the first lookup's results.
      for(Iterator<JSQualifiedNamedElement> it = qualifiedItems.iterator();it.hasNext();) {
        final JSQualifiedNamedElement element = it.next();
        if (isFromSwc(element)) continue;
        it.remove();
      }
      symbolNavItems.addAll(qualifiedItems);
    }
    return symbolNavItems.toArray(NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY);
  }

  private static boolean isFromSwc(JSQualifiedNamedElement element) {
    return element.getContainingFile().getVirtualFile().getName().endsWith(".swf");
  }

  public NavigationItem[] getClassByName(final String name, boolean includeNonProjectItems) {
    return processSymbols(name, includeNonProjectItems, true);
  }

  /**
   * A nested holder class, so SerializationManager.getInstance() runs only when intern is first
   * called, not when JavaScriptIndex is loaded.
   */
  private static final class RecentStringHolder {
    private static final SerializationManager ourSerializationManager = SerializationManager.getInstance();
  }

  public static String intern(String str) {
    // Returns the string as interned by the serialization manager, cast back to String.
    return (String)RecentStringHolder.ourSerializationManager.internString(str);
  }
}
