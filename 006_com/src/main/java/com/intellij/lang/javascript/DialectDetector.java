/*
 * Works out which JavaScript-family language or dialect applies to a PSI element, a PSI file or a
 * virtual file, and answers feature questions such as TypeScript, Flow, JSX, ES6 or ActionScript
 * from the dialect's option holder. For elements, languageOfElement sends leaf tokens to their JS
 * context and XML elements to the dialect of their containing file. That file dialect is computed
 * once per PsiFile by dialectOfFileNoCache and cached through CachedValuesManager under
 * KEY_DIALECT_HOLDER. For virtual files, the dialect comes from the substituted file type,
 * combined with the configured language level, which is read from KEY on the parent directory or
 * else from the project's JSRootConfiguration. calculateJSLanguage walks context links upward
 * instead and falls back to plain JavaScript.
 */
package com.intellij.lang.javascript;

import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.xml.XmlElement;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;
import com.intellij.util.indexing.SubstitutedFileType;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectDetector {
  /**
   * Language level stored on a directory's VirtualFile; getConfiguredJSLevel reads it from a
   * file's parent before falling back to the project setting.
   */
  public static final Key<JSLanguageLevel> KEY = Key.create("JS_LANGUAGE_LEVEL");

  /**
   * Only file types in this list get the configured level combined with their own default dialect
   * in getLanguageDialectForJSFile.
   */
  public static final FileType[] JAVASCRIPT_FILE_TYPES_ARRAY = {
    JavaScriptSupportLoader.JAVASCRIPT,
    ES6FileType.INSTANCE,
    JSXHarmonyFileType.INSTANCE,
    FlowJSFileType.INSTANCE
  };

  /**
   * Read-only collection of the same types, used for the contains() check on the substituted file
   * type.
   */
  public static final Collection<FileType> JAVASCRIPT_FILE_TYPES = Collections
    .unmodifiableList(ContainerUtil.newArrayList(JAVASCRIPT_FILE_TYPES_ARRAY));

  /**
   * Per-file cache slot for the computed dialect; the cached value can be null when a file has no
   * JS dialect.
   */
  private static final Key<ParameterizedCachedValue<JSLanguageDialect, PsiFile>> KEY_DIALECT_HOLDER =
    Key.create("JavaScript.Dialect.Holder");
  
  /**
   * Computes the dialect without caching and makes the result depend on the file itself, so the
   * cache is recomputed after that file changes.
   */
  private static final ParameterizedCachedValueProvider<JSLanguageDialect, PsiFile> PROVIDER = 
    file -> CachedValueProvider.Result.create(dialectOfFileNoCache(file), file);

  private DialectDetector() {}

  @Nullable
  public static DialectOptionHolder dialectOfElement(@Nullable final PsiElement element) {
    // A null element yields null, which hasFeature and the is* helpers treat as having no dialect.
    if (element == null) return null;

    // Only a JSLanguageDialect carries an option holder; any other language gives null.
    final Language language = languageOfElement(element);
    return language instanceof JSLanguageDialect ? ((JSLanguageDialect)language).getOptionHolder() : null;
  }

  public static boolean hasFeature(@Nullable final PsiElement element, @NotNull JSLanguageFeature feature) {
    // Both overloads return false on null input, so callers need no null check.
    return element != null && hasFeature(dialectOfElement(element), feature);
  }

  public static boolean hasFeature(@Nullable final DialectOptionHolder optionHolder, @NotNull JSLanguageFeature feature) {
    return optionHolder != null && optionHolder.hasFeature(feature);
  }

  @Nullable
  @Deprecated
  public static DialectOptionHolder dialectOfFile(@Nullable PsiFile file) {
    return dialectOfElement(file);
  }

  /**
   * Order matters: the file's own JS dialect wins, HTML files stop with null before the MXML/FXG
   * check, then extension and file-type lookups run; for example, a non-JS file whose virtual file
   * has the extension "swc" yields ECMA_SCRIPT_L4.
   */
  @Nullable
  private static JSLanguageDialect dialectOfFileNoCache(@NotNull final PsiFile psiFile) {
    Language language = psiFile.getLanguage();

    if (language instanceof JSLanguageDialect) {
      return (JSLanguageDialect)language;
    }

    if (language == HTMLLanguage.INSTANCE) {
      return null;
    }

    if (JavaScriptSupportLoader.isMxmlOrFxgFile(psiFile)) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }

    // For in-memory copies the original file's VirtualFile is used; when there is none, as during
    // indexing, the one stored under IndexingDataKeys.VIRTUAL_FILE is tried.
    final VirtualFile virtualFile = psiFile.getOriginalFile().getVirtualFile();
    final VirtualFile tmpVirtualFile = virtualFile == null ? IndexingDataKeys.VIRTUAL_FILE.get(psiFile) : virtualFile;

    // The extension test ignores case, so "SWF" matches as well as "swf".
    if (tmpVirtualFile != null &&
        ("swf".equalsIgnoreCase(tmpVirtualFile.getExtension()) || "swc".equalsIgnoreCase(tmpVirtualFile.getExtension()))) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }
    if (tmpVirtualFile != null) {
      // Falls back to the file-type and configuration lookup; a null result there leaves the file
      // without a dialect.
      JSLanguageDialect suggestedDialect = getLanguageDialect(tmpVirtualFile, psiFile.getProject());
      if (suggestedDialect != null) return suggestedDialect;
    }

    return null;
  }

  @NotNull
  public static Language languageOfElement(@NotNull PsiElement element) {
    // A leaf token takes the language of its JS context element instead of the language it reports
    // itself.
    if (element instanceof LeafPsiElement) {
      PsiElement context = element.getContext();
      if (context instanceof JSElement) {
        return context.getLanguage();
      }
    }
    if (element instanceof XmlElement) {
      // Find JS PSI Elements under XML PSI Trees.
      final PsiFile file = element.getContainingFile();
      if (file != null) {
        // Uses the cached per-file dialect; when the file has none, the element keeps its own
        // language.
        final JSLanguageDialect languageDialect = getJSDialectOfFileOrNull(file);
        if (languageDialect != null) {
          return languageDialect;
        }
      }
    }

    // Default for every other element, so the result may be a non-JS language.
    return element.getLanguage();
  }

  /**
   * It is alternative to <code>languageOfElement</code>.
   * Please, consider carefully what method of these two to use.
   */
  @NotNull
  public static Language calculateJSLanguage(@NotNull PsiElement element) {
    // XML-backed classes always count as ECMA_SCRIPT_L4, whatever their file says.
    if (element instanceof XmlBackedJSClass) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }

    if (element instanceof PsiFile) {
      // Files resolve through the cached dialect, with JavascriptLanguage when none is found.
      return getJSDialectOfFile((PsiFile)element);
    }

    PsiElement parent = element.getContext();

    // Embedded JS that does not sit inside a JS element: a JSFile supplies its own language,
    // otherwise the language is derived from the embedded content's element type as used for
    // parsing.
    if (element instanceof JSEmbeddedContent && !(parent instanceof JSElement)) {
      PsiFile file = element.getContainingFile();

      Language language = file instanceof JSFile ?
                          file.getLanguage() :
                          JSEmbeddedContentImpl.getLanguageForParser(((JSEmbeddedContent)element).getElementType(), file, element.getProject());
      return language;
    }

    // Walks context links rather than parent links; the first stub element, block statement or
    // embedded content decides, and reaching a file uses that file's dialect.
    while (parent != null) {
      if (parent instanceof JSStubElementImpl
          || parent instanceof JSBlockStatementImpl
          || parent instanceof JSEmbeddedContent
        ) {
        return parent.getLanguage();
      }
      else if (parent instanceof PsiFile) {
        return getJSDialectOfFile((PsiFile)parent);
      }
      parent = parent.getContext();
    }

    // The walk ended without a decision; an invalid element throws instead of being given a
    // default, while a valid one defaults to plain JavaScript.
    if (!element.isValid()) {
      throw new PsiInvalidElementAccessException(element);
    }
    return JavascriptLanguage.INSTANCE;
  }

  @NotNull
  private static Language getJSDialectOfFile(@NotNull PsiFile psiFile) {
    final JSLanguageDialect dialect = getJSDialectOfFileOrNull(psiFile);
    return dialect != null ? dialect : JavascriptLanguage.INSTANCE;
  }

  @Nullable
  private static JSLanguageDialect getJSDialectOfFileOrNull(@NotNull PsiFile psiFile) {
    // PROVIDER runs only on a cache miss or after the file changes; otherwise the stored dialect,
    // possibly null, is returned.
    final CachedValuesManager manager = CachedValuesManager.getManager(psiFile.getProject());
    return manager.getParameterizedCachedValue(psiFile, KEY_DIALECT_HOLDER, PROVIDER, false, psiFile);
  }

  @Nullable
  public static JSLanguageDialect languageDialectOfElement(@NotNull PsiElement element) {
    Language language = languageOfElement(element);
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : null;
  }

  public static boolean isTypeScript(@NotNull final PsiElement element) {
    DialectOptionHolder dialect = dialectOfElement(element);
    // The TypeScript flag comes from the option holder, so elements without a dialect are never
    // TypeScript.
    return (dialect != null && dialect.isTypeScript);
  }

  /** Whether the file is a TypeScript definition file, *.d.ts (in any case). */
  public static boolean isTypeScriptDefinitionFile(@NotNull PsiFile file) {
    // Lowercases with Locale.ROOT so the check does not depend on the default locale; for example
    // "Lib.D.TS" matches.
    return isTypeScript(file) && file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".d.ts");
  }

  public static boolean isActionScript(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    // Compares by identity with the shared ECMA_4 holder.
    return dialect == DialectOptionHolder.ECMA_4;
  }

  public static boolean isJavaScript(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    // An element without a dialect counts as JavaScript, so non-JS elements also return true here.
    return dialect == null || dialect.isJavaScript();
  }

  public static boolean isTemplateJavaScript(@NotNull final PsiElement element) {
    String languageId = languageOfElement(element).getID();
    // Matches by exact language ID, so only languages with exactly these IDs qualify.
    return "VueJS".equals(languageId) || "AngularJS".equals(languageId);
  }

  public static boolean isJavaScriptFamily(@NotNull final PsiElement element) {
    // Everything that is not ActionScript counts, including elements of non-JS languages.
    return !isActionScript(element);
  }

  public static boolean isCoffeeScript(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isCoffeeScript;
  }

  public static boolean isES6(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isECMA6;
  }

  public static boolean isES6Dialect(final PsiElement element) {
    // Tries the option holder first, then the element's own language class, then the nearest
    // enclosing embedded content; getParentOfType searches strictly above the element, so each
    // recursion moves outward and ends at the outermost embedded content.
    if (isES6(element)) return true;
    Language language = element.getLanguage();
    if (language instanceof com.intellij.lang.javascript.dialects.ECMA6LanguageDialect ||
        language instanceof com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect ||
        language instanceof com.intellij.lang.javascript.dialects.FlowJSLanguageDialect) {
      return true;
    }
    JSEmbeddedContent embeddedContent = com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class);
    return embeddedContent != null && isES6Dialect(embeddedContent);
  }

  public static boolean isES6OrES6Target(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    // For TypeScript the preferred config's target decides: ES6 or NEXT gives true, any other
    // target false; without a config the dialect's own ES6 flag is used.
    if (dialect != null && dialect.isTypeScript) {
      final PsiFile containingFile = element.getContainingFile();

      final TypeScriptConfig config = TypeScriptConfigService.Provider.get(element.getProject())
        .getPreferableConfig(containingFile.getVirtualFile());
      if (config != null) {
        return config.getLanguageTarget() == TypeScriptConfig.LanguageTarget.ES6 ||
               config.getLanguageTarget() == TypeScriptConfig.LanguageTarget.NEXT;
      }
    }
    return dialect != null && dialect.isECMA6;
  }

  public static boolean isFlow(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isFlow;
  }

  public static boolean isTypeScriptOrFlow(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    // True when either flag is set on the holder.
    return dialect != null && (dialect.isTypeScript || dialect.isFlow);
  }

  public static boolean isJSX(@NotNull final PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isJSX;
  }

  @NotNull
  public static Language getJSLanguage(@NotNull final VirtualFile virtualFile) {
    FileType fileType = virtualFile.getFileType();

    Language lang = fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage():null;

    // A matching GWT extension takes precedence over the file type; otherwise a file type whose
    // language is a JS dialect yields that dialect, and everything else, including file types
    // without a language, yields JavascriptLanguage.
    return JavaScriptSupportLoader.GWT_DIALECT.getFileExtension().equals(virtualFile.getExtension())
           ? JavaScriptSupportLoader.GWT_DIALECT
           : lang instanceof JSLanguageDialect ? lang : JavascriptLanguage.INSTANCE;
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialect(@NotNull PsiElement element) {
    return languageDialectOfElement(element);
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialect(@NotNull VirtualFile file, @NotNull Project project) {
    // Three tries in order: JS-family file types combined with the configured level, then the file
    // type's language, then the language the project would use for this file's PSI.
    final JSLanguageDialect jsDialect = getLanguageDialectForJSFile(file, project);
    if (jsDialect != null) return jsDialect;

    Language lang = getJSLanguage(file);
    if (lang instanceof JSLanguageDialect) {
      return (JSLanguageDialect) lang;
    }
    lang = LanguageUtil.getLanguageForPsi(project, file);
    return lang instanceof JSLanguageDialect ? (JSLanguageDialect) lang : null;
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialectForJSFile(@NotNull VirtualFile file, @NotNull Project project) {
    // Substitution can replace the registered file type for this project; unwrapping gives the
    // type tested against JAVASCRIPT_FILE_TYPES.
    FileType fileType = SubstitutedFileType.substituteFileType(file, file.getFileType(), project);

    if (fileType instanceof SubstitutedFileType) {
      fileType = ((SubstitutedFileType)fileType).getFileType();
    }

    if (JAVASCRIPT_FILE_TYPES.contains(fileType)) {
      final JSLanguageLevel configured = getConfiguredJSLevel(file, project);
      // A file type without a default dialect of its own leaves the configured level to decide
      // alone.
      JSLanguageDialect jsLanguageDialect = fileType instanceof JavaScriptDialectFileType ?
                             ((JavaScriptDialectFileType)fileType).getDefaultLanguage() : null;
      return getCombinedLanguageDialect(configured, jsLanguageDialect);
    }

    return null;
  }

  @NotNull
  public static JSLanguageDialect getCombinedLanguageDialect(@NotNull final JSLanguageLevel configuredLanguage,
                                                             @Nullable final JSLanguageDialect fileSpecialLanguage) {
    // The configured dialect is kept when the file type has no default or when isAtLeast says it
    // covers that default; otherwise the file type's default dialect wins.
    if (fileSpecialLanguage == null || configuredLanguage.getDialect().isAtLeast(fileSpecialLanguage)) {
      return configuredLanguage.getDialect();
    }

    return fileSpecialLanguage;
  }

  @NotNull
  public static JSLanguageLevel getConfiguredJSLevel(@Nullable PsiFile file, @NotNull Project project)
  {
    // A null PsiFile skips the directory lookup and yields the project's level.
    VirtualFile virtualFile = file == null ? null : file.getViewProvider().getVirtualFile();

    return getConfiguredJSLevel(virtualFile, project);
  }

  @NotNull
  public static JSLanguageDialect getConfiguredJSVersion(@NotNull PsiFile file){
    return getConfiguredJSVersion(file.getViewProvider().getVirtualFile(), file.getProject());
  }

  @NotNull
  public static JSLanguageLevel getConfiguredJSLevel(@Nullable VirtualFile file, @NotNull Project project) {
    // Light files and injected windows are first mapped to their backing file, so the directory
    // setting of the real location applies.
    if (file instanceof LightVirtualFile) {
      VirtualFile originalFile = ((LightVirtualFile)file).getOriginalFile();

      if (originalFile != null) {
        file = originalFile;
      }
    }

    if (file instanceof VirtualFileWindow) {
      file = ((VirtualFileWindow)file).getDelegate();
    }

    // The level is looked up on the parent directory, not on the file itself.
    JSLanguageLevel level = file != null ? KEY.get(file.getParent()):null;

    if (level == null) {
      JSRootConfiguration rootConfiguration = JSRootConfiguration.getInstance(project);

      // Without a project configuration the default level is used, so the result is never null.
      level = rootConfiguration != null ? rootConfiguration.getLanguageLevel() : JSLanguageLevel.DEFAULT;
    }

    return level;
  }

  @NotNull
  public static JSLanguageDialect getConfiguredJSVersion(@Nullable VirtualFile file, @NotNull Project project){
    // Converts the resolved level into its dialect.
    return getConfiguredJSLevel(file, project).getDialect();
  }
}
