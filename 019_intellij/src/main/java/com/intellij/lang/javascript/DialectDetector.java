/*
 * Works out which JavaScript-family language or dialect applies to a PSI element, a PSI file or a
 * virtual file, and answers dialect questions (TypeScript, ActionScript, ES6, Flow, JSX) from that
 * dialect's option holder. Element queries go through languageOfElement, which sends files to a
 * per-file cached value and resolves other elements through their context chain. The cached value
 * is computed by dialectOfFileNoCache, which checks the file's own language, MXML/FXG and swf/swc
 * files, and then the virtual file's type and the configured language level. Every boolean
 * predicate derives from dialectOfElement, so all of them share the file cache.
 */
package com.intellij.lang.javascript;

import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.dialects.JSLanguageLevelPusher;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectDetector {
  /**
   * File types whose dialect comes from the configured language level rather than being fixed;
   * getLanguageDialectForJSFile checks membership in the collection built from this array.
   */
  public static final FileType[] JAVASCRIPT_FILE_TYPES_ARRAY = new FileType[]{JavaScriptSupportLoader.JAVASCRIPT,
                                                                              ES6FileType.INSTANCE,
                                                                              JSXHarmonyFileType.INSTANCE,
                                                                              FlowJSFileType.INSTANCE};
  public static final Collection<FileType> JAVASCRIPT_FILE_TYPES = ContainerUtil.newArrayList(JAVASCRIPT_FILE_TYPES_ARRAY);
  /**
   * Yields null both for a null element and whenever the resolved language is not a
   * JSLanguageDialect, for example an HTML file, whose cached dialect is null so its own language
   * is returned.
   */
  @Nullable
  public static DialectOptionHolder dialectOfElement(@Nullable PsiElement element) {
    if (element == null) return null;
    Language language = languageOfElement(element);
    if (language instanceof JSLanguageDialect) {
      return ((JSLanguageDialect)language).getOptionHolder();
    }
    return null;
  }

  @Nullable
  public static DialectOptionHolder dialectOfFile(@Nullable PsiFile file) {
    return dialectOfElement(file);
  }

  /**
   * The order of checks matters: a language that is already a dialect wins, and HTML returns null
   * before any virtual-file lookup so HTML files keep their own language instead of picking up a
   * configured JS level.
   */
  @Nullable
  private static JSLanguageDialect dialectOfFileNoCache(@NotNull PsiFile file) {
    Language language = file.getLanguage();
    if (language instanceof JSLanguageDialect) {
      return (JSLanguageDialect)language;
    }
    else if (language == HTMLLanguage.INSTANCE) {
      return null;
    }

    if (JavaScriptSupportLoader.isMxmlOrFxgFile(file)) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }

    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    // Uses the original file's virtual file, since copies and in-memory files may have none;
    // during indexing the file may only be reachable through the indexing data key.
    virtualFile = virtualFile != null ? virtualFile : IndexingDataKeys.VIRTUAL_FILE.get(file);

    // Files with a swf or swc extension always resolve to ECMA_SCRIPT_L4, whatever their
    // registered file type.
    if (virtualFile != null &&
        ("swf".equalsIgnoreCase(virtualFile.getExtension()) || "swc".equalsIgnoreCase(virtualFile.getExtension()))) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }
    if (virtualFile != null) {
      JSLanguageDialect dialect = getLanguageDialect(virtualFile, file.getProject());

      if (dialect != null) return dialect;
    }
    return null;
  }

  /**
   * Files use the cached per-file dialect; XML-backed classes and package wrappers are fixed to
   * ECMA_SCRIPT_L4; any other element inherits the language of its nearest meaningful context.
   */
  @NotNull
  public static Language languageOfElement(@NotNull PsiElement element) {
    if (element instanceof PsiFile) {
      return languageOfFile((PsiFile)element);
    }
    else if (element instanceof XmlBackedJSClass) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }
    else if (element instanceof JSPackageWrapper) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }
    else {
      // Try to use the context to provide the language.
      final PsiElement context = element.getContext();
      // A stub or block-statement context already carries the resolved language, so no walk up the
      // tree is needed.
      if (context instanceof JSStubElementImpl || context instanceof JSBlockStatementImpl) {
        return context.getLanguage();
      }

      // Embedded content that is not nested in another JS element takes the containing JSFile's
      // dialect; in any other host file, the language is chosen by the parser for its element
      // type.
      if (element instanceof JSEmbeddedContent && !(context instanceof JSElement)) {
        final PsiFile file = element.getContainingFile();
        final Language language = file instanceof JSFile
                                  ? languageOfFile(file)
                                  : JSEmbeddedContentImpl.getLanguageForParser(((JSEmbeddedContent)element).getElementType(), file, element.getProject());
        return language;
      }

      // Starts at the context itself (not strict), looking for the nearest embedded content or
      // file; if neither is found, the element's own language is used.
      PsiElement parent = PsiTreeUtil.getContextOfType(context, false, JSEmbeddedContent.class, PsiFile.class);
      Language language;
      if (parent instanceof PsiFile) {
        language = languageOfFile((PsiFile)parent);
      }
      else if (parent instanceof JSEmbeddedContent) {
        language = parent.getLanguage();
      }
      else  {
        language = element.getLanguage();
      }
      return language;
    }
  }

  @NotNull
  private static Language languageOfFile(@NotNull final PsiFile file) {
    final CachedValuesManager manager = CachedValuesManager.getManager(file.getProject());
    // The per-file dialect is stored under KEY_DIALECT_HOLDER and computed by PROVIDER. When the
    // provider yields null, the file's declared language is returned instead.
    final JSLanguageDialect value = manager.getParameterizedCachedValue(file, KEY_DIALECT_HOLDER, PROVIDER, false, file);
    return value != null
           ? value
           : file.getLanguage();
  }

  @Nullable
  public static JSLanguageDialect languageDialectOfElement(@NotNull PsiElement element) {
    Language language = languageOfElement(element);
    return language instanceof JSLanguageDialect
           ? (JSLanguageDialect)language
           : null;
  }

  public static boolean isTypeScript(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    return dialectOptionHolder != null && dialectOptionHolder.isTypeScript;
  }

  public static boolean isTypeScriptDefinitionFile(@NotNull PsiFile file) {
    final DialectOptionHolder dialectOptionHolder = dialectOfFile(file);
    return dialectOptionHolder != null && dialectOptionHolder.isTypeScript && TypeScriptUtil.isDefinitionFile(file.getName());
  }

  public static boolean isActionScript(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    // Compares by identity, so only the ECMA_4 holder counts as ActionScript.
    return dialectOptionHolder == DialectOptionHolder.ECMA_4;
  }

  public static boolean isJavaScript(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    // Also true when no dialect resolves, so elements of non-JS languages count as JavaScript
    // here.
    return dialectOptionHolder == null || dialectOptionHolder.isJavaScript();
  }

  // True for every dialect except ActionScript.
  public static boolean isJavaScriptFamily(@NotNull PsiElement element) {
    return !isActionScript(element);
  }

  public static boolean isES6(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    return dialectOptionHolder != null && dialectOptionHolder.isECMA6;
  }

  public static boolean isFlow(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    return dialectOptionHolder != null && dialectOptionHolder.isFlow;
  }

  public static boolean isJSX(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    return dialectOptionHolder != null && dialectOptionHolder.isJSX;
  }

  @NotNull
  public static Language getJSLanguage(@NotNull VirtualFile file) {
    FileType ft = file.getFileType();
    Language lang = (ft instanceof LanguageFileType)? ((LanguageFileType)ft).getLanguage(): null;
    if (JavaScriptSupportLoader.GWT_DIALECT.getFileExtension().equals(file.getExtension())) {
      lang = JavaScriptSupportLoader.GWT_DIALECT;
    } else if (!(lang instanceof JSLanguageDialect)) {
      lang = JavascriptLanguage.INSTANCE;
    }
    return lang;
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialect(@NotNull VirtualFile file, @NotNull Project project) {
    JSLanguageDialect fileVersion = getLanguageDialectForJSFile(file, project);
    if (fileVersion != null) {
      return fileVersion;
    }
    Language lang = getJSLanguage(file);
    if (lang instanceof JSLanguageDialect) {
      return (JSLanguageDialect)lang;
    }

    lang = LanguageUtil.getLanguageForPsi(project, file);
    return lang instanceof JSLanguageDialect ? (JSLanguageDialect)lang : null;
  }


  @Nullable
  public static JSLanguageDialect getLanguageDialectForJSFile(@NotNull VirtualFile file, @NotNull Project project) {
    final FileType ft = file.getFileType();
    if (JAVASCRIPT_FILE_TYPES.contains(ft)) {
      final JSLanguageDialect configuredJSVersion = getConfiguredJSVersion(file, project);
      if (ft instanceof JavaScriptDialectFileType) {
        final JSLanguageDialect defaultLevel = ((JavaScriptDialectFileType)ft).getDefaultLanguage();
        DialectOptionHolder defaultLevelHolder = defaultLevel.getOptionHolder();
        DialectOptionHolder configuredOptionHolder = configuredJSVersion.getOptionHolder();
        if (!configuredOptionHolder.isAtLeast(defaultLevelHolder)) {
          return defaultLevel;
        }
      }
      return configuredJSVersion;
    }
    return null;
  }

  @NotNull
  public static JSLanguageDialect getConfiguredJSVersion(@NotNull final PsiFile psiFile) {
    return getConfiguredJSVersion(psiFile.getViewProvider().getVirtualFile(), psiFile.getProject());
  }

  @NotNull
  public static JSLanguageDialect getConfiguredJSVersion(@NotNull VirtualFile file, @NotNull final Project project) {
    if (file instanceof LightVirtualFile) {
      final VirtualFile originalFile = ((LightVirtualFile)file).getOriginalFile();
      if (originalFile != null) file = originalFile;
    }
    if (file instanceof VirtualFileWindow) {
      final VirtualFile delegate = ((VirtualFileWindow)file).getDelegate();
      if (delegate != null) file = delegate;
    }

    final VirtualFile parent = file.getParent();

    // A level pushed onto the parent directory takes priority. Without one, the project's root
    // configuration is used, or JSLanguageLevel.DEFAULT when there is no configuration.
    JSLanguageLevel languageLevel = JSLanguageLevelPusher.KEY.get(parent);
    if (languageLevel == null) {
      final JSRootConfiguration rootConfiguration = JSRootConfiguration.getInstance(project);
      languageLevel = rootConfiguration != null ? rootConfiguration.getLanguageLevel() : JSLanguageLevel.DEFAULT;
    }

    final JSLanguageDialect dialect = languageLevel.getDialect();
    return dialect;
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialect(@NotNull PsiElement psi) {
    return languageDialectOfElement(psi);
  }

  private final static Key<ParameterizedCachedValue<JSLanguageDialect, PsiFile>> KEY_DIALECT_HOLDER = Key.create("JavaScript.Dialect.Holder");
  /**
   * The result depends only on the file, so the cached dialect is recomputed after any change to
   * that file.
   */
  private final static ParameterizedCachedValueProvider<JSLanguageDialect, PsiFile> PROVIDER = new ParameterizedCachedValueProvider<JSLanguageDialect, PsiFile>() {
    @Override
    @Nullable
    public CachedValueProvider.Result<JSLanguageDialect> compute(final PsiFile file) {
      return CachedValueProvider.Result.create(dialectOfFileNoCache(file), file);
    }
  };
}
