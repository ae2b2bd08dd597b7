/*
 * Static helpers for JavaScript plugin tests on the IntelliJ test fixtures. They resolve
 * references inside injected fragments, install temporary injectors, libraries, services,
 * inspection levels and code style, guard against AST loading of files other than the one under
 * test, and assert on lexer output, resolve targets, refactoring conflicts and highlighting. Most
 * temporary changes register their undo on a Disposable passed in, so they are reverted when that
 * disposable, usually the test root disposable, is disposed. The file-tree access filter reads a
 * per-thread switch that buildJSFileGists turns off while it builds gists. Per-test options come
 * from the JSTestOptions annotation on the test method, which getTestMethod locates by reflection.
 */
package com.intellij.lang.javascript;

import com.google.gson.stream.JsonWriter;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.LineMarkersPass;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandler;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.hint.ShowExpressionTypeHandler;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryConfigurator;
import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.lang.Language;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.frameworks.modules.JSUrlImportsUtil;
import com.intellij.lang.javascript.highlighting.JSBasicGutterIconNavigationHandler;
import com.intellij.lang.javascript.index.JSIndexInputFilter;
import com.intellij.lang.javascript.index.JSIndexedFileContentKt;
import com.intellij.lang.javascript.index.gist.JSStubElementGist;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.modules.remote.JSRemoteModulesLibraryManager;
import com.intellij.lang.javascript.modules.remote.JSRemoteModulesRegistry;
import com.intellij.lang.javascript.modules.remote.JSRemoteModulesUsagesDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSEvaluatorComplexityTracker;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.application.impl.NonBlockingReadActionImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.RootsChangeRescanningInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.polySymbols.testFramework.HybridTestCase;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.PsiFileEx;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.resolve.reference.impl.PsiMultiReference;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.testFramework.ExpectedHighlightingData;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.InspectionsKt;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.ServiceContainerUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.fixtures.BasePlatformTestCase;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.LineSeparator;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairProcessor;
import com.intellij.util.Query;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexImpl;
import com.intellij.util.indexing.roots.IndexableFilesDeduplicateFilter;
import com.intellij.util.indexing.roots.IndexableFilesIterator;
import com.intellij.util.xml.NanoXmlUtil;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import junit.framework.TestCase;

import net.n3.nanoxml.IXMLBuilder;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.StdXMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;
import org.junit.Assert;

/**
 * Holds only static members; the one piece of mutable shared state is the per-thread switch read
 * by the tree access filter, and the mock core module list is computed once when the class is
 * initialized.
 */
public final class JSTestUtils {

  public static final int STACK_OVERFLOW_DEPTH = 100000;
  /**
   * Starts as true on every thread. While false on a thread, each filter from
   * createJSFileTreeAccessFilter reports no file as forbidden on that thread. buildJSFileGists
   * clears it only around a synchronous gist build and restores the previous value afterwards.
   */
  private static final ThreadLocal<Boolean> JS_FILE_TREE_ACCESS_FILTER_ENABLED = ThreadLocal.withInitial(() -> true);
  private static final @NotNull List<String> MOCK_CORE_MODULES_PATHS;

  static {
    String typesNodePath = PathManager.getHomePath() + "/plugins/NodeJS/tests/testData/mockNode/node_modules/@types/node/";
    // Files.list is not recursive and gives no ordering guarantee; try-with-resources closes the
    // directory stream once the list is built.
    try (Stream<Path> files = Files.list(Paths.get(typesNodePath))) {
      MOCK_CORE_MODULES_PATHS = files
        .map(Path::toString)
        .toList();
    }
    catch (IOException e) {
      // An exception here escapes the static initializer, so the class fails to initialize and
      // none of its methods can be used, not just the mock Node helpers.
      throw new RuntimeException(e);
    }
  }

  @TestOnly
  public static <T> T runInBackgroundReadActionAndWait(@NotNull Callable<T> action) {
    try {
      return ReadAction.nonBlocking(action).submit(AppExecutorUtil.getAppExecutorService()).get();
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag before failing, so code further up the stack still sees that
      // the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new AssertionError(e);
    }
    catch (ExecutionException e) {
      // Propagates the callable's own failure rather than the ExecutionException wrapper; the
      // AssertionError after it covers the case where the helper returns without throwing.
      ExceptionUtil.rethrowAllAsUnchecked(e.getCause());
      throw new AssertionError(e.getCause());
    }
  }


  /**
   * Called only for the side effects of obtaining the project's JS library manager and querying
   * its library table; the returned table is discarded.
   */
  public static void initJSIndexes(final Project project) {
    JSLibraryManager.getInstance(project).getScriptingLibraryTable();
  }

  /**
   * Works in two passes over the injected fragments at the caret. If any fragment has a reference
   * at the caret, that reference's resolve() result is returned, even when it is null. Otherwise
   * the second pass looks for a named element at the caret, via TargetElementUtil, in each
   * fragment in turn. Because the first pass found no reference in any fragment, the reference
   * branch of the second pass finds none either.
   */
  public static PsiElement findFromInjected(Editor editor, PsiFile file) {
    final PsiReference psiReference = findReferenceFromInjected(editor, file);
    if (psiReference != null) {
      return psiReference.resolve();
    }

    Ref<PsiElement> result = Ref.create();
    // Returning false stops the walk at the first fragment that yields a result, so earlier
    // fragments win over later ones.
    processInjectedElementsAtOffset(editor, file, (element, offset) -> {
      final PsiReference injectedReference = element.findReferenceAt(offset);
      if (injectedReference != null) {
        result.set(injectedReference.resolve());
        return false;
      }
      final PsiElement namedElement = TargetElementUtil.getInstance().getNamedElement(element.findElementAt(offset), 0);
      if (namedElement != null) {
        result.set(namedElement);
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * Returns the first non-null reference found at the caret across the injected fragments of the
   * enclosing host, or null when there is no host or no fragment has one.
   */
  public static PsiReference findReferenceFromInjected(Editor editor, PsiFile file) {
    Ref<PsiReference> result = Ref.create();

    processInjectedElementsAtOffset(editor, file, (element, offset) -> {
      final PsiReference injectedReference = element.findReferenceAt(offset);
      if (injectedReference != null) {
        result.set(injectedReference);
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * Maps the host editor's caret offset into each injected fragment of the nearest enclosing
   * injection host and hands each fragment to the processor. getParentOfType is strict here, so
   * the leaf at the caret is not itself treated as a host. When there is no host or it has no
   * injected files, the processor is never called.
   */
  private static void processInjectedElementsAtOffset(Editor editor, PsiFile file, PairProcessor<? super PsiElement, ? super Integer> processor) {
    final int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);

    final PsiLanguageInjectionHost host = PsiTreeUtil.getParentOfType(element, PsiLanguageInjectionHost.class);

    if (host != null) {
      List<Pair<PsiElement, TextRange>> injectedPsiFiles = InjectedLanguageManager.getInstance(host.getProject()).getInjectedPsiFiles(host);
      if (injectedPsiFiles != null) {
        for (Pair<PsiElement, TextRange> pair : injectedPsiFiles) {
          // Host-relative to fragment-relative: subtract the host's text offset, then the
          // fragment's start within the host. For example, a host at 100, a fragment starting at 1
          // (after a quote) and a caret at 105 give offset 4. The value is computed for every
          // fragment, whether or not the caret lies inside it, so it can be negative or past the
          // fragment's end.
          final int offsetInInjected = offset - host.getTextOffset() - pair.getSecond().getStartOffset();
          final PsiElement injectedElement = pair.getFirst();
          if (!processor.process(injectedElement, offsetInInjected)) {
            break;
          }
        }
      }
    }
  }

  public static void registerScriptTagInjector(Project project, Disposable parentDisposable) {
    // Uses the default language level's dialect as the injected language.
    registerScriptTagInjector(project, JSLanguageLevel.DEFAULT.getDialect(), parentDisposable);
  }

  /**
   * Injects the given language into the whole text of any XmlText directly inside a tag whose
   * local name is "Script", compared ignoring case, so "script" and "SCRIPT" also qualify. The
   * injector is unregistered when parentDisposable is disposed.
   */
  public static void registerScriptTagInjector(Project project, final Language language, Disposable parentDisposable) {
    final MultiHostInjector injector = new MultiHostInjector() {

      @Override
      public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
        PsiElement parent = context.getParent();
        if (parent instanceof XmlTag && "Script".equalsIgnoreCase(((XmlTag)parent).getLocalName())) {
          // The range covers the full XmlText from its first character, so no prefix or suffix is
          // excluded from the injected fragment.
          TextRange range = new TextRange(0, context.getTextLength());
          // The cast relies on the XmlText context also being an injection host;
          // elementsToInjectIn keeps other element kinds from reaching this method.
          registrar.startInjecting(language).addPlace(null, null, (PsiLanguageInjectionHost)context, range).doneInjecting();
        }
      }

      @Override
      public @NotNull List<Class<? extends PsiElement>> elementsToInjectIn() {
        return List.of(XmlText.class);
      }
    };
    InjectedLanguageManager.getInstance(project).registerMultiHostInjector(injector, parentDisposable);
  }

  /**
   * Temporarily replaces the project's library mappings with an empty map, runs r, and puts the
   * saved map back in finally, so the mappings are restored even when r throws. Both changes run
   * in write actions, as mapping updates require.
   */
  public static void withNoLibraries(Project project, ThrowableRunnable<? extends Exception> r) throws Exception {
    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    final Map<VirtualFile, ScriptingLibraryModel> wasMappings = mappings.getMappings();
    try {
      ApplicationManager.getApplication().runWriteAction(() -> mappings.setMappings(new HashMap<>()));
      r.run();
    }
    finally {
      ApplicationManager.getApplication().runWriteAction(() -> mappings.setMappings(wasMappings));
    }
  }

  /**
   * Associates each named predefined library with the whole project for the test's lifetime. Only
   * names that were not already associated are recorded in the disassociate set, so on dispose the
   * libraries associated before this call stay associated. A duplicate name is associated once,
   * because the second occurrence is already associated by then.
   */
  public static void setDependencyOnPredefinedJsLibraries(Project project, final Disposable testRootDisposable, final String... libNames) {
    // Checked only when Java assertions are enabled; with assertions off, an empty call does
    // nothing and registers a no-op cleanup.
    assert libNames.length > 0;

    final Set<String> disassociate = new HashSet<>();
    final JSLibraryMappings instance = JSLibraryMappings.getInstance(project);
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (String libName : libNames) {
        if (!instance.isAssociatedWithProject(libName)) {
          instance.associate(null, libName, true);
          disassociate.add(libName);
        }
      }
    });

    Disposer.register(testRootDisposable, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      for (String libName : disassociate) {
        instance.disassociate(null, libName);
      }
    }));
  }

  /**
   * Returns every registered element type that is a JSElementType. Element types are registered
   * when they are constructed, so the reads of static fields below force their holder classes to
   * initialize before the registry is enumerated; without them, types from holders not yet loaded
   * would be missing from the result.
   */
  public static IElementType @NotNull [] getJSElementTypes() {
    Reference.reachabilityFence(JSTokenTypes.ASYNC_KEYWORD);
    Reference.reachabilityFence(JSElementTypes.ARGUMENT_LIST);
    Reference.reachabilityFence(JSElementTypes.CLASS);

    Reference.reachabilityFence(TypeScriptElementTypes.TYPESCRIPT_VARIABLE);

    Reference.reachabilityFence(ActionScriptElementTypes.ACTIONSCRIPT_FUNCTION);

    Reference.reachabilityFence(JSKeywordSets.IDENTIFIER_NAMES);

    return IElementType.enumerate(type -> type instanceof JSElementType);
  }

  /**
   * Installs the AST-loading assertion on the PSI manager for the test's lifetime and then clears
   * the fixture's own virtual file filter, so the PSI manager's filter is the one in effect.
   */
  public static void forbidStubAstSwitch(@NotNull CodeInsightTestFixture fixture, @NotNull BasePlatformTestCase testCase) {
    forbidStubAstSwitch(fixture::getFile, fixture.getProject(), testCase, testCase.getTestRootDisposable());
    resetVirtualFileFilter(fixture);
  }

  /**
   * Same as the BasePlatformTestCase overload, for hybrid test cases.
   */
  public static void forbidStubAstSwitch(@NotNull CodeInsightTestFixture fixture, @NotNull HybridTestCase testCase) {
    forbidStubAstSwitch(fixture::getFile, fixture.getProject(), testCase, testCase.getTestRootDisposable());
    resetVirtualFileFilter(fixture);
  }

  /**
   * Only CodeInsightTestFixtureImpl has a settable filter; other fixture types are left as they
   * are.
   */
  private static void resetVirtualFileFilter(CodeInsightTestFixture fixture) {
    if (fixture instanceof CodeInsightTestFixtureImpl fixtureImpl) {
      fixtureImpl.setVirtualFileFilter(null);
    }
  }

  /**
   * The file supplier is queried each time the filter runs, so the filter follows whatever file
   * the fixture currently has open rather than the file at setup time. The filter is removed when
   * parentDisposable is disposed.
   */
  public static void forbidStubAstSwitch(@NotNull Supplier<? extends PsiFile> fileGetter,
                                         Project project,
                                         @NotNull UsefulTestCase testCase,
                                         @NotNull Disposable parentDisposable) {
    PsiManagerEx.getInstanceEx(project).setAssertOnFileLoadingFilter(createJSFileTreeAccessFilter(fileGetter, testCase), parentDisposable);
  }

  /**
   * Builds the editor predicate from the test case's type: only HybridTestCase and
   * TypeScriptNoServiceTestCase can report a file as opened in their editor; for any other test
   * case type no file counts as opened. AST access is allowed when the current test method carries
   * JSTestOption.AllowAstAccess.
   */
  public static @NotNull VirtualFileFilter createJSFileTreeAccessFilter(@NotNull Supplier<? extends PsiFile> fileGetter,
                                                                        @NotNull UsefulTestCase testCase) {
    return createJSFileTreeAccessFilter(fileGetter, file ->
                                          testCase instanceof HybridTestCase && ((HybridTestCase)testCase).isOpenedInMyEditor(file)
                                          || testCase instanceof TypeScriptNoServiceTestCase && ((TypeScriptNoServiceTestCase)testCase).isOpenedInMyEditor(file),
                                        testMethodHasOption(new TestDescriptor(testCase), JSTestOption.AllowAstAccess));
  }

  /**
   * The returned filter answers true for a file whose AST must not be loaded. Both the fixture's
   * current file and the queried file are first reduced to their host file: an injected window
   * maps to its delegate and a light file to its original. The current file is always allowed.
   * Another file is forbidden only if it is accepted by the JS index filter, is not opened in the
   * test's editor and AST access is not allowed. For example, with a.ts open, loading b.ts is
   * forbidden, while a non-JS file is never reported.
   */
  public static @NotNull VirtualFileFilter createJSFileTreeAccessFilter(@NotNull Supplier<? extends PsiFile> fileGetter,
                                                                        @NotNull Predicate<? super VirtualFile> isOpenedInEditor,
                                                                        boolean allowAstAccess) {
    VirtualFileFilter filter = file -> {
      // Checked on every call, so clearing the thread-local switch turns the filter off on that
      // thread without uninstalling it.
      if (!JS_FILE_TREE_ACCESS_FILTER_ENABLED.get()) return false;
      PsiFile myFile = fileGetter.get();
      // With no current file there is nothing to compare against, so no file is reported.
      if (myFile == null) return false;
      VirtualFile myVirtualFile = myFile.getVirtualFile();
      if (myVirtualFile instanceof VirtualFileWindow virtualFile) {
        myVirtualFile = virtualFile.getDelegate().getCanonicalFile();
      }
      if (myVirtualFile instanceof LightVirtualFile lightFile) {
        myVirtualFile = lightFile.getOriginalFile();
      }
      if (file instanceof VirtualFileWindow virtualFile) {
        file = virtualFile.getDelegate();
      }
      if (file instanceof LightVirtualFile lightFile) {
        file = lightFile.getOriginalFile();
      }

      if (!file.equals(myVirtualFile)) {
        if (JSIndexInputFilter.isAcceptableFile(JSIndexedFileContentKt.JSIndexedFileContent(file))) {
          if (isOpenedInEditor.test(file)) return false;
          return !allowAstAccess;
        }
      }
      return false;
    };
    return filter;
  }

  /**
   * Returns true as soon as one file both has its PSI contents loaded and is one the PSI manager's
   * assert-on-loading filter forbids; files without a PSI file are skipped. An empty list gives
   * false.
   */
  public static boolean hasForbiddenAstLoaded(@NotNull List<? extends VirtualFile> allFiles, @NotNull Project project) {
    PsiManagerEx psiManagerEx = PsiManagerEx.getInstanceEx(project);
    for (VirtualFile virtualFile : allFiles) {
      PsiFile file = psiManagerEx.findFile(virtualFile);
      boolean hasAst = file instanceof PsiFileEx && ((PsiFileEx)file).isContentsLoaded();
      if (hasAst && psiManagerEx.isAssertOnFileLoading(file.getVirtualFile())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the include-self flag, then asserts that exactly num implementation targets were found,
   * and returns the first one after checking its type. With num equal to 0 the count check passes
   * on an empty result, and next() then throws NoSuchElementException.
   */
  public static <T extends JSNamedElement> T invokeShowImplementations(final Class<T> destinationClazz,
                                                                       final PsiElement at,
                                                                       final int num,
                                                                       boolean status) {
    testIncludeSelfInGoToImplementation(at, status);
    Collection<PsiElement> results = getGoToImplementationsResults(at);
    TestCase.assertEquals(num, results.size());
    PsiElement element = results.iterator().next();
    return UsefulTestCase.assertInstanceOf(element, destinationClazz);
  }

  /**
   * The target is what the enclosing reference expression resolves to or, when at is not inside
   * one, at's parent, such as a declaration whose name identifier is at the caret. When at is null
   * and has no reference parent, requireNonNull throws.
   */
  public static void testIncludeSelfInGoToImplementation(@Nullable PsiElement at, boolean status) {
    JSReferenceExpression refExpr = PsiTreeUtil.getParentOfType(at, JSReferenceExpression.class);
    PsiElement resolve = (refExpr != null) ? refExpr.resolve() : Objects.requireNonNull(at).getParent();
    TestCase.assertNotNull(resolve);
    TestCase.assertEquals(status, TargetElementUtil.getInstance().includeSelfInGotoImplementation(resolve));
  }

  /**
   * Resolves the target the same way as testIncludeSelfInGoToImplementation and collects every
   * definition found by the scoped definitions search; the collecting processor drops duplicates.
   */
  public static @NotNull Collection<PsiElement> getGoToImplementationsResults(@Nullable PsiElement at) {
    JSReferenceExpression refExpr = PsiTreeUtil.getParentOfType(at, JSReferenceExpression.class);
    PsiElement resolve = (refExpr != null) ? refExpr.resolve() : Objects.requireNonNull(at).getParent();
    TestCase.assertNotNull(resolve);

    final CommonProcessors.CollectUniquesProcessor<PsiElement> processor = new CommonProcessors.CollectUniquesProcessor<>();
    DefinitionsScopedSearch.INSTANCE.createQuery(new DefinitionsScopedSearch.SearchParameters(resolve)).forEach(processor);

    return processor.getResults();
  }

  /**
   * Enables the tool and sets its highlight level; both changes are reverted when disposable is
   * disposed.
   */
  public static void setInspectionHighlightLevel(@NotNull Project project,
                                                 @NotNull InspectionProfileEntry tool,
                                                 @NotNull HighlightDisplayLevel highlightLevel,
                                                 @NotNull Disposable disposable) {
    InspectionsKt.enableInspectionTools(project, disposable, tool);
    changeInspectionHighlightLevel(project, tool.getShortName(), highlightLevel, disposable);
  }

  /**
   * Uses a private disposable that is disposed in finally, so the previous level is restored even
   * when the runnable throws.
   */
  public static void doWithChangedInspectionHighlightLevel(@NotNull Project project,
                                                           @NotNull String shortName,
                                                           @NotNull HighlightDisplayLevel highlightLevel,
                                                           @NotNull Runnable runnable) {
    Disposable disposable = Disposer.newDisposable();
    changeInspectionHighlightLevel(project, shortName, highlightLevel, disposable);
    try {
      runnable.run();
    }
    finally {
      Disposer.dispose(disposable);
    }
  }

  /**
   * Reads the current level before changing it and registers the restore first, so disposing puts
   * back the level that was in force before this call, not the profile default.
   */
  private static void changeInspectionHighlightLevel(@NotNull Project project,
                                                     @NotNull String shortName,
                                                     @NotNull HighlightDisplayLevel highlightLevel,
                                                     @NotNull Disposable disposable) {
    InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
    HighlightDisplayKey displayKey = HighlightDisplayKey.find(shortName);
    HighlightDisplayLevel oldErrorLevel = profile.getErrorLevel(displayKey, null, project);
    Disposer.register(disposable, () -> profile.setErrorLevel(displayKey, oldErrorLevel, project));

    profile.setErrorLevel(displayKey, highlightLevel, project);
  }

  /**
   * Builds count names numbered from 1: the first has no suffix and later ones get "_" plus their
   * number. nameGetter is called with false for each name. For example, count 3, a base name "foo"
   * and "js" give foo.js, foo_2.js and foo_3.js; count 0 gives an empty array.
   */
  public static String[] getDefaultFileNames(int count, String extensionWithoutDot, Function<? super Boolean, String> nameGetter) {
    return IntStream.rangeClosed(1, count)
      .mapToObj(i -> nameGetter.apply(false) + (i == 1 ? "" : "_" + i) + "." + extensionWithoutDot)
      .toArray(String[]::new);
  }


  /**
   * Returns the line markers currently displayed for the file's document; the file must have a
   * document, which is checked only when assertions are enabled.
   */
  public static @NotNull @Unmodifiable List<LineMarkerInfo<?>> collectLineMarkersForFile(@NotNull PsiFile file) {
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    assert document != null;

    return LineMarkersPass.getDisplayedLineMarkers(document, file.getProject());
  }

  /**
   * Expects the marker to use a JSBasicGutterIconNavigationHandler; another handler type fails the
   * cast with a ClassCastException. The handler's search is run for the element recovered from the
   * marker's leaf, and all results are streamed.
   */
  public static @NotNull Stream<JSPsiElementBase> getLineMarkerNavigationTargets(@NotNull LineMarkerInfo<?> lineMarkerInfo) {
    PsiElement at = Objects.requireNonNull(lineMarkerInfo.getElement()).findElementAt(lineMarkerInfo.startOffset);
    @SuppressWarnings("UnstableApiUsage") final @NotNull JSBasicGutterIconNavigationHandler<JSPsiElementBase> handler = (JSBasicGutterIconNavigationHandler<JSPsiElementBase>)lineMarkerInfo.getNavigationHandler();
    return Objects.requireNonNull(handler.search(JSBasicGutterIconNavigationHandler.getElementFromLineMarker(Objects.requireNonNull(at), true))).findAll().stream();
  }

  /**
   * Same numbering scheme as getDefaultFileNames, with the base name given directly: "test", 2 and
   * "ts" give test.ts and test_2.ts.
   */
  public static String @NotNull [] getFileNames(String testName, int count, String extension) {
    return IntStream.range(0, count)
      .mapToObj(number -> testName + (number == 0 ? "" : "_" + (number + 1)) + "." + extension)
      .toArray(ArrayUtil.STRING_ARRAY_FACTORY::create);
  }

  /**
   * Runs the refactoring and compares the conflicts it reports with the expected messages. When it
   * completes normally, the assertion requires that no conflicts were expected. A
   * ConflictsInTestsException is accepted when thrown directly or as the immediate cause of
   * another runtime exception; any other runtime exception is rethrown unchanged. Reported
   * messages are stripped of HTML tags and compared with the expected ones regardless of order.
   */
  public static <TException extends Exception> void assertConflicts(ThrowableRunnable<TException> runnable,
                                                                    String... conflicts) throws TException {
    try {
      runnable.run();
      TestCase.assertEquals("Conflicts expected:\n" + StringUtil.join(conflicts, "\n"), 0, conflicts.length);
    }
    catch (RuntimeException runtimeException) {
      BaseRefactoringProcessor.ConflictsInTestsException e = runtimeException instanceof BaseRefactoringProcessor.ConflictsInTestsException ce
                                                             ? ce
                                                             : ObjectUtils.tryCast(runtimeException.getCause(), BaseRefactoringProcessor.ConflictsInTestsException.class);
      if (e == null) throw runtimeException;

      // A varargs array is non-null unless null is passed explicitly, so an empty expectation
      // reaches the element comparison below and fails there when conflicts were reported.
      TestCase.assertNotNull("Conflicts not expected but found:" + e.getMessage(), conflicts);
      Collection<String> toCheck = ContainerUtil.map(e.getMessages(), JSTestUtils::stripHtml);
      UsefulTestCase.assertSameElements(toCheck, conflicts);
    }
  }

  /**
   * Removes every span from "<" to the next ">", so "<b>foo</b> bar" becomes "foo bar". A "<" with
   * no later ">" stays, and entities such as &lt; are not decoded.
   */
  public static String stripHtml(String message) {
    return message.replaceAll("<[^>]+>", "");
  }

  /**
   * Rewrites the file's text with the requested separator unless the detected separator already
   * matches. A file with no detected separator does not match and is rewritten. The save runs
   * inside a write command, and an IOException there becomes a RuntimeException.
   */
  public static void ensureLineSeparators(@NotNull PsiFile file, final @NotNull LineSeparator separator) {
    final VirtualFile virtualFile = file.getVirtualFile();

    if (separator.getSeparatorString().equals(virtualFile.getDetectedLineSeparator())) {
      return;
    }

    WriteCommandAction.writeCommandAction(file.getProject()).run(() -> {
      try {
        VfsUtil.saveText(virtualFile, StringUtil.convertLineSeparators(VfsUtilCore.loadText(virtualFile), separator.getSeparatorString()));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
  }

  public static <T> void registerTestService(@NotNull ComponentManager projectOrApp,
                                             @NotNull Class<T> serviceClass,
                                             @NotNull T service,
                                             @NotNull Disposable disposable) {
    // Registers the instance, or replaces an existing one, on the project or application container
    // for the lifetime of disposable.
    ServiceContainerUtil.registerOrReplaceServiceInstance(projectOrApp, serviceClass, service, disposable);
  }

  /**
   * Makes recursion prevention, in both the JS evaluator complexity tracker and the platform
   * RecursionManager, fail the test instead of being silently tolerated, until testDisposable is
   * disposed.
   */
  public static void setRecursionAssertions(@NotNull Disposable testDisposable) {
    JSEvaluatorComplexityTracker.assertOnRecursionPrevention(testDisposable);
    RecursionManager.assertOnRecursionPrevention(testDisposable) ;
  }

  /**
   * Tests whose method carries AllowRecursionGuard keep recursion prevention silent and only have
   * the missed-cache assertions turned off; every other test gets the strict recursion assertions.
   */
  public static void configureRecursionAssertions(@NotNull UsefulTestCase testCase) {
    Disposable testDisposable = testCase.getTestRootDisposable();
    if (!testMethodHasOption(testCase.getClass(), UsefulTestCase.getTestName(testCase.getName(), false), JSTestOption.AllowRecursionGuard)) {
      setRecursionAssertions(testDisposable);
    }
    else {
      RecursionManager.disableMissedCacheAssertions(testDisposable);
    }
  }

  /**
   * Runs Go to Declaration through the editor action and inspects the editor selected afterwards,
   * which may show a different file. The result is the leaf at that editor's caret when it is
   * itself a qualified named element, else its nearest such ancestor, else the leaf itself, which
   * may be null. The selected editor is cast to TextEditor.
   */
  public static @Nullable PsiElement getGotoDeclarationTarget(@NotNull CodeInsightTestFixture fixture) {
    fixture.performEditorAction("GotoDeclaration");
    FileEditor editor = FileEditorManager.getInstance(fixture.getProject()).getSelectedEditor();
    Assert.assertNotNull(editor);
    PsiFile navigateFile = PsiManager.getInstance(fixture.getProject()).findFile(editor.getFile());
    Assert.assertNotNull(navigateFile);
    int offset = ((TextEditor)editor).getEditor().getCaretModel().getOffset();

    PsiElement caret = navigateFile.findElementAt(offset);
    JSElement parent;
    if (caret instanceof JSQualifiedNamedElement) return caret;
    if ((parent = PsiTreeUtil.getParentOfType(caret, JSQualifiedNamedElement.class)) != null) return parent;
    return caret;
  }

  /**
   * A missing file is created empty and "" is returned, so a first run compares against empty
   * text. Any IOException while creating or reading also yields "", including when the parent
   * directory does not exist. A relative name resolves against the working directory.
   */
  public static String getOrCreateExpectedFileText(@NotNull String expectedDataFileName) {
    try {
      File f = new File(expectedDataFileName);
      if (!f.exists()) {
        //noinspection ResultOfMethodCallIgnored
        f.createNewFile();
        return "";
      }
      else {
        return FileUtil.loadFile(f);
      }
    }
    catch (IOException e) {
      return "";
    }
  }


  /**
   * Resolves pathToFile relative to rootDir and throws when nothing is found there. A file yields
   * its PSI file and a directory its PSI directory; the result can still be null when neither
   * lookup succeeds.
   */
  public static PsiFileSystemItem getFile(PsiManager psiManager, VirtualFile rootDir, String pathToFile) {

    final VirtualFile child = VfsUtilCore.findRelativeFile(pathToFile, rootDir);
    if (child == null) {
      throw new RuntimeException(String.format("Could not find child by name %s in %s", pathToFile, rootDir.getPath()));
    }

    PsiFileSystemItem result = psiManager.findFile(child);
    if (result == null) {
      result = psiManager.findDirectory(child);
    }

    return result;
  }

  /**
   * Applies newValue now and defaultValue on dispose. The value in force before the call is not
   * read, so a caller whose option was not at its default must pass that earlier value as
   * defaultValue.
   */
  public static <T> void modifyOption(@NotNull Consumer<T> optionSetter,
                                      @NotNull T newValue,
                                      @NotNull T defaultValue,
                                      @NotNull Disposable disposable) {
    optionSetter.accept(newValue);
    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        optionSetter.accept(defaultValue);
      }
    });
  }

  public static @NotNull VirtualFile setupRemoteModulesDirectory(@NotNull CodeInsightTestFixture fixture, @NotNull String testDirName) {
    // Copies the test's remoteModules folder into the project.
    return setupRemoteModulesDirectory(fixture, testDirName, true);
  }

  /**
   * The usages detector is obtained first so that it exists before the remote modules root is set.
   * The directory is either copied from testDirName/remoteModules into the project or taken from
   * the temp dir as is. On dispose the test root is reset and the remote modules registry, library
   * manager and usages detector are cleared, in that order.
   */
  public static @NotNull VirtualFile setupRemoteModulesDirectory(@NotNull CodeInsightTestFixture fixture,
                                                                 @NotNull String testDirName,
                                                                 boolean copyDirectory) {
    JSRemoteModulesUsagesDetector.getInstance(fixture.getProject());
    VirtualFile dir = copyDirectory
                      ? fixture.copyDirectoryToProject(FileUtil.join(testDirName, "remoteModules"), "remoteModules")
                      : fixture.findFileInTempDir("remoteModules");
    JSUrlImportsUtil.setRemoteModulesTestRoot(dir.getPath());
    Disposer.register(fixture.getTestRootDisposable(), () -> {
      JSUrlImportsUtil.setRemoteModulesTestRoot(null);
      JSRemoteModulesRegistry.getInstance().clear();
      JSRemoteModulesLibraryManager.getInstance(fixture.getProject()).clear();
      JSRemoteModulesUsagesDetector.getInstance(fixture.getProject()).clear();
    });
    return dir;
  }

  /**
   * Joins, with ", ", the type hint of every expression the show-type handler offers at the caret,
   * in the map's iteration order; no candidates give an empty string.
   */
  public static @NotNull String getExpressionTypeFromEditor(@NotNull CodeInsightTestFixture fixture) {
    final ShowExpressionTypeHandler handler = new ShowExpressionTypeHandler(false);
    final Map<PsiElement, ExpressionTypeProvider> map = handler.getExpressions(fixture.getFile(), fixture.getEditor());
    return StringUtil.join(map.entrySet(), entry -> entry.getValue().getInformationHint(entry.getKey()), ", ");
  }

  /**
   * Lexes text to the end and compares each token's printed form with expectedTokens by index.
   * failed is set by an extra actual token, the first mismatch, or fewer actual tokens than
   * expected. Once failed, comparison stops but all actual tokens are still collected, so the
   * failure shows the whole output. For example, expected [A, B] and actual [A, B, C] fails on the
   * third token.
   */
  public static void checkLexer(String text, String[] expectedTokens, Lexer lexer, Function<? super Lexer, String> tokenPrinter) {
    lexer.start(text);
    int idx = 0;
    boolean failed = false;
    List<String> actualTokens = new ArrayList<>();
    while (lexer.getTokenType() != null) {
      failed |= idx >= expectedTokens.length;
      String tokenName = tokenPrinter.apply(lexer);
      if (!failed) failed = !tokenName.equals(expectedTokens[idx]);
      actualTokens.add(tokenName);
      idx++;
      lexer.advance();
    }
    if (idx < expectedTokens.length) failed = true;
    if (failed) {
      // Joining one token per line makes the assertion report a line-by-line diff. The fail below
      // is reached only if the joined strings are equal despite a mismatch, for instance when a
      // printed token contains a newline.
      TestCase.assertEquals("Tokens differ", tokensToString(Arrays.asList(expectedTokens)), tokensToString(actualTokens));
      TestCase.fail("Tokens differ, but comparison failed to find it. The test needs to be updated.");
    }
  }

  private static @NotNull String tokensToString(List<String> expectedTokens) {
    return StringUtil.join(expectedTokens, "\n");
  }

  /**
   * Typing a tab triggers template expansion; waiting for non-blocking read actions and then
   * draining the event queue lets the expansion finish and be applied before the test inspects the
   * editor.
   */
  public static void runEmmetTemplate(@NotNull CodeInsightTestFixture fixture) {
    fixture.type('\t');
    NonBlockingReadActionImpl.waitForAsyncTaskCompletion();
    PlatformTestUtil.dispatchAllInvocationEventsInIdeEventQueue();
  }

  /**
   * Opt-in variant: the filter is installed only for test methods marked ForbidAstAccess and is
   * lifted on the test root disposable. The filter reads AllowAstAccess again itself, so a method
   * carrying both options forbids no file. The fixture must be a CodeInsightTestFixtureImpl, or
   * the cast fails.
   */
  public static void configureJSTreeAccessFilter(@NotNull UsefulTestCase testCase,
                                                 @NotNull String testName,
                                                 @NotNull CodeInsightTestFixture fixture) {
    if (testMethodHasOption(testCase.getClass(), testName, JSTestOption.ForbidAstAccess)) {
      CodeInsightTestFixtureImpl fixtureImpl = (CodeInsightTestFixtureImpl)fixture;
      fixtureImpl.setVirtualFileFilter(createJSFileTreeAccessFilter(fixture::getFile, testCase));
      Disposer.register(testCase.getTestRootDisposable(), () -> fixtureImpl.allowTreeAccessForAllFiles());
    }
  }

  /**
   * Opt-out variant: the filter is installed for every test method except those marked
   * AllowAstAccess, and it is lifted when the test root disposable is disposed.
   */
  public static void setJSTreeAccessFilter(@NotNull UsefulTestCase testCase,
                                           @NotNull CodeInsightTestFixture fixture) {
    if (testMethodHasOption(testCase.getClass(), PlatformTestUtil.getTestName(testCase.getName(), false), JSTestOption.AllowAstAccess)) return;
    CodeInsightTestFixtureImpl fixtureImpl = (CodeInsightTestFixtureImpl)fixture;
    fixtureImpl.setVirtualFileFilter(createJSFileTreeAccessFilter(fixture::getFile, testCase));
    Disposer.register(testCase.getTestRootDisposable(), () -> fixtureImpl.allowTreeAccessForAllFiles());
  }

  /**
   * Looks up the method from the descriptor's class and name, then checks its JSTestOptions
   * annotation.
   */
  public static boolean testMethodHasOption(TestDescriptor testDescriptor, JSTestOption option) {
    return testMethodHasOption(getTestMethod(testDescriptor.first, testDescriptor.second), option);
  }

  /**
   * Returns the annotation's selectLookupItem, or -1 when there is no method or no JSTestOptions
   * on it; annotations on the class are not consulted.
   */
  public static int getItemIndexForSelection(Method testMethod) {
    if (testMethod != null) {
      JSTestOptions annotation = testMethod.getAnnotation(JSTestOptions.class);
      if (annotation != null) return annotation.selectLookupItem();
    }
    return -1;
  }

  /**
   * Only the method's own JSTestOptions annotation counts; a missing method or annotation means
   * the option is absent.
   */
  public static boolean testMethodHasOption(Method testMethod, JSTestOption option) {
    if (testMethod != null) {
      JSTestOptions annotation = testMethod.getAnnotation(JSTestOptions.class);
      if (annotation != null) {
        JSTestOption[] testOptions = annotation.value();
        return ArrayUtil.contains(option, testOptions);
      }
    }
    return false;
  }

  @Nullable
  public static Method getTestMethod(final Class<?> clazz, final String name) {
    try {
      return clazz.getMethod("test" + name);
    }
    catch (Exception ex) {
      try {
        return clazz.getMethod(name);
      }
      catch (Exception ignored) { }
    }
    return null;
  }

  public static boolean testMethodHasOption(Class<?> aClass, String testName, JSTestOption option) {
    return testMethodHasOption(getTestMethod(aClass, testName), option);
  }

  public static String getTestDataPath() {
    // Absolute form of getTestDataRelativePath under the IDE home.
    return PathManager.getHomePath() + getTestDataRelativePath();
  }

  public static String getTestDataRelativePath() {
    return "/plugins/JavaScriptLanguage/tests/unitTests/testData";
  }

  /**
   * Appends the test class's package as a path and a data_ folder named after the class, so
   * com.foo.BarTest maps to the relative test data root plus /com/foo/data_BarTest.
   */
  public static String getTestDataBasePath(@NotNull Class<?> testClass) {
    return getTestDataRelativePath() + "/" + testClass.getPackage().getName().replace('.', '/') +
           "/data_" + testClass.getSimpleName();
  }

  /**
   * Adds one ActionScript file per qualified name, placed at the package path with an empty class
   * or interface body; "a.b.C" becomes a/b/C.as holding "package a.b{ public class C{} }". A name
   * without a dot makes substring throw, because lastIndexOf returns -1.
   */
  public static void addClassesToProject(CodeInsightTestFixture fixture, boolean classesNotInterfaces, String... fqns) {
    for (String fqn : fqns) {
      String filename = fqn.replace('.', '/') + ".as";
      String packageName = fqn.substring(0, fqn.lastIndexOf('.'));
      String className = fqn.substring(fqn.lastIndexOf('.') + 1);
      String classifier = classesNotInterfaces ? "class" : "interface";
      fixture.addFileToProject(filename, "package " + packageName + "{ public " + classifier + " " + className + "{} }");
    }
  }

  public static void addJsLibrary(@NotNull Project project,
                                  @NotNull String libraryName,
                                  @NotNull Disposable disposable,
                                  final @Nullable VirtualFile origFile,
                                  final VirtualFile libFile,
                                  final @Nullable String docUrl,
                                  final ScriptingLibraryModel.LibraryLevel level) {
    // Associates the library with origFile by default.
    addJsLibrary(project, libraryName, disposable, origFile, libFile, docUrl, level, true);
  }

  public static void addJsLibrary(@NotNull Project project,
                                  @NotNull String libraryName,
                                  @NotNull Disposable disposable,
                                  final @Nullable VirtualFile origFile,
                                  final VirtualFile libFile,
                                  final @Nullable String docUrl,
                                  final ScriptingLibraryModel.LibraryLevel level, final boolean setScope) {
    // Decides from the file's content whether it is minified, and registers a minified file as a
    // compact file rather than a source file.
    addJsLibrary(project, libraryName, disposable, origFile, libFile, docUrl, level, setScope,
                 JSMinifiedFileUtil.isFileContentMinified(JSIndexedFileContentKt.JSIndexedFileContent(libFile, project)));
  }

  /**
   * Creates a library holding libFile as its only file, either as a compact or a source file, with
   * at most one documentation URL. The library is associated with origFile when setScope is true,
   * and changes are committed with a dependency rescan. Indexes are awaited after the write action
   * completes. On dispose the library is removed by name and indexes are awaited again.
   */
  public static void addJsLibrary(@NotNull Project project,
                                  @NotNull String libraryName,
                                  @NotNull Disposable disposable,
                                  final @Nullable VirtualFile origFile,
                                  final VirtualFile libFile,
                                  final @Nullable String docUrl,
                                  final ScriptingLibraryModel.LibraryLevel level,
                                  final boolean setScope,
                                  boolean isCompactFile) {
    WriteAction.run(() -> {
      final ScriptingLibraryManager manager = JSLibraryManager.getInstance(project);
      final Collection<VirtualFile> sourceFiles = new ArrayList<>();
      final Collection<VirtualFile> compactFiles = new ArrayList<>();
      if (isCompactFile) {
        compactFiles.add(libFile);
      }
      else {
        sourceFiles.add(libFile);
      }
      manager.createLibrary(libraryName,
                            sourceFiles.toArray(VirtualFile.EMPTY_ARRAY),
                            compactFiles.toArray(VirtualFile.EMPTY_ARRAY),
                            docUrl == null ? ArrayUtilRt.EMPTY_STRING_ARRAY : new String[]{docUrl},
                            level, false);
      if (setScope) {
        final ScriptingLibraryMappings mappings = JSLibraryMappings.getInstance(project);
        mappings.associate(origFile, libraryName);
      }
      manager.commitChanges(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED);
    });

    IndexingTestUtil.waitUntilIndexesAreReady(project);

    Disposer.register(disposable, () -> {
      removeLibrary(project, libraryName);
      IndexingTestUtil.waitUntilIndexesAreReady(project);
    });
  }

  /**
   * Associates each predefined library with the project and disassociates every name on dispose,
   * including names that were already associated before this call, unlike
   * setDependencyOnPredefinedJsLibraries.
   */
  public static void enablePredefinedLibraries(@NotNull Project project,
                                               @NotNull Disposable testRootDisposable,
                                               final String... names) {
    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    for (String name : names) {
      mappings.associate(null, name, true);
    }
    Disposer.register(testRootDisposable, () -> {
      for (String name : names) {
        mappings.disassociateWithProject(name);
      }
    });
  }

  /**
   * Requires a library with this name to exist; the assert checks that only when assertions are
   * enabled. Removal and the commit run in one write action.
   */
  private static void removeLibrary(final Project project, final String libName) {
    ApplicationManager.getApplication().runWriteAction(() -> {
      ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
      final ScriptingLibraryModel library = libraryManager.getLibraryByName(libName);
      assert library != null;
      libraryManager.removeLibrary(library);
      libraryManager.commitChanges(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED);
    });
  }

  /**
   * Removes each <caret expected="..."> marker from the document and maps its offset to the quoted
   * value, in the order found. The text is re-read after every deletion, so each offset refers to
   * the text with this and all earlier markers removed. A marker at or just before the last
   * character is moved back one: in "ab" with the marker at the end, offset 2 is stored as 1. A
   * later marker at the same offset replaces the value. The value cannot contain a double quote.
   */
  public static LinkedHashMap<Integer, String> extractPositionMarkers(final Project project, final Document document) {
    final Pattern caretPattern = Pattern.compile("<caret expected=\"([^\"]*)\">");
    final LinkedHashMap<Integer, String> result = new LinkedHashMap<>();
    WriteCommandAction.runWriteCommandAction(null, () -> {
      while (true) {
        final Matcher m = caretPattern.matcher(document.getText());
        if (!m.find()) break;
        document.deleteString(m.start(), m.end());
        result.put(m.start() < document.getTextLength() - 1 ? m.start() : m.start() - 1, m.group(1));
      }
    });
    // The PSI is committed only when something was removed, so a document without markers is left
    // untouched.
    if (!result.isEmpty()) {
      PsiDocumentManager.getInstance(project).commitDocument(document);
    }
    return result;
  }


  /**
   * Repeatedly cuts the first element from "<rootTag" through the first later "</rootTag>" out of
   * the document and parses that text with NanoXML. The closing match is lazy, so a nested element
   * with the same tag ends the outer one early. A start without a closing tag fails the assertion,
   * and any exception is rethrown wrapped.
   */
  public static @NotNull Collection<IXMLElement> extractXml(final Document document, String rootTag) {
    final String regexStart = ".*?(<" + rootTag + ")(.*)";
    final String regexEnd = "(.*?)(</" + rootTag + ">)(.*)";
    final Pattern patternStart = Pattern.compile(regexStart, Pattern.DOTALL);
    final Pattern patternEnd = Pattern.compile(regexEnd, Pattern.DOTALL);
    final Collection<IXMLElement> result = new ArrayList<>();

    try {
      WriteCommandAction.writeCommandAction(null).run(() -> {
        String text = document.getText();

        while (true) {
          final Matcher matcherStart = patternStart.matcher(text);
          if (!matcherStart.matches()) break;

          int startOffset = matcherStart.start(1);

          String rest = matcherStart.group(2);

          final Matcher matcherEnd = patternEnd.matcher(rest);
          Assert.assertTrue("Cannot find closing tag /<" + rootTag + ">", matcherEnd.matches());

          // rest begins right after "<rootTag", so adding end(1) turns the closing match's end
          // into a document offset. In "x<r>y</r>z" with tag r, end(1) is 3 and end(2) in rest is
          // 6, giving 9, and the cut text is "<r>y</r>".
          int endOffset = matcherStart.end(1) + matcherEnd.end(2);

          document.replaceString(startOffset, endOffset, "");
          // Read from the text copied before the replacement, so the offsets still point at the
          // removed element.
          String structureView = text.substring(startOffset, endOffset);
          final IXMLBuilder builder = new StdXMLBuilder();
          NanoXmlUtil.parse(new StringReader(structureView), builder);
          result.add((IXMLElement) builder.getResult());

          text = document.getText();
        }
      });
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * Replaces an internal file template's text and returns the previous text; nothing restores it
   * automatically, so the caller must put the returned text back.
   */
  public static String modifyTemplate(final String templateName, final String newText, final Project project) {
    return WriteAction.compute(() -> {
      final FileTemplate template = FileTemplateManager.getInstance(project).getInternalTemplate(templateName);
      String result = template.getText();
      template.setText(newText);
      return result;
    });
  }

  /**
   * In an XML file, script tags (name compared exactly, so only lowercase "script") are searched
   * first, and the first JSClass in the first embedded content that has one is returned without
   * comparing its name. Otherwise the class is looked up by qualified name in project scope, and a
   * miss fails the assertion.
   */
  public static @NotNull JSClass findClassByName(@NotNull PsiElement context, @NotNull String name) {
    if (context instanceof XmlFile) {
      for (JSEmbeddedContent content : SyntaxTraverser.psiTraverser(context)
        .filter(XmlTag.class)
        .filter(tag -> "script".equals(tag.getName()))
        .flatMap(tag -> JBIterable.of(PsiTreeUtil.getChildOfType(tag, JSEmbeddedContent.class)))) {
        JSClass aClass = SyntaxTraverser.psiTraverser(content).filter(JSClass.class).first();
        if (aClass != null) return aClass;
      }
    }
    JSClass jsClass = tryFindClass(context, name);
    Assert.assertNotNull("Class '" + name + "' not found", jsClass);
    return jsClass;
  }

  /**
   * Uses the class resolver of the context's dialect and returns the first match, or null when
   * there is none.
   */
  private static @Nullable JSClass tryFindClass(@NotNull PsiElement context, @NotNull String name) {
    List<JSClass> result = JSDialectSpecificHandlersFactory.forLanguage(DialectDetector.languageDialectOfElement(context))
      .getClassResolver().findClassesByQName(name, GlobalSearchScope.projectScope(context.getProject()));
    return ContainerUtil.getFirstItem(result);
  }

  /**
   * Requires a custom highlight-usages handler at the caret. It computes usages for the handler's
   * own targets and returns those targets with the file text of each read usage; write usages are
   * not included.
   */
  public static @NotNull HighlightUsagesInfo getHighlightUsagesHighlights(@NotNull Editor editor, @NotNull PsiFile file) {
    HighlightUsagesHandlerBase<PsiElement> handler = HighlightUsagesHandler.createCustomHandler(editor, file);
    Assert.assertNotNull(handler);
    List<PsiElement> targets = handler.getTargets();
    handler.computeUsages(targets);
    return new HighlightUsagesInfo(targets, ContainerUtil.map(handler.getReadUsages(), range -> range.substring(file.getText())));
  }

  /**
   * The consumer receives a copy of the current settings that is installed as temporary settings,
   * so its changes apply only during the call and are dropped in finally even if it throws.
   */
  public static <TThrowable extends Throwable> void testWithTempCodeStyleSettings(@NotNull Project project,
                                                                                  @NotNull ThrowableConsumer<? super CodeStyleSettings, TThrowable> consumer)
    throws TThrowable {
    CodeStyleSettingsManager manager = CodeStyleSettingsManager.getInstance(project);
    CodeStyleSettings currSettings = manager.getCurrentSettings();
    CodeStyleSettings clone = CodeStyle.createTestSettings(currSettings);
    manager.setTemporarySettings(clone);
    try {
      consumer.consume(clone);
    }
    finally {
      manager.dropTemporarySettings();
    }
  }

  public static @NotNull Disposable createNodeModulesWithChildSymlink(@NotNull VirtualFile nodeModulesParentDir,
                                                                      @NotNull VirtualFile targetModule,
                                                                      @NotNull String targetName) {
    VirtualFileSystem fs = nodeModulesParentDir.getFileSystem();
    Assert.assertTrue("Symlink cannot be created if path is not in local file system",
                      fs.isLocal() && !(fs instanceof TempFileSystem));

    File parentDir = VfsUtilCore.virtualToIoFile(nodeModulesParentDir);
    Assert.assertTrue("Expected parent of node_modules to be a directory", parentDir.isDirectory());

    File nodeModulesDir = new File(parentDir, "node_modules");

    if (!nodeModulesDir.exists()) {
      Assert.assertTrue(FileUtil.createDirectory(nodeModulesDir));
    }

    String[] targetNames = targetName.split("/");
    String scopeName = targetNames.length > 1 ? targetNames[0] : null;
    String packageName = targetNames.length > 1 ? targetNames[1] : targetName;

    File packageRoot = nodeModulesDir;
    if (scopeName != null) {
      packageRoot = new File(nodeModulesDir, scopeName);
      if (!packageRoot.exists()) {
        Assert.assertTrue(FileUtil.createDirectory(packageRoot));
      }
    }

    try {

      @NotNull Path link = new File(packageRoot, packageName).toPath();
      @NotNull Path target = VfsUtilCore.virtualToIoFile(targetModule).toPath();
      Files.createSymbolicLink(link, target);

      // A synchronous recursive refresh makes the new link visible in the VFS before indexes are
      // awaited; without it the link would not be indexed.
      VfsUtil.markDirtyAndRefresh(false, true, true, nodeModulesParentDir);
      IndexingTestUtil.waitUntilIndexesAreReadyInAllOpenedProjects();
    }
    catch (Exception e) {
      FileUtil.delete(nodeModulesDir);
      throw new RuntimeException(e);
    }

    return new Disposable() {
      @Override
      public void dispose() {
        FileUtil.delete(nodeModulesDir);
        VfsUtil.markDirtyAndRefresh(false, true, true, nodeModulesParentDir);
      }
    };
  }

  public static @NotNull Disposable createNodeModulesWithChildSymlink(@NotNull VirtualFile nodeModulesParentDir,
                                                                      @NotNull VirtualFile targetModule) {
    // Uses the target directory's own name as the package name.
    return createNodeModulesWithChildSymlink(nodeModulesParentDir, targetModule, targetModule.getName());
  }

  /**
   * Both paths are relative to the root and joined with "/". The target must already exist. After
   * refreshing, the VFS must find the link, and its canonical path must equal the target's
   * absolute path. No cleanup is registered; the link stays until the root is removed.
   */
  public static void createSymlink(@NotNull VirtualFile tempRootInPhysicalDirectory,
                                   @NotNull String linkPath,
                                   @NotNull String targetPath) {
    VirtualFileSystem fs = tempRootInPhysicalDirectory.getFileSystem();
    Assert.assertTrue("Symlink cannot be created if path is not in local file system",
                      fs.isLocal() && !(fs instanceof TempFileSystem));

    try {
      File link = new File(tempRootInPhysicalDirectory.getPath() + "/" + linkPath);
      File target = new File(tempRootInPhysicalDirectory.getPath() + "/" + targetPath);
      Assert.assertTrue(target.exists());
      @NotNull Path linkNio = link.toPath();
      @NotNull Path targetNio = target.toPath();
      Files.createSymbolicLink(linkNio, targetNio);

      VfsUtil.markDirtyAndRefresh(false, true, true, tempRootInPhysicalDirectory);
      VirtualFile linkVirtualFile = tempRootInPhysicalDirectory.findFileByRelativePath(linkPath);
      Assert.assertNotNull(linkVirtualFile);
      Assert.assertEquals(target.getAbsolutePath(), FileUtil.toSystemDependentName(linkVirtualFile.getCanonicalPath()));
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void addPackageJson(@NotNull CodeInsightTestFixture fixture, String @NotNull ... dependencies) {
    // Delegates to the list overload.
    addPackageJson(fixture, Arrays.asList(dependencies));
  }

  public static void addPackageJson(@NotNull CodeInsightTestFixture fixture, @NotNull List<String> dependencies) {
    // Writes a package.json at the project root listing the given dependencies.
    fixture.addFileToProject("package.json", createPackageJsonText(dependencies));
  }

  /**
   * Produces compact JSON in which every dependency maps to "*": ["a", "b"] gives
   * {"dependencies":{"a":"*","b":"*"}}, and an empty list gives {"dependencies":{}}.
   */
  private static @NotNull String createPackageJsonText(@NotNull List<String> dependencies) {
    var sw = new StringWriter();

    try (JsonWriter writer = new JsonWriter(sw)) {
      writer.beginObject();

      writer.name("dependencies");
      writer.beginObject();
      for (String dependency : dependencies) {
        writer.name(dependency).value("*");
      }
      writer.endObject();

      writer.endObject();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    return sw.toString();
  }

  public static void setMockNodeCoreModulesLib(@NotNull Project project, @NotNull Disposable parentDisposable) {
    // Uses the files found in the mock @types/node directory.
    doSetMockNodeCoreModulesLib(project, parentDisposable, getMockCoreModulesPaths());
  }

  @Deprecated(forRemoval = true)
  public static void setMockNodeCoreModulesLibOld(@NotNull Project project, @NotNull Disposable parentDisposable) {
    // Uses the five fixed stub files of the older mock layout.
    doSetMockNodeCoreModulesLib(project, parentDisposable, getMockCoreModulesPathsOld());
  }

  /**
   * Points the Node.js core library at the given files and associates it with the project. Every
   * path must resolve in the local file system, or the write action throws. The cleanup is
   * registered on both parentDisposable and the project; compareAndSet lets only the first
   * disposal run it. It disassociates the library only if it was not associated before this call,
   * and always removes the test core modules.
   */
  private static void doSetMockNodeCoreModulesLib(@NotNull Project project, @NotNull Disposable parentDisposable, @NotNull List<String> mockNodeCoreModulesPaths) {
    // Written inside the write action lambda and read later by the cleanup, so a mutable holder is
    // used in place of a local variable.
    AtomicBoolean wasAssociatedWithProject = new AtomicBoolean();

    WriteAction.run(() -> {
      wasAssociatedWithProject.set(JSLibraryMappings.getInstance(project).isAssociatedWithProject("Node.js Core"));

      List<VirtualFile> files = ContainerUtil.map(mockNodeCoreModulesPaths, path -> {
        VirtualFile file = StandardFileSystems.local().refreshAndFindFileByPath(path);
        if (file == null) {
          throw new RuntimeException("Cannot find file by " + path);
        }

        return file;
      });
      NodeCoreLibraryConfigurator.getInstance(project).setCoreModulesForTests(VfsUtilCore.toVirtualFileArray(files));
      JSLibraryMappings.getInstance(project).associate(null, "Node.js Core", true);
    });

    AtomicBoolean disposed = new AtomicBoolean(false);
    Runnable disposeRunnable = () -> {
      if (disposed.compareAndSet(false, true)) {
        WriteAction.run(() -> {
          if (!wasAssociatedWithProject.get()) {
            JSLibraryMappings.getInstance(project).disassociate(null, "Node.js Core");
          }

          NodeCoreLibraryConfigurator.getInstance(project).removeAllCoreModulesForTests();
        });
      }
    };

    Disposer.register(parentDisposable, () -> disposeRunnable.run());
    Disposer.register(project, () -> disposeRunnable.run());
  }

  /**
   * Polls the condition every 5 ms until it holds or timeoutMills has elapsed, then checks it once
   * more and throws "Timeout" if it still fails. On the event dispatch thread, pending IDE events
   * are dispatched each round so that work queued there can complete. With a timeout of 0 the
   * condition is evaluated twice with no waiting. Every failure, including the timeout and any
   * exception from the condition, surfaces as a RuntimeException.
   */
  public static void waitForConditionWithTimeout(@NotNull Callable<Boolean> condition, int timeoutMills) {
    try {
      long start = System.currentTimeMillis();
      while (!condition.call() && (System.currentTimeMillis() - start < timeoutMills)) {
        if (ApplicationManager.getApplication().isDispatchThread()) {
          PlatformTestUtil.dispatchAllEventsInIdeEventQueue();
        }
        Thread.sleep(5);
      }

      if (!condition.call()) {
        throw new RuntimeException("Timeout");
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static @NotNull List<String> getMockCoreModulesPaths() {
    return MOCK_CORE_MODULES_PATHS;
  }

  /**
   * Builds the paths of five fixed stub files under the older mock node_modules layout; unlike the
   * newer list, nothing is read from disk here.
   */
  private static @Deprecated @NotNull List<String> getMockCoreModulesPathsOld() {
    String dirPath = PathManager.getHomePath() + "/plugins/NodeJS/tests/testData/mockNodeOld/node_modules/stubs/";
    return ContainerUtil.map(new String[]{"fs.js", "buffer.js", "assert.js", "net.js", "globals.d.ts"}, fileName ->
      dirPath + fileName);
  }

  /**
   * Pairs the test class with the name produced by getTestName, which getTestMethod then looks up
   * with or without a "test" prefix.
   */
  public static class TestDescriptor extends Pair<Class, String> {
    public TestDescriptor(UsefulTestCase usefulTestCase) {
      super(usefulTestCase.getClass(), UsefulTestCase.getTestName(usefulTestCase.getName(), false));
    }
  }

  /**
   * Returns every target Go to Declaration would offer at the caret; when it finds none, the
   * candidates of the reference at the caret are used instead.
   */
  public static @NotNull Collection<PsiElement> getGotoDeclarationTargets(@NotNull CodeInsightTestFixture fixture) {
    PsiElement[] e = GotoDeclarationAction.findAllTargetElements(fixture.getProject(),
                                                                 fixture.getEditor(),
                                                                 fixture.getCaretOffset());
    if (e.length > 0) {
      return Arrays.asList(e);
    }
    return TargetElementUtil.getInstance()
      .getTargetCandidates(fixture.getReferenceAtCaretPosition());
  }

  /**
   * Builds the JS stub gists for every JS-indexable file in the project's indexable roots.
   * Documents are committed and saved first, so gists reflect current text. The deduplicate filter
   * keeps a file from being visited twice across providers.
   */
  public static void buildJSFileGists(@NotNull Project project) {
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    FileDocumentManager.getInstance().saveAllDocuments();

    FileBasedIndexImpl fileBasedIndex = (FileBasedIndexImpl)FileBasedIndex.getInstance();

    VirtualFileFilter filter = IndexableFilesDeduplicateFilter.create()
      .and(file -> JSIndexInputFilter.isAcceptableFile(JSIndexedFileContentKt.JSIndexedFileContent(file)));

    for (IndexableFilesIterator provider : fileBasedIndex.getIndexableFilesProviders(project)) {
      //noinspection deprecation
      provider.iterateFiles(project, fileOrDir -> {
        PsiFile file = PsiManager.getInstance(project).findFile(fileOrDir);
        if (file instanceof PsiFileImpl) {
          // The file's current tree is saved before the build and put back afterwards, so an AST
          // loaded only to build the gist is not left attached to the file.
          FileElement treeElement = ((PsiFileImpl)file).getTreeElement();
          Boolean saved = JS_FILE_TREE_ACCESS_FILTER_ENABLED.get();
          try {
            // The build itself loads ASTs; turning the switch off on this thread keeps the access
            // filter from reporting those loads, and finally restores it even if the build throws.
            JS_FILE_TREE_ACCESS_FILTER_ENABLED.set(false);
            JSStubElementGist.getInstance().buildGistSync((PsiFileImpl)file);
          }
          finally {
            JS_FILE_TREE_ACCESS_FILTER_ENABLED.set(saved);
          }
          ((PsiFileImpl)file).setTreeElementPointer(treeElement);
        }
        return true;
      }, filter);
    }
  }

  /**
   * Runs Go to Super Method and returns the leaf at the caret of whichever text editor is selected
   * afterwards. The fixture's editor must be selected beforehand; this is checked only with
   * assertions enabled. When navigation switches editors, the PSI file is taken from the new
   * editor's file; otherwise the fixture's file is used.
   */
  public static @NotNull PsiElement runGoToSuperAndGetElementAtCaretPosition(@NotNull CodeInsightTestFixture fixture) {
    Editor selectedEditor = FileEditorManager.getInstance(fixture.getProject()).getSelectedTextEditor();
    assert selectedEditor == fixture.getEditor();

    PlatformTestUtil.invokeNamedAction("GotoSuperMethod");

    Editor newSelectedEditor = FileEditorManager.getInstance(fixture.getProject()).getSelectedTextEditor();
    PsiFile newSelectedFile = fixture.getFile();
    Assert.assertNotNull(newSelectedEditor);
    if (newSelectedEditor != selectedEditor) {
      VirtualFile virtualFile = newSelectedEditor.getVirtualFile();
      if (virtualFile != null) {
        newSelectedFile = PsiManager.getInstance(fixture.getProject()).findFile(virtualFile);
      }
    }
    Assert.assertNotNull(newSelectedFile);

    int offset = newSelectedEditor.getCaretModel().getOffset();
    PsiElement at = newSelectedFile.findElementAt(offset);
    Assert.assertNotNull(String.format("Expected notnull element at offset %s in file %s after 'go to super'",
                                                            offset, fixture.getFile().getName()), at);
    return at;
  }

  /**
   * Searches the fixture's current file.
   */
  public static @NotNull <T extends PsiElement> T findElementByText(@NotNull CodeInsightTestFixture fixture,
                                                                    @NotNull String text,
                                                                    @NotNull Class<T> elementClass) {
    return findElementByText(fixture.getFile(), text, elementClass);
  }

  /**
   * Commits the document, then tries each occurrence of text in turn, overlapping ones included,
   * since the search restarts one character later. An occurrence counts only if the leaf there has
   * text contained in the search text; its nearest ancestor of elementClass, the leaf included, is
   * then returned. For example, "foo()" with a call expression class returns the call, while an
   * occurrence inside "foobar" is skipped. No match at all fails with an AssertionError.
   */
  public static @NotNull <T extends PsiElement> T findElementByText(@NotNull PsiFile file,
                                                                    @NotNull String text,
                                                                    @NotNull Class<T> elementClass) {
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    Assert.assertNotNull(document);
    PsiDocumentManager.getInstance(file.getProject()).commitDocument(document);

    int pos = -1;
    while (true) {
      pos = document.getText().indexOf(text, pos + 1);
      if (pos < 0) {
        throw new AssertionError(elementClass.getSimpleName() + " " + text + " not found.");
      }

      PsiElement leaf = file.findElementAt(pos);
      if (leaf == null || !text.contains(leaf.getText())) continue;

      @SuppressWarnings("unchecked")
      T parent = (T)PsiTreeUtil.getParentOfType(leaf, elementClass, false);
      if (parent != null) return parent;
    }
  }

  /**
   * Installs the AST access filter only while toRun executes and lifts it in finally. Runtime
   * exceptions pass through unchanged; checked exceptions and Errors, assertion failures included,
   * are rethrown wrapped in a RuntimeException.
   */
  public static void withFileTreeAccessFilter(@NotNull CodeInsightTestFixture fixture,
                                              @NotNull UsefulTestCase testCase,
                                              @NotNull ThrowableRunnable<?> toRun) {
    CodeInsightTestFixtureImpl fixtureImpl = (CodeInsightTestFixtureImpl)fixture;
    fixtureImpl.setVirtualFileFilter(createJSFileTreeAccessFilter(fixture::getFile, testCase));

    try {
      toRun.run();
    }
    catch (RuntimeException throwable) {
      throw throwable;
    }
    catch (Throwable throwable) {
      throw new RuntimeException(throwable.getMessage(), throwable);
    }
    finally {
      fixtureImpl.allowTreeAccessForAllFiles();
    }
  }

  /**
   * Compares as multisets, because remove takes out one occurrence per call. For example, actual
   * [a, a, b] against expected [a, b] leaves [a] extra and fails on unexpected items. The final
   * size check reports a count mismatch if the two lists still differ.
   */
  public static <T> void assertSameElementsAndCounts(@NotNull Collection<? extends T> actual, T @NotNull ... expected) {
    Collection<T> extra = new ArrayList<>(actual);
    for (T e : expected) {
      extra.remove(e);
    }
    UsefulTestCase.assertEmpty("Unexpected items found", extra);

    Collection<T> notFound = new ArrayList<>(Arrays.asList(expected));
    for (T t : actual) {
      notFound.remove(t);
    }
    UsefulTestCase.assertEmpty("Expected items not found", notFound);

    Assert.assertEquals(expected.length, actual.size());
  }

  public static void checkHighlightUsages(@NotNull CodeInsightTestFixture fixture) {
    // Expects duplicated highlighting by default.
    checkHighlightUsages(fixture, true);
  }

  /**
   * Expected ranges come from markup in the editor's document, read before highlight usages is
   * invoked. Every highlighter in the editor's markup model, not only those added by highlight
   * usages, becomes an information-level info with the highlighted-reference severity, so only
   * ranges are compared. When expectDuplicates is true, the check runs in the mode that expects
   * the same range to be highlighted more than once.
   */
  public static void checkHighlightUsages(@NotNull CodeInsightTestFixture fixture,
                                          boolean expectDuplicates) {
    ExpectedHighlightingData data = new ExpectedHighlightingData(fixture.getEditor().getDocument(), true, true);
    data.init();

    HighlightUsagesHandler.invoke(fixture.getProject(), fixture.getEditor(), fixture.getFile());
    RangeHighlighter[] highlighters = fixture.getEditor().getMarkupModel().getAllHighlighters();
    List<HighlightInfo> highlightInfos = ContainerUtil.map(highlighters, highlighter ->
      HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION)
        .severity(HighlightInfoType.HIGHLIGHTED_REFERENCE_SEVERITY)
        .range(highlighter.getTextRange()).createUnconditionally());

    Runnable checkResultRunnable = () -> data.checkResult(fixture.getFile(), highlightInfos, fixture.getEditor().getDocument().getText());
    if (expectDuplicates) {
      ExpectedHighlightingData.expectedDuplicatedHighlighting(checkResultRunnable);
    }
    else {
      checkResultRunnable.run();
    }
  }

  /**
   * Each result must resolve to a named element; it becomes a pair of that element's name and its
   * containing file's name, or null when it has no file.
   */
  private static @NotNull List<Pair<String, String>> getResolvedList(ResolveResult[] resolvedResults) {
    return ContainerUtil.map(Arrays.asList(resolvedResults), resolveResult -> {
      PsiElement resolve = resolveResult.getElement();
      Assert.assertTrue("Should be resolved to named element", resolve instanceof PsiNamedElement);
      PsiNamedElement namedElement = (PsiNamedElement)resolve;
      String resolvedToElement = namedElement.getName();
      PsiFile resolvedToFile = namedElement.getContainingFile();
      String resolvedToFileName = resolvedToFile != null ? resolvedToFile.getName() : null;
      return Pair.create(resolvedToElement, resolvedToFileName);
    });
  }

  public static void checkResolveToDestination(@Nullable String destination, CodeInsightTestFixture fixture, String testName, String extension) {
    // Uses the "pathAttributeResolve" test project.
    checkResolveToDestination(destination, "pathAttributeResolve", fixture, testName, extension);
  }

  /**
   * Copies the whole test project to the root, places the test file under src/usage/, and opens it
   * before checking the resolve target at the caret.
   */
  public static void checkResolveToDestination(@Nullable String destination,
                                               String testProjectName,
                                               CodeInsightTestFixture fixture,
                                               String testName,
                                               String extension) {
    fixture.copyDirectoryToProject(testProjectName, "");
    String testFileName = testName + "." + extension;
    String targetPath = "src/usage/" + testFileName;
    VirtualFile vFile = fixture.copyFileToProject(testFileName, targetPath);
    Assert.assertNotNull(vFile);
    fixture.configureByFile(targetPath);

    checkResolveToDestination(destination, fixture);
  }

  /**
   * An imported binding at the caret, a multi-reference and a JS reference expression are
   * multi-resolved. Any other reference must resolve to a named element. With no reference at all,
   * destination must be null. destination matches either an element name or a file name, so "foo"
   * matches an element named foo and "foo.js" matches any element in foo.js.
   */
  public static void checkResolveToDestination(@Nullable String destination, CodeInsightTestFixture fixture) {
    Editor editor = fixture.getEditor();
    PsiElement elementAtCaret = fixture.getFile().findElementAt(editor.getCaretModel().getOffset());
    if (elementAtCaret != null && elementAtCaret.getParent() instanceof ES6ImportedBinding) {
      ES6ImportedBinding binding = (ES6ImportedBinding)elementAtCaret.getParent();
      ResolveResult[] resolvedResults = binding.multiResolve(false);
      checkResolvedResults(resolvedResults, destination);
    }
    else {
      PsiReference reference = fixture.getReferenceAtCaretPosition(new String[0]);
      if (reference instanceof PsiMultiReference) {
        ResolveResult[] resolvedResults = ((PsiMultiReference)reference).multiResolve(false);
        checkResolvedResults(resolvedResults, destination);
      }
      else if (reference instanceof JSReferenceExpression) {
        ResolveResult[] resolvedResults = ((JSReferenceExpression)reference).multiResolve(false);
        checkResolvedResults(resolvedResults, destination);
      }
      else if (reference != null) {
        PsiElement resolve = reference.resolve();
        Assert.assertTrue("\nExpected: PsiNamedElement\nActual:  " + resolve, resolve instanceof PsiNamedElement);
        PsiNamedElement namedElement = (PsiNamedElement)resolve;
        String resolvedToElement = namedElement.getName();
        PsiFile resolvedToFile = namedElement.getContainingFile();
        String resolvedToFileName = resolvedToFile != null ? resolvedToFile.getName() : null;
        Assert.assertTrue(
          "\nExpected: " + destination + "\nActual: " + resolvedToElement + " from " + resolvedToFileName,
          Objects.equals(resolvedToElement, destination) || Objects.equals(resolvedToFileName, destination));
      }
      else {
        Assert.assertNull("\nExpected: null", destination);
      }
    }
  }

  /**
   * For a null destination the check passes when there are no results or at least one result's
   * element has no containing file. Otherwise at least one result must match destination by
   * element or file name, and the failure message lists every result as "[name from file]".
   */
  private static void checkResolvedResults(ResolveResult[] results, @Nullable String destination) {
    if (destination == null) {
      //noinspection deprecation
      Assert.assertTrue("\nExpected: null",
                        results.length == 0 ||
                        ContainerUtil.or(results, result -> {
                          PsiElement element = result.getElement();
                          return element != null && element.getContainingFile() == null;
                        }));
      return;
    }
    List<Pair<String, String>> resolvedList = getResolvedList(results);
    String resolvedString = Strings.join(resolvedList, pair -> "[" + pair.first + " from " + pair.second + "]", ", ");
    boolean isCorrect = ContainerUtil.or(resolvedList,
                                         pair -> Objects.equals(pair.first, destination) ||
                                                 Objects.equals(pair.second, destination));
    Assert.assertTrue(
      "\nExpected: " + destination + "\nActual: " + resolvedString, isCorrect);
  }

  /**
   * Compares highlighting against the markup in the editor's document, with symbol names checked
   * as well, at the chosen warning and info levels. The fixture must be a
   * CodeInsightTestFixtureImpl.
   */
  public static void checkHighlightingWithSymbolNames(@NotNull CodeInsightTestFixture fixture,
                                                      boolean checkWarnings,
                                                      boolean checkWeakWarnings,
                                                      boolean checkInfos) {
    ExpectedHighlightingData data = new ExpectedHighlightingData(fixture.getEditor().getDocument(), checkWarnings, checkWeakWarnings, checkInfos);
    data.checkSymbolNames();
    data.init();
    ((CodeInsightTestFixtureImpl)fixture).collectAndCheckHighlighting(data);
  }

  /**
   * Result of getHighlightUsagesHighlights: the handler's targets and the file text of each read
   * usage, stored as given.
   */
  public static class HighlightUsagesInfo {
    public final List<PsiElement> targets;
    public final List<String> readUsages;

    public HighlightUsagesInfo(List<PsiElement> targets,
                               List<String> readUsages) {
      this.targets = targets;
      this.readUsages = readUsages;
    }
  }
}
