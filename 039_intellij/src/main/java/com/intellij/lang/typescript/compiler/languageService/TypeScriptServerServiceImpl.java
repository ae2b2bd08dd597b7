/*
 * Connects the IDE to a TypeScript language-service process that speaks a JSON request and answer
 * protocol. It decides which files the service may see, builds the queue and its
 * TypeScriptServerState, and pushes open and unsaved file contents. It asks for diagnostics,
 * completions, code fixes and compile output, then turns the JSON answers into annotation errors.
 * createLanguageServiceQueue starts the flow, and its initializer sends the setup commands in a
 * fixed order. After that, highlight, completion and compile requests each sync file contents
 * through updateImpl before sending their own command. Shared mutable state lives in the server
 * state returned by getServerStateIfStarted, which stays null until a valid queue exists; deferred
 * compiles and option re-sends are queued on it as Update objects.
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
import com.intellij.lang.javascript.psi.JSProperty;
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
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.text.SemVer;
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
   * JSON keys read from service answers. The compile result processor reads body, generatedFiles
   * and processedFiles. appendGlobalErrors reads body.diagnostics from the config diagnostics
   * cached on the server state.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  public static final String DIAGNOSTICS_FIELD = "diagnostics";

  /**
   * The status bar widget appears only after the service process has been created, so projects
   * that never start the service show nothing.
   */
  @Override
  public boolean showStatusBar() {
    return isServiceCreated();
  }

  @Override
  protected @NlsSafe @NotNull String getProcessName() {
    return "TypeScript";
  }

  /**
   * Null until a valid queue exists; once it does, the version comes from the ready message
   * handled by createReadyConsumer, so it can also stay null if that message has not arrived yet.
   */
  @Override
  public @Nullable SemVer getServiceVersion() {
    TypeScriptServerState state = getServerStateIfStarted();
    return (state != null) ? state.getServerVersion() : null;
  }

  /**
   * The service container uses this constructor; the two-argument one is marked NonInjectable and
   * lets subclasses pass a different console id.
   */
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
    // The filter has three tiers. Files failing IS_VALID_FILE_FOR_SERVICE are rejected at once,
    // and files matching ACCEPTABLE_TS_FILE are accepted without a read action. Any other file
    // needs config lookup under a read lock and is rejected while indexing (dumb mode), because
    // config resolution cannot run then.
    myFileFilter = instance -> {
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(instance)) return false;

      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(instance)) return true;
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) return false;
        return isAcceptableNonTsFile(project, service, instance);
      });
    };

    // Runs for every config change until this service is disposed, since `this` is passed as the
    // listener's parent disposable. Nothing happens while no valid server state exists.
    TypeScriptConfigService.Provider.get(project).addConfigListener(config -> {
      TypeScriptServerState state = getServerStateIfStarted();
      if (state == null) {
        return;
      }
      // Clearing the compiled flag makes the next non-explicit compileFile for this config compile
      // the whole project again through compileProject.
      state.clearCompiledProject(config.getPath());

      // Only a change to the default-options config needs the inferred-project options sent again;
      // changes to other configs stop here.
      VirtualFile defaultConfig = state.getDefaultConfig();
      if (defaultConfig == null || !defaultConfig.equals(config)) {
        return;
      }
      // The re-send is deferred as an Update keyed by the config file instead of running inside
      // the listener callback.
      state.addUpdate(new Update(defaultConfig) {
        @Override
        public void run() {
          // A read action is needed because sending the options parses the config file.
          // getProcessIfCreated may be null by the time this runs, and
          // sendSetCompilerOptionsForInferredProjects returns early in that case.
          ReadAction.run(() -> sendSetCompilerOptionsForInferredProjects(getProcessIfCreated()));
        }
      });
    }, this);
  }

  /**
   * Decides for files that are not TypeScript. Only JavaScript file types qualify, and only when
   * the config chosen for direct includes has allowJs set. For example, a .js file under a
   * tsconfig with allowJs true is accepted, while the same file with no config is rejected.
   * Subclasses can override this to widen or narrow the rule.
   */
  protected boolean isAcceptableNonTsFile(@NotNull Project project, @NotNull TypeScriptConfigService service, @NotNull VirtualFile instance) {
    FileType type = instance.getFileType();
    if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) return false;
    // allow js if apply to a js file
    TypeScriptConfig config = service.getDirectIncludePreferableConfig(instance);
    return config != null && config.allowJs();
  }


  /**
   * Does nothing unless the service already runs. An empty compiler id reloads every project the
   * service knows; otherwise only the project whose config path is the id is reloaded.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) return;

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

    // Cache reset comes after the reload command so that cached diagnostics from before the reload
    // are not reused for later requests.
    process.resetCaches();
  }

  /**
   * Receives file-system changes. When recompile-on-changes is on, the changed files go to the
   * compile queue. Whatever the setting, each change is recorded on the server state, whose
   * changed-content set setUpdateForVfsChangedFiles turns into reload commands before the next
   * compile.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull Collection<UpdateFileInfo> updates) {
    if (!isEnabled()) return;

    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(updates.stream().map(el -> el.getFile()).collect(Collectors.toSet()));
    }

    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      updates.forEach(el -> serverState.addFileToContentChangedQueue(el));
    }
  }

  /**
   * Wraps the real work in a read action, because the caller may be a service callback thread that
   * holds no read lock.
   */
  private void addToCompileQueueWithUpdate(@NotNull Collection<VirtualFile> files) {
    ReadAction.run(() -> addToCompileQueueWithUpdateImpl(files));
  }

  /**
   * Settings are checked again here, because this also runs from asynchronous service callbacks
   * after the settings may have changed.
   */
  private void addToCompileQueueWithUpdateImpl(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (!isReCompileOnChanges() || !isEnabled()) return;

    List<String> fileNames = getFileNamesForCompilation(files);
    // An empty list means nothing in the compile scope changed (for example, only generated output
    // files), so no sync update and no compile is queued.
    if (fileNames.isEmpty()) return;

    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // A content-sync update is queued ahead of the per-file compile tasks that addToCompileQueue
      // adds next. It uses a TypeScriptCompileUpdater key, so repeated calls share one identity.
      // It builds a context for no particular file, so the service receives current contents
      // before compiling. Priority 10 sets it apart from the compile updates, which use the
      // default constructor.
      serverState.addUpdate(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          if (isServiceCreated()) {
            JSLanguageServiceUpdateContext context = ReadAction.compute(() -> createUpdateContext(null));
            update(context);
          }
        }
      });
    }
    addToCompileQueue(fileNames);
  }

  /**
   * Identity object for the content-sync Update. equals and hashCode depend only on the class, so
   * any two instances are equal. A queue that compares update identities therefore treats every
   * queued sync as the same update.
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
   * The cast holds because createLanguageServiceQueue is the only factory here and it builds
   * TypeScriptLanguageServiceQueueImpl.
   */
  @Override
  protected @Nullable TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  /**
   * Lets tests fail fast with a clear message instead of a null dereference later.
   */
  @TestOnly
  public void assertProcessStarted() {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) {
      throw new IllegalStateException("The language service process was not started");
    }
  }

  /**
   * Keeps only files that are local, still valid, inside the compile scope and not tagged with
   * GENERATED_FILE_MARKER. The marker check keeps emitted output from triggering compiles of its
   * own. Names that normalize to null are dropped by mapNotNull. For example, saving a.ts together
   * with its marked a.js output yields only the normalized path of a.ts.
   */
  private @NotNull List<String> getFileNamesForCompilation(@NotNull Collection<VirtualFile> files) {
    GlobalSearchScope scope = getScope();
    List<String> res = ContainerUtil.mapNotNull(
      files,
      el -> el.isInLocalFileSystem() && el.isValid() && scope.accept(el) && null == el.getUserData(JSLanguageServiceQueue.Holder.GENERATED_FILE_MARKER) ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(el) : null);
    assert res != null;
    return res;
  }

  /**
   * Returns null when no process exists, so callers must treat null as no completion results.
   * Requires a read lock, because both the update context and the file position are computed from
   * the current document.
   */
  @Override
  public CompletableFuture<List<TypeScriptService.CompletionEntry>> getCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                       @NotNull Document document,
                                                                                       int offset,
                                                                                       @NotNull CompletionParameters parameters) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;

    JSLanguageServiceUpdateContext context = createUpdateContext(virtualFile);

    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, offset);
    JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args);

    // update is called before execute so that the content-sync command is submitted before the
    // completion request, and the service sees the text the offset refers to.
    update(context);

    JSLanguageServiceCommandProcessor<List<TypeScriptService.CompletionEntry>> completionProcessor = createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  /**
   * Deserializes the answer into TypeScriptCompletionResponse and wraps each body entry as a
   * TypeScriptServerServiceCompletionEntry. A null response or body yields an empty list. Any
   * exception during parsing is logged and also yields an empty list, so a malformed answer never
   * completes the future exceptionally. The raw List cast widens the mapped entry type to the
   * interface type.
   */
  private final @NotNull JSLanguageServiceCommandProcessor<List<TypeScriptService.CompletionEntry>> myCompletionDefaultProcessor = (serviceObject, answer) -> {
    JsonObject obj = answer.getElement();

    try {
      TypeScriptCompletionResponse response = getGson().fromJson(obj, TypeScriptCompletionResponse.class);
      if (response == null || response.body == null) return ContainerUtil.emptyList();

      return (List)ContainerUtil.map(response.body, TypeScriptServerServiceCompletionEntry::new);
    }
    catch (Exception e) {
      JSLanguageServiceQueue.Holder.LOGGER.error(e.getMessage(), e);
      return ContainerUtil.emptyList();
    }
  };

  /**
   * Unlike getCompletionItems, this sends no content update. The request carries only the names of
   * the given items plus the same file position, and answers go through the same processor as
   * plain completion.
   */
  @Override
  public @Nullable CompletableFuture<List<TypeScriptService.CompletionEntry>> getDetailedCompletionItems(@NotNull VirtualFile file,
                                                                                                         @NotNull List<? extends TypeScriptService.CompletionEntry> items,
                                                                                                         @NotNull Document document,
                                                                                                         int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;

    CompletionDetailsRequest request = new CompletionDetailsRequest(ContainerUtil.map(items, (item) -> item.getName()));

    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, file, document, positionInFileOffset);

    JSLanguageServiceCommandProcessor<List<TypeScriptService.CompletionEntry>> completionProcessor = createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Override
  public @Nullable TypeScriptServerServiceSettings getServiceSettings() {
    return null;
  }

  /**
   * The file argument is ignored; the result depends only on whether the service is enabled for
   * the whole project.
   */
  @Override
  public boolean isDisabledByContext(@NotNull VirtualFile file) {
    return !TypeScriptLanguageServiceUtil.isServiceEnabled(myProject);
  }

  /**
   * Falls back to the plain language name while no valid server state exists; after that, the text
   * comes from the state.
   */
  @Override
  public @NotNull @Nls String getStatusText() {
    TypeScriptServerState started = getServerStateIfStarted();
    if (started == null) {
      return JavaScriptBundle.message("typescript.language.simple.name");
    }
    return started.getStatus();
  }

  /**
   * Override points for subclasses that need a different completion command or answer parser. The
   * default processor is a single shared instance.
   */
  protected @NotNull JSLanguageServiceCommandProcessor<List<TypeScriptService.CompletionEntry>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  protected @NotNull JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args) {
    return new TypeScriptCompletionsCommand(args);
  }

  /**
   * Always returns null even though the sync runs. Callers get no completion signal; they rely on
   * later commands being submitted after this one.
   */
  @Override
  public @Nullable CompletableFuture<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    updateImpl(context);
    return null;
  }

  /**
   * Returns null when there is no valid process, when the file is a definition file, or when the
   * file is not an acceptable TypeScript file. Explicit requests are forced and ask for a rich
   * response. Implicit ones respect compileOnSave and, the first time a config is seen, compile
   * the whole project instead of one file.
   */
  @Override
  public @Nullable CompletableFuture<JSLanguageServiceResultContainer> compileFile(@NotNull VirtualFile file, boolean explicit) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) return null;

    TypeScriptServerState state = process.getServerState();

    String path = file.getPath();
    if (TypeScriptUtil.isDefinitionFile(path)) return null;
    if (!TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) return null;

    TypeScriptConfig config = ReadAction.compute(() -> TypeScriptConfigService.Provider.get(myProject).getPreferableConfig(file));
    // Blocks only implicit compiles, and only when the config states compileOnSave explicitly and
    // sets it to false. A config that omits the option still compiles on save, and an explicit
    // user request overrides a false value.
    if (config != null && !explicit && config.hasExplicitCompileOnSave() && !config.compileOnSave()) return null;

    // Files changed on disk since the last sync are reloaded first, so the compile works on
    // current content.
    setUpdateForVfsChangedFiles(process);

    // Example: the first save in a project with tsconfig.json finds the project not yet compiled
    // and compiles the whole project, which marks it compiled. Later saves in that project reach
    // the single-file path below.
    if (!explicit && config != null) {
      String projectName = config.getConfigFile().getPath();
      if (!state.isProjectCompiled(projectName)) {
        return compileProject(config.getConfigFile());
      }
    }

    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.richResponse = explicit;
    args.forced = explicit;
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    // Without a config the project file name stays null, and the service decides which project the
    // file belongs to.
    args.projectFileName = config != null ? LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile())): null;
    setMacroParamsIfNeeded(args, file);
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one non-blocking reload per file in the state's changed-content set, and the answers are
   * ignored. An empty set sends nothing.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getChangedContentFiles();
    if (files.isEmpty()) return;

    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  /**
   * Marks the project compiled before anything is sent, so compileFile calls made while this runs
   * take the single-file path instead of starting another project compile. It then sends a status
   * command, and the answer chooses between one forced compile of the whole project and separate
   * compiles of each file.
   */
  @Override
  public @Nullable CompletableFuture<JSLanguageServiceResultContainer> compileProject(@NotNull VirtualFile config) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) return null;

    TypeScriptServerState state = process.getServerState();
    state.setProjectCompiled(config.getPath());
    setUpdateForVfsChangedFiles(process);

    StatusCommand command = new StatusCommand();
    CompletableFuture<TypeScriptStatusResponse> future = process.execute(command, (serviceObject, answer) -> {
      Gson gson = JSLanguageServiceUtil.getGson(this);
      TypeScriptStatusResponse response = gson.fromJson(answer.getElement(), TypeScriptStatusResponse.class);
      return response;
    });

    if (future == null) return null;
    return future.thenCompose((response) -> {
      if (response == null) return null;

      StatusResponseBody body = response.body;
      // When the service reports compileOverride, it compiles the project itself in one forced
      // request with a rich response.
      if (body != null && body.compileOverride) {
        TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
        args.richResponse = true;
        args.forced = true;
        args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config));
        return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
      }


      // Otherwise every node of the config's import graph is compiled explicitly through
      // compileFile; null futures (files that compileFile refuses) are dropped. The graph is read
      // under a read action because config parsing and the graph cache need it. A config that
      // fails to parse yields an empty list.
      List<CompletableFuture<JSLanguageServiceResultContainer>> list = ReadAction.compute(() -> {
        TypeScriptConfig tsConfig = TypeScriptConfigService.Provider.parseConfigFile(myProject, config);
        if (tsConfig == null) return ContainerUtil.emptyList();

        JSImportGraph graph = JSConfigGraphCache.getService(myProject).getGraph(tsConfig);
        return StreamEx.of(graph.getNodes())
          .map(el -> compileFile(el, true))
          .nonNull()
          .toImmutableList();
      });
      // Waits for all per-file compiles and merges their result containers into one.
      return sequenceFuture(list).thenApply(el -> JSLanguageServiceResultContainer.compose(el));
    });
  }

  /**
   * Turns a list of futures into a future of their results in input order, dropping null results.
   * The get calls do not block, because they run only after allOf has completed. If any input
   * fails, allOf completes exceptionally, thenApply is skipped and the returned future fails too.
   * An empty input completes at once with an empty list.
   */
  public static <R> @NotNull CompletableFuture<List<R>> sequenceFuture(@NotNull List<CompletableFuture<R>> futures) {
    CompletableFuture<List<R>> future = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
      .thenApply(v ->
                   futures.stream()
                     .map(el -> {
                       try {
                         return el.get();
                       }
                       catch (InterruptedException | ExecutionException e) {
                         throw new RuntimeException(e);
                       }
                     })
                     .filter(Objects::nonNull)
                     .collect(Collectors.toList()));
    assert (future != null);
    return future;
  }

  /**
   * Either argument may be null; a null argument is sent as a null field. needFileNameList asks
   * the service to include the project's file names. Returns null when no valid process exists.
   */
  public @Nullable CompletableFuture<@Nullable TypeScriptProjectInfoResponse> getProjectInfo(@Nullable VirtualFile config,
                                                                                             @Nullable VirtualFile file) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) return null;

    ProjectInfoRequestArgs args = new ProjectInfoRequestArgs();
    args.file = file != null ? LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)) : null;
    args.projectFileName = config != null ? LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config)) : null;
    args.needFileNameList = true;
    ProjectInfoRequest request = new ProjectInfoRequest(args);
    return sendCommand(request, (serviceObject, answer) -> {
      Gson gson = JSLanguageServiceUtil.getGson(this);
      TypeScriptProjectInfoResponse response = gson.fromJson(answer.getElement(), TypeScriptProjectInfoResponse.class);
      return response;
    });
  }

  /**
   * Skipped when the project check fails or the service was never created. It is also skipped when
   * the service is disabled for the project, except in unit-test mode with service use not set to
   * DO_NOT_USE, so tests can exercise close without enabling the setting.
   */
  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) return;
    if (!isServiceCreated() || (isDisabledByContext(file) &&
                                !(TypeScriptLanguageServiceUtil.ourUseService != TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.DO_NOT_USE && ApplicationManager.getApplication().isUnitTestMode()))) {
      return;
    }

    // In main-file mode the main file is kept open in the service even after its last editor
    // closes, because diagnostics for other files depend on it.
    if (mySettings.useMainFile()) {
      VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }

    String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);

    TypeScriptFileObject arguments = new TypeScriptFileObject();
    TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = LocalFilePath.create(normalizeNameAndPath);

    sendCommand(command);
  }

  /**
   * Fixes come from the service when the server lists the error code as fixable, or when the error
   * did not come from the TypeScript compiler (source "tslint"). Compiler errors with other codes
   * get only a suppress-by-comment action. Suggestions never get that action. Results that are not
   * TypeScript service results, or whose code is -1, get nothing.
   */
  @Override
  public @NotNull Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file,
                                                                        PsiElement element,
                                                                        @NotNull JSAnnotationError result) {
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult typescriptResult)) return ContainerUtil.emptyList();

    int code = typescriptResult.getErrorCode();
    if (code == -1) return ContainerUtil.emptyList();

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    // Without a process the fixable-code set is empty, so compiler errors can then only be
    // suppressed.
    Set<String> tsCompilerCodesErrorCodes = process == null ? Collections.emptySet() : process.getServerState().myErrorCodeFixes;
    boolean isSuggestion = "suggestion".equals(result.getCategory());

    boolean isTSCompilerError = isTSCompilerError(typescriptResult);
    if (tsCompilerCodesErrorCodes.contains(String.valueOf(code)) || !isTSCompilerError) {
      // A PSI file without a virtual file cannot be addressed in a fix request, so only the
      // suppress action (for non-suggestions) is offered.
      if (file.getVirtualFile() == null) {
        return isSuggestion ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
      }

      TypeScriptLanguageServiceFixSet set = createFixSet(file, myQuickFixCache, typescriptResult);

      ArrayList<IntentionAction> resultActions = new ArrayList<>(set.getFixes());
      // For example, a fixable compiler error yields the service fixes plus suppress-by-comment; a
      // tslint error yields only the service fixes.
      if (!isSuggestion && isTSCompilerError) {
        TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
        if (suppressByCommentFix != null) {
          resultActions.add(suppressByCommentFix);
        }
      }
      return resultActions;
    }

    return isSuggestion ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
  }

  protected @NotNull TypeScriptLanguageServiceFixSet createFixSet(@NotNull PsiFile file,
                                                                  @NotNull JSLanguageServiceFileCommandCache cache,
                                                                  @NotNull TypeScriptLanguageServiceAnnotationResult typescriptResult) {
    return new TypeScriptLanguageServiceFixSet(file.getProject(), cache, file.getVirtualFile(), typescriptResult, null);
  }

  /**
   * Every source other than "tslint", including a null source, counts as a compiler error.
   */
  private static boolean isTSCompilerError(@NotNull TypeScriptLanguageServiceAnnotationResult error) {
    return !StringUtil.equals(error.getSource(), "tslint");
  }

  /**
   * The suppression comment is placed according to the holder class that JSInspectionSuppressor
   * finds for the element. A null element gives no action, which createMaybeSingletonList turns
   * into an empty list.
   */
  public @Nullable TypeScriptSuppressByCommentFix getSuppressAction(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    Class<? extends JSSuppressionHolder> aClass = JSInspectionSuppressor.getHolderClass(element);
    return new TypeScriptSuppressByCommentFix(aClass);
  }

  /**
   * Uses the same enablement gate as closeLastEditor. If the file has no document,
   * createOpenEditorCommand returns null and nothing is sent. After the service handles the open,
   * the file is offered to the compile queue, which compiles it only when recompile-on-changes is
   * on.
   */
  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) return;
    if (!isServiceCreated() || (isDisabledByContext(file) &&
                               !(TypeScriptLanguageServiceUtil.ourUseService != TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.DO_NOT_USE && ApplicationManager.getApplication().isUnitTestMode()))) {
      return;
    }

    TypeScriptOpenEditorCommand command = createOpenEditorCommand(file);

    if (command == null) return;

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return;

    process.executeNoBlocking(command, null, serviceObject -> addToCompileQueueWithUpdate(Collections.singletonList(file)));
  }

  /**
   * A NO can-start state (set when no Node interpreter was found) always blocks use. Otherwise the
   * service is usable when recompile-on-changes is on, or while the failure count stays below the
   * alive-check limit. For example, with a limit of 3 and 3 recorded failures, it becomes unusable
   * unless recompiling on changes.
   */
  @Override
  public boolean checkCanUseService() {
    if (getCanStartProcessState() == ThreeState.NO) return false;

    return mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount();
  }

  @Override
  public @Nullable CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // When saving changed configs reports true, this pass returns null and requests no
    // diagnostics.
    if (TypeScriptLanguageServiceUtil.saveChangedConfigs(file)) return null;

    JSLanguageServiceUpdateContext context = createUpdateContext(file.getVirtualFile());
    return updateFilesAndGetErrors(file, new JSFileHighlightingInfo(file.getVirtualFile(), context));
  }

  /**
   * Checks run from cheapest to most expensive: dialect, virtual file, project enablement, then
   * annotator provider. TypeScript files pass at that point, while JavaScript files also need a
   * config with allowJs.
   */
  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(file);
    if (dialect == null || (!dialect.isTypeScript && !dialect.isJavaScript())) return false;

    VirtualFile context = file.getVirtualFile();
    if (context == null) return false;

    if (isDisabledByContext(context)) return false;

    if (!checkAnnotationProvider(file)) return false;

    if (dialect.isTypeScript) return true;

    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
    if (config == null || !config.allowJs()) return false;

    return true;
  }

  /**
   * Highlighting goes through this service only when the checker provider chosen for the file is
   * the language-service provider; subclasses may override the test.
   */
  protected boolean checkAnnotationProvider(@NotNull PsiFile file) {
    final var provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    if (!(provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider)) return false;
    return true;
  }

  @Override
  public boolean isAcceptable(@NotNull VirtualFile instance) {
    return myFileFilter.value(instance);
  }

  /**
   * Stores whether a Node interpreter exists as the can-start state, and shows the interpreter
   * error only when that state changes. It then builds the protocol, the server state and the
   * queue, fills the shared reference that the ready consumer reads, and runs the initializer that
   * sends the setup commands. Returns null without an interpreter, without a protocol, or when
   * linter execution is suppressed for the service path.
   */
  @Override
  protected @Nullable JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    final boolean hasInterpreter = interpreter != null;

    final ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));

    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    final Ref<TypeScriptLanguageServiceQueueImpl> serviceRef = Ref.create();
    Consumer<JsonObject> readyConsumer = createReadyConsumer(serviceRef);
    JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());
    if (protocol == null) return null;

    // The tool-window reporter brings the tool window to the front only while no failure has been
    // recorded, so restarts after failures do not steal focus.
    final boolean setActive = myFailCount.get() == 0;
    JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter errorReporter = myToolWindowManager != null
                                                  ? new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive)
                                                  : myDefaultReporter;

    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();

    TypeScriptLanguageServiceQueueImpl service = null;
    TypeScriptServerState state = null;
    try {
      String tsServicePath = getServicePath();

      ProgressManager.checkCanceled();

      if (JSLinterExecutionSuppressor.executionIsSuppressed(tsServicePath)) return null;

      state = createLanguageServiceState(protocol, errorReporter, createLSCache(), tsServicePath);

      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter, createLSCache(), state);

      // The reference is filled before the initializer runs. A ready message handled before this
      // point finds no queue and is ignored.
      serviceRef.set(service);

      initializer.accept(service);

      JSLanguageServiceQueue.Holder.LOGGER.trace("New service queue was created and initialized: " + service.hashCode());
      return service;
    }
    catch (Error | RuntimeException error) {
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
   * Errors reported for a path are passed through postprocessErrors only when the path maps to a
   * valid PSI file; otherwise they are returned unchanged. An empty list returns before the
   * read-access assertion, so empty results need no lock.
   */
  protected @NotNull TypeScriptServerState createLanguageServiceState(@NotNull JSLanguageServiceProtocol protocol,
                                                                      @NotNull JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter reporter,
                                                                      @NotNull TypeScriptLanguageServiceCache cacheData,
                                                                      @NotNull String servicePath) {
    JSAnnotationErrorsFilter filter = (path, errors) -> {
      if (errors.isEmpty()) return errors;
      ApplicationManager.getApplication().assertReadAccessAllowed();
      VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(path);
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

  protected @NotNull TypeScriptLanguageServiceCache createLSCache() {
    return new TypeScriptLanguageServiceCache(myProject);
  }

  /**
   * Computes the service directory through the directory watcher, refreshing it along the way.
   */
  private @NotNull String getServicePath() {
    String s = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
    assert s != null;
    return s;
  }

  /**
   * Handles the service's ready event. It reads message.version, normalizes it and stores it with
   * the process name on the state of the current queue, then notifies the message bus. Language
   * service info is stored only when the normalized version is non-null. A missing message is
   * logged. Any other exception, such as a missing version field, is caught and logged, so a bad
   * ready event never breaks the reader.
   */
  private @NotNull Consumer<JsonObject> createReadyConsumer(@NotNull Ref<TypeScriptLanguageServiceQueueImpl> serviceRef) {
    Consumer<JsonObject> consumer = el -> {
      try {
        JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          JSLanguageServiceQueue.Holder.LOGGER.error("No ready message");
          return;
        }

        TypeScriptLanguageServiceQueueImpl queue = serviceRef.get();
        JsonPrimitive version = message.getAsJsonPrimitive("version");
        @NlsSafe String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (queue != null && queue.isValid()) {
          TypeScriptServerState state = queue.getServerState();
          state.setProcessName(getProcessName());
          state.setServerVersion(versionAsString);
          if (versionAsString != null) {
            String servicePath = ReadAction.compute(() -> getServicePath());
            state.setLanguageServiceInfo(
              new LanguageServiceInfo(servicePath, versionAsString, getLocale()));
          }
          myMessageBus.changed();
        }
      }
      catch (Exception e) {
        JSLanguageServiceQueue.Holder.LOGGER.error(e.getMessage(), e);
      }
    };
    assert consumer != null;
    return consumer;
  }

  /**
   * Parses the default service options as a command line and returns the token after --locale. For
   * example, "--locale de --strict" gives "de", while a trailing "--locale" with nothing after it,
   * or blank options, gives null.
   */
  private @Nullable String getLocale() {
    String paramsStr = mySettings.getDefaultServiceOptions();
    if(StringUtil.isEmptyOrSpaces(paramsStr)) return null;

    List<String> params = ParametersListUtil.parse(paramsStr);
    int indexOfLocale = params.indexOf("--locale");
    if(0 <= indexOfLocale && indexOfLocale < params.size() - 1) {
      return params.get(indexOfLocale + 1);
    }
    return null;
  }

  /**
   * Answers and events go through a standard-output protocol. The ready consumer handles the
   * startup message, and createEventConsumer handles events sent by the service on its own.
   */
  protected @Nullable JSLanguageServiceProtocol createProtocol(@NotNull Consumer<?> readyConsumer,
                                                               @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    return new TypeScriptServiceStandardOutputProtocol(
      myProject,
      mySettings,
      readyConsumer,
      createEventConsumer(),
      "typescript",
      tsServicePath);
  }

  /**
   * Events that arrive before a valid server state exists are dropped.
   */
  protected @NotNull Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    Consumer<JSLanguageServiceAnswer> consumer = el -> {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;

      serverState.processEvent(el);
    };
    assert consumer != null;
    return consumer;
  }

  /**
   * Unit tests get no tool window, so myToolWindowManager stays null and
   * createLanguageServiceQueue falls back to the default reporter.
   */
  @Override
  protected @Nullable JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }
    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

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
   * Settings are read on every call instead of being copied, so setting changes take effect
   * without recreating the service. The quick-fix cache is shared by all fix sets this service
   * creates.
   */
  protected final @NotNull TypeScriptCompilerSettings mySettings;
  private final @NotNull JSLanguageServiceFileCommandCache myQuickFixCache;
  private final @NotNull TypeScriptMessageBus myMessageBus;
  private final @NotNull Condition<VirtualFile> myFileFilter;

  /**
   * The initial open commands are collected now, under the caller's read lock and before the queue
   * exists; the consumer sends them later. The send order is: fixable error codes, open and close
   * of init.ts, inferred-project options, default-options project, then one open per file.
   */
  protected @NotNull Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialOpenCommands();
    Consumer<JSLanguageServiceQueue> consumer = service -> ReadAction.run(() -> {
      sendUpdateCodeFixesState(service);

      sendOpenFakeFile(service);

      sendSetCompilerOptionsForInferredProjects(service);

      sendDefaultOptionProject(service);

      sendInitialOpenState(service, commands);
    });
    assert consumer != null;
    return consumer;
  }

  /**
   * Opens and then closes the init.ts file from the bundled TypeScript folder, and ignores both
   * answers.
   */
  private static void sendOpenFakeFile(@NotNull JSLanguageServiceQueue service) {
    File file = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "typescript/init.ts");
    TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> open = new TypeScriptCommandWithArguments<>(
      "open", new TypeScriptFileWithConfigArgs(file.getAbsolutePath()));
    TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> close =
      new TypeScriptCommandWithArguments<>("close", new TypeScriptFileWithConfigArgs(file.getAbsolutePath()));

    service.executeNoBlocking(open, (answer) -> {
    });
    service.executeNoBlocking(close, (answer) -> {
    });
  }

  /**
   * Asks the service which error codes have code fixes and stores them as strings on the state;
   * getServiceFixes reads them. Non-primitive array entries become empty strings. A body that is
   * missing or not an array leaves the stored codes unchanged. Queues of other types are skipped.
   */
  private static void sendUpdateCodeFixesState(@NotNull JSLanguageServiceQueue service) {
    GetCodeFixesRequest fixes = new GetCodeFixesRequest();
    if (service instanceof TypeScriptLanguageServiceQueueImpl) {
      TypeScriptServerState state = ((TypeScriptLanguageServiceQueueImpl)service).getServerState();
      service.executeNoBlocking(fixes, (answer) -> {
        JsonObject nested = answer.getElement();
        JsonElement body = nested.get("body");
        if (body == null || !body.isJsonArray()) return;

        JsonArray array = body.getAsJsonArray();
        Set<String> result = StreamEx.of(array.iterator()).map(element -> element.isJsonPrimitive() ? element.getAsString() : "").toSet();
        state.setErrorCodes(result);
      });
    }
  }

  /**
   * Each open command is sent without blocking, and its paired consumer runs after the service has
   * handled that command.
   */
  private static void sendInitialOpenState(@NotNull JSLanguageServiceQueue service,
                                           @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {
    JSLanguageServiceQueue.Holder.LOGGER.trace("Send initial state for " + service.hashCode());

    initialCommands.forEach((command, consumer) -> service.executeNoBlocking(command, null, serviceObject -> consumer.accept(serviceObject)));
  }

  /**
   * Collects the main file (in main-file mode) plus every opened file this service accepts, and
   * maps each to an open command. Files without a document are skipped. Keys live in a HashMap, so
   * send order does not follow the collection order. Each consumer restarts highlighting for its
   * file once the service has the content, unless the file became invalid or the project was
   * disposed.
   */
  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialOpenCommands() {
    List<VirtualFile> toProcess = new ArrayList<>();

    final VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, this::isAcceptable).keySet());

    if (toProcess.isEmpty()) return Collections.emptyMap();

    HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = new HashMap<>();
    for (VirtualFile vFile : toProcess) {
      final TypeScriptOpenEditorCommand command = createOpenEditorCommand(vFile);
      if (command == null) continue;
      Consumer<JSLanguageServiceObject> consumer = serviceObject -> ReadAction.run(() -> {
        if (!vFile.isValid() || myProject.isDisposed()) return;

        PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
        if (file != null) {
          DaemonCodeAnalyzer.getInstance(myProject).restart(file);
        }
      });
      commandsToConsumers.put(command, consumer);
    }
    return commandsToConsumers;
  }

  /**
   * The default project and disposed projects never count as enabled, whatever the settings say.
   */
  private boolean isEnabled() {
    return (!myProject.isDefault() && !myProject.isDisposed()) && mySettings.useService();
  }

  @Override
  public @Nullable TypeScriptLanguageServiceQueueImpl getProcessIfCreated() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcessIfCreated();
  }

  /**
   * Null while no queue has been created or while the queue is no longer valid.
   */
  public @Nullable TypeScriptServerState getServerStateIfStarted() {
    TypeScriptLanguageServiceQueueImpl process = getProcessIfCreated();
    return getServerState(process);
  }

  @Contract("null->null")
  private static TypeScriptServerState getServerState(@Nullable JSLanguageServiceQueue process) {
    return process instanceof TypeScriptLanguageServiceQueueImpl && checkState(process)
           ? ((TypeScriptLanguageServiceQueueImpl)process).getServerState()
           : null;
  }

  /**
   * Does nothing before the service starts; otherwise the queued state updates are flushed.
   */
  @Override
  public void flushCommandQueue() {
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushQueue();
    }
  }

  @TestOnly
  public void flushQueues() {
    flushCommandQueue();
  }

  /**
   * Returns null when the file has no document, for example a binary or unloaded file; callers
   * then skip it.
   */
  protected @Nullable TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    FileDocumentManager instance = FileDocumentManager.getInstance();

    Document document = instance.getDocument(file);
    if (document == null) return null;

    return createOpenCommand(file, instance, document);
  }

  /**
   * Builds the open command. For an unsaved document it sends the document text with the file's
   * original line separators, and takes line count and last-line offset from that text. For a
   * saved document no text is sent, and the metrics come from the document. The timestamp is
   * always -1. Example: unsaved text "a\nbc" gives 2 lines, last line start 2 and length 4.
   */
  protected @NotNull TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                                   @NotNull FileDocumentManager instance,
                                                                   @NotNull Document document) {
    CharSequence contentToSend = getPreprocessedDocumentText(file, instance, document);

    int lineCount;
    int lastLineStartOffset;
    long contentLength;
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

    // A saved, empty document sends "" rather than null, so an empty file is still sent
    // explicitly.
    TypeScriptOpenEditorCommand command = createOpenCommand(file,
                                                            -1,
                                                            contentLength,
                                                            lineCount,
                                                            lastLineStartOffset,
                                                            contentLength == 0 ? "" : contentToSend);

    assert command != null;
    return command;
  }

  /**
   * Opens the default-options config as an external project and restarts highlighting once the
   * service answers. Without such a config, or when its path cannot be normalized, nothing is
   * sent.
   */
  private void sendDefaultOptionProject(@NotNull JSLanguageServiceQueue queue) {
    VirtualFile config = TypeScriptLanguageServiceUtil.getDefaultOptionsConfig(myProject);
    if (config == null) return;

    String name = JSLanguageServiceUtil.normalizeNameAndPath(config);
    if (name == null) return;

    TypeScriptOpenExternalProjectRequest request = new TypeScriptOpenExternalProjectRequest(name);
    queue.executeNoBlocking(request, (answer) -> {
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    });
  }

  /**
   * Sends compiler options for projects that have no tsconfig. Options from the default config are
   * expanded first, and then the parsed default options override any matching key. For example, if
   * both sets define the same key, the parsed value wins. Nothing is sent when there is neither a
   * default config nor parsed options. Highlighting restarts after the answer.
   */
  private void sendSetCompilerOptionsForInferredProjects(@Nullable JSLanguageServiceQueue queue) {
    final TypeScriptServerState state = getServerState(queue);
    if (state == null) return;

    VirtualFile config = state.getDefaultConfig();
    Map<String, Object> parsedOptions = TypeScriptLanguageServiceUtil.getDefaultOptions(myProject);
    if (config == null && parsedOptions.isEmpty()) return;

    SetCompilerOptionsForInferredProjectsArgs args = new SetCompilerOptionsForInferredProjectsArgs();
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(myProject);
    TypeScriptConfig tsConfig = service.parseConfigFile(config);
    Map<String, Object> options = new HashMap<>(tsConfig != null ? expandUrls(tsConfig) : Collections.emptyMap());
    SetCompilerOptionsForInferredProjectsRequest request = new SetCompilerOptionsForInferredProjectsRequest(args);
    args.options = options;

    options.putAll(parsedOptions);

    queue.executeNoBlocking(request, (answer) -> {
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    });
  }

  /**
   * Copies raw compiler options for inferred projects. composite, lib, allowJs and checkJs are
   * dropped. Path options (baseUrl, rootDir, rootDirs, typeRoots) are replaced by resolved,
   * normalized local paths, or omitted when they do not resolve. All other keys are copied
   * unchanged. An empty map is returned as is.
   */
  private static @NotNull Map<String, Object> expandUrls(@NotNull TypeScriptConfig tsConfig) {
    Map<String, Object> options = tsConfig.getRawCompilerOptions();
    if (options.isEmpty()) return options;

    HashMap<String, Object> r = new HashMap<>();
    options.forEach((k, v) -> {
      switch (k) {
        case "composite", "lib", "allowJs", "checkJs" -> {
          // not passed to the inferred projects
        }
        case "baseUrl" -> addUrl("baseUrl", tsConfig.getBaseUrl(), r);
        case "rootDir" -> addUrl("rootDir", tsConfig.getRootDirFile(), r);
        case "rootDirs" -> addUrls("rootDirs", tsConfig.getRootDirsFiles(), r);
        case "typeRoots" -> addUrls("typeRoots", tsConfig.getTypeRoots(), r);
        default -> r.put(k, v);
      }
    });
    return r;
  }

  /**
   * Leaves the key out entirely when the file is null or its path cannot be turned into a
   * LocalFilePath.
   */
  private static void addUrl(@NotNull String key, @Nullable VirtualFile url, @NotNull Map<String, Object> result) {
    if (url == null) return;

    LocalFilePath path = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(url));
    if (path != null) {
      result.put(key, path);
    }
  }

  /**
   * Paths that cannot be converted are dropped, and the key is added only if at least one path
   * remains.
   */
  private static void addUrls(@NotNull String key, @NotNull Collection<VirtualFile> urls, @NotNull Map<String, Object> result) {
    if (urls.isEmpty()) return;

    List<LocalFilePath> paths =
      ContainerUtil.mapNotNull(urls, el -> LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(el)));
    if (!paths.isEmpty()) {
      result.put(key, paths);
    }
  }

  /**
   * Override point that lets subclasses build a different open command from the same computed
   * metrics.
   */
  protected @NotNull TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                                   long timeStamp,
                                                                   long contentLength,
                                                                   int lineCount,
                                                                   int lastLineOffset,
                                                                   @Nullable CharSequence content) {

    return new TypeScriptOpenEditorCommand(
      file,
      timeStamp,
      contentLength,
      lineCount,
      lastLineOffset,
      content, null);
  }

  /**
   * Gives the offset where the last line starts. If the text ends with a newline, the empty last
   * line starts at the text length. Otherwise it is one past the last newline, or 0 when there is
   * none, since lastIndexOf returns -1. Examples: "ab\ncd" gives 3, "ab\n" gives 3 and "ab" gives
   * 0.
   */
  public static int getLastLineStartOffsetFromText(@NotNull CharSequence contentToSent, int lineCount) {
    return lineCount == 0 ? 0 : (StringUtil.endsWithChar(contentToSent, '\n')
                                 ? contentToSent.length()
                                 : StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length()) + 1);
  }

  /**
   * A text always has at least one line: "" gives 1, "a" gives 1 and "a\n" gives 2.
   */
  public static int getLineCountForText(@NotNull CharSequence contentToSent) {
    return StringUtil.countNewLines(contentToSent) + 1;
  }

  /**
   * Null means the document is saved. The service then gets no text and relies on file content it
   * reads itself.
   */
  protected final @Nullable CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file,
                                                                     @NotNull FileDocumentManager instance,
                                                                     @NotNull Document document) {
    CharSequence text = getDocumentText(instance, document);
    if (text == null) return null;

    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  private static @Nullable CharSequence getDocumentText(@NotNull FileDocumentManager instance,
                                                       @NotNull Document document) {
    return instance.isDocumentUnsaved(document) ? document.getImmutableCharSequence() : null;
  }

  /**
   * Turns a compile answer into a result container. An answer without an object body gives null.
   * Emitted files are refreshed in the virtual file system so the IDE sees the new output, while
   * processed files are only reported. Diagnostics are parsed per file and deduplicated.
   */
  private @NotNull JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> processor = (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) return null;

      JsonObject bodyObject = body.getAsJsonObject();
      List<String> emittedFiles =
        bodyObject.has(GENERATED_FILES_FIELD) ?
        TypeScriptCompilerConfigUtil.jsonArrayToStringArray(Objects.requireNonNull(bodyObject.getAsJsonArray(GENERATED_FILES_FIELD))) :
        ContainerUtil.emptyList();
      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      List<String> processedFiles =
        bodyObject.has(PROCESSED_FILES_FIELD) ?
        TypeScriptCompilerConfigUtil.jsonArrayToStringArray(Objects.requireNonNull(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD))) :
        ContainerUtil.emptyList();
      List<JSAnnotationError> results = parseCompileResult(getGson(), bodyObject, myProject, getLanguageServiceInfo());
      return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
    };
    assert processor != null;
    return processor;
  }

  /**
   * Syncs contents, then sends the semantic, syntactic and suggestion requests through the command
   * cache. A cache hit returns the stored list unchanged. When all requests finish, their errors
   * are merged, global errors are added and the result is post-processed. In project-errors mode,
   * global errors are also pushed to the project view and a project-wide error request is queued.
   */
  private @Nullable CompletableFuture<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull PsiFile psiFile,
                                                                                      @NotNull JSFileHighlightingInfo info) {

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) return null;

    VirtualFile file = psiFile.getVirtualFile();
    String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) return null;

    // Read before the update is submitted and used to choose the project-errors branch below. The
    // callback reads the setting again, so a change in between can make the two disagree.
    boolean projectErrors = isShowProjectErrors();

    updateImpl(info.updateContext);
    @Nullable
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);

    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    // An override that returns no commands means no highlighting result for this file.
    if (commands.isEmpty()) return null;

    List<CompletableFuture<List<JSAnnotationError>>> futures = new ArrayList<>();
    for (final JSLanguageServiceCacheableCommand command : commands) {
      CompletableFuture<List<JSAnnotationError>> result =
        process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<>() {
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
      if (result == null) continue;

      futures.add(result);
    }


    CompletableFuture<List<JSAnnotationError>> result =
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
        // A LinkedHashSet drops errors repeated across the three requests while keeping first-seen
        // order. getNow never falls back here, because allOf has already completed every future.
        Collection<JSAnnotationError> annotations =
          StreamEx.of(futures).map(future -> future.getNow(ContainerUtil.emptyList()))
            .nonNull()
            .flatMap(Collection::stream)
            .collect(Collectors.toCollection(LinkedHashSet::new));

        appendGlobalErrors(process, config, annotations, file);

        List<JSAnnotationError> list;
        list = new ArrayList<>(annotations);

        list = postprocessErrors(psiFile, list);
        // The tool window shows the current editor's errors only outside project-errors mode,
        // where the project view owns that display.
        if (checkState(process) && !isShowProjectErrors()) {
          updateErrorsForCurrentSelectedEditor(file, list);
        }
        return list;
      });

    // The project owner is the normalized config path, or the file path when no config exists. Its
    // global errors are set now, while the project-wide errors arrive through the queued command.
    if (projectErrors) {
      ArrayList<JSAnnotationError> force = new ArrayList<>();
      appendGlobalErrors(process, config, force, file);
      String owner = config != null ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile()) : path;
      process.getServerState().forceProjectOwner(owner, force);
      queueProjectErrorsTask(process, new TypeScriptGetProjectErrCommand(path));
    }
    else {
      // Leaving project-errors mode clears any previously forced owner and errors.
      process.getServerState().forceProjectOwner(null, Collections.emptyList());
    }

    return result;
  }

  /**
   * Project errors need the setting on, plus a unit test, an open project-errors tool window, or
   * an enabled TypeScript tool window.
   */
  protected boolean isShowProjectErrors() {
    return mySettings.isShowAllProjectErrors() && (ApplicationManager.getApplication().isUnitTestMode() ||
                                                   Boolean.TRUE.equals(
                                                     myProject.getUserData(TypeScriptServiceProjectErrors.TOOL_WINDOW_IS_SHOWN)) ||
                                                   TypeScriptCompilerSettings.isTypeScriptToolWindowEnable());
  }

  /**
   * Hook for subclasses to filter or rewrite errors; by default the list is returned unchanged.
   * The state's error filter also calls it.
   */
  protected @NotNull List<JSAnnotationError> postprocessErrors(@NotNull PsiFile file, @NotNull List<JSAnnotationError> list) {
    return list;
  }

  /**
   * The body shape decides the parse. No body means an internal error. An array holds diagnostics
   * for the requested path. Anything else is treated as an object with per-file infos.
   */
  protected @NotNull @Unmodifiable List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    final JsonObject obj = answer.getElement();

    JsonElement property = obj.get(BODY_FIELD);

    if (property == null) {
      return processInternalError(obj, path);
    }
    else if (property.isJsonArray()) {
      final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
        getGson().fromJson(property, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);

      return parseDiagnosticsForFile(path, diagnostics, myProject, getLanguageServiceInfo());
    }
    else {
      return parseAnnotationResult(getGson(), property, myProject, getLanguageServiceInfo());
    }
  }

  /**
   * Null before the service starts or before the ready message supplied a version.
   */
  private LanguageServiceInfo getLanguageServiceInfo() {
    TypeScriptServerState state = getServerStateIfStarted();
    return state != null ? state.getLanguageServiceInfo() : null;
  }

  /**
   * Only a failed answer with a message produces an error: one annotation for the path carrying
   * the service's message. It is logged at error level in unit tests and as a warning elsewhere.
   * Any other answer without a body yields no errors.
   */
  protected @NotNull @Unmodifiable List<JSAnnotationError> processInternalError(@NotNull JsonObject obj, @NotNull String path) {
    JsonElement successElement = obj.get("success");
    JsonElement messageElement = obj.get("message");
    if (successElement != null && !successElement.getAsBoolean() && messageElement != null) {
      String errorMessage = messageElement.getAsString();
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        JSLanguageServiceQueue.Holder.LOGGER.error("Service internal error: " + errorMessage);
      }
      else {
        JSLanguageServiceQueue.Holder.LOGGER.warn("Service internal error: " + errorMessage);
      }


      return Collections.singletonList(new TypeScriptLanguageServiceAnnotationResult(errorMessage, path));
    }
    return ContainerUtil.emptyList();
  }

  private @NotNull Gson getGson() {
    Gson gson = JSLanguageServiceUtil.getGson(this);
    assert gson != null;
    return gson;
  }

  /**
   * The command is built from the context even when no process exists, and is then dropped. After
   * the service handles the update, files it touched are sent to the compile queue, but only while
   * the service is enabled and recompile-on-changes is on.
   */
  private void updateImpl(@NotNull JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);

    JSLanguageServiceQueue process = getProcess();
    if (process == null) return;

    process.executeNoBlocking(command, null, serviceObject -> {
      if (!isEnabled()) return;

      List<VirtualFile> files = getFilesToUpdateFromServiceObject(serviceObject);
      if (!files.isEmpty() && isReCompileOnChanges()) {
        addToCompileQueueWithUpdate(files);
      }
    });
  }

  /**
   * Finds which files a handled update touched. A TypeScriptFileObject yields its file if a local
   * file exists at the path. A command set is flattened recursively over its nested objects.
   * Anything else yields no files.
   */
  @NotNull
  private static List<VirtualFile> getFilesToUpdateFromServiceObject(@NotNull JSLanguageServiceObject object) {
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
   * Unsaved contents are added after open contents, so when a file appears in both, its unsaved
   * document wins.
   */
  protected @NotNull TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = new HashMap<>(context.getTimestamps());

    Map<VirtualFile, Document> contents = new HashMap<>();
    contents.putAll(context.getOpenContents());
    contents.putAll(context.getUnsavedContents());

    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents, context.getFilesOpenBySideEffect());
  }

  private @NotNull GlobalSearchScope getScope() {
    GlobalSearchScope compileScope = TypeScriptCompilerConfigUtil.getCompileScope(myProject);
    assert compileScope != null;
    return compileScope;
  }

  /**
   * Diagnostics are requested in the order semantic, syntactic, suggestion. The project file name
   * lookup may return null, and that value goes unchanged into all three requests.
   */
  protected @NotNull Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projectFileName);
    var list = List.<JSLanguageServiceCacheableCommand>of(semantic, syntactic, suggestion);
    assert list != null;
    return list;
  }

  /**
   * Main-file mode needs both the setting allowing it and a non-empty main file path.
   */
  protected boolean isMainFileContext() {
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  /**
   * A non-object body yields no errors. Otherwise each info's file path is parsed with its own
   * diagnostics, duplicates are dropped in order, and the result is an unmodifiable copy. A
   * missing or empty infos array also yields an empty list.
   */
  private static @NotNull @Unmodifiable List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson,
                                                                                      @NotNull JsonElement property,
                                                                                      Project project,
                                                                                      LanguageServiceInfo languageServiceInfo) {
    if (!property.isJsonObject()) return ContainerUtil.emptyList();
    TypeScriptDiagnosticsResponse result = gson.fromJson(property, TypeScriptDiagnosticsResponse.class);

    var results = new LinkedHashSet<JSAnnotationError>();
    if (result == null || result.infos == null || result.infos.length == 0) return ContainerUtil.emptyList();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
      results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics, project, languageServiceInfo));
    }
    var list = List.copyOf(results);
    assert list != null;
    return list;
  }

  /**
   * Uses the same per-file parsing as parseAnnotationResult, but reads an emit result, whose
   * diagnostics field holds per-file entries.
   */
  private static @NotNull @Unmodifiable List<JSAnnotationError> parseCompileResult(@NotNull Gson gson,
                                                                                   @NotNull JsonElement property,
                                                                                   Project project,
                                                                                   LanguageServiceInfo languageServiceInfo) {
    if (!property.isJsonObject()) return ContainerUtil.emptyList();
    EmitResult result = gson.fromJson(property, EmitResult.class);

    var results = new LinkedHashSet<JSAnnotationError>();
    if (result == null || result.diagnostics.length == 0) return ContainerUtil.emptyList();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.diagnostics) {
      results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics, project, languageServiceInfo));
    }
    var list = List.copyOf(results);
    assert list != null;
    return list;
  }

  /**
   * Builds one annotation per diagnostic for the given file; a null diagnostics array yields an
   * empty list. fileName may be null, and buildAnnotation receives it unchanged.
   */
  public static @NotNull @Unmodifiable List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                                       TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics @Nullable [] diagnostics,
                                                                                       Project project,
                                                                                       @Nullable LanguageServiceInfo languageServiceInfo) {
    if (diagnostics == null) return ContainerUtil.emptyList();
    var list = List.copyOf(ContainerUtil.map(diagnostics, diagnostic ->
      TypeScriptLanguageServiceAnnotationResult.buildAnnotation(project, fileName, diagnostic, languageServiceInfo)));
    assert list != null;
    return list;
  }

  /**
   * In main-file mode only the main file is compiled, whatever names changed, because it pulls in
   * the rest. Otherwise each name that resolves to a local file gets its own compile task.
   * Unresolved names are skipped.
   */
  private void addToCompileQueue(@NotNull Collection<String> fileNames) {
    if (TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
      String path = mySettings.getMainFilePath();
      VirtualFile main = null;
      if (path != null) {
        main = LocalFileSystem.getInstance().findFileByPath(path);
      }
      if (main != null) {
        queueCompileTask(main);
      }
    }
    else {
      StreamEx.of(fileNames).map(el -> LocalFileSystem.getInstance().findFileByPath(el)).nonNull()
        .forEach(this::queueCompileTask);
    }
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  /**
   * Dropped silently when the queue has become invalid; the answer is not awaited.
   */
  private static void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process, @NotNull JSLanguageServiceCommand command) {
    if (!checkState(process)) return;

    process.executeNoBlocking(command, null);
  }

  /**
   * Skips files outside the compile scope, files that are not acceptable TypeScript, and invalid
   * files. The Update is keyed by the file path, so tasks for the same file share one identity in
   * the state's queue. Validity is checked again at run time, since the file may be deleted while
   * the task waits. A missing server state drops the task.
   */
  private void queueCompileTask(@NotNull VirtualFile path) {
    if (!getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) return;

    TypeScriptServerState serverState = getServerStateIfStarted();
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
   * Only with deprecated settings and an out directory containing "$" macros does the compile
   * request carry the module's content root and source root, which the service uses to expand
   * them.
   */
  private void setMacroParamsIfNeeded(@NotNull TypeScriptCompileFileArgs args,
                                      @NotNull VirtualFile path) {
    if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory()) {
      String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
        final Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
        args.contentRootForMacro = LocalFilePath.create(info.first);
        args.sourceRootForMacro = LocalFilePath.create(info.second);
      }
    }
  }

  /**
   * Reads the config id under a read action, so callers need not hold a lock.
   */
  protected @Nullable String getConfigForFile(@NotNull VirtualFile file) {
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil
        .getConfigIdForFile(myProject, file));
  }

  /**
   * Adds errors that belong to the setup rather than to the file's code. In main-file mode, the
   * only check is whether the file is reachable from the main file's import graph; this is skipped
   * during indexing. Otherwise, a missing config is reported unless skipConfigNotFoundError says
   * not to. With a config, its cached config diagnostics are added, attributed to the config file
   * path.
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
            results.add(new TypeScriptLanguageServiceAnnotationResult(
              JavaScriptBundle.message("typescript.service.no.main.reference"),
              TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }

    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult(
        JavaScriptBundle.message("typescript.service.no.config"), TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }

    // Nothing more to add without a config: config diagnostics are stored per config path.
    if (config == null) return;

    TypeScriptServerState serverState = process.getServerState();
    String ConfigPath = config.getConfigFile().getPath();
    JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(ConfigPath);
    if (configErrors == null) return;

    // Config diagnostics are cached whole answers on the server state; only their body.diagnostics
    // array is used.
    JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) return;

    TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    results.addAll(parseDiagnosticsForFile(FileUtil.toSystemDependentName(ConfigPath), diagnostics, myProject, getLanguageServiceInfo()));
  }


  /**
   * Null for an empty path or when no local file exists at it.
   */
  private @Nullable VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  /**
   * The missing-config error is suppressed when default service options exist, deprecated settings
   * are used, main-file mode is on, or the file is not acceptable TypeScript. For example, a
   * JavaScript file without a config gets no such error.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() ||
           mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }


  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @NotNull List<JSAnnotationError> results) {
    getReporter().logCurrentErrors(file, results);
  }

  /**
   * Null and invalid queues both count as unusable.
   */
  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) return false;

    return process.isValid();
  }

  /**
   * Reports only a change in the can-start state, so a missing interpreter is shown once, not on
   * every start attempt. The report waits until the project is initialized and is dropped if the
   * project is disposed first. It logs the Node error to the tool window, when one exists, and
   * restarts highlighting. Nothing is scheduled if the project is not open.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(() -> {
        if (myToolWindowManager != null) {
          myToolWindowManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(
                                                 JavaScriptBundle.message(
                                                 "javascript.service.node.error")),
                                               mySettings.isRecompileOnChanges() ||
                                               mySettings.useServiceForProjectsWithoutConfig());
        }
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, myProject.getDisposed());
      if (myProject.isOpen()) {
        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
      }
    }
  }

  /**
   * Besides the base liveness check, the server state must report itself valid. The cast relies on
   * every queue here being a TypeScriptLanguageServiceQueueImpl.
   */
  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) return false;

    final TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();

    return serverState.isServiceValid();
  }

  /**
   * When the service cannot be used, completion falls back to NON; otherwise the strategy is
   * computed from the completion context.
   */
  @Override
  public @NotNull TypeScriptService.CompletionMergeStrategy getCompletionMergeStrategy(@NotNull CompletionParameters parameters,
                                                                                       @NotNull PsiFile jsFile,
                                                                                       @NotNull PsiElement element) {
    TypeScriptService.CompletionMergeStrategy r = (checkCanUseService()) ?
           TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, jsFile, element) : TypeScriptService.CompletionMergeStrategy.NON;
    assert r != null;
    return r;
  }

  /**
   * The service is used for navigation only where local resolution gives nothing useful. Examples
   * are a reference with no targets or too many candidates, an import-from clause resolving to
   * nothing, an unresolved JSX attribute, and a property with no reference or one resolving only
   * to itself. Leaf tokens are replaced by their parent before these checks. Every other element
   * returns false.
   */
  @Override
  protected boolean canUseServiceForNavigation(@NotNull PsiElement place) {
    if (!super.canUseServiceForNavigation(place)) return false;

    if (place instanceof LeafElement) {
      place = place.getParent();
    }

    if (place instanceof PsiPolyVariantReference) {
      ResolveResult[] results = ((PsiPolyVariantReference)place).multiResolve(false);
      return results.length == 0 || JSResolveResult.isTooManyCandidatesResult(results);
    }

    if (place instanceof ES6FromClause) {
      return ((ES6FromClause)place).resolveReferencedElements().isEmpty();
    }

    if (place instanceof XmlAttribute && DialectDetector.isJSX(place)) {
      PsiReference reference = place.getReference();
      if (reference != null && reference.resolve() == null) {
        return true;
      }
    }

    if (place instanceof JSProperty) {
      PsiReference reference = place.getReference();
      if (reference == null) {
        return true;
      }

      PsiElement resolve = reference.resolve();
      return resolve == null || resolve == place;
    }

    return false;
  }

  /**
   * Without a context file, the context covers what isAcceptable admits. With a context file whose
   * config enables resolveJsonModule, .json files in that config's import graph are also admitted.
   * For example, an imported data.json under resolveJsonModule true is synced even though
   * isAcceptable alone rejects it.
   */
  @Override
  @RequiresReadLock
  public @NotNull JSLanguageServiceUpdateContext createUpdateContext(@Nullable VirtualFile contextFile) {
    ThreadingAssertions.softAssertReadAccess();

    if (contextFile == null) {
      return JSHighlightingInfoBuilder.createUpdateContext(myProject, this::isAcceptable, null);
    }
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, contextFile);
    if (config == null || !config.resolveJsonModule()) {
      return JSHighlightingInfoBuilder.createUpdateContext(myProject, this::isAcceptable, contextFile);
    }
    JSImportGraph graph = JSConfigGraphCache.getService(myProject).getGraph(config);

    Predicate<VirtualFile> condition = el -> {
      if (StringUtil.endsWith(el.getName(), ".json") && graph.containsFile(el)) return true;

      return this.isAcceptable(el);
    };
    var context = JSHighlightingInfoBuilder.createUpdateContext(myProject, condition, contextFile);
    assert context != null;
    return context;
  }
}
