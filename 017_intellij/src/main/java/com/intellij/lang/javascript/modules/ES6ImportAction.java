/*
 * Finds declarations exported under a given name through two stub indexes and inserts an ES6
 * import of one of them at a context element. getCandidates collects named exports, export
 * specifiers and default export assignments, then passes them to a subclass hook and to the
 * ImportElementFilter. When there are several candidates and an editor, getFinalElements narrows
 * them: merged globals are removed, module names are computed for CommonJS files, and then
 * duplicate module names, nested library packages and library "/src/" paths are dropped. If any
 * candidate lies in a library, that narrowing runs in a read action on a pooled thread, and the
 * result is handed back to the dispatch thread, which checks validity again. One survivor is
 * imported directly; several open a popup, or in unit tests are picked by NAME_TO_IMPORT.
 * executeFor inserts the import and then runs the optional post-processing and the file header
 * move in one undo-transparent write action.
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
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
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
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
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
import com.intellij.psi.util.PsiTreeUtil;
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

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportAction implements QuestionAction {
  /**
   * User-data flag set to true on the context (and on the parent of an identifier) while a choice
   * among candidates is pending; the background path resets it to false once its result is back on
   * the dispatch thread.
   */
  public static final Key<Boolean> NO_HINT_KEY = Key.create("ES6.auto.import.no.hint");
  public static final ImportElementFilter DEFAULT_FILTER = new DefaultElementFilter();
  /**
   * Editor user data read only in unit test mode to choose among several candidates; it is
   * compared with the candidate's module path or container text.
   */
  public static final Key<String> NAME_TO_IMPORT = Key.create("name.for.import");

  /**
   * When null, several candidates never produce a popup: the first one from getCandidates is
   * imported.
   */
  @Nullable protected final Editor myEditor;
  @Nullable protected final String myName;
  @Nullable protected final PsiElement myContext;
  protected final ImportElementFilter myFilter;

  /**
   * True for an XML tag name token or a JSX literal expression; DefaultElementFilter uses it both
   * to validate and to filter.
   */
  private static boolean isJSXContext(@NotNull PsiElement context) {
    return context.getNode().getElementType() == JSTokenTypes.XML_TAG_NAME || context instanceof JSXmlLiteralExpression;
  }

  /**
   * Without an editor, executeForAllVariants imports the first candidate instead of asking.
   */
  public ES6ImportAction(@Nullable PsiElement context, @Nullable String name, @NotNull ImportElementFilter filter) {
    this(null, context, name, filter);
  }

  public ES6ImportAction(@Nullable Editor editor,
                         @Nullable PsiElement context,
                         @Nullable String name,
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

  public void executeForAllVariants(@Nullable Consumer<? super JSElement> postProcess) {
    // Must run on the dispatch thread because it may open a popup or change PSI directly.
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (myContext == null || myName == null || !myContext.isValid()) {
      return;
    }

    // The filter can reject the context; the default one rejects, for example, a qualified
    // reference or one whose resolve results are not all import-related problems.
    if (!myFilter.isValidContext(myContext)) {
      return;
    }

    List<JSElement> candidates = getCandidates();
    if (candidates.isEmpty()) {
      return;
    }

    // The order of getCandidates matters here: named-export hits come first, then export
    // specifiers, then default exports, and only the first is used.
    if (candidates.size() == 1 || myEditor == null) {
      addImport(candidates, postProcess);
    }
    else {
      Map<PsiElement, JSModuleNameInfo> preRenderedQNames = ContainerUtil.newHashMap();
      Project project = myContext.getProject();
      // Library elements are candidates in CommonJS module files under a library directory; their
      // module names can be costly to compute, so those cases move off the dispatch thread.
      Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, candidates);
      PsiFile file = myContext.getContainingFile();

      if (!elementsFromLibraries.isEmpty()) {
        // Narrows under a read action on the worker thread, then submits a transaction on the
        // dispatch thread that checks the context and editor again, since either may have changed
        // or been disposed in the meantime.
        Runnable calcModuleNamesAndShowPopupIfNecessary = () -> {
          List<JSElement> candidates2 =
            ReadAction.compute(() -> getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames));

          TransactionGuard.submitTransaction(project, () -> {
            // Clears the flag that was set just before the worker was started, whatever the
            // outcome.
            setNoHintFlag(false);

            if (candidates2.isEmpty() || !myContext.isValid() || myEditor.isDisposed()) return;
            if (candidates2.size() == 1) {
              JSElement item = candidates2.get(0);
              assert item != null;
              if (!item.isValid()) {
                return;
              }
              Runnable runnable = () -> executeFor(item, postProcess);
              // Running inside a command makes the import a single undoable step named after this
              // class.
              CommandProcessor.getInstance().executeCommand(item.getProject(), runnable, getClass().getName(), this);
            }
            else {
              chooseElement(candidates2, preRenderedQNames, postProcess);
            }
          });
        };

        setNoHintFlag(true);

        // Tests run the work synchronously so the import or choice has finished when execution
        // returns.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          calcModuleNamesAndShowPopupIfNecessary.run();
        }
        else {
          ApplicationManager.getApplication().executeOnPooledThread(calcModuleNamesAndShowPopupIfNecessary);
        }
      }
      else {
        // Without library elements, the narrowing is done on the current thread, and the hint flag
        // is set only if a popup follows.
        List<JSElement> finalElements = getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames);
        if (finalElements.size() == 1) {
          addImport(finalElements, postProcess);
        }
        else {
          // The flag is set before the popup and is not reset in this branch.
          setNoHintFlag(true);
          chooseElement(finalElements, preRenderedQNames, postProcess);
        }
      }
    }
  }

  /**
   * For an identifier, the flag is put on the identifier and also on its parent (or on the
   * identifier alone when it has no parent); any other context gets the flag itself.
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
   * Imports the first element; callers pass a non-empty list.
   */
  private void addImport(List<? extends JSElement> candidates, @Nullable Consumer<? super JSElement> postProcess) {
    JSElement candidate = candidates.iterator().next();
    executeFor(candidate, postProcess);
  }

  /**
   * Inserts directly, with no validity check, header preservation or post-processing; context and
   * name must have been given.
   */
  public void executeWithoutPrepare(@NotNull final JSElement candidate) {
    assert myContext != null && myName != null;
    runAction(myEditor, myName, candidate, myContext);
  }

  public void executeFor(@NotNull final JSElement candidate, @Nullable Consumer<? super JSElement> postProcess) {
    assert myContext != null && myName != null;
    if (!candidate.isValid() || !myContext.isValid()) return;
    // Created before the import is inserted, over the external module scope of the context; after
    // insertion, moveHeader is called only when canMove reports true.
    FileHeaderKeeper headerKeeper = new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(myContext));
    executeWithoutPrepare(candidate);

    if (postProcess != null || headerKeeper.canMove()) {
      // Post-processing and the header move run in one write action marked undo-transparent, so
      // they do not form a separate undo step of their own.
      CommandProcessor.getInstance().runUndoTransparentAction(() -> WriteAction.run(() -> {
        if (postProcess != null) {
          postProcess.consume(candidate);
        }

        if (headerKeeper.canMove()) {
          if (myEditor != null && !myEditor.isDisposed()) {
            Document document = myEditor.getDocument();
            // The editor document is committed so the PSI matches the inserted import before the
            // header is moved; without a live editor, no commit is made.
            PsiDocumentManager.getInstance(candidate.getProject()).commitDocument(document);
          }
          headerKeeper.moveHeader();
        }
      }));
    }
  }

  @NotNull
  public List<JSElement> getDistinctCandidatesSync() {
    if (myContext == null || myName == null || !myContext.isValid()) return ContainerUtil.emptyList();

    List<JSElement> raw = getCandidates();
    // Zero or one candidate needs no narrowing and is returned as is.
    if (raw.size() <= 1) return raw;
    Project project = myContext.getProject();
    PsiFile file = myContext.getContainingFile();
    Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, raw);

    return getFinalElements(project, file, raw, elementsFromLibraries, ContainerUtil.newHashMap());
  }

  @NotNull
  public List<JSElement> getCandidates() {
    // Returns empty in dumb mode or for a disposed project, because the stub indexes cannot be
    // queried then.
    if (!isContextValid(myContext) || myName == null) return ContainerUtil.emptyList();

    Project project = myContext.getProject();
    GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, myContext);
    JSImportPlaceInfo place = new JSImportPlaceInfo(myContext);

    List<JSElement> candidates = ContainerUtil.newArrayList();
    List<ES6ExportSpecifier> exportSpecifiers = ContainerUtil.newArrayList();
    // External modules that already gave a directly exported declaration; export specifiers from
    // those same modules are skipped later so one symbol is not offered twice.
    Set<PsiElement> scopesWithSpecifierExports = ContainerUtil.newHashSet();

    // processAll keeps iteration going for every index hit; the lambda sorts each hit into
    // candidates or deferred specifiers.
    Processor<JSElement> processor = CommonProcessors.processAll(toProcess -> {
      if (toProcess instanceof ES6ExportSpecifier) {
        exportSpecifiers.add((ES6ExportSpecifier) toProcess);
        // Specifiers are deferred because the skip check needs every direct declaration to be seen
        // first.
        return;
      }

      if (ES6CreateImportUtil.isAvailableForImport(toProcess, place)) {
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

    StubIndex.getInstance().processElements(ES6ExportedNamesIndex.KEY,
                                            myName,
                                            project,
                                            scope,
                                            JSElement.class,
                                            processor);

    // Example: module A declares an exported function foo and also has export {foo}; the
    // declaration adds A to the set, so A's specifier is skipped, while a specifier in module B
    // that has no direct foo is kept if acceptable.
    for (ES6ExportSpecifier specifier : exportSpecifiers) {
      JSElement exportScope = ES6PsiUtil.getExportScope(specifier);
      if (exportScope != null && !scopesWithSpecifierExports.contains(exportScope)) {
        if (ES6CreateImportUtil.isAcceptableExportSpecifier(specifier)) {
          candidates.add(specifier);
        }
      }
    }

    // For a default export whose expression is a qualified named element, only an unnamed one is
    // offered; for any other expression the assignment itself becomes the candidate.
    Processor<JSExportAssignment> assignmentProcessor = CommonProcessors.processAll(toProcess -> {
      JSElement expression = toProcess.getStubSafeElement();
      if (expression instanceof JSQualifiedNamedElement) {
        // don't show if has name
        if (expression.getName() == null) {
          candidates.add(expression);
        }
      }
      else {
        candidates.add(toProcess);
      }
    });

    StubIndex.getInstance().processElements(ES6DefaultAssignmentModuleIndex.KEY,
                                            myName,
                                            project,
                                            scope,
                                            JSExportAssignment.class,
                                            assignmentProcessor);

    // Subclass hook that runs before the filter; the base version returns the list unchanged.
    List<JSElement> result = additionalProcessCandidates(place, candidates);

    return myFilter.filterByContext(myContext, result);
  }

  @Contract("null -> false")
  protected boolean isContextValid(@Nullable final PsiElement context) {
    // Callers must hold read access, and null or invalid contexts give false.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (context == null || !context.isValid()) return false;

    final Project project = context.getProject();
    if (DumbService.isDumb(project) || project.isDisposed()) {
      return false;
    }
    return true;
  }

  @NotNull
  protected List<JSElement> additionalProcessCandidates(@NotNull JSImportPlaceInfo place, @NotNull List<JSElement> candidates) {
    return candidates;
  }

  /**
   * Works on the file and insertion point of myContext, not on the place argument; expression code
   * fragments import through the fragment, and other files get an import statement inserted under
   * a write action.
   */
  protected void runAction(@Nullable Editor editor, @NotNull String name, @NotNull JSElement elementToImport, @NotNull PsiElement place) {
    assert myContext != null;

    PsiFile containingFile = myContext.getContainingFile();
    if (containingFile instanceof JSExpressionCodeFragment) {
      ((JSExpressionCodeFragment)containingFile).importElement(elementToImport);
    }
    else {
      WriteAction.run(() -> {
        ES6ImportPsiUtil.insertJSImport(myContext, name, elementToImport, editor);
      });
    }
  }

  @NotNull
  private static List<JSElement> getFinalElements(@NotNull Project project,
                                                  @NotNull PsiFile file,
                                                  @NotNull List<JSElement> candidates,
                                                  @NotNull Collection<JSElement> elementsFromLibraries,
                                                  @NotNull Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    // Yields empty when the file or project is gone, which can happen while the worker thread
    // waits.
    if (!file.isValid() || project.isDisposed() || !project.isOpen()) return ContainerUtil.emptyList();

    // Merged globals are removed first, so module names are computed only for the remaining
    // candidates.
    candidates = removeMergedElements(candidates, elementsFromLibraries);

    fillExternalModuleNames(renderedTexts, candidates, file);
    // Copy limited to library elements; the nested-package and "/src/" steps look only at these,
    // so non-library candidates pass them unchanged.
    Map<PsiElement, JSModuleNameInfo> libraryOnlyModulesInfos = ContainerUtil.newHashMap();
    elementsFromLibraries.forEach(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);
      if (info != null) {
        libraryOnlyModulesInfos.put(el, info);
      }
    });

    // Each step keeps order, and the last two return their input unchanged when at most one
    // candidate remains.
    List<JSElement> withoutSimilar = removeSimilarModules(candidates, renderedTexts);
    List<JSElement> withoutNested = removeNestedLibraryModules(withoutSimilar, libraryOnlyModulesInfos);
    return removeSrcLibraryFiles(withoutNested, libraryOnlyModulesInfos);
  }

  private void chooseElement(@NotNull List<? extends JSElement> candidates,
                             @NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames,
                             @Nullable Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    final PsiElementProcessor<JSElement> processor = createModuleProcessor(postProcess);
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // tests pick a candidate by the name stored in the editor under NAME_TO_IMPORT
      if (myEditor != null) {
        String name = myEditor.getUserData(NAME_TO_IMPORT);
        if (name == null) throw new AssertionError("import name must be specified for multiple candidates");

        for (JSElement element : candidates) {
          JSModuleNameInfo info = preRenderedQNames.get(element);
          // The text is the precomputed module path when one exists, otherwise the container text,
          // and it must equal the stored name exactly.
          String text = ObjectUtils.coalesce(info == null ? null : info.getPath(), JSQualifiedNamedElementRenderer.getContainerText(element));

          if (text.equals(name)) {
            processor.execute(element);
            return;
          }
        }
      }
      return;
    }
    // Callers without an editor import directly, so outside tests this point is only reached with
    // one.
    assert myEditor != null;
    if (myEditor.isDisposed()) return;
    NavigationUtil.getPsiElementPopup(candidates.toArray(JSElement.EMPTY_ARRAY), createRenderer(preRenderedQNames),
                                      JSBundle.message("choose.class.to.import.title"), processor)
      .showInBestPositionFor(myEditor);
  }

  @NotNull
  private PsiElementProcessor<JSElement> createModuleProcessor(@Nullable Consumer<? super JSElement> postProcess) {
    PsiElementProcessor<JSElement> processor = new PsiElementProcessor<JSElement>() {
      @Override
      public boolean execute(@NotNull final JSElement element) {
        // The element is chosen later from the popup, so both it and the context are checked again
        // inside the command before importing.
        CommandProcessor.getInstance().executeCommand(element.getProject(), () -> {
          if (myContext != null && myContext.isValid() && element.isValid()) {
            assert myName != null;

            executeFor(element, postProcess);
          }
        }, getClass().getName(), this);
        return false;
      }
    };

    return processor;
  }

  @NotNull
  protected PsiElementListCellRenderer<JSElement> createRenderer(@NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    // Shows the precomputed module path in parentheses when it is non-empty, and otherwise falls
    // back to the default container text.
    PsiElementListCellRenderer<JSElement> renderer = new ES6QualifiedNamedElementRenderer<JSElement>() {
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
    return renderer;
  }

  private static void fillExternalModuleNames(@NotNull final Map<PsiElement, JSModuleNameInfo> renderedText,
                                              @NotNull final Collection<? extends JSElement> candidates,
                                              @NotNull final PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    for (JSElement element : candidates) {
      PsiFile containingFile = element.getContainingFile();
      // Only elements in CommonJS module files get an entry; a null module name leaves the element
      // unmapped, which later steps treat as always kept.
      if (containingFile instanceof JSFile && ((JSFile)containingFile).isCommonJSModule()) {
        JSModuleNameInfo nameToModule = ES6CreateImportUtil.getExternalFileModuleName(element, file, true);
        if (nameToModule != null) {
          renderedText.put(element, nameToModule);
        }
      }
    }
  }

  /**
   * Qualified references are rejected; otherwise each resolve result must be a JSResolveResult
   * that is not valid and carries one of the three import, export or config problem keys. A
   * reference with no results passes.
   */
  private static boolean checkReferenceExpressionAcceptable(@NotNull JSReferenceExpression referenceExpression) {
    if (referenceExpression.getQualifier() != null) return false;
    ResolveResult[] results = referenceExpression.multiResolve(false);
    for (ResolveResult result : results) {
      if (!(result instanceof JSResolveResult) || result.isValidResult()) return false;

      String key = ((JSResolveResult)result).getResolveProblemKey();
      if (key != "javascript.element.need.to.be.imported" &&
          key != "javascript.element.need.to.be.exported" &&
          key != "javascript.element.need.to.be.included.to.config") {
        return false;
      }
    }

    return true;
  }

  @NotNull
  private static Collection<JSElement> getElementsFromLibraries(@NotNull Project project, @NotNull Collection<? extends JSElement> candidates) {
    return ContainerUtil.filter(candidates, el -> {
      PsiFile file = el.getContainingFile();
      if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) {
        VirtualFile fileToSearch = file.getVirtualFile();
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(file);
        if (virtualFile == null) return false;

        Pair<VirtualFile, VirtualFile> parentLibraryDirectory = ES6CreateImportUtil.findParentLibraryDirectory(project, fileToSearch, JSLibraryUtil.LIBRARY_DIR_NAMES);
        return parentLibraryDirectory != null;
      }

      return false;
    });
  }

  @NotNull
  private static List<JSElement> removeMergedElements(@NotNull List<JSElement> candidates, @NotNull Collection<JSElement> elementsFromLibraries) {
    Set<String> qNames = ContainerUtil.newHashSet();
    Set<JSElement> toRemove = ContainerUtil.newHashSet();
    for (JSElement candidate : candidates) {
      if (!elementsFromLibraries.contains(candidate)) {
        String qName = JSQualifiedNamedElementRenderer.getQualifiedName(candidate);
        if (StringUtil.isEmpty(qName)) continue;

        PsiElement module = ES6PsiUtil.findExternalModule(candidate);

        if (module == null && !qNames.add(qName)) {
          toRemove.add(candidate);
        }
      }
    }

    // The original list is returned when nothing was marked.
    return toRemove.isEmpty() ? candidates : ContainerUtil.filter(candidates, el -> !toRemove.contains(el));
  }

  @NotNull
  private static List<JSElement> removeSimilarModules(@NotNull List<JSElement> candidates,
                                                      @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    // An empty or single-entry map cannot hold duplicate module names.
    if (calculatedModules.isEmpty() || calculatedModules.size() == 1) return candidates;

    Set<PsiElement> toRemove = ContainerUtil.newHashSet();
    Set<Map.Entry<PsiElement, JSModuleNameInfo>> entries = calculatedModules.entrySet();
    Set<String> uniqueModuleNamesForSymbols = ContainerUtil.newHashSet();
    Set<String> uniqueModuleNamesForModules = ContainerUtil.newHashSet();

    // Uniqueness is tracked separately for TypeScript modules and for other symbols, so a module
    // and a function both named "lib" both stay, while two functions under "lib" lose one. Which
    // one survives follows hash map order, and entries with an empty module name are ignored.
    entries.forEach(entry -> {
      JSModuleNameInfo moduleInfo = entry.getValue();
      PsiElement elementToImport = entry.getKey();
      String pathText = moduleInfo.getModuleName();
      if (StringUtil.isEmpty(pathText)) return;

      if (elementToImport instanceof TypeScriptModule) {
        if (!uniqueModuleNamesForModules.add(pathText)) {
          toRemove.add(elementToImport);
        }
      }
      else {
        if (!uniqueModuleNamesForSymbols.add(pathText)) {
          toRemove.add(elementToImport);
        }
      }
    });
    return StreamEx.of(candidates).filter(el -> !toRemove.contains(el)).toList();
  }

  // for example: "a/node_modules/@aaaaa/bbb" + "a/node_modules/@aaaaa/bbb/node_modules/@aaaaa/aaa"
  @NotNull
  private static List<JSElement> removeNestedLibraryModules(@NotNull List<JSElement> candidates,
                                                            @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) return candidates;

    // The map passed in holds only library elements; roots are their module files or directories
    // that contain a package.json.
    List<VirtualFile> rootPackages = StreamEx.of(calculatedModules.values())
      .map(el -> el.getModuleFileOrDirectory())
      .filter(el -> el.findChild("package.json") != null)
      .toList();

    if (rootPackages.isEmpty()) return candidates;

    return StreamEx.of(candidates)
      .filter(el -> {
        JSModuleNameInfo moduleInfo = calculatedModules.get(el);
        if (moduleInfo == null) return true;

        VirtualFile moduleFileOrDirectory = moduleInfo.getModuleFileOrDirectory();
        if (!moduleFileOrDirectory.isDirectory()) return true;

        // The strict ancestor test drops only modules below a root. In the example above, bbb
        // stays and bbb/node_modules/@aaaaa/aaa is dropped; candidates with no info or whose
        // module is a file are kept.
        return rootPackages.stream().noneMatch(root -> VfsUtilCore.isAncestor(root, moduleFileOrDirectory, true));
      })
      .toList();
  }

  @NotNull
  private static List<JSElement> removeSrcLibraryFiles(@NotNull List<JSElement> candidates,
                                                       @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) return candidates;
    // Drops library candidates whose module name contains "/src/", for example a name ending in
    // "/src/index" next to the package itself; candidates without info are kept.
    List<JSElement> newCandidates = ContainerUtil.filter(candidates, el -> {
      JSModuleNameInfo info = calculatedModules.get(el);
      if (info == null) return true;

      String path = info.getModuleName();
      return !path.contains("/src/");
    });
    // If every candidate would be removed, the unfiltered list is returned so the user still gets
    // a choice.
    return newCandidates.size() > 0 ? newCandidates : candidates;
  }

  /**
   * isValidContext decides whether candidates are searched at all; filterByContext narrows the
   * final list at the end of getCandidates.
   */
  public interface ImportElementFilter {
    @NotNull
    List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull final List<JSElement> result);

    boolean isValidContext(@NotNull PsiElement context);
  }

  public static class DefaultElementFilter implements ImportElementFilter {

    @NotNull
    @Override
    public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull final List<JSElement> result) {
      if (result.isEmpty()) return result;
      // In JSX, only possible React components whose export scope is an external module remain.
      if (isJSXContext(context)) {
        return ContainerUtil.filter(result, el -> {
          if (!ReactXmlExtension.isPossibleReactComponent(el)) return false;
          JSElement scope = ES6PsiUtil.getExportScope(el);
          if (scope == null) return false;
          return ES6PsiUtil.isExternalModule(scope);
        });
      }
      return result;
    }

    @Override
    public boolean isValidContext(@NotNull PsiElement context) {
      // For JSX, valid when no enclosing literal is found or when its references are not all
      // resolved or empty; the search includes the context itself.
      if (isJSXContext(context)) {
        JSXmlLiteralExpression expression = PsiTreeUtil.getParentOfType(context, JSXmlLiteralExpression.class, false);
        return expression == null || !JSXHarmonyLanguageDialect.areReferencesResolvedOrEmpty(expression);
      }
      else if (context instanceof JSReferenceExpression) {
        return checkReferenceExpressionAcceptable((JSReferenceExpression)context);
      }
      else {
        return true;
      }
    }
  }
}
