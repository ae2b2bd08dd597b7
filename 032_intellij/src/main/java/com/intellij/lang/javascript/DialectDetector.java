/*
 * Works out which JavaScript dialect or language applies to a file or element. dialectOfFile
 * caches, per PsiFile, the result of dialectOfFileNoCache, which checks the file's own language,
 * HTML, MXML/FXG files, swf/swc extensions and then the dialect configured for its virtual file.
 * languageOfElement climbs from an element to a deciding parent, embedded block or file and maps
 * the file's option holder to a Language. The is-predicates test flags on the cached holder.
 * getLanguageDialect for a virtual file reads a language level stored on its parent directory and
 * falls back to the project setting.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.dialects.JSLanguageLevelPusher;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectDetector {
  /**
   * Plain JavaScript, ES6 and JSX Harmony file types; JAVASCRIPT_FILE_TYPES holds the same three
   * in a list.
   */
  public static final FileType[] JAVASCRIPT_FILE_TYPES_ARRAY =
    {JavaScriptSupportLoader.JAVASCRIPT, ES6FileType.INSTANCE, JSXHarmonyFileType.INSTANCE};
  public static final Collection<FileType> JAVASCRIPT_FILE_TYPES = ContainerUtil.newArrayList(JAVASCRIPT_FILE_TYPES_ARRAY);
  /**
   * Key under which each PsiFile keeps its cached dialect holder.
   */
  private static final Key<ParameterizedCachedValue<DialectOptionHolder, PsiFile>> KEY_DIALECT_HOLDER =
    Key.create("JavaScript.Dialect.Holder");

  private static final ParameterizedCachedValueProvider<DialectOptionHolder, PsiFile> PROVIDER =
    new ParameterizedCachedValueProvider<DialectOptionHolder, PsiFile>() {
      @Override
      @Nullable
      public CachedValueProvider.Result<DialectOptionHolder> compute(final PsiFile file) {
        // The result depends only on the file, so it is recomputed after that file changes.
        return CachedValueProvider.Result.create(dialectOfFileNoCache(file), file);
      }
    };

  @Nullable
  public static DialectOptionHolder dialectOfElement(@Nullable PsiElement e) {
    if (e == null) {
      return null;
    }
    else {
      return dialectOfFile(e.getContainingFile());
    }
  }

  @Nullable
  public static DialectOptionHolder dialectOfFile(@Nullable final PsiFile file) {
    if (file == null) {
      return null;
    }
    // The trailing file is the parameter handed to PROVIDER.compute; the same file also holds the
    // cached value.
    return CachedValuesManager.getManager(file.getProject()).getParameterizedCachedValue(file, KEY_DIALECT_HOLDER, PROVIDER, false, file);
  }


  @Nullable
  private static DialectOptionHolder dialectOfFileNoCache(@NotNull PsiFile file) {
    final Language language = file.getLanguage();
    // A file whose language is already a JS dialect carries its option holder directly, so it
    // never reaches the virtual-file lookup.
    if (language instanceof JSLanguageDialect) {
      return ((JSLanguageDialect)language).getOptionHolder();
    }
    if (language == HTMLLanguage.INSTANCE) {
      return DialectOptionHolder.JS_1_5;
    }
    if (JavaScriptSupportLoader.isMxmlOrFxgFile(file)) {
      return DialectOptionHolder.ECMA_4;
    }

    // The original file is used so a copy resolves to the virtual file it was made from; when
    // there is none, the virtual file recorded during indexing is tried.
    VirtualFile vFile = file.getOriginalFile().getVirtualFile();
    vFile = vFile == null ? IndexingDataKeys.VIRTUAL_FILE.get(file) : vFile;

    // Extensions swf and swc, compared ignoring case, map to ECMA_4 before any configured dialect
    // is consulted.
    if (vFile != null && ("swf".equalsIgnoreCase(vFile.getExtension()) || "swc".equalsIgnoreCase(vFile.getExtension()))) {
      return DialectOptionHolder.ECMA_4;
    }
    if (vFile != null) {
      // The cast holds because the virtual-file overload of getLanguageDialect returns a
      // JSLanguageDialect.
      Language configuredLanguage = getLanguageDialect(vFile, file.getProject());
      if (configuredLanguage != null) {
        return ((JSLanguageDialect)configuredLanguage).getOptionHolder();
      }
    }
    // Plain JavaScript with no configured dialect falls back to JS 1.5; any other language gives
    // null.
    if (language instanceof JavascriptLanguage) return DialectOptionHolder.JS_1_5;
    return null;
  }

  @NotNull
  public static Language languageOfElement(@NotNull PsiElement element) {
    // Files, XML-backed classes and package wrappers are settled before the parent is looked at.
    if (element instanceof PsiFile) {
      return languageOfFile(((PsiFile)element));
    }
    if (element instanceof XmlBackedJSClass) {
      //XmlBackedClasses work only for ActionScript at the moment
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }
    if (element instanceof JSPackageWrapper) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }

    final PsiElement parent = element.getParent();
    // An element directly under a stub-based JS element or a block statement takes that parent's
    // language without climbing to the file.
    if (parent instanceof JSStubElementImpl || parent instanceof JSBlockStatementImpl) {
      return parent.getLanguage();
    }
    else if (element instanceof JSEmbeddedContent && !(parent instanceof JSElement)) {
      PsiFile file = element.getContainingFile();
      // Embedded content not nested in another JS element takes its dialect from the containing JS
      // file, or else the language of its own element type.
      Language language = file instanceof JSFile ? languageOfFile((JSFile)file) : element.getNode().getElementType().getLanguage();
      assert language != null;
      return language;
    }
    else {
      // Otherwise it climbs from the parent, itself included, to the nearest embedded content or
      // file: a file is mapped through its dialect, embedded content gives its own language, and
      // with neither the element's own language is used.
      PsiElement root = PsiTreeUtil.getNonStrictParentOfType(parent, JSEmbeddedContent.class, PsiFile.class);
      Language language = root instanceof PsiFile ? languageOfFile(((PsiFile)root)) :
                          root != null ? root.getLanguage() : element.getLanguage();
      assert language != null;
      return language;
    }
  }

  private static Language languageOfFile(@NotNull PsiFile file) {
    // Maps the cached holder to its Language; E4X, APPLE_JS and JS_1_5 through JS_1_8 all become
    // plain JavaScript.
    DialectOptionHolder d = dialectOfFile(file);
    if (d != null) {
      switch (d) {
        case ECMA_4:
          return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        case TS:
          return JavaScriptSupportLoader.TYPESCRIPT;
        case E4X:
        case APPLE_JS:
        case JS_1_5:
        case JS_1_6:
        case JS_1_7:
        case JS_1_8:
          return JavascriptLanguage.INSTANCE;
        case JSX:
          return JavaScriptSupportLoader.JSX_HARMONY;
        case ECMA_6:
          return JavaScriptSupportLoader.ECMA_SCRIPT_6;
        case TSX:
          return JavaScriptSupportLoader.TYPESCRIPT_JSX;
        case GWT:
          return JavaScriptSupportLoader.GWT_DIALECT;
        case NASHORN:
          return JavaScriptSupportLoader.NASHORN_JS;
        case FLOW:
          return JavaScriptSupportLoader.FLOW_JS;
        // Holders not listed, and a null holder, fall through to the file's own language.
        default:
      }
    }
    return file.getLanguage();
  }

  @Nullable
  public static JSLanguageDialect languageDialectOfElement(@NotNull PsiElement element) {
    Language guessedLanguage = languageOfElement(element);
    Language fileLanguage = element.getContainingFile().getLanguage();
    // The guessed language wins when it is a dialect; otherwise the containing file's language is
    // used, and null comes back when neither is a JS dialect.
    return guessedLanguage instanceof JSLanguageDialect ? (JSLanguageDialect)guessedLanguage
                                                        : (fileLanguage instanceof JSLanguageDialect ? (JSLanguageDialect)fileLanguage : null);
  }

  public static boolean isTypeScript(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    final DialectOptionHolder holder = file != null ? dialectOfFile(file) : null;
    return holder != null &&  holder.isTypeScript;
  }

  public static boolean isTypeScriptDefinitionFile(@NotNull PsiFile file) {
    // Both conditions must hold: the TS holder exactly, so a TSX file fails, and a name ending in
    // .d.ts in any case, so "Lib.D.TS" passes.
    return dialectOfFile(file) == DialectOptionHolder.TS && file.getName().toLowerCase().endsWith(".d.ts");
  }

  public static boolean isActionScript(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    final DialectOptionHolder d = file != null ? dialectOfFile(file) : null;
    // Only ECMA_4 counts as ActionScript; an element without a containing file gives false.
    return d == DialectOptionHolder.ECMA_4;
  }

  public static boolean isJavaScript(@NotNull PsiElement element) {
    DialectOptionHolder d = dialectOfElement(element);
    return d != null && d.isJavaScript();
  }

  public static boolean isES6(@NotNull PsiElement element) {
    DialectOptionHolder d = dialectOfElement(element);
    return d != null && d.isECMA6;
  }

  public static boolean isJSX(@NotNull PsiElement element) {
    DialectOptionHolder d = dialectOfElement(element);
    return d != null && d.isJSX;
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialect(@NotNull PsiElement psi) {
    // Works on the original file so a copy resolves like its source; a file whose language is
    // already a dialect returns it at once.
    PsiFile containingFile = psi.getContainingFile().getOriginalFile();
    Language language = containingFile.getLanguage();
    if (language instanceof JSLanguageDialect) {
      return (JSLanguageDialect)language;
    }

    VirtualFile virtualFile = containingFile.getVirtualFile();
    // The virtual file is sought in order from the file, the indexing data and the view provider.
    if (virtualFile == null) {
      virtualFile = IndexingDataKeys.VIRTUAL_FILE.get(containingFile);
    }
    if (virtualFile == null) {
      virtualFile = containingFile.getViewProvider().getVirtualFile();
    }
    return getLanguageDialect(virtualFile, psi.getProject());
  }

  @NotNull
  public static Language getJSLanguage(@NotNull VirtualFile file) {
    FileType fileType = file.getFileType();
    Language javascriptDialect = null;
    if (fileType instanceof LanguageFileType) {
      javascriptDialect = ((LanguageFileType)fileType).getLanguage();
    }
    // A file with the GWT dialect's extension is GWT whatever its file type; otherwise a file type
    // whose language is a JS dialect keeps it, and anything else becomes plain JavaScript.
    final Language result = JavaScriptSupportLoader.GWT_DIALECT.getFileExtension().equals(file.getExtension()) ?
                            JavaScriptSupportLoader.GWT_DIALECT :
                            javascriptDialect instanceof JSLanguageDialect
                            ? javascriptDialect
                            : JavascriptLanguage.INSTANCE;

    assert result != null;
    return result;
  }

  @Nullable
  public static JSLanguageDialect getLanguageDialect(@NotNull VirtualFile file, @NotNull Project project) {
    FileType fileType = file.getFileType();
    // Only the plain JavaScript and JSX Harmony file types read the language level stored on the
    // parent directory.
    if (fileType == JavaScriptSupportLoader.JAVASCRIPT || fileType == JSXHarmonyFileType.INSTANCE) {
      JSLanguageLevel languageLevel = JSLanguageLevelPusher.KEY.get(file.getParent());
      JSLanguageDialect dialect = languageLevel != null ? languageLevel.getDialect() : null;
      if (fileType == JSXHarmonyFileType.INSTANCE) {
        // For a JSX Harmony file the directory level matters only when it selects Flow; any other
        // level, or none, gives JSX Harmony.
        if (dialect == JavaScriptSupportLoader.FLOW_JS) {
          return dialect;
        }
        return JavaScriptSupportLoader.JSX_HARMONY;
      } else {
        // A plain JavaScript file uses the directory's dialect, or the project-wide language level
        // when the directory has none.
        return dialect != null ? dialect : JSRootConfiguration.getInstance(project).getLanguageLevel().getDialect();
      }
    }
    Language language = getJSLanguage(file);
    // Other file types take the language from getJSLanguage; null comes back when it is not a
    // dialect.
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : null;
  }

  public static boolean isES6Dialect(final PsiElement element) {
    // Checks the cached file dialect first, then the element's own language, then its enclosing
    // embedded content; an ES6 script inside an HTML file can pass by the later checks even though
    // the file's holder is JS 1.5.
    if (DialectDetector.isES6(element)) {
      return true;
    }

    Language language = element.getLanguage();
    if (language instanceof ECMA6LanguageDialect || language instanceof JSXHarmonyLanguageDialect || language instanceof FlowJSLanguageDialect) {
      return true;
    }

    JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class);
    // getParentOfType starts above the given element, so each recursive call climbs strictly
    // higher and the recursion stops at the outermost embedded content.
    return embeddedContent != null && isES6Dialect(embeddedContent);
  }
}
