/*
 * Connects the IDE to an external TypeScript language service process. It decides which files the
 * service accepts, builds the process queue with its protocol and start-up commands, and turns
 * editor actions (open, close, completion, highlighting, compile) into service commands. Most
 * request paths first send an update command carrying file timestamps and open or unsaved document
 * contents, then send the real request through the queue from getProcess and convert the JSON
 * answers into annotation errors or completion entries. State shared per process lives in the
 * TypeScriptServerState held by that queue: compile and project-error update queues, files changed
 * on disk, fixable error codes and config diagnostics.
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
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse.CompletionEntryDetail;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo;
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

public class TypeScriptServerServiceImpl
  extends TypeScriptCompilerService
{
  /**
   * Key of the payload object in every service answer; each answer parser in this class starts by
   * reading it.
   */
  public static final String BODY_FIELD = "body";

  /**
   * Key for the list of emitted output paths in a compile answer; those paths are refreshed in the
   * VFS after compiling.
   */
  public static final String GENERATED_FILES_FIELD = "generatedFiles";

  /**
   * Key for the list of input paths a compile answer reports; it is passed through to the result
   * container unchanged.
   */
  public static final String PROCESSED_FILES_FIELD = "processedFiles";

  /**
   * Key of the diagnostics array inside a stored config-diagnostics answer, read by
   * appendGlobalErrors.
   */
  public static final String DIAGNOSTICS_FIELD = "diagnostics";

  /**
   * Looked up once from the project in the constructor; most paths read it to choose between
   * main-file mode, scope filtering and recompile-on-changes behaviour.
   */
  @NotNull
  protected final TypeScriptCompilerSettings mySettings;
  /**
   * Created with this service as its owner and handed to each fix set built in getServiceFixes, so
   * fix requests for a file can share cached answers.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;

  /**
   * Built once in the constructor and returned by getAcceptableFilesFilter; update contexts and
   * the start-up command list use it to pick which open files the service should see.
   */
  @NotNull
  private final Condition<VirtualFile> myFileFilter;

  /**
   * Default completion parser: it deserializes the whole answer into TypeScriptCompletionResponse
   * and copies its body into a new list. A null response or null body gives an empty list, and any
   * parse exception is logged and also gives an empty list, so a malformed answer ends as no
   * completions instead of an exception from the processor.
   */
  @NotNull
  private final JSLanguageServiceCommandProcessor<List<CompletionEntryDetail>> myCompletionDefaultProcessor = (o, answer) -> {
    JsonObject element = answer.getElement();
    try {
      TypeScriptCompletionResponse response = getGson().fromJson(element, TypeScriptCompletionResponse.class);
      if (response == null || response.body == null) {
        return ContainerUtil.emptyList();
      }
      return ContainerUtil.newArrayList(response.body);
    }
    catch (Exception e) {
      JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      return ContainerUtil.emptyList();
    }
  };

  /**
   * Uses "Console" as the console id and otherwise behaves like the two-argument constructor.
   */
  public TypeScriptServerServiceImpl(@NotNull Project project) {
    this(project, "Console");
  }

  /**
   * The settings argument is ignored; settings are looked up from the project in the two-argument
   * constructor instead.
   */
  @SuppressWarnings("unused")
  @Deprecated
  @NonInjectable
  protected TypeScriptServerServiceImpl(@NotNull Project project,
                                        @NotNull TypeScriptCompilerSettings settings, @NotNull String consoleId)
  {
    this(project, consoleId);
  }
  @NonInjectable
  protected TypeScriptServerServiceImpl(@NotNull Project project,
                                        @NotNull String consoleId)
  {
    super(project, consoleId);
    // Settings, cache and filter are set after super returns; the filter closes over the project
    // parameter and the config service fetched next, not over fields.
    mySettings = TypeScriptCompilerSettings.getSettings(project);
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Checks run from cheapest to most costly: files failing the validity check are rejected,
    // files acceptable as TypeScript are accepted with no read action, and only the remaining
    // files take a read action for a config lookup. While DumbService reports dumb mode those
    // remaining files are rejected.
    myFileFilter = (virtualFile) -> {
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
        return false;
      }
      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
        return true;
      }
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) {
          return false;
        }
        return isAcceptableNonTsFile(project, service, virtualFile);
      });
    };
  }

  /**
   * A non-TypeScript file is accepted only when its type is one of the JavaScript file types and
   * the first of its nearest parent config files parses to a config with allowJs set. For example,
   * a .js file under a config with allowJs true passes; if parsing yields no config the file is
   * rejected.
   */
  protected boolean isAcceptableNonTsFile(@NotNull Project project,
                                          @NotNull TypeScriptConfigService service,
                                          @NotNull VirtualFile virtualFile)
  {
    FileType type = virtualFile.getFileType();
    if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) return false;
    Collection<? extends VirtualFile> configs = TypeScriptConfigUtil.getNearestParentConfigFiles(virtualFile, service.getConfigFiles());
    TypeScriptConfig config = service.parseConfigFile(ContainerUtil.getFirstItem(configs));
    return config != null && config.allowJs();
  }

  /**
   * Does nothing until the service exists and has a process. An empty compiler id reloads every
   * project in the service; otherwise only the project whose config path is the id is reloaded.
   * The queue caches are reset after sending so answers cached before the reload are not served
   * again.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) {
      return;
    }
    JSLanguageServiceQueue process = getProcess();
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
   * With recompile-on-changes, changed files go straight to the compile queue. Otherwise each file
   * is only recorded in the server state, and setUpdateForVfsChangedFiles later sends a reload for
   * each recorded file before an explicit compile; with no started server state the change is
   * dropped.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull Collection<VirtualFile> files) {
    if (!isEnabled()) {
      return;
    }
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(files);
    }
    else {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        files.forEach((el) -> {
          serverState.addFileToVfsQueue(el);
        });
      }
    }
  }

  /**
   * The implementation asserts read access, so every caller goes through this wrapper that
   * supplies the read action.
   */
  private void addToCompileQueueWithUpdate(@NotNull Collection<VirtualFile> files) {
    ReadAction.run(() -> addToCompileQueueWithUpdateImpl(files));
  }

  private void addToCompileQueueWithUpdateImpl(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Settings are checked again here because openEditor and the updateImpl callback reach this
    // path and the setting can change between scheduling and running.
    if (!isReCompileOnChanges() || !isEnabled()) return;

    // Only local, valid, in-scope, non-generated files survive getFileNames; when none survive,
    // neither the update task nor any compile task is queued.
    List<String> fileNames = getFileNames(files);
    if (fileNames.isEmpty()) return;

    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // The update task is queued before the compile tasks so the service has current file
      // contents when they run. Every TypeScriptCompileUpdater equals every other and has the same
      // hash code, so all these update tasks carry one identity whatever files triggered them.
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          // The queued task can run after the service was torn down, so creation is checked again
          // at run time.
          if (!isServiceCreated()) {
            return;
          }
          // The context is built when the task runs, not when it was queued, so it reflects the
          // documents as they are at that moment.
          JSLanguageServiceUpdateContext context = ReadAction.compute(() -> {
            return JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter());
          });
          update(context);
        }
      });
    }
    // Compile tasks are queued even when no server state was started; queueCompileTask itself
    // checks for started state again.
    addToCompileQueue(fileNames);
  }

  /**
   * The cast relies on createLanguageServiceQueue building a TypeScriptLanguageServiceQueueImpl,
   * which is the only queue type it creates.
   */
  @Override
  @Nullable
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  /**
   * Files failing any check map to null and mapNotNull drops them; for example, a file outside the
   * scope named in settings, or one carrying the generated-file marker, is left out. Survivors are
   * returned as normalized paths.
   */
  @NotNull
  private List<String> getFileNames(@NotNull Collection<VirtualFile> files) {
    GlobalSearchScope scope = getScope();
    return ContainerUtil.mapNotNull(files, (el) -> el.isInLocalFileSystem()
                                                   && el.isValid()
                                                   && scope.accept(el)
                                                   && null == el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)
                                                   ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(el) : null);
  }

  /**
   * The update carrying current open and unsaved contents is sent before the completion request on
   * the same queue, so the service answers against the text being typed. Returns null when there
   * is no process; otherwise the future holds the parsed entries.
   */
  @Override
  public CompletableFuture<List<CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                    @NotNull PsiFile file,
                                                                                    @NotNull Document document,
                                                                                    int positionInFileOffset)
  {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;
    JSLanguageServiceUpdateContext context = JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());

    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);

    // Subclasses may replace the command built here and the processor below, for example to target
    // a different file.
    JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);

    update(context);

    JSLanguageServiceCommandProcessor<List<CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  /**
   * Requests details only for the entries passed in: their names plus the same file position as
   * the completion request. The answer is parsed by the same processor used for plain completions;
   * null when there is no process.
   */
  @Override
  @Nullable
  public CompletableFuture<List<CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                   @NotNull List<CompletionEntryDetail> items,
                                                                                   @NotNull Document document,
                                                                                   int positionInFileOffset)
  {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;

    List<String> names = ContainerUtil.map(items, (el) -> el.name);
    CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);

    JSLanguageServiceCommandProcessor<List<CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  /**
   * This implementation offers no separate settings object.
   */
  @Nullable
  @Override
  public TypeScriptServerServiceSettings getServiceSettings() {
    return null;
  }

  /**
   * Enablement is decided per project; the file argument is not consulted here.
   */
  @Override
  public boolean isServiceEnabled(@NotNull VirtualFile context) {
    return TypeScriptLanguageServiceUtil.isServiceEnabled(myProject);
  }

  @NotNull
  protected JSLanguageServiceCommandProcessor<List<CompletionEntryDetail>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args,
                                                                   @NotNull VirtualFile virtualFile,
                                                                   @NotNull PsiFile file)
  {
    return new TypeScriptCompletionsCommand(args);
  }

  /**
   * Returns what updateImpl returns, which is null in both of its branches, since the update is
   * sent without waiting for the answer.
   */
  @Override
  @Nullable
  public CompletableFuture<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context);
  }

  @Override
  @Nullable
  public CompletableFuture<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    // No compile without a live queue; returning null tells the caller nothing was sent.
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) return null;

    String path = file.getPath();
    // Definition files and files not acceptable as TypeScript are not compiled here; for example,
    // a .d.ts path returns null at once.
    if (TypeScriptUtil.isDefinitionFile(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) return null;

    // Reloads for files changed on disk are sent first, on the same queue, so the compile works on
    // their current contents.
    setUpdateForVfsChangedFiles(process);

    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    // Errors are requested along with the compile so the result container can carry annotation
    // errors.
    args.includeErrors = true;

    args.force = true;
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    // Adds module content and source roots only when the deprecated out-directory setting contains
    // a macro sign.
    setMacroParamsIfNeeded(args, file);

    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);

    return process.execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one non-blocking reload per file recorded by processVfsChangesForFiles when
   * recompile-on-changes was off; with no recorded files nothing is sent.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if (files.isEmpty()) {
      return;
    }
    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  @Override
  @Nullable
  public CompletableFuture<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull VirtualFile config) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) {
      return null;
    }

    setUpdateForVfsChangedFiles(process);

    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config));

    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  /**
   * Tells the service the last editor for a file closed. Nothing is sent if the project check
   * fails, the service is not created or not enabled, or, in main-file mode, the file is the
   * configured main file, so the service never receives a close for it.
   */
  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) return;

    if (isServiceCreated() && isServiceEnabled(file)) {
      if (mySettings.useMainFile()) {
        VirtualFile mainFile = getMainFile();
        if (file.equals(mainFile)) {
          return;
        }
      }
      // The path is filled into the arguments object after the command is built around it; the
      // command is sent only once the path is set.
      String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
      TypeScriptFileObject arguments = new TypeScriptFileObject();
      TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
      arguments.file = LocalFilePath.create(normalizeNameAndPath);

      sendCommand(command);
    }
  }

  /**
   * Builds quick fixes for one service error. An error code of -1 gets none. A compiler error
   * whose code is not in the server's fixable set, or any error in a file with no virtual file,
   * gets only a suppress-by-comment fix, or nothing when it is a suggestion. Otherwise fixes come
   * from a fix set, plus a suppress fix for non-suggestion compiler errors. For example, a tslint
   * error in a saved file gets fix-set fixes and no suppress fix.
   */
  @NotNull
  @Override
  public Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file,
                                                               PsiElement element,
                                                               @NotNull JSAnnotationError result)
  {
    if (result instanceof TypeScriptLanguageServiceAnnotationResult) {
      TypeScriptLanguageServiceAnnotationResult typescriptResult = (TypeScriptLanguageServiceAnnotationResult)result;
      int code = typescriptResult.getErrorCode();
      if (code == -1) return ContainerUtil.emptyList();

      TypeScriptLanguageServiceQueueImpl process = getProcess();
      // With no process the set is empty, so every compiler error takes the suppress-only branch.
      Set<String> tsCompilerCodesErrorCodes =
        process == null ? Collections.emptySet() : process.getServerState().myErrorCodeFixes;
      // The category "hide" marks suggestion diagnostics; they never receive a suppress-by-comment
      // fix.
      boolean isSuggestion = result.getCategory() == "hide";
      boolean isTSCompilerError = isTSCompilerError(typescriptResult);
      if (!tsCompilerCodesErrorCodes.contains(String.valueOf(code)) && isTSCompilerError ||
          file.getVirtualFile() == null) {
        return isSuggestion ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
      }

      TypeScriptLanguageServiceFixSet set = createFixSet(file, myQuickFixCache, typescriptResult);
      ArrayList<IntentionAction> resultActions = new ArrayList<>(set.getFixes());

      if (!isSuggestion && isTSCompilerError) {
        TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
        if (suppressByCommentFix != null) {
          resultActions.add(suppressByCommentFix);
        }
      }
      return resultActions;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Subclasses can supply another fix set; this default passes null as the last constructor
   * argument.
   */
  @NotNull
  protected TypeScriptLanguageServiceFixSet createFixSet(@NotNull PsiFile file,
                                                         @NotNull JSLanguageServiceFileCommandCache cache,
                                                         @NotNull TypeScriptLanguageServiceAnnotationResult typescriptResult)
  {
    return new TypeScriptLanguageServiceFixSet(file.getProject(), cache, file.getVirtualFile(), typescriptResult, null);
  }

  /**
   * Any source other than "tslint", including a null source, counts as a TypeScript compiler
   * error.
   */
  private static boolean isTSCompilerError(@NotNull TypeScriptLanguageServiceAnnotationResult error) {
    return !StringUtil.equals(error.getSource(), "tslint");
  }

  /**
   * The suppression holder class is chosen from the element's context; a null element gives null,
   * which createMaybeSingletonList turns into an empty list for the caller.
   */
  @Nullable
  public TypeScriptSuppressByCommentFix getSuppressAction(@Nullable PsiElement element) {
    if (element != null) {
      Class<? extends JSSuppressionHolder> aClass = JSInspectionSuppressor.getHolderClass(element);
      return new TypeScriptSuppressByCommentFix(aClass);
    }
    return null;
  }

  /**
   * Sends an open command for the file when the service is running and enabled. Once the service
   * has handled it, the file is queued for compile-with-update, which itself does nothing unless
   * recompile-on-changes is set and the service is enabled.
   */
  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject) || !isServiceCreated() || !isServiceEnabled(file)) return;
    TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
    if (command == null) return;

    JSLanguageServiceQueue process = getProcess();
    if (process == null) return;

    process.executeNoBlocking(command, null, serviceObject -> {
      addToCompileQueueWithUpdate(Collections.singletonList(file));
    });
  }

  /**
   * The service is usable unless the start state is NO. With recompile-on-changes the failure
   * count is ignored; otherwise it must stay below the alive-check count, so with a count of 3 and
   * 3 failures the service is refused.
   */
  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO
           && (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  /**
   * If any config file, or any file an extension asks to watch, has unsaved edits, those are saved
   * on the event thread, highlighting is restarted, and this pass returns null; the restarted pass
   * runs after the save. Otherwise the update is sent and errors are requested.
   */
  @Override
  @Nullable
  public CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file,
                                                              @NotNull JSFileHighlightingInfo info)
  {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<VirtualFile> configs = getChangedConfigs(file);
    if (configs != null && !configs.isEmpty()) {
      saveChangedConfigsAndRestartHighlighting(file, configs);
      return null;
    }
    return updateFilesAndGetErrors(file, info);
  }

  /**
   * Accepts only TypeScript or JavaScript dialect files that have a virtual file, with the service
   * enabled and the language-service annotator provider chosen for the file. TypeScript files pass
   * at that point; JavaScript files also need a config with allowJs set.
   */
  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || (!holder.isTypeScript && !holder.isJavaScript())) return false;

    VirtualFile context = file.getVirtualFile();
    if (context == null) return false;

    if (!isServiceEnabled(context)) return false;

    if (!checkAnnotationProvider(file)) {
      return false;
    }
    if (holder.isTypeScript) {
      return true;
    }
    TypeScriptConfig configForPsiFile = TypeScriptConfigUtil.getConfigForPsiFile(file);
    return configForPsiFile != null && configForPsiFile.allowJs();
  }

  /**
   * Overridable check that the annotator checker provider chosen for this file is the
   * language-service one.
   */
  protected boolean checkAnnotationProvider(@NotNull PsiFile file) {
    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    return provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider;
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  /**
   * Builds a new process queue. A Node interpreter is required: the can-start state is updated
   * from its presence, and the interpreter error is shown only when that state changed. Then the
   * protocol (with a ready consumer), an info reporter, the queue and its initializer are created
   * in that order.
   */
  @Override
  @Nullable
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    boolean hasInterpreter = interpreter != null;
    ThreeState prevValue = getCanStartProcessState();
    // Setting the state before returning means checkCanUseService reports NO while no interpreter
    // is configured.
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));

    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    // The ready consumer is created before the queue exists, so the Ref lets its expiry check see
    // the queue once it is set; until then the check reports not expired.
    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    Condition<Object> expiredConditionForReadyConsumer =
      (el) -> {
        JSLanguageServiceQueue currentService = serviceRef.get();
        if (currentService == null) {
          return false;
        }
        return !currentService.isValid();
      };
    Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);

    JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());
    if (protocol == null) {
      return null;
    }
    // The tool window is made active only when no failures have been counted, which is the first
    // start.
    boolean setActive = myFailCount.get() == 0;
    JSLanguageServiceQueue.ServiceInfoReporter errorReporter = myToolWindowManager != null
                                                               ? new JSLanguageServiceToolWindowInfoReporter(myProject,
                                                                                                             getProcessName(),
                                                                                                             myToolWindowManager,
                                                                                                             setActive)
                                                               : myDefaultReporter;

    // Start-up commands are collected here, under the read access asserted above, before the queue
    // is built.
    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    JSLanguageServiceQueue service = null;
    try {
      String tsServicePath = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
      // Cancellation is honoured after the directory calculation and before the queue process is
      // created.
      ProgressManager.checkCanceled();
      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter, createLSCache(),
                                                       tsServicePath);
      serviceRef.set(service);
      // The initializer sends the fixable-error-code request and the open commands for the
      // start-up files to the new queue.
      initializer.consume(service);
      JSLanguageServiceQueue.LOGGER.trace("New service queue was created and initialized: " + service.hashCode());
      return service;
    }
    catch (Error | RuntimeException e) {
      if (service != null) {
        Disposer.dispose(service);
      }
      throw e;
    }
  }

  @NotNull
  protected TypeScriptLanguageServiceCache createLSCache() {
    return new TypeScriptLanguageServiceCache(myProject);
  }

  @NotNull
  private String getServicePath() {
    return TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
  }

  /**
   * Handles the service's ready event: reads message.version, normalizes it and sets it as the
   * tool window name on the event thread, skipped once the queue is no longer valid. A missing
   * message is logged as an error; a missing version throws inside the try and is logged too.
   */
  @NotNull
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    return (el) -> {
      try {
        JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        JsonPrimitive version = message.getAsJsonPrimitive("version");
        String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (myToolWindowManager != null) {
          ApplicationManager.getApplication().invokeLater(() -> {
            myToolWindowManager.setName(versionAsString);
          }, expiredCondition);
        }
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };
  }

  /**
   * Overridable; the default protocol speaks over standard output and is given "typescript" as its
   * name together with the service directory.
   */
  @Nullable
  protected JSLanguageServiceProtocol createProtocol(@NotNull Consumer<?> readyConsumer, @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer(),
                                                       "typescript", tsServicePath);
  }

  /**
   * Events go to the server state only while the queue exists and is valid; events arriving before
   * that are dropped.
   */
  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    return (el) -> {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;
      serverState.processEvent(el);
    };
  }

  @Override
  @Nullable
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    // Unit tests run without a tool window, so reporting falls back to the default reporter.
    if (ApplicationManager.getApplication().isUnitTestMode()) return null;
    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }

  /**
   * The command map is built now, under the asserted read access; the returned callback runs later
   * in its own read action and first requests fixable error codes, then sends the open commands.
   */
  @NotNull
  protected Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    return (service) -> {
      ReadAction.run(() -> {
        sendUpdateCodeFixesState(service);
        sendInitialState(service, commands);
      });
    };
  }

  /**
   * Asks the service which error codes it has fixes for. The body array becomes a set of strings,
   * with non-primitive entries turned into an empty string, and is stored in the server state,
   * where getServiceFixes reads it. Queues of other types get no request.
   */
  private static void sendUpdateCodeFixesState(@NotNull JSLanguageServiceQueue service) {
    GetCodeFixesRequest fixes = new GetCodeFixesRequest();
    if (service instanceof TypeScriptLanguageServiceQueueImpl) {
      TypeScriptServerState state = ((TypeScriptLanguageServiceQueueImpl)service).getServerState();
      service.executeNoBlocking(fixes, (JSLanguageServiceAnswer answer) -> {
        JsonObject nested = answer.getElement();
        JsonElement body = nested.get(BODY_FIELD);
        if (body != null && body.isJsonArray()) {
          JsonArray array = body.getAsJsonArray();
          Set<String> result = StreamEx.of(array.iterator()).map((element) -> {
            return element.isJsonPrimitive() ? element.getAsString() : "";
          }).toSet();
          state.setErrorCodes(result);
        }
      });
    }
  }


  /**
   * Each open command carries its own consumer, which restarts highlighting for that file after
   * the service has handled the open.
   */
  private static void sendInitialState(@NotNull JSLanguageServiceQueue service,
                                       @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands)
  {
    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());
    initialCommands.forEach((command, consumer) -> {
      service.executeNoBlocking(command, null, consumer);
    });
  }

  /**
   * Collects the main file first, in main-file mode with a path set, then the open files the
   * filter accepts. No files means an empty map and no start-up commands. The map is a HashMap, so
   * the order commands are sent in does not follow this list.
   */
  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    List<VirtualFile> toProcess = new ArrayList<>();
    VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) return Collections.emptyMap();
    HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = new HashMap<>();
    for (VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      if (command != null) {
        Consumer<JSLanguageServiceObject> consumer = serviceObject -> {
          ReadAction.run(() -> {
            // The consumer can run after the file was deleted or the project disposed, so both are
            // checked before looking up the PSI file.
            if (vFile.isValid() && !myProject.isDisposed()) {
              PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
              if (file != null) {
                DaemonCodeAnalyzer.getInstance(myProject).restart(file);
              }
            }
          });
        };
        commandsToConsumers.put(command, consumer);
      }
    }
    return commandsToConsumers;
  }

  /**
   * Gathers unsaved documents that are config file types or that any TypeScriptServiceExtension
   * names for this file. Returns null rather than an empty collection when nothing qualifies; the
   * watch set stays null when no extensions are registered.
   */
  @Nullable
  private static Collection<VirtualFile> getChangedConfigs(@NotNull PsiFile fileToHighlight) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager manager = FileDocumentManager.getInstance();
    Set<VirtualFile> additionalFilesToWatch = null;
    for (TypeScriptServiceExtension extension : TypeScriptServiceExtension.EP_NAME.getExtensionList()) {
      Set<VirtualFile> additionalConfigs = extension.getConfigFilesToWatch(fileToHighlight);
      if (additionalFilesToWatch == null) {
        additionalFilesToWatch = new HashSet<>();
      }
      additionalFilesToWatch.addAll(additionalConfigs);
    }
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile docFile = manager.getFile(document);
      if (docFile != null && (TypeScriptCompilerConfigUtil.isConfig(docFile.getFileType())
                              || additionalFilesToWatch != null && additionalFilesToWatch.contains(docFile))) {
        if (changedConfigs == null) {
          changedConfigs = new SmartList<>();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  /**
   * invokeLater moves the save onto the event dispatch thread and drops the task once the project
   * is disposed; highlighting restarts only after every config is saved.
   */
  private void saveChangedConfigsAndRestartHighlighting(@NotNull PsiFile file, @NotNull Collection<VirtualFile> configs) {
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

  /**
   * The service counts as enabled only for a real, non-default, non-disposed project with the
   * service setting on.
   */
  private boolean isEnabled() {
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }


  /**
   * Returns null both when the service was never created and when its queue is null or invalid;
   * callers then skip queuing work.
   */
  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    if (isServiceCreated()) {
      TypeScriptLanguageServiceQueueImpl process = getProcess();
      if (!checkState(process)) {
        return null;
      }
      return process.getServerState();
    }
    return null;
  }

  @Override
  public void flushCompileQueue() {
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushCompileQueue();
    }
  }

  private void flushProjectErrorsQueue() {
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushProjectErrorsQueue();
    }
  }

  /**
   * Flushes compile tasks before project-error tasks.
   */
  public void flushQueues() {
    flushCompileQueue();
    flushProjectErrorsQueue();
  }

  /**
   * Returns null when the file has no document, and callers then send nothing for it. The project
   * file name is non-null only for config files with non-standard names.
   */
  @Nullable
  protected TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    FileDocumentManager instance = FileDocumentManager.getInstance();
    Document document = instance.getDocument(file);

    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) return null;
    return createOpenCommand(file, instance, document, projectFileName);
  }

  /**
   * File text is sent only when there is preprocessed text, which by default means the document is
   * unsaved; otherwise the line count, last line start and length come from the document itself.
   * Stats are taken from the converted text when it exists so they describe exactly what is sent.
   * For "a\nb": 2 lines, last line starts at 2, length 3.
   */
  @NotNull
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                          @NotNull FileDocumentManager instance,
                                                          @NotNull Document document,
                                                          @Nullable String projectFileName)
  {
    final int lineCount;
    final int lastLineStartOffset;
    final long contentLength;
    CharSequence contentToSend = getPreprocessedDocumentText(file, instance, document);

    if (contentToSend == null) {
      lineCount = document.getLineCount();
      lastLineStartOffset = lineCount == 0 ? 0 : document.getLineStartOffset(lineCount - 1);
      contentLength = document.getTextLength();
    }
    else {
      lineCount = getLineCountForText(contentToSend);
      lastLineStartOffset = getLastLineStartOffsetFromText(contentToSend, lineCount);
      contentLength = contentToSend.length();
    }

    return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, lastLineStartOffset, contentToSend,
                                           projectFileName);
  }

  /**
   * A trailing newline means the last line is empty and starts at the text length; otherwise it
   * starts after the last newline. For "a\nb\n" the result is 4; for "a\nb" lastIndexOf gives 1,
   * so 2; with no newline it gives -1, so 0. Zero lines only occurs when the caller passes 0.
   */
  public static int getLastLineStartOffsetFromText(@NotNull CharSequence contentToSent, int lineCount) {
    if (lineCount == 0) {
      return 0;
    }
    else {
      return StringUtil.endsWithChar(contentToSent, '\n') ? contentToSent.length() : StringUtil.lastIndexOf(
        contentToSent, '\n', 0, contentToSent.length()) + 1;
    }
  }

  /**
   * Newline count plus one, so empty text gives 1 and "a\n" gives 2.
   */
  public static int getLineCountForText(@NotNull CharSequence contentToSent) {
    return StringUtil.countNewLines(contentToSent) + 1;
  }

  /**
   * Returns null when getDocumentText does; otherwise the text is passed through the
   * line-separator conversion for this file before being sent.
   */
  @Nullable
  protected final CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file,
                                                           @NotNull FileDocumentManager instance,
                                                           @NotNull Document document)
  {
    CharSequence text = getDocumentText(file, instance, document);
    if (text == null) return null;
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  /**
   * Overridable; the default sends document text only when the document is unsaved and returns
   * null for saved ones.
   */
  @Nullable
  protected CharSequence getDocumentText(@NotNull VirtualFile file,
                                         @NotNull FileDocumentManager instance,
                                         @NotNull Document document)
  {
    return instance.isDocumentUnsaved(document) ? document.getImmutableCharSequence() : null;
  }

  /**
   * Parses a compile answer. A missing or non-object body yields a null result. Emitted files are
   * refreshed in the VFS at once; processed files and parsed errors go into the result container,
   * and missing fields become empty lists.
   */
  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    return (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) return null;

      JsonObject bodyObject = body.getAsJsonObject();
      List<String> emittedFiles =
        bodyObject.has(GENERATED_FILES_FIELD)
        ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD))
        : ContainerUtil.emptyList();
      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      List<String> processedFiles =
        bodyObject.has(PROCESSED_FILES_FIELD)
        ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD))
        : ContainerUtil.emptyList();
      final List<JSAnnotationError> results = parseAnnotationResult(getGson(), bodyObject);

      return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
    };
  }

  /**
   * Highlighting path: send the update, then the three diagnostic requests through the cache, and
   * combine their results when all have completed. Errors are deduplicated in first-seen order,
   * global errors are added, subclasses may post-process, and unless all project errors are shown
   * the list is reported for the current editor. With show-all on, a project-errors task is queued
   * as well. Returns null with no process, no normalized path or no commands.
   */
  @Nullable
  private CompletableFuture<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull PsiFile psiFile,
                                                                             @NotNull JSFileHighlightingInfo info)
  {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) {
      return null;
    }
    updateImpl(info.updateContext);
    VirtualFile file = psiFile.getVirtualFile();
    String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) return null;
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);

    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) {
      return null;
    }
    List<CompletableFuture<List<JSAnnotationError>>> futures = new ArrayList<>();
    for (JSLanguageServiceCacheableCommand command : commands) {
      CompletableFuture<List<JSAnnotationError>> result =
        process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
          @Override
          public List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command,
                                                 @NotNull JSLanguageServiceObject object,
                                                 @NotNull JSLanguageServiceAnswer answer)
          {
            return parseGetErrorResult(answer, path);
          }

          @Override
          @NotNull
          public List<JSAnnotationError> processFromCache(@NotNull JSLanguageServiceCacheableCommand command,
                                                          @NotNull List<JSAnnotationError> result)
          {
            return result;
          }
        });
      // The cached execution may hand back null; such a command contributes nothing to the
      // combined list.
      if (result == null) {
        continue;
      }
      futures.add(result);
    }
    CompletableFuture<List<JSAnnotationError>> result = CompletableFuture
      .allOf(futures.toArray(new CompletableFuture[0]))
      .thenApply(el -> {
        // The LinkedHashSet keeps the first copy of any error reported by more than one request,
        // in command order: semantic, syntactic, suggestion.
        Collection<JSAnnotationError> annotations = futures
          .stream()
          .flatMap(future -> future.getNow(ContainerUtil.emptyList()).stream())
          .collect(Collectors.toCollection(LinkedHashSet::new));
        appendGlobalErrors(process, config, annotations, file);
        List<JSAnnotationError> list = new ArrayList<>(annotations);
        list = postprocessErrors(psiFile, list);
        // The queue is checked again because this callback runs after the answers arrive and the
        // queue may have died meanwhile.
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
  protected List<JSAnnotationError> postprocessErrors(@NotNull PsiFile file, @NotNull List<JSAnnotationError> list) {
    return list;
  }

  /**
   * A body array is this file's diagnostics and is attributed to the given path; a body object is
   * the multi-file form handled by parseAnnotationResult; a missing body gives an empty list.
   */
  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    JsonObject element = answer.getElement();
    JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) {
      return ContainerUtil.emptyList();
    }
    if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path, getGson().fromJson(bodyProperty, DiagnosticsResponseDiagnostics[].class));
    }
    else {
      return parseAnnotationResult(getGson(), bodyProperty);
    }
  }

  @NotNull
  private Gson getGson() {
    return JSLanguageServiceUtil.getGson(this);
  }

  /**
   * Overridable command for project-wide errors; the default asks by file path only.
   */
  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  /**
   * Sends the update without waiting. When the service hands back the command's object, and
   * recompile-on-changes is still on with the service enabled, the files named in that object are
   * queued for compile-with-update.
   */
  @Nullable
  private CompletableFuture<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    JSLanguageServiceQueue process = getProcess();
    if (process != null) {
      process.executeNoBlocking(command, null, o -> {
        if (!isReCompileOnChanges() || !isEnabled()) return;
        List<VirtualFile> files = getFilesToCompileFromServiceObject(o);
        addToCompileQueueWithUpdate(files);
      });
      return null;
    }
    return null;
  }

  /**
   * A single file object yields its file when it is found on the local file system; a command set
   * yields the union of its nested requests, recursively; any other object yields nothing.
   */
  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      LocalFilePath file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
    }
    else if (object instanceof TypeScriptCommandSetRequest) {
      ArrayList<VirtualFile> result = new ArrayList<>();

      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach(((obj, command) -> {
        result.addAll(getFilesToCompileFromServiceObject(obj));
      }));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Copies timestamps and contents into fresh maps. Unsaved contents are put after open contents,
   * so for a file present in both, the unsaved document is the one sent.
   */
  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = new HashMap<>();
    context.getTimestamps().forEach((el, value) -> {
      Long l = timestamps.put(el, value);
    });
    Map<VirtualFile, Document> contents = new HashMap<>();
    //noinspection UnusedAssignment
    context.getOpenContents().forEach((el, value) -> {
      Document document = contents.put(el, value);
    });
    //noinspection UnusedAssignment
    context.getUnsavedContents().forEach((el, value) -> {
      Document document = contents.put(el, value);
    });
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  @NotNull
  private GlobalSearchScope getScope() {
    // Scope is looked up by the name stored in settings each time, so a settings change takes
    // effect on the next call.
    return ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
  }

  /**
   * Builds the semantic, syntactic and suggestion requests for one path; the list order fixes the
   * order in which their errors are merged.
   */
  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projectFileName);
    return ContainerUtil.newArrayList(semantic, syntactic, suggestion);
  }

  /**
   * Main-file context needs both main-file mode in settings and a non-empty main file path.
   */
  protected boolean isMainFileContext() {
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  /**
   * Handles the multi-file form: each info carries its own file and diagnostics, and every
   * diagnostic is attributed to that info's file. Entries equal to earlier ones are dropped and
   * the result is immutable. A non-object body, a null result or no infos gives an empty list.
   */
  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson, @NotNull JsonElement bodyProperty) {
    if (!bodyProperty.isJsonObject()) {
      return ContainerUtil.emptyList();
    }
    TypeScriptDiagnosticsResponse result = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.class);
    final Collection<JSAnnotationError> results = new LinkedHashSet<>();
    if (result != null && result.infos != null && result.infos.length != 0) {
      for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
        results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics));
      }
      return ContainerUtil.immutableList(new ArrayList<>(results));
    }
    else {
      return ContainerUtil.emptyList();
    }
  }

  /**
   * Builds one annotation per diagnostic, all attributed to the same file name; a null array gives
   * an empty list.
   */
  @NotNull
  private static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                 @Nullable
                                                                   TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[]
                                                                   diagnostics)
  {
    if (diagnostics == null) {
      return ContainerUtil.emptyList();
    }
    ArrayList<JSAnnotationError> result = new ArrayList<>();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      result.add(TypeScriptLanguageServiceAnnotationResult.buildAnnotation(fileName, diagnostic));
    }
    return result;
  }

  private void addToCompileQueue(@NotNull Collection<String> fileNames) {
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  /**
   * Without main-file mode, each non-definition file gets its own args, with projectFileName set
   * to the config found for it, looked up under a read action per file. In main-file mode a single
   * forced compile of the main file replaces them all, so three changed files give one args. Empty
   * input, or main-file mode with no path, gives nothing.
   */
  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    if (fileNames.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
      return fileNames
        .stream()
        .filter((el) -> !TypeScriptUtil.isDefinitionFile(el))
        .map((el) -> {
          VirtualFile configFile = ReadAction.compute(() -> {
            VirtualFile foundFile = LocalFileSystem.getInstance().findFileByPath(el);
            if (foundFile != null) {
              TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, foundFile);
              if (config != null) {
                return config.getConfigFile();
              }
            }
            return null;
          });
          TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
          args.file = LocalFilePath.create(el);
          if (configFile != null) {
            args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(configFile));
          }
          return args;
        })
        .collect(Collectors.toList());
    }
    else {
      String path = mySettings.getMainFilePath();
      if (!StringUtil.isEmpty(path)) {
        TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
        args.file = LocalFilePath.create(FileUtil.toSystemDependentName(path));
        args.force = true;
        return Collections.singletonList(args);
      }
    }
    return ContainerUtil.emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  /**
   * Queues a project-errors update whose identity is the command. It runs updateProjectErrors in a
   * read action that yields to write actions; when that read action is cancelled and the queue is
   * still valid, the same update is queued again to retry.
   */
  private void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                      @NotNull JSLanguageServiceCommand args,
                                      @NotNull VirtualFile file)
  {
    if (!checkState(process)) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    serverState.addToProjectErrorsQueue(new Update(args) {
      @Override
      public void run() {
        if (!(ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(() -> updateProjectErrors(args, file))) && process.isValid()) {
          serverState.addToProjectErrorsQueue(this);
        }
      }
    });
  }

  /**
   * Drops args whose file is missing, outside the scope, not acceptable as TypeScript or invalid.
   * Validity is checked again when the queued task runs, since the file can be deleted while
   * waiting.
   */
  private void queueCompileTask(@NotNull TypeScriptCompileFileArgs args) {
    VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file.getPath());
    if (path == null || !getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) {
      return;
    }

    setMacroParamsIfNeeded(args, path);

    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // The args object is the update identity, so a task for the same args can take the place of
      // a waiting one rather than adding a second.
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          if (!path.isValid()) return;
          sendCompileCommand(args);
        }
      });
    }
  }

  /**
   * Only deprecated settings with an out directory containing a macro sign need the module's
   * content and source roots; in every other case the args are left untouched.
   */
  private void setMacroParamsIfNeeded(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory()) {
      String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir)) {
        if (outDir.contains("$")) {
          Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
          args.contentRootForMacro = LocalFilePath.create(info.first);
          args.sourceRootForMacro = LocalFilePath.create(info.second);
        }
      }
    }
  }

  /**
   * Trackers for syntaxDiag and semanticDiag events are registered before the command is sent, so
   * events emitted while it runs are collected. When the answer arrives both trackers are removed;
   * the non-short-circuit & makes sure both removals happen, and if either was already gone
   * processing stops. Then global errors and the collected events are reported for the editor.
   * Unit test mode runs the command blocking.
   */
  private void updateProjectErrors(@NotNull JSLanguageServiceCommand command, @NotNull VirtualFile file) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    final List<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    Consumer<JSLanguageServiceAnswer> tracker = answers::add;
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);
    Set<JSAnnotationError> results = new LinkedHashSet<>();

    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);

    Consumer<JSLanguageServiceAnswer> processor = obj -> {
      boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker)
                          & serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) {
        return;
      }
      appendGlobalErrors(process, config, results, file);
      results.addAll(convertEventsToAnnotations(answers, JSLanguageServiceUtil.getGson(this)));

      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, new ArrayList<>(results));
      }
    };

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      process.execute(command, (o, answer) -> {
        processor.consume(answer);
        return null;
      });
    }
    else {
      process.executeNoBlocking(command, processor);
    }
  }

  /**
   * Computes the config id for the file under its own read action, so callers need not hold one.
   */
  @Nullable
  protected String getConfigForFile(@NotNull VirtualFile file) {
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  /**
   * In main-file mode the only possible addition is an error when the file is not in the main
   * file's import graph, skipped in dumb mode. Otherwise a missing-config error is added unless
   * skipConfigNotFoundError says not to, and with a config the service's stored diagnostics for
   * that config path are added, attributed to the config file.
   */
  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable TypeScriptConfig config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file)
  {
    if (isMainFileContext()) {
      VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          if (DumbService.isDumb(myProject)) return;
          TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(new TypeScriptLanguageServiceAnnotationResult(JSBundle.message("typescript.service.no.main.reference"),
                                                                      TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult(JSBundle.message("typescript.service.no.config"),
                                                                TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }
    if (config == null) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    String ConfigPath = config.getConfigFile().getPath();
    JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(ConfigPath);
    if (configErrors == null) {
      return;
    }
    // A stored config answer is expected to have an object body; only its diagnostics field is
    // read.
    JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) {
      return;
    }
    DiagnosticsResponseDiagnostics[] diagnostics = getGson().fromJson(diags, DiagnosticsResponseDiagnostics[].class);
    results.addAll(parseDiagnosticsForFile(FileUtil.toSystemDependentName(ConfigPath), diagnostics));
  }

  @Nullable
  private VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  /**
   * The missing-config error is skipped when default service options are set, deprecated settings
   * or main-file mode are on, or the file is not acceptable as TypeScript, such as a plain
   * JavaScript file.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(
      mySettings.getDefaultServiceOptions()) || mySettings.useDeprecatedSettings() || mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }

  /**
   * Each event body holds one file's diagnostics; events with no body are skipped. The combined
   * list is sorted by absolute file path and returned immutable.
   */
  private static List<JSAnnotationError> convertEventsToAnnotations(@NotNull List<JSLanguageServiceAnswer> answers,
                                                                    @NotNull Gson gson) {
    List<JSAnnotationError> result = new ArrayList<>();
    for (JSLanguageServiceAnswer answer : answers) {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null) continue;
      DiagnosticsResponseInfo responseInfo = gson.fromJson(body, DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(responseInfo.file), responseInfo.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @NotNull List<JSAnnotationError> results) {
    getDefaultReporter().logCurrentErrors(file, results);
  }

  /**
   * Both a null queue and an invalid one count as not usable.
   */
  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) {
      return false;
    }
    return process.isValid();
  }

  /**
   * The interpreter error is shown only when the can-start state changed, so repeated failures do
   * not repeat it. After project start-up, on the event thread, it is logged to the tool window if
   * one exists and all highlighting is restarted; nothing is scheduled when the project is not
   * open.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (myToolWindowManager != null) {
            myToolWindowManager.logCurrentErrors(
              JSLanguageServiceAnnotationResult.buildError(JSBundle.message("javascript.service.node.error")),
              mySettings.isRecompileOnChanges() || mySettings.useServiceForProjectsWithoutConfig());
          }
          DaemonCodeAnalyzer.getInstance(myProject).restart();
        }, myProject.getDisposed());
      };
      if (myProject.isOpen()) {
        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
      }
    }
  }

  @Override
  @NotNull
  protected String getProcessName() {
    return "TypeScript";
  }


  /**
   * Compile tasks can run after the queue died, so it is checked before sending.
   */
  private void sendCompileCommand(@NotNull TypeScriptCompileFileArgs args) {
    JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) {
      return;
    }
    sendCompile(args, process);
  }

  /**
   * A queue is alive only if the base checks pass and its server state also reports the service
   * valid.
   */
  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
      return false;
    }
    TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();
    return serverState.isServiceValid();
  }

  /**
   * Sends the compile without waiting; when the answer has an object body, its emitted files are
   * processed by the compiler config utility.
   */
  private void sendCompile(@NotNull TypeScriptCompileFileArgs args, @NotNull JSLanguageServiceQueue process) {
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    Consumer<JSLanguageServiceAnswer> consumer = (answer) -> {
      JsonObject element = answer.getElement();
      JsonElement jsonElement = element.get(BODY_FIELD);
      if (jsonElement != null && jsonElement.isJsonObject()) {
        TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, jsonElement
          .getAsJsonObject(), GENERATED_FILES_FIELD);
      }
    };
    process.executeNoBlocking(command, consumer);
  }

  /**
   * Identity object for the update task queued in addToCompileQueueWithUpdateImpl: all instances
   * share one hash code and are equal to each other, so every such task has the same identity.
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
