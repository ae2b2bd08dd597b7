/*
 * Optimizes ES6 import declarations in JavaScript dialects that support them. processFile reads
 * the file's import declarations and asks ES6UnusedImportsHelper which bindings and specifiers are
 * unused. From that it computes replacement statement texts right away, grouped by module path and
 * merged or not according to the merge-imports setting. The returned Runnable later parses and
 * reformats those texts, inserts them before the first original declaration, and then deletes
 * every original declaration along with the whitespace between imports. The texts are fixed when
 * processFile runs, not when the Runnable runs.
 */
package com.intellij.lang.typescript.imports;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.imports.ES6UnusedImportsHelper.UnusedInfo;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ES6ImportOptimizer implements ImportOptimizer {
  @Override
  public boolean supports(PsiFile file) {
    if(!(file instanceof JSFile)) {
      return false;
    }
    DialectOptionHolder holder = DialectDetector.dialectOfFile((JSFile) file);
    // A file whose dialect cannot be determined is treated as unsupported.
    return holder != null && holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS);
  }

  @NotNull
  @Override
  public Runnable processFile(final PsiFile file) {
    PsiElement[] children = JSResolveUtil.getStubbedChildren(file, ES6ImportPsiUtil.ES6_IMPORT_DECLARATION);
    // With no import declarations there is nothing to rewrite, so a no-op runnable is returned.
    if (children.length == 0) {
      Runnable runnable = EmptyRunnable.INSTANCE;
      return runnable;
    }

    final Collection<ES6UnusedImportsHelper.UnusedInfo> infos = ContainerUtil.newArrayList();
    for (PsiElement child : children) {
      if (child instanceof ES6ImportDeclaration) {
        ES6UnusedImportsHelper.UnusedInfo unusedInfo = ES6UnusedImportsHelper.getInfo((ES6ImportDeclaration) child);
        infos.add(unusedInfo);
      }
    }

    // The infos keep the order of children, so their first entry is the first declaration and
    // serves as the insertion anchor later.
    final List<String> importTexts = buildNewImportsText(file, infos);
    final Project project = file.getProject();
    Runnable optimizeRunnable = new Runnable() {
      @Override
      public void run() {
        // If the file cannot be made writable, the run stops before any change.
        if (!CommonRefactoringUtil.checkReadOnlyStatus(file)) {
          return;
        }

        // When every import is unused the list is empty, so nothing is inserted but all
        // declarations are still deleted below.
        if (!importTexts.isEmpty()) {
          // The joined texts are parsed into a scratch file of the same dialect so the code style
          // can be applied by reformatting before the nodes are copied.
          PsiFile newFile = JSChangeUtil.createJSFileFromText(project, StringUtil.join(importTexts, "\n"), DialectDetector.getLanguageDialect(file));
          CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
          codeStyleManager.reformat(newFile);

          // importTexts can only be non-empty when infos has entries, so the first item exists
          // here.
          UnusedInfo item = ContainerUtil.getFirstItem(infos);
          assert item != null;
          ES6ImportDeclaration anchor = item.getDeclaration();
          PsiElement parent = anchor.getParent();
          // The scratch file's whole child range goes before the anchor; the anchor itself is
          // removed by the loop below.
          parent.addRangeBefore(newFile.getFirstChild(), newFile.getLastChild(), anchor);
        }

        // Each original declaration is removed, including the anchor. Surrounding whitespace is
        // removed first so the new block is not left with gaps.
        for (UnusedInfo info : infos) {
          ES6ImportDeclaration declaration = info.getDeclaration();
          deleteSiblingWhitespaceBetweenImports(declaration, true, true);
          declaration.delete();
        }
      }
    };
    return optimizeRunnable;
  }

  @NotNull
  private static List<String> buildNewImportsText(@NotNull PsiFile file,
                                                  @NotNull Collection<UnusedInfo> infos) {
    // Declarations are grouped by their unquoted module path in first-seen order, because the map
    // is a LinkedMultiMap.
    MultiMap<String, UnusedInfo> result = groupByFromClause(infos);
    boolean merge = JSApplicationSettings.getInstance().isMergeImports();
    List<String> importsResult = ContainerUtil.newArrayList();
    for (Map.Entry<String, Collection<UnusedInfo>> entry : result.entrySet()) {
      String fromPart = entry.getKey();
      // With merging on, one call combines all declarations of a module. With merging off, each
      // declaration is processed alone, wrapped as a one-element list.
      if (merge) {
        importsResult.addAll(getImportBodyText(file, entry.getValue(), fromPart));
      } else {
        for (UnusedInfo info : entry.getValue()) {
          importsResult.addAll(getImportBodyText(file,
                                                      ContainerUtil.<UnusedInfo>createMaybeSingletonList(info),
                                                      fromPart));
        }
      }
    }

    // Side-effect imports are emitted after the grouped ones as import plus the module path, using
    // the configured quote and semicolon.
    for (UnusedInfo info : infos) {
      if (info.isSideEffectImport()) {
        ES6ImportDeclaration declaration = info.getDeclaration();
        String name = declaration.getImportModuleText();
        // A side-effect import with empty module text produces no statement, so it vanishes when
        // the originals are deleted.
        if (!StringUtil.isEmpty(name)) {
          StringBuilder builder = new StringBuilder();
          builder.append("import ");
          addFromPartWithoutKeyword(file, StringUtil.unquoteString(name), builder);
          importsResult.add(builder.toString());
        }
      }
    }

    return importsResult;
  }

  /**
   * Declarations without a from clause or reference text are not grouped; side-effect imports are
   * handled separately by the caller.
   */
  private static MultiMap<String, UnusedInfo> groupByFromClause(@NotNull Collection<UnusedInfo> infos) {
    MultiMap<String, UnusedInfo> results = new LinkedMultiMap<String, UnusedInfo>();

    for (UnusedInfo info : infos) {
      ES6ImportDeclaration declaration = info.getDeclaration();
      ES6FromClause fromClause = declaration.getFromClause();
      if (fromClause == null) {
        continue;
      }
      String text = fromClause.getReferenceText();
      if (text != null) {
        text = StringUtil.unquoteString(text);
        results.putValue(text, info);
      }
    }
    return results;
  }

  @NotNull
  private static List<String> getImportBodyText(PsiFile file, Collection<UnusedInfo> imports, String fromPart) {
    List<String> listOfImports = ContainerUtil.newArrayList();
    StringBuilder importBody = new StringBuilder();
    boolean needCommaBeforeBinding = false;
    boolean lastIsAll = false;
    Collection<String> names = ContainerUtil.newHashSet();
    for (UnusedInfo importDeclaration : imports) {
      ES6ImportDeclaration declaration = importDeclaration.getDeclaration();
      Collection<ES6ImportedBinding> unusedBindings = importDeclaration.getUnusedBindings();
      for (ES6ImportedBinding binding : declaration.getImportedBindings()) {
        if (unusedBindings.contains(binding)) {
          continue;
        }

        // A binding name already seen in an earlier merged declaration is skipped.
        if(!names.add(binding.getName())) {
          continue;
        }

        // Trace for bindings $ and * as some from module some: $ is appended; on the second
        // binding the body is flushed as import $ from some, the body is reset, and * as some is
        // appended.
        if (needCommaBeforeBinding) {
          // now we can still have default import + namespace import, but obviously invalid, so put them to separate lines
          // import $, * as some from "some";
          addFromPart(file, fromPart, importBody);
          listOfImports.add("import " + importBody.toString());
          importBody.setLength(0);
        } else {
          needCommaBeforeBinding = true;
        }
        importBody.append(binding.getText());
        // This only records whether the last kept binding is a namespace import; the earlier ones
        // were already flushed.
        lastIsAll = binding.isNamespaceImport();
      }
    }

    // if we still have namespace import yet
    if(lastIsAll) {
      // A namespace import cannot share a statement with a braced list, so it is flushed here.
      // Resetting needCommaBeforeBinding stops a leading comma before the brace.
      addFromPart(file, fromPart, importBody);
      listOfImports.add("import " + importBody.toString());
      needCommaBeforeBinding = false;
      importBody.setLength(0);
    }

    // The set is cleared so specifier names are checked apart from binding names.
    names.clear();
    boolean needOpenSpecifierList = true;
    boolean needCommaBeforeSpecifier = false;
    for (UnusedInfo importDeclaration : imports) {
      ES6ImportDeclaration declaration = importDeclaration.getDeclaration();
      Collection<ES6ImportSpecifier> unusedSpecifiers = importDeclaration.getUnusedSpecifiers();
      for (ES6ImportSpecifier specifier : declaration.getImportSpecifiers()) {
        if (unusedSpecifiers.contains(specifier)) {
          continue;
        }
        ES6ImportSpecifierAlias alias = specifier.getAlias();
        // The local name is the alias when present, so a as b and a plain b count as the same
        // name.
        String name = alias == null ? specifier.getReferenceName() : alias.getName();

        if(!names.add(name)) {
          continue;
        }

        // The brace opens at the first kept specifier, after a comma if a default binding is still
        // in the body. For example, $ with a and b yields $, {a, b}.
        if (needOpenSpecifierList) {
          needOpenSpecifierList = false;
          if (needCommaBeforeBinding) {
            importBody.append(", ");
          }
          importBody.append('{');
        }

        if (needCommaBeforeSpecifier) {
          importBody.append(", ");
        } else {
          needCommaBeforeSpecifier = true;
        }

        // Specifier text is copied verbatim, including any as alias.
        importBody.append(specifier.getText());
      }
    }
    // The brace is closed only if it was opened.
    if (!needOpenSpecifierList) {
      importBody.append('}');
    }

    // If nothing was kept, no statement is produced, so a fully unused declaration disappears.
    if (!StringUtil.isEmpty(importBody)) {
      addFromPart(file, fromPart, importBody);
      listOfImports.add("import " + importBody.toString());
    }
    return listOfImports;
  }

  private static void addFromPart(PsiFile file, String fromPart, StringBuilder importBody) {
    importBody.append(" from ");
    addFromPartWithoutKeyword(file, fromPart, importBody);
  }

  private static void addFromPartWithoutKeyword(PsiFile file, String fromPart, StringBuilder importBody) {
    // The quote character and the trailing semicolon text come from the file's JavaScript code
    // style.
    String quote = JSCodeStyleSettings.getQuote(file);
    importBody.append(quote);
    importBody.append(fromPart);
    importBody.append(quote);

    importBody.append(JSCodeStyleSettings.getSemicolon(file));
  }

  /**
   * Walks the whitespace siblings on each requested side. A whitespace is deleted only when the
   * element beyond it is null, an import, or more whitespace, so whitespace separating an import
   * from other code stays.
   */
  public static void deleteSiblingWhitespaceBetweenImports(PsiElement element, boolean deleteBefore, boolean deleteAfter) {
    PsiElement sibling = element;
    if(deleteBefore) {
      while((sibling = sibling.getPrevSibling()) instanceof PsiWhiteSpace) {
        final PsiElement prev = sibling.getPrevSibling();
        if(isImportOrWhiteSpace(prev)) {
          sibling.delete();
        }
      }
    }
    if(deleteAfter) {
      sibling = element;
      while((sibling = sibling.getNextSibling()) instanceof PsiWhiteSpace) {
        final PsiElement nextSibling = sibling.getNextSibling();
        if(isImportOrWhiteSpace(nextSibling)) {
          sibling.delete();
        }
      }
    }
  }

  public static boolean isImportOrWhiteSpace(PsiElement prev) {
    // Null counts as a match, so whitespace between an import and the start or end of its parent
    // is removed too.
    return prev == null || prev instanceof ES6ImportDeclaration || prev instanceof PsiWhiteSpace;
  }
}
