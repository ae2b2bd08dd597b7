/*
 * Connects the IDE to an external TypeScript language service process. It builds the service queue
 * and protocol, pushes file timestamps and editor contents to the process, and turns the process's
 * answers into completion items, compile results and annotation errors. Files reach the service
 * through a filter that accepts TypeScript files and, where a tsconfig allows it, JavaScript
 * files. Two merging queues on pooled threads batch compile requests and whole-project error
 * requests. Events from the process are dispatched by event name through a shared concurrent map
 * of trackers, and config-file diagnostics are cached per config so they can be appended to each
 * file's errors until resetState clears them.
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
import com.intellij.util.Alarm;
import com.intellij.util.Consumer;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ConcurrentList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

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
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses change what is sent by overriding the protected factory methods: the completion
 * command and processor, the get-err commands, the project command and the protocol. Everything
 * else is driven by the IDE calling the overridden service methods.
 */
public class TypeScriptServerServiceImpl extends TypeScriptCompilerService {
  /**
   * Merge window in milliseconds for the compile queue. Updates with equal identity queued within
   * this span collapse into one run.
   */
  private static final int TIME_TO_MERGE_COMPILE_EVENTS_MILLS = 2500;
  /**
   * Merge window in milliseconds for the whole-project error queue. It works the same way as the
   * compile window.
   */
  private static final int TIME_TO_MERGE_PROJECT_EVENTS_MILLS = 2500;
  /**
   * JSON member names read from service answers. "body" holds the payload, "generatedFiles" and
   * "processedFiles" list compile output, and "diagnostics" holds the errors of a config-file
   * event.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  /**
   * Marker stored in myErrorCodeFixes for entries that could not be parsed as integers. getFixes
   * returns no fixes for an error carrying this code.
   */
  public static final int NO_FIX_CODE = -1;
  public static final String DIAGNOSTICS_FIELD = "diagnostics";

  @NotNull
  private final MergingUpdateQueue myCompileQueue;
  @NotNull
  private final MergingUpdateQueue myProjectErrorsQueue;
  @NotNull
  private final ConcurrentMap<String, Consumer<JSLanguageServiceAnswer>> myEventCollector;
  /**
   * Error codes for which the service offers fixes. The ready consumer replaces the whole array,
   * and getFixes copies the reference to a local before reading it. The array is empty until the
   * ready message arrives, so no fixes are offered before then.
   */
  protected volatile int[] myErrorCodeFixes = new int[0];
  @NotNull protected final TypeScriptCompilerSettings mySettings;
  /**
   * Chosen once in the constructor, depending on whether a tsconfig service exists for the
   * project.
   */
  @NotNull private final Condition<VirtualFile> myFileFilter;
  /**
   * Last "configFileDiag" answer for each config, keyed by the event's configFile string.
   * appendGlobalErrors looks entries up by the id from getConfigIdForFile, so an entry is found
   * only when the two strings match.
   */
  private final ConcurrentMap<String, JSLanguageServiceAnswer> myConfigDiagnostics = ContainerUtil.newConcurrentMap();

  public TypeScriptServerServiceImpl(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings){
    // Public entry point. It uses "Console" as the console id.
    this(project, settings, "Console");
  }

  protected TypeScriptServerServiceImpl(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings, @NotNull String consoleId) {
    super(project, consoleId);
    mySettings = settings;
    myEventCollector = ContainerUtil.newConcurrentMap();
    // Active from creation, disposed together with this service, and runs its updates on a pooled
    // thread rather than the UI thread.
    myCompileQueue = new MergingUpdateQueue("TypeScript Compile queue",
            TIME_TO_MERGE_COMPILE_EVENTS_MILLS, true, null, this, null, Alarm.ThreadToUse.POOLED_THREAD);

    myProjectErrorsQueue = new MergingUpdateQueue("TypeScript Project Errors queue",
            TIME_TO_MERGE_PROJECT_EVENTS_MILLS, true, null, this, null, Alarm.ThreadToUse.POOLED_THREAD);
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Without a config service, only plain TypeScript files pass. Otherwise invalid files are
    // rejected, acceptable TS files pass, non-JS types are rejected, and a JS file passes only
    // when some config allows JS and its nearest parent config does. For example, a .js file under
    // a tsconfig with allowJs false is rejected even if another tsconfig in the project sets
    // allowJs true.
    myFileFilter = service == null ? TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE : (virtualFile) -> {
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
        return false;
      }
      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
        return true;
      }
      FileType type = virtualFile.getFileType();
      if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) {
        return false;
      }
      // Config lookup reads project state, so it runs in a read action. In dumb mode the file is
      // rejected instead of waiting for indexes.
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) {
          return false;
        }
        Collection<TypeScriptConfig> configFiles = service.getConfigFiles();
        // This cheap check over all configs avoids the nearest-parent search when no config
        // enables JS at all.
        if (configFiles.isEmpty() || (configFiles.stream().noneMatch(TypeScriptConfig::allowJs))) {
          return false;
        }
        TypeScriptConfig config = TypeScriptConfigUtil.getNearestParentConfig(virtualFile, configFiles);
        return config != null && config.allowJs();
      });
    };
    // Caches the whole answer of each "configFileDiag" event under its configFile path. Events
    // without a primitive configFile member are ignored.
    registerEventTracker("configFileDiag", el -> {
      JsonObject element = el.getElement();
      JsonObject body = element.getAsJsonObject(BODY_FIELD);
      JsonElement file = body.get("configFile");
      if (file != null && file.isJsonPrimitive()) {
        String string = file.getAsString();
        myConfigDiagnostics.put(string, el);
        JSLanguageServiceQueue.LOGGER.debug("Updated config diagnostics: " + el.getElement());
      }
    });
  }

  @Override
  public void sendCleanCommandToCompiler(@NotNull final TypeScriptServiceCommandClean command) {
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
      args.projectFileName = path;
      sendCommand(new TypeScriptReloadProjectsCommand(args));
    }
    process.resetCaches();
  }

  @Override
  protected void addFileToCompileQueue(@NotNull List<VirtualFile> files) {
    List<String> fileNames = getAcceptableCompileFileNames(files);
    if (fileNames.isEmpty()) {
      return;
    }
    if (!files.isEmpty()) {
      // Every TypeScriptCompileUpdater equals every other one, so repeated calls inside the merge
      // window leave a single pending update in the queue.
      myCompileQueue.queue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          if (isServiceCreated()) {
            // The update context reads documents and open editors, so it is built in a read action
            // on the pooled thread.
            JSLanguageServiceUpdateContext context =
                    ReadAction.compute(() -> JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter()));
            update(context);
          }
        }
      });
    }
    // Compile tasks for the individual files are queued after the shared update.
    addFileToCompileQueue(fileNames);
  }

  @NotNull
  private List<String> getAcceptableCompileFileNames(@NotNull List<VirtualFile> files) {
    if (!isCompileEnabled()) {
      return ContainerUtil.emptyList();
    }
    final GlobalSearchScope scope = getScope();
    return ContainerUtil.mapNotNull(files, (el) -> {
      if (!el.isInLocalFileSystem() || !el.isValid()) return null;
      if (!scope.accept(el)) return null;
      if (null != el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)) return null;
      return TypeScriptCompilerConfigUtil.normalizeNameAndPath(el);
    });
  }

  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                      @NotNull PsiFile file,
                                                                                                      @NotNull Document document,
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
    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor =
            createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  @Override
  @Nullable
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                     @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items, @NotNull Document document, int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    List<String> names = items.stream().map(el -> el.name).collect(Collectors.toList());
    CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);

    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor =
            createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Override
  @Nullable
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

  /**
   * Parses the whole answer as a completion response. A null response or null body gives an empty
   * list. Parse failures are logged as errors and also give an empty list, so callers never see an
   * exception from here.
   */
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
    }
    return ContainerUtil.emptyList();
  };

  @Override
  @Nullable
  public Future<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context);
  }

  @Override
  @Nullable
  public Future<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    String path = file.getCanonicalPath();
    if (path == null ||
        TypeScriptUtil.isDefinitionFile(path) ||
        !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
      return null;
    }
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.file = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    setMacroParamsIfNeed(args, file);
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, createCompileResultProcessor());
  }

  @Override
  @Nullable
  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull TypeScriptConfig config) {
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.projectFileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile());
    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)){
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) return;
    if (mySettings.isUseMainFile()) {
      VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }
    String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    TypeScriptFileObject arguments = new TypeScriptFileObject();
    TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = path;
    sendCommand(command);
  }

  @NotNull
  @Override
  public Collection<? extends IntentionAction> getFixes(@NotNull PsiFile file, @NotNull JSAnnotationError result) {
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) {
      return ContainerUtil.emptyList();
    }
    int code = ((TypeScriptLanguageServiceAnnotationResult)result).getErrorCode();
    int[] codes = myErrorCodeFixes;
    if (code == NO_FIX_CODE || codes.length <= 0) {
      return ContainerUtil.emptyList();
    }
    if (Arrays.stream(codes).anyMatch(el -> el == code)) {
      TypeScriptLanguageServiceFixSet set = new TypeScriptLanguageServiceFixSet(this, file.getVirtualFile(),
              (TypeScriptLanguageServiceAnnotationResult)result);

      return set.getFixes();
    }
    return ContainerUtil.emptyList();
  }

  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)){
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) {
      return;
    }

    TypeScriptOpenEditorCommand command = createOpenEditorCommand(file);
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return;
    process.executeNoBlocking(command, null, el -> addFileToCompileQueue(Collections.singletonList(file)));
  }

  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO &&
           (mySettings.isCompilerEnabled() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess(){
    return super.getLSProcess();
  }

  @Override
  @Nullable
  public Future<List<JSAnnotationError>> highlight(@NotNull PsiFile file, @NotNull JSFileHighlightingInfo info) {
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
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !(holder.isTypeScript || holder.isJavaScript())) return false;
    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    if (!(provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider)) {
      return false;
    }
    if (holder.isTypeScript) {
      return true;
    }
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
    return config != null && config.checkJs();
  }

  @Override
  @NotNull
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  @Override
  @Nullable
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    String interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreterPath(myProject);
    boolean hasInterpreter = !StringUtil.isEmptyOrSpaces(interpreter);
    ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));
    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }
    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    // Used to expire the deferred tool window rename. It returns false while the reference is
    // still empty, which is the case during construction, and true once the created queue becomes
    // invalid.
    Condition<Object> expiredConditionForReadyConsumer = el -> {
      JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) return false;
      return !service.isValid();
    };

    // The ready consumer is created before the queue exists, which is why it reaches the queue
    // through serviceRef.
    Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);
    JSLanguageServiceProtocol protocol = createProtocol(readyConsumer);
    // A subclass protocol factory may return null, and then no queue is created.
    if(protocol == null) return null;

    // The tool window is activated only when no failure has been counted yet.
    boolean setActive = myFailCount.get() == 0;
    // Without a tool window manager, the default reporter receives the service messages.
    JSLanguageServiceQueue.ServiceInfoReporter errorReporter = (myToolWindowManager != null) ? 
           new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive) : myDefaultReporter;
    JSLanguageServiceQueue service = new JSLanguageServiceQueueImpl(myProject, protocol, myProcessConnector,
                                                                    errorReporter, new TypeScriptLanguageServiceCacheImpl());
    // Filled only now, so the expiry condition above sees the real queue from this point on.
    serviceRef.set(service);
    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    // Sends the main file and open editors to the new process.
    initializer.consume(service);
    return service;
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
          // Deferred to the UI thread and dropped if the queue has become invalid by then.
          ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }
        JsonElement codes = message.get("supportedErrorCodes");
        if (codes != null && codes.isJsonArray()) {
          JsonArray array = codes.getAsJsonArray();
          // The result array has one slot per JSON element. Numbers and numeric strings are stored
          // as integers, so ["2304", 17, "x"] becomes [2304, 17, -1], because "x" fails
          // Integer.valueOf and non-primitive elements store NO_FIX_CODE.
          int[] result = new int[array.size()];
          int i = 0;
          for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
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
            else {
              result[i++] = NO_FIX_CODE;
            }
          }
          // The finished array is published in one volatile write.
          myErrorCodeFixes = result;
        }
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
    };
  }



  @Nullable
  protected JSLanguageServiceProtocol createProtocol(Consumer<?> readyConsumer) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer());
  }

  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    return el -> {
      String type = el.getProperty("event");
      if (type == null) {
        return;
      }
      Consumer<JSLanguageServiceAnswer> consumer = myEventCollector.get(type);
      if (consumer != null) {
        consumer.consume(el);
      }
      else {
        JSLanguageServiceQueue.LOGGER.debug("Unprocessed event: " + el.getElement());
      }
    };
  }

  @Override
  @Nullable
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) return null;

    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }

  @NotNull
  protected Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    return (service) -> ReadAction.run(() -> sendInitialState(service));
  }

  /**
   * Opens the main file first in main-file mode, then every open editor file accepted by the
   * filter. After each open is answered, highlighting restarts for that file, provided the queue,
   * the file and the project are all still alive.
   */
  protected void sendInitialState(@NotNull JSLanguageServiceQueue service) {
    ArrayList<VirtualFile> toProcess = ContainerUtil.newArrayList();
    VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) return;
    for (VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(vFile);
      service.executeNoBlocking(command, null, serviceObject -> {
        ReadAction.run(() -> {
          if (!service.isValid()) return;
          if (!vFile.isValid() || myProject.isDisposed()) return;
          PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
          if (file == null) return;
          DaemonCodeAnalyzer.getInstance(myProject).restart(file);
        });
      });
    }
  }

  @Nullable
  private static Collection<VirtualFile> getChangedConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager manager = FileDocumentManager.getInstance();
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile docFile = manager.getFile(document);
      if (docFile != null && TypeScriptCompilerConfigUtil.isConfig(docFile, docFile.getFileType())) {
        if (changedConfigs == null) {
          changedConfigs = ContainerUtil.newSmartList();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  /**
   * Runs on the UI thread and expires with project disposal. Documents are saved before
   * highlighting restarts, so the next pass finds no unsaved configs.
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
   * False for the default project and for disposed projects. Otherwise it is true when either the
   * compiler or the service setting is on.
   */
  private boolean isEnabled() {
    return !myProject.isDefault() && !myProject.isDisposed() &&
           (mySettings.isCompilerEnabled() || mySettings.isUseService());
  }

  @Override
  public void flushCompileQueue(){
    myCompileQueue.flush();
  }

  /**
   * Flushes both queues, compile updates first.
   */
  public void flushQueues(){
    flushCompileQueue();
    myProjectErrorsQueue.flush();
  }
  @NotNull
  private static TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager instance = FileDocumentManager.getInstance();
    Document document = instance.getDocument(file);
    if (document == null) {
      try {
        String content = StringUtil.convertLineSeparators(VfsUtilCore.loadText(file));
        int lineCount = StringUtil.countNewLines(content) + 1;
        long contentLength = content.length();
        int index = content.lastIndexOf('\n');
        return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, index + 1, null);
      }
      catch (IOException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    int lineCount = document.getLineCount();
    long contentLength = document.getTextLength();
    // Document text is included only when unsaved. For a saved file null is passed for the
    // contents.
    String content = instance.isDocumentUnsaved(document) ? document.getText() : null;
    // An empty line count is guarded so that getLineStartOffset is never called with -1.
    int lastLineStartOffset = lineCount == 0 ? 0 : document.getLineStartOffset(lineCount - 1);
    return new TypeScriptOpenEditorCommand(file, -1, contentLength, lineCount, lastLineStartOffset, content);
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
      List<String> emittedFiles =
              bodyObject.has(GENERATED_FILES_FIELD) ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(
                      bodyObject.getAsJsonArray(GENERATED_FILES_FIELD)) : ContainerUtil.emptyList();
      if (!emittedFiles.isEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
      }
      List<String> processedFiles =
              bodyObject.has(PROCESSED_FILES_FIELD) ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(
                      bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD)) : ContainerUtil.emptyList();
      List<JSAnnotationError> results = parseAnnotationResult(bodyObject);
      return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
    };
  }

  @Nullable
  private Future<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull JSFileHighlightingInfo info) {
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }

    updateImpl(info.updateContext);

    final VirtualFile file = info.file;
    final String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) {
      return null;
    }
    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) {
      return null;
    }
    // A command that was not executed yields a null future and is left out. If none remain, allOf
    // completes at once and the result holds only global errors.
    List<CompletableFuture<List<JSAnnotationError>>> futures = ContainerUtil.newArrayList();
    for (JSLanguageServiceCacheableCommand command : commands) {
      CompletableFuture<List<JSAnnotationError>> result = process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
        @Override
        public List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command,
                                               @NotNull JSLanguageServiceObject object,
                                               @NotNull JSLanguageServiceAnswer answer) {
          // Fresh answers are parsed against this file's path.
          return parseGetErrorResult(answer, path);
        }

        @NotNull
        @Override
        public List<JSAnnotationError> processFromCache(@NotNull JSLanguageServiceCacheableCommand command, @NotNull List<JSAnnotationError> result) {
          // Cached results are returned as stored.
          return result;
        }
      });
      if(result == null) continue;
      futures.add(result);
    }
    // The config id is looked up before the futures complete and captured for the merge step.
    final String config = getConfigForFile(file);
    Future<List<JSAnnotationError>> result =
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
              Collection<JSAnnotationError> annotations = ContainerUtil.newLinkedHashSet(futures.stream()
                                                                                                 .flatMap(future -> future.getNow(ContainerUtil.emptyList())
                                                                                                 .stream()).collect(Collectors.toList()));
              appendGlobalErrors(config, annotations, file);
              ArrayList<JSAnnotationError> list = ContainerUtil.newArrayList(annotations);
              // Without the project-wide error view, the current file's list goes to the error
              // panel when it is the selected editor. With that view on, the project errors task
              // below reports instead.
              if (!mySettings.isShowAllProjectErrors() && checkState(process)) {
                updateErrorsForCurrentSelectedEditor(file, list);
              }
              return list;
            });

    if (mySettings.isShowAllProjectErrors()) {
      queueProjectErrorsTask(createProjectCommand(file, path), file);
    }
    return result;
  }

  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer,
                                                      String path) {
    JsonObject element = answer.getElement();
    JsonElement bodyProperty = element.get(BODY_FIELD);
    if(bodyProperty == null) return ContainerUtil.emptyList();
    if (bodyProperty.isJsonArray()) {
      return parseDiagnosticsForFile(path, JSLanguageServiceQueueImpl.GSON.fromJson(
              bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }
    return parseAnnotationResult(bodyProperty);
  }

  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  @Nullable
  private Future<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      if (isCompileEnabled() && isEnabled()) {
        List<VirtualFile> files = getFilesToCompileFromServiceObject(serviceObject);
        addFileToCompileQueue(files);
      }
    });
    return null;
  }

  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      String file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file));
    }
    else if (object instanceof TypeScriptCommandSetRequest) {
      ArrayList<VirtualFile> result = ContainerUtil.newArrayList();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> result.addAll(getFilesToCompileFromServiceObject(obj)));
      return result;
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {

    Map<VirtualFile, Long> timestamps = ContainerUtil.newHashMap();
    //noinspection CodeBlock2Expr
    context.getTimestamps().forEach((el, value) -> {
      timestamps.put(el, value);
    });

    Map<VirtualFile, Document> contents = ContainerUtil.newHashMap();
    //noinspection CodeBlock2Expr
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
    return ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
  }

  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    final SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path);
    final SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path);
    return ContainerUtil.newArrayList(semantic, syntactic);
  }

  /**
   * True only when settings call for a main file and a main file path is set.
   */
  protected boolean isMainFileContext() {
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull JsonElement bodyProperty) {
    TypeScriptDiagnosticsResponse result = JSLanguageServiceQueueImpl.GSON.fromJson(bodyProperty,
                                                                                    TypeScriptDiagnosticsResponse.class);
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
  private static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName, @Nullable TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diags) {
    if (diags == null) return ContainerUtil.emptyList();
    ArrayList<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diags) {
      String category = diagnostic.category;
      if (StringUtil.isEmpty(category)) category = "error";
      TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo start = diagnostic.start;
      TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo end = diagnostic.end;
      result.add(
              new TypeScriptLanguageServiceAnnotationResult(StringUtil.notNullize(diagnostic.text, "error"), fileName, category, diagnostic.source, diagnostic.code,
                                                            start == null ? 0 : start.line,
                                                            start == null ? 0 : start.offset,
                                                            end == null ? 0 : end.line,
                                                            end == null ? 0 : end.offset));
    }

    return result;
  }

  /**
   * Each computed argument set becomes its own compile task.
   */
  private void addFileToCompileQueue(@NotNull Collection<String> fileNames) {
    for (TypeScriptCompileFileArgs args : getCompileArguments(fileNames)) {
      queueCompileTask(args);
    }
  }

  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    if (fileNames.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
      return fileNames.stream()
              .filter(el -> !TypeScriptUtil.isDefinitionFile(el))
              .map(el -> {
                // The config lookup touches project state, so it runs in a read action inside the
                // stream.
                VirtualFile configFile = ReadAction.compute(() -> {
                  VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
                  if (path == null) return null;
                  TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, path);
                  return config == null ? null : config.getConfigFile();
                });
                TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
                args.file = el;
                if (configFile != null) {
                  args.projectFileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(configFile);
                }
                return args;
              }).collect(Collectors.toList());
    }
    String path = mySettings.getMainFilePath();
    if (StringUtil.isEmpty(path)) {
      return ContainerUtil.emptyList();
    }
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.file = FileUtil.toSystemDependentName(path);
    args.force = true;
    return Collections.singletonList(args);
  }

  /**
   * Compilation must be enabled and set to follow changes.
   */
  private boolean isCompileEnabled() {
    return mySettings.isCompilerEnabledAndNeedTrackChanges();
  }

  /**
   * The Update's identity is the command itself, so queued project-error tasks merge only when
   * their commands are equal.
   */
  private void queueProjectErrorsTask(@NotNull JSLanguageServiceCommand args, @NotNull VirtualFile file) {
    myProjectErrorsQueue.queue(new Update(args) {
      @Override
      public void run() {
        updateProjectErrors(args, file);
      }
    });
  }

  /**
   * Drops paths that do not resolve, lie outside the scope, are not acceptable TS files or are
   * invalid. Macro roots are set before queueing, and the args object is the merge identity.
   */
  private void queueCompileTask(@NotNull final TypeScriptCompileFileArgs args) {
    VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file);
    if (path == null || !getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) {
      return;
    }
    setMacroParamsIfNeed(args, path);
    myCompileQueue.queue(new Update(args) {
      @Override
      public void run() {
        // The file may be deleted during the merge delay, so validity is checked again when the
        // task runs.
        if (!path.isValid()){
          return;
        }
        sendCompileCommand(args);
      }
    });
  }

  /**
   * Only without config-based compilation and with an out directory containing "$". In that case
   * the module's content root and source root are passed for macro expansion.
   */
  private void setMacroParamsIfNeed(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    if (!mySettings.isUseConfigForCompiler() && mySettings.isHasOutDirectory()) {
      String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
        Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
        args.contentRootForMacro = info.first;
        args.sourceRootForMacro = info.second;
      }
    }
  }

  /**
   * Merge identity for the shared update task. All instances are equal and hash alike, so the
   * queue treats any two as the same update.
   */
  private static class TypeScriptCompileUpdater {

    @Override
    public int hashCode() {
      return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && this.getClass().equals(obj.getClass());
    }
  }

  /**
   * Collects diagnostic events until the command is answered, then reports them with the global
   * errors. It does nothing when the process is missing or invalid.
   */
  private void updateProjectErrors(@NotNull JSLanguageServiceCommand command, @NotNull VirtualFile file) {
    JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) {
      return;
    }
    ConcurrentList<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    Consumer<JSLanguageServiceAnswer> tracker = answers::add;
    // Registering replaces trackers from any earlier call, so that call will fail to remove its
    // own trackers and will exit without reporting.
    registerEventTracker("syntaxDiag", tracker);
    registerEventTracker("semanticDiag", tracker);
    Set<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();
    String config = getConfigForFile(file);
    Consumer<JSLanguageServiceAnswer> processor = (answer) -> {
      // The non-short-circuit & runs both removals, so neither tracker stays registered even when
      // the first removal fails.
      boolean isRemoved = removeEventTracker("syntaxDiag", tracker) & removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) {
        return;
      }
      appendGlobalErrors(config, results, file);
      results.addAll(convertEventsToAnnotations(answers));
      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, ContainerUtil.newArrayList(results));
      }
    };

    // Unit tests execute the command through execute, while the IDE sends it without blocking.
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
  protected String getConfigForFile(@NotNull VirtualFile file){
    return ReadAction.compute(()->{
     return TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file);
    });
  }

  /**
   * In main-file mode, and when not in dumb mode, it adds an error if the file is not reachable
   * through imports from the main file; config errors are never added in that mode. Otherwise it
   * reports a missing tsconfig unless skipped, and then adds the cached config-file diagnostics
   * for the config.
   */
  private void appendGlobalErrors(@Nullable String config, @NotNull Collection<JSAnnotationError> results, @NotNull VirtualFile file) {
    if (isMainFileContext()) {
      VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(()->{
          if(DumbService.isDumb(myProject)){
            return;
          }
          TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(
                    new TypeScriptLanguageServiceAnnotationResult(
                            "File was not processed because there is no a reference from main file",
                            TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)
                    )
            );
          }
        });
      }
      return;
    }
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(
              new TypeScriptLanguageServiceAnnotationResult(
                      "Cannot find parent 'tsconfig.json'",
                      TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)
              )
      );
    }
    if (config == null) return;
    JSLanguageServiceAnswer configErrors = myConfigDiagnostics.get(config);
    if (configErrors == null){
      return;
    }
    // Config diagnostics are attributed to the config id, not to the highlighted file.
    JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags != null) {
      TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
              JSLanguageServiceQueueImpl.GSON.fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
      results.addAll(
              parseDiagnosticsForFile(config, diagnostics));

    }
  }

  @Nullable
  private VirtualFile getMainFile() {
    String mainPath = mySettings.getMainFilePath();
    return LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  /**
   * The missing-tsconfig error is suppressed when explicit compiler parameters are set, in
   * main-file mode, or for files that are not acceptable TS files.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getTypeScriptCompilerParams()) ||
       mySettings.isUseMainFile() ||
       !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }
  /**
   * Replaces whatever tracker was registered under this name.
   */
  private void registerEventTracker(@NotNull String eventName, @NotNull Consumer<JSLanguageServiceAnswer> tracker) {
    myEventCollector.put(eventName, tracker);
  }

  /**
   * Removes the entry only if it still maps to this exact tracker, and reports whether it did.
   */
  private boolean removeEventTracker(@NotNull String eventName, @NotNull Consumer<JSLanguageServiceAnswer> tracker) {
    return myEventCollector.remove(eventName, tracker);
  }

  /**
   * Each event body is a single file's info. Events without a body are skipped, and the result is
   * sorted by absolute file path and returned immutable.
   */
  private static List<JSAnnotationError> convertEventsToAnnotations(List<JSLanguageServiceAnswer> answers) {
    List<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (JSLanguageServiceAnswer answer : answers) {
      JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null) continue;
      TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo =
              JSLanguageServiceQueueImpl.GSON.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(responseInfo.file, responseInfo.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  /**
   * Updates the error panel only when the given file is open in the selected text editor and the
   * service still exists. A null list is logged as empty.
   */
  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @Nullable List<JSAnnotationError> results) {
    Runnable runnable = () -> {
      if (!myProject.isOpen() || myProject.isDisposed() || !isServiceCreated() ) {
        return;
      }
      Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
      if (editor instanceof EditorEx) {
        VirtualFile editorFile = ((EditorEx)editor).getVirtualFile();
        if (file.equals(editorFile)) {
          getDefaultReporter().logCurrentErrors(results == null ? ContainerUtil.emptyList() : results);
        }
      }
    };
    // In unit test mode this runs synchronously in a read action instead of later on the UI
    // thread.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ReadAction.run(() -> runnable.run());
      return;
    }
    ApplicationManager.getApplication().invokeLater(runnable, myProject.getDisposed());
  }

  /**
   * False for a missing process. Otherwise it is the queue's own validity.
   */
  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) {
      return false;
    }
    return process.isValid();
  }

  /**
   * Acts only when the can-start state has just changed, so repeated attempts without an
   * interpreter report once. The message is deferred until the project is initialized, logged to
   * the tool window, and followed by a restart of all highlighting.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(() -> {
        if (myToolWindowManager != null) {
          myToolWindowManager.logCurrentErrors(
                  JSLanguageServiceAnnotationResult.buildError(JSBundle.message("javascript.service.node.error")),
                  mySettings.isCompilerEnabled());
        }
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, myProject.getDisposed());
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

  @Override
  protected void resetState() {
    myProjectErrorsQueue.cancelAllUpdates();
    myCompileQueue.cancelAllUpdates();
    myConfigDiagnostics.clear();
    super.resetState();
  }

  /**
   * Skips sending when the process is missing or invalid at run time.
   */
  private void sendCompileCommand(@NotNull TypeScriptCompileFileArgs args){
    JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) return;
    sendCompile(args, process);
  }

  /**
   * Sends without blocking. When the answer has an object body, its generated files are processed.
   */
  private void sendCompile(@NotNull TypeScriptCompileFileArgs args, @NotNull JSLanguageServiceQueue process) {
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);

    Consumer<JSLanguageServiceAnswer> consumer = (answer) -> {
      JsonObject element = answer.getElement();
      JsonElement jsonElement = element.get(BODY_FIELD);

      if (jsonElement != null && jsonElement.isJsonObject()) {
        TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, jsonElement.getAsJsonObject(), GENERATED_FILES_FIELD);
      }
    };
    process.executeNoBlocking(command, consumer);
  }
}
