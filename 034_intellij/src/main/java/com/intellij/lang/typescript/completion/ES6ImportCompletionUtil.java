/*
 * Offers completion items for symbols exported from other modules and adds an ES6 import for the
 * chosen symbol when one is accepted. addExportedVariants reads matching keys from the
 * named-export and default-assignment stub indexes and skips names already in the sink results.
 * For each remaining name it gathers the indexed elements that can be imported at the caret, then
 * adds one lookup item per name through fillLookupItemForElements and createLookupElement.
 * TypeScript names are held back until tsconfig access is checked, and a shared counter stops the
 * run once the completion limit is passed. On insertion, IMPORT_INSERT_HANDLER calls
 * insertLookupItem, which builds an ES6ImportAction for the element bound to the item or for every
 * variant.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSInsertHandler;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the one shared object is the stateless IMPORT_INSERT_HANDLER.
 */
public class ES6ImportCompletionUtil {
  /**
   * Entry for a bare reference; the assert enforces that only unqualified references such as `foo`
   * and not `a.foo` get import suggestions.
   */
  public static void addExportedVariants(@NotNull JSReferenceExpression expression,
                                         @NotNull Iterable<LookupElement> sinkResults,
                                         @NotNull CompletionResultSet completionResultSet) {
    assert expression.getQualifier() == null;
    addExportedVariants((PsiElement)expression, sinkResults, completionResultSet);
  }

  /**
   * Entry for an import or export specifier; sinkResults may mix LookupElements and JSElements,
   * and both kinds count as already offered.
   */
  public static void addExportedVariants(@NotNull ES6ImportExportSpecifier specifier,
                                         @NotNull Iterable<?> sinkResults,
                                         @NotNull CompletionResultSet completionResultSet) {
    addExportedVariants((PsiElement)specifier, sinkResults, completionResultSet);
  }

  private static void addExportedVariants(@NotNull PsiElement place,
                                          @NotNull Iterable<?> sinkResults,
                                          @NotNull CompletionResultSet completionResultSet) {
    // TypeScript indexer type positions get no import suggestions at all.
    if (skipPlace(place)) {
      return;
    }

    final PsiFile containingFile = place.getContainingFile();
    PrefixMatcher matcher = completionResultSet.getPrefixMatcher();
    // Names already offered that also match the prefix; they count toward the limit and are never
    // offered again.
    Set<String> addedElements = getProcessedElementNames(sinkResults).stream()
      .filter(el -> matcher.prefixMatches(el))
      .collect(Collectors.toSet());

    int limit = JSCompletionUtil.getCompletionLimit();
    int count = addedElements.size();
    // With a limit of 100, 100 existing items still pass and 101 trigger overflow handling and
    // stop the run.
    if (!checkLimit(completionResultSet, limit, count)) return;

    Project project = containingFile.getProject();
    // Expression code fragments get the plain insert handler, so picking an item there adds no
    // import statement.
    InsertHandler<LookupElement> handler = !(containingFile instanceof JSExpressionCodeFragment) ?
                                           IMPORT_INSERT_HANDLER :
                                           JSInsertHandler.DEFAULT;
    JSImportPlaceInfo info = new JSImportPlaceInfo(place);
    Map<String, Collection<JSElement>> needToCheckConfigAccess = ContainerUtil.newHashMap();

    GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, containingFile);

    boolean isTypeScript = DialectDetector.isTypeScript(place);
    boolean isImportSpecifier = place instanceof ES6ImportSpecifier;
    // In JavaScript files that are not ES6 modules, items for symbols under node_modules are later
    // built without the import handler.
    boolean skipNodeModulesImports = !DialectDetector.isTypeScript(place)
                                     && (!(containingFile instanceof JSFile) || ((JSFile)containingFile).getModuleStatus() != JSFile.ModuleStatus.ES6);

    Predicate<String> filter = el -> !addedElements.contains(el) && matcher.prefixMatches(el);
    Set<String> namedKeys = StubIndex.getInstance().getAllKeys(ES6ExportedNamesIndex.KEY, project).stream()
      .filter(filter).collect(Collectors.toSet());

    ProgressManager.checkCanceled();
    // An import specifier such as `import { x }` can only name a named export, so default
    // assignments are not looked up for it.
    Set<String> defaultAssignmentKeys = !isImportSpecifier ? StubIndex.getInstance().getAllKeys(ES6DefaultAssignmentModuleIndex.KEY, project).stream()
      .filter(filter).collect(Collectors.toSet()) : Collections.emptySet();
    // A name found in both indexes appears once in this list.
    List<String> names = Stream.concat(namedKeys.stream(), defaultAssignmentKeys.stream())
      .distinct()
      .sorted()
      .collect(Collectors.toList());

    // Names are sorted, so items arrive alphabetically and the limit always cuts off the same
    // tail.
    for (String name : names) {
      ProgressManager.checkCanceled();
      // count grows only when an item is actually added, so names with no acceptable element use
      // up no part of the limit.
      if (!checkLimit(completionResultSet, limit, count)) return;

      // A set, so an element returned by both indexes is kept once.
      Collection<JSElement> elements = ContainerUtil.newHashSet();
      Predicate<JSElement> elementFilter = element -> isAcceptableForImport(info, isImportSpecifier, element);
      if (namedKeys.contains(name)) {
        StubIndex.getElements(ES6ExportedNamesIndex.KEY, name, project, scope, JSElement.class).stream()
          .filter(elementFilter).forEach(elements::add);
      }

      ProgressManager.checkCanceled();
      if (defaultAssignmentKeys.contains(name)) {
        StubIndex.getElements(ES6DefaultAssignmentModuleIndex.KEY, name, project, scope, JSExportAssignment.class).stream()
          .filter(elementFilter).forEach(elements::add);
      }

      if (elements.isEmpty()) continue;
      // If any element for the name lives in a TypeScript-checked file, the whole group is
      // deferred; names are distinct, so putIfAbsent always inserts.
      if (elements.stream().anyMatch(el -> needToCheckConfigAccess(el.getContainingFile(), isTypeScript))) {
        needToCheckConfigAccess.putIfAbsent(name, elements);
        continue;
      }

      fillLookupItemForElements(completionResultSet, handler, skipNodeModulesImports, name, elements);
      count++;
    }

    // Deferred names are processed only after all the others, so they fill whatever room the limit
    // leaves; HashMap iteration gives them no fixed order.
    for (Map.Entry<String, Collection<JSElement>> entry : needToCheckConfigAccess.entrySet()) {
      ProgressManager.checkCanceled();
      if (!checkLimit(completionResultSet, limit, count)) return;

      String name = entry.getKey();
      Collection<JSElement> elements = entry.getValue();
      // Keeps only the elements whose file the current file may reach under its TypeScript config;
      // if none remain, the name yields no item.
      Set<JSElement> collect = StreamEx.of(elements)
        .filter(el -> TypeScriptConfigService.Provider
          .isAccessible(project, info.getFile(), el.getContainingFile().getVirtualFile())).collect(Collectors.toSet());
      if (!collect.isEmpty()) {
        fillLookupItemForElements(completionResultSet, handler, skipNodeModulesImports, name, collect);
        count++;
      }
    }
  }

  /**
   * Returns false once count exceeds limit, after reporting the overflow to the result set, so
   * callers must stop adding items.
   */
  private static boolean checkLimit(@NotNull CompletionResultSet completionResultSet, int limit, int count) {
    if (count <= limit) return true;
    JSCompletionUtil.handleOverflow(completionResultSet);
    return false;
  }

  /**
   * True only at a TypeScript place for a file that is not a CommonJS module; non-JS files also
   * count.
   */
  private static boolean needToCheckConfigAccess(@NotNull PsiFile file, boolean isTypeScript) {
    return isTypeScript && (!(file instanceof JSFile) || !((JSFile)file).isCommonJSModule());
  }

  /**
   * Export specifiers that fail isAcceptableExportSpecifier are rejected first; export assignments
   * are then always accepted, while other elements need to be external module exports at an import
   * specifier or available for import at the place otherwise.
   */
  private static boolean isAcceptableForImport(JSImportPlaceInfo info, boolean isImportSpecifier, JSElement element) {
    if (element instanceof ES6ExportSpecifier && !ES6CreateImportUtil.isAcceptableExportSpecifier((ES6ExportSpecifier)element)) {
      return false;
    }
    return element instanceof JSExportAssignment
           || (isImportSpecifier ? ES6ImportHandler.isExternalModuleExport(element) : ES6CreateImportUtil.isAvailableForImport(element, info));
  }

  private static boolean skipPlace(@Nullable PsiElement place) {
    return TypeScriptPsiUtil.isTsIndexerType(place);
  }

  @NotNull
  public static Set<String> getProcessedElementNames(@NotNull Iterable sinkResults) {
    THashSet<String> addedElements = new THashSet<>();
    for (Object object : sinkResults) {
      if (object instanceof LookupElement) {
        addedElements.add(((LookupElement)object).getLookupString());
      }
      else if (object instanceof JSElement) {
        addedElements.add(ES6ImportPsiUtil.getExportedElementName((JSElement)object));
      }
    }
    return addedElements;
  }

  private static void fillLookupItemForElements(@NotNull CompletionResultSet completionResultSet,
                                                InsertHandler<LookupElement> handler,
                                                boolean skipNodeModulesImports,
                                                String name,
                                                Collection<JSElement> elements) {
    // Callers pass only non-empty collections; first is simply the first in iteration order of the
    // set.
    JSElement first = elements.iterator().next();
    // A null result means the name is ambiguous, and the item is then built without a single
    // target element.
    PsiElement toImport = mergeOverloads(elements, first);
    LookupElement element = createLookupElement(name, first, handler, toImport, skipNodeModulesImports);
    completionResultSet.addElement(element);
  }

  @Nullable
  private static PsiElement mergeOverloads(Collection<JSElement> elements, JSElement first) {
    // For example, three elements that are two overload signatures plus the implementation of one
    // function give three overloads, so first stands for all of them; three unrelated elements
    // give null.
    if (elements.size() == 0) {
      return null;
    }
    else if (elements.size() == 1) {
      return first;
    }
    else if (first instanceof TypeScriptFunction) {
      Collection<TypeScriptFunction> overloads =
        TypeScriptPsiUtil.getAllOverloadsWithImplementation((TypeScriptFunction)first);

      if (elements.size() == overloads.size()) {
        return first;
      }
    }

    return null;
  }

  @NotNull
  private static LookupElement createLookupElement(@NotNull String name,
                                                   @NotNull PsiElement element,
                                                   @NotNull InsertHandler<LookupElement> handler,
                                                   @Nullable PsiElement toImport,
                                                   boolean skipNodeModulesImports) {
    final VirtualFile file = PsiUtilCore.getVirtualFile(element);
    // The handler is dropped only when node_modules imports are skipped and the element's file
    // lies under a node_modules directory; elements without a virtual file keep it.
    final boolean needInsertHandler = !skipNodeModulesImports || file == null || !NodeModuleUtil.hasNodeModulesDirInPath(file, null);
    // Ambiguous names become a plain item marked as having several definitions and carrying no PSI
    // element, so insertion later falls back to trying every variant.
    LookupElementBuilder base = toImport == null ?
                                LookupElementBuilder.create(name)
                                        .withTypeText(JSBundle.message("javascript.completion.several.definitions"), true).withBoldness(false)
                                        .withIcon(JSLookupUtilImpl.getIcon(element)) :
                                JSLookupUtilImpl.createLookupElement(toImport, name, false);

    // Every item gets the same low priority, so imported symbols rank below more relevant
    // suggestions.
    LookupElement lookupElement = JSCompletionUtil.withJSLookupPriority(
      base.withInsertHandler(needInsertHandler ? handler : null),
      JSLookupPriority.NO_RELEVANT_NO_SMARTNESS_PRIORITY);

    return lookupElement;
  }

  @NotNull
  public static final JSInsertHandler IMPORT_INSERT_HANDLER = new JSInsertHandler() {
    @Override
    public void handleInsert(@NotNull final InsertionContext context,
                             @NotNull final LookupElement item) {
      super.handleInsert(context, item);

      // The callback receives the element that was imported, or null, in which case nothing more
      // is done.
      ES6ImportCompletionUtil.insertLookupItem(context, item, importedElement -> {
        if (importedElement != null) {
          final PsiElement originalElement = context.getFile().findElementAt(context.getStartOffset());
          if (originalElement != null) {
            // The token at the start offset is usually the identifier, so its parent is the
            // reference expression to adjust.
            PsiElement toProcessPlace = originalElement.getNode().getElementType() == JSTokenTypes.IDENTIFIER ? originalElement.getParent() : originalElement;
            if (toProcessPlace instanceof JSReferenceExpression && toProcessPlace.isValid()) {
              // The document is committed and postponed formatting is run first, so the PSI
              // matches the text before braces are considered.
              context.commitDocument();
              final PostprocessReformattingAspect formattingAspect = PostprocessReformattingAspect.getInstance(context.getProject());
              formattingAspect.doPostponedFormatting();

              // Only items built without a PSI element, the several-definitions ones, reach
              // insertBracesIfNeed.
              if (item.getPsiElement() == null) {
                insertBracesIfNeed(context, importedElement, toProcessPlace);
              }
            }
          }
        }
      });
    }
  };

  /**
   * Adds an import for the inserted item and passes the imported element to afterInsert.
   */
  public static void insertLookupItem(@NotNull InsertionContext context,
                                      @NotNull LookupElement item,
                                      @Nullable Consumer<? super JSElement> afterInsert) {
    // Commits the document so findElementAt sees the text the completion just inserted.
    context.commitDocument();
    CaretModel model = context.getEditor().getCaretModel();
    // With several carets the import is added only during the primary caret's pass, so the import
    // statement is not added once per caret.
    if (model.getCaretCount() > 1 && model.getPrimaryCaret() != model.getCurrentCaret()) return;

    final PsiElement originalElement = context.getFile().findElementAt(context.getStartOffset());

    // Stops when no element sits at the start offset or the user has turned off auto-import for
    // this language.
    if (originalElement == null || !shouldAddImportFromCompletion(originalElement)) return;

    String name = item.getLookupString();
    PsiElement psiElement = item.getPsiElement();
    ES6ImportAction action = ES6CreateImportUtil.createImportAction(context.getEditor(), originalElement, name, null,
                                                                    ES6ImportAction.DEFAULT_FILTER);
    // An item bound to a JSElement imports that element; an ambiguous item lets the action
    // consider every variant for the name.
    if (psiElement instanceof JSElement) {
      action.executeFor((JSElement)psiElement, afterInsert);
    }
    else {
      action.executeForAllVariants(afterInsert);
    }
  }

  /**
   * TypeScript places use the TypeScript import-completion setting for the project, and every
   * other place uses the JavaScript auto-import setting.
   */
  private static boolean shouldAddImportFromCompletion(@NotNull PsiElement element) {
    final JSApplicationSettings settings = JSApplicationSettings.getInstance();
    return DialectDetector.isTypeScript(element) ? settings.hasTSImportCompletionEffective(element.getProject())
                                                 : settings.isUseJavaScriptAutoImport();
  }
}
