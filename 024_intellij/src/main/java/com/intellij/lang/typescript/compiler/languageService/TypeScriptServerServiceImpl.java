/*
 * Connects the IDE to a TypeScript server process and turns its JSON answers into completions,
 * diagnostics, quick fixes and compile results. createLanguageServiceQueue builds the protocol, a
 * TypeScriptServerState and a TypeScriptLanguageServiceQueueImpl, then runs the initializer from
 * getInitializedCallback to send the first commands. Editor content reaches the server as an
 * update command (updateImpl) before completion and before the diagnostics requests in
 * updateFilesAndGetErrors. Compile-on-change work runs through TypeScriptServerState updates:
 * processVfsChangesForFiles and updateImpl feed addToCompileQueueWithUpdate, then
 * queueCompileTask, then compileFile, which can hand over to compileProject. Most entry points
 * assert read access, and the shared server state is read through getServerStateIfStarted, which
 * never starts a process.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache;
import com.intellij.lang.javascript.config.graph.JSImportGraph;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspectionSuppressor;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.linter.JSLinterExecutionSuppressor;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.service.JSAnnotationErrorsFilter;
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase;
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
import com.intellij.lang.typescript.compiler.TypeScriptService;
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptLanguageServiceFixSet;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptSuppressByCommentFix;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.CompletionDetailsRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GetCodeFixesRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ProjectInfoRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ProjectInfoRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SetCompilerOptionsForInferredProjectsArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SetCompilerOptionsForInferredProjectsRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.StatusCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SuggestionDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SyntacticDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectErrCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenExternalProjectRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.EmitResult;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.StatusResponseBody;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptProjectInfoResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptStatusResponse;
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings;
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.ThreeState;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.update.Update;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

public class TypeScriptServerServiceImpl extends TypeScriptCompilerService {

  /**
   * JSON keys read from server answers: the body key is read by the compile-result and get-error
   * parsers, generatedFiles and processedFiles come from a compile body, and diagnostics comes
   * from the cached config diagnostics in appendGlobalErrors.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  public static final String DIAGNOSTICS_FIELD = "diagnostics";

  /**
   * Project compiler settings, fetched once in the constructor. They drive recompile-on-change,
   * main-file mode, default service options, the locale, the deprecated out-directory macros and
   * the project-error display.
   */
  protected final @NotNull TypeScriptCompilerSettings mySettings;

  /**
   * The status bar is shown only once the service process has been created, so a project that
   * never starts the service shows none.
   */
  @Override
  public boolean showStatusBar() {
    return isServiceCreated();
  }

  /**
   * Constructor used by the service container; it delegates with the console id "Console".
   */
  @SuppressWarnings("unused")
  public TypeScriptServerServiceImpl(@NotNull Project project) {
    this(project, "Console");
  }

  @NonInjectable
  protected TypeScriptServerServiceImpl(@NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
    mySettings = TypeScriptCompilerSettings.getSettings(project);
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);
    myMessageBus = TypeScriptMessageBus.get(project);
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

    // Acceptance runs in three stages. Files failing IS_VALID_FILE_FOR_SERVICE are rejected
    // outright. TypeScript files are accepted without taking a read action. Any other file needs a
    // read action, smart mode and isAcceptableNonTsFile, so in dumb mode a JavaScript file is
    // rejected even if its config allows JS.
    myFileFilter = f -> {
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(f)) return false;
      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(f)) return true;
      return ReadAction.compute(() -> {
        return !DumbService.isDumb(project) && isAcceptableNonTsFile(project, service, f);
      });
    };
    // When a tsconfig changes, forget that its project was compiled, so the next non-explicit
    // compileFile recompiles the whole project. If the changed config is the server's default
    // config, queue an Update whose identity is that file to resend the inferred-project options.
    // Passing this as the parent disposable ties the listener to this service's lifetime.
    TypeScriptConfigService.Provider.get(project).addConfigListener(config -> {
      // getServerStateIfStarted does not start a process, so config edits before the service
      // exists are ignored.
      TypeScriptServerState state = getServerStateIfStarted();
      if (state == null) {
        return;
      }
      state.clearCompiledProject(config.getPath());
      final VirtualFile defaultConfig = state.getDefaultConfig();
      if (defaultConfig != null && defaultConfig.equals(config)) {
        state.addUpdate(new Update(defaultConfig) {
          @Override
          public void run() {
            // getProcessIfCreated is used so that a config edit never starts the server. If the
            // queue is gone by the time the update runs, sendSetCompilerOptionsForInferredProjects
            // gets a null state and returns.
            ReadAction.run(
              () -> sendSetCompilerOptionsForInferredProjects(getProcessIfCreated()));
          }
        });
      }
    }, this);
  }


  /**
   * Accepts a JavaScript-dialect file only when the config that directly includes it, with
   * preference for that config, has allowJs set. Any other file type is rejected before a config
   * is looked up. Called from myFileFilter under a read action.
   */
  protected boolean isAcceptableNonTsFile(@NotNull Project project, @NotNull TypeScriptConfigService service,
                                          @NotNull VirtualFile f) {
    final FileType type = f.getFileType();
    if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) return false;
    final TypeScriptConfig config = service.getDirectIncludePreferableConfig(f);
    return config != null && config.allowJs();
  }

  /**
   * Asks the running server to reload its projects. An empty compiler id reloads every project,
   * and otherwise only the project file at that path is reloaded. The queue caches are reset
   * afterwards so answers cached before the reload are not reused. When the service was never
   * created, nothing is sent.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) return;
    final JSLanguageServiceQueue process = getProcess();
    if (process != null) {
      final String path = command.getCompilerId();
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

  /**
   * Built in the constructor and read by isAcceptable. It decides which files take part in update
   * contexts, initial open commands and completion.
   */
  private final Condition<VirtualFile> myFileFilter;

  /**
   * Entry point for file-system changes. When the service is disabled nothing happens. With
   * recompile-on-change on, the changed files are queued for compilation. If the server is
   * running, each change is also recorded on the state so that setUpdateForVfsChangedFiles can
   * send reload commands before the next compile.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull Collection<UpdateFileInfo> updates) {
    if (!isEnabled()) {
      return;
    }
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(updates.stream().map(el -> el.getFile()).collect(Collectors.toSet()));
    }
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      updates.forEach(el -> serverState.addFileToContentChangedQueue(el));
    }
  }

  /**
   * Wraps the implementation in a read action because it asserts read access. Callers such as the
   * openEditor and updateImpl callbacks run outside one.
   */
  private void addToCompileQueueWithUpdate(@NotNull Collection<VirtualFile> files) {
    ReadAction.run(() -> this.addToCompileQueueWithUpdateImpl(files));
  }

  /**
   * Re-checks the settings because the callers run later than the event that triggered them. First
   * it schedules one TypeScriptCompileUpdater update, which sends a project-wide update context
   * (null context file) so the server has current content. Then it queues per-file compiles. The
   * updater uses priority 10, while queueCompileTask uses the Update default.
   */
  private void addToCompileQueueWithUpdateImpl(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (!isReCompileOnChanges() || !isEnabled()) {
      return;
    }
    List<String> fileNames = getFileNamesForCompilation(files);
    // Nothing is scheduled when every file was filtered out, for example when all were generated
    // outputs or out of scope.
    if (fileNames.isEmpty()) {
      return;
    }
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // Every TypeScriptCompileUpdater equals every other one, so all these Updates share a single
      // identity no matter how many change batches arrive.
      serverState.addUpdate(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          // Checked again at run time because the service can be shut down while the update waits
          // in the queue.
          if (isServiceCreated()) {
            JSLanguageServiceUpdateContext context = ReadAction.compute(() -> createUpdateContext(null));
            update(context);
          }
        }
      });
    }
    // This runs even when the server state is null, but queueCompileTask needs a started state, so
    // nothing is compiled in that case.
    addToCompileQueue(fileNames);
  }

  /**
   * createLanguageServiceQueue here returns only this type or null, which is what the narrowing
   * cast relies on.
   */
  @Override
  protected @Nullable TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  /**
   * Keeps only files that are local, valid, inside the compile scope and not marked with
   * GENERATED_FILE_MARKER, and maps each to its normalized path. mapNotNull also drops files whose
   * normalized path is null. Example: [src/a.ts, out/a.js carrying the marker, a file outside the
   * scope] gives just the normalized src/a.ts.
   */
  private @NotNull List<@NotNull String> getFileNamesForCompilation(@NotNull Collection<VirtualFile> files) {
    GlobalSearchScope scope = getScope();
    List<String> fileNames =
      ContainerUtil.mapNotNull(files, file -> {
        if (file.isInLocalFileSystem() && file.isValid() && scope.accept(file)) {
          if (null == file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)) {
            return TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
          }
        }
        return null;
      });
    return fileNames;
  }

  /**
   * Identity object for the compile-updater Update. Every instance has the same hash code and
   * equals every other instance of the same class, so all updates built with one compare equal.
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

  /**
   * Requires read access and returns null when there is no process. The update context and the
   * completion arguments are built first, the update command is queued, and only then is the
   * completion command executed. The server therefore receives current document content before it
   * is asked for completions at the caret offset.
   */
  @Override
  public CompletableFuture<List<CompletionEntry>> updateAndGetCompletionItems(@NotNull VirtualFile virtualFile,
                                                                              @NotNull CompletionParameters parameters) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;
    final JSLanguageServiceUpdateContext context = createUpdateContext(virtualFile);
    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, parameters.getEditor().getDocument(), parameters.getOffset());
    JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args);
    update(context);
    JSLanguageServiceCommandProcessor<List<CompletionEntry>> completionProcessor = createCompletionProcessor();

    return process.execute(completionCommand, completionProcessor);
  }

  /**
   * Asks the server for details about the given entries, identified only by name, at the same file
   * position. Unlike updateAndGetCompletionItems, no update command is sent first. The answer goes
   * through the same processor as plain completion. Returns null when no process exists.
   */
  @Override
  public @Nullable CompletableFuture<List<CompletionEntry>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                      @NotNull List<? extends CompletionEntry> items,
                                                                                      @NotNull Document document,
                                                                                      int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;
    CompletionDetailsRequest request = new CompletionDetailsRequest(ContainerUtil.map(items, CompletionEntry::getName));
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);
    JSLanguageServiceCommandProcessor<List<CompletionEntry>> completionProcessor = createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Override
  public @Nullable TypeScriptServerServiceSettings getServiceSettings() {
    return null;
  }

  /**
   * The file argument is ignored. The answer depends only on whether the service is enabled for
   * the project as a whole.
   */
  @Override
  public boolean isDisabledByContext(@NotNull VirtualFile context) {
    return !TypeScriptLanguageServiceUtil.isServiceEnabled(myProject);
  }

  /**
   * Before start-up this is the generic TypeScript name. Afterwards it is the state's status,
   * which createReadyConsumer sets to the process name followed by the server version.
   */
  @Override
  public @NotNull @Nls
  String getStatusText() {
    final TypeScriptServerState started = getServerStateIfStarted();
    if (started == null) {
      return JavaScriptBundle.message("typescript.language.simple.name");
    }
    return started.getStatus();
  }


  /**
   * Shared completion parser. A null response or a missing body gives an empty list, and each body
   * entry is wrapped in TypeScriptServerServiceCompletionEntry. A parse failure is logged as an
   * error and also yields an empty list, so the completion future still completes normally.
   */
  private final @NotNull JSLanguageServiceCommandProcessor<List<CompletionEntry>> myCompletionDefaultProcessor =
    (serviceObject, answer) -> {
      final JsonObject element = answer.getElement();
      try {
        final TypeScriptCompletionResponse response = getGson().fromJson(element, TypeScriptCompletionResponse.class);

        if (response == null || response.body == null) {
          return ContainerUtil.emptyList();
        }
        return ContainerUtil.map(response.body, TypeScriptServerServiceCompletionEntry::new);
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
        return ContainerUtil.emptyList();
      }
    };

  /**
   * Hook for subclasses. By default both plain and detailed completion parse their answers with
   * myCompletionDefaultProcessor.
   */
  protected @NotNull JSLanguageServiceCommandProcessor<List<CompletionEntry>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  /**
   * Hook for subclasses that need a different completion request built from the same position
   * arguments.
   */
  protected @NotNull JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args) {
    return new TypeScriptCompletionsCommand(args);
  }

  /**
   * Sends the update with no change callback. updateImpl returns null in every path, so callers
   * get no future back even when the command was queued.
   */
  @Override
  public @Nullable CompletableFuture<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context, null);
  }

  /**
   * Returns null when the process is missing or invalid, for declaration files, for non-TypeScript
   * files, and when the config explicitly sets compileOnSave to false. A config that does not
   * mention compileOnSave lets compilation go ahead. Pending disk changes are flushed as reloads
   * first. An implicit compile of a file whose config project has not yet been compiled is turned
   * into compileProject. Example: saving src/a.ts under an uncompiled tsconfig.json compiles the
   * whole project, and the next save compiles only a.ts.
   */
  @Override
  public @Nullable CompletableFuture<JSLanguageServiceResultContainer> compileFile(@NotNull VirtualFile file, boolean explicit) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return null;
    TypeScriptServerState state = process.getServerState();
    final String path = file.getPath();
    if (TypeScriptUtil.isDefinitionFile(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) return null;
    TypeScriptConfig config = TypeScriptConfigService.Provider.get(myProject).getPreferableConfig(file);
    if (config != null && config.hasExplicitCompileOnSave()) {
      if (!config.compileOnSave()) return null;
    }
    // Reload commands for changed files are queued before the compile, so the server compiles what
    // is on disk now.
    setUpdateForVfsChangedFiles(process);
    if (!explicit && config != null) {
      String projectName = config.getConfigFile().getPath();
      if (!state.isProjectCompiled(projectName)) {
        return compileProject(config.getConfigFile());
      }
    }
    // explicit turns on both richResponse and forced. Without a config, projectFileName stays
    // null.
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.richResponse = explicit;
    args.forced = explicit;
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    args.projectFileName = config != null
                           ? LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile()))
                           : null;
    setMacroParamsIfNeeded(args, file);
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one non-blocking reload command for each file recorded by processVfsChangesForFiles, and
   * ignores the answers. An empty set sends nothing.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getChangedContentFiles();
    if (files.isEmpty()) return;
    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  /**
   * Marks the project as compiled before doing any work, so implicit compileFile calls made from
   * now on compile single files. Pending reloads are flushed, then the server status is queried.
   * When the status reports compileOverride, one forced compile request names only the project
   * file. Otherwise every file in the config's import graph is compiled explicitly and the results
   * are merged. A null future from the status request gives null.
   */
  @Override
  public @Nullable CompletableFuture<JSLanguageServiceResultContainer> compileProject(@NotNull VirtualFile config) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return null;
    TypeScriptServerState state = process.getServerState();
    state.setProjectCompiled(config.getPath());
    setUpdateForVfsChangedFiles(process);

    StatusCommand command = new StatusCommand();
    // The status answer is parsed straight into TypeScriptStatusResponse. A missing body leaves
    // response.body null, which takes the per-file branch.
    CompletableFuture<TypeScriptStatusResponse> future = process.execute(command, (serviceObject, answer) -> {
      final Gson gson = JSLanguageServiceUtil.getGson(this);
      return gson.fromJson(answer.getElement(), TypeScriptStatusResponse.class);
    });
    if (future == null) return null;
    return future.thenCompose(response -> {
      if (response == null) {
        return null;
      }
      final StatusResponseBody body = response.body;
      if (body != null && body.compileOverride) {
        TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
        args.richResponse = true;
        args.forced = true;
        args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config));
        return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
      }
      else {
        // Config parsing and the import-graph lookup need read access, hence the read action
        // inside the future callback. A config that cannot be parsed gives an empty list and so an
        // empty merged result.
        List<CompletableFuture<JSLanguageServiceResultContainer>> list = ReadAction.compute(() -> {
          TypeScriptConfig tsConfig = TypeScriptConfigService.Provider.parseConfigFile(myProject, config);
          if (tsConfig == null) return ContainerUtil.emptyList();
          JSImportGraph graph = JSConfigGraphCache.getService(myProject).getGraph(tsConfig);
          // compileFile is called with explicit set to true, so it never redirects back to
          // compileProject. Files it rejects, such as declaration files, return null and are
          // dropped by nonNull.
          return StreamEx.of(graph.getNodes()).map(el -> compileFile(el, true)).nonNull().toImmutableList();
        });
        return sequenceFuture(list).thenApply(el -> JSLanguageServiceResultContainer.compose(el));
      }
    });
  }

  /**
   * Completes when every input future has completed, then reads each value in input order and
   * drops nulls. Example: futures resolving to A, null and B give [A, B]. An empty input completes
   * at once with an empty list. If any input fails, allOf completes exceptionally, so the mapping
   * step is skipped and the returned future fails too.
   */
  @SuppressWarnings("SSBasedInspection")
  public static @NotNull <R> CompletableFuture<List<R>> sequenceFuture(@NotNull List<CompletableFuture<R>> futures) {
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
      .thenApply(v -> futures.stream()
        .map(el -> {
          try {
            // All futures are already complete at this point, so get() returns without waiting.
            return el.get();
          }
          catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList()));
  }

  /**
   * Either argument may be null. A null file or config leaves that field of the request null.
   * needFileNameList asks the server to include the project's file list. Returns null when the
   * process is missing or invalid.
   */
  public @Nullable CompletableFuture<@Nullable TypeScriptProjectInfoResponse> getProjectInfo(@Nullable VirtualFile config,
                                                                                             @Nullable VirtualFile file) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return null;
    ProjectInfoRequestArgs args = new ProjectInfoRequestArgs();
    args.file = file != null ? LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)) : null;
    args.projectFileName = config != null ? LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config)) : null;
    args.needFileNameList = true;
    ProjectInfoRequest request = new ProjectInfoRequest(args);
    return sendCommand(request, (serviceObject, answer) -> {
      final Gson gson = JSLanguageServiceUtil.getGson(this);
      return gson.fromJson(answer.getElement(), TypeScriptProjectInfoResponse.class);
    });
  }

  /**
   * Tells the server that a file's last editor closed. Nothing is sent for an invalid project,
   * when the service was not created or is disabled, or, in main-file mode, for the main file
   * itself. That keeps the main file open on the server.
   */
  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!isServiceCreated() || isDisabledByContext(file)) return;
    if (mySettings.useMainFile()) {
      final VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) return;
    }
    final String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    TypeScriptFileObject arguments = new TypeScriptFileObject();
    TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = LocalFilePath.create(normalizeNameAndPath);
    sendCommand(command);
  }


  /**
   * Per-file command cache handed to every fix set created by createFixSet. It is built in the
   * constructor with this service as its owner.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;
  /**
   * Notified when the server reports ready and when the tool window initializes, so listeners can
   * refresh.
   */
  private final @NotNull TypeScriptMessageBus myMessageBus;

  /**
   * Handles only TypeScript annotation results, and code -1 gets no fixes. Fixable codes come from
   * the server state, filled by sendUpdateCodeFixesState. Without a process the set is empty. A
   * compiler error whose code is not in the set, or any error in a file without a virtual file,
   * gets only suppress-by-comment, and suggestions get nothing. Other errors get the service fix
   * set, plus suppress-by-comment for non-suggestion compiler errors. Example: compiler error code
   * 7 with "7" in the set gives fixes plus suppress, and without "7" it gives suppress only.
   */
  @Override
  public @NotNull Collection<? extends IntentionAction> getServiceFixes(@NotNull final PsiFile file,
                                                                        PsiElement element,
                                                                        @NotNull JSAnnotationError result) {
    if (result instanceof TypeScriptLanguageServiceAnnotationResult) {
      final TypeScriptLanguageServiceAnnotationResult typescriptResult = (TypeScriptLanguageServiceAnnotationResult)result;
      final int code = typescriptResult.getErrorCode();
      if (code == -1) return ContainerUtil.emptyList();
      final TypeScriptLanguageServiceQueueImpl process = getProcess();
      Set<String> tsCompilerCodesErrorCodes = process == null ? Collections.emptySet() : process.getServerState().myErrorCodeFixes;
      boolean isSuggestion = "suggestion".equals(result.getCategory());
      boolean isTSCompilerError = isTSCompilerError(typescriptResult);
      // By Java operator precedence this reads as (code not fixable AND compiler error) OR no
      // virtual file. tslint errors therefore skip this branch whatever their code.
      if (!tsCompilerCodesErrorCodes.contains(String.valueOf(code)) && isTSCompilerError || file.getVirtualFile() == null) {
        return isSuggestion ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
      }
      final TypeScriptLanguageServiceFixSet set = createFixSet(file, myQuickFixCache, typescriptResult);
      ArrayList<IntentionAction> resultActions = new ArrayList<>(set.getFixes());

      if (!isSuggestion && isTSCompilerError) {
        var suppressByCommentFix = getSuppressAction(element);
        if (suppressByCommentFix != null) {
          resultActions.add(suppressByCommentFix);
        }
      }
      return resultActions;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Hook for subclasses. The default fix set is built from the project, the shared cache, the file
   * and the diagnostic, with null as the last argument.
   */
  protected @NotNull TypeScriptLanguageServiceFixSet createFixSet(@NotNull PsiFile file,
                                                                  @NotNull JSLanguageServiceFileCommandCache cache,
                                                                  @NotNull TypeScriptLanguageServiceAnnotationResult typescriptResult) {
    return new TypeScriptLanguageServiceFixSet(file.getProject(), cache, file.getVirtualFile(), typescriptResult, null);
  }

  /**
   * Any source other than exactly "tslint" counts as a compiler error, including a null source,
   * because StringUtil.equals(null, "tslint") is false.
   */
  private static boolean isTSCompilerError(@NotNull TypeScriptLanguageServiceAnnotationResult error) {
    return !StringUtil.equals(error.getSource(), "tslint");
  }

  /**
   * The suppression holder class is derived from the element, so the comment is placed according
   * to the enclosing construct. A null element gives null, and createMaybeSingletonList turns that
   * into an empty list.
   */
  public @Nullable TypeScriptSuppressByCommentFix getSuppressAction(@Nullable PsiElement element) {
    if (element != null) {
      final Class<? extends JSSuppressionHolder> aClass = JSInspectionSuppressor.getHolderClass(element);
      return new TypeScriptSuppressByCommentFix(aClass);
    }
    return null;
  }

  /**
   * Opens a file on the server. Nothing is sent for an invalid project, when the service was not
   * created or is disabled, for a file without a loaded document, or when there is no process.
   * After the server handles the open, the file goes to the compile queue, which itself does
   * nothing unless recompile-on-change is on.
   */
  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!isServiceCreated() || isDisabledByContext(file)) return;

    TypeScriptOpenEditorCommand command = createOpenEditorCommand(file);
    if (command == null) return;
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return;

    process.executeNoBlocking(command, null, serviceObject -> {
      addToCompileQueueWithUpdate(Collections.singletonList(file));
    });
  }


  /**
   * The service is unusable once the can-start state is NO, meaning no Node interpreter was found.
   * With recompile-on-change on, failures do not count. Otherwise it stays usable only while the
   * failure count is below getAliveCheckCount. Example: with a limit of 3, two failures still
   * allow use and a third disables it.
   */
  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO && (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  /**
   * Requires read access. When saving changed configs reports that a restart is needed, null is
   * returned and this pass gets no service diagnostics. Otherwise the file's update context is
   * built and handed to updateFilesAndGetErrors.
   */
  @Override
  public @Nullable CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final boolean needRestart = TypeScriptLanguageServiceUtil.saveChangedConfigs(file);
    if (needRestart) return null;
    JSLanguageServiceUpdateContext context = createUpdateContext(file.getVirtualFile());
    return updateFilesAndGetErrors(file, new JSFileHighlightingInfo(file.getVirtualFile(), context));
  }

  /**
   * Only TypeScript or JavaScript dialect files that have a virtual file, and only while the
   * service is enabled. The annotator checker provider must be the language-service one.
   * TypeScript files then always qualify, and JavaScript files qualify only when their config has
   * allowJs.
   */
  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !(holder.isTypeScript || holder.isJavaScript())) return false;
    VirtualFile context = file.getVirtualFile();
    if (context == null) return false;
    if (isDisabledByContext(context)) {
      return false;
    }
    if (!checkAnnotationProvider(file)) return false;
    if (holder.isTypeScript) return true;
    final TypeScriptConfig configForPsiFile = TypeScriptConfigUtil.getConfigForPsiFile(file);
    return configForPsiFile != null && configForPsiFile.allowJs();
  }

  /**
   * Checks that this file is annotated through the language-service checker provider. For any
   * other provider the service does not highlight it.
   */
  protected boolean checkAnnotationProvider(@NotNull PsiFile file) {
    final TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    return provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider;
  }

  @Override
  public boolean isAcceptable(@NotNull VirtualFile file) {
    return myFileFilter.value(file);
  }

  /**
   * Records whether a Node interpreter exists. When none does, it reports the error, shown only if
   * that state changed, and returns null. The ready consumer is created before the queue exists,
   * so it reads the queue through a Ref filled in later. The progress check, the suppression check
   * and the state are all handled before the queue is constructed. The initializer then sends the
   * first commands.
   */
  @Override
  protected @Nullable JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Must run under read access, which getInitializedCallback also asserts when it collects the
    // open files.
    final NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    final boolean hasInterpreter = interpreter != null;
    final ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));

    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    final Ref<TypeScriptLanguageServiceQueueImpl> serviceRef = Ref.create();
    final Consumer<JsonObject> readyConsumer = createReadyConsumer(serviceRef);
    // getServicePath is evaluated here and again for tsServicePath below. Each call recalculates
    // and refreshes the service directory.
    JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());

    if (protocol == null) {
      return null;
    }
    // The tool-window reporter is made active only when no failure has been recorded yet.
    final boolean setActive = myFailCount.get() == 0;
    JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter errorReporter =
      myToolWindowManager != null ?
      new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive) :
      myDefaultReporter;
    final Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    TypeScriptLanguageServiceQueueImpl service = null;
    TypeScriptServerState state = null;
    try {

      final String tsServicePath = getServicePath();
      // A cancellation thrown here is a RuntimeException. It reaches the catch block before
      // anything exists, so nothing is disposed.
      ProgressManager.checkCanceled();
      if (JSLinterExecutionSuppressor.executionIsSuppressed(tsServicePath)) {
        return null;
      }

      // The state and the queue each get their own new cache from separate createLSCache calls.
      // The state must exist first because the queue constructor takes it.
      state = createLanguageServiceState(protocol, errorReporter, createLSCache(), tsServicePath);
      service =
        new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter, createLSCache(), state);

      // The Ref is filled before the initializer runs. A ready message handled while the Ref is
      // still empty is ignored by the ready consumer.
      serviceRef.set(service);
      initializer.accept(service);
      JSLanguageServiceQueue.LOGGER.trace("New service queue was created and initialized: " + service.hashCode());
      return service;
    }
    catch (Error | RuntimeException error) {
      // release whatever was already created before rethrowing
      if (service != null) {
        Disposer.dispose(service);
      }
      else if (state != null) {
        Disposer.dispose(state);
      }
      throw error;
    }
  }

  /**
   * Builds the server state with an error filter applied to diagnostics for a path. An empty error
   * list is returned unchanged without needing read access. Otherwise the path is resolved to a
   * PSI file, and if that file is valid the list goes through postprocessErrors. Paths that
   * resolve to nothing keep their errors unchanged.
   */
  protected @NotNull TypeScriptServerState createLanguageServiceState(@NotNull JSLanguageServiceProtocol protocol,
                                                                      @NotNull JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter reporter,
                                                                      @NotNull TypeScriptLanguageServiceCache cacheData,
                                                                      @NotNull String servicePath) {
    final JSAnnotationErrorsFilter filter = (path, errors) -> {
      if (errors.isEmpty()) return errors;
      ApplicationManager.getApplication().assertReadAccessAllowed();
      final VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (vFile != null) {
        final PsiFile psiFile = PsiManager.getInstance(myProject).findFile(vFile);
        if (psiFile != null && psiFile.isValid()) {
          return postprocessErrors(psiFile, errors);
        }
      }
      return errors;
    };
    return new TypeScriptServerState(myProject, cacheData, protocol, reporter, filter, servicePath);
  }

  /**
   * Returns a new cache on each call. createLanguageServiceQueue calls it twice, once for the
   * state and once for the queue.
   */
  protected @NotNull TypeScriptLanguageServiceCache createLSCache() {
    return new TypeScriptLanguageServiceCache(myProject);
  }

  /**
   * Recomputes the service directory through the directory watcher and refreshes it on every call.
   * It is not cached here.
   */
  private @NotNull String getServicePath() {
    return TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
  }

  /**
   * Handles the server's ready message. A missing "message" object is logged as an error. Any
   * other failure, such as a missing "version", is caught and logged. The state is updated only
   * when the queue has been set and is still valid: the status becomes the process name plus the
   * normalized version, language-service info is stored only for a non-null version, and the
   * message bus is notified.
   */
  private @NotNull Consumer<JsonObject> createReadyConsumer(@NotNull Ref<TypeScriptLanguageServiceQueueImpl> serviceRef) {
    return el -> {
      try {
        final JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        final TypeScriptLanguageServiceQueueImpl queue = serviceRef.get();
        final JsonPrimitive version = message.getAsJsonPrimitive("version");
        @NlsSafe
        String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (queue != null && queue.isValid()) {
          final TypeScriptServerState state = queue.getServerState();
          state.setStatus(getProcessName() + " " + versionAsString);
          if (versionAsString != null) {
            // getServicePath needs read access, which this callback does not otherwise hold. The
            // locale is read from the current settings.
            state.setLanguageServiceInfo(new LanguageServiceInfo(ReadAction.compute(() -> getServicePath()), versionAsString, getLocale()));
          }
          myMessageBus.changed();
        }
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };
  }

  /**
   * Parses the default service options as a command line and returns the token after "--locale".
   * Example: "--locale de --strict" gives "de". "--strict --locale" gives null, because the flag
   * at index 1 is not before size minus 1, which is also 1. Blank options give null.
   */
  private @Nullable String getLocale() {
    final String paramsStr = mySettings.getDefaultServiceOptions();
    if (StringUtil.isEmptyOrSpaces(paramsStr)) return null;
    final List<String> params = ParametersListUtil.parse(paramsStr);
    final int indexOfLocale = params.indexOf("--locale");
    if (0 <= indexOfLocale && indexOfLocale < params.size() - 1) {
      return params.get(indexOfLocale + 1);
    }
    return null;
  }

  /**
   * Hook for subclasses. The default protocol talks to the server over standard output and
   * receives the settings, the ready and event consumers, the id "typescript" and the service
   * path. Requires read access.
   */
  protected @Nullable JSLanguageServiceProtocol createProtocol(@NotNull Consumer<?> readyConsumer, @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer(),
                                                       "typescript", tsServicePath);
  }

  /**
   * Server events are forwarded to the state only when a valid server is running at the moment the
   * event arrives. Events before that are dropped.
   */
  protected @NotNull Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    return el -> {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;
      serverState.processEvent(el);
    };
  }

  /**
   * Unit-test mode gets no tool window, so myToolWindowManager stays null and the default reporter
   * is used.
   */
  @Override
  protected @Nullable JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }
    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  /**
   * Listeners are notified after the base initialization so they see the tool window.
   */
  @Override
  protected void initToolWindow() {
    super.initToolWindow();
    myMessageBus.changed();
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }

  /**
   * Collects the initial open commands right away, under the read lock the caller holds. The
   * returned callback sends, in this order: the fixable-code request, the open and close of the
   * init file, the inferred-project options, the default-options external project, and the opens
   * for the collected files.
   */
  protected @NotNull Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialOpenCommands();
    return service -> {
      ReadAction.run(() -> {
        sendUpdateCodeFixesState(service);
        sendOpenFakeFile(service);
        sendSetCompilerOptionsForInferredProjects(service);
        sendDefaultOptionProject(service);
        sendInitialOpenState(service, commands);
      });
    };
  }

  /**
   * Sends an "open" and then a "close" for typescript/init.ts under the bundled compiler folder.
   * Both answers are ignored.
   */
  private static void sendOpenFakeFile(@NotNull JSLanguageServiceQueue service) {
    File file = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "typescript/init.ts");
    TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> open =
      new TypeScriptCommandWithArguments<>("open", new TypeScriptFileWithConfigArgs(file.getAbsolutePath()));
    TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> close =
      new TypeScriptCommandWithArguments<>("close", new TypeScriptFileWithConfigArgs(file.getAbsolutePath()));
    service.executeNoBlocking(open, answer -> {

    });
    service.executeNoBlocking(close, answer -> {

    });

  }

  /**
   * Only TypeScript queues are handled. The server is asked for the error codes it can fix, and
   * each primitive in the body array becomes a string, while non-primitives become "". The set
   * replaces the state's codes, which getServiceFixes reads. A missing or non-array body leaves
   * the previous codes in place.
   */
  private static void sendUpdateCodeFixesState(@NotNull JSLanguageServiceQueue service) {
    GetCodeFixesRequest fixes = new GetCodeFixesRequest();
    if (service instanceof TypeScriptLanguageServiceQueueImpl) {
      TypeScriptServerState state = ((TypeScriptLanguageServiceQueueImpl)service).getServerState();
      service.executeNoBlocking(fixes, answer -> {
        JsonObject nested = answer.getElement();
        JsonElement body = nested.get("body");
        if (body == null || !body.isJsonArray()) return;
        JsonArray array = body.getAsJsonArray();
        Set<String> result = StreamEx.of(array.iterator()).map(element -> {
          if (element.isJsonPrimitive()) {
            return element.getAsString();
          }
          return "";
        }).toSet();
        state.setErrorCodes(result);
      });
    }
  }

  /**
   * Each open command runs non-blocking, and its consumer is called once the server has handled
   * it. The map is a HashMap, so the files are not opened in any fixed order.
   */
  private static void sendInitialOpenState(@NotNull JSLanguageServiceQueue service,
                                           @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {

    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());

    initialCommands.forEach((command, consumer) -> {
      service.executeNoBlocking(command, null, serviceObject -> {
        consumer.accept(serviceObject);
      });
    });
  }

  /**
   * Gathers the main file, in main-file mode and when it exists, plus the opened files that pass
   * isAcceptable. Files without a loaded document get no command. Each command's consumer restarts
   * highlighting for its file, but only if the file is still valid and the project is not
   * disposed. With nothing to open, an empty map is returned.
   */
  protected @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialOpenCommands() {
    List<VirtualFile> toProcess = new ArrayList<>();
    VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, this::isAcceptable).keySet());

    if (toProcess.isEmpty()) {
      return Collections.emptyMap();
    }

    HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = new HashMap<>();

    for (VirtualFile vFile : toProcess) {
      final TypeScriptOpenEditorCommand command = createOpenEditorCommand(vFile);
      if (command != null) {
        Consumer<JSLanguageServiceObject> consumer = serviceObject -> ReadAction.run(() -> {
          if (!vFile.isValid() || myProject.isDisposed()) return;
          PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
          if (file != null) {
            DaemonCodeAnalyzer.getInstance(myProject).restart(file);
          }
        });
        commandsToConsumers.put(command, consumer);
      }
    }
    return commandsToConsumers;
  }

  /**
   * Default and disposed projects never use the service, whatever the useService setting says.
   */
  private boolean isEnabled() {
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }

  @Override
  public @Nullable TypeScriptLanguageServiceQueueImpl getProcessIfCreated() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcessIfCreated();
  }

  /**
   * Never starts the process. Returns null when no queue was created or the queue is no longer
   * valid.
   */
  public @Nullable TypeScriptServerState getServerStateIfStarted() {
    final TypeScriptLanguageServiceQueueImpl process = getProcessIfCreated();
    return getServerState(process);
  }

  /**
   * Null for a null queue, a queue of another type, or an invalid queue.
   */
  @Contract("null->null")
  private static TypeScriptServerState getServerState(@Nullable JSLanguageServiceQueue process) {
    return process instanceof TypeScriptLanguageServiceQueueImpl && checkState(process)
           ? ((TypeScriptLanguageServiceQueueImpl)process).getServerState()
           : null;
  }

  /**
   * Only a running server's queue is flushed. Before start-up this does nothing.
   */
  @Override
  public void flushCommandQueue() {
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushQueue();
    }
  }

  @TestOnly
  public void flushQueues() {
    flushCommandQueue();
  }

  /**
   * Requires read access. Files with no loaded document get null, and callers skip them. No
   * project file name is attached.
   */
  protected @Nullable TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager instance = FileDocumentManager.getInstance();
    final Document document = instance.getDocument(file);
    if (document == null) {
      return null;
    }
    return createOpenCommand(file, instance, document, null);
  }

  /**
   * Text is sent only for unsaved documents, as getDocumentText decides. For a saved document the
   * line count, the last line start and the length come from the document itself and the content
   * is null. For unsaved text the figures are computed from the separator-converted text. Example:
   * "a\nbc" gives 2 lines, a last line starting at 2, and a length of 4. A zero length always
   * sends "" rather than null. The timestamp is always -1.
   */
  protected @NotNull TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                                   @NotNull FileDocumentManager instance,
                                                                   @NotNull Document document,
                                                                   @Nullable String projectFileName) {
    final CharSequence contentToSend = getPreprocessedDocumentText(file, instance, document);
    final int lineCount;
    final int lastLineStartOffset;
    final long contentLength;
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
    return createOpenCommand(file, -1L, contentLength, lineCount, lastLineStartOffset, contentLength == 0 ? "" : contentToSend,
                             projectFileName);
  }

  /**
   * Does nothing when no default-options config exists or when its path cannot be normalized.
   * Otherwise the config is opened as an external project, and all highlighting restarts once the
   * server answers.
   */
  private void sendDefaultOptionProject(@Nullable JSLanguageServiceQueue queue) {
    VirtualFile config = TypeScriptLanguageServiceUtil.getDefaultOptionsConfig(myProject);
    if (config == null) {
      return;
    }
    String name = JSLanguageServiceUtil.normalizeNameAndPath(config);
    if (name == null) {
      return;
    }
    TypeScriptOpenExternalProjectRequest request = new TypeScriptOpenExternalProjectRequest(name);
    queue.executeNoBlocking(request, answer -> DaemonCodeAnalyzer.getInstance(myProject).restart());
  }


  /**
   * Needs a valid TypeScript state. Nothing is sent when there is neither a default config nor any
   * parsed default options. The map starts from the config's expanded raw options, and the parsed
   * default options are then added over it, so they win on key clashes. Example: the config says
   * target es5 and the options say es2020, so es2020 is sent. Highlighting restarts after the
   * answer.
   */
  private void sendSetCompilerOptionsForInferredProjects(@Nullable JSLanguageServiceQueue queue) {
    TypeScriptServerState state = getServerState(queue);
    if (state == null) {
      return;
    }
    VirtualFile config = state.getDefaultConfig();
    Map<String, Object> parsedOptions = TypeScriptLanguageServiceUtil.getDefaultOptions(myProject);
    if (config == null && parsedOptions.isEmpty()) {
      return;
    }
    var args = new SetCompilerOptionsForInferredProjectsArgs();

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(myProject);
    TypeScriptConfig tsConfig = service.parseConfigFile(config);
    Map<String, Object> options = new HashMap<>(tsConfig != null ? expandUrls(tsConfig) : Collections.emptyMap());
    SetCompilerOptionsForInferredProjectsRequest request =
      new SetCompilerOptionsForInferredProjectsRequest(args);
    // args.options holds the same map object, so the putAll on the next step is included in the
    // request.
    args.options = options;
    options.putAll(parsedOptions);
    queue.executeNoBlocking(request, answer -> DaemonCodeAnalyzer.getInstance(myProject).restart());
  }

  /**
   * Copies the raw compiler options, replacing path-valued keys (baseUrl, rootDir, rootDirs,
   * typeRoots) with the files the config resolved, as normalized local paths. A key whose file
   * cannot be resolved disappears. Example: baseUrl "./src" becomes the normalized absolute src
   * path. An empty option map is returned as it is.
   */
  private static @NotNull Map<String, Object> expandUrls(@NotNull TypeScriptConfig tsConfig) {
    Map<String, Object> options = tsConfig.getRawCompilerOptions();
    if (options.isEmpty()) return options;
    HashMap<String, Object> result = new HashMap<>();
    options.forEach((key, v) -> {
      switch (key) {
        case "baseUrl" -> addUrl(key, tsConfig.getBaseUrl(), result);
        case "rootDir" -> addUrl(key, tsConfig.getRootDirFile(), result);
        case "rootDirs" -> addUrls(key, tsConfig.getRootDirsFiles(), result);
        case "typeRoots" -> addUrls(key, tsConfig.getTypeRoots(), result);
        default -> result.put(key, v);
      }
    });
    return result;
  }

  /**
   * A null file or a path that cannot be created leaves the key out of the result.
   */
  private static void addUrl(@NotNull String key, @Nullable VirtualFile url, @NotNull Map<String, Object> result) {
    if (url == null) return;
    LocalFilePath path = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(url));
    if (path != null) {
      result.put(key, path);
    }
  }

  /**
   * Each resolvable file becomes a path, and entries whose path cannot be created are dropped. The
   * key is written only when at least one path remains.
   */
  private static void addUrls(@NotNull String key, @NotNull Collection<VirtualFile> urls, @NotNull Map<String, Object> result) {
    if (urls.isEmpty()) return;
    List<LocalFilePath> paths =
      ContainerUtil.mapNotNull(urls, url -> LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(url)));
    if (!paths.isEmpty()) {
      result.put(key, paths);
    }
  }

  /**
   * Hook for subclasses. The default passes every value straight to the command constructor.
   */
  protected @NotNull TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                                   long timeStamp,
                                                                   long contentLength,
                                                                   int lineCount,
                                                                   int lastLineStartOffset,
                                                                   @Nullable CharSequence content,
                                                                   @Nullable String projectFileName) {
    return new TypeScriptOpenEditorCommand(file, timeStamp, contentLength, lineCount, lastLineStartOffset, content, projectFileName);
  }

  /**
   * Returns the offset where the last line starts. Text ending in '\n' has an empty last line
   * starting at its length, and otherwise the last line starts one past the last '\n'. Without any
   * '\n', lastIndexOf gives -1, so the result is 0. Examples: "a\nbc" gives 2, "a\n" gives 2,
   * "abc" gives 0. A line count of 0 gives 0.
   */
  public static int getLastLineStartOffsetFromText(@NotNull CharSequence contentToSent, int lineCount) {
    if (lineCount == 0) return 0;
    return StringUtil.endsWithChar(contentToSent, '\n') ? contentToSent.length() :
           StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length()) + 1;
  }

  /**
   * Counts newlines plus one, so "" gives 1 and "a\n" gives 2. This matches
   * getLastLineStartOffsetFromText, which treats a trailing newline as starting an empty line.
   */
  public static int getLineCountForText(@NotNull CharSequence contentToSent) {
    return StringUtil.countNewLines(contentToSent) + 1;
  }

  /**
   * Null for a saved document. Otherwise the unsaved text has its line separators converted to the
   * file's original ones, and createOpenCommand takes its line counts and length from this
   * converted text.
   */
  protected final @Nullable CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file,
                                                                     @NotNull FileDocumentManager instance,
                                                                     @NotNull Document document) {
    final CharSequence text = getDocumentText(file, instance, document);
    if (text == null) return null;
    return JSLanguageServiceUtil
      .convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  /**
   * An unsaved document gives an immutable snapshot of its text, and a saved one gives null.
   * Subclasses can override what text is sent.
   */
  protected @Nullable CharSequence getDocumentText(@NotNull VirtualFile file,
                                                   @NotNull FileDocumentManager instance,
                                                   @NotNull Document document) {
    return instance.isDocumentUnsaved(document) ? document.getImmutableCharSequence() : null;
  }

  /**
   * Reads a compile answer. Without an object body the result is null. Generated files are
   * refreshed in the virtual file system so the outputs become visible. A missing generatedFiles
   * or processedFiles array yields an empty list. Diagnostics are parsed from the same body as an
   * EmitResult.
   */
  private @NotNull JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    return (serviceObject, answer) -> {
      final JsonObject element = answer.getElement();
      final JsonElement body = element.get(TypeScriptServerServiceImpl.BODY_FIELD);
      if (body != null && body.isJsonObject()) {
        final JsonObject bodyObject = body.getAsJsonObject();
        final List<String> emittedFiles = bodyObject.has(GENERATED_FILES_FIELD)
                                          ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(
                                            Objects.requireNonNull(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD)))
                                          : ContainerUtil.emptyList();
        if (!emittedFiles.isEmpty()) {
          TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
        }
        final List<String> processedFiles = bodyObject.has(PROCESSED_FILES_FIELD)
                                            ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(
                                              Objects.requireNonNull(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD)))
                                            : ContainerUtil.emptyList();
        List<JSAnnotationError> results = parseCompileResult(getGson(), bodyObject, myProject, getLanguageServiceInfo());
        return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
      }
      return null;
    };
  }

  /**
   * Returns null when there is no process or the path cannot be normalized. The update command is
   * queued before the diagnostics requests. Each request may be answered from the cache. When all
   * of them finish, the results are merged without duplicates in request order, global errors are
   * appended and the list is post-processed. In project-error mode the global errors are also
   * forced on the state and a project-wide error request is queued.
   */
  private @Nullable CompletableFuture<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull PsiFile psiFile,
                                                                                      @NotNull JSFileHighlightingInfo info) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) {
      return null;
    }

    final VirtualFile file = psiFile.getVirtualFile();
    final String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) {
      return null;
    }
    // Read once up front, so the project-error branch below and the check inside the callback can
    // disagree if the setting changes in between.
    final boolean projectErrors = isShowProjectErrors();
    updateImpl(info.updateContext, null);
    // A null config is passed on to appendGlobalErrors, which can report a missing config.
    @Nullable TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);
    final Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) return null;
    List<CompletableFuture<List<JSAnnotationError>>> futures = new ArrayList<>();
    for (JSLanguageServiceCacheableCommand command : commands) {
      // Fresh answers are parsed against this file's path, and cached lists are returned
      // unchanged.
      CompletableFuture<List<JSAnnotationError>> result = process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<>() {
        @Override
        public @Unmodifiable List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command,
                                                             @NotNull JSLanguageServiceObject object,
                                                             @NotNull JSLanguageServiceAnswer answer) {
          return parseGetErrorResult(answer, path);
        }

        @Override
        public @NotNull List<JSAnnotationError> processFromCache(@NotNull JSLanguageServiceCacheableCommand command,
                                                                 @NotNull List<JSAnnotationError> result) {
          return result;
        }
      });
      // A request the queue did not accept is skipped. If all are skipped, allOf completes at once
      // and only the global errors remain.
      if (result == null) {
        continue;
      }
      futures.add(result);
    }

    // The LinkedHashSet removes duplicates reported by more than one request while keeping the
    // semantic, syntactic, suggestion order. getNow does not wait here because allOf has already
    // completed.
    CompletableFuture<List<JSAnnotationError>> result = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
      Collection<JSAnnotationError> annotations = (Collection<JSAnnotationError>)StreamEx.of(futures).map(future -> future.getNow(
          ContainerUtil.emptyList())).nonNull().flatMap(Collection::stream)
        .collect(Collectors.toCollection(LinkedHashSet::new));
      appendGlobalErrors(process, config, annotations, file);
      List<JSAnnotationError> list = new ArrayList<>(annotations);
      list = postprocessErrors(psiFile, list);
      // Errors for the current editor are logged only when project errors are not shown and the
      // queue is still valid.
      if (checkState(process) && !isShowProjectErrors()) {
        updateErrorsForCurrentSelectedEditor(file, list);
      }
      return list;
    });

    if (projectErrors) {
      ArrayList<JSAnnotationError> force = new ArrayList<>();
      appendGlobalErrors(process, config, force, file);
      // The forced errors are owned by the normalized config path, or by the file's own path when
      // it has no config.
      String owner = config != null ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile()) : path;
      process.getServerState().forceProjectOwner(owner, force);
      queueProjectErrorsTask(process,
                             createProjectCommand(file, path));
    } else {
      // Outside project-error mode, any previously forced owner and its errors are cleared.
      process.getServerState().forceProjectOwner(null, Collections.emptyList());
    }

    return result;
  }

  /**
   * Requires the show-all-project-errors setting, plus one of these: unit-test mode, the project
   * flag saying the tool window is shown, or the TypeScript tool window being enabled.
   */
  protected boolean isShowProjectErrors() {
    return mySettings.isShowAllProjectErrors() &&
           (ApplicationManager.getApplication().isUnitTestMode() ||
            Boolean.TRUE.equals(myProject.getUserData(TypeScriptServiceProjectErrors.TOOL_WINDOW_IS_SHOWN)) ||
            TypeScriptCompilerSettings.isTypeScriptToolWindowEnable());
  }

  /**
   * Identity hook. Subclasses can rewrite the errors both for highlighting and inside the state's
   * error filter.
   */
  protected @NotNull List<JSAnnotationError> postprocessErrors(@NotNull PsiFile file, @NotNull List<JSAnnotationError> list) {
    return list;
  }

  /**
   * A missing body is handled as a possible internal error. An array body holds diagnostics for
   * this file alone. An object body holds per-file infos, and any other body, such as a primitive,
   * gives an empty list through parseAnnotationResult.
   */
  protected @Unmodifiable @NotNull List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    final JsonObject element = answer.getElement();
    final JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) {
      return processInternalError(element, path);
    }
    if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path,
                                     getGson().fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class),
                                     myProject, getLanguageServiceInfo());
    }
    return parseAnnotationResult(getGson(), bodyProperty, myProject, getLanguageServiceInfo());
  }

  /**
   * Null before the server is started and before a ready message with a version has been handled.
   */
  private LanguageServiceInfo getLanguageServiceInfo() {
    final TypeScriptServerState state = getServerStateIfStarted();
    return state != null ? state.getLanguageServiceInfo() : null;
  }

  /**
   * Only an answer with "success" false and a "message" becomes an error: one annotation carrying
   * the message at the given path. It is logged at error level in unit-test mode and as a warning
   * otherwise. Every other shape gives an empty list.
   */
  protected @Unmodifiable @NotNull List<JSAnnotationError> processInternalError(@NotNull JsonObject element, @NotNull String path) {
    final JsonElement successElement = element.get("success");
    final JsonElement messageElement = element.get("message");
    if (successElement != null && !successElement.getAsBoolean() && messageElement != null) {
      String errorMessage = messageElement.getAsString();
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        JSLanguageServiceQueue.LOGGER.error("Service internal error: " + errorMessage);
      }
      else {
        JSLanguageServiceQueue.LOGGER.warn("Service internal error: " + errorMessage);
      }
      return Collections.singletonList(new TypeScriptLanguageServiceAnnotationResult(errorMessage, path));
    }
    return ContainerUtil.emptyList();
  }

  private @NotNull Gson getGson() {
    return JSLanguageServiceUtil.getGson(this);
  }

  /**
   * Hook for subclasses. The default project-error request names only the file path.
   */
  protected @NotNull JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }


  /**
   * The update command is built from the context before the process is checked. It runs
   * non-blocking. Once the server handles it, the files named in the service object are queued for
   * compilation when recompile-on-change is on, and onChanges runs only if some file was found.
   * The return value is always null.
   */
  private @Nullable CompletableFuture<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context,
                                                          @Nullable Runnable onChanges) {
    final TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      if (!isEnabled()) return;
      List<VirtualFile> files = getFilesToUpdateFromServiceObject(serviceObject);
      if (!files.isEmpty()) {
        if (isReCompileOnChanges()) {
          addToCompileQueueWithUpdate(files);
        }
        if (onChanges != null) onChanges.run();
      }
    });
    return null;
  }

  /**
   * A file object yields its file when the path resolves locally. A command set yields the union
   * of its nested requests, collected recursively. Example: a set holding file objects for a.ts
   * and b.ts gives both files. Any other object gives an empty list.
   */
  private static @NotNull List<VirtualFile> getFilesToUpdateFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      LocalFilePath file = ((TypeScriptFileObject)object).file;
      if (file != null) {
        return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
      }
    }
    else if (object instanceof TypeScriptCommandSetRequest) {
      ArrayList<VirtualFile> result = new ArrayList<>();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> result.addAll(getFilesToUpdateFromServiceObject(obj)));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Contents are put in two steps, open documents first and unsaved documents second, so an
   * unsaved document replaces the open entry for the same file.
   */
  protected @NotNull TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = new HashMap<>(context.getTimestamps());

    Map<VirtualFile, Document> contents = new HashMap<>();
    contents.putAll(context.getOpenContents());
    contents.putAll(context.getUnsavedContents());
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  private @NotNull GlobalSearchScope getScope() {
    GlobalSearchScope scope = TypeScriptCompilerConfigUtil.getCompileScope(myProject);
    return scope;
  }

  /**
   * Three sync requests for the same file and non-standard project file name. The list order
   * (semantic, syntactic, suggestion) becomes the order of the merged diagnostics in
   * updateFilesAndGetErrors.
   */
  protected @NotNull Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file,
                                                                                       @NotNull String path) {
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);

    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projectFileName);
    return List.of(semantic, syntactic, suggestion);
  }

  /**
   * Main-file mode needs both the settings to allow it and a non-empty main file path.
   */
  protected boolean isMainFileContext() {
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  /**
   * A non-object body, a null result, or missing or empty infos give an empty list. Otherwise each
   * info's diagnostics are parsed against that info's own file path. Duplicates across files are
   * dropped by the LinkedHashSet before the immutable copy.
   */
  private static @Unmodifiable @NotNull List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson,
                                                                                      @NotNull JsonElement bodyProperty,
                                                                                      Project project,
                                                                                      LanguageServiceInfo languageServiceInfo) {
    if (!bodyProperty.isJsonObject()) {
      return ContainerUtil.emptyList();
    }
    final TypeScriptDiagnosticsResponse result = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.class);
    Collection<JSAnnotationError> results = new LinkedHashSet<>();
    if (result == null || result.infos == null || result.infos.length == 0) {
      return ContainerUtil.emptyList();
    }
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
      results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics, project, languageServiceInfo));
    }
    return List.copyOf(results);
  }

  /**
   * Same per-file parsing as parseAnnotationResult, but the body is read as an EmitResult whose
   * diagnostics array holds the per-file infos.
   */
  private static @Unmodifiable @NotNull List<JSAnnotationError> parseCompileResult(@NotNull Gson gson,
                                                                                   @NotNull JsonElement bodyProperty,
                                                                                   Project project,
                                                                                   LanguageServiceInfo languageServiceInfo) {
    if (!bodyProperty.isJsonObject()) {
      return ContainerUtil.emptyList();
    }
    final EmitResult result = gson.fromJson(bodyProperty, EmitResult.class);
    Collection<JSAnnotationError> results = new LinkedHashSet<>();
    if (result == null || result.diagnostics.length == 0) {
      return ContainerUtil.emptyList();
    }
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.diagnostics) {
      results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics, project, languageServiceInfo));
    }
    return List.copyOf(results);
  }

  /**
   * A null array gives an empty list. Otherwise each diagnostic maps one-to-one, in order, to an
   * annotation for fileName, and the result is an immutable list.
   */
  public static @Unmodifiable @NotNull List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                                       TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics @Nullable [] diagnostics, Project project, @Nullable LanguageServiceInfo languageServiceInfo) {
    if (diagnostics == null) return ContainerUtil.emptyList();
    return List.copyOf(ContainerUtil
                         .map(diagnostics,
                              diagnostic -> TypeScriptLanguageServiceAnnotationResult.buildAnnotation(fileName, diagnostic, project, languageServiceInfo)));
  }

  /**
   * In main-file mode only the main file is compiled, whichever files changed, and a main path
   * that does not resolve compiles nothing. Otherwise each name is resolved through the local file
   * system, and unresolved names are dropped.
   */
  private void addToCompileQueue(@NotNull Collection<@NotNull String> fileNames) {
    if (TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
      String path = mySettings.getMainFilePath();
      final VirtualFile main = LocalFileSystem.getInstance().findFileByPath(path);
      if (main != null) {
        queueCompileTask(main);
      }
      return;
    }


    StreamEx.of(fileNames)
      .map(el -> LocalFileSystem.getInstance().findFileByPath(el))
      .nonNull()
      .forEach(this::queueCompileTask);
  }


  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  /**
   * The project-error request is sent without waiting and without a result handler. An invalid
   * queue sends nothing.
   */
  private static void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                             @NotNull JSLanguageServiceCommand command) {
    if (!checkState(process)) return;


    process.executeNoBlocking(command, null);
  }


  /**
   * Only in-scope, valid TypeScript files are queued, and only while the server is running. The
   * Update identity is the file path, so repeated changes to one file share an identity. Validity
   * is checked again when the update runs because the file may be deleted while it waits. The
   * compile is implicit, so it may become a whole-project compile.
   */
  private void queueCompileTask(@NotNull final VirtualFile path) {
    if (!getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) return;
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addUpdate(new Update(path.getPath()) {
        @Override
        public void run() {
          if (!path.isValid()) return;
          ReadAction.run(() -> compileFile(path, false));
        }
      });
    }
  }


  /**
   * Applies only with deprecated settings and an out directory whose value contains "$". In that
   * case the module's content root and source root are sent so the out directory can be expanded
   * per file.
   */
  private void setMacroParamsIfNeeded(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    if (!mySettings.useDeprecatedSettings() || !mySettings.isHasOutDirectory()) return;
    final String outDir = mySettings.getOutDirectory();
    if (StringUtil.isEmpty(outDir) || !outDir.contains("$")) return;
    final Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
    args.contentRootForMacro = LocalFilePath.create(info.first);
    args.sourceRootForMacro = LocalFilePath.create(info.second);
  }

  /**
   * Hook that looks up the config id under a read action, so callers need not hold one.
   */
  protected @Nullable String getConfigForFile(@NotNull VirtualFile file) {
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  /**
   * In main-file mode, when not in dumb mode, an import graph is built from the main file. A file
   * that graph does not reach gets a "no main reference" error, and the config checks are skipped.
   * Otherwise a file without a config gets a "no config" error unless skipConfigNotFoundError
   * applies. For a file with a config, the config diagnostics cached on the state are appended
   * under the config's path.
   */
  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable TypeScriptConfig config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {

    if (isMainFileContext()) {
      VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          if (DumbService.isDumb(myProject)) return;
          JSImportGraph graph = new JSImportGraph(TypeScriptFileImportsFactory.createFileImports(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(new TypeScriptLanguageServiceAnnotationResult(JavaScriptBundle.message("typescript.service.no.main.reference"),
                                                                      TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult(JavaScriptBundle.message("typescript.service.no.config"), TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }
    if (config == null) return;

    final TypeScriptServerState serverState = process.getServerState();
    final String ConfigPath = config.getConfigFile().getPath();
    final JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(ConfigPath);
    // No diagnostics are cached for this config yet, so nothing is added.
    if (configErrors == null) return;
    final JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    final JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) return;

    final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);

    // Config diagnostics are attributed to the config file, with the path in system-dependent
    // form, not to the file being highlighted.
    results.addAll(parseDiagnosticsForFile(FileUtil.toSystemDependentName(ConfigPath), diagnostics, myProject, getLanguageServiceInfo()));
  }

  /**
   * An empty path gives null without a file-system lookup. A path that does not resolve also gives
   * null.
   */
  private @Nullable VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  /**
   * The missing-config error is suppressed when default service options are set, when deprecated
   * settings or main-file mode are in use, or for files that are not acceptable TypeScript files,
   * such as JavaScript files.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() || mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }


  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @NotNull List<JSAnnotationError> results) {
    getReporter().logCurrentErrors(file, results);
  }


  /**
   * A null queue counts as not running. Otherwise the queue's own validity decides.
   */
  protected static boolean checkState(@Nullable final JSLanguageServiceQueue process) {
    if (process == null) return false;
    return process.isValid();
  }

  /**
   * Reports only when the can-start state differs from the previous one, so repeated start
   * attempts without an interpreter show the error once. The report waits until the project is
   * initialized, then runs on the UI thread unless the project has been disposed. It logs the Node
   * error to the tool window and restarts highlighting. Nothing is scheduled when the project is
   * not open.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(() -> {
        if (myToolWindowManager != null) {
          myToolWindowManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(JavaScriptBundle.message("javascript.service.node.error")),
                                               mySettings.isRecompileOnChanges() || mySettings.useServiceForProjectsWithoutConfig());
        }
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, myProject.getDisposed());
      if (myProject.isOpen()) {
        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
      }
    }
  }

  /**
   * Used in the status text set by the ready consumer and in the tool-window reporter.
   */
  @Override
  protected @NlsSafe @NotNull String getProcessName() {
    return "TypeScript";
  }

  /**
   * A queue is alive only if the base check passes and its TypeScript server state also reports
   * itself valid.
   */
  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
      return false;
    }
    final TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();
    return serverState.isServiceValid();
  }

  /**
   * When checkCanUseService fails, service completions are not merged in at all (NON).
   */
  @Override
  public @NotNull CompletionMergeStrategy getCompletionMergeStrategy(@NotNull CompletionParameters parameters,
                                                                     @NotNull PsiFile file,
                                                                     @NotNull PsiElement context) {
    CompletionMergeStrategy strategy = checkCanUseService() ? TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, file, context)
                   : CompletionMergeStrategy.NON;
    return strategy;

  }

  /**
   * The service is used for navigation only where the IDE's own resolution gives nothing. A leaf
   * is first replaced by its parent. A poly-variant reference qualifies with no results or with a
   * too-many-candidates result. An ES6 from clause qualifies when it resolves to nothing. A JSX
   * attribute qualifies when its reference resolves to null. Every other element is refused.
   */
  @Override
  protected boolean canUseServiceForNavigation(@NotNull PsiElement place) {
    if (!super.canUseServiceForNavigation(place)) return false;
    if (place instanceof LeafElement) {
      place = place.getParent();
    }
    if (place instanceof PsiPolyVariantReference) {
      ResolveResult[] results = ((PsiPolyVariantReference)place).multiResolve(false);
      return results.length == 0 ||
             JSResolveResult.isTooManyCandidatesResult(results);
    }
    else if (place instanceof ES6FromClause) {
      return ((ES6FromClause)place).resolveReferencedElements().isEmpty();
    }
    else if (place instanceof XmlAttribute) {
      if (DialectDetector.isJSX(place)) {
        PsiReference reference = place.getReference();
        if (reference != null && reference.resolve() == null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Starts from isAcceptable. When the context file's config has resolveJsonModule, .json files
   * that are in that config's import graph are accepted too. Example: data.json imported from a
   * file in that config is included, and an unrelated config.json is not. A null context file
   * keeps the plain filter.
   */
  @Override
  @RequiresReadLock
  public @NotNull
  JSLanguageServiceUpdateContext createUpdateContext(@Nullable VirtualFile contextFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Predicate<VirtualFile> condition = this::isAcceptable;
    if (contextFile != null) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, contextFile);
      if (config != null && config.resolveJsonModule()) {
        final JSImportGraph graph = JSConfigGraphCache.getService(myProject).getGraph(config);
        condition = f -> StringUtil.endsWith(f.getName(), ".json") && graph.containsFile(f) || isAcceptable(f);
      }
    }
    return JSHighlightingInfoBuilder.createUpdateContext(myProject, condition);
  }
}
