/*
 * Connects the IDE to a TypeScript language service process started through a Node.js interpreter.
 * It builds the service queue, sends it editor state, and turns its JSON answers into highlighting
 * errors, completion items, quick fixes and compile results. Most requests first get the queue
 * through getProcess and return null when there is none. Highlighting and completion both queue an
 * update of file contents and timestamps, through updateImpl, before their own request.
 * Compile-on-change tasks and project-wide error requests go into queues held by the running
 * queue's TypeScriptServerState, which is reached through getServerStateIfStarted.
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
import com.intellij.lang.javascript.JavaScriptBundle;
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
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.CompletionDetailsRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GetCodeFixesRequest;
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
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.Consumer;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.Update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses change behaviour through the protected factory hooks, such as
 * createCompletionCommand, createGetErrCommand, createProtocol, createOpenCommand and
 * createFixSet.
 */
public class TypeScriptServerServiceImpl extends TypeScriptCompilerService {

  /**
   * These are JSON member names read from service answers. The body object of a compile answer may
   * carry the generated and processed file arrays, and a config diagnostics answer carries the
   * diagnostics array.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  public static final String DIAGNOSTICS_FIELD = "diagnostics";


  /**
   * This is fetched once per project in the constructor and then read afresh on each call, so
   * settings changes take effect without rebuilding the service.
   */
  @NotNull
  protected final TypeScriptCompilerSettings mySettings;

  /**
   * Shared by every fix set that getServiceFixes builds for this service.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;

  /**
   * Built once in the constructor and returned by getAcceptableFilesFilter. It decides which files
   * take part in update contexts and initial open commands.
   */
  @NotNull private final Condition<VirtualFile> myFileFilter;

  /**
   * Parses a completion answer into its body entries. A null response or a missing body gives an
   * empty list. Any parse exception is logged and also gives an empty list, so the returned future
   * still completes normally.
   */
  @NotNull private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> myCompletionDefaultProcessor =
    (serviceObject, answer) -> {
    JsonObject element = answer.getElement();
    try {
      TypeScriptCompletionResponse response = getGson().fromJson(element, TypeScriptCompletionResponse.class);
      if (response == null || response.body == null) return ContainerUtil.emptyList();
      return ContainerUtil.newArrayList(response.body);
    }
    catch (Exception e) {
      JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      return ContainerUtil.emptyList();
    }
  };

  /**
   * The settings argument is ignored. Settings always come from
   * TypeScriptCompilerSettings.getSettings in the delegated constructor.
   */
  @Deprecated
  @NonInjectable
  protected TypeScriptServerServiceImpl(@NotNull final Project project,
                                        @NotNull final TypeScriptCompilerSettings settings,
                                        @NotNull final String consoleId) {
    this(project, consoleId);
  }

  /**
   * This is the injectable constructor, and it uses a fixed console id.
   */
  public TypeScriptServerServiceImpl(@NotNull final Project project) {
    this(project, "Console");
  }

  @NonInjectable
  protected TypeScriptServerServiceImpl(@NotNull final Project project,
                                        @NotNull final String consoleId) {
    super(project, consoleId);
    mySettings = TypeScriptCompilerSettings.getSettings(project);
    // The cache is handed this service so that fix sets built later can run their commands through
    // it.
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Files the service cannot use are rejected at once. Acceptable TypeScript files are accepted
    // without taking a read action. Any other file needs a read action and smart mode, so in dumb
    // mode every non-TypeScript file is rejected.
    myFileFilter = virtualFile -> {
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) return false;
      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) return true;
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) return false;
        return isAcceptableNonTsFile(project, service, virtualFile);
      });
    };
  }

  /**
   * Accepts a JavaScript file only when the first of its nearest parent config files parses to a
   * config that allows JS. Every other file type, and a null parsed config, gives false.
   */
  protected boolean isAcceptableNonTsFile(@NotNull Project project,
                                          @NotNull TypeScriptConfigService service,
                                          @NotNull VirtualFile virtualFile) {
    FileType type = virtualFile.getFileType();
    if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) return false;

    Collection<? extends VirtualFile> configs = TypeScriptConfigUtil.getNearestParentConfigFiles(virtualFile, service.getConfigFiles());
    TypeScriptConfig config = service.parseConfigFile(ContainerUtil.getFirstItem(configs));

    return config != null && config.allowJs();
  }

  /**
   * Does nothing until the service queue exists. An empty compiler id reloads every project, and a
   * non-empty one reloads only the project of that config path. The queue's caches are reset after
   * the reload command has been sent.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull final TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) return;
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return;
    String path = command.getCompilerId();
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

  /**
   * When recompile-on-changes is set, the changed files go straight to the compile queue.
   * Otherwise they are only recorded in the server state, and only if the service is already
   * running.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull Collection<VirtualFile> files) {
    if (!isEnabled()) return;
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(files);
    }
    else {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        files.forEach(el -> serverState.addFileToVfsQueue(el));
      }
    }
  }

  /**
   * Wraps the implementation in a read action, because it asserts read access and it is also
   * called from service callbacks.
   */
  private void addToCompileQueueWithUpdate(@NotNull Collection<VirtualFile> files) {
    ReadAction.run(() -> {
      addToCompileQueueWithUpdateImpl(files);
    });
  }

  private void addToCompileQueueWithUpdateImpl(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Checked again because this runs later from callbacks, such as openEditor and updateImpl,
    // when the settings may have changed.
    if (!isReCompileOnChanges() || !isEnabled()) return;

    List<String> fileNames = getFileNames(files);
    // This returns early when no file passes getFileNames, so no project update is scheduled for
    // an empty change.
    if (fileNames.isEmpty()) return;

    TypeScriptServerState serverState = getServerStateIfStarted();
    // Every TypeScriptCompileUpdater equals every other one, so a queue that merges updates by
    // identity keeps one pending project update. The update context is built when the update runs,
    // so it reflects the files as they are at that moment.
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          if (isServiceCreated()) {
            JSLanguageServiceUpdateContext context = ReadAction.compute(() -> {
              return JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter());
            });
            update(context);
          }
        }
      });
    }
    // Queued even when no server state exists, because queueCompileTask checks the state again for
    // each file.
    addToCompileQueue(fileNames);
  }

  @Nullable
  @Override
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl) super.getProcess();
  }

  @NotNull
  private List<String> getFileNames(@NotNull Collection<VirtualFile> files) {
    final GlobalSearchScope scope = getScope();
    return ContainerUtil.mapNotNull(files, file -> {
      return file.isInLocalFileSystem() && file.isValid() && scope.accept(file) &&
             null == file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)
             ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)
             : null;
    });
  }

  @Override
  public CompletableFuture<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull final VirtualFile virtualFile,
                                                                                                                 @NotNull final PsiFile file,
                                                                                                                 @NotNull final Document document,
                                                                                                                 final int positionInFileOffset) {
    // Returns null without a queue. Otherwise the completion command is built first, then
    // updateImpl queues the content update, and only then is the completion request executed on
    // the same queue.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return null;

    JSLanguageServiceUpdateContext context = JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());

    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);

    JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);
    update(context);
    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  @Override
  @Nullable
  public CompletableFuture<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                               @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                                               @NotNull Document document,
                                                                                                               int positionInFileOffset) {
    // Asks for details on the given items by name at the same file position. Details come back
    // through the same processor used for plain completion.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return null;

    List<String> names = ContainerUtil.map(items, el -> el.name);
    CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);

    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Override
  @Nullable
  public TypeScriptServerServiceSettings getServiceSettings() {
    // The base service has no settings page, so this returns null.
    return null;
  }

  @Override
  public boolean isServiceEnabled(@NotNull final VirtualFile context) {
    // The context file is ignored. Being enabled is decided for the whole project.
    return TypeScriptLanguageServiceUtil.isServiceEnabled(myProject);
  }

  @NotNull
  protected JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> createCompletionProcessor() {
    // Returns the shared default processor, so every completion request parses answers the same
    // way unless a subclass overrides this.
    return myCompletionDefaultProcessor;
  }

  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull final TypeScriptCompletionsRequestArgs args,
                                                                   @NotNull final VirtualFile virtualFile,
                                                                   @NotNull final PsiFile file) {
    return new TypeScriptCompletionsCommand(args);
  }

  @Override
  @Nullable
  public CompletableFuture<Boolean> update(@NotNull final JSLanguageServiceUpdateContext context) {
    // updateImpl returns null on every path, so callers get no future to wait on. The update is
    // only queued.
    return updateImpl(context);
  }

  @Override
  @Nullable
  public CompletableFuture<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull final VirtualFile file) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    // Returns null when there is no valid queue, for declaration files, and for files that are not
    // acceptable TypeScript files.
    if (process == null || !checkState(process)) return null;

    String path = file.getPath();
    if (TypeScriptUtil.isDefinitionFile(path)) return null;
    if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
      // Files recorded as changed on disk are reloaded first, so that the compile sees their
      // current content.
      setUpdateForVfsChangedFiles(process);
      TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
      // includeErrors makes the answer carry diagnostics, which createCompileResultProcessor
      // parses into the result container.
      args.includeErrors = true;
      args.force = true;
      args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
      setMacroParamsIfNeeded(args, file);

      TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
      return process.execute(command, createCompileResultProcessor());
    }
    return null;
  }

  /**
   * Each changed file gets a non-blocking reload command with no answer consumer. The set is not
   * cleared here.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if (files.isEmpty()) return;
    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  @Override
  @Nullable
  public CompletableFuture<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull final VirtualFile config) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) return null;
    // Unlike compileFileAndGetErrors, this method applies no file-type check. Any config file is
    // compiled as a whole project through projectFileName.
    setUpdateForVfsChangedFiles(process);

    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config));

    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  @Override
  public void closeLastEditor(@NotNull final VirtualFile file) {
    // When a main file is in use, it stays open in the service even after its last editor closes.
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) return;
    if (!isServiceCreated() || !isServiceEnabled(file)) return;
    if (mySettings.useMainFile()) {
      VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) return;
    }
    String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);

    TypeScriptFileObject arguments = new TypeScriptFileObject();
    // The command keeps the arguments object by reference, so setting the file field after
    // building the command still reaches it.
    TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = LocalFilePath.create(normalizeNameAndPath);
    sendCommand(command);
  }

  @NotNull
  @Override
  public Collection<? extends IntentionAction> getServiceFixes(@NotNull final PsiFile file,
                                                               final PsiElement element,
                                                               @NotNull final JSAnnotationError result) {
    // Only results from this service carry an error code. Any other annotation gets no fixes.
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) return ContainerUtil.emptyList();

    TypeScriptLanguageServiceAnnotationResult typescriptResult = (TypeScriptLanguageServiceAnnotationResult)result;
    int code = typescriptResult.getErrorCode();
    // An error code of -1 means the diagnostic has no code, so no fixes are offered.
    if (code == -1) return ContainerUtil.emptyList();

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    // With no queue, the set of fixable codes is empty, so every compiler error falls through to
    // the suppress-only branch below.
    Set<String> tsCompilerCodesErrorCodes = process == null ? Collections.emptySet() : process.getServerState().myErrorCodeFixes;
    // The suggestion flag keeps suppress-by-comment from being offered for suggestion results.
    boolean isSuggestion = result.getCategory() == "hide";
    boolean isTSCompilerError = isTSCompilerError(typescriptResult);
    // Because && binds tighter than ||, this branch is taken for a compiler error whose code the
    // service reported no fixes for, or for any result in a file with no virtual file. Such
    // results get only a suppress action, and suggestions get nothing.
    if (!tsCompilerCodesErrorCodes.contains(String.valueOf(code)) && isTSCompilerError || file.getVirtualFile() == null) {
      return isSuggestion ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
    }

    // Errors whose source is tslint always reach this point, because the fixable-code check
    // applies only to compiler errors.
    TypeScriptLanguageServiceFixSet set = createFixSet(file, myQuickFixCache, typescriptResult);

    ArrayList<IntentionAction> resultActions = new ArrayList<>(set.getFixes());
    // The suppress comment is added after the service fixes, and only for compiler errors that are
    // not suggestions.
    if (!isSuggestion && isTSCompilerError) {
      TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
      if (suppressByCommentFix != null) {
        resultActions.add(suppressByCommentFix);
      }
    }
    return resultActions;
  }

  @NotNull
  protected TypeScriptLanguageServiceFixSet createFixSet(@NotNull PsiFile file,
                                                         @NotNull JSLanguageServiceFileCommandCache cache,
                                                         @NotNull TypeScriptLanguageServiceAnnotationResult typescriptResult) {
    // The last constructor argument is null in this base version, and subclasses may override this
    // to build a different fix set.
    return new TypeScriptLanguageServiceFixSet(file.getProject(), cache, file.getVirtualFile(), typescriptResult, null);
  }

  private static boolean isTSCompilerError(@NotNull TypeScriptLanguageServiceAnnotationResult error) {
    // Only a source equal to "tslint" counts as a non-compiler error. A null source counts as a
    // compiler error.
    return !StringUtil.equals(error.getSource(),"tslint");
  }

  @Nullable
  public TypeScriptSuppressByCommentFix getSuppressAction(@Nullable PsiElement element) {
    if (element != null) {
      final Class<? extends JSSuppressionHolder> aClass = JSInspectionSuppressor.getHolderClass(element);
      return new TypeScriptSuppressByCommentFix(aClass);
    }
    return null;
  }

  @Override
  public void openEditor(@NotNull final VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) return;
    if (!isServiceCreated() || !isServiceEnabled(file)) return;
    // A null command means the file has no document, so nothing is sent.
    TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
    if (command == null) return;
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return;
    // Once the service has processed the open command, the file is queued for compile together
    // with a project update, if recompile-on-changes is set.
    process.executeNoBlocking(command, null,
                              serviceObject -> addToCompileQueueWithUpdate(Collections.singletonList(file)));
  }

  @Override
  public boolean checkCanUseService() {
    // False when the process is known unable to start. Otherwise recompile-on-changes always
    // allows use. Without it, use stops once the failure count reaches getAliveCheckCount(), for
    // example a count of 3 against a limit of 3.
    return getCanStartProcessState() != ThreeState.NO &&
           (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  @Override
  @Nullable
  public CompletableFuture<List<JSAnnotationError>> highlight(@NotNull final PsiFile psiFile,
                                                              @NotNull final JSFileHighlightingInfo info) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Unsaved config edits take priority. They are saved, highlighting restarts, and this pass
    // returns null instead of asking the service about stale configs.
    Collection<VirtualFile> configs = getChangedConfigs(psiFile);
    //noinspection SSBasedInspection
    if (configs != null && !configs.isEmpty()) {
      saveChangedConfigsAndRestartHighlighting(psiFile, configs);
      return null;
    }

    return updateFilesAndGetErrors(psiFile, info);
  }

  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    // Only TypeScript and JavaScript dialects qualify. The file also needs a virtual file, the
    // service enabled, and this service's annotation provider.
    if (holder != null && (holder.isTypeScript || holder.isJavaScript())) {
      VirtualFile context = file.getVirtualFile();
      if (context == null || !isServiceEnabled(context)) return false;

      if (!checkAnnotationProvider(file)) return false;

      if (holder.isTypeScript) return true;

      // JavaScript files are highlighted only when their config allows JS, and a missing config
      // gives false.
      TypeScriptConfig configForPsiFile = TypeScriptConfigUtil.getConfigForPsiFile(file);
      return configForPsiFile != null && configForPsiFile.allowJs();
    }
    return false;
  }

  protected boolean checkAnnotationProvider(@NotNull final PsiFile file) {
    // Confirms that this file's checker provider is the language service one, so that highlighting
    // is not done by some other checker.
    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    return provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider;
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  @Override
  @Nullable
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The result is recorded as the can-start state. When no interpreter is found,
    // showInterpreterError reports it only if that state has just changed.
    NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    //Check node interpreter
    boolean hasInterpreter = interpreter != null;
    ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));
    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    // The ready consumer is built before the queue exists, so it reads the queue through this ref.
    // Until the ref is set the condition reports not expired, and afterwards it expires once the
    // queue becomes invalid.
    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    Condition<Object> expiredConditionForReadyConsumer = el -> {
      JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) return false;
      return !service.isValid();
    };
    Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);
    JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());
    if (protocol == null) return null;

    // The tool window is made active only when no start has failed yet.
    boolean setActive = myFailCount.get() == 0;
    JSLanguageServiceQueue.ServiceInfoReporter errorReporter =
      myToolWindowManager != null
      ? new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive)
      : myDefaultReporter;
    // The initial commands are gathered now, under the current read action, but sent only after
    // the queue is created.
    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();

    JSLanguageServiceQueue service = null;
    try {
      String tsServicePath =
        TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
      // This gives a cancelled start a chance to stop before the queue is created.
      ProgressManager.checkCanceled();
      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter, createLSCache(), tsServicePath);
      serviceRef.set(service);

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
  protected TypeScriptLanguageServiceCache createLSCache() {
    return new TypeScriptLanguageServiceCache(myProject);
  }

  @NotNull
  private String getServicePath() {
    // Computes the service directory and refreshes it on each call.
    String s = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
    return s;
  }

  @NotNull
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    // Reads message.version from the ready event and shows its normalized form as the tool window
    // name, later on the UI thread. A missing message is logged. A missing version throws inside
    // the try block and is logged too.
    Consumer<JsonObject> consumer = el -> {
      try {
        JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        JsonPrimitive ver = message.getAsJsonPrimitive("version");
        String s = TypeScriptLanguageServiceUtil.getNormalizedVersionString(ver.getAsString());
        // The expiry condition drops this UI update if the queue has become invalid by the time it
        // runs.
        if (myToolWindowManager != null) ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(s), expiredCondition);
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };

    return consumer;
  }

  @Nullable
  protected JSLanguageServiceProtocol createProtocol(@NotNull Consumer<?> readyConsumer, @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The same ready consumer and a fresh event consumer are passed in for each protocol built.
    // The "typescript" string is passed to the protocol as it stands.
    return new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer(), "typescript", tsServicePath);
  }

  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    // Events that arrive before the service is created, or after its queue becomes invalid, are
    // dropped.
    Consumer<JSLanguageServiceAnswer> consumer = el -> {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;
      serverState.processEvent(el);
    };

    return consumer;
  }

  @Nullable
  @Override
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    // In unit test mode there is no tool window, and the null checks elsewhere skip tool window
    // output.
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
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    // The code-fix query is sent before the open commands, both inside one read action on the new
    // queue.
    Consumer<JSLanguageServiceQueue> consumer = service -> {
      ReadAction.run(() -> {
        sendUpdateCodeFixesState(service);
        sendInitialState(service, commands);
      });
    };

    return consumer;
  }


  private static void sendUpdateCodeFixesState(@NotNull JSLanguageServiceQueue service) {
    // Asks the service for the error codes it can fix, and stores them in the server state as
    // strings.
    GetCodeFixesRequest fixes = new GetCodeFixesRequest();
    if (service instanceof TypeScriptLanguageServiceQueueImpl) {
      TypeScriptServerState state = ((TypeScriptLanguageServiceQueueImpl)service).getServerState();
      service.executeNoBlocking(fixes, answer -> {
        JsonObject nested = answer.getElement();
        JsonElement body = nested.get(BODY_FIELD);
        if (body != null && body.isJsonArray()) {
          JsonArray array = body.getAsJsonArray();
          // An entry that is not a primitive is mapped to an empty string, so the set holds only
          // strings.
          Set<String> result = StreamEx.of(array.iterator()).map(element -> element.isJsonPrimitive() ? element.getAsString() : (String)"")
            .toSet();
          state.setErrorCodes(result);
        }
      });
    }
  }


  private static void sendInitialState(@NotNull JSLanguageServiceQueue service,
                                       @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {
    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());
    // Each open command runs without blocking, and its own consumer runs once the service has
    // handled it.
    initialCommands.forEach((command, consumer) -> service.executeNoBlocking(command, null, consumer));
  }


  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    // The main file comes first, when main-file mode is on, followed by the open files that pass
    // the filter.
    List<VirtualFile> toProcess = new ArrayList<>();
    VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) toProcess.add(mainFile);

    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());

    if (toProcess.isEmpty()) return Collections.emptyMap();

    HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = new HashMap<>();

    for (final VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      // A file without a document yields no command and is skipped.
      if (command == null) continue;
      // After the service opens a file, its highlighting restarts so that errors come from the
      // service. Invalid files and a disposed project are skipped.
      Consumer<JSLanguageServiceObject> consumer = serviceObject -> ReadAction.run(() -> {
        if (!vFile.isValid() || myProject.isDisposed()) return;
        PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
        if (file != null) DaemonCodeAnalyzer.getInstance(myProject).restart(file);
      });
      commandsToConsumers.put(command, consumer);
    }
    return commandsToConsumers;
  }

  @Nullable
  private static Collection<VirtualFile> getChangedConfigs(@NotNull PsiFile fileToHighlight) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager manager = FileDocumentManager.getInstance();
    Set<VirtualFile> additionalFilesToWatch = null;
    for (TypeScriptServiceExtension extension : TypeScriptServiceExtension.EP_NAME.getExtensionList()) {
      Set<VirtualFile> additionalConfigs = extension.getConfigFilesToWatch(fileToHighlight);
      // The set is created only when at least one extension exists, so with no extensions only
      // config file types are checked.
      if (additionalFilesToWatch == null) additionalFilesToWatch = new HashSet<>();
      additionalFilesToWatch.addAll(additionalConfigs);
    }
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      final VirtualFile docFile = manager.getFile(document);
      if (docFile != null &&
          (TypeScriptCompilerConfigUtil.isConfig(docFile.getFileType()) ||
           (additionalFilesToWatch != null && additionalFilesToWatch.contains(docFile)))) {
        if (changedConfigs == null) {
          changedConfigs = new SmartList<>();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  private void saveChangedConfigsAndRestartHighlighting(@NotNull final PsiFile file, @NotNull final Collection<VirtualFile> configs) {
    // Saving must happen on the UI thread, so it is deferred. Highlighting restarts after every
    // config is saved, and nothing runs if the project has been disposed.
    ApplicationManager.getApplication().invokeLater(() -> {
      for (VirtualFile config : configs) {
        final Document document = FileDocumentManager.getInstance().getDocument(config);
        if (document != null) {
          FileDocumentManager.getInstance().saveDocument(document);
        }
      }
      DaemonCodeAnalyzer.getInstance(myProject).restart(file);
    }, myProject.getDisposed());
  }

  private boolean isEnabled() {
    // The default project and a disposed project never use the service, whatever the settings say.
    return !myProject.isDefault() &&
           !myProject.isDisposed() &&
           mySettings.useService();
  }

  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    // Gives null when the service was never created or its queue is no longer valid. Callers must
    // treat null as meaning there is nothing to queue.
    if (isServiceCreated()) {
      TypeScriptLanguageServiceQueueImpl process = getProcess();
      if (!checkState(process)) return null;
      return process.getServerState();
    }
    return null;
  }


  @Override
  public void flushCompileQueue() {
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) serverState.flushCompileQueue();
  }

  private void flushProjectErrorsQueue() {
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) serverState.flushProjectErrorsQueue();
  }

  /**
   * Flushes the compile queue first, then the project errors queue.
   */
  public void flushQueues() {
    flushCompileQueue();
    flushProjectErrorsQueue();
  }

  @Nullable
  protected TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull final Project project, @NotNull final VirtualFile file) {
    // The project file name is looked up before the document check, but null is returned whenever
    // there is no document.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager instance = FileDocumentManager.getInstance();
    Document document = instance.getDocument(file);
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) return null;

    return createOpenCommand(file, instance, document, projectFileName);
  }

  @NotNull
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull final VirtualFile file,
                                                          @NotNull final FileDocumentManager instance,
                                                          @NotNull final Document document,
                                                          @Nullable final String projectFileName) {

    // The text is sent only for unsaved documents. When it is null, line and length figures come
    // from the document, so the service reads the content from disk itself.
    CharSequence contentToSend = getPreprocessedDocumentText(file, instance, document);
    int lineCount;
    int lastLineStartOffset;
    long contentLength;
    if (contentToSend == null) {
      lineCount = document.getLineCount();
      // An empty document can report zero lines, so the offset falls back to 0.
      lastLineStartOffset = lineCount == 0 ? 0 : document.getLineStartOffset(lineCount - 1);
      contentLength = document.getTextLength();
    }
    else {
      lineCount = getLineCountForText(contentToSend);
      lastLineStartOffset = getLastLineStartOffsetFromText(contentToSend, lineCount);
      contentLength = contentToSend.length();
    }

    // A timestamp of -1 is passed, and open commands built here carry no file timestamp.
    return createOpenCommand(file, -1, contentLength, lineCount, lastLineStartOffset, contentToSend, projectFileName);
  }

  @NotNull
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull final VirtualFile file,
                                                                 final long timestamp,
                                                                 final long contentLength,
                                                                 final int lineCount,
                                                                 final int lastLineStartOffset,
                                                                 final @Nullable CharSequence content,
                                                                 final @Nullable String projectFileName) {
    return new TypeScriptOpenEditorCommand(file, timestamp, contentLength, lineCount, lastLineStartOffset, content, projectFileName);
  }


  /**
   * For "a\nbc" the line count is 2. The text does not end with a newline, so the result is the
   * last newline index 1 plus 1, which is 2. For "a\n" the result is the length, 2, where the
   * empty last line starts.
   */
  public static int getLastLineStartOffsetFromText(@NotNull final CharSequence contentToSent,
                                                          int lineCount) {
    // getLineCountForText never returns 0, so this branch serves only callers passing 0
    // themselves.
    if (lineCount == 0) {
      return 0;
    }
    return StringUtil.endsWithChar(contentToSent, '\n') ? contentToSent.length() : StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length()) + 1;
  }


  public static int getLineCountForText(@NotNull final CharSequence contentToSent) {
    // One more than the newline count, so "" gives 1 and "a\nb" gives 2.
    return StringUtil.countNewLines(contentToSent) + 1;
  }


  @Nullable
  protected final CharSequence getPreprocessedDocumentText(@NotNull final VirtualFile file,
                                                            @NotNull final FileDocumentManager instance,
                                                            @NotNull final Document document) {
    CharSequence text = getDocumentText(file, instance, document);
    if (text == null) return null;
    // Converts line separators back to the file's original ones, so that offsets match the file on
    // disk.
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }


  @Nullable
  protected CharSequence getDocumentText(@NotNull final VirtualFile file,
                                         @NotNull final FileDocumentManager instance,
                                         @NotNull final Document document) {
    // Saved documents give null, so callers send only line and length metadata.
    return instance.isDocumentUnsaved(document) ? document.getImmutableCharSequence() : null;
  }

  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    // An answer without an object body gives a null result. Emitted files are refreshed in the
    // project before the errors are parsed.
    return (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) return null;

      JsonObject bodyObject = body.getAsJsonObject();
      List<String> emittedFiles = bodyObject.has(GENERATED_FILES_FIELD)
                             ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD))
                             : ContainerUtil.emptyList();
      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      List<String> processedFiles = bodyObject.has(PROCESSED_FILES_FIELD)
                             ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD))
                             : ContainerUtil.emptyList();

      List<JSAnnotationError> results = parseAnnotationResult(getGson(), bodyObject);
      return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
    };
  }

  @SuppressWarnings("OverlyLongMethod")
  @Nullable
  private CompletableFuture<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull final PsiFile psiFile,
                                                                            @NotNull final JSFileHighlightingInfo info) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return null;
    // Changed contents are queued before the error requests, so that the diagnostics reflect the
    // editor state.
    updateImpl(info.updateContext);

    VirtualFile file = psiFile.getVirtualFile();
    String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    // A file whose name cannot be normalized gets no errors at all.
    if (path == null) return null;
    @Nullable TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);

    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) return null;

    List<CompletableFuture<List<JSAnnotationError>>> futures = new ArrayList<>();
    for (JSLanguageServiceCacheableCommand command : commands) {
      CompletableFuture<List<JSAnnotationError>> result =
        process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<>() {
          @Override
          public List<JSAnnotationError> process(@NotNull final JSLanguageServiceCacheableCommand command,
                                                 @NotNull final JSLanguageServiceObject object,
                                                 @NotNull final JSLanguageServiceAnswer answer) {
            return parseGetErrorResult(answer, path);
          }

          @Override
          @NotNull
          public List<JSAnnotationError> processFromCache(@NotNull final JSLanguageServiceCacheableCommand command,
                                                          @NotNull final List<JSAnnotationError> result) {
            return result;
          }
        });
      // A command the queue does not run yields null and is left out. An empty futures list makes
      // allOf complete at once.
      if (result == null) continue;
      futures.add(result);
    }

    // This runs only after every future completes, so getNow never uses its default. If any future
    // fails, the combined future fails and this step is skipped. The LinkedHashSet removes
    // duplicate errors and keeps first-seen order, which is semantic, then syntactic, then
    // suggestion.
    CompletableFuture<List<JSAnnotationError>> result = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
      Collection<JSAnnotationError> annotations = futures.stream()
        .flatMap(future -> future.getNow(ContainerUtil.emptyList()).stream())
        .collect(Collectors.toCollection(LinkedHashSet::new));
      appendGlobalErrors(process, config, annotations, file);
      List<JSAnnotationError> list = new ArrayList<>(annotations);
      list = postprocessErrors(psiFile, list);
      // The current editor's errors are logged here only when project-wide errors are off, because
      // otherwise updateProjectErrors logs them.
      if (!mySettings.isShowAllProjectErrors() && checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, list);
      }
      return list;
    });

    // Project-wide errors are requested in the background and do not affect the returned future.
    if (mySettings.isShowAllProjectErrors()) {
      queueProjectErrorsTask(process, createProjectCommand(file, path), file);
    }

    return result;
  }

  @NotNull
  protected List<JSAnnotationError> postprocessErrors(@NotNull PsiFile file, @NotNull List<JSAnnotationError> list) {
    return list;
  }

  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    JsonObject element = answer.getElement();
    JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) return ContainerUtil.emptyList();
    if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path, getGson().fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }
    return parseAnnotationResult(getGson(), bodyProperty);
  }

  @NotNull
  private Gson getGson() {
    // The Gson instance is fetched for this service on every call.
    Gson gson = JSLanguageServiceUtil.getGson(this);
    return gson;
  }

  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  @Nullable
  private CompletableFuture<Boolean> updateImpl(@NotNull final JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;

    // Once the service has applied the update, any files the update touched are compiled, if
    // recompile-on-changes is still set and the service is still enabled.
    process.executeNoBlocking(command, null, serviceObject -> {
      if (isReCompileOnChanges() && isEnabled()) {
        List<VirtualFile> files = getFilesToCompileFromServiceObject(serviceObject);
        addToCompileQueueWithUpdate(files);
      }
    });
    return null;
  }

  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      LocalFilePath file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
    }
    if (object instanceof TypeScriptCommandSetRequest) {
      ArrayList<VirtualFile> result = new ArrayList<>();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> result.addAll(getFilesToCompileFromServiceObject(obj)));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull final JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = new HashMap<>();
    context.getTimestamps().forEach((el, value) ->{
      Long l = timestamps.put(el, value);
    });

    // Open contents go in first and unsaved contents second, so for a file in both maps the
    // unsaved document wins.
    Map<VirtualFile, Document> contents = new HashMap<>();
    context.getOpenContents().forEach((el, value) ->{
      Document document = contents.put(el, value);
    });
    context.getUnsavedContents().forEach((el, value) ->{
      Document document = contents.put(el, value);
    });
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  @NotNull
  private GlobalSearchScope getScope() {
    // The scope is looked up again by its name from settings each time it is needed.
    GlobalSearchScope scope = ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
    return scope;
  }

  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    // The same project file name is passed to all three requests, so they are resolved against one
    // project.
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);

    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projectFileName);
    // Semantic comes first, so its errors take precedence when duplicates are removed in
    // updateFilesAndGetErrors.
    return ContainerUtil.newArrayList(semantic, syntactic, suggestion);
  }

  protected boolean isMainFileContext() {
    // Needs both the settings to ask for a main file and a non-empty main file path.
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson, @NotNull JsonElement bodyProperty) {
    // Bodies that are not objects, and responses without infos, give an empty list. Duplicate
    // errors across files are removed in order, and the list returned is immutable.
    if (!bodyProperty.isJsonObject()) return ContainerUtil.emptyList();

    TypeScriptDiagnosticsResponse result = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.class);
    Collection<JSAnnotationError> results = new LinkedHashSet<>();
    if (result == null || result.infos == null || result.infos.length == 0) {
      return ContainerUtil.emptyList();
    }
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
      results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics));
    }
    return ContainerUtil.immutableList(new ArrayList<>(results));
  }

  @NotNull
  private static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                 TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics @Nullable [] diagnostics) {
    // A null diagnostics array gives an empty list. Each diagnostic becomes one annotation tied to
    // the given file name.
    if (diagnostics == null) {
      return ContainerUtil.emptyList();
    }
    ArrayList<JSAnnotationError> result = new ArrayList<>();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      result.add(TypeScriptLanguageServiceAnnotationResult.buildAnnotation(fileName, diagnostic));
    }
    return result;
  }


  private void addToCompileQueue(@NotNull final Collection<String> fileNames) {
    // Each argument set becomes its own compile task, which queueCompileTask may still drop.
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    // Without a main file, each non-declaration file gets its own arguments, with the config found
    // for it. For example ["a.ts", "b.d.ts"] yields only a.ts. In main-file mode any non-empty
    // input yields one forced compile of the main file.
    if (!fileNames.isEmpty()) {
      if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
        return fileNames.stream().filter(el -> !TypeScriptUtil.isDefinitionFile(el)).map(el -> {
          // Config lookup needs read access, and a file that is missing on disk or has no config
          // gets no projectFileName.
          VirtualFile configFile = ReadAction.compute(() -> {
            VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
            if (path != null) {
              TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, path);
              if (config != null) return config.getConfigFile();
            }
            return null;
          });
          TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
          args.file = LocalFilePath.create(el);
          if (configFile != null) {
            args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(configFile));
          }
          return args;
        }).collect(Collectors.toList());
      }
      else {
        String path = mySettings.getMainFilePath();
        // An empty main file path in main-file mode produces no compile arguments.
        if (!StringUtil.isEmpty(path)) {
          TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
          args.file = LocalFilePath.create(FileUtil.toSystemDependentName(path));
          args.force = true;
          return Collections.singletonList(args);
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  private void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                      @NotNull JSLanguageServiceCommand args,
                                      @NotNull VirtualFile file) {
    // An invalid queue gets no task queued.
    if (!checkState(process)) return;

    TypeScriptServerState serverState = process.getServerState();
    serverState.addToProjectErrorsQueue(new Update(args) {
      @Override
      public void run() {
        // Running with write-action priority means a write action can cancel the read, which
        // returns false. The task then puts itself back in the queue while the queue is still
        // valid.
        boolean result = ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(() -> updateProjectErrors(args, file));
        if (!result && process.isValid()) serverState.addToProjectErrorsQueue(this);
      }
    });
  }

  private void queueCompileTask(@NotNull TypeScriptCompileFileArgs args) {
    final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file.getPath());
    // The task is dropped for missing files, files outside the scope, files that are not
    // acceptable TypeScript files, and invalid files.
    if (path == null || !getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) {
      return;
    }
    setMacroParamsIfNeeded(args, path);
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          // The file may be deleted between queuing and running, so validity is checked again.
          if (!path.isValid()) return;
          sendCompileCommand(args);
        }
      });
    }
  }

  private void setMacroParamsIfNeeded(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    // Macro roots are filled in only under deprecated settings with an output directory containing
    // "$". They come from the module info of the compiled file.
    if (mySettings.useDeprecatedSettings()) {
      if (mySettings.isHasOutDirectory()) {
        String outDir = mySettings.getOutDirectory();
        if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
          Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
          args.contentRootForMacro = LocalFilePath.create(info.first);
          args.sourceRootForMacro = LocalFilePath.create(info.second);
        }
      }
    }
  }


  private void updateProjectErrors(@NotNull JSLanguageServiceCommand command, @NotNull VirtualFile file) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return;

    TypeScriptServerState serverState = process.getServerState();
    List<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    Consumer<JSLanguageServiceAnswer> tracker = answer -> answers.add(answer);
    // The trackers are registered before the command is sent, so that diagnostic events arriving
    // before the answer are caught.
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);

    Set<JSAnnotationError> results = new LinkedHashSet<>();
    @Nullable TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);
    Consumer<JSLanguageServiceAnswer> processor = answer -> {
      // The non-short-circuit & makes sure both trackers are always removed. The result is true
      // only when both were still registered, so a second answer does nothing.
      boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker) &
                          serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) return;

      // Global errors and the collected events go into one ordered set, which removes duplicates
      // before logging.
      appendGlobalErrors(process, config, results, file);
      results.addAll(convertEventsToAnnotations(answers, JSLanguageServiceUtil.getGson(this)));

      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, new ArrayList<>(results));
      }
    };
    // Unit tests use execute with a processor rather than executeNoBlocking, and the same consumer
    // handles the answer either way.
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
  protected String getConfigForFile(@NotNull final VirtualFile file) {
    // Runs in its own read action, so it can be called without read access.
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable TypeScriptConfig config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {

    // In main-file mode, the only global error is that the file cannot be reached from the main
    // file's imports. The check is skipped in dumb mode, and config errors are never added in this
    // mode.
    if (isMainFileContext()) {
      VirtualFile mainFile = getMainFile();
      if (mainFile == null) return;
      ReadAction.run(() -> {
        if (DumbService.isDumb(myProject)) return;
        TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
        if (!graph.containsFile(file)) {
          results.add(new TypeScriptLanguageServiceAnnotationResult(JavaScriptBundle.message("typescript.service.no.main.reference"),
                                                                    TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
        }
      });
      return;
    }

    if (config == null) {
      // A missing config is reported unless default options, deprecated settings or main-file mode
      // make a config unnecessary, or the file is not a TypeScript file.
      if (!skipConfigNotFoundError(file)) {
        results.add(new TypeScriptLanguageServiceAnnotationResult(JavaScriptBundle.message("typescript.service.no.config"),
                                                                  TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));

      }
    }
    if (config == null) return;

    TypeScriptServerState serverState = process.getServerState();
    String ConfigPath = config.getConfigFile().getPath();
    // Config diagnostics are looked up by config path in the server state. A null result means
    // none have been recorded.
    JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(ConfigPath);

    if (configErrors == null) return;

    JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) return;

    TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    // Config errors are attributed to the config file path in its system-dependent form, not to
    // the file being highlighted.
    results.addAll(parseDiagnosticsForFile(FileUtil.toSystemDependentName(ConfigPath), diagnostics));
  }

  @Nullable
  private VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    // An empty path gives null, and so does a path that is not found on the local file system.
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() ||
           mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }

  private static List<JSAnnotationError> convertEventsToAnnotations(@NotNull List<JSLanguageServiceAnswer> answers, @NotNull Gson gson) {
    // Each event body is parsed as one file's diagnostics, and events without a body are skipped.
    // The merged list is sorted by absolute file path and returned immutable.
    List<JSAnnotationError> result = new ArrayList<>();
    for (JSLanguageServiceAnswer answer : answers) {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null) continue;
      TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo =
        gson.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);

      result.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(responseInfo.file), responseInfo.diagnostics));
    }
    return ContainerUtil.immutableList(
      ContainerUtil.sorted(result,
                           Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @NotNull List<JSAnnotationError> results) {
    getDefaultReporter().logCurrentErrors(file, results);
  }


  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    // A queue that is null or no longer valid counts as a failed state.
    if (process == null) return false;
    return process.isValid();
  }


  private void showInterpreterError(@NotNull ThreeState prevValue) {
    // The error is shown only when the can-start state has just changed, so repeated failed starts
    // do not log again. Nothing is scheduled unless the project is open.
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(() -> {
        if (myToolWindowManager != null) {
          myToolWindowManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(JavaScriptBundle.message("javascript.service.node.error")),
                                               mySettings.isRecompileOnChanges() || mySettings.useServiceForProjectsWithoutConfig());
        }
        // Highlighting is restarted for the whole project after the error is logged.
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, myProject.getDisposed());
      if (myProject.isOpen()) StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
    }
  }

  @NotNull
  @Override
  protected String getProcessName() {
    return "TypeScript";
  }


  private void sendCompileCommand(@NotNull final TypeScriptCompileFileArgs args) {
    JSLanguageServiceQueue process = getProcess();
    // A compile task that runs after the queue became invalid is dropped.
    if (!checkState(process)) return;
    sendCompile(args, process);
  }

  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    // A queue alive by the base check is still rejected if its server state reports the service as
    // invalid.
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) return false;
    TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();
    return serverState.isServiceValid();
  }

  private void sendCompile(@NotNull final TypeScriptCompileFileArgs args, @NotNull JSLanguageServiceQueue process) {
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);


    // After a compile, files listed as generated in the answer body are processed in the project,
    // and answers without an object body are ignored.
    Consumer<JSLanguageServiceAnswer> consumer = answer -> {
      JsonObject element = answer.getElement();
      JsonElement jsonElement = element.get(BODY_FIELD);
      if (jsonElement != null && jsonElement.isJsonObject()) {
        TypeScriptCompilerConfigUtil
                .processEmitFilesAfterCompiling(myProject, jsonElement.getAsJsonObject(), GENERATED_FILES_FIELD);
      }
    };
    process.executeNoBlocking(command, consumer);
  }

  /**
   * Serves only as the identity of the project update queued by addToCompileQueueWithUpdateImpl.
   * Every instance is equal to every other and hashes the same.
   */
  private static class TypeScriptCompileUpdater {
    @Override
    public int hashCode() {
      return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && getClass().equals(obj.getClass());
    }
  }
}
