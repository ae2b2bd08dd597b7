/*
 * Finds exported symbols whose exported name matches myName and inserts an ES6 import for one of
 * them at myContext. getCandidates gathers matches from the exported-names and default-export stub
 * indexes and passes them through an overridable hook and the ImportElementFilter. When several
 * candidates remain and an editor exists, getFinalElements narrows and sorts them: it computes
 * module names, drops duplicates, .d.ts shadows, nested packages and /src/ paths. The survivor is
 * then imported directly, or the user picks one from a popup. If any candidate lives in a library
 * CommonJS module, this narrowing runs in a read action on a pooled thread, and the result returns
 * to the dispatch thread through TransactionGuard. executeFor performs the insertion through
 * runAction, then applies the optional post-process and moves the file header.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.hint.QuestionAction;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSDisposable;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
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
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Question action that imports a symbol named myName into the file containing myContext, choosing
 * among all indexed exports of that name.
 */
public class ES6ImportAction implements QuestionAction {

  /**
   * Set to true on the context element (and on its parent when the context is an identifier token)
   * while module names are computed or a popup is pending. It is reset to false before the
   * background result is applied.
   */
  public static final Key<Boolean> NO_HINT_KEY = Key.create("ES6.auto.import.no.hint");
  public static final ImportElementFilter DEFAULT_FILTER = new DefaultElementFilter();
  /**
   * Read from the editor's user data only in unit test mode, where it selects the candidate whose
   * debug name equals it instead of showing a popup.
   */
  public static final Key<String> NAME_TO_IMPORT = Key.create("name.for.import");

  /**
   * A null editor means no popup can be shown, so executeForAllVariants imports the first
   * candidate found.
   */
  @Nullable protected final Editor myEditor;
  /**
   * When null, every entry point returns early with no import and no candidates.
   */
  @Nullable protected final String myName;
  @Nullable protected final PsiElement myContext;
  protected final ImportElementFilter myFilter;

  /**
   * True when the context's node is an XML tag name token or the context is a JSX literal.
   * doIfNotNull yields null for a node-less element, which then fails the comparison.
   */
  private static boolean isJSXContext(@NotNull PsiElement context) {
    return ObjectUtils.doIfNotNull(context.getNode(), ASTNode::getElementType) == JSTokenTypes.XML_TAG_NAME ||
           context instanceof JSXmlLiteralExpression;
  }

  /**
   * Two hooks: isValidContext decides whether searching is worthwhile at all, and filterByContext
   * prunes the gathered candidates.
   */
  public interface ImportElementFilter {
    @NotNull
    List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> elements);

    boolean isValidContext(@NotNull PsiElement context);
  }

  /**
   * In a JSX context, keeps only possible React components whose export scope is an external
   * module; in any other context it returns the list unchanged.
   */
  public static class DefaultElementFilter implements ImportElementFilter {
    @Override
    @NotNull
    public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> elements) {
      // Returns the same empty list instance rather than a filtered copy.
      if (elements.isEmpty()) return elements;

      if (isJSXContext(context)) {
        return ContainerUtil.filter(elements, element -> {
          if (!ReactXmlExtension.isPossibleReactComponent(element)) return false;

          JSElement scope = ES6PsiUtil.getExportScope(element);
          if (scope == null) return false;
          return ES6PsiUtil.isExternalModule(scope);
        });
      }

      return elements;
    }

    @Override
    public boolean isValidContext(@NotNull PsiElement context) {
      // Inside a JSX literal the import is only offered when the top-level tag reference resolves
      // to nothing in the file, so an already declared component is not imported again. A missing
      // top reference rejects the context. A tag name outside any literal is accepted.
      if (isJSXContext(context)) {
        PsiElement element = PsiTreeUtil.getParentOfType(context, JSXmlLiteralExpression.class, false);

        if (element != null) {
          PsiPolyVariantReference top = JSXResolveUtil.getTopLevelReference((JSXmlLiteralExpression)element);
          if (top == null) return false;
          PsiElement resolved = JSStubBasedPsiTreeUtil.resolveReferenceLocally(top, top.getCanonicalText());
          return resolved == null;
        }

        return true;
      }
      else if (context instanceof JSReferenceExpression) {
        return checkReferenceExpressionAcceptable((JSReferenceExpression)context);
      }

      return true;
    }
  }

  /**
   * Without an editor no popup is possible, so with several candidates the first one is imported.
   */
  public ES6ImportAction(@Nullable PsiElement context, @NonNls @Nullable String name, @NotNull ImportElementFilter filter) {
    this(null, context, name, filter);
  }

  public ES6ImportAction(@Nullable Editor editor, @Nullable PsiElement context, @NonNls @Nullable String name, @NotNull ImportElementFilter filter) {
    myContext = context;
    myEditor = editor;
    myName = name;
    myFilter = filter;
  }

  /**
   * Always reports success; the real outcome, including doing nothing, is decided inside
   * executeForAllVariants.
   */
  @Override
  public boolean execute() {
    executeForAllVariants();
    return true;
  }

  public void executeForAllVariants() {
    executeForAllVariants(null);
  }

  /**
   * Must run on the dispatch thread. Checks run in this order: context and name present and valid,
   * then filter acceptance, then non-empty candidates, and any failure ends silently.
   */
  public void executeForAllVariants(@Nullable Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (myContext == null || myName == null || !myContext.isValid()) {
      return;
    }
    if (!myFilter.isValidContext(myContext)) {
      return;
    }
    final List<JSElement> candidates = getCandidates();
    if (candidates.isEmpty()) {
      return;
    }
    // The popup path needs both more than one candidate (by default) and an editor. Otherwise the
    // first candidate in index order is imported without any narrowing.
    if (shouldShowPopup(candidates) && myEditor != null) {
      // Filled by getFinalElements with computed module names and later reused by the popup
      // renderer, so both see the same texts.
      final Map<PsiElement, JSModuleNameInfo> preRenderedQNames = new HashMap<>();
      final Project project = myContext.getProject();
      final Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, candidates);
      final PsiFile file = myContext.getContainingFile();
      // With library elements present, the narrowing runs off the dispatch thread; without them it
      // runs inline below.
      if (!elementsFromLibraries.isEmpty()) {
        Runnable calcModuleNamesAndShowPopupIfNecessary = () -> {
          List<JSElement> newCandidates =
            (List<JSElement>)ReadAction.compute(() -> getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames));
          // Work is handed back to the dispatch thread under the project's JSDisposable. The
          // context and editor are rechecked here because they may have been invalidated while the
          // names were computed.
          TransactionGuard.submitTransaction(JSDisposable.getInstance(project), () -> {
            setNoHintFlag(false);
            if (!newCandidates.isEmpty() && myContext.isValid() && !myEditor.isDisposed()) {
              // Narrowing can leave one candidate. It is then imported inside a named command
              // without a popup, after an extra validity check on the item.
              if (!shouldShowPopup(newCandidates)) {
                JSElement item = ContainerUtil.getFirstItem(newCandidates);
                assert item != null;
                if (!item.isValid()) return;
                Runnable runnable = () -> executeFor(item, postProcess);
                CommandProcessor.getInstance().executeCommand(item.getProject(), runnable, getName(), this);
              }
              else {
                chooseElement(newCandidates, preRenderedQNames, postProcess);
              }
            }
          });
        };
        // Raised before the computation starts and lowered again at the start of the callback
        // above.
        setNoHintFlag(true);
        // Tests run the computation synchronously so the import or assertion happens before
        // control returns.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          calcModuleNamesAndShowPopupIfNecessary.run();
        }
        else {
          ApplicationManager.getApplication().executeOnPooledThread(calcModuleNamesAndShowPopupIfNecessary);
        }
      }
      else {
        // If narrowing empties the list, shouldShowPopup is false and addImport receives the empty
        // list.
        List<JSElement> finalElements = getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames);
        if (!shouldShowPopup(finalElements)) {
          addImport(finalElements, postProcess);
        }
        else {
          // The flag stays raised here, since only the background callback lowers it.
          setNoHintFlag(true);
          chooseElement(finalElements, preRenderedQNames, postProcess);
        }
      }
    }
    else {
      addImport(candidates, postProcess);
    }
  }

  protected boolean shouldShowPopup(@NotNull List<JSElement> candidates) {
    return candidates.size() > 1;
  }

  /**
   * For an identifier token both the token and its parent are marked, falling back to the token
   * itself when there is no parent. Any other element is marked alone.
   */
  private void setNoHintFlag(boolean flag) {
    if (myContext == null || !myContext.isValid()) return;

    PsiElement toSet = myContext;

    if (myContext.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      myContext.putUserData(NO_HINT_KEY, flag);
      toSet = myContext.getParent();
      toSet = toSet == null ? myContext : toSet;
    }
    toSet.putUserData(NO_HINT_KEY, flag);
  }

  /**
   * Takes only the first element, so callers must pass a non-empty list ordered by preference.
   */
  private void addImport(final List<? extends JSElement> candidates, @Nullable Consumer<? super JSElement> postProcess) {
    final JSElement candidate = candidates.iterator().next();
    executeFor(candidate, postProcess);
  }

  /**
   * Inserts the import directly, without the header handling and post-processing that executeFor
   * adds.
   */
  public void executeWithoutPrepare(@NotNull JSElement candidate) {
    assert myContext != null && myName != null;

    runAction(myEditor, myName, candidate, myContext);
  }

  /**
   * Silently returns when either element was invalidated, for example after a delayed popup
   * choice.
   */
  public void executeFor(@NotNull final JSElement candidate, @Nullable Consumer<? super JSElement> postProcess) {
    assert myContext != null && myName != null;
    if (!candidate.isValid() || !myContext.isValid()) return;

    // The header keeper is created before the insertion, so it captures the file header as it was
    // before the new import is added.
    FileHeaderKeeper headerKeeper = new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(myContext));
    executeWithoutPrepare(candidate);

    // The follow-up edits run undo-transparently inside a write action, so they are not recorded
    // as a separate undo step.
    if (postProcess != null || headerKeeper.canMove()) {
      CommandProcessor.getInstance().runUndoTransparentAction(() -> {
        WriteAction.run(() -> {
          if (postProcess != null) {
            postProcess.consume(candidate);
          }
          if (headerKeeper.canMove()) {
            if (myEditor != null && !myEditor.isDisposed()) {
              // Committing the editor document first makes the PSI include the just-inserted
              // import before the header is moved.
              Document document = myEditor.getDocument();
              PsiDocumentManager.getInstance(candidate.getProject()).commitDocument(document);
            }
            headerKeeper.moveHeader();
          }
        });
      });
    }
  }

  /**
   * Runs the same narrowing as the popup path, synchronously and with a throwaway name map. Zero
   * or one candidate is returned unfiltered.
   */
  @NotNull
  public List<JSElement> getDistinctCandidatesSync() {
    if (myContext == null || myName == null || !myContext.isValid()) return ContainerUtil.emptyList();

    final List<JSElement> candidates = getCandidates();
    if (candidates.size() <= 1) return candidates;

    Project project = myContext.getProject();
    PsiFile file = myContext.getContainingFile();

    Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, candidates);

    return getFinalElements(project, file, candidates, elementsFromLibraries, new HashMap<>());
  }

  /**
   * Collects three kinds of match for myName: exported declarations, export specifiers, and
   * default export assignments. It returns empty while the context is invalid, the project is
   * indexing or disposed, or the name is null.
   */
  @NotNull
  public List<JSElement> getCandidates() {
    if (!isContextValid(myContext) || myName == null) {
      return ContainerUtil.emptyList();
    }

    final Project project = myContext.getProject();
    final GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, myContext);
    // Describes the import place; used for availability checks and to exclude the importing file's
    // own container.
    final JSImportPlaceInfo info = new JSImportPlaceInfo(myContext);
    final List<JSElement> candidates = new ArrayList<>();
    final List<ES6ExportSpecifier> exportSpecifiers = new ArrayList<>();
    final Set<PsiElement> scopesWithSpecifierExports = new HashSet<>();

    // processAll never stops the index walk. Specifiers are only parked here, because whether they
    // count depends on the declarations seen in the whole walk.
    Processor<JSElement> processor = CommonProcessors.processAll(element -> {
      if (element instanceof ES6ExportSpecifier) {
        exportSpecifiers.add((ES6ExportSpecifier)element);
      }
      else if (ES6CreateImportUtil.isAvailableForImport(element, info)) {
        candidates.add(element);
        // Records external modules that already supply a directly exported declaration of this
        // name.
        if (element instanceof JSPsiElementBase && ((JSPsiElementBase)element).isExported()) {
          JSElement exportScope = ES6PsiUtil.getExportScope((JSPsiElementBase)element);
          if (ES6PsiUtil.isExternalModule(exportScope)) {
            scopesWithSpecifierExports.add(exportScope);
          }
        }
      }
    });

    StubIndex.getInstance().processElements(ES6ExportedNamesIndex.KEY, myName, project, scope, JSElement.class, processor);

    // A specifier is kept only if its module supplied no direct declaration and is not the
    // importing container. Example: a module with export const foo gives one candidate; another
    // module with export { foo } from './m' adds its specifier; a third module holding both the
    // declaration and a specifier contributes only the declaration.
    for (ES6ExportSpecifier specifier : exportSpecifiers) {
      JSElement exportScope = ES6PsiUtil.getExportScope(specifier);
      if (exportScope != null &&
          !scopesWithSpecifierExports.contains(exportScope) &&
          exportScope != info.getContainer() &&
          ES6CreateImportUtil.isAcceptableExportSpecifier(specifier)) {
        candidates.add(specifier);
      }
    }

    // For a default export of a named declaration only unnamed ones are added, such as export
    // default class {}. Any other default export adds the assignment itself.
    Processor<JSExportAssignment> assignmentProcessor = CommonProcessors.processAll(t -> {
      JSElement element = t.getStubSafeElement();
      if (element instanceof JSQualifiedNamedElement) {
        if (element.getName() == null) {
          candidates.add(element);
        }
      }
      else {
        candidates.add(t);
      }
    });

    StubIndex.getInstance().processElements(ES6DefaultAssignmentModuleIndex.KEY, myName, project, scope, JSExportAssignment.class, assignmentProcessor);

    // Subclasses may reshape the list here, before the context filter runs.
    List<JSElement> result = additionalProcessCandidates(info, candidates);

    List<JSElement> list = myFilter.filterByContext(myContext, result);

    return list;
  }

  /**
   * Requires read access. Returns false while the project is in dumb mode or disposed, so no stub
   * index query is attempted then.
   */
  @Contract("null -> false")
  protected boolean isContextValid(@Nullable PsiElement context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (context == null || !context.isValid()) {
      return false;
    }
    Project project = context.getProject();
    if (DumbService.isDumb(project) || project.isDisposed()) return false;
    return true;
  }

  @NotNull
  protected List<JSElement> additionalProcessCandidates(@NotNull JSImportPlaceInfo info, @NotNull List<JSElement> candidates) {
    return candidates;
  }

  /**
   * Code fragments import through the fragment itself; ordinary files get an import statement
   * inserted inside a write action.
   */
  protected void runAction(@Nullable Editor editor, @NotNull String name, @NotNull JSElement elementToImport, @NotNull PsiElement place) {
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
   * Returns empty if the file is invalid or the project is closed or disposed. Otherwise it
   * applies the removal steps in a fixed order, because later steps read the module names the
   * CommonJS step puts into renderedTexts. It then sorts by module name length, shortest first,
   * with unnamed elements last. Example: lodash (6 chars) sorts before lodash/fp (9).
   */
  @NotNull
  protected List<JSElement> getFinalElements(@NotNull Project project,
                                             @NotNull PsiFile file,
                                             @NotNull List<JSElement> candidates,
                                             @NotNull Collection<JSElement> elementsFromLibraries,
                                             @NotNull Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    if (!file.isValid() || project.isDisposed() || !project.isOpen()) {
      return ContainerUtil.emptyList();
    }
    candidates = removeMergedElements(candidates, elementsFromLibraries);
    candidates = fillExternalModuleNamesAndFilterByBlacklist(renderedTexts, candidates, file);
    Map<PsiElement, JSModuleNameInfo> libraryOnlyModulesInfos = createLibraryOnlyModulesInfos(elementsFromLibraries, renderedTexts);
    List<JSElement> withoutSimilar = removeSimilarModules(candidates, renderedTexts);
    List<JSElement> withoutNested = removeNestedLibraryModules(withoutSimilar, libraryOnlyModulesInfos);
    ArrayList<JSElement> sortedResult = new ArrayList<>(removeSrcLibraryFiles(withoutNested, libraryOnlyModulesInfos));
    ContainerUtil.sort(sortedResult, Comparator.comparing(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);
      return info == null ? Integer.MAX_VALUE : info.getModuleName().length();
    }));
    return sortedResult;
  }

  /**
   * Keeps only the library elements for which a module name was computed, so the later
   * nested-package and /src/ steps consider library paths only.
   */
  @NotNull
  protected static Map<PsiElement, JSModuleNameInfo> createLibraryOnlyModulesInfos(@NotNull Collection<JSElement> elementsFromLibraries, @NotNull Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    Map<PsiElement, JSModuleNameInfo> result = new HashMap<>();

    elementsFromLibraries.forEach(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);
      if (info != null) {
        result.put(el, info);
      }
    });

    return result;
  }

  /**
   * Dispatch thread only. In test mode a non-null editor must carry NAME_TO_IMPORT matching a
   * candidate's debug name. A missing or unmatched name throws an AssertionError listing the
   * available names, and nothing is imported without an editor.
   */
  private void chooseElement(@NotNull final List<? extends JSElement> candidates,
                             @NotNull final Map<PsiElement, JSModuleNameInfo> preRenderedQNames,
                             @Nullable Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    PsiElementProcessor<JSElement> processor = createModuleProcessor(postProcess);
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      if (myEditor != null) {
        //noinspection SuspiciousMethodCalls
        processor.execute(Optional.ofNullable(myEditor.getUserData(NAME_TO_IMPORT))
                            .map(name -> ContainerUtil.find(candidates, element -> getDebugNameForElement(element, preRenderedQNames).equals(name)))
                            .orElseThrow(() -> new AssertionError("Import name must be specified for multiple candidates. Available names: " +
                                                                  StreamEx.of(candidates)
                                                                    .map(element -> getDebugNameForElement(element, preRenderedQNames))
                                                                    .joining(","))));
      }
      return;
    }

    // Outside tests the popup path always has an editor, since both callers check it first.
    assert myEditor != null;
    if (myEditor.isDisposed()) return;

    // The popup reuses the precomputed module names through the renderer and calls the processor
    // on selection.
    NavigationUtil.getPsiElementPopup(candidates.toArray(JSElement.EMPTY_ARRAY), createRenderer(preRenderedQNames), getModuleSelectionPopupTitle(), processor)
        .showInBestPositionFor(myEditor);
  }

  /**
   * Produces the same container text the popup shows, so test names match what a user would see.
   */
  @NotNull
  protected String getDebugNameForElement(@NotNull JSElement element, @NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    final ES6QualifiedNamedElementRenderer<JSElement> renderer = createRenderer(preRenderedQNames);
    return renderer.getContainerText(element, renderer.getElementText(element));
  }

  protected String getModuleSelectionPopupTitle() {
    return JavaScriptBundle.message("choose.class.to.import.title");
  }

  @NotNull
  public String getName() {
    return "Import " + myName;
  }

  /**
   * The command is re-validated at selection time because the popup choice can come after the
   * context or candidate became invalid.
   */
  @NotNull
  private PsiElementProcessor<JSElement> createModuleProcessor(@Nullable Consumer<? super JSElement> postProcess) {
    return new PsiElementProcessor<JSElement>() {
      @Override
      public boolean execute(@NotNull final JSElement element) {
        CommandProcessor.getInstance()
          .executeCommand(element.getProject(), () -> {
            if (myContext == null || !myContext.isValid() || !element.isValid()) return;

            assert myName != null;

            executeFor(element, postProcess);
          }, getName(), this);
        // Returning false stops further processing after the single selection.
        return false;
      }
    };
  }

  /**
   * When a module path is known, shows it in parentheses, with the symbol name appended for
   * members of internal TypeScript modules. Example: path ./utils and name map give (./utils), or
   * (./utils).map for an internal module member. Without a path it falls back to the default text.
   */
  @NotNull
  protected ES6QualifiedNamedElementRenderer<JSElement> createRenderer(@NotNull Map<PsiElement,JSModuleNameInfo> preRenderedQNames) {
    return new ES6QualifiedNamedElementRenderer<JSElement>() {
      @Override
      public String getContainerText(JSElement element, String name) {
        JSModuleNameInfo moduleNameInfo = preRenderedQNames.get(element);
        if (moduleNameInfo != null) {
          String preRenderedQName = moduleNameInfo.getPath();
          if (!StringUtil.isEmpty(preRenderedQName)) {
            boolean isFromInternal = isFromInternalModule(element);

            return "(" + preRenderedQName + ")" + (isFromInternal ? "." + name : "");
          }
        }
        return super.getContainerText(element, name);
      }
    };
  }

  /**
   * Elements in CommonJS module files are kept only if a module name relative to the importing
   * file can be computed, and that name is stored in renderedText. Other elements pass through
   * with no map entry. The map is mutated in place.
   */
  protected static List<JSElement> fillExternalModuleNamesAndFilterByBlacklist(@NotNull Map<PsiElement, JSModuleNameInfo> renderedText,
                                                                               @NotNull Collection<? extends JSElement> candidates, @NotNull PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    List<JSElement> filtered = new ArrayList<>();

    for (JSElement element : candidates) {
      PsiFile containingFile = element.getContainingFile();
      if (containingFile instanceof JSFile && ((JSFile)containingFile).isCommonJSModule()) {
        JSModuleNameInfo nameToModule = ES6CreateImportUtil.getExternalFileModuleName(element, file, true);
        if (nameToModule != null) {
          filtered.add(element);
          renderedText.put(element, nameToModule);
        }
      }
      else {
        filtered.add(element);
      }
    }

    return filtered;
  }

  /**
   * Accepts only a valid unqualified reference whose name resolves to nothing locally, so a.b or
   * an already declared name gets no import.
   */
  private static boolean checkReferenceExpressionAcceptable(@NotNull JSReferenceExpression referenceExpression) {
    if (referenceExpression.isValid() && referenceExpression.getQualifier() == null) {
      String name = referenceExpression.getReferenceName();
      PsiElement resolve = JSStubBasedPsiTreeUtil.resolveReferenceLocally(referenceExpression, name);
      return resolve == null;
    }
    else {
      return false;
    }
  }

  /**
   * Selects candidates whose file is a CommonJS module with a virtual file lying under a directory
   * named in LIBRARY_DIR_NAMES.
   */
  @NotNull
  private static Collection<JSElement> getElementsFromLibraries(@NotNull Project project,
                                                                @NotNull Collection<? extends JSElement> candidates) {
    return ContainerUtil.filter(candidates, element -> {
      PsiFile file = element.getContainingFile();
      if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) {
        VirtualFile fileToSearch = file.getVirtualFile();
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(file);
        if (virtualFile == null) return false;

        Pair<VirtualFile, VirtualFile> parentLibraryDirectory =
          ES6CreateImportUtil.findParentLibraryDirectory(project, virtualFile, JSLibraryUtil.LIBRARY_DIR_NAMES);
        if (parentLibraryDirectory != null) {
          return true;
        }
      }
      return false;
    });
  }

  /**
   * Among non-library candidates that have a qualified name and no enclosing external module,
   * keeps the first with each qualified name. Example: two global Foo declarations in separate
   * scripts leave only the first. It returns the original list when nothing is removed.
   */
  @NotNull
  protected static List<JSElement> removeMergedElements(@NotNull List<JSElement> candidates, @NotNull Collection<JSElement> elementsFromLibraries) {
    Set<String> qNames = new HashSet<>();
    Set<JSElement> toRemove = new HashSet<>();

    for (JSElement candidate : candidates) {
      if (elementsFromLibraries.contains(candidate)) {
        continue;
      }
      String qName = JSQualifiedNamedElementRenderer.getQualifiedName(candidate);
      if (StringUtil.isEmpty(qName)) continue;

      PsiElement module = ES6PsiUtil.findExternalModule(candidate);
      if (module != null) continue;

      if (!qNames.add(qName)) {
        toRemove.add(candidate);
      }
    }

    if (toRemove.isEmpty()) return candidates;

    return ContainerUtil.filter(candidates, element -> !toRemove.contains(element));
  }

  /**
   * Does nothing unless at least two module names are known. It first drops .d.ts duplicates.
   * Then, for each module name, it keeps one module declaration and one symbol not from an
   * internal module. The survivor depends on the iteration order of the map, not on the candidate
   * order.
   */
  @NotNull
  private static List<JSElement> removeSimilarModules(@NotNull List<JSElement> candidates, @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (calculatedModules.isEmpty() || calculatedModules.size() == 1) {
      return candidates;
    }

    Set<PsiElement> toRemove = new HashSet<>(getDtsDuplicates(candidates));

    Set<String> uniqueModuleNamesForSymbols = new HashSet<>();
    Set<String> uniqueModuleNamesForModules = new HashSet<>();

    calculatedModules.forEach((elementToImport, moduleInfo) -> {
      if (toRemove.contains(elementToImport)) return;

      String pathText = moduleInfo.getModuleName();

      if (!StringUtil.isEmpty(pathText)) {
        if (elementToImport instanceof TypeScriptModule) {
          if (!uniqueModuleNamesForModules.add(pathText)) {
            toRemove.add(elementToImport);
          }
        }
        // Not internal module should imported only once
        else if (!isFromInternalModule(elementToImport)) {
          if (!uniqueModuleNamesForSymbols.add(pathText)) {
            toRemove.add(elementToImport);
          }
        }
      }
    });

    return StreamEx.of(candidates).filter(el -> !toRemove.contains(el)).toList();
  }

  /**
   * Returns candidates from .d.ts files that share a path minus extension with a TypeScript source
   * candidate. Example: candidates from /p/a.ts and /p/a.d.ts share /p/a, so the .d.ts ones are
   * returned. It is empty when either group is missing.
   */
  @NotNull
  private static Set<PsiElement> getDtsDuplicates(@NotNull List<JSElement> candidates) {
    Set<String> uniqueTsFiles = new HashSet<>();
    MultiMap<String, JSElement> elementsFromDts = MultiMap.create();

    for (JSElement candidate : candidates) {
      VirtualFile file = PsiUtilCore.getVirtualFile(candidate);
      if (file == null) continue;
      String path = file.getPath();
      String extension = JSFileReference.findImplicitExtension(path);
      if (extension == null) continue;
      // Stripping the matched extension lets a.ts and a.d.ts produce the same key.
      String pathWithoutExtension = path.substring(0, path.length() - extension.length());

      if (ArrayUtil.contains(extension, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS)) {
        uniqueTsFiles.add(pathWithoutExtension);
      }
      else if (".d.ts".equals(extension)) {
        elementsFromDts.putValue(pathWithoutExtension, candidate);
      }
    }

    if (elementsFromDts.isEmpty() || uniqueTsFiles.isEmpty()) return Collections.emptySet();

    Set<PsiElement> toRemove = new HashSet<>();

    for (Map.Entry<String, Collection<JSElement>> entry : elementsFromDts.entrySet()) {
      if (uniqueTsFiles.contains(entry.getKey()))  {
        toRemove.addAll(entry.getValue());
      }
    }

    return toRemove;
  }

  /**
   * True only when the export scope is a TypeScript module marked internal; other scopes,
   * including null, give false.
   */
  private static boolean isFromInternalModule(PsiElement elementToImport) {
    JSElement scope = ES6PsiUtil.getExportScope(elementToImport);
    return scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isInternal();
  }

  /**
   * Root packages are known module directories containing package.json. A candidate whose module
   * location is a directory strictly inside such a root is dropped. Example: with root
   * node_modules/pkg, a candidate resolved to node_modules/pkg/lib is removed. Candidates without
   * info or resolved to a file are kept.
   */
  @NotNull
  private static List<JSElement> removeNestedLibraryModules(@NotNull List<JSElement> candidates, @NotNull Map<PsiElement,
                                                            JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) return candidates;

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

        return rootPackages.stream().noneMatch(root -> VfsUtilCore.isAncestor(root, moduleFileOrDirectory, true));
      }).toList();
  }
  /**
   * Drops candidates whose module name contains /src/, such as pkg/src/util when pkg also exists.
   * If that would remove every candidate, the unfiltered list is returned instead.
   */
  @NotNull
  protected static List<JSElement> removeSrcLibraryFiles(@NotNull List<JSElement> candidates, @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    if (candidates.size() <= 1) return candidates;

    final List<JSElement> newCandidates = ContainerUtil.filter(candidates, element -> {
      JSModuleNameInfo info = calculatedModules.get(element);
      if (info == null) return true;
      String path = info.getModuleName();
      return !path.contains("/src/");
    });

    return newCandidates.size() > 0 ? newCandidates : candidates;
  }
}
