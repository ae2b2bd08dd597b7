/*
 * Connects the IDE to a TypeScript language service process that runs on a Node interpreter. It
 * builds that process's queue, keeps it fed with file contents and open or close events, and turns
 * its JSON answers into highlighting errors, completion items, quick fixes and compile output.
 * Highlighting runs from highlight through updateFilesAndGetErrors: updateImpl first pushes
 * current contents, then semantic, syntactic and suggestion requests are merged with config and
 * main-file errors. Compile on change runs from processVfsChangesForFiles through getFileNames and
 * getCompileArguments into Update tasks on the server state, which later call sendCompile.
 * Per-process state is reached through getServerStateIfStarted, which stays null until a valid
 * queue exists.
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
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspectionSuppressor;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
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
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.Consumer;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.Update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * The request flow lives here, while protected hooks such as createFixSet,
 * createCompletionCommand, createProtocol, createGetErrCommand, createProjectCommand,
 * postprocessErrors and createLSCache let subclasses swap the commands sent or the post-processing
 * applied without copying the flow.
 */
public class TypeScriptServerServiceImpl extends TypeScriptCompilerService {

  /**
   * JSON member names read from service answers: "body" wraps the payload of every answer parsed
   * here, the two file lists come from compile answers, and "diagnostics" is read from the config
   * diagnostics body in appendGlobalErrors.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  public static final String DIAGNOSTICS_FIELD = "diagnostics";
  /**
   * Fetched once in the constructor and consulted at each decision: service on or off, recompile
   * on changes, main file mode, scope name, out directory and deprecated settings.
   */
  @NotNull
  protected final TypeScriptCompilerSettings mySettings;
  /**
   * Shared by every fix set built in getServiceFixes, so fix lookups for the same file can reuse
   * earlier answers.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;
  /**
   * Built once in the constructor and handed out by getAcceptableFilesFilter; it decides which
   * files go into update contexts and into the initial open commands.
   */
  @NotNull
  private final Condition<VirtualFile> myFileFilter;

  /**
   * Uses "Console" as the console id; subclasses pick their own through the protected constructor.
   */
  public TypeScriptServerServiceImpl(@NotNull Project project) {
    this(project, "Console");
  }

  /**
   * Marked NonInjectable so the service container uses the public constructor, while subclasses
   * can still pass a different console id.
   */
  @NonInjectable
  protected TypeScriptServerServiceImpl(@NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
    mySettings = TypeScriptCompilerSettings.getSettings(project);
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Checks run from cheapest to costliest: invalid files are rejected at once and TypeScript
    // files are accepted without a read lock. Only other files take a read action, and they are
    // rejected while the project is in dumb mode rather than waiting for the config lookup.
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
   * Accepts only JavaScript file types. The first of the nearest parent config files is parsed,
   * and the file passes only when that parse yields a config with allowJs set; a .js file under a
   * config without allowJs is rejected.
   */
  protected boolean isAcceptableNonTsFile(@NotNull Project project,
                                          @NotNull TypeScriptConfigService service,
                                          @NotNull VirtualFile virtualFile) {
    FileType type = virtualFile.getFileType();
    if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) {
      return false;
    }
    Collection<? extends VirtualFile> configs =
        TypeScriptConfigUtil.getNearestParentConfigFiles(virtualFile, service.getConfigFiles());
    TypeScriptConfig config = service.parseConfigFile(ContainerUtil.getFirstItem(configs));
    return config != null && config.allowJs();
  }

  /**
   * Does nothing until the service exists and has a queue. An empty compiler id reloads every
   * project, while a non-empty id reloads only the project named by that path. The queue caches
   * are reset only after the reload command has been sent.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) return;
    JSLanguageServiceQueue process = getProcess();
    if (process != null) {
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
  }

  /**
   * With recompile on changes, the changed files go straight to the compile queue. Otherwise they
   * are only recorded as VFS-changed on the server state; setUpdateForVfsChangedFiles later turns
   * them into reload commands before an explicit compile.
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
   * The Impl method asserts read access, so callers on any thread come through here.
   */
  private void addToCompileQueueWithUpdate(@NotNull Collection<VirtualFile> files) {
    ReadAction.run(() -> addToCompileQueueWithUpdateImpl(files));
  }

  private void addToCompileQueueWithUpdateImpl(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Both flags are read again when this runs, because it is also reached from answer callbacks
    // that fire after the request was sent.
    if (!isReCompileOnChanges() || !isEnabled()) return;

    List<String> fileNames = getFileNames(files);
    if (fileNames.isEmpty()) return;

    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // Every TypeScriptCompileUpdater equals every other, so a queue that compares Update
      // identities treats all pending context refreshes as one. The refresh is added before the
      // compile tasks below.
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          if (!isServiceCreated()) return;
          // The update context is built when the task runs, not when it is queued, so the newest
          // open and unsaved contents reach the service before the compiles that follow.
          JSLanguageServiceUpdateContext context =
            ReadAction.compute(() -> JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter()));
          update(context);
        }
      });
    }
    // Compile tasks are queued even when no server state exists yet; queueCompileTask then drops
    // them, because it needs the state too.
    addToCompileQueue(fileNames);
  }

  /**
   * The cast relies on createLanguageServiceQueue always building a
   * TypeScriptLanguageServiceQueueImpl.
   */
  @Override
  @Nullable
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  /**
   * Keeps only local, valid, in-scope files that carry no GENERATED_FILE_MARKER, so files emitted
   * by a compile are not queued for compiling again. A null normalized path is dropped by
   * mapNotNull as well.
   */
  @NotNull
  private List<String> getFileNames(@NotNull Collection<VirtualFile> files) {
    GlobalSearchScope scope = getScope();
    return ContainerUtil.mapNotNull(files, el -> {
      if (el.isInLocalFileSystem() && el.isValid() &&
          scope.accept(el) &&
          null == el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)) {
        return TypeScriptCompilerConfigUtil.normalizeNameAndPath(el);
      }
      return null;
    });
  }

  /**
   * Returns null, not a future, when no queue exists. The completion command is built first, and
   * update(context) is issued before execute, so the content update enters the queue ahead of the
   * completion request and the service answers against the text being edited.
   */
  @Override
  public CompletableFuture<List<TypeScriptCompletionResponse.CompletionEntryDetail>>
  updateAndGetCompletionItems(@NotNull VirtualFile virtualFile, @NotNull PsiFile file, @NotNull Document document,
                              int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    JSLanguageServiceUpdateContext context =
      JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());
    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);
    JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);
    update(context);

    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  /**
   * Sends only the names of the chosen entries together with the same file position. The answer
   * goes through the same processor as plain completion, so callers get the same entry type back,
   * now with details. Returns null when there is no queue.
   */
  @Override
  @Nullable
  public CompletableFuture<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                     @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                     @NotNull Document document,
                                                                                     int positionInFileOffset
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    List<String> names = ContainerUtil.map(items, (i) -> i.name);
    CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);
    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Override
  @Nullable
  public TypeScriptServerServiceSettings getServiceSettings() {
    // Returns null, which means this service offers no settings object of its own.
    return null;
  }

  /**
   * The file argument is ignored; enablement is decided for the whole project.
   */
  @Override
  public boolean isServiceEnabled(@NotNull VirtualFile context) {
    return TypeScriptLanguageServiceUtil.isServiceEnabled(myProject);
  }

  /**
   * Hook for subclasses; by default every completion answer goes through
   * myCompletionDefaultProcessor.
   */
  @NotNull
  protected JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  /**
   * Hook so subclasses can send a different command type; the file and PsiFile arguments are
   * unused here.
   */
  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args,
                                                                 @NotNull VirtualFile virtualFile, @NotNull PsiFile file) {
    return new TypeScriptCompletionsCommand(args);
  }

  /**
   * Parses the answer as a TypeScriptCompletionResponse and copies its body into a new mutable
   * list. A missing response or body yields an empty list, and a parse failure is logged and also
   * yields an empty list, so completion callers never see the exception.
   */
  private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> myCompletionDefaultProcessor = (o, answer) -> {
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
   * Delegates without a change callback. updateImpl returns null on every path, so callers always
   * receive null here rather than a future.
   */
  @Nullable
  @Override
  public CompletableFuture<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context, null);
  }

  /**
   * Returns null when the queue is missing or invalid, or when the file is a definition file or
   * not an acceptable TS file. Pending VFS reloads are sent first so the compile sees fresh
   * contents; then one forced compile that includes errors is sent for this single file.
   */
  @Nullable
  @Override
  public CompletableFuture<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) {
      return null;
    }
    String path = file.getPath();
    if (TypeScriptUtil.isDefinitionFile(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
      return null;
    }
    setUpdateForVfsChangedFiles(process);
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    setMacroParamsIfNeeded(args, file);
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one reload command per recorded file, non-blocking and with no answer handler. The set
   * itself is not cleared in this method.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if(files.isEmpty()) {
      return;
    }
    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  /**
   * Same flow as compileFileAndGetErrors, but it names the whole config project through
   * projectFileName instead of a single file. No macro parameters are set, and no file-type checks
   * apply to the config.
   */
  @Nullable
  @Override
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
   * Sends a close command for the file, except for the configured main file in main file mode,
   * which stays open on the service.
   */
  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (isServiceCreated() && isServiceEnabled(file)) {
      if (mySettings.useMainFile()) {
        VirtualFile mainFile = getMainFile();
        if (file.equals(mainFile)) {
          return;
        }
      }
      String normalizeNameAndPath = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
      TypeScriptFileObject arguments = new TypeScriptFileObject();
      // The arguments object is filled in after the command is built; the command holds that same
      // object, so the path set on the next lines still goes out.
      TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
      arguments.file = LocalFilePath.create(normalizeNameAndPath);
      sendCommand(command);
    }
  }

  /**
   * Only language service results with a real error code get fixes; code -1 yields nothing. The
   * condition below reads as (compiler error whose code is not in the server's fixable set) or (no
   * virtual file). Such errors get just a suppress action, and suggestions get none. Example: a
   * compiler error with code 1234 receives the service fixes plus a suppress action when "1234" is
   * in the set, and only the suppress action when it is not. tslint results always skip the set
   * check.
   */
  @NotNull
  @Override
  public Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file, PsiElement element, @NotNull JSAnnotationError result) {
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) {
      return ContainerUtil.emptyList();
    }
    TypeScriptLanguageServiceAnnotationResult typescriptResult = (TypeScriptLanguageServiceAnnotationResult)result;
    int code = typescriptResult.getErrorCode();
    if (code == -1) {
      return ContainerUtil.emptyList();
    }

    TypeScriptLanguageServiceQueueImpl process = getProcess();
    // Without a queue the set is empty, so every compiler error falls back to the suppress action
    // alone.
    Set<String> tsCompilerCodesErrorCodes = process == null ? Collections.emptySet() : process.getServerState().myErrorCodeFixes;
    // A result whose category is "hide" is treated as a suggestion; suggestions never get a
    // suppress-by-comment action.
    boolean isSuggestion = result.getCategory() == "hide";
    boolean isTSCompilerError = isTSCompilerError(typescriptResult);

    if (!tsCompilerCodesErrorCodes.contains(String.valueOf(code)) && isTSCompilerError || file.getVirtualFile() == null) {
      return isSuggestion ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
    }

    TypeScriptLanguageServiceFixSet set = createFixSet(file, myQuickFixCache, typescriptResult);
    ArrayList<IntentionAction> resultActions = new ArrayList<>(set.getFixes());
    if (!isSuggestion && isTSCompilerError) {
      TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
      if(suppressByCommentFix != null) {
        resultActions.add(suppressByCommentFix);
      }
    }
    return resultActions;
  }


  /**
   * Hook; the default fix set gets no extra argument in its last position.
   */
  @NotNull
  protected TypeScriptLanguageServiceFixSet createFixSet(@NotNull PsiFile file,
                                                         @NotNull JSLanguageServiceFileCommandCache cache,
                                                         @NotNull TypeScriptLanguageServiceAnnotationResult typescriptResult) {
    return new TypeScriptLanguageServiceFixSet(file.getProject(), cache, file.getVirtualFile(), typescriptResult, null);
  }

  /**
   * Any source other than "tslint", null included, counts as a compiler error.
   */
  private static boolean isTSCompilerError(@NotNull TypeScriptLanguageServiceAnnotationResult error) {
    return !StringUtil.equals(error.getSource(), "tslint");
  }

  /**
   * Null in gives null out, and createMaybeSingletonList turns that null into an empty list.
   * Otherwise the suppression holder class found for the element is passed to the fix.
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
   * After the open command is answered, the file is offered to the compile queue, which re-checks
   * the recompile setting. If the content sent was empty and the file changed less than 2500 ms
   * ago, the file's config project is reloaded as well. Example: an empty file written 1 s ago
   * triggers a reload of its config, while the same file written 5 s ago does not.
   */
  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (isServiceCreated() && isServiceEnabled(file)) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
      if (command == null) {
        return;
      }
      TypeScriptLanguageServiceQueueImpl process = getProcess();
      if (process == null) {
        return;
      }
      process.executeNoBlocking(command, null, el -> addToCompileQueueWithUpdate(Collections.singletonList(file)));

      if (command.getContentLength() == 0 && System.currentTimeMillis() - file.getTimeStamp() < 2500) {
        String config = getConfigForFile(file);
        if (config != null) {
          TypeScriptFileWithConfigArgs args = new TypeScriptFileWithConfigArgs();
          args.projectFileName = LocalFilePath.create(config);
          sendCommand(new TypeScriptReloadProjectsCommand(args));
        }
      }
    }
  }

  /**
   * Usable unless the process is known unable to start. Without recompile on changes, it also
   * stops being usable once the failure count reaches getAliveCheckCount(); with recompile on
   * changes, failures do not matter.
   */
  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO &&
           (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  /**
   * Overridden only to make it public; it returns the base queue unchanged.
   */
  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  /**
   * While any config or extension-watched file has unsaved edits, no request is sent. Those
   * documents are saved on the event thread and highlighting restarts, so this call returns null
   * and the next pass runs against the saved configs.
   */
  @Override
  @Nullable
  public CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file,
                                                              @NotNull JSFileHighlightingInfo info) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<VirtualFile> configs = getChangedConfigs(file);
    if (configs != null && !configs.isEmpty()) {
      saveChangedConfigsAndRestartHighlighting(file, configs);
      return null;
    }
    else {
      return updateFilesAndGetErrors(file, info);
    }
  }

  /**
   * Requires a TypeScript or JavaScript dialect, a virtual file, an enabled service and the
   * language-service annotator checker. TypeScript files then pass directly, while JavaScript
   * files pass only when their config sets allowJs.
   */
  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder != null && (holder.isTypeScript || holder.isJavaScript())) {
      VirtualFile context = file.getVirtualFile();
      if (context == null) {
        return false;
      }
      if (!isServiceEnabled(context)) {
        return false;
      }

      if (!checkAnnotationProvider(file)) {
        return false;
      }
      if (holder.isTypeScript) {
        return true;
      }
      else {
        TypeScriptConfig configForPsiFile = TypeScriptConfigUtil.getConfigForPsiFile(file);
        return configForPsiFile != null && configForPsiFile.allowJs();
      }
    }
    return false;
  }

  /**
   * True only when the checker chosen for this file is the language-service one, so files assigned
   * to another checker are not highlighted by this service.
   */
  protected boolean checkAnnotationProvider(@NotNull PsiFile file) {
    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    return provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider;
  }

  @Override
  @NotNull
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  /**
   * Records whether a Node interpreter exists in the can-start state. Without one it reports the
   * error, once per change of that state, and returns null. A failure thrown while building or
   * initializing the queue disposes the half-built queue and is rethrown, so no live process is
   * left behind.
   */
  @Override
  @Nullable
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    boolean hasInterpreter = interpreter != null;
    ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));
    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }


    // The ref is empty while the ready consumer is created and filled only after the queue is
    // built. The expiry check is false until then, and true once that queue becomes invalid, so
    // late tool window updates are dropped.
    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    Condition<Object>
      expiredConditionForReadyConsumer = el -> {
      JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) return false;
      return !service.isValid();
    };
    Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);
    JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());


    if (protocol == null) {
      return null;
    }
    // The tool window is activated only on a first start; after failures, new reporters log
    // without taking focus.
    boolean setActive = myFailCount.get() == 0;
    JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter errorReporter =
        myToolWindowManager != null ?
        new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive) :
        myDefaultReporter;

    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    JSLanguageServiceQueue service = null;
    try {
      // The service directory is computed and refreshed again here for the queue, separately from
      // the call made for the protocol.
      String tsServicePath = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
      // Lets a cancelled startup stop before a process queue is created.
      ProgressManager.checkCanceled();
      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter, createLSCache(),
                                                       tsServicePath);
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

  /**
   * Hook for subclasses to supply their own answer cache for the queue.
   */
  @NotNull
  protected TypeScriptLanguageServiceCache createLSCache() {
    return new TypeScriptLanguageServiceCache(myProject);
  }

  @NotNull
  private String getServicePath() {
    return TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
  }

  /**
   * Reads message.version from the ready event, normalizes it and shows it as the tool window name
   * on the event thread. A missing message is logged as an error. Any other failure while reading,
   * such as a missing version, is caught and logged, so the ready event never throws into the
   * protocol.
   */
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
          ApplicationManager.getApplication()
            .invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };
  }

  /**
   * Nullable so subclasses can refuse to start; createLanguageServiceQueue then returns null. The
   * default protocol talks over standard output and is tagged "typescript".
   */
  @Nullable
  protected JSLanguageServiceProtocol createProtocol(
    @NotNull Consumer<?> readyConsumer,
    @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new TypeScriptServiceStandardOutputProtocol(myProject,
                                                       mySettings,
                                                       readyConsumer,
                                                       createEventConsumer(),
                                                       "typescript",
                                                       tsServicePath);
  }

  /**
   * Events that arrive before the queue is valid, or after it stops being valid, are dropped. All
   * others go to the server state.
   */
  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    return el -> {
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) {
        return;
      }
      serverState.processEvent(el);
    };
  }

  /**
   * Unit test mode runs without a tool window, so every use of myToolWindowManager checks for
   * null.
   */
  @Override
  @Nullable
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }
    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }

  /**
   * The initial commands are computed now, under the read lock asserted here. The callback then
   * runs when the queue is ready: it first asks for the fixable error codes and then sends the
   * open commands, all inside one read action.
   */
  @NotNull
  protected Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    return (service) -> ReadAction.run(() -> {
      sendUpdateCodeFixesState(service);
      sendInitialState(service, commands);
    });
  }

  /**
   * The answer body must be a JSON array of codes, stored as strings on the server state.
   * Non-primitive elements become empty strings, and duplicates collapse in the set. Queues of
   * other types are not asked at all.
   */
  private static void sendUpdateCodeFixesState(@NotNull JSLanguageServiceQueue service) {
    GetCodeFixesRequest fixes = new GetCodeFixesRequest();
    if (service instanceof TypeScriptLanguageServiceQueueImpl) {
      TypeScriptServerState state = ((TypeScriptLanguageServiceQueueImpl)service).getServerState();
      service.executeNoBlocking(fixes, (answer) -> {
        JsonObject nested = answer.getElement();
        JsonElement body = nested.get(BODY_FIELD);
        if (body == null || !body.isJsonArray()) {
          return;
        }
        JsonArray array = body.getAsJsonArray();
        Set<String> result = StreamEx.of(array.iterator()).map(element -> {
          if (!element.isJsonPrimitive()) {
            return "";
          }
          return element.getAsString();
        }).toSet();
        state.setErrorCodes(result);
      });
    }
  }

  /**
   * Each command is sent non-blocking, with its consumer called on the answer.
   */
  private static void sendInitialState(@NotNull JSLanguageServiceQueue service,
                                       @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {
    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());
    initialCommands.forEach((command, consumer) -> {
      service.executeNoBlocking(command, null, consumer);
    });
  }

  /**
   * The main file comes first in main file mode, followed by the open files that pass the file
   * filter. The HashMap keyed by command does not keep that order when sending. Each answer
   * restarts highlighting for its file, skipping files that became invalid and disposed projects.
   */
  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    List<VirtualFile> toProcess = new ArrayList<>();
    VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) {
      return Collections.emptyMap();
    }
    HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = new HashMap<>();
    for (VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      if (command != null) {
        Consumer<JSLanguageServiceObject> consumer = (serviceObject -> {
          ReadAction.run(() -> {
            if (!vFile.isValid()) return;
            if (myProject.isDisposed()) return;
            PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
            if (file != null) {
              DaemonCodeAnalyzer.getInstance(myProject).restart(file);
            }
          });
        });
        commandsToConsumers.put(command, consumer);
      }
    }
    return commandsToConsumers;
  }

  /**
   * Collects files watched by extensions; the set stays null when no extension is registered. Then
   * every unsaved document whose file is a config type or a watched file is gathered. Returns
   * null, not an empty list, when none is unsaved.
   */
  @Nullable
  private static Collection<VirtualFile> getChangedConfigs(@NotNull PsiFile fileToHighlight) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager manager = FileDocumentManager.getInstance();
    Set<VirtualFile> additionalFilesToWatch = null;
    for (TypeScriptServiceExtension extension : TypeScriptServiceExtension.EP_NAME.getExtensionList()) {
      Set<VirtualFile> additionalConfigs = extension.getConfigFilesToWatch(fileToHighlight);

      if(additionalFilesToWatch == null) {
        additionalFilesToWatch = new HashSet<>();
      }
      additionalFilesToWatch.addAll(additionalConfigs);
    }
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile docFile = manager.getFile(document);
      if (docFile != null && (TypeScriptCompilerConfigUtil.isConfig(docFile.getFileType()) || (additionalFilesToWatch != null && additionalFilesToWatch.contains(docFile)))) {
        if (changedConfigs == null) {
          changedConfigs = new SmartList<>();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  /**
   * Runs on the event thread and is dropped if the project is disposed. Configs are saved before
   * the restart, so the rerun of highlight finds no unsaved configs and proceeds to the service.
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
   * Default and disposed projects never use the service, whatever the settings say.
   */
  private boolean isEnabled() {
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }

  /**
   * Null until the service is created and while its queue is missing or invalid; callers treat
   * null as no running server.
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
    // Flushes only when a valid server state exists.
    TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushCompileQueue();
    }
  }

  /**
   * Covers only the compile queue.
   */
  public void flushQueues() {
    flushCompileQueue();
  }

  /**
   * Returns null for files without a document. The non-standard project file name, if any, goes
   * into the command.
   */
  @Nullable
  protected TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager instance = FileDocumentManager.getInstance();
    Document document = instance.getDocument(file);
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) {
      return null;
    }
    return createOpenCommand(file, instance, document, projectFileName);
  }

  /**
   * Unsaved documents send their text, with line separators restored, and sizes are measured on
   * that text. Saved documents send no content, and sizes come from the document. Example: unsaved
   * text "a\nb" gives 2 lines, last line start 2 and length 3. An empty text sends "" instead of
   * null, and the timestamp is always -1.
   */
  @NotNull
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                          @NotNull FileDocumentManager instance,
                                                          @NotNull Document document,
                                                          @Nullable String projectFileName) {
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
    TypeScriptOpenEditorCommand command = createOpenCommand(file, -1, contentLength, lineCount, lastLineStartOffset,
                                                            contentLength == 0 ? "" : contentToSend, projectFileName);
    return command;
  }

  /**
   * Overload kept separate so subclasses can build a different command type from the same measured
   * values.
   */
  @NotNull
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                          long timestamp,
                                                          long contentLength,
                                                          int lineCount,
                                                          int lastLineStartOffset,
                                                          @Nullable CharSequence content,
                                                          @Nullable String projectFileName) {
    return new TypeScriptOpenEditorCommand(file, timestamp, contentLength, lineCount, lastLineStartOffset, content, projectFileName);
  }

  /**
   * Returns 0 when there are no lines. If the text ends with a newline, the last line is the empty
   * one after it: "a\nb\n" gives 4, the full length. Otherwise it gives the index after the last
   * newline: "a\nb" gives 2, and "ab" gives -1 + 1 = 0.
   */
  public static int getLastLineStartOffsetFromText(@NotNull CharSequence contentToSent, int lineCount) {
    if (lineCount == 0) {
      return 0;
    }
    return StringUtil.endsWithChar(contentToSent, '\n') ? contentToSent.length() :
           StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length()) + 1;
  }

  /**
   * Newlines plus one, so the empty text counts as one line and "a\nb\n" as three.
   */
  public static int getLineCountForText(@NotNull CharSequence contentToSent) {
    return StringUtil.countNewLines(contentToSent) + 1;
  }

  /**
   * Final, so the null check and separator conversion always apply; subclasses change only
   * getDocumentText. The conversion restores the file's original line separators in the text sent
   * to the service.
   */
  @Nullable
  protected final CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file,
                                                           @NotNull FileDocumentManager instance,
                                                           @NotNull Document document) {
    CharSequence text = getDocumentText(file, instance, document);
    if (text == null) {
      return null;
    }

    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  /**
   * Only unsaved documents give text. Null makes createOpenCommand send no content and take its
   * sizes from the document.
   */
  @Nullable
  protected CharSequence getDocumentText(@NotNull VirtualFile file,
                                         @NotNull FileDocumentManager instance,
                                         @NotNull Document document) {
    return instance.isDocumentUnsaved(document) ? document.getImmutableCharSequence() : null;
  }


  /**
   * A body that is missing or not an object yields null. Generated files are refreshed in the VFS
   * before the container is built, so callers can find them. Errors are parsed from the body's
   * infos list.
   */
  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    JSLanguageServiceCommandProcessor processor = (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null || !body.isJsonObject()) {
        return null;
      }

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
    return processor;
  }

  /**
   * Returns null when there is no queue or path, or when no error commands exist. Contents are
   * updated first, then each diagnostics request goes through the cache, and a null future from
   * the queue is skipped. Results are merged in request order into a LinkedHashSet, which drops
   * duplicates; then global errors are added and postprocessErrors applies.
   */
  @Nullable
  private CompletableFuture<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull PsiFile psiFile,
                                                                             @NotNull JSFileHighlightingInfo info) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) {
      return null;
    }
    VirtualFile file = psiFile.getVirtualFile();
    String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) {
      return null;
    }
    boolean projectErrors = mySettings.isShowAllProjectErrors();
    updateImpl(info.updateContext, null);
    @Nullable TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, file);
    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) {
      return null;
    }
    List<CompletableFuture<List<JSAnnotationError>>> futures = new ArrayList<>();
    for (JSLanguageServiceCacheableCommand command : commands) {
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
      if (result == null) {
        continue;
      }
      futures.add(result);
    }
    CompletableFuture<List<JSAnnotationError>> result =
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply((el) -> {
        Collection<JSAnnotationError> annotations =
          futures.stream().flatMap(future -> future.getNow(ContainerUtil.<JSAnnotationError>emptyList()).stream()).collect(Collectors.toCollection(LinkedHashSet::new));
        appendGlobalErrors(process, config, annotations, file);
        List<JSAnnotationError> list = new ArrayList<>(annotations);
        list = postprocessErrors(psiFile, list);
        boolean isAlive = checkState(process);
        // The current editor's errors go to the reporter only in per-file mode; in project mode
        // the server state owns the error list instead.
        if (isAlive && !mySettings.isShowAllProjectErrors()) {
          updateErrorsForCurrentSelectedEditor(file, list);
        }
        return list;
      });

    // In project mode, global errors are computed separately and attached to an owner, which is
    // the normalized config path or, without a config, the file path; then a whole-project error
    // request is queued. Otherwise the owner is cleared with an empty list.
    if (projectErrors) {
      ArrayList<JSAnnotationError> force = new ArrayList<>();
      appendGlobalErrors(process, config, force, file);
      String owner = config != null ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile()) : path;
      process.getServerState().forceProjectOwner(owner, force);
      queueProjectErrorsTask(process, createProjectCommand(file, path));
    }
    else {
      process.getServerState().forceProjectOwner(null, Collections.emptyList());
    }
    return result;
  }

  /**
   * Hook; the default returns the list unchanged.
   */
  @NotNull
  protected List<JSAnnotationError> postprocessErrors(@NotNull PsiFile file, @NotNull List<JSAnnotationError> list) {
    return list;
  }

  /**
   * No body means an internal failure report. An array body holds diagnostics for this one path.
   * An object body uses the infos format, where each entry names its own file.
   */
  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    final JsonObject element = answer.getElement();
    JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) {
      return processInternalError(element, path);
    }
    else if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path, getGson().fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }
    return parseAnnotationResult(getGson(), bodyProperty);

  }

  /**
   * An answer with success false and a message becomes one annotation on the path; in unit test
   * mode it is also logged as an error. Anything else yields no annotations.
   */
  @NotNull
  protected List<JSAnnotationError> processInternalError(@NotNull JsonObject element, @NotNull String path) {
    JsonElement successElement = element.get("success");
    JsonElement messageElement = element.get("message");
    if (successElement != null && !successElement.getAsBoolean() && messageElement != null) {
      String errorMessage = messageElement.getAsString();
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        JSLanguageServiceQueue.LOGGER.error(errorMessage);
      }
      return Collections.singletonList(new TypeScriptLanguageServiceAnnotationResult(errorMessage, path));
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  private Gson getGson() {
    return JSLanguageServiceUtil.getGson(this);
  }

  /**
   * Hook so subclasses can send a different project-wide error request.
   */
  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  /**
   * The command is built before the queue check. On the answer, the files named in the answered
   * object trigger a compile when recompile on changes is on, and onChanges runs, but only when at
   * least one file is named and the service is still enabled. Returns null on every path.
   */
  @Nullable
  private CompletableFuture<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context, @Nullable Runnable onChanges) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      if (!isEnabled()) {
        return;
      }
      List<VirtualFile>
        files = getFilesToUpdateFromServiceObject(serviceObject);
      if (!files.isEmpty()) {
        if (isReCompileOnChanges()) {
          addToCompileQueueWithUpdate(files);
        }
        if (onChanges != null) {
          onChanges.run();
        }
      }
    });
    return null;
  }

  /**
   * A file object gives its file, dropped if it can no longer be found on disk. A command set
   * recurses into its nested requests. Any other object gives nothing.
   */
  @NotNull
  private static List<VirtualFile> getFilesToUpdateFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      LocalFilePath file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
    }
    else if (object instanceof TypeScriptCommandSetRequest) {
      ArrayList<VirtualFile> result = new ArrayList<>();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> result.addAll(getFilesToUpdateFromServiceObject(obj)));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Unsaved contents are copied after open contents, so a file that is both open and unsaved is
   * sent with its unsaved document.
   */
  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull final JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = new HashMap<>();
    context.getTimestamps().forEach((el, value) -> timestamps.put(el, value));

    Map<VirtualFile, Document> contents = new HashMap<>();
    context.getOpenContents().forEach((el, value) -> contents.put(el, value));
    context.getUnsavedContents().forEach((el, value) -> contents.put(el, value));
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  /**
   * Resolved by name on each call, so scope changes in settings take effect without restarting.
   */
  @NotNull
  private GlobalSearchScope getScope() {
    return ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
  }

  /**
   * All three requests share the path and the non-standard project file name. Their order,
   * semantic, syntactic, then suggestion, fixes the order of errors in updateFilesAndGetErrors.
   */
  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projectFileName);
    List<JSLanguageServiceCacheableCommand> collection = ContainerUtil.newArrayList(semantic, syntactic, suggestion);
    return collection;
  }

  /**
   * True only when main file mode applies and a main file path is set.
   */
  protected boolean isMainFileContext() {
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  /**
   * Non-object bodies and bodies with no infos give an empty list. Each info's diagnostics are
   * attributed to the file named in that info, and equal annotations across infos are kept once,
   * in first-seen order. The result is immutable.
   */
  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson,
                                                               @NotNull JsonElement bodyProperty) {
    if (!bodyProperty.isJsonObject()) {
      return ContainerUtil.emptyList();
    }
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

  /**
   * Maps one diagnostic to one annotation, keeping order; a null array gives an empty list.
   */
  @NotNull
  public static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics @Nullable [] diagnostics) {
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
   * Per-file mode skips definition files and gives each remaining file the config that owns it,
   * found in a read action; files without a config are sent without a project name. Main file mode
   * ignores which files changed and returns a single forced compile of the main file, or nothing
   * if no path is set. Example: a.ts and b.d.ts in per-file mode give one argument set, for a.ts.
   */
  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    if (!fileNames.isEmpty()) {
      if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
        return fileNames.stream()
          .filter(el -> !TypeScriptUtil.isDefinitionFile(el))
          .map(el -> {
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
            args.file = LocalFilePath.create(el);
            if (configFile != null) {
              args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(configFile));
            }
            return args;
          }).collect(Collectors.toList());
      }
      else {
        String path = mySettings.getMainFilePath();
        if (!StringUtil.isEmpty(path)) {
          TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
          args.file = LocalFilePath.create(FileUtil.toSystemDependentName(path));
          args.force = true;
          return Collections.singletonList(args);
        }
        else {
          return ContainerUtil.emptyList();
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  /**
   * Skipped when the queue is invalid; the answer is not handled here.
   */
  private static void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process, @NotNull final JSLanguageServiceCommand command) {
    if (!checkState(process)) {
      return;
    }
    process.executeNoBlocking(command, null);
  }

  /**
   * Has no state and equals any instance of its own class, so all context refresh updates compare
   * as the same update.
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
   * The file is looked up again and must be in scope, an acceptable TS file and valid; otherwise,
   * or without a server state, nothing is queued. The task checks validity again when it runs,
   * because the file can be deleted while the task waits.
   */
  private void queueCompileTask(@NotNull final TypeScriptCompileFileArgs args) {
    VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file.getPath());
    if (path != null && getScope().contains(path) && TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) && path.isValid()) {
      setMacroParamsIfNeeded(args, path);
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        serverState.addToCompileQueue(new Update(args) {
          @Override
          public void run() {
            if (!path.isValid()) return;
            sendCompileCommand(args);
          }
        });
      }
    }
  }

  /**
   * Only deprecated settings with an out directory containing "$" need the module's content root
   * and source root, which are passed for the service to expand; otherwise the arguments are left
   * untouched.
   */
  private void setMacroParamsIfNeeded(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory()) {
      String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
        Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
        args.contentRootForMacro = LocalFilePath.create(info.first);
        args.sourceRootForMacro = LocalFilePath.create(info.second);
      }
    }
  }

  /**
   * Runs its own read action, so it can be called from openEditor without a lock held.
   */
  @Nullable
  protected String getConfigForFile(@NotNull VirtualFile file) {
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  /**
   * In main file mode, a file the main file's import graph does not reach gets a "no main
   * reference" error; this is skipped in dumb mode, and config checks are skipped entirely.
   * Otherwise a missing config adds a "no config" error unless skipConfigNotFoundError allows it.
   * Stored diagnostics for the config are then reported against the config file's own path.
   */
  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable TypeScriptConfig config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {
    if (isMainFileContext()) {
      final VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          if(DumbService.isDumb(myProject)) {
            return;
          }
          TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(new TypeScriptLanguageServiceAnnotationResult(
              JavaScriptBundle.message("typescript.service.no.main.reference"),
              TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }
    else if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult(JavaScriptBundle.message("typescript.service.no.config"),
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
    // The stored config answer is read as having an object body; only its diagnostics member may
    // be absent.
    JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) {
      return;
    }
    TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    results.addAll(parseDiagnosticsForFile(FileUtil.toSystemDependentName(ConfigPath), diagnostics));
  }

  /**
   * Null when no main path is set or the file is not found on the local file system.
   */
  @Nullable
  private VirtualFile getMainFile() {
    String path = mySettings.getMainFilePath();
    return StringUtil.isEmpty(path) ? null : LocalFileSystem.getInstance().findFileByPath(path);
  }

  /**
   * A missing config is not reported when default service options are set, when deprecated
   * settings or a main file are in use, or when the file is not an acceptable TS file.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions())
           || mySettings.useDeprecatedSettings()
           || mySettings.useMainFile()
           || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(
      file);
  }

  /**
   * Sends the list to the reporter as the current editor's errors; only the per-file path in
   * updateFilesAndGetErrors calls it.
   */
  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @NotNull List<JSAnnotationError> results) {
    getReporter().logCurrentErrors(file, results);
  }

  /**
   * A queue counts as live only when it exists and reports itself valid.
   */
  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) {
      return false;
    }
    return process.isValid();
  }

  /**
   * Reports only on a change of state, for example from unknown to NO, so repeated failed starts
   * do not repeat the message. The report waits for project initialization, runs on the event
   * thread, and restarts all highlighting so files drop service results; nothing is scheduled for
   * projects that are not open.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (myToolWindowManager != null) {
            myToolWindowManager.logCurrentErrors(
                JSLanguageServiceAnnotationResult.buildError(JavaScriptBundle.message("javascript.service.node.error")),
                mySettings.isRecompileOnChanges() ||  mySettings.useServiceForProjectsWithoutConfig());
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
    // Used as the process name in tool window reporters.
    return "TypeScript";
  }



  // Compile

  private void sendCompileCommand(@NotNull TypeScriptCompileFileArgs args) {
    // The queue is checked when the task runs, not when it was queued, so a compile that was
    // waiting through a restart is dropped.
    JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) {
      return;
    }
    sendCompile(args, process);
  }

  /**
   * On top of the base check, the queue counts as alive only while its server state reports itself
   * valid.
   */
  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    if(!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
      return false;
    }
    TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();
    return serverState.isServiceValid();
  }

  /**
   * Sent non-blocking. Only an answer whose body is an object is used, to process the files
   * emitted under generatedFiles.
   */
  private void sendCompile(@NotNull TypeScriptCompileFileArgs args, @NotNull JSLanguageServiceQueue process) {
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    Consumer<JSLanguageServiceAnswer> consumer = (answer) -> {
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
   * Extended completion and calls without a file use only IDE completion, as do files that are
   * neither TypeScript nor JavaScript and JavaScript without allowJs. For a local file with
   * service completion on and a suitable place, JavaScript merges service and IDE results while
   * TypeScript replaces the IDE results.
   */
  @Override
  @NotNull
  public CompletionMergeStrategy getCompletionMergeStrategy(@NotNull CompletionParameters parameters,
                                                            @Nullable PsiFile file, @NotNull PsiElement context) {
    if (parameters.isExtendedCompletion() || file == null) {
      return CompletionMergeStrategy.NON;
    }
    boolean isJavaScript = DialectDetector.isJavaScript(context);
    if (!isJavaScript && !DialectDetector.isTypeScript(context) || isJavaScript && !TypeScriptConfigUtil.allowJS(file)) {
      return CompletionMergeStrategy.NON;
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile.isInLocalFileSystem() && TypeScriptLanguageServiceUtil.useServiceCompletion(file.getProject())) {
      if(!TypeScriptLanguageServiceUtil.isApplicablePlaceForCompletion(context)) {
        return CompletionMergeStrategy.NON;
      }
      return isJavaScript ? CompletionMergeStrategy.MERGE : CompletionMergeStrategy.REPLACE;
    }
    return CompletionMergeStrategy.NON;
  }

  /**
   * Allows the service to navigate only where IDE resolution fails. A leaf is first replaced by
   * its parent; then it allows a poly-variant reference with no results or too many candidates, an
   * import from-clause that resolves to nothing, and a JSX attribute whose reference resolves to
   * null.
   */
  @Override
  public boolean isAcceptablePlaceForNavigation(@Nullable PsiElement place) {
    if(place instanceof LeafElement) {
      place = place.getParent();
    }
    if(place instanceof PsiPolyVariantReference) {
      ResolveResult[] results = ((PsiPolyVariantReference)place).multiResolve(false);
      return results.length == 0 || JSResolveResult.isTooManyCandidatesResult(results);
    }
    if(place instanceof ES6FromClause) {
      return ((ES6FromClause)place).resolveReferencedElements().isEmpty();
    }
    if(place instanceof XmlAttribute && DialectDetector.isJSX(place)) {
      PsiReference reference = place.getReference();
      if(reference != null && reference.resolve() == null) {
        return true;
      }
    }
    return false;
  }
}
