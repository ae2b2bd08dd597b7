/*
 * Offers an auto-import for one name at one place in a JavaScript or TypeScript file. It looks the
 * name up in the exported-names and default-assignment stub indexes, narrows the hits through a
 * pluggable filter, and inserts an import for the chosen element. When several candidates remain
 * and an editor is present, duplicates are pruned by qualified name, module name, nested package
 * roots and "/src/" paths. If some candidates come from CommonJS files under library directories,
 * that pruning runs under a read action off the dispatch thread, and its result is passed back
 * through a transaction that either imports directly or shows a chooser popup. While a choice is
 * pending, a no-hint user-data flag is kept on the context.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.hint.QuestionAction;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportAction implements QuestionAction {
  /**
   * Set to true on the context (and on its parent when the context is an identifier token) while
   * candidates are being narrowed or a popup is pending; the background path resets it to false
   * once its result arrives.
   */
  public static final Key<Boolean> NO_HINT_KEY = Key.create("ES6.auto.import.no.hint");
  public static final ImportElementFilter DEFAULT_FILTER = new DefaultElementFilter();
  /**
   * Read from the editor's user data only in unit-test mode, to pick one of several candidates by
   * module path or container text instead of showing a popup.
   */
  public static final Key<String> NAME_TO_IMPORT = Key.create("name.for.import");
  @Nullable
  protected final Editor myEditor;
  @Nullable
  protected final String myName;
  @Nullable
  protected final PsiElement myContext;
  /**
   * Consulted twice: isValidContext before any index search, and filterByContext on the final list
   * built by getCandidates.
   */
  protected final ImportElementFilter myFilter;

  public interface ImportElementFilter {

    @NotNull
    List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result);

    boolean isValidContext(@NotNull PsiElement context);

  }


  /**
   * Narrows only tag-name contexts; for any other context the candidate list passes through
   * unchanged.
   */
  public static class DefaultElementFilter implements ImportElementFilter {

    @NotNull
    @Override
    public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
      if (result.isEmpty()) return result;
      // For a tag such as <Button/>, an element is kept only if it may be a React component and
      // its export scope is an external module; elements with no export scope are dropped.
      if (context.getNode().getElementType() == JSTokenTypes.XML_TAG_NAME) {
        return result.stream().filter(el -> {
          if (!ReactXmlExtension.isPossibleReactComponent(el)) {
            return false;
          }
          JSElement scope = ES6PsiUtil.getExportScope(el);
          if (scope == null) {
            return false;
          }
          return ES6PsiUtil.isExternalModule(scope);
        }).collect(Collectors.toList());
      }
      return result;
    }

    @Override
    public boolean isValidContext(@NotNull PsiElement context) {
      // Non-reference contexts always pass; a reference passes only when
      // checkReferenceExpressionAcceptable accepts it, that is when it is unqualified and
      // unresolved.
      return !(context instanceof JSReferenceExpression) || checkReferenceExpressionAcceptable((JSReferenceExpression)context);
    }
  }

  public ES6ImportAction(@Nullable PsiElement context, @Nullable String name, @NotNull ImportElementFilter filter) {
    this(null, context, name, filter);
  }

  public ES6ImportAction(@Nullable Editor editor, @Nullable PsiElement context, @Nullable String name,
                         @NotNull ImportElementFilter filter) {
    myContext = context;
    myEditor = editor;
    myName = name;
    myFilter = filter;
  }

  @Override
  public boolean execute() {
    executeForAllVariants();
    return true;
  }

  public void executeForAllVariants() {
    executeForAllVariants(null);
  }

  /**
   * Must run on the dispatch thread. The context is validated and filtered first, then the
   * candidates are collected; the outcome is a direct import, a popup, or background narrowing
   * followed by one of these.
   */
  public void executeForAllVariants(@Nullable Consumer<JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myContext == null || myName == null || !myContext.isValid()) {
      return;
    }
    if (!myFilter.isValidContext(myContext)) return;
    List<JSElement> candidates = getCandidates();
    if (candidates.isEmpty()) return;

    // With one candidate, or with no editor to host a popup, the first candidate is imported at
    // once and none of the pruning steps run.
    if (candidates.size() == 1 || myEditor == null) {
      addImport(candidates, postProcess);
      return;
    }

    Map<PsiElement, JSModuleNameInfo> preRenderedQNames = ContainerUtil.newHashMap();
    Project project = myContext.getProject();
    Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, candidates);
    PsiFile file = myContext.getContainingFile();
    // When no candidate comes from a library CommonJS file, the pruning is done synchronously
    // here; otherwise module-name computation is deferred to the runnable below.
    if (elementsFromLibraries.isEmpty()) {
      List<JSElement> finalElements = getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames);
      if (finalElements.size() == 1) {
        addImport(finalElements, postProcess);
      }
      else {
        setNoHintFlag(true);
        chooseElement(finalElements, preRenderedQNames, postProcess);
      }
      return;
    }

    // Computes the final list under a read action, then returns to a write-safe context through
    // TransactionGuard. The context and editor are checked again there because the user may have
    // edited or closed them while the computation ran.
    Runnable calcModuleNamesAndShowPopupIfNecessary = () -> {
      List<JSElement> newCandidates =
        ReadAction.compute(() -> getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames));
      TransactionGuard.submitTransaction(project, () -> {
        setNoHintFlag(false);
        if (newCandidates.isEmpty() || !myContext.isValid() || myEditor.isDisposed()) return;
        if (newCandidates.size() == 1) {
          JSElement item = ContainerUtil.getFirstItem(newCandidates);
          assert item != null;
          if (!item.isValid()) {
            return;
          }
          // The single survivor is imported inside a command named after this class, like imports
          // picked from the popup.
          Runnable runnable = () -> executeFor(item, postProcess);
          CommandProcessor.getInstance().executeCommand(item.getProject(), runnable, getClass().getName(), this);
          return;
        }
        chooseElement(newCandidates, preRenderedQNames, postProcess);
      });
    };
    // Raised before the work starts; the submitted transaction lowers it again before deciding
    // what to do.
    setNoHintFlag(true);
    // In unit-test mode the work runs inline on the calling thread; otherwise it runs on a pooled
    // thread, keeping index and file-system lookups off the dispatch thread.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      calcModuleNamesAndShowPopupIfNecessary.run();
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(calcModuleNamesAndShowPopupIfNecessary);
    }
  }

  /**
   * For an identifier token the flag goes on both the token and its parent; for any other context
   * only on the context itself. Does nothing when the context is null or invalid.
   */
  private void setNoHintFlag(boolean value) {
    if (myContext == null || !myContext.isValid()) return;
    PsiElement toSet = myContext;
    if (myContext.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      myContext.putUserData(NO_HINT_KEY, value);
      PsiElement parent = myContext.getParent();
      toSet = parent == null ? toSet : parent;
    }
    toSet.putUserData(NO_HINT_KEY, value);
  }

  /**
   * Callers pass a non-empty list; only its first element is imported.
   */
  private void addImport(List<JSElement> candidates, @Nullable Consumer<JSElement> postProcess) {
    JSElement candidate = candidates.iterator().next();
    executeFor(candidate, postProcess);
  }

  /**
   * Skips the validity checks and header handling of executeFor and goes straight to runAction.
   */
  public void executeWithoutPrepare(@NotNull final JSElement candidate) {
    assert myContext != null && myName != null;
    runAction(myEditor, myName, candidate, myContext);
  }

  /**
   * A FileHeaderKeeper is created over the external-module scope of the context before the import
   * is inserted. Afterwards the post-processing and, if the keeper can move, the header move run
   * together in one undo-transparent write action.
   */
  public void executeFor(@NotNull final JSElement candidate, @Nullable final Consumer<JSElement> postProcess) {
    assert myContext != null && myName != null;
    if (!candidate.isValid() || !myContext.isValid()) {
      return;
    }
    FileHeaderKeeper keeper = new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(myContext));
    executeWithoutPrepare(candidate);
    if (postProcess != null || keeper.canMove()) {
      CommandProcessor.getInstance().runUndoTransparentAction(() -> {
        WriteAction.run(() -> {
          if (postProcess != null) postProcess.consume(candidate);
          if (keeper.canMove()) {
            if (myEditor != null && !myEditor.isDisposed()) {
              Document document = myEditor.getDocument();
              // The document is committed before moveHeader so the PSI reflects the text just
              // changed by the inserted import.
              PsiDocumentManager.getInstance(candidate.getProject()).commitDocument(document);
            }
            keeper.moveHeader();
          }
        });
      });
    }
  }

  /**
   * Same pruning as the popup path, but it runs on the calling thread, does not touch the no-hint
   * flag and skips myFilter.isValidContext. With zero or one raw candidate the raw list is
   * returned as is.
   */
  @NotNull
  public List<JSElement> getDistinctCandidatesSync() {
    if (myContext == null || myName == null || !myContext.isValid()) {
      return ContainerUtil.emptyList();
    }
    List<JSElement> raw = getCandidates();
    if (raw.size() <= 1) {
      return raw;
    }
    Project project = myContext.getProject();
    PsiFile file = myContext.getContainingFile();
    Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, raw);
    return getFinalElements(project, file, raw, elementsFromLibraries, ContainerUtil.newHashMap());
  }

  /**
   * Runs two index passes, one for exported names and one for default export assignments, and
   * appends the acceptable export specifiers between them. The combined list goes through
   * additionalProcessCandidates and then myFilter.
   */
  @NotNull
  public List<JSElement> getCandidates() {
    if (!isContextValid(myContext) || myName == null) {
      return ContainerUtil.emptyList();
    }
    Project project = myContext.getProject();
    GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, myContext, false);

    JSImportPlaceInfo info = new JSImportPlaceInfo(myContext);
    List<JSElement> candidates = ContainerUtil.newArrayList();
    List<ES6ExportSpecifier> exportSpecifiers = ContainerUtil.newArrayList();
    // Holds the external-module scopes that already contributed an exported declaration with this
    // name, so that an export specifier from the same module is not listed a second time.
    Set<PsiElement> scopesWithSpecifierExports = ContainerUtil.newHashSet();
    Processor<JSElement> processor = CommonProcessors.processAll((toProcess) -> {
      // Specifiers are only collected here and judged after the whole index pass, because the set
      // of covered scopes is complete only then.
      if (toProcess instanceof ES6ExportSpecifier) {
        exportSpecifiers.add((ES6ExportSpecifier)toProcess);
        return;
      }
      if (ES6CreateImportUtil.isAvailableForImport(toProcess, info)) {
        candidates.add(toProcess);
        if (toProcess instanceof JSPsiElementBase) {
          JSPsiElementBase element = (JSPsiElementBase)toProcess;
          if (element.isExported()) {
            JSElement exportScope = ES6PsiUtil.getExportScope(element);
            if (ES6PsiUtil.isExternalModule(exportScope)) {
              scopesWithSpecifierExports.add(exportScope);
            }
          }
        }
      }
    });
    StubIndex.getInstance().processElements(ES6ExportedNamesIndex.KEY, myName, project, scope, JSElement.class, processor);


    for (ES6ExportSpecifier specifier : exportSpecifiers) {
      JSElement exportScope = ES6PsiUtil.getExportScope(specifier);
      if (exportScope != null &&
          !scopesWithSpecifierExports.contains(exportScope) &&
          ES6CreateImportUtil.isAcceptableExportSpecifier(specifier)) {
        candidates.add(specifier);
      }
    }

    // For a default assignment whose expression is a qualified named element, the element is added
    // only when it has no name, as in export default class {}. For any other expression, as in
    // export default 42, the assignment itself becomes the candidate.
    Processor<JSExportAssignment> assignmentProcessor = CommonProcessors.processAll((toProcess) -> {
      JSElement expression = toProcess.getStubSafeElement();
      if ((expression instanceof JSQualifiedNamedElement)) {
        if (expression.getName() == null) {
          candidates.add(expression);
        }
      }
      else {
        candidates.add(toProcess);
      }
    });
    StubIndex.getInstance().processElements(ES6DefaultAssignmentModuleIndex.KEY, myName, project, scope, JSExportAssignment.class,
                                            assignmentProcessor);
    // Subclasses may adjust the list through the hook before the context filter gets the final
    // say.
    List<JSElement> result = additionalProcessCandidates(info, candidates);
    return myFilter.filterByContext(myContext, result);
  }

  /**
   * Requires read access. Returns false during indexing (dumb mode), when stub indexes cannot be
   * queried, and for a disposed project.
   */
  @Contract("null -> false")
  protected boolean isContextValid(@Nullable PsiElement context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (context != null && context.isValid()) {
      Project project = context.getProject();
      return !DumbService.isDumb(project) && !project.isDisposed();
    }
    return false;
  }

  @NotNull
  protected List<JSElement> additionalProcessCandidates(@NotNull JSImportPlaceInfo info, @NotNull List<JSElement> candidates) {
    return candidates;
  }

  /**
   * A code fragment imports the element through its own API, without a write action; an ordinary
   * file gets the import statement inserted at myContext inside a write action.
   */
  protected void runAction(@Nullable Editor editor, @NotNull final String name, @NotNull final JSElement elementToImport, @NotNull final PsiElement place) {
    assert myContext != null;
    PsiFile containingFile = myContext.getContainingFile();
    if (containingFile instanceof JSExpressionCodeFragment) {
      ((JSExpressionCodeFragment)containingFile).importElement(elementToImport);
    }
    else {
      WriteAction.run(() -> ES6ImportPsiUtil.insertJSImport(myContext, name, elementToImport, editor));
    }
  }

  /**
   * Returns an empty list once the file is invalid or the project is closed, which can happen
   * because this may run later on a pooled thread. The pruning runs in a fixed order: merged
   * duplicates, then similar module names, then nested packages, then "/src/" paths. renderedTexts
   * is filled here as a side effect and reused afterwards by the popup renderer.
   */
  @NotNull
  private static List<JSElement> getFinalElements(@NotNull Project project,
                                                  @NotNull PsiFile file,
                                                  @NotNull List<JSElement> candidates,
                                                  @NotNull Collection<JSElement> elementsFromLibraries,
                                                  @NotNull Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    if (!(file.isValid() && !project.isDisposed() && project.isOpen())) {
      return ContainerUtil.emptyList();
    }
    candidates = removeMergedElements(candidates, elementsFromLibraries);
    fillExternalModuleNames(renderedTexts, candidates, file);
    // Only library elements get an entry in this map, so the nested-package and "/src/" steps
    // below leave non-library candidates untouched.
    Map<PsiElement, JSModuleNameInfo> libraryOnlyModulesInfos = ContainerUtil.newHashMap();
    elementsFromLibraries.forEach(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);
      if (info != null) {
        libraryOnlyModulesInfos.put(el, info);
      }
    });
    List<JSElement> withoutSimilar = removeSimilarModules(candidates, renderedTexts);
    List<JSElement> withoutNested = removeNestedLibraryModules(withoutSimilar, libraryOnlyModulesInfos);
    return removeSrcLibraryFiles(withoutNested, libraryOnlyModulesInfos);
  }

  /**
   * In unit-test mode no popup is shown. Instead the first candidate whose module path (or
   * container text when no path is known) equals NAME_TO_IMPORT is imported; nothing happens if
   * none matches, and a missing name throws.
   */
  private void chooseElement(@NotNull List<JSElement> candidates,
                             @NotNull final Map<PsiElement, JSModuleNameInfo> preRenderedQNames,
                             @Nullable final Consumer<JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    PsiElementProcessor<JSElement> processor = createModuleProcessor(postProcess);
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      if (myEditor != null) {
        String name = myEditor.getUserData(NAME_TO_IMPORT);
        if (name == null) throw new AssertionError("import name must be specified for multiple candidates");
        for (JSElement element : candidates) {
          JSModuleNameInfo info = preRenderedQNames.get(element);
          String text = ObjectUtils.coalesce(info == null ? null : info.getPath(), JSQualifiedNamedElementRenderer.getContainerText(element));
          if (text.equals(name)) {
            processor.execute(element);
            break;
          }
        }
      }
      return;
    }

    assert myEditor != null;
    if (myEditor.isDisposed()) {
      return;
    }
    // Each row shows the module path when one was computed (see createRenderer); picking a row
    // runs the module processor.
    NavigationUtil.getPsiElementPopup(candidates.toArray(JSElement.EMPTY_ARRAY),
                                      createRenderer(preRenderedQNames), JSBundle.message("choose.class.to.import.title"), processor)
      .showInBestPositionFor(myEditor);
  }

  /**
   * Each pick runs in its own command and re-checks validity, since the user may have edited the
   * file while the popup was open. Returning false ends processing after the chosen element.
   */
  @NotNull
  private PsiElementProcessor<JSElement> createModuleProcessor(@Nullable final Consumer<JSElement> postProcess) {
    return new PsiElementProcessor<JSElement>() {
      @Override
      public boolean execute(@NotNull final JSElement element) {
        CommandProcessor.getInstance().executeCommand(element.getProject(), () -> {
          if (myContext != null && myContext.isValid() && element.isValid()) {
            assert myName != null;
            executeFor(element, postProcess);
          }
        }, getClass().getName(), this);
        return false;
      }
    };
  }

  /**
   * When a non-empty module path was computed, the container text becomes that path in
   * parentheses, for example "(./utils/math)"; otherwise the standard renderer text is used.
   */
  @NotNull
  protected PsiElementListCellRenderer<JSElement> createRenderer(@NotNull final Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    return new ES6QualifiedNamedElementRenderer<JSElement>() {
      @Override
      protected String getContainerText(JSElement element, String name) {
        JSModuleNameInfo info = preRenderedQNames.get(element);
        if (info != null) {
          String preRenderedQName = info.getPath();
          if (!StringUtil.isEmpty(preRenderedQName)) {
            return "(" + preRenderedQName + ")";
          }
        }

        return super.getContainerText(element, name);
      }
    };
  }

  /**
   * Only elements in CommonJS module files get an entry, and a null module name adds none, so the
   * map can hold fewer entries than there are candidates.
   */
  private static void fillExternalModuleNames(@NotNull Map<PsiElement, JSModuleNameInfo> renderedText,
                                              @NotNull Collection<JSElement> candidates,
                                              @NotNull PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    for (JSElement element : candidates) {
      PsiFile containingFile = element.getContainingFile();
      if (containingFile instanceof JSFile && ((JSFile)containingFile).isCommonJSModule()) {
        JSModuleNameInfo nameToModule = ES6CreateImportUtil.getExternalFileModuleName(element, file, true);
        if (nameToModule != null) {
          renderedText.put(element, nameToModule);
        }
      }
    }
  }

  /**
   * Qualified references such as a.b are rejected. An unqualified foo is accepted only when none
   * of its resolve results is valid, so names that already resolve are not offered an import.
   */
  private static boolean checkReferenceExpressionAcceptable(@NotNull JSReferenceExpression referenceExpression) {
    if (referenceExpression.getQualifier() != null) {
      return false;
    }
    ResolveResult[] results = referenceExpression.multiResolve(false);
    boolean hasValidResult = false;
    for (ResolveResult result : results) {
      if (result.isValidResult()) {
        hasValidResult = true;
        break;
      }
    }
    return !hasValidResult;
  }

  /**
   * Keeps candidates that live in CommonJS module files inside a library directory, as found
   * through JSLibraryUtil.LIBRARY_DIR_NAMES. Files without a virtual file are excluded.
   */
  @NotNull
  private static Collection<JSElement> getElementsFromLibraries(@NotNull Project project,
                                                                @NotNull Collection<JSElement> candidates) {
    return candidates.stream().filter(element -> {
      PsiFile file = element.getContainingFile();
      if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) {
        VirtualFile fileToSearch = file.getVirtualFile();
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(file);
        if (virtualFile == null) {
          return false;
        }
        Pair<VirtualFile, VirtualFile> parentLibraryDirectory =
          ES6CreateImportUtil.findParentLibraryDirectory(project, fileToSearch, JSLibraryUtil.LIBRARY_DIR_NAMES);
        return parentLibraryDirectory != null;
      }
      return false;
    }).collect(Collectors.toList());
  }

  /**
   * Among non-library candidates that have a non-empty qualified name and are not inside an
   * external module, only the first with each qualified name is kept. For example, two global
   * declarations of ns.Foo from different files collapse into one. Returns the same list instance
   * when nothing is removed.
   */
  @NotNull
  private static List<JSElement> removeMergedElements(@NotNull List<JSElement> candidates,
                                                      @NotNull Collection<JSElement> elementsFromLibraries) {
    Set<String> qNames = ContainerUtil.newHashSet();
    Set<JSElement> toRemove = ContainerUtil.newHashSet();
    for (JSElement candidate : candidates) {
      if (elementsFromLibraries.contains(candidate)) {
        continue;
      }
      String qName = JSQualifiedNamedElementRenderer.getQualifiedName(candidate);
      if (StringUtil.isEmpty(qName)) {
        continue;
      }
      PsiElement module = ES6PsiUtil.findExternalModule(candidate);
      // Short-circuit order matters: an element inside an external module is skipped before its
      // name is recorded, so it never blocks a later global declaration with the same name.
      if (module != null || qNames.add(qName)) {
        continue;
      }
      toRemove.add(candidate);
    }
    if (toRemove.isEmpty()) {
      return candidates;
    }
    return candidates.stream().filter(el -> !toRemove.contains(el)).collect(Collectors.toList());
  }

  /**
   * Needs at least two computed module names. Module declarations and other symbols are
   * deduplicated in separate sets, so a TypeScript module and a symbol sharing a module name both
   * survive. Of two symbols with the same name, the entry met first while iterating the map is
   * kept.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  private static List<JSElement> removeSimilarModules(@NotNull List<JSElement> candidates,
                                                      @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (calculatedModules.isEmpty() || calculatedModules.size() == 1) {
      return candidates;
    }
    Set<PsiElement> toRemove = ContainerUtil.newHashSet();
    Set<Map.Entry<PsiElement, JSModuleNameInfo>> entries = calculatedModules.entrySet();
    Set<String> uniqueModuleNamesForSymbols = ContainerUtil.newHashSet();
    Set<String> uniqueModuleNamesForModules = ContainerUtil.newHashSet();
    entries.forEach(entry -> {
      JSModuleNameInfo moduleInfo = entry.getValue();
      PsiElement elementToImport = entry.getKey();
      String pathText = moduleInfo.getModuleName();
      if (!StringUtil.isEmpty(pathText)) {
        if (elementToImport instanceof TypeScriptModule) {
          if (!uniqueModuleNamesForModules.add(pathText)) toRemove.add(elementToImport);
        }
        else {
          if (!uniqueModuleNamesForSymbols.add(pathText)) toRemove.add(elementToImport);
        }
      }
    });
    return StreamEx.of(candidates).filter(el -> !toRemove.contains(el)).toList();
  }

  /**
   * Root packages are the library modules whose file or directory directly contains package.json.
   * A library candidate whose module directory lies strictly inside such a root is dropped; for
   * example node_modules/pkg/lib/sub goes when node_modules/pkg is a root.
   */
  @NotNull
  private static List<JSElement> removeNestedLibraryModules(@NotNull List<JSElement> candidates,
                                                            @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) {
      return candidates;
    }
    List<VirtualFile> rootPackages = StreamEx.of(calculatedModules.values())
      .map(el -> el.getModuleFileOrDirectory())
      .filter(el -> el.findChild("package.json") != null)
      .toList();

    if (rootPackages.isEmpty()) {
      return candidates;
    }
    return StreamEx.of(candidates).filter(el -> {
      JSModuleNameInfo moduleInfo = calculatedModules.get(el);
      if (moduleInfo == null) {
        return true;
      }
      VirtualFile moduleFileOrDirectory = moduleInfo.getModuleFileOrDirectory();
      if (!moduleFileOrDirectory.isDirectory()) {
        return true;
      }
      // Strict ancestry keeps a root package from removing its own candidate.
      return rootPackages.stream().noneMatch(root -> VfsUtilCore.isAncestor(root, moduleFileOrDirectory, true));
    }).toList();
  }

  /**
   * Drops library candidates whose module name contains "/src/", for example pkg/src/index, in
   * favour of the published entry points. If this would leave nothing, the input list is returned
   * instead.
   */
  @NotNull
  private static List<JSElement> removeSrcLibraryFiles(@NotNull List<JSElement> candidates,
                                                       @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) {
      return candidates;
    }
    List<JSElement> newCandidates = candidates.stream().filter(el -> {
      JSModuleNameInfo info = calculatedModules.get(el);
      if (info == null) {
        return true;
      }
      String path = info.getModuleName();
      return !path.contains("/src/");
    }).collect(Collectors.toList());
    return newCandidates.size() > 0 ? newCandidates : candidates;
  }
}
