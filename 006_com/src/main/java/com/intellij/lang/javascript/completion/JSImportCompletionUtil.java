/*
 * Offers completion items for names exported by other modules and, when one is chosen, adds the
 * matching import. The public addExportedVariants entry points first collect names that are
 * already visible at the caret. They then walk sorted ES6 export names from two stub indexes, and
 * after that the CommonJS `exports` members, adding one lookup item per name. Both passes share
 * one AtomicInteger counter that is checked against the completion limit. The ES6 pass also adds
 * each name it offers to the shared exclusion set, so the CommonJS pass cannot repeat it. On
 * insertion, the chosen handler runs insertLookupItem, which builds an ES6ImportAction, then
 * re-resolves the reference and runs JSInsertHandler.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportScope;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSCompletionPlaceFilter;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Consumer;
import com.intellij.util.PairProcessor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only static helpers plus one private handler class; none of the static code keeps state between
 * completion calls.
 */
public class JSImportCompletionUtil {
  /**
   * Applied twice to each item, once in the JSLookupElementInfo and again through
   * withJSLookupPriority, so import suggestions rank below other variants.
   */
  public static final JSLookupPriority IMPORT_PRIORITY = JSLookupPriority.LOWEST_PRIORITY;

  public static void addExportedVariants(@NotNull JSReferenceExpression expression,
                                         @NotNull Collection<LookupElement> sinkResults,
                                         @NotNull final CompletionResultSet completionResultSet) {
    // With assertions enabled, this rejects qualified references such as `a.b`; only a bare name
    // can be satisfied by importing a module export.
    assert expression.getQualifier() == null;
    addExportedVariants((PsiElement)expression, sinkResults, completionResultSet);
  }

  public static void addExportedVariants(@NotNull ES6ImportExportDeclarationPart specifier,
                                         @NotNull Collection<LookupElement> sinkResults,
                                         @NotNull final CompletionResultSet completionResultSet) {
    // The place is an import specifier or binding; the private overload derives the ImportContext
    // from its runtime type.
    addExportedVariants((PsiElement)specifier, sinkResults, completionResultSet);
  }

  private static void addExportedVariants(@NotNull PsiElement place,
                                          @NotNull Collection<LookupElement> localAndGlobalElements,
                                          @NotNull final CompletionResultSet completionResultSet) {
    // Type indexers in TypeScript and names inside an export assignment get no import suggestions.
    if (skipPlace(place)) return;

    // The counter starts at the number of already collected variants, so the limit covers both
    // kinds. With limit 500 and 498 existing items, the third import item raises the counter to
    // 501, triggers overflow handling and stops the walk; that third item is already added.
    int count = localAndGlobalElements.size();
    // If the existing items already exceed the limit, overflow is reported and nothing is added.
    if (!checkLimit(completionResultSet, JSCompletionUtil.getCompletionLimit(), count)) return;

    // Completion runs on a copy of the file, so the original element is used where one exists;
    // otherwise the copy's element stays.
    PsiElement originalPlace = CompletionUtilCoreImpl.getOriginalElement(place);
    if (null != originalPlace) place = originalPlace;

    final PrefixMatcher matcher = completionResultSet.getPrefixMatcher();
    // This set is mutated later: the ES6 pass adds every name it offers, and the CommonJS pass
    // then skips those names.
    Set<String> localAndProcessedElements = getLocalElementNames(localAndGlobalElements, place, matcher);

    JSImportPlaceInfo info = new JSImportPlaceInfo(place);
    // `import {x}` gives SPECIFIER, a default `import x` binding gives DEFAULT_BINDING, and any
    // other place, such as a plain reference, gives SIMPLE.
    ImportContext importContext = place instanceof ES6ImportSpecifier
                                  ? ImportContext.SPECIFIER
                                  : (place instanceof ES6ImportedBinding ? ImportContext.DEFAULT_BINDING : ImportContext.SIMPLE);

    // AtomicInteger lets the lambdas in the ES6 pass and the CommonJS loop update one shared
    // count.
    AtomicInteger counter = new AtomicInteger(count);
    // A false result means the limit was exceeded, so the CommonJS pass is skipped.
    if (!processExportedES6Elements(place, completionResultSet, counter, localAndProcessedElements, info, importContext)) {
      return;
    }

    processExportedCommonJSElements(place, completionResultSet, counter, localAndProcessedElements, info, importContext);
   }

  private static void processExportedCommonJSElements(@NotNull PsiElement place,
                                                      @NotNull final CompletionResultSet completionResultSet,
                                                      @NotNull AtomicInteger counter,
                                                      @NotNull Set<String> localElements,
                                                      @NotNull JSImportPlaceInfo info,
                                                      @NotNull ImportContext importContext) {
    // CommonJS members are offered only for plain references in non-TypeScript code; specifiers
    // and default bindings belong to ES6 syntax.
    if (importContext != ImportContext.SIMPLE || DialectDetector.isTypeScript(place)) {
      return;
    }

    final PrefixMatcher matcher = completionResultSet.getPrefixMatcher();
    // The scope is restricted to CommonJS modules, so the lookup of namespace "exports" finds
    // assignments like `exports.foo = ...`.
    JSImportScope scope = new JSImportScope(place.getProject(), info.getFile(), JSResolveUtil.getResolveScope(place), JSFile.ModuleStatus.COMMONJS);
    Collection<JSPsiElementBase> elements = JSClassResolver.getInstance().findNamespaceMembers("exports", scope, true);
    int limit = JSCompletionUtil.getCompletionLimit();
    final Set<String> visited = new HashSet<>();
    // The acceptance predicate always returns true, so every element reaching the merger is kept.
    JSLookupElementMerger merger = new JSLookupElementMerger(place, (el, priority) -> true, limit, true);

    for (JSPsiElementBase element: elements) {
      ProgressManager.checkCanceled();
      String name = element.getName();
      if (localElements.contains(name)) continue;
      if (name == null || !matcher.prefixMatches(name)) continue;
      // The name is marked visited before the element-type check, so a later element with the same
      // name is skipped even when this one yields no item.
      if (!visited.add(name)) continue;
      if (!JSNamesValidation.isIdentifier(name, place)) continue;
      // The limit is checked before adding, and the counter is incremented only when an item is
      // actually produced.
      if (!checkLimit(completionResultSet, limit, counter.get())) {
        return;
      }

      // Only definitions such as `exports.foo = ...` are considered; any other member kind is
      // skipped after its name has been recorded.
      if (!(element instanceof JSDefinitionExpression)) continue;

      PsiElement resolved = null;
      // For `exports.foo = bar` the reference `bar` is resolved inside the element's own file;
      // without a reference, only object literal or qualified named initializers qualify.
      String reference = JSPsiImplUtils.getInitializerReference((JSDefinitionExpression)element);
      if (reference != null) {
        resolved = JSStubBasedPsiTreeUtil.resolveLocally(reference, element);
      }
      else {
        JSExpression e = ((JSDefinitionExpression)element).getInitializerOrStub();
        if (e instanceof JSObjectLiteralExpression || e instanceof JSQualifiedNamedElement) {
          resolved = e;
        }
      }

      if (resolved != null) {
        counter.incrementAndGet();
        // These items get JSInsertHandler.DEFAULT rather than one of this class's import handlers.
        fillLookupItemForElements(completionResultSet, JSInsertHandler.DEFAULT, name, Collections.singleton(element), merger);
      }
    }
  }

  private static boolean processExportedES6Elements(@NotNull PsiElement place,
                                                    @NotNull final CompletionResultSet completionResultSet,
                                                    @NotNull AtomicInteger counter,
                                                    @NotNull Set<String> localElements,
                                                    @NotNull JSImportPlaceInfo info,
                                                    @NotNull ImportContext importContext) {

    int limit = JSCompletionUtil.getCompletionLimit();
    // The original file is needed because the place may sit in the completion copy, and the import
    // must target the real file.
    PsiFile containingFile = place.getContainingFile().getOriginalFile();
    final Project project = place.getProject();
    final PrefixMatcher prefixMatcher = completionResultSet.getPrefixMatcher();
    GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, containingFile);
    // True in non-TypeScript files that are not ES6 modules, including non-JS files; there,
    // symbols from node_modules get the default handler instead of an import.
    final boolean skipNodeModulesImports = !DialectDetector.isTypeScript(place) && (!(containingFile instanceof JSFile) ||
                                                                                    ((JSFile)containingFile).getModuleStatus() !=
                                                                                    JSFile.ModuleStatus.ES6);
    // Computed once per call; when true, keys not starting with an ASCII letter are dropped.
    boolean excludeNonLatin = isExcludeWithNonLatinFirstSymbol(completionResultSet);
    final JSCompletionPlaceFilter completionPlaceFilter = JSCompletionPlaceFilter.forPlace(place);
    // Rejects empty names, names already visible, names not matching the prefix, and, when
    // excluding, non-Latin starts. With an empty prefix, `$http` is rejected because '$' is not in
    // A-Z or a-z.
    Predicate<String> keyFilter =
      el -> !el.isEmpty() && !localElements.contains(el) && prefixMatcher.prefixMatches(el) &&
            (!excludeNonLatin || (isLatin(el.charAt(0))));
    // The merger keeps only PSI-based JS elements that the place filter accepts for this position.
    JSLookupElementMerger merger = new JSLookupElementMerger(place, (el, priority) -> {
      return el instanceof JSPsiElementBase && completionPlaceFilter.isAcceptable((JSPsiElementBase)el);
    }, limit, true);

    // Elements that are not JSPsiElementBase pass unchanged; only JS PSI elements are tested
    // against the place filter.
    Predicate<PsiElement> placeFilter = key -> !(key instanceof JSPsiElementBase) ||
                                               completionPlaceFilter.isAcceptable((JSPsiElementBase)key);
    // The processor records the name, adds its item, counts it and returns false once the count
    // exceeds the limit, which stops the walk.
    return processExportedES6Elements(info, importContext, keyFilter, placeFilter, scope, (elements, name) -> {
      localElements.add(name);
      InsertHandler<LookupElement> insertHandler = getImportInsertHandler(containingFile, elements, skipNodeModulesImports);
      fillLookupItemForElements(completionResultSet, insertHandler, name, elements, merger);
      counter.incrementAndGet();
      return checkLimit(completionResultSet, limit, counter.get());
    });
  }

  /**
   * Returns false only when the processor asks to stop; otherwise it runs through every matching
   * name and returns true.
   */
  public static boolean processExportedES6Elements(@NotNull JSImportPlaceInfo info,
                                                    @NotNull ImportContext importContext,
                                                    @NotNull Predicate<String> keyFilter,
                                                    @NotNull Predicate<PsiElement> placeFilter,
                                                    @NotNull GlobalSearchScope scope,
                                                    @NotNull final PairProcessor<Collection<JSElement>, String> processor) {
    final Project project = info.getPlace().getProject();
    final boolean isTypeScript = DialectDetector.isTypeScript(info.getPlace());

    // Every key of the named-export index is loaded and then filtered, so the keyFilter decides
    // which names are looked up at all.
    Set<String> namedKeys = StubIndex.getInstance().getAllKeys(ES6ExportedNamesIndex.KEY, project)
      .stream().filter(keyFilter).collect(Collectors.toSet());

    ProgressManager.checkCanceled();

    // Default exports are skipped for SPECIFIER, because `import {x}` binds a named export only.
    Set<String> defaultAssignmentKeys = importContext == ImportContext.SPECIFIER
                                        ? Collections.emptySet()
                                        : StubIndex
                                          .getInstance().getAllKeys(ES6DefaultAssignmentModuleIndex.KEY, project)
                                          .stream().filter(keyFilter).collect(Collectors.toSet());
    // Merging removes names present in both indexes, and sorting gives a stable alphabetical walk,
    // so items are added in name order.
    List<String> names = Stream.concat(namedKeys.stream(), defaultAssignmentKeys.stream())
      .distinct()
      .sorted()
      .collect(Collectors.toList());
    for (String name : names) {
      ProgressManager.checkCanceled();

      // A set is used because one name can collect elements from both indexes.
      Collection<JSElement> elements = new HashSet<>();

      // Built per name but the same for all names: it applies the import-context rules first, then
      // the place filter.
      Predicate<JSElement> elementFilter = (element) -> isAcceptableForImport(info, importContext, element) && placeFilter.test(element);

      if (namedKeys.contains(name)) {
        StubIndex.getElements(ES6ExportedNamesIndex.KEY, name, project, scope, JSElement.class)
          .stream()
          .filter(elementFilter)
          .forEach(elements::add);
      }

      ProgressManager.checkCanceled();

      if (defaultAssignmentKeys.contains(name)) {
        StubIndex.getElements(ES6DefaultAssignmentModuleIndex.KEY, name, project, scope, JSExportAssignment.class)
          .stream()
          .filter(elementFilter)
          .forEach(elements::add);
      }

      ProgressManager.checkCanceled();

      if (!elements.isEmpty()) {
        // If any element comes from a TypeScript non-CommonJS source, the whole set is filtered by
        // tsconfig accessibility, CommonJS elements included.
        if (elements.stream().anyMatch(el -> needToCheckConfigAccess(el.getContainingFile(), isTypeScript))) {
          elements = StreamEx.of(elements)
            .filter(el -> TypeScriptConfigService.Provider
              .isAccessible(project, info.getFile(), el.getContainingFile().getVirtualFile()))
            .collect(Collectors.toSet());
        }
      }

      // Names whose elements were all filtered out produce nothing and do not reach the processor.
      if (elements.isEmpty()) {
        continue;
      }
      // A false result ends the walk at once and is passed back to the caller.
      if (!processor.process(elements, name)) {
        return false;
      }
    }

    return true;
  }


  @NotNull
  private static InsertHandler<LookupElement> getImportInsertHandler(@NotNull PsiFile containingFile,
                                                                     @NotNull Collection<JSElement> elements,
                                                                     boolean skipNodeModules) {
    // Code fragments get no import; the default handler only inserts the name.
    if (containingFile instanceof JSExpressionCodeFragment) {
      return JSInsertHandler.DEFAULT;
    }
    JSElement item = ContainerUtil.getFirstItem(elements);
    if (item == null) {
      return JSInsertHandler.DEFAULT;
    }
    // Only the first element's file is checked for a node_modules directory in its path.
    final VirtualFile file = PsiUtilCore.getVirtualFile(item);
    if (skipNodeModules &&
        file != null &&
        NodeModuleUtil.hasNodeModulesDirInPath(file, null)) {
      return JSInsertHandler.DEFAULT;
    }

    // If the elements cannot be merged into one target, the popup handler lets the import action
    // handle all variants; otherwise the handler is pinned to that one element.
    JSElement toImport = JSLookupElementMerger.mergeOverloads(elements, item);

    return toImport == null ? IMPORTS_POPUP_INSERT_HANDLER : new ImportInsertHandler(toImport);
  }

  private static boolean isExcludeWithNonLatinFirstSymbol(@NotNull CompletionResultSet completionResultSet) {
    PrefixMatcher matcher = completionResultSet.getPrefixMatcher();
    String prefix = matcher.getPrefix();
    // With an empty prefix, completion is restarted on any typed character, so the non-Latin
    // exclusion applied now is recomputed against the real prefix.
    if (prefix.isEmpty()) {
      completionResultSet.restartCompletionOnAnyPrefixChange();
      return true;
    }
    // A non-empty prefix turns the exclusion on only when it starts with a Latin letter: prefix
    // "a" gives true, while prefix "ф" gives false and keeps all keys.
    return isLatin(prefix.charAt(0));
  }

  private static boolean isLatin(char c) {
    // Only ASCII letters count; digits, '_', '$' and accented letters all return false.
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
  }

  private static boolean checkLimit(@NotNull CompletionResultSet completionResultSet, int limit, int count) {
    // The comparison is strict: a count equal to the limit passes, and only limit + 1 reports
    // overflow and stops.
    if (count > limit) {
      JSCompletionUtil.handleOverflow(completionResultSet);
      return false;
    }
    return true;
  }

  private static boolean needToCheckConfigAccess(@NotNull PsiFile file, boolean isTypeScript) {
    // Applies only when completing in TypeScript, and then to every source except CommonJS
    // modules.
    return isTypeScript && (!(file instanceof JSFile) || !((JSFile)file).isCommonJSModule());
  }

  private static boolean isAcceptableForImport(@NotNull JSImportPlaceInfo info,
                                               @NotNull ImportContext importContext,
                                               @NotNull JSElement element) {
    // An export from the same export scope as the place is rejected, since it would mean importing
    // from the current module.
    JSElement container = ES6PsiUtil.getExportScope(element);
    if (container == info.getContainer()) {
      return false;
    }

    // A default binding accepts only elements exported with `default` or a default export
    // assignment.
    if (importContext == ImportContext.DEFAULT_BINDING) {
      if (element instanceof JSElementBase && ((JSElementBase)element).isExportedWithDefault()) return true;
      return element instanceof ES6ExportDefaultAssignment;
    }

    // Re-export specifiers must pass ES6CreateImportUtil's acceptability check first.
    if (element instanceof ES6ExportSpecifier && !ES6CreateImportUtil.isAcceptableExportSpecifier((ES6ExportSpecifier)element)) {
      return false;
    }
    // Export assignments always qualify; otherwise a specifier needs an external module export,
    // and a plain reference needs the element to be available for import at this place.
    return element instanceof JSExportAssignment ||
           (importContext == ImportContext.SPECIFIER
            ? ES6ImportHandler.isExternalModuleExport(element)
            : ES6CreateImportUtil.isAvailableForImport(element, info));
  }

  private static boolean skipPlace(@NotNull PsiElement place) {
    return TypeScriptPsiUtil.isTsIndexerType(place) || place.getContext() instanceof JSExportAssignment;
  }

  /*
   * We shouldn't suggest variants that can already be resolved by closest place resolve (like simple local variables)
   * or that can be found in this file. In any case current file takes priority with this import suggestion.
   */
  @NotNull
  public static Set<String> getLocalElementNames(@NotNull Collection<LookupElement> sinkResults,
                                                 @NotNull PsiElement place,
                                                 @NotNull PrefixMatcher matcher) {
    // The result starts with names already imported in the enclosing scopes, then adds
    // prefix-matching lookup strings of the collected variants.
    THashSet<String> localElements = new THashSet<>();
    fillImportedElements(place, localElements);
    final PsiFile containingFile = place.getContainingFile();
    // Elements from TypeScript library files never block an import suggestion with the same name.
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(containingFile.getProject());
    for (LookupElement lookupElement : sinkResults) {
      PsiElement currentElement = lookupElement.getPsiElement();
      if (currentElement != null) {
        PsiFile currentFile = currentElement.getContainingFile();
        // A variant from the current file always excludes its name; a variant from another file
        // excludes it only when that file is not a library and its priority is at least
        // SMART_MATCHED_PARAMETER_NAME's.
        if (currentFile != null && currentFile.getOriginalFile() != containingFile) {
          final double priority = JSCompletionUtil.getLookupElementPriority(lookupElement);
          if (libraries.contains(currentFile.getVirtualFile()) ||
               JSLookupPriority.SMART_MATCHED_PARAMETER_NAME.getPriorityValue() > priority) {
            continue;
          }
        }
      }
      if (matcher.prefixMatches(lookupElement)) {
        localElements.add(lookupElement.getLookupString());
      }
    }
    return localElements;
  }

  private static void fillImportedElements(@NotNull PsiElement place, @NotNull Set<String> localElements) {
    // The loop walks outward through nested export scopes, gathering import declarations at each
    // level, and ends at the file or when no scope is left.
    for(JSElement scope = ES6PsiUtil.getExportScope(place); scope != null; scope = ES6PsiUtil.getExportScope(scope)) {
      List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(scope);
      for (ES6ImportDeclaration declaration : declarations) {
        ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
        ES6ImportedBinding[] bindings = declaration.getImportedBindings();

        for (ES6ImportedBinding binding : bindings) {
          String name = binding.getDeclaredName();
          localElements.add(name);
        }

        for (ES6ImportSpecifier specifier : specifiers) {
          String name = specifier.getDeclaredName();
          localElements.add(name);
        }
      }

      // The file is the outermost scope, so nothing beyond it is searched.
      if (scope instanceof PsiFile) break;
    }
  }

  private static void fillLookupItemForElements(@NotNull CompletionResultSet completionResultSet,
                                                @NotNull InsertHandler<LookupElement> insertImportHandler,
                                                @NotNull String name,
                                                @NotNull Collection<JSElement> elements,
                                                @NotNull JSLookupElementMerger merger) {

    // At most one item is added per name: the first merged result.
    Collection<JSLookupElementInfo> infos = createInfos(name, elements);
    Collection<LookupElement> merged = merger.merge(name, infos, true);
    LookupElement item = ContainerUtil.getFirstItem(merged);
    if (item != null) {
      // The prioritized wrapper is removed so the underlying builder can take the insert handler;
      // the priority is applied again afterwards.
      if (item instanceof PrioritizedLookupElement) {
        item = ((PrioritizedLookupElement)item).getDelegate();
      }
      if (item instanceof LookupElementBuilder) {
        item = ((LookupElementBuilder)item).withInsertHandler(insertImportHandler);
      }
      item = JSCompletionUtil.withJSLookupPriority(item, IMPORT_PRIORITY);
      completionResultSet.addElement(item);
    }
  }

  @NotNull
  private static Set<PsiElement> expandElements(Collection<JSElement> elements) {
    // Re-export specifiers, aliases and default assignments that have an element or initializer
    // reference are replaced by what they expand to, so the item describes the real declaration.
    // Collecting into a set merges exports that reach the same declaration.
    Set expandElements = elements.stream().flatMap(el -> {
      if (el instanceof ES6ExportSpecifier
          || el instanceof ES6ExportSpecifierAlias
          || el instanceof ES6ExportDefaultAssignment
              && (((ES6ExportDefaultAssignment)el).getStubSafeElement() != null
                  || ((ES6ExportDefaultAssignment)el).getInitializerReference() != null)) {
        return ES6PsiUtil.expandElements(el, Collections.singleton(el)).stream();
      }
      return Stream.of(el);
    }).collect(Collectors.toSet());
    return expandElements;
  }

  /**
   * With no target element, insertLookupItem falls through to executeForAllVariants, which handles
   * every export of the chosen name.
   */
  public static final InsertHandler<LookupElement> IMPORTS_POPUP_INSERT_HANDLER = new InsertHandler<LookupElement>() {
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      importForElement(context, item, null);
    }
  };

  private static class ImportInsertHandler implements InsertHandler<LookupElement> {
    /**
     * A smart pointer keeps the target across PSI reparses between showing the item and inserting
     * it. If the element is gone, getElement gives null and insertion falls back to all variants.
     */
    private final SmartPsiElementPointer<PsiElement> myElement;

    private ImportInsertHandler(@NotNull PsiElement element) {
      myElement = SmartPointerManager.createPointer(element);
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      importForElement(context, item, myElement.getElement());
    }
  }

  private static void importForElement(@NotNull InsertionContext context, @NotNull LookupElement item, @Nullable PsiElement element) {
    // Runs only after the import is added; with no imported element, the normal insert handler is
    // not run at all.
    insertLookupItem(context, item, element, importedElement -> {
      if (importedElement == null) return;

      PsiElement elementToHandle = importedElement;
      PsiElement originalElement = context.getFile().findElementAt(context.getStartOffset());
      if (originalElement != null) {
        // An identifier token's parent is taken because the reference expression, not the token,
        // can be resolved.
        final PsiElement toProcessPlace = (originalElement.getNode().getElementType() == JSTokenTypes.IDENTIFIER) ? originalElement.getParent() : originalElement;

        if (toProcessPlace instanceof JSReferenceExpression && toProcessPlace.isValid()) {
          // The commit lets the resolve see the import just added, so the element is taken as seen
          // through that import, with the imported element as fallback.
          context.commitDocument();
          PsiElement e = ((JSReferenceExpression)toProcessPlace).resolve();

          if (e != null) {
            elementToHandle = e;
          }
        }
      }

      // The document is unblocked before JSInsertHandler edits it; pending PSI operations from the
      // import would otherwise conflict.
      PsiDocumentManager.getInstance(context.getProject()).doPostponedOperationsAndUnblockDocument(context.getDocument());
      if (item.getPsiElement() != null) {
        new JSInsertHandler().handleInsert(context, item);
      } else if (item instanceof LookupElementBuilder) {
        // Builder items without a PSI element get the resolved element attached, so the insert
        // handler has something to work on.
        new JSInsertHandler().handleInsert(context, ((LookupElementBuilder)item).withPsiElement(elementToHandle));
      }
    });
  }

  @NotNull
  private static Collection<JSLookupElementInfo> createInfos(@NotNull String name, Collection<JSElement> elements) {
    Set<PsiElement> expandedElements = expandElements(elements);
    return ContainerUtil.map(expandedElements, el -> createInfo(name, el));
  }

  private static JSLookupElementInfo createInfo(@NotNull String name, @NotNull PsiElement element) {
    return new JSLookupElementInfoImpl(element, name, IMPORT_PRIORITY, BaseJSSymbolProcessor.MatchType.COMPLETE, null) {
      @Override
      public LookupElement toLookupElement() {
        return LookupElementBuilder
          .create(element, name)
          .withRenderer(new JSLookupElementRenderer(name, element, IMPORT_PRIORITY, false, null));
      }
    };
  }

  public static void insertLookupItem(@NotNull InsertionContext context,
                                       @NotNull LookupElement item,
                                       @Nullable final PsiElement psiElement,
                                       @Nullable Consumer<? super JSElement> afterInsert) {
      // The commit makes sure the element looked up at the start offset reflects the inserted
      // text.
      context.commitDocument();
      CaretModel model = context.getEditor().getCaretModel();
      // With several carets, only the primary caret adds the import, so the import is created once
      // instead of once per caret.
      if (model.getCaretCount() > 1 && model.getPrimaryCaret() != model.getCurrentCaret()) {
        return;
      }
    final PsiElement originalElement = context.getFile().findElementAt(context.getStartOffset());
    // Nothing is imported when no element is found or when auto-import is turned off for the
    // dialect.
    if (originalElement == null || !shouldAddImportFromCompletion(originalElement)) {
      return;
    }
    String name = item.getLookupString();
    // The import action is built from the lookup string, so it searches by name; a known JSElement
    // narrows it to that one target.
    ES6ImportAction action = ES6CreateImportUtil.createImportAction(context.getEditor(), originalElement, name, null,
                                                                    ES6ImportAction.DEFAULT_FILTER);
    if (psiElement instanceof JSElement) {
      action.executeFor((JSElement)psiElement, afterInsert);
    }
    else {
      action.executeForAllVariants(afterInsert);
    }
  }

  private static boolean shouldAddImportFromCompletion(@NotNull PsiElement element) {
    JSApplicationSettings settings = JSApplicationSettings.getInstance();
    // TypeScript reads a per-project effective setting, while JavaScript reads a single
    // application-wide flag.
    return DialectDetector.isTypeScript(element) ?
           settings.hasTSImportCompletionEffective(element.getProject()) :
           settings.isUseJavaScriptAutoImport();
  }

  /**
   * SIMPLE is a plain reference, SPECIFIER a name in import braces, and DEFAULT_BINDING a default
   * import name; the value selects which indexes and export kinds are used.
   */
  public enum ImportContext {SIMPLE, SPECIFIER, DEFAULT_BINDING }
}
