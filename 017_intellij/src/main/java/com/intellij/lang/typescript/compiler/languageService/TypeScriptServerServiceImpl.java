/*
 * Runs a TypeScript language-service process for the project and turns its JSON answers into
 * completion entries, diagnostics, quick fixes and compiled output. Nearly every request goes
 * through the queue returned by getProcess(). createLanguageServiceQueue builds that queue only
 * when a Node interpreter is found. The queue's ready message fills myErrorCodeFixes, and its
 * initializer sends open-editor commands for the main file and the open files. Highlighting first
 * sends an update with file timestamps and open or unsaved contents, then asks for semantic,
 * syntactic and suggestion diagnostics and merges them with config-level errors. When
 * recompile-on-changes is on, VFS changes and update answers feed a compile queue held in
 * TypeScriptServerState.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspectionSuppressor;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor;
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceToolWindowInfoReporter;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider;
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptLanguageServiceFixSet;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptSuppressByCommentFix;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCacheImpl;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.CompletionDetailsRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SuggestionDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SyntacticDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectErrCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings;
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Consumer;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ConcurrentList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
import com.intellij.util.ui.update.Update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptServerServiceImpl extends TypeScriptCompilerService {
  /**
   * Key of the payload object inside a service answer. The parsers below read their data from this
   * object.
   */
  public static final String BODY_FIELD = "body";
  /**
   * Key of the array of output paths a compile produced. Those paths are refreshed in the VFS so
   * the emitted files become visible.
   */
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  /**
   * Key of the array of files a compile reports as processed. They are passed on unchanged in the
   * JSLanguageServiceResultContainer.
   */
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  /**
   * Marks an error code with no service fix. getServiceFixes returns an empty list for it. The
   * ready handler writes it for supported-code entries it cannot read as integers.
   */
  public static final int NO_FIX_CODE = -1;
  public static final String DIAGNOSTICS_FIELD = "diagnostics";
  /**
   * Error codes the service says it can fix. The ready handler replaces the whole array, and
   * volatile lets readers on other threads see the new array. It starts empty, so before the ready
   * message getServiceFixes offers at most a suppress-by-comment action.
   */
  protected volatile int[] myErrorCodeFixes = new int[0];

  @NotNull
  protected final TypeScriptCompilerSettings mySettings;
  /**
   * Passed to each TypeScriptLanguageServiceFixSet built in getServiceFixes, so every fix set for
   * this service uses the same instance.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;
  @NotNull
  private final Condition<VirtualFile> myFileFilter;

  @NotNull
  private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>>
    myCompletionDefaultProcessor = (serviceObject, answer) -> {
    final JsonObject element = answer.getElement();
    try {
      final TypeScriptCompletionResponse completionResponse = getGson().fromJson(element, TypeScriptCompletionResponse.class);
      if (completionResponse == null || completionResponse.body == null) {
        return ContainerUtil.emptyList();
      }
      return ContainerUtil.newArrayList(completionResponse.body);
    }
    catch (Exception e) {
      JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
    }
    return ContainerUtil.emptyList();
  };

  public TypeScriptServerServiceImpl(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    // Public entry point; it uses the "Console" id for the base service.
    this(project, settings, "Console");
  }

  protected TypeScriptServerServiceImpl(@NotNull final Project project,
                                        @NotNull TypeScriptCompilerSettings settings,
                                        @NotNull String consoleId) {
    super(project, consoleId);
    mySettings = settings;
    // Built after the base constructor has run, because the cache is given this service.
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);
    final TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(project);
    // Without a config service, only files passing ACCEPTABLE_TS_FILE are accepted. With one,
    // TS-acceptable valid files pass directly, and JavaScript-type files pass only when a tsconfig
    // governs them and allows JS. For example, a .js file under a config with allowJs false is
    // rejected even if another config in the project allows JS.
    myFileFilter = configService == null
                   ? TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE
                   : virtualFile -> {
                     if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
                       return false;
                     }
                     if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
                       return true;
                     }
                     FileType type = virtualFile.getFileType();
                     // Non-JavaScript types are rejected here, before the read action and the
                     // config lookup.
                     if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) return false;

                     // The config lookup reads project data, so it runs in a read action. While
                     // indexing runs (dumb mode) JavaScript files are rejected, so they join the
                     // service only after indexing ends.
                     return ReadAction.compute(() -> {
                       if (DumbService.isDumb(project)) {
                         return false;
                       }
                       final Collection<TypeScriptConfig> configFiles = configService.getConfigFiles();
                       if (configFiles.isEmpty()) {
                         return false;
                       }
                       // Cheap rejection: if no config in the project allows JS, the
                       // nearest-parent search is skipped.
                       if (configFiles.stream().noneMatch(el -> el.allowJs())) {
                         return false;
                       }
                       // Only the nearest enclosing config decides. A JS file with no enclosing
                       // config is rejected.
                       final TypeScriptConfig config = TypeScriptConfigUtil.getNearestParentConfig(virtualFile, configFiles);
                       return config != null && config.allowJs();
                     });
                   };
  }

  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command) {
    // Without a created service there is nothing to reload.
    if (!isServiceCreated()) return;
    final JSLanguageServiceQueue process = getProcess();
    if (process != null) {
      String path = command.getCompilerId();
      // An empty compiler id reloads every project. Otherwise the id is sent as the project file
      // name, so only that project reloads. The queue's caches are reset after the reload command
      // is sent.
      if (StringUtil.isEmpty(path)) {
        sendCommand(new TypeScriptReloadProjectsCommand());
      }
      else {
        TypeScriptFileWithConfigArgs args = new TypeScriptFileWithConfigArgs();
        args.projectFileName = LocalFilePath.create(path);
        sendCommand(new TypeScriptReloadProjectsCommand(args));
      }
      process.resetCaches();
    }
  }

  @Override
  protected void processVfsChangesForFiles(@NotNull List<VirtualFile> files) {
    // Disabled service (default or disposed project, or service turned off) ignores VFS changes
    // entirely.
    if (!isEnabled()) {
      return;
    }

    // With recompile-on-changes, changed files are queued for compiling right away. Otherwise they
    // are recorded in the server state, or dropped when the server is not started.
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(files);
    }
    else {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        files.forEach(el -> serverState.addFileToVfsQueue(el));
      }
    }
  }

  private void addToCompileQueueWithUpdate(@NotNull final List<VirtualFile> files) {
    // Wrapped in a read action because the implementation asserts read access for its scope and
    // config lookups.
    ReadAction.run(() -> addToCompileQueueWithUpdateImpl(files));
  }

  private void addToCompileQueueWithUpdateImpl(@NotNull final List<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Rechecked here because openEditor's answer callback reaches this method without checking the
    // settings itself.
    if (!isReCompileOnChanges() || !isEnabled()) return;

    final List<String> fileNames = getFileNames(files);
    // Files outside the scope, non-local, invalid or generated by the service produce no names,
    // and then nothing is queued.
    if (fileNames.isEmpty()) return;

    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // Queued before the per-file compile tasks. Its run builds a fresh update context and sends
      // it, so the service has the current editor contents when the compile tasks run.
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          if (!isServiceCreated()) return;
          // The context is created when the update runs, not when it is queued, so it reflects the
          // open and unsaved documents at flush time. The read action is needed to read them.
          final JSLanguageServiceUpdateContext context = ReadAction.compute(() -> {
            return JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter());
          });
          update(context);
        }
      });
    }

    // Adds one compile task per file, or a single main-file task, keyed by its arguments.
    addToCompileQueue(fileNames);
  }

  @Override
  @Nullable
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    // The cast holds because createLanguageServiceQueue here creates a
    // TypeScriptLanguageServiceQueueImpl. An override returning another queue type would fail this
    // cast.
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  @NotNull
  private List<String> getFileNames(@NotNull List<VirtualFile> files) {
    // Files pass only if they are local, valid, inside the configured scope and not marked with
    // GENERATED_FILE_MARKER. This stops output written by a compile from queueing another compile
    // of that output. mapNotNull also drops files whose normalized path is null.
    final GlobalSearchScope scope = getScope();
    final List<String> result = ContainerUtil.mapNotNull(files, el -> {
      if (el.isInLocalFileSystem()
          && el.isValid()
          && scope.accept(el)
          && el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER) == null) {
        return TypeScriptCompilerConfigUtil.normalizeNameAndPath(el);
      }
      return null;
    });
    return result;
  }

  @Nullable
  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                      @NotNull PsiFile file,
                                                                                                      @NotNull Document document,
                                                                                                      int positionInFileOffset) {
    // Returns null when no queue exists. Otherwise the update built from the current open and
    // unsaved contents is queued before the completion command, so the service completes against
    // the text the user sees.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();

    if (process == null) {
      return null;
    }

    final JSLanguageServiceUpdateContext context =
      JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());
    final TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    // Converts the document offset into the position fields of the request arguments.
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);

    // Built through an overridable hook, so subclasses can send a different completion command
    // with the same arguments.
    final JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);
    update(context);

    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor =
      createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  @Override
  @Nullable
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                     @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                                     @NotNull Document document,
                                                                                                     int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();

    if (process == null) {
      return null;
    }

    // Only entry names are sent. The service answers with detail entries, which the same
    // completion processor parses.
    final List<String> names = items.stream().map(el -> el.name).collect(Collectors.toList());
    final CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);
    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor =
      createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Nullable
  @Override
  public TypeScriptServerServiceSettings getServiceSettings() {
    return null;
  }

  @NotNull
  protected JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args,
                                                                   @NotNull VirtualFile virtualFile,
                                                                   @NotNull PsiFile file) {
    return new TypeScriptCompletionsCommand(args);
  }

  @Nullable
  @Override
  public Future<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    // The returned future is always null, because updateImpl only queues the update without
    // blocking. Callers cannot wait on it.
    return updateImpl(context);
  }

  @Nullable
  @Override
  public Future<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    // Returns null when the queue is missing or invalid, for definition files, and for files the
    // TS filter rejects. Otherwise it sends a forced compile that includes errors, and its answer
    // is parsed by createCompileResultProcessor.
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) {
      return null;
    }

    String path = file.getPath();

    if (TypeScriptUtil.isDefinitionFile(path)) {
      return null;
    }

    if (!TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
      return null;
    }

    // Pending VFS changes are sent as reload commands first, so the compile that follows is queued
    // after them.
    setUpdateForVfsChangedFiles(process);

    final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    // Adds content and source root paths only under the deprecated out-directory settings. See
    // setMacroParamsIfNeed.
    setMacroParamsIfNeed(args, file);
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);

    return process.execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one non-blocking reload command for each file recorded as changed in the server state,
   * and returns early when none are recorded. The set is not cleared here.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    final TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if (files.isEmpty()) {
      return;
    }
    files.forEach(el -> {
      process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null);
    });
  }

  @Nullable
  @Override
  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull TypeScriptConfig config) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) {
      return null;
    }

    setUpdateForVfsChangedFiles(process);

    final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    // A project compile is identified by the config file's normalized path instead of a single
    // file.
    args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile()));

    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    // Returns quietly when the project check fails, the service is disabled, or no service exists.
    // Closing an editor must not start the service.
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) {
      return;
    }

    // In main-file mode, the main file is never closed in the service. It is the root from which
    // appendGlobalErrors checks that other files are reachable.
    if (mySettings.useMainFile()) {
      final VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }

    String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    final TypeScriptFileObject arguments = new TypeScriptFileObject();
    final TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = LocalFilePath.create(normalizeNameAndPath);
    sendCommand(command);
  }

  @NotNull
  @Override
  public Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file, PsiElement element, @NotNull JSAnnotationError result) {
    // Only TypeScript service annotations carry an error code, so other errors get no fixes.
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) {
      return ContainerUtil.emptyList();
    }
    int code = ((TypeScriptLanguageServiceAnnotationResult)result).getErrorCode();
    if (code == NO_FIX_CODE) {
      return ContainerUtil.emptyList();
    }
    // The volatile array is read once, so the membership test uses one snapshot even if the ready
    // handler replaces it meanwhile.
    int[] codes = myErrorCodeFixes;
    // An annotation in the "hide" category gets no suppress action. Example: a listed code with a
    // normal category gives the service fixes plus a suppress comment. An unlisted code with
    // "hide" gives an empty list. An unlisted code otherwise gives just the suppress action when
    // the element is non-null.
    boolean isIntention = result.getCategory() == "hide";
    // Service fixes also need a virtual file, because the fix set is built for that file.
    if (codes.length > 0 && Arrays.stream(codes).anyMatch(el -> el == code) && file.getVirtualFile() != null) {
      final TypeScriptLanguageServiceFixSet set =
        new TypeScriptLanguageServiceFixSet(file.getProject(), myQuickFixCache, file.getVirtualFile(),
                                            (TypeScriptLanguageServiceAnnotationResult)result);
      final List<IntentionAction> resultActions = ContainerUtil.newArrayList();
      resultActions.addAll(set.getFixes());
      if (!isIntention) {
        TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
        if (suppressByCommentFix != null) {
          resultActions.add(suppressByCommentFix);
        }
      }
      return resultActions;
    }

    return isIntention ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
  }

  @Nullable
  public TypeScriptSuppressByCommentFix getSuppressAction(@Nullable PsiElement element) {
    // A null element yields null, which createMaybeSingletonList turns into an empty list.
    // Otherwise the suppression holder class is chosen from the element.
    if (element != null) {
      final Class<? extends JSSuppressionHolder> aClass = JSInspectionSuppressor.getHolderClass(element);
      return new TypeScriptSuppressByCommentFix(aClass);
    }
    return null;
  }

  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) {
      return;
    }

    // The command is built before the queue null check. Building it asserts read access and reads
    // the document or loads the file text, throwing unchecked on I/O failure.
    final TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return;
    }

    // Once the service answers the open command, the file is queued for compiling.
    // addToCompileQueueWithUpdate itself returns unless recompile-on-changes is on.
    process.executeNoBlocking(command, null, el -> {
      addToCompileQueueWithUpdate(Collections.singletonList(file));
    });
  }

  @Override
  public boolean checkCanUseService() {
    // Unusable once process start is known to be impossible (no interpreter gives NO). Otherwise
    // usable when recompile-on-changes is on, or while failures stay below the alive-check count.
    // Example: with recompile off and a count of 3, the third failure makes it unusable.
    return getCanStartProcessState() != ThreeState.NO &&
           (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  @Nullable
  @Override
  public Future<List<JSAnnotationError>> highlight(@NotNull PsiFile file, @NotNull JSFileHighlightingInfo info) {
    // Unsaved tsconfig edits take priority. They are saved later on the EDT and highlighting
    // restarts for this file, while null is returned now so no diagnostics are computed against
    // the old config on disk.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<VirtualFile> configs = getChangedConfigs();
    if (configs != null && !configs.isEmpty()) {
      saveChangedConfigsAndRestartHighlighting(file, configs);
      return null;
    }

    return updateFilesAndGetErrors(info);
  }

  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    // Needs a TypeScript or JavaScript dialect and the language-service annotator provider.
    // TypeScript files are then accepted directly. JavaScript files additionally need their config
    // to allow JS, so a plain .js file with no tsconfig is not highlighted by the service.
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || (!holder.isTypeScript && !holder.isJavaScript())) {
      return false;
    }

    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    if (!(provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider)) {
      return false;
    }

    if (holder.isTypeScript) {
      return true;
    }

    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
    return config != null && config.allowJs();
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  @Nullable
  @Override
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    // The can-start state is recomputed on every attempt from whether a Node interpreter is found.
    // The previous value lets showInterpreterError report only when the state changes, so repeated
    // attempts without Node do not repeat the message.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    boolean hasInterpreter = interpreter != null;

    final ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));

    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    // The ready consumer must exist before the queue it belongs to, so it reads the queue through
    // this Ref. Until the Ref is set the condition reports "not expired", so a version arriving
    // during construction is still shown. Once the queue is invalid, pending tool-window updates
    // are skipped.
    final Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    final Condition<Object> expiredConditionForReadyConsumer = el -> {
      final JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) {
        return false;
      }
      return !service.isValid();
    };
    final Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);
    final JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());
    if (protocol == null) {
      return null;
    }

    // setActive is true only when no failure has been counted. Without a tool window manager, as
    // in unit tests, the default reporter is used.
    final boolean setActive = myFailCount.get() == 0L;
    JSLanguageServiceQueue.ServiceInfoReporter errorReporter =
      myToolWindowManager != null
      ? new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive)
      : myDefaultReporter;
    final Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    JSLanguageServiceQueue service = null;
    try {
      // The service directory is computed again here for the queue. The same call was made earlier
      // for the protocol.
      final String tsServicePath = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
      // Cancellation is checked before the queue is constructed. A cancellation thrown here leaves
      // service null, so there is nothing to dispose.
      ProgressManager.checkCanceled();
      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter, createLSCache(),
                                                          tsServicePath);
      serviceRef.set(service);
      // The initializer sends open-editor commands for the main and open files. If it throws, the
      // already-built queue is disposed before the error is rethrown, so no half-initialized queue
      // stays alive.
      initializer.consume(service);
      JSLanguageServiceQueue.LOGGER.trace("New service queue was created and initialized: " + service.hashCode());
      return service;
    }
    catch (Error | RuntimeException error) {
      if (service != null) {
        Disposer.dispose(service);
      }

      throw error;
    }
  }

  @NotNull
  protected TypeScriptLanguageServiceCacheImpl createLSCache() {
    return new TypeScriptLanguageServiceCacheImpl(myProject);
  }

  @NotNull
  private String getServicePath() {
    final String s = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
    return s;
  }

  @NotNull
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    // Parses the ready message: the version is normalized and shown as the tool window name on the
    // EDT. supportedErrorCodes replaces myErrorCodeFixes. Example: [2304, "2552", "x", {}] becomes
    // {2304, 2552, -1, -1}: numbers are taken as ints, numeric strings are parsed, and unparsable
    // strings and non-primitives become NO_FIX_CODE. Any exception, such as a missing version, is
    // logged and leaves the previous codes in place.
    return el -> {
      try {
        final JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        JsonPrimitive version = message.getAsJsonPrimitive("version");
        String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());

        if (myToolWindowManager != null) {
          ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }

        JsonElement codes = message.get("supportedErrorCodes");
        if (codes != null && codes.isJsonArray()) {
          final JsonArray array = codes.getAsJsonArray();
          int[] result = new int[array.size()];
          int i = 0;
          for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
              JsonPrimitive primitive = element.getAsJsonPrimitive();
              try {
                if (primitive.isNumber()) {
                  result[i++] = primitive.getAsInt();
                  continue;
                }
                if (primitive.isString()) {
                  int value = Integer.valueOf(primitive.getAsString());
                  result[i++] = value;
                }
                continue;
              }
              catch (Exception e) {
                result[i++] = NO_FIX_CODE;
                continue;
              }
            }
            else {
              result[i++] = NO_FIX_CODE;
            }
          }
          myErrorCodeFixes = result;
        }
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };
  }

  @Nullable
  protected JSLanguageServiceProtocol createProtocol(final Consumer<?> readyConsumer, @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The protocol receives the settings, the ready and event consumers, the "typescript" id and
    // the service directory.
    final JSLanguageServiceProtocol protocol =
      new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer(), "typescript",
                                                  tsServicePath);
    return protocol;
  }

  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    // Events arriving before the server state is available, or after the queue turns invalid, are
    // dropped. Others are forwarded to the server state.
    return el -> {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;
      serverState.processEvent(el);
    };
  }

  @Nullable
  @Override
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    // No tool window in unit tests, so createLanguageServiceQueue falls back to the default
    // reporter.
    if (ApplicationManager.getApplication().isUnitTestMode()) return null;

    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }

  @NotNull
  protected Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The command map is computed now, under the asserted read access. It is sent later, when the
    // initializer receives the new queue, under a fresh read action.
    final Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    return service -> ReadAction.run(() -> sendInitialState(service, commands));
  }

  private static void sendInitialState(@NotNull JSLanguageServiceQueue service,
                                       @NotNull final Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>>
                                                       initialCommands) {
    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());
    initialCommands.forEach((command, consumer) -> {
      // Each initial command is sent without blocking, and its consumer runs when the service
      // answers.
      service.executeNoBlocking(command, null, consumer);
    });
  }

  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    // The main file comes first when in main-file context, then the open files accepted by the
    // filter. The commands go into a HashMap, so their send order is not preserved. With no files
    // the map is empty and nothing is sent.
    final List<VirtualFile> toProcess = ContainerUtil.newArrayList();

    final VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }

    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) return Collections.emptyMap();

    final HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers =
      ContainerUtil.newHashMap();
    for (VirtualFile vFile : toProcess) {
      final TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      // When the service answers an open command, highlighting restarts for that file, so
      // diagnostics are recomputed once the service knows the file.
      final Consumer<JSLanguageServiceObject> consumer = serviceObject -> {
        ReadAction.run(() -> {
          // The file may be deleted or the project closed between sending and the answer.
          if (!vFile.isValid() || myProject.isDisposed()) {
            return;
          }
          final PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
          if (file != null) {
            DaemonCodeAnalyzer.getInstance(myProject).restart(file);
          }
        });
      };
      commandsToConsumers.put(command, consumer);
    }
    return commandsToConsumers;
  }

  @Nullable
  private static Collection<VirtualFile> getChangedConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager manager = FileDocumentManager.getInstance();
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile docFile = manager.getFile(document);
      // Only unsaved documents recognized as compiler config files are collected.
      if (docFile != null && TypeScriptCompilerConfigUtil.isConfig(docFile, docFile.getFileType())) {
        if (changedConfigs == null) {
          changedConfigs = ContainerUtil.newSmartList();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  private void saveChangedConfigsAndRestartHighlighting(@NotNull final PsiFile file,
                                                        @NotNull final Collection<VirtualFile> configs) {
    // Saving documents must run on the EDT, so it is deferred and cancelled if the project is
    // disposed. After saving, the restart makes highlight run again, and the next call finds no
    // unsaved configs and proceeds.
    ApplicationManager.getApplication().invokeLater(() -> {
      for (VirtualFile config : configs) {
        Document document = FileDocumentManager.getInstance().getDocument(config);
        if (document != null) {
          FileDocumentManager.getInstance().saveDocument(document);
        }
      }
      DaemonCodeAnalyzer.getInstance(myProject).restart(file);
    }, myProject.getDisposed());
  }

  private boolean isEnabled() {
    // The default project and a disposed project are never enabled, whatever the settings say.
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }

  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    if (!isServiceCreated()) return null;
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return null;
    return process.getServerState();
  }

  @Override
  public void flushCompileQueue() {
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushCompileQueue();
    }
  }

  private void flushProjectErrorsQueue() {
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushProjectErrorsQueue();
    }
  }

  /**
   * The compile queue is flushed before the project-errors queue.
   */
  public void flushQueues() {
    flushCompileQueue();
    flushProjectErrorsQueue();
  }

  @NotNull
  private static TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager instance = FileDocumentManager.getInstance();
    final Document document = instance.getDocument(file);
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) {
      try {
        final String content = StringUtil.convertLineSeparators(VfsUtilCore.loadText(file));
        int countNewLines = StringUtil.countNewLines(content) + 1;
        long length = content.length();
        int index = content.lastIndexOf('\n');
        return new TypeScriptOpenEditorCommand(file, -1, length, countNewLines, index == -1 ? 0 : index, null, projectFileName);
      }
      catch (IOException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    final int countNewLines = document.getLineCount();
    final long length = document.getTextLength();
    final String content = instance.isDocumentUnsaved(document) ? document.getText() : null;
    // An empty document reports zero lines, so the last-line offset falls back to 0 instead of
    // asking for line -1.
    int index = countNewLines == 0 ? 0 : document.getLineStartOffset(countNewLines - 1);
    return new TypeScriptOpenEditorCommand(file, -1, length, countNewLines, index, content, projectFileName);
  }


  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    // Compile answers whose body is missing or not an object give a null result. Emitted files are
    // refreshed in the VFS before errors are parsed. The processed files, emitted files and parsed
    // errors are returned together.
    return (serviceObject, answer) -> {
      final JsonObject element = answer.getElement();
      final JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) return null;
      final JsonObject bodyObject = body.getAsJsonObject();
      final List<String> emittedFiles = bodyObject.has(GENERATED_FILES_FIELD) ?
                                        TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD)) :
                                        ContainerUtil.emptyList();
      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      final List<String> processedFiles = bodyObject.has(PROCESSED_FILES_FIELD) ?
                                          TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD)) :
                                          ContainerUtil.emptyList();
      final List<JSAnnotationError> results = parseAnnotationResult(getGson(), bodyObject);
      return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
    };
  }

  @Nullable
  private Future<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull JSFileHighlightingInfo info) {
    // Returns null when there is no queue, no normalized path, or no diagnostic commands. The
    // update is queued first, so the diagnostic requests that follow see the current contents.
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) {
      return null;
    }

    updateImpl(info.updateContext);
    final VirtualFile file = info.file;
    final String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) {
      return null;
    }
    // The config id is looked up now, in a read action, because the combining callback runs later
    // on another thread.
    final String config = getConfigForFile(file);
    final Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) {
      return null;
    }

    final List<CompletableFuture<List<JSAnnotationError>>> futures = ContainerUtil.newArrayList();
    for (JSLanguageServiceCacheableCommand command : commands) {
      final CompletableFuture<List<JSAnnotationError>> result =
        process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
          @Override
          public List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command,
                                                 @NotNull JSLanguageServiceObject object,
                                                 @NotNull JSLanguageServiceAnswer answer) {
            return parseGetErrorResult(answer, path);
          }

          @NotNull
          @Override
          public List<JSAnnotationError> processFromCache(@NotNull JSLanguageServiceCacheableCommand command,
                                                          @NotNull List<JSAnnotationError> result) {
            return result;
          }
        });
      // A command the queue does not run yields a null future. It is skipped, so allOf waits only
      // on real requests.
      if (result == null) {
        continue;
      }
      futures.add(result);
    }
    // Runs after every request completes, so getNow's empty default is only a fallback. Results
    // are flattened in command order and deduplicated by a LinkedHashSet that keeps first
    // occurrences, then global errors are added. With no futures, the list holds only global
    // errors.
    final Future<List<JSAnnotationError>> result = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
      final Collection<JSAnnotationError> annotations = ContainerUtil.newLinkedHashSet(
        futures.stream()
          .flatMap(future -> future.getNow(ContainerUtil.emptyList()).stream())
          .collect(Collectors.toList()));
      appendGlobalErrors(process, config, annotations, file);

      ArrayList<JSAnnotationError> list = ContainerUtil.newArrayList(annotations);
      // When not showing all project errors, this file's list is pushed to the tool window if its
      // editor is selected. Otherwise a project-wide error request is queued, and
      // updateProjectErrors reports those results.
      if (!mySettings.isShowAllProjectErrors() && checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, list);
      }
      return list;
    });
    if (mySettings.isShowAllProjectErrors()) {
      queueProjectErrorsTask(process, createProjectCommand(file, path), file);
    }
    return result;
  }

  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    final JsonObject element = answer.getElement();
    final JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) {
      return ContainerUtil.emptyList();
    }
    if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path, getGson()
        .fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }
    return parseAnnotationResult(getGson(), bodyProperty);
  }

  @NotNull
  private Gson getGson() {
    Gson gson = JSLanguageServiceUtil.getGson(this);
    return gson;
  }

  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    // Hook for subclasses. The default requests project errors by the file's normalized path.
    return new TypeScriptGetProjectErrCommand(path);
  }

  @Nullable
  private Future<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context) {
    final TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      if (!isReCompileOnChanges() || !isEnabled()) {
        return;
      }
      final List<VirtualFile> files = getFilesToCompileFromServiceObject(serviceObject);
      addToCompileQueueWithUpdate(files);
    });
    return null;
  }

  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      final LocalFilePath file = ((TypeScriptFileObject)object).file;
      final List<VirtualFile> result =
        ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
      return result;
    }
    if (object instanceof TypeScriptCommandSetRequest) {
      final ArrayList<VirtualFile> result = ContainerUtil.newArrayList();
      ((TypeScriptCommandSetRequest)object).nestedRequests
        .forEach((obj, command) -> result.addAll(getFilesToCompileFromServiceObject(obj)));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = ContainerUtil.newHashMap();
    context.getTimestamps().forEach((el, value) -> {
      timestamps.put(el, value);
    });

    Map<VirtualFile, Document> contents = ContainerUtil.newHashMap();
    context.getOpenContents().forEach((el, value) -> {
      contents.put(el, value);
    });
    context.getUnsavedContents().forEach((el, value) -> {
      contents.put(el, value);
    });
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  @NotNull
  private GlobalSearchScope getScope() {
    // The scope is resolved from its settings name on every call, so a settings change applies to
    // the next check.
    return ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
  }

  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    final Collection<JSLanguageServiceCacheableCommand> result = ContainerUtil.newArrayList(
      new SemanticDiagnosticsSyncRequest(path, projectFileName),
      new SyntacticDiagnosticsSyncRequest(path, projectFileName),
      new SuggestionDiagnosticsSyncRequest(path, projectFileName)
    );
    return result;
  }


  protected boolean isMainFileContext() {
    // Main-file context needs both the main-file setting and a non-empty main path.
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson, @NotNull JsonElement bodyProperty) {
    if (!bodyProperty.isJsonObject()) {
      return ContainerUtil.emptyList();
    }
    final TypeScriptDiagnosticsResponse result = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.class);
    Collection<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();
    if (result == null || result.infos == null || result.infos.length == 0) {
      return ContainerUtil.emptyList();
    }

    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
      results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics));
    }
    ImmutableList<JSAnnotationError> list = ContainerUtil.immutableList(ContainerUtil.newArrayList(results));
    return list;
  }

  @NotNull
  private static List<JSAnnotationError> parseDiagnosticsForFile(
    @Nullable String fileName,
    @Nullable TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics) {
    // Null diagnostics give an empty list. Every annotation built here carries the given file
    // name, which may itself be null.
    if (diagnostics == null) return ContainerUtil.emptyList();

    ArrayList<JSAnnotationError> result = ContainerUtil.newArrayList();

    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      result.add(TypeScriptLanguageServiceAnnotationResult.buildAnnotation(fileName, diagnostic));
    }
    return result;
  }

  private void addToCompileQueue(@NotNull final Collection<String> fileNames) {
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull final Collection<String> fileNames) {
    if (fileNames.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
      Collection<TypeScriptCompileFileArgs> collection = fileNames.stream()
        .filter(el -> !TypeScriptUtil.isDefinitionFile(el))
        .map(el -> {
          // The path-to-config lookup reads project data, so it runs in a read action for each
          // file.
          final VirtualFile configFile = ReadAction.compute(() -> {
            final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
            if (path != null) {
              final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, path);
              if (config != null) {
                return config.getConfigFile();
              }
            }
            return null;
          });
          final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
          args.file = LocalFilePath.create(el);
          if (configFile != null) {
            args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(configFile));
          }
          return args;
        }).collect(Collectors.toList());
      return collection;
    }
    final String path = mySettings.getMainFilePath();
    if (!StringUtil.isEmpty(path)) {
      final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
      args.file = LocalFilePath.create(FileUtil.toSystemDependentName(path));
      args.force = true;
      return Collections.singletonList(args);
    }
    return ContainerUtil.emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  // All instances are equal, so queued compile updates merge into one
  private static class TypeScriptCompileUpdater {
    @Override
    public int hashCode() {
      return this.getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && this.getClass().equals(obj.getClass());
    }
  }


  /**
   * Does nothing when the queue is invalid. The command is the update's identity, so the queue
   * merges it with a pending update whose command is equal.
   */
  private void queueProjectErrorsTask(@NotNull final TypeScriptLanguageServiceQueueImpl process,
                                      @NotNull final JSLanguageServiceCommand args,
                                      @NotNull final VirtualFile file) {
    if (!checkState(process)) return;

    final TypeScriptServerState serverState = process.getServerState();
    serverState.addToProjectErrorsQueue(new Update(args) {
      @Override
      public void run() {
        updateProjectErrors(args, file);
      }
    });
  }

  private void queueCompileTask(@NotNull final TypeScriptCompileFileArgs args) {
    // Tasks are dropped when the file is missing, outside the scope, not TS-acceptable or invalid.
    // Each update is keyed by its arguments, so an equal pending task merges with it.
    final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file.getPath());
    if (path == null ||
        !getScope().contains(path) ||
        !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) ||
        !path.isValid()) {
      return;
    }
    setMacroParamsIfNeed(args, path);

    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          // The file can be deleted while the task waits in the queue, so validity is checked
          // again before sending.
          if (!path.isValid()) return;
          sendCompileCommand(args);
        }
      });
    }
  }

  private void setMacroParamsIfNeed(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    // Macro roots are set only under deprecated settings with an out directory that contains "$".
    // For example, an out directory of "out" sets nothing. The content and source roots come from
    // the file's module.
    if (!mySettings.useDeprecatedSettings() || !mySettings.isHasOutDirectory()) {
      return;
    }
    final String outDir = mySettings.getOutDirectory();
    if (StringUtil.isEmpty(outDir) || !outDir.contains("$")) {
      return;
    }
    Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
    args.contentRootForMacro = LocalFilePath.create(info.first);
    args.sourceRootForMacro = LocalFilePath.create(info.second);
  }

  /**
   * Collects "syntaxDiag" and "semanticDiag" events while the project-errors command runs. The
   * trackers are registered before the command is sent, so no event arriving before the answer is
   * missed.
   */
  private void updateProjectErrors(@NotNull JSLanguageServiceCommand command, @NotNull VirtualFile file) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();

    if (!checkState(process)) return;

    final TypeScriptServerState serverState = process.getServerState();

    ConcurrentList<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    final Consumer<JSLanguageServiceAnswer> tracker = answer -> answers.add(answer);
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);


    final Set<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();
    final String config = getConfigForFile(file);
    final Consumer<JSLanguageServiceAnswer> processor = (answer) -> {

      // The single & runs both removals even if the first fails, so neither tracker stays
      // registered. If either was already gone the results are not processed, so a repeated answer
      // is not handled twice.
      boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker)
                          & serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) return;
      // Global errors are added before the event diagnostics, so they lead the list shown for the
      // selected editor.
      appendGlobalErrors(process, config, results, file);

      results.addAll(convertEventsToAnnotations(answers, JSLanguageServiceUtil.getGson(this)));

      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, ContainerUtil.newArrayList(results));
      }
    };

    // In unit tests the command blocks until the answer is processed, so results are published
    // before the test continues. Otherwise the answer is handled asynchronously.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      process.execute(command, (obj, answer) -> {
        processor.consume(answer);
        return null;
      });
    }
    else {
      process.executeNoBlocking(command, processor);
    }
  }

  @Nullable
  protected String getConfigForFile(@NotNull VirtualFile file) {
    // The config id lookup reads project data, so it is wrapped in a read action.
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable String config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {

    // In main-file context, the only global error is a file that the main file's import graph does
    // not reach. That check is skipped in dumb mode, and config diagnostics are not consulted at
    // all.
    if (isMainFileContext()) {
      final VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          if (DumbService.isDumb(myProject)) return;
          final TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(new TypeScriptLanguageServiceAnnotationResult(
              "File was not processed because there is no a reference from main file",
              TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }
    // A missing config adds an error unless skipConfigNotFoundError exempts the file. Either way
    // there are no config diagnostics to add.
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult(
        "Cannot find parent 'tsconfig.json'", TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }
    if (config == null) {
      return;
    }

    final TypeScriptServerState serverState = process.getServerState();
    final JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(config);
    if (configErrors == null) {
      return;
    }
    // Config diagnostics stored by the server state are read from their body's diagnostics array,
    // and each one is attributed to the config id instead of the file.
    final JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    final JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) {
      return;
    }

    final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    results.addAll(parseDiagnosticsForFile(config, diagnostics));
  }

  @Nullable
  private VirtualFile getMainFile() {
    final String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    // The missing-tsconfig error is not reported when default service options are set, deprecated
    // settings or a main file are used, or the file is not TS-acceptable, such as a plain
    // JavaScript file.
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() ||
           mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }

  private static List<JSAnnotationError> convertEventsToAnnotations(@NotNull List<JSLanguageServiceAnswer> answers,
                                                                    @NotNull Gson gson) {
    final List<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (JSLanguageServiceAnswer answer : answers) {
      final JsonObject element = answer.getElement();
      final JsonElement body = element.get(BODY_FIELD);
      if (body == null) {
        continue;
      }
      final TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo =
        gson.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(responseInfo.file), responseInfo.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  private void updateErrorsForCurrentSelectedEditor(@NotNull final VirtualFile file, @Nullable final List<JSAnnotationError> results) {
    // The tool window is updated only when the file is in the selected text editor, so results for
    // a background file do not replace what the user is looking at. Null results are shown as an
    // empty list.
    final Runnable runnable = () -> {
      if (!myProject.isOpen()) return;
      if (myProject.isDisposed() || !isServiceCreated()) return;
      final Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
      if (editor instanceof EditorEx) {
        final VirtualFile editorFile = ((EditorEx)editor).getVirtualFile();
        if (file.equals(editorFile)) {
          getDefaultReporter().logCurrentErrors(results == null ? Collections.emptyList() : results);
        }
      }
    };
    // In unit tests this runs synchronously under a read action. Otherwise it runs later on the
    // EDT and is cancelled if the project is disposed.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ReadAction.run(() -> runnable.run());
    }
    else {
      ApplicationManager.getApplication().invokeLater(runnable, myProject.getDisposed());
    }
  }

  /**
   * A queue counts as usable only if it exists and reports itself valid.
   */
  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) {
      return false;
    }

    return process.isValid();
  }

  private void showInterpreterError(@NotNull ThreeState prevValue) {
    // Reports only when the can-start state changed. The message is deferred until the project is
    // initialized, then shown on the EDT, and the whole daemon restarts. A closed project gets
    // nothing.
    if (prevValue == getCanStartProcessState()) {
      return;
    }
    final Runnable runnable = () -> {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (myToolWindowManager != null) {
          myToolWindowManager.logCurrentErrors(
            JSLanguageServiceAnnotationResult.buildError(JSBundle.message("javascript.service.node.error")),
            mySettings.isRecompileOnChanges() ||
            mySettings.useServiceForProjectsWithoutConfig());
        }
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, myProject.getDisposed());
    };
    if (myProject.isOpen()) {
      StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
    }
  }

  @NotNull
  @Override
  protected String getProcessName() {
    return "TypeScript";
  }

  private void sendCompileCommand(@NotNull TypeScriptCompileFileArgs args) {
    final JSLanguageServiceQueue process = getProcess();

    // Tasks whose queue has become missing or invalid by flush time are dropped without sending.
    if (!checkState(process)) return;

    sendCompile(args, process);
  }

  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    // Besides the base checks, a queue counts as alive only while its server state reports the
    // service as valid.
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
      return false;
    }
    TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();
    return serverState.isServiceValid();
  }



  /**
   * A fire-and-forget compile used by queued tasks. Its answer only processes the emitted files
   * from an object body, and compile errors are not collected here.
   */
  private void sendCompile(@NotNull TypeScriptCompileFileArgs args, @NotNull JSLanguageServiceQueue process) {
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    Consumer<JSLanguageServiceAnswer> consumer = answer -> {
      final JsonObject element = answer.getElement();
      final JsonElement jsonElement = element.get(BODY_FIELD);
      if (jsonElement != null && jsonElement.isJsonObject()) {
        TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, jsonElement.getAsJsonObject(), GENERATED_FILES_FIELD);
      }
    };
    process.executeNoBlocking(command, consumer);
  }
}
