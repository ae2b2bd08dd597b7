/*
 * Runs a TypeScript language service process and turns its answers into editor results such as
 * completions, diagnostics, quick fixes and compile output. Each request first gets the current
 * process queue, which may be null or invalid. Where a result depends on fresh editor text, an
 * update command carrying file timestamps and contents is queued before the request. Changed files
 * either go to the server state's compile queue or are remembered for reloading, depending on
 * whether recompile-on-changes is on. The ready message from a new process fills myErrorCodeFixes,
 * which getFixes later reads. Per-file diagnostics are merged with config-level and project-level
 * errors before they reach the editor and the error reporter.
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
import com.intellij.openapi.util.Disposer;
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
   * JSON key of the payload object in service answers. Every answer parser in this class reads it
   * first and treats a missing key as "no result".
   */
  public static final String BODY_FIELD = "body";
  /**
   * Key inside a compile answer body that lists output files written by the compiler. The VFS is
   * refreshed or post-processed with these paths.
   */
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  /**
   * Key inside a compile answer body that lists the source files the compile covered. It is passed
   * through unchanged into JSLanguageServiceResultContainer.
   */
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  /**
   * Sentinel error code meaning "no fix available". getFixes returns nothing for it, and the ready
   * consumer stores it for supported-code entries it cannot parse.
   */
  public static final int NO_FIX_CODE = -1;
  /**
   * Key of the diagnostics array inside a cached config-diagnostics answer. appendGlobalErrors
   * reads it.
   */
  public static final String DIAGNOSTICS_FIELD = "diagnostics";


  /**
   * Error codes for which the running service can offer code fixes. The ready consumer replaces
   * the whole array and never mutates it in place. The field is volatile so that getFixes on
   * another thread sees the new array. It starts empty, so no fixes are offered until the service
   * reports its codes.
   */
  protected volatile int[] myErrorCodeFixes = new int[0];

  @NotNull
  protected final TypeScriptCompilerSettings mySettings;

  @NotNull
  private final Condition<VirtualFile> myFileFilter;

  @NotNull
  private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> myCompletionDefaultProcessor = (serviceObject, answer) -> {
    JsonObject element = answer.getElement();
    try {
      TypeScriptCompletionResponse response = JSLanguageServiceQueueImpl.GSON.fromJson(element, TypeScriptCompletionResponse.class);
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
   * Uses "Console" as the console id. Subclasses can pass their own id through the protected
   * constructor.
   */
  public TypeScriptServerServiceImpl(@NotNull final Project project, @NotNull final TypeScriptCompilerSettings settings) {
    this(project, settings, "Console");
  }

  protected TypeScriptServerServiceImpl(@NotNull final Project project, @NotNull final TypeScriptCompilerSettings settings, @NotNull String consoleId) {
    super(project, consoleId);

    mySettings = settings;

    // Without a config service there is no way to check allowJs, so only files that already pass
    // ACCEPTABLE_TS_FILE are accepted.
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) {
      myFileFilter = TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE;
    }
    else {
      myFileFilter = virtualFile -> {
        // Files that fail the service validity check are rejected before any file-type or config
        // lookup runs.
        if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
          return false;
        }

        // TypeScript files are accepted without consulting any tsconfig. Only JavaScript files
        // need the allowJs check below.
        if ((TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE).value(virtualFile)) {
          return true;
        }

        FileType type = virtualFile.getFileType();
        // Files that are neither TypeScript nor a JavaScript dialect are rejected here, before any
        // read action is taken.
        if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) {
          return false;
        }

        // Reading config files needs read access. While the project is indexing the filter answers
        // false, so JavaScript files are excluded until indexing ends.
        return ReadAction.compute(() -> {
          if (DumbService.isDumb(project)) {
            return false;
          }
          Collection<TypeScriptConfig> configFiles = service.getConfigFiles();
          // This is a quick exit. If no config in the project enables allowJs, the nearest-parent
          // lookup is skipped entirely.
          if (configFiles.isEmpty() || configFiles.stream().noneMatch(el -> el.allowJs())) {
            return false;
          }
          // Only the nearest enclosing config decides. For example, a root config with allowJs
          // does not admit a JS file that sits under a nested config without it.
          TypeScriptConfig config = TypeScriptConfigUtil.getNearestParentConfig(virtualFile, configFiles);
          return config != null && config.allowJs();
        });
      };
    }
  }


  @Override
  public void sendCleanCommandToCompiler(@NotNull final TypeScriptServiceCommandClean command) {
    // Does nothing unless a service process exists. A clean request must not start a new process.
    if (!isServiceCreated()) {
      return;
    }
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return;
    }

    String path = command.getCompilerId();
    // An empty compiler id reloads every project in the service. Otherwise only the project whose
    // config path equals the id is reloaded.
    if (StringUtil.isEmpty(path)) {
      sendCommand(new TypeScriptReloadProjectsCommand());
    }
    else {
      TypeScriptFileWithConfigArgs args = new TypeScriptFileWithConfigArgs();
      args.projectFileName = path;
      sendCommand(new TypeScriptReloadProjectsCommand(args));
    }
    // The process caches are reset after the reload command is queued, so cached diagnostics from
    // before the reload are not served again.
    process.resetCaches();
  }

  @Override
  protected void processVfsChangesForFiles(@NotNull final List<VirtualFile> files) {

    // Disabled services, the default project and disposed projects ignore file changes.
    if (!isEnabled()) return;

    // In recompile mode the changed files are compiled right away. Otherwise they are only
    // recorded in the server state, and setUpdateForVfsChangedFiles later reads them and sends
    // reload commands before an explicit compile.
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(files);
    }
    else {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        files.forEach(el ->
                        serverState.addFileToVfsQueue(el));
      }
    }
  }

  /**
   * Queues one merged update pass and then a compile task for each changed file in scope. It is
   * also called from service callbacks, so the guard below re-reads the settings instead of
   * trusting the caller.
   */
  private void addToCompileQueueWithUpdate(@NotNull final List<VirtualFile> files) {

    if (!isReCompileOnChanges() || !isEnabled()) return;

    final List<String> fileNames = getFileNames(files);
    // If no file survives the scope and validity filtering, neither the update pass nor any
    // compile task is queued.
    if (fileNames.isEmpty()) {
      return;
    }
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // Every TypeScriptCompileUpdater is equal to every other one. A queue that merges updates
      // with equal identity therefore keeps at most one pending update pass, however many changes
      // arrive.
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          if (isServiceCreated()) {
            // The update context reads documents and open files, so it is built inside a read
            // action. It is built when the task runs, not when it is queued, so it reflects the
            // latest edits.
            final JSLanguageServiceUpdateContext context = ReadAction.compute(() -> JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter()));
            update(context);
          }
        }
      });
    }
    addToCompileQueue(fileNames);
  }

  @Nullable
  @Override
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    // Narrows the base queue type. createLanguageServiceQueue is the method here that builds the
    // queue, and it creates TypeScriptLanguageServiceQueueImpl.
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  @NotNull
  private List<String> getFileNames(@NotNull final List<VirtualFile> files) {
    final GlobalSearchScope scope = getScope();

    return ContainerUtil.mapNotNull(files, el -> {
      if (!(el.isInLocalFileSystem() && el.isValid() && scope.accept(el)) || el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER) != null) {
        return null;
      }
      return TypeScriptCompilerConfigUtil.normalizeNameAndPath(el);
    });
  }

  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                      @NotNull PsiFile file,
                                                                                                      @NotNull Document document,
                                                                                                      int positionInFileOffset) {
    // Callers must hold read access, because building the update context and the file position
    // both read document state.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;
    JSLanguageServiceUpdateContext context = JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());
    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();

    // Turns the character offset into the position arguments the completion request needs.
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);
    final JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);
    // The update command is queued before the completion command on the same queue, so the service
    // sees the current document text when it computes completions.
    update(context);
    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    // Returns the future from the queue. It is null only when no process exists.
    return process.execute(completionCommand, completionProcessor);
  }

  @Nullable
  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                     @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                                     @NotNull Document document,
                                                                                                     int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;

    // Only entry names are sent back to the service to get details for the same position. Unlike
    // updateAndGetCompletionItems, no update command is sent first.
    List<String> names = items.stream().map(el -> el.name).collect(Collectors.toList());
    final CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);

    // The details answer uses the same parsing as plain completions, so both produce
    // CompletionEntryDetail lists.
    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();

    return process.execute(request, completionProcessor);
  }

  @Nullable
  @Override
  public TypeScriptServerServiceSettings getServiceSettings() {
    // This implementation has no settings page of its own.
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
  public Future<Boolean> update(@NotNull final JSLanguageServiceUpdateContext context) {
    return updateImpl(context);
  }

  @Nullable
  @Override
  public Future<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull final VirtualFile file) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    // Returns null when there is no live process, so callers must handle a null future.
    if (process == null || !checkState(process)) return null;

    String path = file.getPath();
    // Declaration files and files rejected by ACCEPTABLE_TS_FILE are never compiled on their own.
    if (TypeScriptUtil.isDefinitionFile(path) || !(TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE).value(file)) {
      return null;
    }

    // Reloads of files changed on disk are queued before the compile, so the compiler works from
    // current disk contents.
    setUpdateForVfsChangedFiles(process);
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    // includeErrors asks the service to return diagnostics with the compile result, and force
    // requests the compile even when the service would otherwise skip it.
    args.includeErrors = true;
    args.force = true;
    args.file = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    // Fills module root arguments only when deprecated settings use an out directory with a "$"
    // macro.
    setMacroParamsIfNeed(args, file);
    final JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> processor = createCompileResultProcessor();
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, processor);
  }

  /**
   * Sends one non-blocking reload command for each file recorded as changed on disk. No answer
   * processor is attached. This method does not clear the recorded set.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if (files.isEmpty()) return;
    files.forEach(el ->
                    process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  @Nullable
  @Override
  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull final TypeScriptConfig config) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) return null;
    setUpdateForVfsChangedFiles(process);
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    // Only projectFileName is set here; file stays unset.
    args.projectFileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile());

    final JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> processor = createCompileResultProcessor();
    return process.execute(new TypeScriptCompileCommand(args), processor);
  }

  @Override
  public void closeLastEditor(@NotNull final VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }

    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) return;

    // In main-file mode the main file is never closed in the service, even when its last editor
    // closes.
    if (mySettings.useMainFile()) {
      VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }
    String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    TypeScriptFileObject arguments = new TypeScriptFileObject();
    TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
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

    // The volatile array is read once into a local, so the emptiness check and the search use the
    // same snapshot even if the ready consumer replaces it meanwhile.
    final int[] codes = myErrorCodeFixes;
    // A PSI file without a virtual file gets no fixes, because the fix set needs a file path.
    if (!(codes.length > 0 && Arrays.stream(codes).anyMatch(el -> el == code)) || file.getVirtualFile() == null) {
      return ContainerUtil.emptyList();
    }

    TypeScriptLanguageServiceFixSet set =
      new TypeScriptLanguageServiceFixSet(file.getProject(), this, file.getVirtualFile(), (TypeScriptLanguageServiceAnnotationResult)result);
    return set.getFixes();
  }

  @Override
  public void openEditor(@NotNull final VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    // The open command is sent only when the service is enabled and already created. Opening an
    // editor never starts the process.
    if (TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) && isServiceCreated()) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
      JSLanguageServiceQueue process = getProcess();
      if (process == null) return;

      // When the service answers the open command, the file goes into the compile queue together
      // with a merged update pass.
      process.executeNoBlocking(command, null, serviceObject -> {
        addToCompileQueueWithUpdate(Collections.singletonList(file));
      });
    }
  }

  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO &&
           (isReCompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  @Nullable
  @Override
  public Future<List<JSAnnotationError>> highlight(@NotNull PsiFile file, @NotNull JSFileHighlightingInfo info) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<VirtualFile> configs = getChangedConfigs();
    // Unsaved tsconfig-like files are saved on the EDT and highlighting is restarted for this
    // file. The current pass gets null, so the next pass runs with the saved configs.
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
    // Returns null when no interpreter path is set or no protocol can be created, and no queue
    // exists afterwards.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    String interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreterPath(myProject);
    final boolean hasInterpreter = !StringUtil.isEmptyOrSpaces(interpreter);

    // The previous state is kept so that showInterpreterError reports only a change, not every
    // failed attempt.
    ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));

    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    // The expiry condition for EDT work from the ready consumer. Until serviceRef is filled it
    // answers "not expired". After that the work expires once the queue becomes invalid.
    final Condition<Object> expiredConditionForReadyConsumer = el -> {
      JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) {
        return false;
      }
      return !service.isValid();
    };
    final Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);

    final JSLanguageServiceProtocol protocol = createProtocol(readyConsumer);
    if (protocol == null) {
      return null;
    }
    // The tool window is made active only when there have been no earlier failures. Restarts after
    // failures report without taking focus.
    boolean setActive = myFailCount.get() == 0;
    JSLanguageServiceQueue.ServiceInfoReporter errorReporter =
      myToolWindowManager != null ? new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager,
                                                                                setActive)
                                  : myDefaultReporter;
    final Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    JSLanguageServiceQueue service = null;
    try {
      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter,
                                                       new TypeScriptLanguageServiceCacheImpl(myProject));
      serviceRef.set(service);
      // The initializer sends open-editor commands for the main file and the open files, so the
      // new process starts with the IDE's current view.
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
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    return el -> {
      try {
        JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        JsonPrimitive version = message.getAsJsonPrimitive("version");
        String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (myToolWindowManager != null) {
          // The name is set later on the EDT and skipped once the queue is invalid.
          ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }


        JsonElement codes = message.get("supportedErrorCodes");
        // A missing or non-array supportedErrorCodes leaves myErrorCodeFixes unchanged.
        if (codes == null || !codes.isJsonArray()) {
          return;
        }
        JsonArray array = codes.getAsJsonArray();
        int[] result = new int[array.size()];
        int i = 0;
        // Numbers are used as they are, numeric strings are parsed, and non-primitives or
        // unparseable strings become NO_FIX_CODE. For example, [2304, "2552", "x", {}] becomes
        // [2304, 2552, -1, -1].
        for (JsonElement element : array) {
          if (!element.isJsonPrimitive()) {
            result[i++] = NO_FIX_CODE;
            continue;
          }
          JsonPrimitive primitive = element.getAsJsonPrimitive();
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
        // The array is published only after it is fully built, so getFixes never sees a partly
        // filled array.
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
    return event -> {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) {
        return;
      }
      serverState.processEvent(event);
    };
  }

  @Nullable
  @Override
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    // No tool window is created in unit test mode, so code paths here check myToolWindowManager
    // for null.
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
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    return service -> ReadAction.run(() -> sendInitialState(service, commands));
  }

  private static void sendInitialState(@NotNull JSLanguageServiceQueue service,
                                       @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {
    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());
    // Each command is sent without blocking, and its consumer runs when the service answers it.
    initialCommands.forEach((command, consumer) -> service.executeNoBlocking(command, null, consumer));
  }

  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    final List<VirtualFile> toProcess = ContainerUtil.newArrayList();
    VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }

    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) {
      return Collections.emptyMap();
    }

    HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = ContainerUtil.newHashMap();
    for (VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      // When the service has opened the file, highlighting is restarted for it so the editor picks
      // up service diagnostics. An invalid file or a disposed project is skipped.
      Consumer<JSLanguageServiceObject> consumer = serviceObject -> ReadAction.run(() -> {
        if (!vFile.isValid() || myProject.isDisposed()) {
          return;
        }
        PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
        if (file != null) {
          DaemonCodeAnalyzer.getInstance(myProject).restart(file);
        }
      });
      commandsToConsumers.put(command, consumer);
    }

    return commandsToConsumers;
  }

  @Nullable
  private static Collection<VirtualFile> getChangedConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager manager = FileDocumentManager.getInstance();
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile docFile = manager.getFile(document);
      if (docFile == null || !TypeScriptCompilerConfigUtil.isConfig(docFile, docFile.getFileType())) {
        continue;
      }
      if (changedConfigs == null) {
        changedConfigs = ContainerUtil.newSmartList();
      }
      changedConfigs.add(docFile);
    }
    return changedConfigs;
  }

  private void saveChangedConfigsAndRestartHighlighting(@NotNull final PsiFile file, @NotNull final Collection<VirtualFile> configs) {
    // Saving documents requires the EDT, so the saves run later and are cancelled if the project
    // is disposed first. Highlighting restarts only after every save.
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
    // The service is off for the default project, for disposed projects and when the settings
    // disable it.
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }

  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    if (!isServiceCreated()) {
      return null;
    }
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) {
      return null;
    }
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

  public void flushQueues() {
    // The compile queue is flushed before the project-errors queue.
    flushCompileQueue();
    flushProjectErrorsQueue();
  }

  @NotNull
  private static TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager instance = FileDocumentManager.getInstance();
    Document document = instance.getDocument(file);
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) {
      try {
        String content = StringUtil.convertLineSeparators(VfsUtilCore.loadText(file));
        int lineCount = StringUtil.countNewLines(content) + 1;
        long contentLength = content.length();
        // With no '\n' in the text, lastIndexOf gives -1, so the last line starts at 0.
        int index = content.lastIndexOf('\n');
        return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, index + 1, null, projectFileName);
      }
      catch (IOException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    int lineCount = document.getLineCount();
    long contentLength = document.getTextLength();
    // File text is included only for unsaved documents. Otherwise null is passed.
    String content = instance.isDocumentUnsaved(document) ? document.getText() : null;
    // The guard keeps getLineStartOffset from being called with -1 when a document reports zero
    // lines.
    final int lastLineStartOffset = lineCount == 0 ? 0 : document.getLineStartOffset(lineCount - 1);
    return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, lastLineStartOffset, content, projectFileName);
  }

  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    return (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) {
        return null;
      }
      JsonObject bodyObject = body.getAsJsonObject();
      List<String> emittedFiles = bodyObject.has(GENERATED_FILES_FIELD) ?
                                  TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD)) :
                                  ContainerUtil.emptyList();

      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      List<String> processedFiles = bodyObject.has(PROCESSED_FILES_FIELD) ?
                                    TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD)) :
                                    ContainerUtil.emptyList();
      final List<JSAnnotationError> results = parseAnnotationResult(bodyObject);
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

    // The config id is read now, before the futures complete, and is used later when global errors
    // are appended.
    String config = getConfigForFile(file);

    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) return null;
    List<CompletableFuture<List<JSAnnotationError>>> futures = ContainerUtil.newArrayList();
    for (JSLanguageServiceCacheableCommand command : commands) {
      // On a cache hit, the stored list is returned as it is. On a fresh answer, it is parsed for
      // this file's path.
      CompletableFuture<List<JSAnnotationError>> result = process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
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
      // Requests for which the queue gives no future are skipped. If none remain, allOf completes
      // at once and only global errors are returned.
      if (result == null) continue;
      futures.add(result);
    }
    Future<List<JSAnnotationError>> result = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
      .thenApply(el -> {
        // Every future has completed by this point. The LinkedHashSet drops duplicate errors
        // reported by both the semantic and the syntactic request while keeping their order.
        Collection<JSAnnotationError> annotations = ContainerUtil.newLinkedHashSet(futures.stream()
                                                                                     .flatMap(future -> future.getNow(ContainerUtil.emptyList()).stream())
                                                                                     .collect(Collectors.toList()));
        appendGlobalErrors(process, config, annotations, file);

        ArrayList<JSAnnotationError> list = ContainerUtil.newArrayList(annotations);
        // The error reporter is updated here only when project-wide errors are off. Otherwise
        // updateProjectErrors updates it once the project errors arrive.
        if (!mySettings.isShowAllProjectErrors() && checkState(process)) {
          updateErrorsForCurrentSelectedEditor(file, list);
        }
        return list;
      });
    // In show-all mode a project-errors task is queued alongside the per-file result, keyed by the
    // project command.
    if (mySettings.isShowAllProjectErrors()) {
      queueProjectErrorsTask(process, createProjectCommand(file, path), file);
    }
    return result;
  }

  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull final JSLanguageServiceAnswer answer,
                                                        String path) {
    JsonObject element = answer.getElement();
    JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) {
      return ContainerUtil.emptyList();
    }

    if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path, JSLanguageServiceQueueImpl.GSON.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }

    return parseAnnotationResult(bodyProperty);
  }

  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  @Nullable
  private Future<Boolean> updateImpl(@NotNull final JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      if (isReCompileOnChanges() && isEnabled()) {
        final List<VirtualFile> files = getFilesToCompileFromServiceObject(serviceObject);
        addToCompileQueueWithUpdate(files);
      }
    });
    return null;
  }

  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull final JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      String file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file));
    }
    if (object instanceof TypeScriptCommandSetRequest) {
      final ArrayList<VirtualFile> result = ContainerUtil.newArrayList();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> {
        result.addAll(getFilesToCompileFromServiceObject(obj));
      });
      return result;
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = ContainerUtil.newHashMap();
    context.getTimestamps().forEach((el, value) -> timestamps.put(el, value));
    Map<VirtualFile, Document> contents = ContainerUtil.newHashMap();
    // Unsaved contents are added after open contents, so an unsaved document replaces the open
    // entry for the same file.
    context.getOpenContents().forEach((el, value) -> contents.put(el, value));
    context.getUnsavedContents().forEach((el, value) -> contents.put(el, value));

    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  @NotNull
  private GlobalSearchScope getScope() {
    // The scope is looked up by name each time, so a change of the scope setting applies to the
    // next call.
    return ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
  }

  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull final VirtualFile file,
                                                                              @NotNull final String path) {
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);

    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);

    return ContainerUtil.newArrayList(semantic, syntactic);
  }

  protected boolean isMainFileContext() {
    // Main-file mode needs both the setting and a non-empty main file path.
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull final JsonElement bodyProperty) {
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

    List<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      String category = diagnostic.category;
      // A missing category counts as "error".
      if (StringUtil.isEmpty(category)) {
        category = "error";
      }
      TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo start = diagnostic.start;
      TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo end = diagnostic.end;
      // Missing text becomes "error". The text is trimmed, so a leading newline cannot make the
      // check below true.
      String fullErrorText = StringUtil.notNullize(diagnostic.text, "error").trim();
      final int newLine = fullErrorText.indexOf("\n");
      // An HTML tooltip is built only for multi-line messages. Single-line messages get no
      // tooltip.
      String tooltip = newLine > 0 ? getTooltipText(fullErrorText) : null;

      result.add(new TypeScriptLanguageServiceAnnotationResult(fullErrorText, fileName, category, diagnostic.source, tooltip, diagnostic.code,
                                                               start == null ? 0 : start.line,
                                                               start == null ? 0 : start.offset,
                                                               end == null ? 0 : end.line,
                                                               end == null ? 0 : end.offset));
    }
    return result;
  }

  @NotNull
  private static String getTooltipText(@NotNull String fullErrorText) {
    // The text is escaped before "\n" becomes "<br>", so the inserted tags stay markup. For
    // example "a < b\nc" becomes "a &lt; b<br>c" before spaces are converted.
    return UIUtil.convertSpace2Nbsp(StringUtil.replace(XmlStringUtil.escapeString(fullErrorText, false), "\n", "<br>"));
  }

  private void addToCompileQueue(@NotNull Collection<String> fileNames) {
    // Turns each changed path into compile args and queues a compile task for each.
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    if (!fileNames.isEmpty()) {
      if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
        return fileNames.stream()
          .filter(el -> !TypeScriptUtil.isDefinitionFile(el))
          .map(el -> {
            // The config lookup reads project state, so it runs in a read action for each file.
            VirtualFile configFile = ReadAction.compute(() -> {
              VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
              if (path != null) {
                TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, path);
                if (config != null) {
                  return config.getConfigFile();
                }
              }
              return null;
            });
            TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
            args.file = el;
            if (configFile != null) {
              args.projectFileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(configFile);
            }
            return args;
          }).collect(Collectors.toList());
      }
      else { //noinspection ConstantConditions
        String path = mySettings.getMainFilePath();
        if (!StringUtil.isEmpty(path)) {
          TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();

          args.file = FileUtil.toSystemDependentName(path);
          args.force = true;
          return Collections.singletonList(args);
        }
      }
    }
    // Also reached in main-file mode when the main file path is empty.
    return ContainerUtil.<TypeScriptCompileFileArgs>emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }


  /**
   * Queues a project-errors update whose identity is the command object itself. It does nothing
   * when the queue is invalid.
   */
  private void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                      @NotNull JSLanguageServiceCommand args,
                                      @NotNull VirtualFile file) {
    if (!checkState(process)) return;
    TypeScriptServerState serverState = process.getServerState();
    serverState.addToProjectErrorsQueue(new Update(args) {
      @Override
      public void run() {
        updateProjectErrors(args, file);
      }
    });
  }

  private void queueCompileTask(@NotNull final TypeScriptCompileFileArgs args) {
    // Compile tasks are skipped for paths that are not found locally, are out of scope, are not
    // acceptable TypeScript files, or are invalid.
    VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file);
    if (path == null || !getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) {
      return;
    }
    setMacroParamsIfNeed(args, path);
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          // Validity is checked again when the task runs, because the file can be deleted while
          // the task waits in the queue.
          if (!path.isValid()) {
            return;
          }
          sendCompileCommand(args);
        }
      });
    }
  }


  private void setMacroParamsIfNeed(@NotNull final TypeScriptCompileFileArgs args, @NotNull final VirtualFile path) {
    // Module roots are filled only for deprecated settings with an out directory containing "$".
    // Other configurations leave the macro fields unset.
    if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory()) {
      String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
        Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
        args.contentRootForMacro = info.first;
        args.sourceRootForMacro = info.second;
      }
    }
  }

  /**
   * Collects project diagnostics from "syntaxDiag" and "semanticDiag" events sent while the
   * project command runs, then reports them with the global errors. The trackers are registered
   * before the command is sent, so no early event is missed.
   */
  private void updateProjectErrors(@NotNull final JSLanguageServiceCommand command, @NotNull final VirtualFile file) {

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return;
    TypeScriptServerState serverState = process.getServerState();

    ConcurrentList<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    final Consumer<JSLanguageServiceAnswer> tracker = el -> answers.add(el);
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);
    final Set<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();

    String config = getConfigForFile(file);
    final Consumer<JSLanguageServiceAnswer> processor = answer -> {
      // The non-short-circuit '&' makes sure both trackers are removed. If either removal reports
      // false, the answer is ignored and nothing is reported.
      boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker) & serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) {
        return;
      }
      // Global errors go into the set first and event diagnostics follow, so the set keeps that
      // order.
      appendGlobalErrors(process, config, results, file);
      results.addAll(convertEventsToAnnotations(answers));

      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, ContainerUtil.newArrayList(results));
      }
    };
    // Unit tests use execute with a processor, while normal runs use executeNoBlocking.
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
    // The config id lookup reads project state, so it runs under a read action. It returns null
    // when the file has no config.
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  /**
   * Adds errors that do not come from the file's own diagnostics. In main-file mode this is only a
   * message for files not reachable from the main file, and config errors are never added.
   * Otherwise it adds a missing-config message and the service's cached diagnostics for the
   * config.
   */
  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable String config,
                                  @NotNull final Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {
    if (isMainFileContext()) {
      VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          // The import graph needs indexes, so the reachability check is skipped while indexing.
          if (DumbService.isDumb(myProject)) return;
          TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(new TypeScriptLanguageServiceAnnotationResult("File was not processed because there is no a reference from main file",
                                                                      TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }
    // A missing config is reported unless skipConfigNotFoundError applies. In both cases there are
    // no config diagnostics to add.
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult("Cannot find parent 'tsconfig.json'",
                                                                TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }
    if (config == null) {
      return;
    }
    TypeScriptServerState serverState = process.getServerState();
    JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(config);
    // Nothing is added until the service has sent diagnostics for this config.
    if (configErrors == null) return;

    JsonObject body = configErrors.getElement().get("body").getAsJsonObject();
    JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) return;

    TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      JSLanguageServiceQueueImpl.GSON.fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    // Config diagnostics carry the config id as their file name, not the edited file.
    results.addAll(parseDiagnosticsForFile(config, diagnostics));
  }

  @Nullable
  private VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    // Returns null when no main path is set or the path is not found on the local file system.
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }


  /**
   * A missing tsconfig is not reported when default service options exist, deprecated settings or
   * main-file mode are in use, or the file is not an acceptable TypeScript file.
   */
  protected boolean skipConfigNotFoundError(@NotNull final VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() ||
           mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }

  /**
   * Each event body describes one file. Events without a body are skipped. The collected errors
   * are sorted by absolute file path, and the result is immutable.
   */
  private static List<JSAnnotationError> convertEventsToAnnotations(final List<JSLanguageServiceAnswer> answers) {
    List<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (JSLanguageServiceAnswer answer : answers) {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null) {
        continue;
      }
      TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo =
        JSLanguageServiceQueueImpl.GSON.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(responseInfo.file, responseInfo.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  /**
   * Sends the errors to the default reporter only when file is the file of the selected text
   * editor. null results are reported as an empty list.
   */
  private void updateErrorsForCurrentSelectedEditor(@NotNull final VirtualFile file, @Nullable final List<JSAnnotationError> results) {
    Runnable runnable = () -> {
      // The project or the service may have gone away before this runs, and in that case nothing
      // is reported.
      if (!myProject.isOpen() || myProject.isDisposed() || !isServiceCreated()) return;
      Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
      if (editor instanceof EditorEx) {
        VirtualFile editorFile = ((EditorEx)editor).getVirtualFile();
        if (file.equals(editorFile)) {
          getDefaultReporter().logCurrentErrors(results == null ? ContainerUtil.emptyList() : results);
        }
      }
    };
    // Unit tests run the reporter directly under a read action. Otherwise it runs later on the EDT
    // and is cancelled if the project is disposed.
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

  /**
   * Reports a missing interpreter only when the can-start state has changed, so repeated failed
   * starts do not repeat the message. If the project is not open, nothing is reported. Once the
   * project is initialized, the message is logged to the tool window and highlighting restarts for
   * the whole project.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(
        () -> {
          if (myToolWindowManager != null) {
            myToolWindowManager.logCurrentErrors(
              JSLanguageServiceAnnotationResult
                .buildError(JSBundle.message("javascript.service.node.error")), mySettings.isRecompileOnChanges() || mySettings.useServiceForProjectsWithoutConfig()
            );
          }
          DaemonCodeAnalyzer.getInstance(myProject).restart();
        }, myProject.getDisposed());

      if (myProject.isOpen()) {
        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
      }
    }
  }


  @NotNull
  @Override
  protected String getProcessName() {
    // Also used as the reporter name when a tool window reporter is created in
    // createLanguageServiceQueue.
    return "TypeScript";
  }

  private void sendCompileCommand(@NotNull final TypeScriptCompileFileArgs args) {
    // The process is looked up when the task runs, not when it was queued, so a replaced or
    // invalid queue is not used.
    JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) return;
    sendCompile(args, process);
  }

  private void sendCompile(@NotNull final TypeScriptCompileFileArgs args, @NotNull final JSLanguageServiceQueue process) {
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    // Only emitted files are handled, through processEmitFilesAfterCompiling. An answer without an
    // object body is ignored, and diagnostics are not read.
    final Consumer<JSLanguageServiceAnswer> consumer = answer -> {
      JsonObject element = answer.getElement();
      JsonElement jsonElement = element.get(BODY_FIELD);
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        return;
      }
      TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, jsonElement.getAsJsonObject(), GENERATED_FILES_FIELD);
    };

    process.executeNoBlocking(command, consumer);
  }


  /**
   * Identity object for the merged update in addToCompileQueueWithUpdate. All instances have the
   * same hash and are equal to one another, so any two updates built with it count as the same
   * update.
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
