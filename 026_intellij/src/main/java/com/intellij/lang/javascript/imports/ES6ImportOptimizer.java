/*
 * Rebuilds the ES6 import statements of a JavaScript scope for import optimization, dropping
 * unused parts while keeping suppressed-unused declarations and the comments attached to them.
 * getModulesInfo collects error-free declarations and asks ES6UnusedImportsHelper which bindings
 * and specifiers are unused. It then hands them to buildNewImportsText, which orders them by
 * module, deduplicates side-effect imports and groups the rest by unquoted from-clause text. Each
 * group goes through getMergedImports and getImportBodyText, which gather the used parts, drop
 * names already emitted and feed ImportBuilder. ImportBuilder turns them into statement strings in
 * the quote, semicolon and trailing-comma style of the group's first declaration. The result is
 * one UnusedModuleInfo pairing the new texts with the declarations they were built from.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.imports.ES6UnusedImportsHelper;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportOptimizer extends JSModuleImportOptimizerBase {

  /**
   * Accepts only JSFile instances, then defers to the inherited dialect check on the file's
   * detected dialect.
   */
  @Override
  public final boolean supports(@NotNull PsiFile file) {
    if (!(file instanceof JSFile)) {
      return false;
    }

    return checkDialect(DialectDetector.dialectOfElement(file));
  }

  /**
   * Returns an empty list when the scope has no import declarations at all, and otherwise exactly
   * one UnusedModuleInfo covering every kept declaration in scope.
   */
  @NotNull
  @Override
  public Collection<UnusedModuleInfo> getModulesInfo(@NotNull PsiElement scope) {
    Collection<ES6ImportDeclaration> rawDeclarations = ES6ImportPsiUtil.getImportDeclarations(scope);
    if (rawDeclarations.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    // Declarations containing parse errors are left out here, so they are neither rebuilt nor
    // reported as old imports.
    List<ES6ImportDeclaration> declarations = ContainerUtil.filter(rawDeclarations, declaration -> !PsiTreeUtil.hasErrorElements(declaration));
    List<ES6UnusedImportsHelper.UnusedInfo> infos = new ArrayList<>();
    for (ES6ImportDeclaration declaration : declarations) {
      if (PsiTreeUtil.hasErrorElements(declaration)) {
        continue;
      }

      ES6UnusedImportsHelper.UnusedInfo info = ES6UnusedImportsHelper.getInfo(declaration);
      if (!info.isSideEffectImport() && ES6ImportPsiUtil.getFromClauseText(declaration) == null) {
        // non-side-effect declaration without a from clause
        continue;
      }
      infos.add(info);
    }
    // The texts are computed once, eagerly, so the anonymous info below returns the same list on
    // every call.
    List<String> importTexts = buildNewImportsText(scope, infos);
    UnusedModuleInfo info = new UnusedModuleInfo() {
      @NotNull
      @Override
      public List<String> getImportTexts() {
        return importTexts;
      }

      // Anchors on the first kept declaration; if every declaration was skipped, for example
      // because none had a from clause, it falls back to the first error-free declaration, which
      // is null when every declaration had errors.
      @Override
      public PsiElement getAnchor() {
        ES6UnusedImportsHelper.UnusedInfo item = (ES6UnusedImportsHelper.UnusedInfo)ContainerUtil.getFirstItem(infos);
        if(item != null) {
          return item.getDeclaration();
        }
        return ContainerUtil.getFirstItem(declarations);
      }

      // The old imports are the kept declarations in scope order, the same ones the new texts were
      // built from.
      @NotNull
      @Override
      public List<PsiElement> getOldImports() {
        return ContainerUtil.map(infos, el -> el.getDeclaration());
      }
    };
    // info is never null here, so this always yields a one-element list.
    return ContainerUtil.createMaybeSingletonList(info);
  }

  /**
   * Walks the kept infos in module order and emits each module's statements once, at the position
   * of its first declaration in that order. Side-effect imports are deduplicated by module text
   * and reprinted with their preceding comments. Other declarations are grouped by unquoted from
   * text, so two declarations from 'x' are processed together when 'x' is first reached and
   * skipped the second time. The two visited sets are separate, so a side-effect import and a
   * normal import of the same module both survive.
   */
  @NotNull
  private List<String> buildNewImportsText(@NotNull final PsiElement module,
                                           @NotNull final List<ES6UnusedImportsHelper.UnusedInfo> infos) {
    MultiMap<String, ES6UnusedImportsHelper.UnusedInfo> result = groupByFromClause(infos);
    // Decides whether declarations of the same module collapse into one statement or stay one per
    // declaration; see getMergedImports.
    boolean merge = JSCodeStyleSettings.isMergeImports(module);
    final List<String> importsResult = new ArrayList<>();
    final Collection<String> visitedImports = new HashSet<>();
    final Collection<String> visitedSideEffectImports = new HashSet<>();
    final Document document = PsiDocumentManager.getInstance(module.getProject()).getDocument(module.getContainingFile());
    // Sorting works on a copy, so the anchor and old-import order in getModulesInfo keep the
    // original document order.
    final List<ES6UnusedImportsHelper.UnusedInfo> toProcessInfos = new ArrayList<>(infos);
    sortByModuleName(module, toProcessInfos);
    for (ES6UnusedImportsHelper.UnusedInfo info : toProcessInfos) {
      ES6ImportDeclaration declaration = info.getDeclaration();
      if (info.isSideEffectImport()) {
        if (visitedSideEffectImports.add(declaration.getImportModuleText())) {
          ArrayList<String> sideEffectImportWithComments = new ArrayList<>();
          List<String> comments = JSOptimizeImportUtil.getPrevCommentsAsStrings(JSOptimizeImportUtil.getPrevComments(document, declaration));
          addEmptyImport(module, document, sideEffectImportWithComments, info, comments, true);
          // Only the first side-effect import of each module text gets here; a repeated import of
          // the same module is dropped together with its preceding comments.
          JSOptimizeImportUtil.fillImportsWithNewLines(importsResult, declaration, sideEffectImportWithComments);
        }
      } else {
        String fromText = ES6ImportPsiUtil.getUnquotedFromClauseText(declaration);
        if (fromText != null && visitedImports.add(fromText)) {
          // result.get returns every declaration with this from text, not only the current one,
          // which is why later declarations of the same module are skipped through visitedImports.
          Collection<ES6UnusedImportsHelper.UnusedInfo> importsToMerge = result.get(fromText);
          if (importsToMerge.isEmpty()) continue;
          List<String> currentImportsAndComments = new ArrayList<>();
          final List<MergedImports> mergedImportsList =
            getMergedImports(module,
                             importsToMerge,
                             document,
                             fromText,
                             merge);
          for (MergedImports merged : mergedImportsList) {
            Collection<ES6UnusedImportsHelper.UnusedInfo> currentImportInfos = merged.myMergedImports;
            List<PsiElement> prevComments = merged.myPrevComments;
            List<String> sortedCommentsAsString = JSOptimizeImportUtil.getPrevCommentsAsStrings(prevComments);
            List<String> currentTexts = merged.myNewImportTexts;
            // A MergedImports with no texts means every binding and specifier of its declarations
            // was unused or already emitted.
            if (!currentTexts.isEmpty()) {
              currentImportsAndComments.addAll(sortedCommentsAsString);
              currentImportsAndComments.addAll(currentTexts);
            } else {
              // With all parts gone, the module is still imported as "import {} from 'x'" when
              // some declaration in the group was empty and suppressed as unused; otherwise only
              // its preceding comments are kept.
              ES6UnusedImportsHelper.UnusedInfo emptyImportInfo = getSuppressedEmptyImport(currentImportInfos);
              // needed for importing module just for dependency
              if (emptyImportInfo != null) {
                addEmptyImport(module, document, currentImportsAndComments, emptyImportInfo, sortedCommentsAsString, false);
              } else {
                currentImportsAndComments.addAll(sortedCommentsAsString);
              }
            }
          }
          // The whole group is emitted against the first declaration of this module in sorted
          // order.
          JSOptimizeImportUtil.fillImportsWithNewLines(importsResult, declaration, currentImportsAndComments);
        }
      }
    }
    return importsResult;
  }

  /**
   * Picks a declaration in the group that has no remaining parts yet is suppressed as unused;
   * findAny promises no particular one when several qualify, and the choice only affects the style
   * and same-line comments taken from it.
   */
  @Nullable
  private static ES6UnusedImportsHelper.UnusedInfo getSuppressedEmptyImport(@NotNull final Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports) {
    return mergedImports.stream()
      .filter(el -> el.isEmpty() &&
                    ES6UnusedImportsHelper.isES6SuppressedUnused(el.getDeclaration()))
      .findAny().orElse(null);
  }

  /**
   * Sorts in place by the unquoted from text, or by the module text for side-effect imports, using
   * ES6ImportPsiUtil's comparator. It does nothing unless IMPORT_SORT_MODULE_NAME is set, which
   * leaves document order.
   */
  private static void sortByModuleName(@NotNull final PsiElement module, @NotNull final List<ES6UnusedImportsHelper.UnusedInfo> infos) {
     JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(module);
    if (!settings.IMPORT_SORT_MODULE_NAME) {
      return;
    }
    final Comparator<String> comparator = ES6ImportPsiUtil.getStringImportFromComparator();
    final Comparator<ES6UnusedImportsHelper.UnusedInfo> comp = (o1, o2) -> {
      ES6ImportDeclaration declaration1 = o1.getDeclaration();
      ES6ImportDeclaration declaration2 = o2.getDeclaration();
      String fromClauseText1 = ES6ImportPsiUtil.getUnquotedFromClauseOrModuleText(declaration1);
      String fromClauseText2 = ES6ImportPsiUtil.getUnquotedFromClauseOrModuleText(declaration2);
      return comparator.compare(fromClauseText1, fromClauseText2);
    };
    ContainerUtil.sort(infos, comp);
  }

  /**
   * With merging on, all declarations of one module go through a single getImportBodyText call and
   * yield one MergedImports. Otherwise each declaration gets its own MergedImports, but the
   * binding and specifier name sets are shared across them, so a name already emitted is dropped
   * later: "import {a} from 'x'; import {a, b} from 'x'" becomes "import {a} from 'x'" and "import
   * {b} from 'x'".
   */
  @NotNull
  protected List<ES6ImportOptimizer.MergedImports> getMergedImports(@NotNull PsiElement module,
                                                                    Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports,
                                                                    final Document document,
                                                                    String fromText,
                                                                    boolean merge) {
    if (merge) {
      return getMergedImports(module, document, fromText, mergedImports);
    }
    final Set<String> visitedBindings = new HashSet<>();
    final Set<String> visitedSpecifiers = new HashSet<>();
    final ArrayList<MergedImports> result = new ArrayList<>();
    for (final ES6UnusedImportsHelper.UnusedInfo info : mergedImports) {
      final List<MergedImports> importBodyText = getImportBodyText(module,
                                                                document,
                                                                Collections.singleton(info),
                                                                fromText,
                                                                visitedBindings,
                                                                visitedSpecifiers);
      result.addAll(importBodyText);
    }
    return result;
  }

  /**
   * Merged path: one getImportBodyText call over the whole group, starting with empty visited-name
   * sets.
   */
  protected List<MergedImports> getMergedImports(@NotNull PsiElement module,
                                                 @Nullable final Document document,
                                                 @NotNull String fromText,
                                                 @NotNull Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports) {
    return getImportBodyText(module, document, mergedImports, fromText);
  }

  /**
   * Appends an import with no bound names, preceded by prevComments: "import 'x';" for a
   * side-effect import, "import {} from 'x';" otherwise, followed by any same-line comments of the
   * declaration. If the module name is null or empty, nothing is appended, not even the comments.
   */
  private static void addEmptyImport(@NotNull final PsiElement module,
                                     @Nullable final Document document,
                                     @NotNull final List<String> importsResult,
                                     @NotNull final ES6UnusedImportsHelper.UnusedInfo info,
                                     @NotNull final List<String> prevComments, boolean isSideEffect) {
    ES6ImportDeclaration declaration = info.getDeclaration();

    // Side-effect declarations have no from clause, so their module text is used; either value is
    // unquoted below before the style's quote is put back.
    String name = isSideEffect ? declaration.getImportModuleText() : ES6ImportPsiUtil.getFromClauseText(declaration);
    if(!StringUtil.isEmpty(name)) {
      importsResult.addAll(prevComments);
      StringBuilder builder = new StringBuilder();
      builder.append("import ");
      ImportStyle style = getImportStyle(module, declaration);
      String moduleName = StringUtil.unquoteString(name);
      if (isSideEffect) {
        addFromPartWithoutKeyword(style, moduleName, builder);
      } else {
        builder.append("{}");
        addFromPart(style, moduleName, builder);
      }
      JSOptimizeImportUtil.addSameLineComments(document, declaration, builder);
      importsResult.add(builder.toString());
    }
  }

  /**
   * Maps unquoted from text to its infos in insertion order; infos without a from clause, such as
   * side-effect imports, are left out.
   */
  @NotNull
  private static MultiMap<String, ES6UnusedImportsHelper.UnusedInfo> groupByFromClause(@NotNull final Collection<? extends ES6UnusedImportsHelper.UnusedInfo> infos) {
    MultiMap<String, ES6UnusedImportsHelper.UnusedInfo> results = new LinkedMultiMap<>();

    for (ES6UnusedImportsHelper.UnusedInfo info : infos) {
      final ES6ImportDeclaration declaration = info.getDeclaration();
      String text = ES6ImportPsiUtil.getUnquotedFromClauseText(declaration);
      if (text != null) {
        results.putValue(text, info);
      }
    }

    return results;
  }

  /**
   * Starts with empty visited sets, so duplicates are removed only among the given infos.
   */
  @NotNull
  protected List<MergedImports> getImportBodyText(@NotNull PsiElement module,
                                                  @Nullable final Document document,
                                                  @NotNull final Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports,
                                                  @NotNull final String fromPart) {
    Collection<String> bindings = new HashSet<>();
    Collection<String> specifiers = new HashSet<>();
    return getImportBodyText(module, document, mergedImports, fromPart, bindings, specifiers);
  }

  /**
   * Deduplicates parts by declared name: the first part with a name becomes the key, and the
   * declarations of every part sharing that name are collected under it. For example, specifiers a
   * (decl1), a (decl2) and b (decl2) give {a: [decl1, decl2], b: [decl2]}. Names already in
   * visitedNames are skipped and parts with a null name are dropped. New names are added only
   * after the loop, so duplicates within this list still merge instead of disappearing.
   */
  private static <PartType extends ES6ImportExportDeclarationPart> @NotNull MultiMap<PartType, ES6ImportDeclaration> getUniqueImportParts(@NotNull final List<PartType> parts,
                                                                                                                                        @NotNull final Collection<String> visitedNames) {
    MultiMap<PartType, ES6ImportDeclaration> mergedParts = MultiMap.createLinked();
    Map<String, PartType> names = new HashMap<>();
    for (PartType importPart : parts) {
      String name = importPart.getDeclaredName();
      if (name != null && !visitedNames.contains(name)) {
        PartType storedPart = ContainerUtil.getOrCreate(names, name, () -> importPart);
        // The declaration list lets each declaration's line comment follow the part that survives.
        mergedParts.putValue(storedPart, (ES6ImportDeclaration)importPart.getDeclaration());
      }
    }
    visitedNames.addAll(names.keySet());
    return mergedParts;
  }

  /**
   * Builds the statements for one group of infos that share fromPart. Used parts and every
   * declaration's preceding and same-line comments are gathered first. Specifiers are sorted
   * before deduplication, so for a duplicated name the kept text is the first one in sorted order.
   * Bindings may flush finished statements into the result list; the builder they return then
   * takes the specifiers. Always returns exactly one MergedImports, whose text list may be empty.
   */
  protected List<MergedImports> getImportBodyText(@NotNull PsiElement context,
                                                  @Nullable final Document document,
                                                  @NotNull final Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports,
                                                  @NotNull final String fromPart,
                                                  @NotNull final Collection<String> visitedBindingNames,
                                                  @NotNull final Collection<String> visitedSpecifierNames) {
    final List<ES6ImportedBinding> bindings = new ArrayList<>();
    final List<ES6ImportSpecifier> specifiers = new ArrayList<>();
    List<PsiElement> prevCommentsToProcess = new ArrayList<>();
    Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess = new HashMap<>();
    for (ES6UnusedImportsHelper.UnusedInfo importInfo : mergedImports) {
      final ES6ImportDeclaration declaration = importInfo.getDeclaration();
      fillUsedBindingsAndSpecifiers(bindings, specifiers, importInfo, declaration);
      PsiElement comment = JSOptimizeImportUtil.getLineComment(document, declaration);
      if (comment != null) {
        lineCommentsToProcess.put(declaration, comment);
      }
      prevCommentsToProcess.addAll(JSOptimizeImportUtil.getPrevComments(document, declaration));
    }

    sortSpecifiers(context, specifiers);
    MultiMap<ES6ImportedBinding, ES6ImportDeclaration> uniqueBindings = getUniqueImportParts(bindings, visitedBindingNames);
    MultiMap<ES6ImportSpecifier, ES6ImportDeclaration> uniqueSpecifiers = getUniqueImportParts(specifiers, visitedSpecifierNames);
    // The style comes from the first info's declaration only, so the quotes, semicolon and
    // trailing comma of later declarations in the group are ignored.
    ImportBuilder importBuilder = new ImportBuilder(getImportStyle(context, mergedImports), getImportPrefix(mergedImports), fromPart);
    List<String> resultListOfImportTexts = new ArrayList<>();
    // appendBindings may return a new builder, so its result replaces the old one before
    // specifiers are added.
    importBuilder = appendBindings(uniqueBindings, importBuilder, lineCommentsToProcess, resultListOfImportTexts);
    appendSpecifiers(uniqueSpecifiers, importBuilder, lineCommentsToProcess);
    // This flushes the builder holding a default binding, specifiers or both; it is empty when
    // there were none or when appendBindings already flushed everything.
    if (!importBuilder.isEmpty()) {
      resultListOfImportTexts.add(importBuilder.createImportString());
    }

    return Collections.singletonList(new MergedImports(mergedImports, resultListOfImportTexts, prevCommentsToProcess));
  }

  /**
   * Sorts in place with ES6ImportPsiUtil's member comparator, only when IMPORT_SORT_MEMBERS is on.
   */
  private static void sortSpecifiers(@NotNull final PsiElement context, @NotNull final List<ES6ImportSpecifier> specifiers) {
    final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);

    if (settings.IMPORT_SORT_MEMBERS) {
      final Comparator<ES6ImportSpecifier> comparator = ES6ImportPsiUtil.getImportMemberComparator(context);
      ContainerUtil.sort(specifiers, comparator);
    }
  }

  /**
   * Packs default and namespace bindings into statements: a default may be joined by a following
   * namespace import, while any other second binding flushes the current statement and starts a
   * new builder. A trailing namespace import is flushed too, since braces cannot follow it. Trace
   * for A, B, * as ns: B flushes "import A from 'x'", ns joins B, and the end flushes "import B, *
   * as ns from 'x'", returning an empty builder.
   */
  private static ImportBuilder appendBindings(@NotNull final MultiMap<ES6ImportedBinding, ES6ImportDeclaration> uniqueBindings,
                                              @NotNull ImportBuilder importBuilder,
                                              @NotNull final Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess,
                                              @NotNull final List<String> listOfImports) {
    int  bindingCount= 0;
    boolean lastIsAll = false;
    for (Map.Entry<ES6ImportedBinding, Collection<ES6ImportDeclaration>> bindingWithDeclarations : uniqueBindings.entrySet()) {
      final ES6ImportedBinding binding = bindingWithDeclarations.getKey();
      if (bindingCount > 0) {
        if (bindingCount == 1 && !lastIsAll && binding.isNamespaceImport()) {
          //we can use "default, * as" statement, lets do this
          importBuilder.append(", ");
        }
        else {
          listOfImports.add(importBuilder.createImportString());
          importBuilder = importBuilder.cloneBuilder();
          bindingCount = 0;
        }
      }
      bindingCount++;
      // The copy is needed because the lambda requires an effectively final variable and
      // importBuilder is reassigned above.
      ImportBuilder finalImportBuilder = importBuilder;
      // Line comments are collected before this statement is flushed, so they end up on the
      // statement holding the binding.
      bindingWithDeclarations.getValue().forEach(decl -> addLineCommentsToBuilder(lineCommentsToProcess, finalImportBuilder, decl));
      importBuilder.append(binding.getText());
      lastIsAll = binding.isNamespaceImport();
    }
    if(lastIsAll) {
      listOfImports.add(importBuilder.createImportString());
      importBuilder = importBuilder.cloneBuilder();
    }
    return importBuilder;
  }

  /**
   * Appends "{a, b}" to the builder, prefixed with ", " when a default binding is already there;
   * with the trailing-comma style the list becomes "{a, b, }". It does nothing for an empty map,
   * so the builder may stay empty.
   */
  private static void appendSpecifiers(@NotNull final MultiMap<ES6ImportSpecifier, ES6ImportDeclaration> uniqueSpecifiers,
                                       @NotNull ImportBuilder importBuilder,
                                       @NotNull final Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess) {

    if (uniqueSpecifiers.isEmpty()) {
      return;
    } else if (!importBuilder.isEmpty()) {
      importBuilder.append(", ");
    }
    importBuilder.append("{");
    String specifierList =
      StringUtil.join(uniqueSpecifiers.entrySet(),
                      entry -> {
                        ES6ImportSpecifier specifier = entry.getKey();
                        // Comments are gathered while joining, so the builder's comment list is
                        // complete before createImportString runs.
                        entry.getValue()
                          .forEach(decl -> addLineCommentsToBuilder(lineCommentsToProcess, importBuilder, decl));
                        return specifier.getText();
                      }, ", ");
    importBuilder.append(specifierList);
    if (importBuilder.myStyle.myAddTrailingComma) {
      importBuilder.append(", ");
    }
    importBuilder.append("}");
  }

  /**
   * Removing the entry from the map attaches each declaration's line comment only once, to the
   * first statement that uses one of its parts; later parts of that declaration add nothing.
   */
  private static void addLineCommentsToBuilder(@NotNull final Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess,
                                               @NotNull final ImportBuilder builder,
                                               @NotNull final ES6ImportDeclaration declaration) {
    final PsiElement comment = lineCommentsToProcess.remove(declaration);
    if (comment != null) {
      builder.addLineComment(comment);
    }
  }

  /**
   * A declaration suppressed as unused keeps all its parts; otherwise the helper's unused bindings
   * and specifiers are filtered out.
   */
  private static void fillUsedBindingsAndSpecifiers(final List<ES6ImportedBinding> bindings,
                                                    final List<ES6ImportSpecifier> specifiers,
                                                    final ES6UnusedImportsHelper.UnusedInfo importInfo,
                                                    final ES6ImportDeclaration declaration) {
    final boolean isSuppressedUnused = ES6UnusedImportsHelper.isES6SuppressedUnused(declaration);
    fillUsedSpecifiers(specifiers, importInfo, declaration, isSuppressedUnused);
    fillUsedBindings(bindings, importInfo, declaration, isSuppressedUnused);
  }

  private static void fillUsedBindings(@NotNull final List<ES6ImportedBinding> bindings,
                                       @NotNull final ES6UnusedImportsHelper.UnusedInfo importInfo,
                                       @NotNull final ES6ImportDeclaration declaration,
                                       final boolean isSuppressedUnused) {
    final ES6ImportedBinding[] currentBindings = declaration.getImportedBindings();
    // With suppression the unused collection is empty, so every binding passes the filter.
    Collection<ES6ImportedBinding> unusedBindings = isSuppressedUnused ? new ArrayList<>() : importInfo.getUnusedBindings();
    bindings.addAll(Arrays.stream(currentBindings)
                      .filter(el -> !unusedBindings.contains(el))
                      .collect(Collectors.toList()));
  }

  private static void fillUsedSpecifiers(@NotNull final List<ES6ImportSpecifier> specifiers,
                                         @NotNull final ES6UnusedImportsHelper.UnusedInfo importInfo,
                                         @NotNull final ES6ImportDeclaration declaration,
                                         final boolean isSuppressedUnused) {
    final ES6ImportSpecifier[] currentSpecifiers = declaration.getImportSpecifiers();
    Collection<ES6ImportSpecifier> unusedSpecifiers = isSuppressedUnused ? new ArrayList<>() : importInfo.getUnusedSpecifiers();
    specifiers.addAll(Arrays.stream(currentSpecifiers)
                        .filter(el -> !unusedSpecifiers.contains(el))
                        .collect(Collectors.toList()));
  }

  /**
   * This prefix starts every statement from ImportBuilder; the infos are not consulted here.
   */
  @NotNull
  protected String getImportPrefix(@NotNull final Collection<ES6UnusedImportsHelper.UnusedInfo> imports) {
    return "import ";
  }

  /**
   * Appends " from " followed by the quoted module and the style's semicolon.
   */
  private static void addFromPart(@NotNull final ImportStyle style, @NotNull final String fromPart, @NotNull final StringBuilder importBody) {
    importBody.append(" from ");
    addFromPartWithoutKeyword(style, fromPart, importBody);
  }

  /**
   * Falls back to the settings' quote and semicolon with no trailing comma when the group is
   * empty.
   */
  @NotNull
  private static ImportStyle getImportStyle(@NotNull PsiElement context, @NotNull final Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports) {
    final ES6UnusedImportsHelper.UnusedInfo item = ContainerUtil.getFirstItem(mergedImports);
    if (item == null) {
      return getDefaultImportStyle(context);
    }
    final ES6ImportDeclaration declaration = item.getDeclaration();
    return getImportStyle(context, declaration);
  }

  @NotNull
  private static ImportStyle getDefaultImportStyle(@NotNull PsiElement context) {
    return new ImportStyle(JSCodeStyleSettings.getQuote(context), false, JSCodeStyleSettings.getSemicolon(context));
  }

  /**
   * Derives the style from the declaration as written, except where the settings force a value.
   */
  @NotNull
  private static ImportStyle getImportStyle(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    String semicolon = getSemicolon(context, declaration);
    String quote = getQuote(context, declaration);
    boolean shouldAddTrailingCommaToSpecifiers = shouldAddTrailingCommaToSpecifiers(context, declaration);
    return new ImportStyle(quote, shouldAddTrailingCommaToSpecifiers, semicolon);
  }

  /**
   * Keeps an existing trailing comma. It returns true only when the declaration has specifiers,
   * the trailing-comma setting is not Remove, and the first token after the last specifier,
   * skipping whitespace and comments, is a comma, as in "{a, b,}".
   */
  private static boolean shouldAddTrailingCommaToSpecifiers(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    if (specifiers.length == 0) {
      return false;
    }
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    if (settings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.Remove) {
      return false;
    }
    ES6ImportSpecifier lastSpecifier = specifiers[specifiers.length - 1];
    PsiElement sibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(lastSpecifier);
    return sibling != null && sibling.getNode().getElementType() == JSTokenTypes.COMMA;
  }

  /**
   * Takes the quote from the string literal of the from clause, or from the declaration itself
   * when there is no clause, as in a side-effect import.
   */
  @NotNull
  private static String getQuote(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    final ASTNode declarationNode = declaration.getNode();
    ES6FromClause clause = declaration.getFromClause();
    final ASTNode parentNode = clause == null ? declarationNode : clause.getNode();
    final ASTNode stringLiteral = parentNode.findChildByType(JSTokenTypes.STRING_LITERAL);
    return ES6ImportPsiUtil.getQuote(context, stringLiteral);
  }

  /**
   * With FORCE_SEMICOLON_STYLE the settings decide; otherwise the declaration's own semicolon
   * token is copied, or nothing when it has none.
   */
  private static String getSemicolon(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    if(settings.FORCE_SEMICOLON_STYLE) {
      return JSCodeStyleSettings.getSemicolon(context);
    }
    final ASTNode declarationNode = declaration.getNode();
    final ASTNode semicolonNode = declarationNode.findChildByType(JSTokenTypes.SEMICOLON);
    return semicolonNode == null ? "" : semicolonNode.getText();
  }

  /**
   * Writes quote, module, quote and semicolon, so with quote ' and semicolon ; the module lib
   * becomes 'lib';.
   */
  private static void addFromPartWithoutKeyword(@NotNull ImportStyle style, @NotNull String fromPart, @NotNull StringBuilder importBody) {
    final String quote = style.myQuote;
    importBody.append(quote);
    importBody.append(fromPart);
    importBody.append(quote);
    importBody.append(style.mySemicolon);
  }

  /**
   * Accumulates the body of one import statement, meaning the bindings and braces between the
   * prefix and " from ", plus the same-line comments of the declarations it uses.
   */
  static class ImportBuilder {
    @NotNull
    private final ImportStyle myStyle;
    @NotNull
    private final String myImportPrefix;
    @NotNull
    private final String myFromPart;

    @NotNull
    private final StringBuilder myCurrentText;
    @NotNull
    private final List<PsiElement> myLineComments;


    ImportBuilder(@NotNull final ImportStyle style, @NotNull final String importPrefix, @NotNull final String fromPart) {
      myStyle = style;
      myImportPrefix = importPrefix;
      myFromPart = fromPart;
      myCurrentText = new StringBuilder();
      myLineComments = new ArrayList<>();
    }

    private void append(@NotNull final String text) {
      myCurrentText.append(text);
    }

    private boolean isEmpty() {
      return myCurrentText.length() == 0;
    }
    private void addLineComment(@NotNull final PsiElement comment) {
      myLineComments.add(comment);
    }

    /**
     * Finishes the statement by appending the from part and comments to myCurrentText and
     * prepending the prefix; for example, body "A, {b}" becomes "import A, {b} from 'x';". Because
     * the text is modified, a builder must not be extended after this, and callers switch to
     * cloneBuilder. Requires a non-empty body.
     */
    @NotNull
    private String createImportString() {
      assert !isEmpty();
      addFromPart(myStyle, myFromPart, myCurrentText);
      JSOptimizeImportUtil.addSameLineComments(myCurrentText, JSOptimizeImportUtil.getPsiElementsAsStrings(myLineComments));
      return myImportPrefix + myCurrentText.toString();
    }

    /**
     * Returns a fresh builder with the same style, prefix and module but empty text and comments.
     */
    @NotNull
    private ImportBuilder cloneBuilder() {
      return new ImportBuilder(myStyle, myImportPrefix, myFromPart);
    }
  }

  /**
   * Result for one group: the infos it came from, the statements built for them (possibly none)
   * and the comments that preceded those declarations.
   */
  protected static class MergedImports {
    @NotNull
    private final Collection<ES6UnusedImportsHelper.UnusedInfo> myMergedImports;
    @NotNull
    private final List<String> myNewImportTexts;
    @NotNull
    private final List<PsiElement> myPrevComments;
    public MergedImports(@NotNull final Collection<ES6UnusedImportsHelper.UnusedInfo> mergedImports, @NotNull final List<String> newImportTexts, @NotNull final List<PsiElement> prevComments) {
      myMergedImports = mergedImports;
      myNewImportTexts = newImportTexts;
      myPrevComments = prevComments;
    }
  }

  /**
   * Formatting taken from an existing declaration or from the settings: the quote character, the
   * semicolon text (possibly empty) and whether specifier braces end with a trailing comma.
   */
  private static class ImportStyle {
    private final String mySemicolon;
    private final String myQuote;
    private final boolean myAddTrailingComma;

    ImportStyle(String quote, boolean addTrailingComma, String semicolon) {
      mySemicolon = semicolon;
      myQuote = quote;
      myAddTrailingComma = addTrailingComma;
    }
  }

}
