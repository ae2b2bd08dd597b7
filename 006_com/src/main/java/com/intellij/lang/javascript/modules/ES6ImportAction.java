/*
 * Adds an ES6 import for an unresolved name by finding exported declarations with that name in the
 * stub indexes and inserting an import for one of them. getCandidates collects candidates from the
 * exported-names and default-assignment indexes and passes them through the ImportElementFilter.
 * When more than one candidate remains, getFinalElements works out module names for CommonJS
 * files, removes duplicates, nested packages and "/src/" paths, and sorts by module-name length.
 * If candidates come from library directories, that computation runs on a pooled thread inside a
 * read action, and the result is handed back to the dispatch thread. executeFor performs the
 * insertion and then any post-processing and file-header move as one undo-transparent write
 * action.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.hint.QuestionAction;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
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
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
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
import com.intellij.psi.PsiPolyVariantReference;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * QuestionAction entry point: execute always returns true and performs the whole lookup, the
 * optional popup and the insertion.
 */
public class ES6ImportAction implements QuestionAction {
  /**
   * User-data flag that setNoHintFlag places on the context, and on its parent for identifiers,
   * while module names are being computed or a popup is open; it is cleared once the background
   * result arrives.
   */
  public static final Key<Boolean> NO_HINT_KEY = Key.create("ES6.auto.import.no.hint");
  /**
   * Shared filter that restricts JSX contexts to React components and otherwise checks only that
   * the reference is unqualified and unresolved.
   */
  public static final ImportElementFilter DEFAULT_FILTER = new DefaultElementFilter();
  /**
   * Editor user-data key that unit tests use to pick one candidate by its debug name when several
   * remain, because no popup can be shown there.
   */
  public static final Key<String> NAME_TO_IMPORT = Key.create("name.for.import");

  @Nullable protected final Editor myEditor;
  @Nullable protected final String myName;
  @Nullable protected final PsiElement myContext;
  /**
   * Applied twice: isValidContext gates the whole action, and filterByContext trims the collected
   * candidates.
   */
  protected final ImportElementFilter myFilter;

  /**
   * A context counts as JSX when its node is an XML tag name token or when it is a JSX literal
   * expression itself; a null AST node yields null and fails the first test.
   */
  private static boolean isJSXContext(@NotNull PsiElement context) {
    return ObjectUtils.doIfNotNull(context.getNode(), ASTNode::getElementType) == JSTokenTypes.XML_TAG_NAME ||
           context instanceof JSXmlLiteralExpression;
  }

  public ES6ImportAction(@Nullable PsiElement context, @Nullable final @NonNls String name, @NotNull ImportElementFilter filter) {
    this(null, context, name, filter);
  }

  public ES6ImportAction(@Nullable Editor editor,
                         @Nullable PsiElement context,
                         @Nullable final @NonNls String name,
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
   * Must run on the dispatch thread. With a single candidate, or without an editor, the first
   * candidate is imported straight away. Otherwise the candidate list is refined first, and that
   * can take the asynchronous path.
   */
  public void executeForAllVariants(@Nullable final Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // Exits silently on a missing context or name, or on a context deleted since the action was
    // created.
    if (myContext == null || myName == null || !myContext.isValid()) return;

    if (!myFilter.isValidContext(myContext)) return;

    final List<JSElement> candidates = getCandidates();
    if (candidates.isEmpty()) return;

    // With no editor there is nowhere to show a popup, so the else branch imports the first raw
    // candidate even when several exist.
    if (shouldShowPopup(candidates) && myEditor != null) {
      // Filled by getFinalElements with module names keyed by element; the same map later feeds
      // the popup renderer and the test-mode debug names.
      final Map<PsiElement, JSModuleNameInfo> preRenderedQNames = new HashMap<>();
      final Project project = myContext.getProject();
      final Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, candidates);
      final PsiFile file = myContext.getContainingFile();

      // Library candidates need module-name resolution against library directories, so the work
      // moves off the dispatch thread; project-only candidates are refined synchronously in the
      // else branch.
      if (!elementsFromLibraries.isEmpty()) {
        final Runnable calcModuleNamesAndShowPopupIfNecessary = () -> {
          // Computed under a read action because this lambda runs on a pooled thread outside the
          // dispatch thread.
          final List<JSElement> newCandidates = ReadAction.compute(() ->
                                                                 getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames));

          // Returns to the dispatch thread as a transaction; by then the context or editor may be
          // gone, so both are checked again before anything is used.
          TransactionGuard.submitTransaction(project, () -> {
            // The flag is cleared before any popup opens; the synchronous branch instead sets it
            // just before chooseElement.
            setNoHintFlag(false);
            if (newCandidates.isEmpty() || !myContext.isValid() || myEditor.isDisposed()) {
              return;
            }

            // Refinement may have cut the list down to one element; in that case the import
            // happens directly, without a popup.
            if (shouldShowPopup(newCandidates)) {
              chooseElement(newCandidates, preRenderedQNames, postProcess);
            }
            else {
              final JSElement item = ContainerUtil.getFirstItem(newCandidates);
              assert item != null;
              if (!item.isValid()) return;

              final Runnable r = () -> executeFor(item, postProcess);
              // Wrapped in a named command so the insertion shows up as one undoable "Import
              // <name>" step.
              CommandProcessor.getInstance().executeCommand(item.getProject(), r, getName(), this);
            }
          });
        };

        // Set before the background work starts, so the flag is already in place while module
        // names are computed.
        setNoHintFlag(true);

        // Unit tests run the computation inline so results are deterministic and no pooled thread
        // is left running.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          calcModuleNamesAndShowPopupIfNecessary.run();
        }
        else {
          ApplicationManager.getApplication().executeOnPooledThread(calcModuleNamesAndShowPopupIfNecessary);
        }
      } else {
        final List<JSElement> finalElements = getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames);
        if (finalElements.isEmpty()) return;
        if (!shouldShowPopup(finalElements)) {
          addImport(finalElements, postProcess);
        }
        else {
          setNoHintFlag(true);
          chooseElement(finalElements, preRenderedQNames, postProcess);
        }
      }
    }
    else {
      addImport(candidates, postProcess);
    }
  }

  /**
   * Overridable threshold: the base rule asks the user only when two or more candidates remain.
   */
  protected boolean shouldShowPopup(@NotNull final List<JSElement> candidates) {
    return candidates.size() > 1;
  }

  /**
   * For an identifier token, the flag goes on both the token and its parent expression; for any
   * other context, only on the context itself. A missing parent leaves just the identifier
   * flagged.
   */
  private void setNoHintFlag(final boolean value) {
    if (myContext == null || !myContext.isValid()) return;
    PsiElement toSet = myContext;
    if (myContext.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      myContext.putUserData(NO_HINT_KEY, value);
      final PsiElement parent = myContext.getParent();
      toSet = parent == null ? toSet : parent;
    }
    toSet.putUserData(NO_HINT_KEY, value);
  }

  /**
   * Takes the first element in list order; after getFinalElements this is the candidate with the
   * shortest module name.
   */
  private void addImport(final List<? extends JSElement> candidates, @Nullable final Consumer<? super JSElement> postProcess) {
    final JSElement candidate = candidates.iterator().next();
    executeFor(candidate, postProcess);
  }

  /**
   * Inserts the import without checking validity and without the header handling or
   * post-processing that executeFor adds.
   */
  public void executeWithoutPrepare(@NotNull JSElement candidate) {
    assert myContext != null && myName != null;
    runAction(myEditor, myName, candidate, myContext);
  }
  /**
   * Returns quietly if either the candidate or the context became invalid, for example while a
   * popup was open.
   */
  public void executeFor(@NotNull JSElement candidate, @Nullable final Consumer<? super JSElement> postProcess) {
    assert myContext != null && myName != null;
    if (!candidate.isValid() || !myContext.isValid()) return;
    // Created before the import is inserted, so it records the header position of the module scope
    // that contains the context before the text changes.
    FileHeaderKeeper headerKeeper = new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(myContext));

    executeWithoutPrepare(candidate);
    // The second write action happens only when there is post-processing or a header to move.
    if (postProcess != null || headerKeeper.canMove()) {
      // Undo-transparent, so these edits are merged into the import command instead of adding an
      // extra undo step.
      CommandProcessor.getInstance().runUndoTransparentAction(
        () -> WriteAction.run(() -> {
          if (postProcess != null) {
            postProcess.consume(candidate);
          }
          if (headerKeeper.canMove()) {
            if (myEditor != null && !myEditor.isDisposed()) {
              Document document = myEditor.getDocument();
              // The import was inserted through PSI, but the editor document may have pending
              // changes; committing syncs PSI with the text before the header is moved.
              PsiDocumentManager.getInstance(candidate.getProject()).commitDocument(document);
            }
            headerKeeper.moveHeader();
          }
        }));
    }
  }

  /**
   * Synchronous counterpart of the popup path: it runs the whole refinement on the calling thread
   * and discards the module-name map. Zero or one raw candidates are returned without refinement.
   */
  @NotNull
  public List<JSElement> getDistinctCandidatesSync() {
    if (myContext == null || myName == null || !myContext.isValid()) return ContainerUtil.emptyList();
    final List<JSElement> raw = getCandidates();
    if (raw.size() <= 1) return raw;
    final Project project = myContext.getProject();
    final PsiFile file = myContext.getContainingFile();
    final Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, raw);
    return getFinalElements(project, file, raw, elementsFromLibraries, new HashMap<>());
  }

  /**
   * Needs read access and smart mode, both checked through isContextValid. Results come from two
   * stub-index lookups on myName, then pass through additionalProcessCandidates and finally the
   * filter.
   */
  @NotNull
  public List<JSElement> getCandidates() {
    if (!isContextValid(myContext) || myName == null) {
      return ContainerUtil.emptyList();
    }
    final Project project = myContext.getProject();
    // Search scope built from the context; every index lookup below uses it.
    final GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, myContext);
    final JSImportPlaceInfo info = new JSImportPlaceInfo(myContext);
    final List<JSElement> candidates = new ArrayList<>();
    final List<ES6ExportSpecifier> exportSpecifiers = new ArrayList<>();
    // Export scopes that are external modules and directly export an accepted candidate; a
    // re-export specifier from such a scope would duplicate that candidate.
    final Set<PsiElement> scopesWithSpecifierExports = new HashSet<>();

    // processAll never stops the index traversal early; the consumer only sorts each element into
    // one of the lists.
    Processor<JSElement> processor = CommonProcessors.processAll(new Consumer<JSElement>() {
      @Override
      public void consume(JSElement e) {
        // Export specifiers are held back until every direct declaration has been seen, because
        // their acceptance depends on scopesWithSpecifierExports.
        if (e instanceof ES6ExportSpecifier) {
          exportSpecifiers.add((ES6ExportSpecifier)e);
          return;
        }

        if (ES6CreateImportUtil.isAvailableForImport(e, info)) {
          candidates.add(e);
          if (e instanceof JSPsiElementBase) {
            JSPsiElementBase element = (JSPsiElementBase)e;
            if (element.isExported()) {
              PsiElement exportScope = ES6PsiUtil.getExportScope(element);
              if (ES6PsiUtil.isExternalModule(exportScope)) scopesWithSpecifierExports.add(exportScope);
            }
          }
        }
      }
    });

    StubIndex.getInstance().processElements(ES6ExportedNamesIndex.KEY, myName, project, scope, JSElement.class, processor);
    // A specifier is added only when its scope exists, is not already covered by a direct export,
    // is not the container of the import place itself (so a file is not offered its own
    // re-export), and the specifier passes isAcceptableExportSpecifier.
    for (ES6ExportSpecifier exportSpecifier : exportSpecifiers) {
      PsiElement scope1 = ES6PsiUtil.getExportScope(exportSpecifier);
      if (scope1 != null &&
          !scopesWithSpecifierExports.contains(scope1) &&
          scope1 != info.getContainer() &&
          ES6CreateImportUtil.isAcceptableExportSpecifier(exportSpecifier)) {
        candidates.add(exportSpecifier);
      }
    }

    // Default-export assignments: a qualified named element is kept only when it has no name (for
    // example an anonymous default class). Named ones are skipped in this step. Any other assigned
    // element is kept as the assignment itself.
    Processor<JSExportAssignment> assignmentProcessor = CommonProcessors.processAll(e -> {
      JSElement element = e.getStubSafeElement();
      if (element instanceof JSQualifiedNamedElement) {
        if (((JSQualifiedNamedElement)element).getName() == null) {
          candidates.add(element);
        }
      }
      else {
        candidates.add(e);
      }
    });
    StubIndex.getInstance().processElements(ES6DefaultAssignmentModuleIndex.KEY, myName, project, scope, JSExportAssignment.class, assignmentProcessor);

    return myFilter.filterByContext(myContext, additionalProcessCandidates(info, candidates));
  }

  /**
   * Returns false in dumb mode, because the stub indexes that getCandidates queries are
   * unavailable while indexing runs.
   */
  @Contract("null -> false")
  protected boolean isContextValid(@Nullable PsiElement context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (context == null || !context.isValid()) return false;
    Project project = context.getProject();
    return !DumbService.isDumb(project) && !project.isDisposed();
  }

  /**
   * Extension point for subclasses; the base implementation returns the list unchanged.
   */
  @NotNull
  protected List<JSElement> additionalProcessCandidates(@NotNull JSImportPlaceInfo info, @NotNull List<JSElement> candidates) {
    return candidates;
  }

  /**
   * Inside an expression code fragment the fragment records the import itself; in a regular file
   * an import statement is inserted under a write action.
   */
  protected void runAction(@Nullable Editor editor, @NotNull String name, @NotNull JSElement elementToImport, @NotNull PsiElement place) {
    assert myContext != null;
    PsiFile containingFile = myContext.getContainingFile();
    if (containingFile instanceof JSExpressionCodeFragment) {
      ((JSExpressionCodeFragment)containingFile).importElement(elementToImport);
    } else {
      WriteAction.run(() -> ES6ImportPsiUtil.insertJSImport(myContext, name, elementToImport, editor));
    }
  }

  /**
   * Pipeline order: merge duplicates, compute CommonJS module names (fills renderedTexts), take
   * the library subset of those names, drop same-named modules, drop modules nested in packages,
   * drop "/src/" paths, then sort. Returns empty if the file or project is no longer usable.
   */
  @NotNull
  protected List<JSElement> getFinalElements(@NotNull final Project project,
                                             @NotNull final PsiFile file,
                                             @NotNull final List<JSElement> candidates,
                                             @NotNull final Collection<JSElement> elementsFromLibraries,
                                             @NotNull final Map<PsiElement, JSModuleNameInfo> renderedTexts) {

    if (!file.isValid() || project.isDisposed() || !project.isOpen()) return ContainerUtil.emptyList();
    final List<JSElement> merged = removeMergedElements(candidates, elementsFromLibraries);
    final List<JSElement>
      calculatedModules = fillExternalModuleNamesAndFilterByBlacklist(renderedTexts, merged, file);
    final Map<PsiElement, JSModuleNameInfo> libraryOnlyModulesInfos = createLibraryOnlyModulesInfos(elementsFromLibraries, renderedTexts);
    final List<JSElement>
      calculatedSimilarModules = removeSimilarModules(calculatedModules, renderedTexts);
    final List<JSElement> cleanedModules = removeNestedLibraryModules(calculatedSimilarModules, libraryOnlyModulesInfos);
    final List<JSElement> cleanedLibraries = removeSrcLibraryFiles(cleanedModules, libraryOnlyModulesInfos);
    final List<JSElement> result = new ArrayList<>(cleanedLibraries);
    // Shorter module paths come first. For example "lodash" (6 chars) sorts before "lodash/fp"
    // (9), and elements without a computed module name sort last with Integer.MAX_VALUE.
    ContainerUtil.sort(result, Comparator.comparing(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);
      return info == null ? Integer.MAX_VALUE : info.getModuleName().length();
    }));
    return result;
  }

  /**
   * Returns the subset of renderedTexts for library elements; library elements with no computed
   * module name are left out.
   */
  @NotNull
  protected static Map<PsiElement, JSModuleNameInfo> createLibraryOnlyModulesInfos(@NotNull final Collection<JSElement> elementsFromLibraries, @NotNull final Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    Map<PsiElement, JSModuleNameInfo> result = new HashMap<>();
    elementsFromLibraries.forEach(el -> {
      final JSModuleNameInfo info = renderedTexts.get(el);
      if (info != null) {
        result.put(el, info);
      }
    });
    return result;
  }

  /**
   * Must run on the dispatch thread. In unit tests a candidate is chosen by name instead of
   * through a popup.
   */
  private void chooseElement(@NotNull List<? extends JSElement> candidates, @NotNull final Map<PsiElement, JSModuleNameInfo> preRenderedQNames,
                             @Nullable final Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    PsiElementProcessor<JSElement> processor = createModuleProcessor(postProcess);
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      if (myEditor != null) {
        // The name must be set on the editor and must match a candidate's debug name; an absent
        // key or a name that matches nothing both end in an AssertionError that lists the
        // available names.
        processor.execute(Optional.ofNullable(myEditor.getUserData(NAME_TO_IMPORT))
                            .map(name -> ContainerUtil.find(candidates, element -> getDebugNameForElement(element, preRenderedQNames).equals(name)))
                            .orElseThrow(
                              () -> new AssertionError(
                                "Import name must be specified for multiple candidates. Available names: " +
                                StreamEx.of(candidates).map(element -> getDebugNameForElement(element, preRenderedQNames)).joining(","))
                            ));
      }
    }
    else {
      // The popup path is reached only when an editor exists, since both callers check myEditor
      // first.
      assert myEditor != null;
      if (myEditor.isDisposed()) {
        return;
      }
      NavigationUtil.getPsiElementPopup(candidates.toArray(JSElement.EMPTY_ARRAY), createRenderer(preRenderedQNames),
                                        getModuleSelectionPopupTitle(), processor).showInBestPositionFor(myEditor);
    }
  }

  /**
   * Prefers the module path from the pre-rendered map and falls back to the renderer's container
   * text when there is no entry or no path.
   */
  @NotNull
  protected String getDebugNameForElement(@NotNull JSElement element, @NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    final JSModuleNameInfo info = preRenderedQNames.get(element);
    return (String)ObjectUtils.coalesce(info == null ? null : info.getPath(), JSQualifiedNamedElementRenderer.getContainerText(element));
  }

  protected String getModuleSelectionPopupTitle() {
    return JavaScriptBundle.message("choose.class.to.import.title");
  }

  @NotNull
  public String getName() {
    return "Import " + myName;
  }

  /**
   * Popup selection handler. The chosen element is imported inside a named command, after the
   * context and element are checked again, because the user may pick long after the popup opened.
   */
  @NotNull
  private PsiElementProcessor<JSElement> createModuleProcessor(@Nullable final Consumer<? super JSElement> postProcess) {
    return new PsiElementProcessor<>() {
      @Override
      public boolean execute(@NotNull final JSElement element) {
        final Runnable r = () -> {
          if (myContext == null || !myContext.isValid() || !element.isValid()) return;
          assert myName != null;
          executeFor(element, postProcess);
        };
        CommandProcessor.getInstance().executeCommand(element.getProject(), r, getName(), this);
        // Returning false stops processing after the first selected element.
        return false;
      }
    };
  }

  /**
   * Shows the computed module path in parentheses, such as "(./utils/date)", and falls back to the
   * default container text when the path is missing or empty.
   */
  @NotNull
  protected PsiElementListCellRenderer<JSElement> createRenderer(@NotNull final Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    return new ES6QualifiedNamedElementRenderer<>() {
      @Override
      protected String getContainerText(JSElement element, String name) {
        JSModuleNameInfo info = preRenderedQNames.get(element);
        if (info != null) {
          final String preRenderedQName = info.getPath();
          if (!StringUtil.isEmpty(preRenderedQName)) return "(" + preRenderedQName + ")";
        }
        return super.getContainerText(element, name);
      }
    };
  }

  /**
   * Only elements in CommonJS module files need a module name computed relative to the importing
   * file. Those whose name cannot be computed are dropped, and the name is stored in renderedText.
   * All other elements pass through without a map entry.
   */
  protected static List<JSElement> fillExternalModuleNamesAndFilterByBlacklist(@NotNull final Map<PsiElement, JSModuleNameInfo> renderedText,
                                                                               @NotNull final Collection<? extends JSElement> candidates,
                                                                               @NotNull final PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final List<JSElement> filtered = new ArrayList<>();

    for (JSElement element : candidates) {
      final PsiFile containingFile = element.getContainingFile();
      if (containingFile instanceof JSFile && ((JSFile)containingFile).isCommonJSModule()) {
        JSModuleNameInfo nameToModule =
          ES6CreateImportUtil.getExternalFileModuleName(element, file, true);
        if (nameToModule != null) {
          filtered.add(element);
          renderedText.put(element, nameToModule);
        }
      } else {
        filtered.add(element);
      }
    }
    return filtered;
  }

  /**
   * Rejects qualified references such as a.b and names that already resolve in the local scope,
   * since importing would not help either of them.
   */
  private static boolean checkReferenceExpressionAcceptable(@NotNull final JSReferenceExpression referenceExpression) {
    if (!referenceExpression.isValid() || referenceExpression.getQualifier() != null) {
      return false;
    }
    String name = referenceExpression.getReferenceName();
    return JSStubBasedPsiTreeUtil.resolveLocally(name, referenceExpression) == null;
  }

  /**
   * Selects candidates in CommonJS module files that sit under a library directory; these are the
   * ones that trigger the background path.
   */
  @NotNull
  private static Collection<JSElement> getElementsFromLibraries(@NotNull final Project project, @NotNull final Collection<? extends JSElement> candidates) {

    return ContainerUtil.filter(candidates, element -> {
      final PsiFile file = element.getContainingFile();
      if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) {
        final VirtualFile fileToSearch = file.getVirtualFile();
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(file);
        if (virtualFile == null) return false;
        final Pair<VirtualFile, VirtualFile>
          directories = ES6CreateImportUtil.findParentLibraryDirectory(project, virtualFile, JSLibraryUtil.LIBRARY_DIR_NAMES);
        return directories != null;
      }
      return false;
    });
  }

  /**
   * Drops later candidates whose qualified name repeats an earlier one. Library elements,
   * candidates with an empty qualified name and those inside an external module are never removed.
   * Two global declarations both named "ns.Foo" leave only the first. The input list is returned
   * as is when nothing repeats.
   */
  @NotNull
  protected static List<JSElement> removeMergedElements(@NotNull final List<JSElement> candidates,
                                                        @NotNull final Collection<JSElement> elementsFromLibraries) {
    final Set<String> qNames = new HashSet<>();
    final Set<JSElement> toRemove = new HashSet<>();
    for (JSElement candidate : candidates) {
      if (elementsFromLibraries.contains(candidate)) continue;

      final String qName = JSQualifiedNamedElementRenderer.getQualifiedName(candidate);

      if (StringUtil.isEmpty(qName)) continue;
      PsiElement module = ES6PsiUtil.findExternalModule(candidate);

      if (module != null) continue;

      if (!qNames.add(qName)) {
        toRemove.add(candidate);
      }
    }
    if (toRemove.isEmpty()) return candidates;

    return ContainerUtil.filter(candidates, candidate -> !toRemove.contains(candidate));
  }

  /**
   * Works on the module-name map, not the list: for each module name, the first map entry seen is
   * kept and later ones are removed, counted separately for TypeScript module declarations and for
   * other symbols. Fewer than two map entries means nothing to compare.
   */
  @NotNull
  private static List<JSElement> removeSimilarModules(@NotNull final List<JSElement> candidates, @NotNull final Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (calculatedModules.isEmpty() || calculatedModules.size() == 1) {
      return candidates;
    }
    final Set<PsiElement> toRemove = new HashSet<>();
    final Set<Map.Entry<PsiElement, JSModuleNameInfo>> entries = calculatedModules.entrySet();
    final Set<String> uniqueModuleNamesForSymbols = new HashSet<>();
    final Set<String> uniqueModuleNamesForModules = new HashSet<>();
    entries.forEach(entry -> {
      final JSModuleNameInfo moduleInfo = entry.getValue();
      final PsiElement modToImport = entry.getKey();
      final String pathText = moduleInfo.getModuleName();
      if (!StringUtil.isEmpty(pathText)) {
        if (modToImport instanceof TypeScriptModule) {
          if (!uniqueModuleNamesForModules.add(pathText)) {
            toRemove.add(modToImport);
          }
        }
        else {
          if (!uniqueModuleNamesForSymbols.add(pathText)) {
            toRemove.add(modToImport);
          }
        }
      }
    });
    return StreamEx.of(candidates).filter(el -> !toRemove.contains(el)).toList();
  }

  /**
   * Directories that contain package.json are treated as package roots. A candidate whose module
   * is a directory strictly inside such a root is removed, so node_modules/foo/sub goes when
   * node_modules/foo is a root. File modules and candidates without a map entry are kept.
   */
  @NotNull
  private static List<JSElement> removeNestedLibraryModules(@NotNull final List<JSElement> candidates,
                                                            @NotNull final Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) {
      return candidates;
    }
    final List<VirtualFile> rootPackages = StreamEx
      .of(calculatedModules.values())
      .map(el -> el.getModuleFileOrDirectory())
      .filter(el -> el.findChild("package.json") != null)
      .toList();

    if (rootPackages.isEmpty()) {
      return candidates;
    }
    return StreamEx.of(candidates)
      .filter(el -> {
        final JSModuleNameInfo moduleInfo = calculatedModules.get(el);
        if (moduleInfo == null) return true;
        final VirtualFile moduleFileOrDirectory = moduleInfo.getModuleFileOrDirectory();
        if (!moduleFileOrDirectory.isDirectory()) return true;
        return rootPackages.stream().noneMatch(root -> VfsUtilCore.isAncestor(root, moduleFileOrDirectory, true));
      })
      .toList();
  }

  /**
   * Removes candidates whose module name contains "/src/". For example "pkg/src/util" goes and
   * "pkg/lib/util" stays. When every candidate would be removed, the original list is returned so
   * the result is never emptied by this step.
   */
  @NotNull
  protected static List<JSElement> removeSrcLibraryFiles(@NotNull final List<JSElement> candidates, @NotNull final Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) {
      return candidates;
    }
    List<JSElement> newCandidates = ContainerUtil.filter(candidates, element -> {
      final JSModuleNameInfo info = calculatedModules.get(element);
      if (info == null) return true;
      String path = info.getModuleName();
      return !path.contains("/src/");
    });
    return newCandidates.size() > 0 ? newCandidates : candidates;
  }

  /**
   * Pluggable rules: isValidContext decides whether the action runs at all, and filterByContext
   * trims the collected candidates.
   */
  public interface ImportElementFilter {
    @NotNull List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result);

    boolean isValidContext(@NotNull PsiElement context);
  }

  public static class DefaultElementFilter implements ImportElementFilter {
    @NotNull
    @Override
    public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
      if (result.isEmpty()) {
        return result;
      }
      // In JSX only possible React components qualify, and only when their export scope is an
      // external module; non-JSX contexts keep every candidate.
      if (isJSXContext(context)) {
        return ContainerUtil.filter(result, element -> {
          if (!ReactXmlExtension.isPossibleReactComponent(element)) return false;
          final JSElement scope = ES6PsiUtil.getExportScope(element);
          if (scope == null) return false;
          return ES6PsiUtil.isExternalModule(scope);
        });
      }
      return result;
    }

    @Override
    public boolean isValidContext(@NotNull PsiElement context) {
      // In JSX the top-level tag reference must exist and must not resolve locally. A tag-name
      // context with no enclosing JSX literal is accepted.
      if (isJSXContext(context)) {
        final JSXmlLiteralExpression text =
          PsiTreeUtil.getParentOfType(context, JSXmlLiteralExpression.class, false);
        if (text != null) {
          PsiPolyVariantReference ref = JSXResolveUtil.getTopLevelReference(text);
          if (ref == null) return false;
          return JSStubBasedPsiTreeUtil.resolveReferenceLocally(ref, ref.getCanonicalText()) == null;
        }
        return true;
      }
      if (context instanceof JSReferenceExpression) {
        return checkReferenceExpressionAcceptable((JSReferenceExpression)context);
      }
      return true;
    }
  }
}
