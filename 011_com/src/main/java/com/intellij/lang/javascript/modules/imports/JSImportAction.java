/*
 * Finds import candidates for an unresolved name at a place, narrows them to a ranked list, and
 * then either applies the single candidate as an undoable command or lets the user (or a test)
 * choose one from a popup. executeForAllVariants must start on the dispatch thread. It flags the
 * place with NO_HINT_KEY, computes candidates in a read action (on a pooled thread, or inline when
 * headless), and brings the result back to the dispatch thread in executeForSingleOrShowPopup,
 * which clears the flag. Candidates pass through filter (blacklist, sort by COMPARE_CANDIDATES,
 * then several duplicate-removal stages), are wrapped with executors, and are finally deduplicated
 * by their import text.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.hint.QuestionAction;
import com.intellij.lang.ecmascript6.psi.impl.JSImportDescriptorProcessor;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.JsModulesSuggester;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.imports.providers.JSImportCandidatesProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.filters.ReactFilterProvider;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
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
import java.util.stream.Collectors;

import javax.swing.ListCellRenderer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class JSImportAction implements QuestionAction {
  /**
   * Set to true on the context element (and on its parent when the context is an identifier token)
   * while candidates are being computed. It is reset to false when no candidates are found or when
   * the result reaches executeForSingleOrShowPopup.
   */
  public static final Key<Boolean> NO_HINT_KEY = Key.create("ES6.auto.import.no.hint");
  @TestOnly
  public static final Key<String> NAME_TO_IMPORT = Key.create("name.for.import");
  @TestOnly
  public static final Key<Set<String>> EXPECTED_NAMES_TO_IMPORT = Key.create("expected.names.for.import");

  /**
   * Module-name fragments checked by removeSrcAndMinifiedLibraryFiles: a name is dropped if it
   * ends with one of them or contains it followed by a slash, e.g. "pkg/dist" or "pkg/esm/index".
   */
  private static final String[] EXCLUDED_DIRS = {"/cjs", "/src", "/esm", "/umd", "/dist"};

  /**
   * Ranks candidates by higher candidate priority first, then shorter module name, then module
   * name alphabetically, then higher descriptor priority. A candidate without a descriptor counts
   * as length 0 and name "", so it sorts ahead of equal-priority candidates that have one. Example
   * with equal priorities: "./a" (length 3) comes before "lodash" (length 6).
   */
  public static final Comparator<JSImportCandidate> COMPARE_CANDIDATES = Comparator.<JSImportCandidate>comparingInt(el -> -el.getPriority())
    .thenComparingInt(el -> {
      JSImportDescriptor descriptor = el.getDescriptor();
      if (descriptor == null) {
        return 0;
      }
      return descriptor.getModuleName().length();
    })
    .thenComparing(el -> {
      JSImportDescriptor descriptor = el.getDescriptor();
      if (descriptor == null) {
        return "";
      }
      return descriptor.getModuleName();
    })
    .thenComparing(el -> {
      JSImportDescriptor descriptor = el.getDescriptor();
      if (descriptor == null) {
        return 1;
      }
      return -descriptor.getPriority();
    });

  /**
   * May be null; chooseElement then shows nothing, and createImports receives it for its error
   * hint.
   */
  @Nullable
  protected final Editor myEditor;
  @NotNull
  protected final String myName;
  @NotNull
  protected final JSImportPlaceInfo myPlaceInfo;

  public JSImportAction(@Nullable final Editor editor,
                        @NotNull String name,
                        @NotNull JSImportPlaceInfo placeInfo) {
    myEditor = editor;
    myName = name;
    myPlaceInfo = placeInfo;
  }

  /**
   * Wraps the context element in a new JSImportPlaceInfo so both constructors keep the same state.
   */
  public JSImportAction(@Nullable Editor editor, @NotNull PsiElement context, @NonNls @NotNull String name) {
    this(editor, name, new JSImportPlaceInfo(context));
  }

  @NotNull
  protected PsiElement getContext() {
    // The place can become invalid between computing candidates and applying one, so callers check
    // isValid before using it.
    PsiElement place = myPlaceInfo.getPlace();
    return place;
  }

  @Override
  public boolean execute() {
    executeForAllVariants();
    return true;
  }

  public void executeForAllVariants() {
    executeForAllVariants(null);
  }

  public void executeForAllVariants(@Nullable final Consumer<JSImportCandidateWithExecutor> postProcess) {
    // Must run on the dispatch thread; only the candidate computation below moves to a pooled
    // thread.
    ApplicationManager.getApplication().assertIsDispatchThread();
    final PsiElement context = getContext();
    // An invalid place ends the call before the hint flag is set, so no flag is left behind.
    if (!context.isValid()) {
      return;
    }
    final Project project = context.getProject();
    // Computes the candidate list inside a read action so it can run off the dispatch thread, then
    // hands a non-empty result back to the dispatch thread.
    final Runnable calcModuleNamesAndShowPopupIfNecessary = () -> {

      List<JSImportCandidateWithExecutor> newCandidates = ReadAction.compute(() -> {
        // A closed or disposed project or an invalidated place yields an empty list, which takes
        // the branch that clears the hint flag.
        if (project.isDisposed() || !project.isOpen() || !context.isValid()) return ContainerUtil.emptyList();
        if (!isValidPlace()) {
          return Collections.emptyList();
        }

        List<? extends JSImportCandidate> candidates = getRawCandidates();
        return filterAndSort(candidates);
      });

      if (newCandidates.isEmpty()) {
        // setNoHintFlag reads the PSI (validity, node type), so on the pooled thread it is wrapped
        // in a read action.
        ReadAction.run(() -> setNoHintFlag(false));
        return;
      }

      // In headless mode the runnable already runs on the dispatch thread, so the result is
      // applied directly. Otherwise it is posted with invokeLater, non-modal, and dropped if the
      // project is disposed first.
      if (ApplicationManager.getApplication().isDispatchThread()) {
        executeForSingleOrShowPopup(project, postProcess, newCandidates);
      }
      else {
        ApplicationManager.getApplication().invokeLater(
          () -> executeForSingleOrShowPopup(project, postProcess, newCandidates), ModalityState.NON_MODAL, project.getDisposed());
      }
    };

    // Set before the computation starts so the flag covers the whole time the candidates are being
    // calculated.
    setNoHintFlag(true);

    // Headless runs are synchronous, so tests see the import applied when this method returns.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      calcModuleNamesAndShowPopupIfNecessary.run();
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(calcModuleNamesAndShowPopupIfNecessary);
    }
  }

  public void executeForSingleOrShowPopup(Project project,
                                          @Nullable Consumer<JSImportCandidateWithExecutor> postProcess,
                                          List<JSImportCandidateWithExecutor> newCandidates) {
    // Clears the flag raised in executeForAllVariants before any early return below.
    setNoHintFlag(false);

    final PsiElement context = getContext();
    if (newCandidates.isEmpty() || !context.isValid()) return;

    // With a single candidate (by default) the import runs immediately as a command named by
    // getName, which makes it one undoable step; otherwise the user chooses.
    if (!shouldShowPopup(newCandidates)) {
      JSImportCandidateWithExecutor item = ContainerUtil.getFirstItem(newCandidates);
      // The list was checked as non-empty above, so the first item exists.
      assert item != null;
      final Runnable runnable = () -> executeFor(item, postProcess);
      CommandProcessor.getInstance().executeCommand(project, runnable, getName(), this);
    }
    else {
      chooseElement(newCandidates, postProcess);
    }
  }

  /**
   * Override point: by default a popup appears only when there is more than one candidate.
   */
  protected boolean shouldShowPopup(@NotNull List<JSImportCandidateWithExecutor> candidates) {
    return candidates.size() > 1;
  }

  /**
   * Marks the place with NO_HINT_KEY. For an identifier token the value goes on both the token and
   * its parent, so code reading either element sees it; any other element is marked alone.
   */
  private void setNoHintFlag(final boolean value) {
    PsiElement context = getContext();
    if (!context.isValid()) {
      return;
    }
    PsiElement toSet = context;
    if (context.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      context.putUserData(NO_HINT_KEY, value);
      PsiElement parent = context.getParent();
      toSet = parent == null ? toSet : parent;
    }
    toSet.putUserData(NO_HINT_KEY, value);
  }

  /**
   * Skips the validity check and post-processing of executeFor and goes straight to the
   * overridable runAction.
   */
  public final void executeWithoutPrepare(@NotNull JSImportCandidateWithExecutor candidate) {
    runAction(myEditor, candidate, getContext());
  }

  /**
   * @param candidate      the candidate to import
   */
  public final void executeFor(@NotNull JSImportCandidateWithExecutor candidate,
                               @Nullable Consumer<? super JSImportCandidateWithExecutor> postProcess) {

    // An invalidated place aborts before any import is written.
    PsiElement context = getContext();
    if (!context.isValid()) {
      return;
    }

    executeWithoutPrepare(candidate);
    if (postProcess != null) {
      // Post-processing runs after the import in a write action that is undo-transparent, so it is
      // undone together with the import command.
      CommandProcessor.getInstance().runUndoTransparentAction(() -> WriteAction.run(() -> postProcess.consume(candidate)));
    }
  }

  /**
   * Synchronous version of the pipeline used by executeForAllVariants; filterByBlacklist asserts
   * read access, so callers must hold it.
   */
  @NotNull
  public List<JSImportCandidateWithExecutor> getFilteredCandidates() {
    return filterAndSort(getRawCandidates());
  }

  @NotNull
  public List<? extends JSImportCandidate> getRawCandidates() {
    // Gathers candidates from every registered provider for this place and name, unfiltered and
    // unsorted.
    return JSImportCandidatesProvider.getCandidatesFromProviders(myPlaceInfo, myName);
  }

  /**
   * Override point for how the chosen candidate is applied; the default delegates to
   * createImports.
   */
  protected void runAction(@Nullable Editor editor, @NotNull JSImportCandidateWithExecutor candidate, @NotNull PsiElement place) {
    createImports(editor, candidate, place);
  }

  /**
   * Applies a chosen candidate. In an expression code fragment the element is imported into the
   * fragment, but only if it is a JSElement. Elsewhere a descriptor is required: without one an
   * error is shown (not in unit test mode) and nothing changes. After the candidate's executor
   * runs, the daemon restarts on the file so highlighting reflects the new import.
   */
  public static void createImports(@Nullable Editor editor, @NotNull JSImportCandidateWithExecutor candidateWithExecutor,
                                   @NotNull PsiElement place) {
    final PsiFile containingFile = place.getContainingFile();
    Project project = place.getProject();
    if (containingFile instanceof JSExpressionCodeFragment) {
      PsiElement element = candidateWithExecutor.getElement();
      if (element instanceof JSElement) {
        ((JSExpressionCodeFragment)containingFile).importElement((JSElement)element);
      }
    }
    else {
      final JSImportDescriptor descriptor = candidateWithExecutor.getDescriptor();
      if (descriptor == null) {
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
          TypeScriptAutoImportUtil.showError(place.getProject(), editor);
        }
        return;
      }
      candidateWithExecutor.execute();
      DaemonCodeAnalyzer.getInstance(project).restart(containingFile);
    }
  }

  @NotNull
  protected final List<JSImportCandidateWithExecutor> filterAndSort(@NotNull List<? extends JSImportCandidate> candidates) {
    // Deduplication by import text runs last, on the wrapped candidates, because it relies on
    // their getImportText.
    return deduplicateByImportText(filterAndSort(candidates, myPlaceInfo.getPlace()));
  }

  @NotNull
  protected List<JSImportCandidateWithExecutor> filterAndSort(@NotNull List<? extends JSImportCandidate> candidates,
                                                              @NotNull PsiElement place) {
    // Filters first, then wraps the survivors with executors via sortWithExecutors relative to the
    // given place.
    return JSImportCandidateWithExecutor.sortWithExecutors(filter(candidates), place);
  }

  @NotNull
  protected List<? extends JSImportCandidate> filter(@NotNull List<? extends JSImportCandidate> candidates) {
    // After the blacklist, one or zero candidates need no ranking or duplicate removal.
    if (candidates.isEmpty()) return candidates;

    candidates = filterByBlacklist(candidates);
    if (candidates.size() <= 1) return candidates;

    // The sort must come before the removal stages: each stage keeps the first of a group of
    // duplicates, so the best-ranked candidate by COMPARE_CANDIDATES survives.
    candidates = ContainerUtil.sorted(new ArrayList<>(candidates), COMPARE_CANDIDATES);

    candidates = removeMergedInternalModuleElements(candidates);
    candidates = removeSimilarModules(candidates);
    candidates = removeNestedLibraryModules(candidates);
    candidates = deduplicateByElements(candidates);

    // Runs last; it returns its input unchanged if it would otherwise remove every candidate.
    candidates = removeSrcAndMinifiedLibraryFiles(candidates);

    return candidates;
  }

  @NotNull
  private static List<JSImportCandidateWithExecutor> deduplicateByImportText(@NotNull List<JSImportCandidateWithExecutor> candidates) {
    // Keeps the first candidate for each import text. Candidates without a descriptor and
    // composite imports are always kept. Example: if two candidates both produce the same import
    // statement text, only the earlier one remains.
    if (candidates.size() <= 1) return candidates;

    final Set<String> visited = new HashSet<>();
    return ContainerUtil.filter(candidates, el -> {
      JSImportDescriptor single = el.getDescriptor();
      if (single == null) {
        return true;
      }

      JSImportExportType type = single.getImportType();
      //don't deduplicate composite import statement
      if (type.isComposite()) {
        return true;
      }

      final String text = el.getImportText();
      //true if the set doesn't contain the specified element, otherwise false
      return visited.add(text);
    });
  }

  /**
   * Removes later candidates that import the same element with the same import type and the same
   * relativity (a module name starting with "."). Example: one element offered as "./utils" and
   * "../lib/utils" is kept once, but "./utils" and "pkg" both stay. Candidates without an element
   * or descriptor are never removed.
   */
  @NotNull
  private static List<? extends JSImportCandidate> deduplicateByElements(List<? extends JSImportCandidate> candidates) {
    if (candidates.size() <= 1) return candidates;

    Map<Pair<PsiElement, Pair<JSImportExportType, Boolean>>, JSImportCandidate> map = new HashMap<>();
    Set<JSImportCandidate> toRemove = new HashSet<>();

    for (JSImportCandidate candidate : candidates) {
      PsiElement element = candidate.getElement();
      if (element == null) continue;

      JSImportDescriptor descriptor = candidate.getDescriptor();
      if (descriptor == null) continue;
      String newModuleName = descriptor.getModuleName();
      boolean isRelative = newModuleName.startsWith(".");

      Pair<PsiElement, Pair<JSImportExportType, Boolean>> key = Pair.create(element, Pair.create(descriptor.getImportType(), isRelative));

      JSImportCandidate oldCandidate = map.get(key);
      if (oldCandidate == null) {
        map.put(key, candidate);
        continue;
      }

      toRemove.add(candidate);
    }
    return ContainerUtil.filter(candidates, candidate -> !toRemove.contains(candidate));
  }

  /**
   * Lets the user choose among several candidates. It does nothing without a live editor. In unit
   * test mode the choice comes from editor user data instead of a popup.
   */
  private void chooseElement(@NotNull List<JSImportCandidateWithExecutor> candidates,
                             @Nullable final Consumer<JSImportCandidateWithExecutor> postProcess) {
    if (myEditor == null || myEditor.isDisposed()) return;

    ApplicationManager.getApplication().assertIsDispatchThread();

    final PsiElement place = getContext();
    final Project project = place.getProject();

    final Processor<JSImportCandidateWithExecutor> processor = createModuleProcessor(project, postProcess);

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      Set<String> expectedNamesToImport = myEditor.getUserData(EXPECTED_NAMES_TO_IMPORT);
      if (expectedNamesToImport != null) {
        // Compares the debug names of all candidates against the expected set; ordering of the two
        // sets does not matter.
        final Set<String> actualNames = ContainerUtil.map2Set(candidates, this::getDebugNameForElement);
        if (!actualNames.equals(expectedNamesToImport)) {
          String expected = expectedNamesToImport.stream().sorted().collect(Collectors.joining(","));
          String actual = actualNames.stream().sorted().collect(Collectors.joining(","));
          throw new AssertionError("Unexpected import candidates. \nExpected: " + expected + "\nActual: " + actual);
        }
      }
      String nameToImport = myEditor.getUserData(NAME_TO_IMPORT);
      // find returns null when no candidate has the requested name, which makes the Optional
      // empty, just as a missing NAME_TO_IMPORT does; both throw with the list of available names.
      processor.process(Optional.ofNullable(nameToImport)
                          .map(name -> ContainerUtil.find(candidates, candidate -> getDebugNameForElement(candidate).equals(name)))
                          .orElseThrow(() -> new AssertionError(
                            "Import name must be specified for multiple candidates.\nName to import: " + nameToImport +
                            "\nAvailable names: " +
                            StreamEx.of(candidates).map(this::getDebugNameForElement).joining(","))));
      return;
    }

    // The factory caches one renderer per candidate, so repeated painting of a list cell reuses
    // the same renderer instead of creating a new one.
    JSImportPopup.createPopup(project, new JSImportPopup.RendererFactory() {
      final Map<JSImportCandidateWithExecutor, ListCellRenderer<Object>> renderers = new HashMap<>();

      @Override
      @NotNull
      public ListCellRenderer<Object> create(@NotNull final JSImportCandidateWithExecutor candidate) {
        return renderers.computeIfAbsent(candidate, el -> new JSFullImportRenderer(candidate));
      }
    }, candidates, getModuleSelectionPopupTitle(), processor).showInBestPositionFor(myEditor);
  }

  @NotNull
  protected String getDebugNameForElement(@NotNull JSImportCandidateWithExecutor element) {
    ES6QualifiedNamedElementRenderer<PsiElement> renderer = new JSFullImportRenderer(element);
    return renderer.getElementText(element.getElement());
  }

  @NlsContexts.PopupTitle
  protected String getModuleSelectionPopupTitle() {
    return JavaScriptBundle.message("choose.class.to.import.title");
  }

  @NotNull
  @NlsContexts.Command
  public String getName() {
    return JavaScriptBundle.message("command.name.import", myName);
  }

  /**
   * Delegates to isValidImportPlace with the current context; executeForAllVariants calls it
   * inside its read action.
   */
  public boolean isValidPlace() {
    return isValidImportPlace(getContext());
  }

  /**
   * Handles a popup or test selection by running executeFor inside a named command. It returns
   * false, which under the Processor contract stops processing after the first item.
   */
  @NotNull
  private Processor<JSImportCandidateWithExecutor> createModuleProcessor(@NotNull final Project project,
                                                                         @Nullable final Consumer<? super JSImportCandidateWithExecutor> postProcess) {
    return new Processor<JSImportCandidateWithExecutor>() {
      @Override
      public boolean process(@NotNull final JSImportCandidateWithExecutor element) {
        CommandProcessor.getInstance().executeCommand(project, () -> executeFor(element, postProcess), getName(), this);
        return false;
      }
    };
  }

  @NotNull
  protected List<? extends JSImportCandidate> filterByBlacklist(@NotNull Collection<? extends JSImportCandidate> candidates) {
    // Requires read access because it reads code style settings and PSI of the place.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final String[] blackListImports = JSCodeStyleSettings.getSettings(myPlaceInfo.getPlace()).getBlacklistImports();

    Ref<JSImportDescriptor> ref = Ref.create();
    JSImportDescriptorProcessor processor = JSImportPathBuilder.createSearchProcessor(ref, blackListImports);

    final List<JSImportCandidate> result = new ArrayList<>();
    final Set<VirtualFile> predefinedLibraries = JsModulesSuggester.getPredefinedLibraries(getContext());
    for (JSImportCandidate candidate : candidates) {
      // The ref shared with the search processor is reset to null before each candidate.
      ref.set(null);
      JSImportDescriptor descriptor = candidate.getDescriptor();
      // Drops candidates without a descriptor and those for which the blacklist search processor
      // returns true.
      if (descriptor == null || processor.processDescriptor(descriptor)) {
        continue;
      }
      VirtualFile file = candidate.getElementFile();
      // Also drops candidates whose element file is one of the predefined libraries for the
      // context.
      if (file != null && predefinedLibraries.contains(file)) {
        continue;
      }
      result.add(candidate);
    }
    return result;
  }

  @NotNull
  protected List<? extends JSImportCandidate> removeMergedInternalModuleElements(@NotNull List<? extends JSImportCandidate> candidates) {
    Collection<? extends JSImportCandidate> elementsFromLibraries = ContainerUtil.filter(candidates, el -> {
      VirtualFile elementFile = el.getElementFile();
      if (elementFile == null) return false;
      return NodeModuleUtil.hasNodeModulesDirInPath(elementFile, null);
    });

    final Set<String> qNames = new HashSet<>();
    Set<JSImportCandidate> toRemove = new HashSet<>();

    for (JSImportCandidate candidate : candidates) {
      if (elementsFromLibraries.contains(candidate)) continue;
      PsiElement element = candidate.getElement();
      if (element == null) continue;
      String qName = JSQualifiedNamedElementRenderer.getQualifiedName(element);
      if (StringUtil.isEmpty(qName)) continue;
      PsiElement module = ES6PsiUtil.findExternalModule(element);
      // Because of the short-circuit, only elements without an external module add their names to
      // qNames.
      if (module == null && !qNames.add(qName)) {
        toRemove.add(candidate);
      }
    }

    if (toRemove.isEmpty()) return candidates;
    return ContainerUtil.filter(candidates, candidate -> !toRemove.contains(candidate));
  }

  @NotNull
  private static List<? extends JSImportCandidate> removeSimilarModules(@NotNull List<? extends JSImportCandidate> candidates) {
    if (candidates.size() <= 1) return candidates;

    Set<JSImportCandidate> toRemove = new HashSet<>(getDtsDuplicates(candidates));

    final Set<String> uniqueModuleNamesForSymbols = new HashSet<>();
    final Set<String> uniqueModuleNamesForModules = new HashSet<>();

    candidates.forEach(candidate -> {
      final JSImportDescriptor descriptor = candidate.getDescriptor();
      if (descriptor == null) return;

      final JSModuleDescriptor moduleDescriptor = descriptor.getModuleDescriptor();
      final PsiElement elementToImport = candidate.getElement();
      if (elementToImport == null) return;

      if (toRemove.contains(candidate)) return;

      String key = moduleDescriptor.getModuleName() + "#" + candidate.getName();
      if (!StringUtil.isEmpty(key)) {
        if (elementToImport instanceof TypeScriptModule) {
          if (!uniqueModuleNamesForModules.add(key)) {
            toRemove.add(candidate);
          }
        }
        else if (!isFromInternalModule(elementToImport)) {
          if (!uniqueModuleNamesForSymbols.add(key)) {
            toRemove.add(candidate);
          }
        }
      }
    });

    return StreamEx.of(candidates).filter(el -> !toRemove.contains(el)).toList();
  }

  @NotNull
  private static Set<JSImportCandidate> getDtsDuplicates(@NotNull List<? extends JSImportCandidate> candidates) {
    final Set<String> uniqueTsFiles = new HashSet<>();
    final MultiMap<String, JSImportCandidate> elementsFromDts = MultiMap.create();

    for (JSImportCandidate candidate : candidates) {
      VirtualFile file = PsiUtilCore.getVirtualFile(candidate.getElement());
      if (file == null) continue;

      final String path = file.getPath();
      final String extension = JSFileReferencesUtil.findImplicitExtension(path);
      if (extension == null) continue;

      final String pathWithoutExtension = JSFileReferencesUtil.trimExistingExtension(path, extension);
      if (ArrayUtil.contains(extension, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS)) {
        uniqueTsFiles.add(pathWithoutExtension);
      }
      else if (ArrayUtil.contains(extension, TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS)) {
        elementsFromDts.putValue(pathWithoutExtension, candidate);
      }
    }

    // With either group empty, no base path can match.
    if (elementsFromDts.isEmpty() || uniqueTsFiles.isEmpty()) return Collections.emptySet();

    Set<JSImportCandidate> toRemove = new HashSet<>();
    for (Map.Entry<String, Collection<JSImportCandidate>> entry : elementsFromDts.entrySet()) {
      if (uniqueTsFiles.contains(entry.getKey())) {
        toRemove.addAll(entry.getValue());
      }
    }
    return toRemove;
  }

  /**
   * True only when the element's export scope is a TypeScriptModule marked internal.
   */
  public static boolean isFromInternalModule(final PsiElement elementToImport) {
    final JSElement scope = ES6PsiUtil.getExportScope(elementToImport);
    if (scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isInternal()) {
      return true;
    }
    return false;
  }

  @NotNull
  private static List<? extends JSImportCandidate> removeNestedLibraryModules(@NotNull List<? extends JSImportCandidate> candidates) {
    if (candidates.size() <= 1) return candidates;

    Set<VirtualFile> rootPackages = StreamEx.of(candidates)
      .map(el -> el.getDescriptor())
      .nonNull()
      .map(el -> el.getModuleDescriptor())
      .select(JSModuleNameInfo.class)
      .map(el -> el.getModuleFileOrDirectory())
      .filter(el -> el.findChild("package.json") != null)
      .toSet();

    if (rootPackages.isEmpty()) return candidates;

    return StreamEx.of(candidates).filter(el -> {
      JSImportDescriptor descriptor = el.getDescriptor();
      if (descriptor == null) return true;

      JSModuleDescriptor moduleDescriptor = descriptor.getModuleDescriptor();
      if (!(moduleDescriptor instanceof JSModuleNameInfo)) return true;

      JSModuleNameInfo moduleInfo = (JSModuleNameInfo)moduleDescriptor;
      VirtualFile moduleFileOrDirectory = moduleInfo.getModuleFileOrDirectory();
      if (!moduleFileOrDirectory.isDirectory()) return true;

      return !ContainerUtil.exists(rootPackages, root -> VfsUtilCore.isAncestor(root, moduleFileOrDirectory, true));
    }).toList();
  }

  @NotNull
  protected static List<? extends JSImportCandidate> removeSrcAndMinifiedLibraryFiles(@NotNull List<? extends JSImportCandidate> candidates) {
    if (candidates.size() <= 1) return candidates;

    List<JSImportCandidate> newCandidates = ContainerUtil.filter(candidates, el -> {
      JSImportDescriptor descriptor = el.getDescriptor();
      if (descriptor == null) return true;

      String path = descriptor.getModuleName();
      if (path.endsWith(".min")) return false;

      for (String dir : EXCLUDED_DIRS) {
        if (path.endsWith(dir) || path.contains(dir + "/")) return false;
      }

      return true;
    });
    return newCandidates.size() > 0 ? newCandidates : candidates;
  }

  /**
   * A reference is acceptable only if it is valid, unqualified, and its name does not resolve
   * locally, since a local declaration needs no import.
   */
  private static boolean checkReferenceExpressionAcceptable(@NotNull JSReferenceExpression referenceExpression) {
    if (referenceExpression.isValid() && referenceExpression.getQualifier() == null) {
      String name = referenceExpression.getReferenceName();
      return JSStubBasedPsiTreeUtil.resolveLocally(name, referenceExpression) == null;
    }

    return false;
  }

  /**
   * Decides whether an import may be offered at the place. In a JSX context with an enclosing JSX
   * literal (the context itself counts), the literal's top-level tag reference must exist and must
   * not resolve locally. A JSX context without such a literal, or any non-reference element, is
   * accepted; plain references go through checkReferenceExpressionAcceptable.
   */
  public static boolean isValidImportPlace(@Nullable PsiElement context) {
    if (context == null || !context.isValid()) return false;

    if (ReactFilterProvider.isJSXContextPlace(context)) {
      JSXmlLiteralExpression xmlLiteral = PsiTreeUtil.getParentOfType(context, JSXmlLiteralExpression.class, false);
      //for JSX place (local resolve also supported)
      if (xmlLiteral != null) {
        PsiPolyVariantReference topLevelReference = JSXResolveUtil.getTopLevelReference(xmlLiteral);
        if (topLevelReference == null) return false;

        final PsiElement resolveResult = JSStubBasedPsiTreeUtil.resolveReferenceLocally(topLevelReference, topLevelReference.getCanonicalText());
        return resolveResult == null;
      }
      return true;
    }
    else if (!(context instanceof JSReferenceExpression)) {
      return true;
    }
    return checkReferenceExpressionAcceptable((JSReferenceExpression)context);
  }

}
