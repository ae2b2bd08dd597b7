/*
 * Runs the client side of a node-based TypeScript language service: it creates the service queue,
 * sends open, close, update, compile, diagnostics and completion commands, and turns the JSON
 * answers into annotation errors, quick-fix sets and tool-window reports. Highlighting goes
 * through highlight, then updateFilesAndGetErrors, which first pushes changed file contents
 * through updateImpl and then merges cached semantic and syntactic diagnostics with config-level
 * errors. State shared across calls lives in the TypeScriptServerState of the live queue (compile
 * queue, changed-file set, project-errors queue, event trackers) and in myErrorCodeFixes, which
 * the server's ready message fills. File contents are pushed before diagnostics or completions are
 * requested, and files changed on disk are reloaded before an explicit compile.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceQueueImpl;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceToolWindowInfoReporter;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider;
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptLanguageServiceFixSet;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCacheImpl;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.CompletionDetailsRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest;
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
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Consumer;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ConcurrentList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.Update;
import com.intellij.xml.util.XmlStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
   * JSON member names read from service answers; BODY_FIELD holds the payload of every response
   * parsed below.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  /**
   * Marks an error code that has no usable fix. It is stored for unparsable entries of
   * supportedErrorCodes, and getFixes returns no fixes for it.
   */
  public static final int NO_FIX_CODE = -1;
  public static final String DIAGNOSTICS_FIELD = "diagnostics";
  /**
   * Error codes the server says it can fix. The array starts empty, so getFixes offers nothing
   * until the ready message arrives. createReadyConsumer replaces the whole array in one write
   * instead of changing it in place, so readers see either the old or the new set.
   */
  protected volatile int[] myErrorCodeFixes = new int[0];
  @NotNull
  protected final TypeScriptCompilerSettings mySettings;
  @NotNull
  private final Condition<VirtualFile> myFileFilter;
  @NotNull
  private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> myCompletionDefaultProcessor =
    (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      try {
        TypeScriptCompletionResponse response = JSLanguageServiceQueueImpl.GSON.fromJson(element, TypeScriptCompletionResponse.class);
        if (response == null || response.body == null) {
          return ContainerUtil.emptyList();
        }
        return ContainerUtil.newArrayList(response.body);
      } catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
      return ContainerUtil.emptyList();
    };

  /**
   * Public entry point that uses the "Console" console id; subclasses can pass their own id
   * through the protected constructor.
   */
  public TypeScriptServerServiceImpl(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    this(project, settings, "Console");
  }

  protected TypeScriptServerServiceImpl(@NotNull Project project,
                                        @NotNull TypeScriptCompilerSettings settings,
                                        @NotNull String consoleId) {
    super(project, consoleId);
    mySettings = settings;
    // Without a config service the filter is just ACCEPTABLE_TS_FILE. With one, TypeScript files
    // pass directly, other non-JavaScript types are rejected, and JavaScript files pass only when
    // allowJs is on in their nearest parent tsconfig.
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    myFileFilter = service == null ? TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE : virtualFile -> {
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
        return false;
      }
      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
        return true;
      }
      final FileType type = virtualFile.getFileType();
      if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) {
        return false;
      }
      // Config lookup needs index access, so it runs in a read action and rejects every JavaScript
      // file while indexes are being rebuilt (dumb mode).
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) {
          return false;
        }
        @SuppressWarnings("ConstantConditions")
        final Collection<TypeScriptConfig> configFiles = service.getConfigFiles();
        // Cheap check first: if no known config enables allowJs, no JavaScript file can pass, so
        // the per-file nearest-parent lookup is skipped.
        if (configFiles.isEmpty() || configFiles.stream().noneMatch(el -> el.allowJs())) {
          return false;
        }
        final TypeScriptConfig config = TypeScriptConfigUtil.getNearestParentConfig(virtualFile, configFiles);
        return config != null && config.allowJs();
      });
    };
  }

  /**
   * Does nothing when the service was never created or has no queue, so a clean request never
   * starts the process.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) {
      return;
    }
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return;
    }
    final String path = command.getCompilerId();
    // An empty compiler id reloads every server project; otherwise only the project of that config
    // path is reloaded.
    if (StringUtil.isEmpty(path)) {
      sendCommand(new TypeScriptReloadProjectsCommand());
    }
    else {
      final TypeScriptFileWithConfigArgs args = new TypeScriptFileWithConfigArgs();
      args.projectFileName = path;
      sendCommand(new TypeScriptReloadProjectsCommand(args));
    }
    // Caches are dropped after the reload command is queued, so later requests do not reuse
    // results from before the reload.
    process.resetCaches();
  }

  /**
   * With recompile-on-changes on, changed files go straight to the compile queue. Otherwise they
   * are only recorded in the server state's changed-file set, which setUpdateForVfsChangedFiles
   * turns into reload commands before the next explicit compile.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull List<VirtualFile> files) {
    if (!isEnabled()) {
      return;
    }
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

  /**
   * Queues two kinds of work: one merged "update all" task, which rebuilds the update context when
   * it runs so it sends the contents current at that moment, and one compile task per accepted
   * file name.
   */
  private void addToCompileQueueWithUpdate(@NotNull List<VirtualFile> files) {
    if (!isReCompileOnChanges() || !isEnabled()) {
      return;
    }
    // Files that are outside the scope, not local, invalid or carry the generated-file marker are
    // removed here. If none are left, nothing is queued, not even the update task.
    final List<String> fileNames = getFileNames(files);
    if (fileNames.isEmpty()) {
      return;
    }
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // Identity of this Update is the TypeScriptCompileUpdater instance, so repeated calls
      // collapse into a single pending update-all task; the second argument is the Update
      // priority.
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          // Re-checked at run time because the service can be shut down between queuing and
          // execution.
          if (!isServiceCreated()) {
            return;
          }
          final JSLanguageServiceUpdateContext context = ReadAction.compute(() -> {
            return JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter());
          });
          update(context);
        }
      });
    }
    addToCompileQueue(fileNames);
  }

  /**
   * Narrows the base result; this class always creates a TypeScriptLanguageServiceQueueImpl in
   * createLanguageServiceQueue, so the cast holds for queues it made.
   */
  @Nullable
  @Override
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  @NotNull
  private List<String> getFileNames(@NotNull List<VirtualFile> files) {
    final GlobalSearchScope scope = getScope();
    return ContainerUtil.mapNotNull(files, file -> {
      if (file.isInLocalFileSystem() && file.isValid() && scope.accept(file) &&
          null == file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)) {
        return TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
      }
      return null;
    });
  }

  /**
   * Returns null when there is no queue. The update command is issued before the completion
   * command is executed, so the file contents the server uses for the completion reflect the
   * current document.
   */
  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull final VirtualFile virtualFile,
                                                                                                      @NotNull final PsiFile file,
                                                                                                      @NotNull Document document,
                                                                                                      int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    final JSLanguageServiceUpdateContext context = JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());
    final TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    // Turns the document offset into the file and position fields of the request arguments.
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);
    final JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);
    update(context);
    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor =
      createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  @Nullable
  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                     @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                                     @NotNull Document document,
                                                                                                     int positionInFileOffset) {
    // Requests details only for the names of the given entries, at the same file position as the
    // original completion; null when no queue exists.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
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

  /**
   * Subclass hook; the default returns the shared stateless processor field, so one instance
   * serves all requests.
   */
  @NotNull
  protected JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  /**
   * Subclass hook; the default ignores the file arguments and wraps only the position args.
   */
  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args,
                                                                   @NotNull VirtualFile virtualFile,
                                                                   @NotNull PsiFile file) {
    return new TypeScriptCompletionsCommand(args);
  }

  @Nullable
  @Override
  public Future<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context);
  }

  @Nullable
  @Override
  public Future<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) {
      return null;
    }
    final String path = file.getCanonicalPath();
    if (path == null || TypeScriptUtil.isDefinitionFile(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
      return null;
    }
    // Files recorded as changed on disk are reloaded on the server first, so the compile does not
    // use stale text.
    setUpdateForVfsChangedFiles(process);
    final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    // includeErrors asks for diagnostics in the compile answer, and force requests the compile
    // even when nothing is detected as changed; createCompileResultProcessor then reads both
    // emitted files and errors.
    args.includeErrors = true;
    args.force = true;
    args.file = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    setMacroParamsIfNeed(args, file);
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, createCompileResultProcessor());
  }

  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    final TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if (files.isEmpty()) {
      return;
    }
    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  @Nullable
  @Override
  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull TypeScriptConfig config) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) {
      return null;
    }
    setUpdateForVfsChangedFiles(process);
    final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.projectFileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile());
    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) {
      return;
    }
    // In main-file mode the main file stays open on the server even with no editor, because
    // compilation and import checks start from it.
    if (mySettings.useMainFile()) {
      VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }
    final String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    final TypeScriptFileObject arguments = new TypeScriptFileObject();
    // The command holds the arguments object, so setting file after construction still reaches the
    // sent command.
    final TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = normalizeNameAndPath;
    sendCommand(command);
  }

  @NotNull
  @Override
  public Collection<? extends IntentionAction> getFixes(@NotNull PsiFile file, @NotNull JSAnnotationError result) {
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) {
      return ContainerUtil.emptyList();
    }
    final int code = ((TypeScriptLanguageServiceAnnotationResult)result).getErrorCode();
    if (code == NO_FIX_CODE) {
      return ContainerUtil.emptyList();
    }
    // The volatile field is read once into a local so the length check and the search use the same
    // array even if the ready consumer replaces it concurrently.
    int[] codes = myErrorCodeFixes;
    if (codes.length > 0 && Arrays.stream(codes).anyMatch(el -> el == code) && file.getVirtualFile() != null) {
      final TypeScriptLanguageServiceFixSet set = new TypeScriptLanguageServiceFixSet(file.getProject(),
                                                                                      this,
                                                                                      file.getVirtualFile(),
                                                                                      (TypeScriptLanguageServiceAnnotationResult)result);
      return set.getFixes();
    }
    return ContainerUtil.emptyList();
  }

  @Override
  public void openEditor(@NotNull final VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) {
      return;
    }
    final TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      addToCompileQueueWithUpdate(Collections.singletonList(file));
    });
  }

  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO && (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  @Nullable
  @Override
  public Future<List<JSAnnotationError>> highlight(@NotNull PsiFile file, @NotNull JSFileHighlightingInfo info) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final Collection<VirtualFile> configs = getChangedConfigs();
    if (configs != null && !configs.isEmpty()) {
      saveChangedConfigsAndRestartHighlighting(file, configs);
      return null;
    }
    return updateFilesAndGetErrors(info);
  }

  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !(holder.isTypeScript || holder.isJavaScript())) {
      return false;
    }
    final TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    if (!(provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider)) {
      return false;
    }
    if (holder.isTypeScript) {
      return true;
    }
    else {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
      return config != null && config.allowJs();
    }
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  @Nullable
  @Override
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    String interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreterPath(myProject);
    final boolean hasInterpreter = !StringUtil.isEmptyOrSpaces(interpreter);
    final ThreeState prevValue = getCanStartProcessState();
    // The new state is stored before showInterpreterError runs, because that method compares it
    // with prevValue and reports only when the state changes, so a repeated failure is not
    // reported again.
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));
    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }
    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    // The ready consumer is created before the queue exists, so it reaches the queue through
    // serviceRef. Before the ref is set the condition reports not expired; afterwards, UI work
    // queued for the ready message is dropped once the queue becomes invalid.
    final Condition<Object> expiredConditionForReadyConsumer = el -> {
      final JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) {
        return false;
      }
      return !service.isValid();
    };
    final Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);
    final JSLanguageServiceProtocol protocol = createProtocol(readyConsumer);
    // A subclass may return no protocol; then no queue is created.
    if (protocol == null) {
      return null;
    }
    // The tool window reporter is told to activate only while no failures have been counted.
    final boolean setActive = myFailCount.get() == 0;
    final JSLanguageServiceQueue.ServiceInfoReporter errorReporter =
      myToolWindowManager != null ? new JSLanguageServiceToolWindowInfoReporter(myProject,
                                                                                getProcessName(),
                                                                                myToolWindowManager,
                                                                                setActive) : myDefaultReporter;
    TypeScriptLanguageServiceQueueImpl service = new TypeScriptLanguageServiceQueueImpl(myProject,
                                                                                        protocol,
                                                                                        myProcessConnector,
                                                                                        errorReporter,
                                                                                        new TypeScriptLanguageServiceCacheImpl(myProject));
    // The ref is filled before the initializer runs, so the expiry condition sees this queue from
    // the first message onwards.
    serviceRef.set(service);
    // The initializer sends the open-editor state of the IDE to the new queue inside a read
    // action.
    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    initializer.consume(service);
    return service;
  }

  @NotNull
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    return given -> {
      JsonObject root = given;
      try {
        final JsonObject message = root.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        final JsonPrimitive version = message.getAsJsonPrimitive("version");
        // The version string is normalized before display; the tool-window rename runs later on
        // the UI thread under the expiry condition.
        final String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (myToolWindowManager != null) {
          ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }
        final JsonElement codes = message.get("supportedErrorCodes");
        // When supportedErrorCodes is missing or not an array, the previous fix codes are kept.
        if (codes == null || !codes.isJsonArray()) {
          return;
        }
        final JsonArray array = codes.getAsJsonArray();
        final int[] result = new int[array.size()];
        int i = 0;
        // Each array entry becomes one int: numbers are used directly, numeric strings are parsed,
        // and non-primitive or unparsable entries become NO_FIX_CODE. For example [2304, "2322",
        // {}, "x"] gives [2304, 2322, -1, -1].
        for (JsonElement element : array) {
          if (!element.isJsonPrimitive()) {
            result[i++] = NO_FIX_CODE;
            continue;
          }
          final JsonPrimitive primitive = element.getAsJsonPrimitive();
          try {
            if (primitive.isNumber()) {
              result[i++] = primitive.getAsInt();
            }
            else if (primitive.isString()) {
              result[i++] = Integer.valueOf(primitive.getAsString());
            }
          }
          catch (Exception e) {
            result[i++] = NO_FIX_CODE;
          }
        }
        // The filled array is published in one write to the volatile field, so getFixes never sees
        // a half-filled array.
        myErrorCodeFixes = result;
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };
  }

  @Nullable
  protected JSLanguageServiceProtocol createProtocol(final Consumer<?> readyConsumer) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer());
  }

  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    return answer -> {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) {
        return;
      }
      serverState.processEvent(answer);
    };
  }

  @Nullable
  @Override
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    // No tool window in unit tests; the queue then uses the default reporter.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }
    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }

  @NotNull
  protected Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    return service -> ReadAction.run(() -> sendInitialState(service));
  }

  /**
   * Tells a new server about the main file (in main-file context) and every open accepted file.
   * When the server acknowledges each open, highlighting is restarted for that file so diagnostics
   * are recomputed against the new process.
   */
  protected void sendInitialState(@NotNull JSLanguageServiceQueue service) {
    final ArrayList<VirtualFile> toProcess = ContainerUtil.newArrayList();
    final VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) {
      return;
    }
    for (VirtualFile vFile : toProcess) {
      final TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      service.executeNoBlocking(command, null, serviceObject -> {
        ReadAction.run(() -> {
          // The acknowledgment may come after the queue was replaced, the file deleted or the
          // project closed; in each case the restart is skipped.
          if (!service.isValid()) {
            return;
          }
          if (!vFile.isValid() || myProject.isDisposed()) {
            return;
          }
          final PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
          if (file != null) {
            DaemonCodeAnalyzer.getInstance(myProject).restart(file);
          }
        });
      });
    }
  }

  @Nullable
  private static Collection<VirtualFile> getChangedConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<VirtualFile> changedConfigs = null;
    final FileDocumentManager manager = FileDocumentManager.getInstance();
    for (Document document : manager.getUnsavedDocuments()) {
      final VirtualFile docFile = manager.getFile(document);
      if (docFile == null) {
        continue;
      }
      if (TypeScriptCompilerConfigUtil.isConfig(docFile, docFile.getFileType())) {
        if (changedConfigs == null) {
          changedConfigs = ContainerUtil.newSmartList();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  /**
   * Saving documents must happen on the UI thread, so it is deferred with invokeLater and
   * cancelled if the project is disposed. Highlighting of the file restarts after the saves so the
   * next pass sees the saved configs.
   */
  private void saveChangedConfigsAndRestartHighlighting(@NotNull PsiFile file, @NotNull Collection<VirtualFile> configs) {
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
    // Default and disposed projects never use the service, whatever the settings say.
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }

  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    if (isServiceCreated()) {
      final TypeScriptLanguageServiceQueueImpl process = getProcess();
      if (!checkState(process)) {
        return null;
      }
      return process.getServerState();
    }
    return null;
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
   * Compile tasks are flushed before project-error tasks.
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
        // Line separators are normalized first so counts match the document model. For the text
        // "a\nb": lineCount is 1+1=2, contentLength is 3, and the last '\n' is at 1, so the last
        // line starts at offset 2.
        String content = StringUtil.convertLineSeparators(VfsUtilCore.loadText(file));
        int lineCount = StringUtil.countNewLines(content) + 1;
        long contentLength = content.length();
        int index = content.lastIndexOf('\n');
        return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, index + 1, null, projectFileName);
      }
      catch (IOException e) {
        // A read failure is rethrown unchecked, so callers get no open command for the file.
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    int lineCount = document.getLineCount();
    long contentLength = document.getTextLength();
    String content = instance.isDocumentUnsaved(document) ? document.getText() : null;
    // An empty document can report zero lines; the guard avoids asking for the start of line -1
    // and uses offset 0.
    int lastLineStartOffset = lineCount == 0 ? 0 : document.getLineStartOffset(lineCount - 1);
    return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, lastLineStartOffset, content, projectFileName);
  }

  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    return (serviceObject, answer) -> {
      final JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) {
        return null;
      }
      final JsonObject bodyObject = body.getAsJsonObject();
      List<String> emittedFiles = bodyObject.has(GENERATED_FILES_FIELD)
                                  ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD))
                                  : ContainerUtil.emptyList();
      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      List<String> processedFiles = bodyObject.has(PROCESSED_FILES_FIELD)
                                    ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD))
                                    : ContainerUtil.emptyList();
      List<JSAnnotationError> results = parseAnnotationResult(bodyObject);
      return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
    };
  }

  @Nullable
  private Future<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull JSFileHighlightingInfo info) {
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
    final String config = getConfigForFile(file);
    // Default commands are semantic then syntactic diagnostics; subclasses can return a different
    // set.
    final Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) {
      return null;
    }
    List<CompletableFuture<List<JSAnnotationError>>> futures = ContainerUtil.newArrayList();
    for (JSLanguageServiceCacheableCommand command : commands) {
      CompletableFuture<List<JSAnnotationError>> result =
        process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
          @Override
          public List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command, @NotNull JSLanguageServiceObject object, @NotNull JSLanguageServiceAnswer answer) {
            return parseGetErrorResult(answer, path);
          }

          @NotNull
          @Override
          public List<JSAnnotationError> processFromCache(@NotNull JSLanguageServiceCacheableCommand command, @NotNull List<JSAnnotationError> result) {
            return result;
          }
        });
      // A command that the queue did not accept is left out instead of failing the whole result.
      if (result == null) {
        continue;
      }
      futures.add(result);
    }
    final Future<List<JSAnnotationError>> result =
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
        final Collection<JSAnnotationError> annotations = ContainerUtil.newLinkedHashSet(futures.stream()
                                                                                           .flatMap(future -> future.getNow(
                                                                                             ContainerUtil.emptyList()).stream())
                                                                                           .collect(Collectors.toList()));
        appendGlobalErrors(process, config, annotations, file);
        final ArrayList<JSAnnotationError> list = ContainerUtil.newArrayList(annotations);
        // Without show-all-project-errors, this file's errors are pushed to the tool window here;
        // with it, the project-errors task queued below reports instead.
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
      return parseDiagnosticsForFile(path,
                                     JSLanguageServiceQueueImpl.GSON.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }
    return parseAnnotationResult(bodyProperty);
  }

  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  @Nullable
  private Future<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context) {
    final TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, object -> {
      if (isReCompileOnChanges() && isEnabled()) {
        final List<VirtualFile> files = getFilesToCompileFromServiceObject(object);
        addToCompileQueueWithUpdate(files);
      }
    });
    return null;
  }

  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      final String file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file));
    }
    else if (object instanceof TypeScriptCommandSetRequest) {
      ArrayList<VirtualFile> result = ContainerUtil.newArrayList();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> result
        .addAll(getFilesToCompileFromServiceObject(obj)));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    final Map<VirtualFile, Long> timestamps = ContainerUtil.newHashMap();
    context.getTimestamps().forEach((el, value) -> {
      final Long l = timestamps.put(el, value);
    });
    final Map<VirtualFile, Document> contents = ContainerUtil.newHashMap();
    context.getOpenContents().forEach((el, value) -> {
      final Document document = contents.put(el, value);
    });
    // Unsaved contents are put after open contents, so for a file in both maps the unsaved
    // document wins.
    context.getUnsavedContents().forEach((el, value) -> {
      final Document document = contents.put(el, value);
    });
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  @NotNull
  private GlobalSearchScope getScope() {
    final GlobalSearchScope scope = ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
    return scope;
  }

  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    final SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    final SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    return ContainerUtil.newArrayList(semantic, syntactic);
  }

  protected boolean isMainFileContext() {
    // Main-file context needs the main-file setting and a non-empty main file path; either alone
    // is not enough.
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull JsonElement bodyProperty) {
    if (!bodyProperty.isJsonObject()) {
      return ContainerUtil.emptyList();
    }
    TypeScriptDiagnosticsResponse result = JSLanguageServiceQueueImpl.GSON.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.class);
    Collection<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();
    if (result == null || result.infos == null || result.infos.length == 0) {
      return ContainerUtil.emptyList();
    }
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
      results.addAll(parseDiagnosticsForFile(body.file, body.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.newArrayList(results));
  }

  @NotNull
  private static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                 @Nullable TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics) {
    if (diagnostics == null) {
      return ContainerUtil.emptyList();
    }
    ArrayList<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      String category = diagnostic.category;
      if (StringUtil.isEmpty(category)) {
        category = "error";
      }
      final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo start = diagnostic.start;
      final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo end = diagnostic.end;
      final String fullErrorText = StringUtil.notNullize(diagnostic.text, "error").trim();
      // Only multi-line messages get an HTML tooltip; a newline at index 0 cannot occur after
      // trim, so "> 0" means the text has a second line.
      final int newLine = fullErrorText.indexOf("\n");
      final String tooltip = newLine > 0 ? getTooltipText(fullErrorText) : null;
      result.add(new TypeScriptLanguageServiceAnnotationResult(fullErrorText, fileName, category, diagnostic.source, tooltip, diagnostic.code,
                                                               start == null ? 0 : start.line,
                                                               start == null ? 0 : start.offset, end == null ? 0 : end.line,
                                                               end == null ? 0 : end.offset));
    }
    return result;
  }

  @NotNull
  private static String getTooltipText(@NotNull String fullErrorText) {
    // Escaping runs before the line breaks are inserted, so the <br> tags are not escaped. For
    // example "a < b\nc" becomes "a&nbsp;&lt;&nbsp;b<br>c".
    return UIUtil.convertSpace2Nbsp(StringUtil.replace(XmlStringUtil.escapeString(fullErrorText, false), "\n", "<br>"));
  }

  /**
   * Turns file names into compile arguments and queues one compile task for each.
   */
  private void addToCompileQueue(@NotNull Collection<String> fileNames) {
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    if (fileNames.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
      return fileNames.stream().filter(el -> !TypeScriptUtil.isDefinitionFile(el)).map(el -> {
        // Config lookup uses indexes and the PSI model, so it runs in a read action for each file.
        final VirtualFile config = ReadAction.compute(() -> {
          VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
          final TypeScriptConfig typeScriptConfig;
          if (path != null && (typeScriptConfig = TypeScriptConfigUtil.getConfigForFile(myProject, path)) != null) {
            return typeScriptConfig.getConfigFile();
          }
          return null;
        });
        final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
        args.file = el;
        if (config != null) {
          args.projectFileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(config);
        }
        return args;
      }).collect(Collectors.toList());
    }
    final String path = mySettings.getMainFilePath();
    if (!StringUtil.isEmpty(path)) {
      final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
      args.file = FileUtil.toSystemDependentName(path);
      args.force = true;
      return Collections.singletonList(args);
    }
    return ContainerUtil.emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  private void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                      @NotNull JSLanguageServiceCommand args,
                                      @NotNull VirtualFile file) {
    if (!checkState(process)) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    serverState.addToProjectErrorsQueue(new Update(args) {
      @Override
      public void run() {
        updateProjectErrors(args, file);
      }
    });
  }

  private void queueCompileTask(@NotNull final TypeScriptCompileFileArgs args) {
    // Drops the task for files that cannot be found locally, are outside the scope, are not
    // accepted TypeScript files or are invalid.
    final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file);
    if (path == null || !getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) {
      return;
    }
    setMacroParamsIfNeed(args, path);
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          // Checked again when the task runs because the file may be deleted while waiting in the
          // queue.
          if (!path.isValid()) {
            return;
          }
          sendCompileCommand(args);
        }
      });
    }
  }

  private void setMacroParamsIfNeed(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    // Macro roots are filled only with the deprecated settings, an out directory set, and a "$" in
    // its value; the module's content and source roots are then passed to the server.
    if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory()) {
      String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
        final Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
        args.contentRootForMacro = info.first;
        args.sourceRootForMacro = info.second;
      }
    }
  }

  /**
   * Collects errors for a whole project. Diagnostic events are gathered through trackers
   * registered before the command is sent. When the command's answer arrives, the trackers are
   * removed and the gathered events, together with config-level errors, are reported for the file.
   */
  private void updateProjectErrors(@NotNull JSLanguageServiceCommand command, @NotNull VirtualFile file) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    ConcurrentList<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    Consumer<JSLanguageServiceAnswer> tracker = answer -> answers.add(answer);
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);
    final Set<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();
    final String config = getConfigForFile(file);
    Consumer<JSLanguageServiceAnswer> processor = answer -> {
      // The non-short-circuit "&" makes sure both trackers are removed even if the first removal
      // returns false. Processing continues only when both were still registered, so a second
      // answer cannot report again.
      boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker) &
                          serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) {
        return;
      }
      appendGlobalErrors(process, config, results, file);
      results.addAll(convertEventsToAnnotations(answers));
      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, ContainerUtil.newArrayList(results));
      }
    };
    // In unit tests the command runs through execute so results are available in the test;
    // otherwise it is sent without blocking.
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
    return ReadAction.compute(() -> {
      return TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file);
    });
  }

  /**
   * Adds errors that are not tied to a source position. In main-file context, a file that the main
   * file's import graph does not reach gets an error; this is skipped in dumb mode because the
   * graph needs indexes. Otherwise a missing tsconfig may be reported, and the stored config
   * diagnostics are added.
   */
  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable String config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {
    if (isMainFileContext()) {
      final VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          if (DumbService.isDumb(myProject)) {
            return;
          }
          if (new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile)).containsFile(file)) {
            return;
          }
          results.add(new TypeScriptLanguageServiceAnnotationResult("File was not processed because there is no a reference from main file",
                                                                    TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
        });
      }
      // Main-file context never reports a missing tsconfig or config diagnostics.
      return;
    }
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult("Cannot find parent 'tsconfig.json'",
                                                                TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }
    if (config == null) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    // Config diagnostics come from the server state, keyed by config id; without a stored answer
    // nothing is added.
    JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(config);
    if (configErrors == null) {
      return;
    }
    final JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    final JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) {
      return;
    }
    final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      JSLanguageServiceQueueImpl.GSON.fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    // Config errors are attached to the config id instead of the source file, so they point at the
    // tsconfig.
    results.addAll(parseDiagnosticsForFile(config, diagnostics));
  }

  @Nullable
  private VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  /**
   * A missing tsconfig is expected when default service options, deprecated settings or main-file
   * mode supply the options, and for files not accepted as TypeScript.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() ||
           mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }

  /**
   * Each event body holds one file's diagnostics. The merged list is sorted by absolute file path;
   * the sort is stable, so order within a file is kept.
   */
  private static List<JSAnnotationError> convertEventsToAnnotations(List<JSLanguageServiceAnswer> answers) {
    List<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (JSLanguageServiceAnswer answer : answers) {
      final JsonObject element = answer.getElement();
      final JsonElement body = element.get(BODY_FIELD);
      if (body == null) {
        continue;
      }
      final TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo =
        JSLanguageServiceQueueImpl.GSON.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(responseInfo.file, responseInfo.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  /**
   * Pushes errors to the default reporter only when the file is in the selected text editor, so
   * background files do not replace the shown list. A null list is reported as empty.
   */
  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @Nullable List<JSAnnotationError> results) {
    final Runnable runnable = () -> {
      if (!myProject.isOpen() || myProject.isDisposed() || !isServiceCreated()) {
        return;
      }
      final Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
      if (editor instanceof EditorEx) {
        final VirtualFile editorFile = ((EditorEx)editor).getVirtualFile();
        if (file.equals(editorFile)) {
          getDefaultReporter().logCurrentErrors(results == null ? ContainerUtil.emptyList() : results);
        }
      }
    };
    // Tests run the check at once in a read action; otherwise it runs later on the UI thread and
    // is dropped if the project is disposed.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ReadAction.run(() -> runnable.run());
    }
    else {
      ApplicationManager.getApplication().invokeLater(runnable, myProject.getDisposed());
    }
  }

  /**
   * A queue counts as usable only when it exists and reports itself valid.
   */
  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) {
      return false;
    }
    return process.isValid();
  }

  private void showInterpreterError(@NotNull ThreeState prevValue) {
    // Reports only when the start state changed, and only for open projects, after startup. The
    // tool window shows the node error, and all highlighting restarts so editors drop results from
    // the old process.
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> {
        ApplicationManager.getApplication()
                          .invokeLater(() -> {
                            if (myToolWindowManager != null) {
                              myToolWindowManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(JSBundle.message(
                                                                     "javascript.service.node.error")),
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
  }

  @NotNull
  @Override
  protected String getProcessName() {
    // Name under which the process is reported to the tool window reporter.
    return "TypeScript";
  }

  /**
   * Compile tasks are dropped when the queue is gone or invalid by the time they run.
   */
  private void sendCompileCommand(@NotNull TypeScriptCompileFileArgs args) {
    final JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) {
      return;
    }
    sendCompile(args, process);
  }

  private void sendCompile(@NotNull final TypeScriptCompileFileArgs args, @NotNull final JSLanguageServiceQueue process) {
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    // Only an object body is handled; its generated files are processed after the compile, and any
    // other answer is ignored.
    Consumer<JSLanguageServiceAnswer> consumer = answer -> {
      JsonObject element = answer.getElement();
      final JsonElement jsonElement = element.get(BODY_FIELD);
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        return;
      }
      TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, jsonElement.getAsJsonObject(), GENERATED_FILES_FIELD);
    };
    process.executeNoBlocking(command, consumer);
  }

  // All instances are equal, so queued update-all tasks merge into one.
  private static class TypeScriptCompileUpdater {
    /**
     * Every instance returns the same hash, which equals needs for merged queue identity.
     */
    @Override
    public int hashCode() {
      return getClass().hashCode();
    }


    /**
     * Equal to any object of exactly this class; a subclass instance would not match.
     */
    @Override
    public boolean equals(Object obj) {
      return obj != null && getClass().equals(obj.getClass());
    }
  }
}
