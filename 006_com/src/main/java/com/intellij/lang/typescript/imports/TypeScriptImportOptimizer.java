/*
 * Builds the optimize-imports result for TypeScript files. It covers the file and every TypeScript
 * module nested in it through direct module children, and handles the TypeScript import statements
 * found directly in each. getModulesInfo gathers these scopes with getAllModules. For scopes that
 * ES6PsiUtil treats as external modules, it also adds what a FlowImportOptimizer reports. getInfo
 * then finds the unused imports, sorts a copy of the statements by code style settings and renders
 * the surviving ones as text. That text is returned in an UnusedModuleInfo together with the
 * original statements it replaces.
 */
package com.intellij.lang.typescript.imports;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.ES6ImportOptimizer;
import com.intellij.lang.javascript.imports.FlowImportOptimizer;
import com.intellij.lang.javascript.imports.JSModuleImportOptimizerBase;
import com.intellij.lang.javascript.imports.JSOptimizeImportUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportOptimizer extends JSModuleImportOptimizerBase {
  @Override
  public boolean supports(@NotNull PsiFile file) {
    // getAllModules casts the file to JSFile, so getModulesInfo relies on callers passing only
    // files accepted here.
    return file instanceof JSFile && DialectDetector.isTypeScript(file);
  }

  @NotNull
  @Override
  public Collection<UnusedModuleInfo> getModulesInfo(@NotNull PsiElement scope) {
    // The file's scope walks its modules itself (getAllModules), so the base's per-module calls add nothing.
    if (!(scope instanceof PsiFile)) return ContainerUtil.emptyList();
    PsiFile file = (PsiFile)scope;
    Collection<UnusedModuleInfo> result = new SmartList<>();
    // One optimizer instance is reused for every module in the loop below.
    ES6ImportOptimizer es6Optimizer = new FlowImportOptimizer();

    Collection<PsiElement> modules = getAllModules(file);

    for (PsiElement module : modules) {
      // An external module gets the ES6 infos in addition to, not instead of, its own TypeScript
      // import info below.
      if (ES6PsiUtil.isExternalModule(module)) {
        result.addAll(es6Optimizer.getModulesInfo(module));
      }
      UnusedModuleInfo info = getInfo(file, module);
      // Scopes without any TypeScript import statement give null and add nothing.
      if (info == null) continue;
      result.add(info);
    }

    return result;
  }

  @NotNull
  private static Collection<PsiElement> getAllModules(@NotNull PsiFile file) {
    // The file comes first, then nested modules level by level: a file holding module A, which
    // holds module B, gives [file, A, B].
    ArrayList<PsiElement> result = new ArrayList<>();
    result.add(file);

    Deque<JSElement> toProcess = new ArrayDeque<>();
    toProcess.add((JSFile)file);
    while (!toProcess.isEmpty()) {
      // add appends to the tail and pop takes from the head, so the deque acts as a FIFO queue and
      // the walk is breadth-first.
      JSElement current = toProcess.pop();
      PsiElement[] modules = getDirectChildModules(current);
      for (PsiElement module : modules) {
        // Only TypeScriptModule children are reported and descended into; other children matching
        // MODULES are ignored.
        if (module instanceof TypeScriptModule) {
          result.add(module);
          toProcess.add((JSElement)module);
        }
      }
    }

    return result;
  }

  private static PsiElement[] getDirectChildModules(@NotNull JSElement context) {
    return JSStubBasedPsiTreeUtil.getChildrenByType(context, JSExtendedLanguagesTokenSetProvider.MODULES);
  }

  @Nullable
  private static UnusedModuleInfo getInfo(@NotNull PsiFile file, @NotNull PsiElement module) {
    // The cast holds because getAllModules yields only the JSFile and TypeScriptModule elements
    // that it cast to JSElement.
    List<TypeScriptImportStatement> imports = getImports((JSElement)module);

    if (imports.isEmpty()) return null;

    // The unused set is computed on the unsorted list; the later sort does not change which
    // statements it contains.
    Set<TypeScriptImportStatement> unusedImports = getUnusedImports(imports);
    final List<String> texts = getNewImportTexts(file, imports, unusedImports);

    return new UnusedModuleInfo() {
      @NotNull
      @Override
      public List<String> getImportTexts() {
        return texts;
      }

      @Nullable
      @Override
      public PsiElement getAnchor() {
        // imports keeps document order, because sorting works on a copy, so the anchor is the
        // first import in the source.
        return ContainerUtil.getFirstItem(imports);
      }

      @NotNull
      @Override
      public List<PsiElement> getOldImports() {
        // A fresh list is returned on each call, so callers can change it without touching the
        // captured imports.
        return new ArrayList<PsiElement>(imports);
      }
    };
  }

  private static List<String> getNewImportTexts(@NotNull PsiFile file,
                                                @NotNull List<TypeScriptImportStatement> imports,
                                                @NotNull Set<TypeScriptImportStatement> unusedImports) {
    List<String> importsResult = new ArrayList<>();

    // Sorting a copy keeps the original order for getAnchor and getOldImports.
    final ArrayList<TypeScriptImportStatement> importsForProcessing = new ArrayList<>(imports);
    sortImports(file, importsForProcessing);

    String semicolon = JSCodeStyleSettings.getSemicolon(file);
    // document may be null; it is passed unchecked to the JSOptimizeImportUtil helpers and to
    // getImportText, which accepts null.
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);

    for (TypeScriptImportStatement statement : importsForProcessing) {
      // An unused import is still kept when its unused state is suppressed.
      if (!unusedImports.contains(statement) || ES6UnusedImportsHelper.isTypeScriptSuppressedUnused(statement)) {
        // Leading comments are collected so they move together with their import after sorting.
        List<PsiElement> prevComments = JSOptimizeImportUtil.getPrevComments(document, statement);

        List<String> current = new SmartList<>();
        current.addAll(JSOptimizeImportUtil.getPrevCommentsAsStrings(prevComments));
        current.add(getImportText(document, statement, semicolon));

        JSOptimizeImportUtil.fillImportsWithNewLines(importsResult, statement, current);
      }
    }
    return importsResult;
  }

  private static String getImportText(@Nullable Document document, @NotNull TypeScriptImportStatement statement, @NotNull String semicolon) {
    StringBuilder builder = new StringBuilder();
    // Trailing semicolons are normalised: "  import a = b.c;  " is trimmed to "import a = b.c;",
    // loses its one trailing ";" and then gets the style's semicolon, which may be ";" or "".
    builder.append(StringUtil.trimEnd(StringUtil.trim(statement.getText()), ";")).append(semicolon);

    // Comments on the same line as the statement are appended after the semicolon.
    JSOptimizeImportUtil.addSameLineComments(document, statement, builder);

    return builder.toString();
  }

  private static void sortImports(@NotNull PsiFile file, @NotNull List<TypeScriptImportStatement> imports) {
    final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(file);
    final Comparator<String> moduleComparator = ES6ImportPsiUtil.getStringImportFromComparator();
    final Comparator<String> memberComparator = ES6ImportPsiUtil.getStringImportMemberComparator(file);

    // External references are compared by module name. Internal references to the same entity are
    // compared by import name, and other internal references by entity text. A statement with only
    // an external reference sorts before one with only an internal reference.
    ContainerUtil.sort(imports, (o1, o2) -> {
      final TypeScriptEntityName internalModuleReference1 = o1.getInternalModuleReference();
      final TypeScriptEntityName internalModuleReference2 = o2.getInternalModuleReference();
      final TypeScriptExternalModuleReference externalModuleReference1 = o1.getExternalModuleReference();
      final TypeScriptExternalModuleReference externalModuleReference2 = o2.getExternalModuleReference();

      if (externalModuleReference1 != null && externalModuleReference2 != null) {
        // With module-name sorting off, a comparison of two external references returns 0.
        if (!settings.IMPORT_SORT_MODULE_NAME) {
          return 0;
        }
        String name1 = getExternalModuleReferenceText(externalModuleReference1);
        String name2 = getExternalModuleReferenceText(externalModuleReference2);
        return moduleComparator.compare(name1, name2);
      }
      else if (internalModuleReference1 != null && internalModuleReference2 != null) {
        final String text1 = StringUtil.trim(StringUtil.notNullize(internalModuleReference1.getText()));
        final String text2 = StringUtil.trim(StringUtil.notNullize(internalModuleReference2.getText()));

        if (text1.equals(text2)) {
          // For example, "import y = A.B" and "import x = A.B" are ordered by x and y through the
          // member comparator, even when module-name sorting is off.
          return memberComparator.compare(o1.getName(), o2.getName());
        }
        if (!settings.IMPORT_SORT_MODULE_NAME) {
          return 0;
        }
        return moduleComparator.compare(text1, text2);
      }
      else {
        // Mixed case: if o1 has no internal reference and o2 has one, the result is -1, so o1
        // sorts first.
        return internalModuleReference1 == null ? -1 : 1;
      }
    });
  }

  @NotNull
  private static String getExternalModuleReferenceText(@Nullable TypeScriptExternalModuleReference externalModuleReference1) {
    // Unquoting makes "'./foo'" and "\"./foo\"" compare the same, as ./foo. A null reference or
    // null text gives "".
    return externalModuleReference1 == null ? "" : StringUtil.unquoteString(StringUtil.notNullize(externalModuleReference1.getReferenceText()));
  }

  private static List<TypeScriptImportStatement> getImports(@NotNull JSElement module) {
    // The instanceof filter drops any child of the import element type that is not a
    // TypeScriptImportStatement.
    return Arrays.stream(JSStubBasedPsiTreeUtil.getChildrenByType(module, TYPESCRIPT_IMPORT))
      .filter(el -> el instanceof TypeScriptImportStatement)
      .map(el -> (TypeScriptImportStatement)el)
      .collect(Collectors.toList());
  }

  private static Set<TypeScriptImportStatement> getUnusedImports(@NotNull Collection<TypeScriptImportStatement> imports) {
    Set<TypeScriptImportStatement> result = new HashSet<>();
    for (final PsiElement currentImport : imports) {
      // ES6UnusedImportsHelper decides on each statement; suppression is checked later, in
      // getNewImportTexts.
      if (currentImport instanceof TypeScriptImportStatement && ES6UnusedImportsHelper.isUnusedTypeScriptImport((TypeScriptImportStatement)currentImport)) {
        result.add((TypeScriptImportStatement)currentImport);
      }
    }
    return result;
  }

  /**
   * Element types used by getImports to find import statements among a module's direct children.
   */
  public static final TokenSet TYPESCRIPT_IMPORT = TokenSet.create(TypeScriptElementTypes.IMPORT_STATEMENT);
}
