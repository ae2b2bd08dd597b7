/*
 * Connects the IDE to an external TypeScript language service process: it creates the service
 * queue, sends file-sync, open/close, compile, completion and diagnostic commands, and turns the
 * JSON answers into annotation errors, completion entries and compile results. Highlighting first
 * pushes file timestamps and document contents through an update command. It then issues semantic,
 * syntactic and suggestion requests for the file and merges their answers with errors about the
 * config or main file. When recompile-on-changes is on, changed files feed a compile queue kept in
 * the server state; otherwise they are recorded there and reloaded before the next explicit
 * compile. The ready message from the service fills the list of fixable error codes that is read
 * later when quick fixes are requested.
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
   * Every instance equals every other and all share one hash code. Update compares its identity
   * objects, so any two refresh updates built on this class are equal, and the compile queue can
   * treat repeated refresh requests as one pending update instead of piling them up.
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
   * JSON key under which a service answer carries its payload; every answer parser in this class
   * reads through it.
   */
  public static final String BODY_FIELD = "body";

  /**
   * Keys inside a compile answer's body that list the files the service emitted and the files it
   * processed.
   */
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  /**
   * Sentinel error code meaning "no quick fix lookup": getServiceFixes offers no service fixes for
   * it, and the ready consumer stores it for supportedErrorCodes entries it cannot read as an
   * integer.
   */
  public static final int NO_FIX_CODE = -1;
  /**
   * Key of the diagnostics array inside the body of a config diagnostics answer, read by
   * appendGlobalErrors.
   */
  public static final String DIAGNOSTICS_FIELD = "diagnostics";
  /**
   * Error codes the running service reports as fixable. The ready consumer replaces the whole
   * array and getServiceFixes reads it once into a local, so the field is volatile to make the new
   * array visible across threads. It stays empty until a ready message arrives, and then no code
   * counts as fixable.
   */
  protected volatile int[] myErrorCodeFixes = new int[0];

  @NotNull
  protected final TypeScriptCompilerSettings mySettings;
  /**
   * One cache shared by every fix set that getServiceFixes builds, so fix requests for a file go
   * through the same cache.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;
  @NotNull
  private final Condition<VirtualFile> myFileFilter;

  @NotNull
  private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> myCompletionDefaultProcessor = (serviceObject, answer) -> {
    final JsonObject element = answer.getElement();
    try {
      final TypeScriptCompletionResponse response = getGson().fromJson(element, TypeScriptCompletionResponse.class);
      if (response == null || response.body == null) return ContainerUtil.emptyList();
      return ContainerUtil.newArrayList(response.body);
    } catch (Exception ex) {
      JSLanguageServiceQueue.LOGGER.error(ex.getMessage(), ex);
      return ContainerUtil.emptyList();
    }
  };

  /**
   * The public constructor always uses "Console" as the console id; the protected one lets a
   * caller pick another.
   */
  public TypeScriptServerServiceImpl(@NotNull final Project project, @NotNull final TypeScriptCompilerSettings settings) {
    this(project, settings, "Console");
  }

  protected TypeScriptServerServiceImpl(@NotNull final Project project,
                                        @NotNull final TypeScriptCompilerSettings settings,
                                        @NotNull final String consoleId) {
    super(project, consoleId);
    mySettings = settings;
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);
    // Without a config service the filter is just ACCEPTABLE_TS_FILE. With one, it also admits
    // JavaScript files that are covered by a config with allowJs.
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    myFileFilter = service == null ? TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE : virtualFile -> {
      // Files the service cannot take at all are rejected before any other check.
      if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
        return false;
      }
      if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
        return true;
      }
      // Only JavaScript file types reach the config checks; any other file that is not an
      // acceptable TS file is rejected here.
      final FileType type = virtualFile.getFileType();
      if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) {
        return false;
      }
      // Reading configs needs read access and built indexes, so the lookup runs in a read action
      // and answers false while the project is indexing.
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) {
          return false;
        }

        final Collection<TypeScriptConfig> configFiles = service.getConfigFiles();
        // Quick exit: if no config enables allowJs, no nearest config can either, so the parent
        // lookup is skipped. For example, with two configs that both have allowJs off, the file is
        // rejected without searching.
        if (configFiles.isEmpty() || configFiles.stream().noneMatch(el -> el.allowJs())) {
          return false;
        }

        // Only the nearest parent config decides. A JS file whose closest tsconfig lacks allowJs
        // is rejected even when another config in the project enables it.
        final TypeScriptConfig config = TypeScriptConfigUtil.getNearestParentConfig(virtualFile, configFiles);
        return config != null && config.allowJs();
      });
    };
  }

  /**
   * An empty compiler id reloads every project in the service; a non-empty id reloads only the
   * project of that config path. The process caches are reset afterwards so answers cached before
   * the reload are not served again.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean tsCleanCommand) {
    if (!isServiceCreated()) return;
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) return;
    String path = tsCleanCommand.getCompilerId();
    if (StringUtil.isEmpty(path)) {
      sendCommand(new TypeScriptReloadProjectsCommand());
    }
    else {
      final TypeScriptFileWithConfigArgs arguments = new TypeScriptFileWithConfigArgs();
      arguments.projectFileName = LocalFilePath.create(path);
      sendCommand(new TypeScriptReloadProjectsCommand(arguments));
    }
    process.resetCaches();
  }

  /**
   * With recompile-on-changes on, changed files go straight to the compile queue. Otherwise they
   * are stored in the server state, and setUpdateForVfsChangedFiles turns them into reload
   * commands before the next explicit compile. If no valid server is running, the changes are
   * dropped.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull final List<VirtualFile> virtualFiles) {
    if (!isEnabled()) {
      return;
    }
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(virtualFiles);
    }
    else {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        virtualFiles.forEach(el -> serverState.addFileToVfsQueue(el));
      }
    }
  }

  /**
   * The implementation asserts read access, so this wrapper supplies a read action for callers
   * that may not hold one, such as service callbacks.
   */
  private void addToCompileQueueWithUpdate(@NotNull final List<VirtualFile> files) {
    ReadAction.run(() -> addToCompileQueueWithUpdateImpl(files));
  }

  /**
   * The settings are checked again because this can run from a service callback long after the
   * change that triggered it. It queues one merged refresh update and then one compile task per
   * file.
   */
  private void addToCompileQueueWithUpdateImpl(@NotNull final List<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (!isReCompileOnChanges() || !isEnabled()) {
      return;
    }

    final List<String> fileNames = getFileNames(files);
    if (fileNames.isEmpty()) {
      return;
    }
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      // The refresh update rebuilds the update context from the open and unsaved files when it
      // runs, so the service gets current contents alongside the per-file compile tasks queued
      // right after it.
      serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
        @Override
        public void run() {
          // By run time the service may have been disposed, and then there is nothing to refresh.
          if (!isServiceCreated()) return;
          final JSLanguageServiceUpdateContext updateContext =
            ReadAction.compute(() -> JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter()));
          update(updateContext);
        }
      });
    }
    addToCompileQueue(fileNames);
  }

  @Nullable
  @Override
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    // The cast holds because createLanguageServiceQueue only ever builds a
    // TypeScriptLanguageServiceQueueImpl.
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  @NotNull
  private List<String> getFileNames(@NotNull final List<VirtualFile> files) {
    // A file is kept only if it is on local disk, valid, inside the configured scope and not
    // marked as generated by the service; each survivor is mapped to its normalized path. The
    // generated-file check keeps files the service itself emitted from being queued for compile
    // again.
    final GlobalSearchScope scope = getScope();
    return ContainerUtil.mapNotNull(files, el -> el.isInLocalFileSystem() && el.isValid() && scope.accept(el) && null == el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)
                                                 ? TypeScriptCompilerConfigUtil.normalizeNameAndPath(el)
                                                 : null);
  }

  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull final VirtualFile file,
                                                                                                      @NotNull final PsiFile psiFile,
                                                                                                      @NotNull final Document document,
                                                                                                      final int positionInFileOffset) {
    // Returns null when no process exists. Otherwise it builds the update context and the file
    // position first, then issues the update command before the completion command, so current
    // file contents are sent to the service before it is asked to complete at the offset.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    final JSLanguageServiceUpdateContext updateContext = JSHighlightingInfoBuilder.createUpdateContext(psiFile.getProject(), getAcceptableFilesFilter());
    final TypeScriptCompletionsRequestArgs arguments = new TypeScriptCompletionsRequestArgs();
    // Turns the document offset into the file and position fields of the request.
    TypeScriptLanguageServiceUtil.fillFilePosition(arguments, file, document, positionInFileOffset);

    final JSLanguageServiceSimpleCommand command = createCompletionCommand(arguments, file, psiFile);
    update(updateContext);
    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> processor = createCompletionProcessor();

    return process.execute(command, processor);
  }

  @Nullable
  @Override
  public Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull final VirtualFile file,
                                                                                                     @NotNull final List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                                     @NotNull final Document document,
                                                                                                     final int positionInFileOffset) {
    // Returns null when no process exists. Only the entry names are sent back to the service, and
    // the answer is parsed with the same processor as plain completion. No update is sent here, so
    // the service works on whatever contents it last received.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }

    final List<String> names = items.stream().map(el -> el.name).collect(Collectors.toList());
    final CompletionDetailsRequest command = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(command.arguments, file, document, positionInFileOffset);

    final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> processor = createCompletionProcessor();
    return process.execute(command, processor);
  }

  /**
   * This service exposes no settings object.
   */
  @Override
  @Nullable
  public TypeScriptServerServiceSettings getServiceSettings() {
    return null;
  }

  /**
   * Protected hook for the answer parser used by both completion methods; here it is the default
   * Gson-based processor.
   */
  @NotNull
  protected JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  /**
   * Protected hook for the completion request; here it wraps the prepared arguments without using
   * the file or PSI file.
   */
  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull final TypeScriptCompletionsRequestArgs arguments,
                                                                   @NotNull final VirtualFile file,
                                                                   @NotNull final PsiFile psiFile) {
    return new TypeScriptCompletionsCommand(arguments);
  }

  /**
   * updateImpl always returns null, so callers of update get no future to wait on.
   */
  @Nullable
  @Override
  public Future<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context);
  }

  @Override
  @Nullable
  public Future<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    // Returns null when the process is missing or invalid, when the path is a definition file, or
    // when the file is not an acceptable TS file. For example, "types.d.ts" returns null before
    // any command is sent.
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!(process != null && checkState(process))) {
      return null;
    }
    final String fileName = file.getPath();
    if (TypeScriptUtil.isDefinitionFile(fileName)) {
      return null;
    }
    if (!TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
      return null;
    }

    // Pending VFS changes are pushed as reload commands first, so the compile sees the files as
    // they are on disk now.
    setUpdateForVfsChangedFiles(process);

    final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    // includeErrors asks for diagnostics in the answer, and force requests the compile even if the
    // service would otherwise skip it.
    args.includeErrors = true;
    args.force = true;
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    // For deprecated settings with a macro in the output directory, the module roots are attached
    // here.
    setMacroParamsIfNeed(args, file);
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process.execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one non-blocking reload command per recorded changed file and waits for no answer.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull final TypeScriptLanguageServiceQueueImpl process) {
    final TypeScriptServerState serverState = process.getServerState();
    final Set<VirtualFile> vfsChangedFiles = serverState.getVfsChangedFiles();
    if (vfsChangedFiles.isEmpty()) return;
    vfsChangedFiles.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  @Override
  @Nullable
  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull final TypeScriptConfig config) {
    // Works like compileFileAndGetErrors but names the project by its config file path, and sets
    // no file field and no macro parameters.
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!(process != null && checkState(process))) {
      return null;
    }
    setUpdateForVfsChangedFiles(process);

    final TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config.getConfigFile()));
    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  @Override
  public void closeLastEditor(@NotNull final VirtualFile file) {
    // Nothing is sent while the project or the service is unavailable.
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return;
    }
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) return;

    // When a main file is in use, closing its editor sends nothing, so the main file stays open in
    // the service.
    if (mySettings.useMainFile()) {
      final VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }

    final String fileName = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    final TypeScriptFileObject arguments = new TypeScriptFileObject();
    final TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = LocalFilePath.create(fileName);
    sendCommand(command);
  }

  @Override
  @NotNull
  public Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile psiFile, PsiElement element, @NotNull JSAnnotationError result) {
    // Only service annotation results carry an error code; any other error gets no fixes.
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) {
      return ContainerUtil.emptyList();
    }

    final int code = ((TypeScriptLanguageServiceAnnotationResult)result).getErrorCode();
    if (code == NO_FIX_CODE) {
      return ContainerUtil.emptyList();
    }
    final int[] codes = myErrorCodeFixes;
    // The "hide" category marks an intention-level diagnostic; such diagnostics never get a
    // suppress-by-comment action.
    final boolean isIntention = "hide".equals(result.getCategory());
    // A code listed as fixable gets the service fix set plus, for non-hidden results, a suppress
    // action. An unlisted code gets only the suppress action, or nothing when hidden. For example,
    // with fixable codes [5, 9], code 5 in category "error" yields the service fixes and a
    // suppress action, while code 7 yields only the suppress action.
    if (codes.length > 0 && Arrays.stream(codes).anyMatch(el -> el == code) && psiFile.getVirtualFile() != null) {
      final TypeScriptLanguageServiceFixSet set = new TypeScriptLanguageServiceFixSet(psiFile.getProject(), myQuickFixCache,
                                                                                      psiFile.getVirtualFile(),
                                                                                      (TypeScriptLanguageServiceAnnotationResult)result);
      final ArrayList<IntentionAction> resultActions = ContainerUtil.newArrayList();
      resultActions.addAll(set.getFixes());
      if (!isIntention) {
        final TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
        if (suppressByCommentFix != null) {
          resultActions.add(suppressByCommentFix);
        }
      }
      return resultActions;
    }

    // createMaybeSingletonList gives an empty list when getSuppressAction returns null for a null
    // element.
    return isIntention ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
  }

  @Nullable
  public TypeScriptSuppressByCommentFix getSuppressAction(@Nullable final PsiElement element) {
    // The fix targets the suppression holder class found for the element; a null element gets no
    // fix.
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
    // Nothing is sent while the project or the service is unavailable.
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject) || !isServiceCreated()) return;
    final TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) return;
    // Once the service has opened the file, it is queued for compile. addToCompileQueueWithUpdate
    // does nothing unless recompile-on-changes is on.
    process.executeNoBlocking(command, null, serviceObject -> addToCompileQueueWithUpdate(Collections.singletonList(file)));
  }

  @Override
  public boolean checkCanUseService() {
    // The service is usable unless starting is known to be impossible. With recompile-on-changes
    // off, it also needs fewer failures than the alive-check count. For example, with a count of
    // 3, a fail count of 3 and recompile off, this returns false.
    return getCanStartProcessState() != ThreeState.NO && (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  @Override
  @Nullable
  public Future<List<JSAnnotationError>> highlight(@NotNull final PsiFile file, @NotNull final JSFileHighlightingInfo detailsHolder) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // If any config file has unsaved edits, the configs are saved and highlighting restarted
    // later, and this pass returns null. The save comes first so the next pass runs against the
    // edited config on disk.
    final Collection<VirtualFile> configs = getChangedConfigs();
    if (!(configs == null || configs.isEmpty())) {
      saveChangedConfigsAndRestartHighlighting(file, configs);
      return null;
    }
    return updateFilesAndGetErrors(detailsHolder);
  }

  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    // Only TypeScript or JavaScript files qualify, and only when the file's checker provider is
    // the language-service one. TypeScript then always passes, while JavaScript also needs a
    // config with allowJs.
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder != null && (holder.isTypeScript || holder.isJavaScript())) {
      final TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
      if (!(provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider)) {
        return false;
      }
      if (holder.isTypeScript) {
        return true;
      }
      final TypeScriptConfig configForPsiFile = TypeScriptConfigUtil.getConfigForPsiFile(file);
      if (configForPsiFile == null || !configForPsiFile.allowJs()) {
        return false;
      }
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  @Nullable
  @Override
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    // Records whether a Node interpreter exists. When none is found it shows an error, only if
    // this changes the start state, and returns null. A null protocol also yields no queue.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    final boolean hasInterpreter = interpreter != null;
    final ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));
    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }

    final Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    // The ready callback is built before the queue exists, so it reads the queue through
    // serviceRef. Until the ref is set it reports "not expired", and afterwards it reports expired
    // once the queue becomes invalid.
    final Condition<Object> expiredConditionForReadyConsumer = el -> {
      final JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) return false;
      return !service.isValid();
    };
    final Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);
    final JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());

    if (protocol == null) {
      return null;
    }
    // The tool window is made active only when the service has not failed before.
    boolean setActive = myFailCount.get() == 0;
    final JSLanguageServiceQueue.ServiceInfoReporter errorReporter = myToolWindowManager != null
                                                                     ? new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive)
                                                                     : myDefaultReporter;
    final Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    JSLanguageServiceQueue service = null;
    try {
      // The service directory is computed here for the queue, and separately through
      // getServicePath for the protocol.
      final String tsServicePath = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
      // Allows cancellation after the directory work and before the queue is built.
      ProgressManager.checkCanceled();
      //noinspection UnusedAssignment
      service = new TypeScriptLanguageServiceQueueImpl(myProject, protocol, myProcessConnector, errorReporter,
                                                       new TypeScriptLanguageServiceCacheImpl(myProject), tsServicePath);
      // The ref is set before the initializer runs, so ready callbacks posted from now on can tell
      // when this queue has expired.
      serviceRef.set(service);
      initializer.consume(service);
      JSLanguageServiceQueue.LOGGER.trace("New service queue was created and initialized: " + service.hashCode());
      return service;
    }
    catch (Error | RuntimeException err) {
      // service is non-null only once the constructor has succeeded, so a failure in the
      // initializer or the logging disposes the built queue before the error is rethrown.
      if (service != null) Disposer.dispose(service);
      throw err;
    }
  }

  @NotNull
  private String getServicePath() {
    // Computes the directory the service runs from; it is called again for each new queue.
    return TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
  }

  @NotNull
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    // Reads the "message" object of the ready answer. The version string renames the tool window
    // on the UI thread, and that rename is dropped if the queue has expired. Any exception is
    // logged rather than thrown.
    return el -> {
      try {
        JsonObject readyMessage = el.getAsJsonObject("message");
        if (readyMessage == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message");
          return;
        }
        final JsonPrimitive version = readyMessage.getAsJsonPrimitive("version");
        final String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (myToolWindowManager != null) {
          ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }
        JsonElement supportedErrorCodes = readyMessage.get("supportedErrorCodes");
        // A missing or non-array supportedErrorCodes leaves the previous fixable codes in place.
        if (supportedErrorCodes == null || !supportedErrorCodes.isJsonArray()) {
          return;
        }
        final JsonArray array = supportedErrorCodes.getAsJsonArray();
        final int[] result = new int[array.size()];
        int i = 0;
        // Numbers are taken as ints, numeric strings are parsed, and a string that fails to parse
        // or a non-primitive entry becomes NO_FIX_CODE. For example, [1, "2", "x", {}] becomes [1,
        // 2, -1, -1].
        for (JsonElement item : array) {
          if (item.isJsonPrimitive()) {
            JsonPrimitive primitive = item.getAsJsonPrimitive();
            try {
              if (primitive.isNumber()) {
                result[i++] = primitive.getAsInt();
              }
              else if (primitive.isString()) {
                result[i++] = Integer.valueOf(primitive.getAsString());
              }
            }
            catch (Exception ignore) {
              result[i++] = NO_FIX_CODE;
            }
          }
          else {
            result[i++] = NO_FIX_CODE;
          }
        }
        // The field is replaced only after the whole array is built, so readers never see a
        // half-filled array.
        myErrorCodeFixes = result;
      }
      catch (Exception ex) {
        JSLanguageServiceQueue.LOGGER.error(ex.getMessage(), ex);
      }
    };
  }

  @Nullable
  protected JSLanguageServiceProtocol createProtocol(final Consumer<?> readyConsumer, @NotNull final String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The protocol talks to the service over standard output under the "typescript" id, and routes
    // the ready message and all events to the given consumers.
    return new TypeScriptServiceStandardOutputProtocol(myProject, mySettings, readyConsumer, createEventConsumer(), "typescript",
                                                       tsServicePath);
  }

  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    // Events are dropped while no valid server is running; otherwise the server state handles
    // them.
    return el -> {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;
      serverState.processEvent(el);
    };
  }

  @Override
  @Nullable
  protected JSLanguageServiceToolWindowManager createToolWindow(final Project project) {
    // Unit tests run without a tool window, so the manager stays null and the default reporter is
    // used.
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
    // The initial commands are computed now, under the caller's read action, but sent later when
    // the new queue calls the callback. The sending itself also runs in a read action.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    return service -> ReadAction.run(() -> sendInitialState(service, commands));
  }

  private static void sendInitialState(@NotNull final JSLanguageServiceQueue service,
                                       @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {
    JSLanguageServiceQueue.LOGGER.trace("Send initial state for " + service.hashCode());
    // Each open command is sent without blocking, with its own consumer for the answer.
    initialCommands.forEach((command, consumer) -> service.executeNoBlocking(command, null, consumer));
  }

  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    // The main file (when a main-file context is set) comes first, followed by every open editor
    // file the filter accepts. The linked map keeps that order for sending, and with no files the
    // map is empty.
    List<VirtualFile> toProcess = ContainerUtil.newArrayList();
    final VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) {
      return Collections.emptyMap();
    }

    final HashMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = ContainerUtil.newLinkedHashMap();
    for (final VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      // When the service answers an open command, highlighting is restarted for that file so its
      // errors come from the service. A file that became invalid or a disposed project is skipped.
      final Consumer<JSLanguageServiceObject> consumer = serviceObject -> ReadAction.run(() -> {
        if (vFile.isValid() && !myProject.isDisposed()) {
          final PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
          if (file != null) {
            DaemonCodeAnalyzer.getInstance(myProject).restart(file);
          }
        }
      });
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
      final VirtualFile docFile = manager.getFile(document);
      if (docFile != null && TypeScriptCompilerConfigUtil.isConfig(docFile, docFile.getFileType())) {
        if (changedConfigs == null) {
          changedConfigs = ContainerUtil.newSmartList();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  private void saveChangedConfigsAndRestartHighlighting(@NotNull final PsiFile file, @NotNull final Collection<VirtualFile> configs) {
    // Saves each changed config and restarts highlighting for the file on the UI thread, skipped
    // if the project is disposed first.
    ApplicationManager.getApplication().invokeLater(() -> {
      for (VirtualFile vFile : configs) {
        final Document document = FileDocumentManager.getInstance().getDocument(vFile);
        if (document != null) {
          FileDocumentManager.getInstance().saveDocument(document);
        }
      }
      DaemonCodeAnalyzer.getInstance(myProject).restart(file);
    }, myProject.getDisposed());
  }

  /**
   * The service is off for the default project, a disposed project or when the settings disable
   * it.
   */
  private boolean isEnabled() {
    return !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService();
  }

  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    // Returns null when no service exists yet or when its queue is no longer valid.
    if (isServiceCreated()) {
      final TypeScriptLanguageServiceQueueImpl process = getProcess();
      if (!checkState(process)) return null;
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
   * The compile queue is flushed before the project errors queue.
   */
  public void flushQueues() {
    flushCompileQueue();
    flushProjectErrorsQueue();
  }

  @NotNull
  private static TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull final Project project,
                                                                     @NotNull final VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager instance = FileDocumentManager.getInstance();
    final Document document = instance.getDocument(file);
    final String projConfig = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) {
      try {
        String content = VfsUtilCore.loadText(file);
        content = StringUtil.convertLineSeparators(content);
        // One is added because text without newlines is still one line. An empty file gives 1 line
        // and a last line start of 0.
        int countLines = StringUtil.countNewLines(content) + 1;
        long contentLength = (long)content.length();
        int lastNewIndex = content.lastIndexOf('\n');
        return new TypeScriptOpenEditorCommand(file, -1, contentLength, countLines, lastNewIndex == -1 ? 0 : lastNewIndex + 1, null, projConfig);
      }
      catch (IOException e) {
        // Read failures are rethrown unchecked, so they reach callers such as openEditor and
        // getInitialCommands.
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    int countLines = document.getLineCount();
    long contentLength = document.getTextLength();
    // Only unsaved documents send their text; a saved one sends a null buffer along with its
    // sizes.
    String buffer = instance.isDocumentUnsaved(document) ? document.getText() : null;
    // Guards the zero-line case so getLineStartOffset is never asked for line -1.
    int lastLineStart = countLines == 0 ? 0 : document.getLineStartOffset(countLines - 1);
    return new TypeScriptOpenEditorCommand(file, -1, contentLength, countLines, lastLineStart, buffer, projConfig);
  }

  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    // An answer whose body is missing or not an object yields null. Emitted files are refreshed in
    // the virtual file system so the IDE sees new output, and the errors come from the body's
    // per-file infos.
    return (serviceObject, answer) -> {
      final JsonObject element = answer.getElement();
      final JsonElement body = element.get(BODY_FIELD);
      if (body != null && body.isJsonObject()) {
        final JsonObject object = body.getAsJsonObject();
        final List<String> generatedFiles =
          object.has(GENERATED_FILES_FIELD) ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(object.getAsJsonArray(GENERATED_FILES_FIELD))
                                            : ContainerUtil.emptyList();
        if (!generatedFiles.isEmpty()) {
          TypeScriptCompilerConfigUtil.refreshFiles(myProject, generatedFiles);
        }
        final List<String> processedFiles =
          object.has(PROCESSED_FILES_FIELD) ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(object.getAsJsonArray(PROCESSED_FILES_FIELD))
                                            : ContainerUtil.emptyList();
        final List<JSAnnotationError> results = parseAnnotationResult(getGson(), object);
        return new JSLanguageServiceResultContainer(results, processedFiles, generatedFiles);
      }
      return null;
    };
  }

  @Nullable
  private Future<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull final JSFileHighlightingInfo details) {
    // Returns null without a process, without a normalized path, or when no error requests are
    // created. The update is sent before any error request, so the diagnostics are computed on
    // current contents.
    final TypeScriptLanguageServiceQueueImpl compiler = getProcess();
    if (compiler == null) {
      return null;
    }

    updateImpl(details.updateContext);

    final VirtualFile file = details.file;
    final String path = TypeScriptCompilerConfigUtil.normalizeNameAndPath(file);
    if (path == null) return null;

    // The config id is resolved up front because the combining step needs it for the global
    // errors.
    final String config = getConfigForFile(file);
    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) {
      return null;
    }

    final List<CompletableFuture<List<JSAnnotationError>>> futures = ContainerUtil.newArrayList();
    for (JSLanguageServiceCacheableCommand command : commands) {
      // Each request goes through the answer cache. A cached list is returned unchanged, while a
      // fresh answer is parsed for this file's path.
      CompletableFuture<List<JSAnnotationError>> result = compiler.executeWithCache(command,
                                                                                    new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
                                                                                      @Override
                                                                                      public List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command,
                                                                                                                             @NotNull JSLanguageServiceObject object,
                                                                                                                             @NotNull JSLanguageServiceAnswer answer) {
                                                                                        return parseGetErrorResult(answer, path);
                                                                                      }

                                                                                      @Override
                                                                                      @NotNull
                                                                                      public List<JSAnnotationError> processFromCache(
                                                                                        @NotNull JSLanguageServiceCacheableCommand command,
                                                                                        @NotNull List<JSAnnotationError> result
                                                                                      ) {
                                                                                        return result;
                                                                                      }
                                                                                    });
      // A request that returns no future contributes nothing to the merged list.
      if (result == null) continue;
      futures.add(result);
    }
    final Future<List<JSAnnotationError>> result =
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(el -> {
        // The linked set drops an error reported by more than one request and keeps request order:
        // semantic, then syntactic, then suggestion.
        Collection<JSAnnotationError> annotations = ContainerUtil
          .newLinkedHashSet(futures.stream().flatMap(future -> future.getNow(ContainerUtil.emptyList()).stream())
                              .collect(Collectors.toList()));
        appendGlobalErrors(compiler, config, annotations, file);
        final ArrayList<JSAnnotationError> list = ContainerUtil.newArrayList(annotations);
        // When all project errors are shown, the project errors task updates the error view
        // instead, so this skips it.
        if (!mySettings.isShowAllProjectErrors() && checkState(compiler)) {
          updateErrorsForCurrentSelectedEditor(file, list);
        }
        return list;
      });
    if (mySettings.isShowAllProjectErrors()) {
      // The project-wide request is queued after the per-file requests have been issued.
      queueProjectErrorsTask(compiler, createProjectCommand(file, path), file);
    }
    return result;
  }

  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull final JSLanguageServiceAnswer answer, String path) {
    // A missing body gives no errors. An array body holds diagnostics for the requested path, and
    // an object body holds per-file infos that each name their own file.
    final JsonObject element = answer.getElement();
    final JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) return ContainerUtil.emptyList();
    if (bodyProperty.isJsonArray()) {
      final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] result =
        getGson().fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
      return parseDiagnosticsForFile(path, result);
    }
    final List<JSAnnotationError> annotationResult = parseAnnotationResult(getGson(), bodyProperty);
    return annotationResult;
  }

  @NotNull
  private Gson getGson() {
    return JSLanguageServiceUtil.getGson(this);
  }

  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull final VirtualFile file, @NotNull final String fileName) {
    TypeScriptGetProjectErrCommand command = new TypeScriptGetProjectErrCommand(fileName);
    return command;
  }

  @Nullable
  private Future<Boolean> updateImpl(@NotNull final JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand updateCommand = getUpdateFilesCommand(context);
    final JSLanguageServiceQueue compiler = getProcess();
    if (compiler == null) {
      return null;
    }
    compiler.executeNoBlocking(updateCommand, null, serviceObject -> {
      if (!isReCompileOnChanges() || !isEnabled()) {
        return;
      }
      final List<VirtualFile> files = getFilesToCompileFromServiceObject(serviceObject);
      addToCompileQueueWithUpdate(files);
    });
    return null;
  }

  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull final JSLanguageServiceObject object) {
    // A single-file object yields that file, or nothing if it is gone from disk. A command set is
    // walked recursively through its nested requests, and any other object yields nothing.
    if (object instanceof TypeScriptFileObject) {
      final LocalFilePath file = ((TypeScriptFileObject)object).file;
      return ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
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
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull final JSLanguageServiceUpdateContext context) {
    // The timestamps and the contents are copied into fresh maps for the command.
    final Map<VirtualFile, Long> timestamps = ContainerUtil.newHashMap();
    context.getTimestamps().forEach((el, value) -> timestamps.put(el, value));

    final Map<VirtualFile, Document> contents = ContainerUtil.newHashMap();
    context.getOpenContents().forEach((el, value) -> contents.put(el, value));
    // Unsaved contents are put after open contents, so for a file in both maps the unsaved entry
    // replaces the open one.
    context.getUnsavedContents().forEach((el, value) -> contents.put(el, value));

    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  @NotNull
  private GlobalSearchScope getScope() {
    // The scope is looked up by the name stored in the settings each time it is needed.
    final GlobalSearchScope scope = ScopeChooserUtils.findScopeByName(myProject, mySettings.getScopeName());
    return scope;
  }

  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull final VirtualFile file,
                                                                              @NotNull final String path) {
    final String projConfig = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    final SyntacticDiagnosticsSyncRequest syntaxErr = new SyntacticDiagnosticsSyncRequest(path, projConfig);
    final SemanticDiagnosticsSyncRequest semanticErr = new SemanticDiagnosticsSyncRequest(path, projConfig);
    final SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projConfig);

    final ArrayList<JSLanguageServiceCacheableCommand> list =
      ContainerUtil.newArrayList(semanticErr, syntaxErr, suggestion);

    return list;
  }

  protected boolean isMainFileContext() {
    // True only when the settings call for a main file and a main file path is set.
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson, @NotNull final JsonElement bodyProperty) {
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
    return ContainerUtil.immutableList(ContainerUtil.newArrayList(results));
  }

  @NotNull
  private static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable final String file,
                                                                 @Nullable final DiagnosticsResponseDiagnostics[] diagnostics) {
    if (diagnostics == null) return ContainerUtil.emptyList();
    final ArrayList<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      result.add(TypeScriptLanguageServiceAnnotationResult.buildAnnotation(file, diagnostic));
    }
    return result;
  }

  private void addToCompileQueue(@NotNull final Collection<String> fileNames) {
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull final Collection<String> fileNames) {
    if (!fileNames.isEmpty()) {
      if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
        Collection<TypeScriptCompileFileArgs> result =
          fileNames.stream().filter(el -> !TypeScriptUtil.isDefinitionFile(el)).map(el -> {
            // Finding the config needs read access, so the lookup runs in a read action per file.
            final VirtualFile config = ReadAction.compute(() -> {
              final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
              if (path != null) {
                final TypeScriptConfig config1 = TypeScriptConfigUtil.getConfigForFile(myProject, path);
                if (config1 != null) {
                  return config1.getConfigFile();
                }
              }
              return null;
            });
            final TypeScriptCompileFileArgs arguments = new TypeScriptCompileFileArgs();
            arguments.file = LocalFilePath.create(el);
            if (config != null) {
              arguments.projectFileName = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(config));
            }
            return arguments;
          }).collect(Collectors.toList());
        return result;
      }
      final String mainFile = mySettings.getMainFilePath();
      if (!StringUtil.isEmpty(mainFile)) {
        final TypeScriptCompileFileArgs arguments = new TypeScriptCompileFileArgs();
        arguments.file = LocalFilePath.create(FileUtil.toSystemDependentName(mainFile));
        arguments.force = true;
        return Collections.singletonList(arguments);
      }
    }
    return ContainerUtil.emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  /**
   * Does nothing if the queue is invalid. The queued update is keyed by the command and runs
   * updateProjectErrors when the queue fires.
   */
  private void queueProjectErrorsTask(@NotNull final TypeScriptLanguageServiceQueueImpl compiler,
                                      @NotNull final JSLanguageServiceCommand command,
                                      @NotNull final VirtualFile file) {
    if (!checkState(compiler)) {
      return;
    }
    final TypeScriptServerState serverState = compiler.getServerState();
    serverState.addToProjectErrorsQueue(new Update(command) {
      @Override
      public void run() {
        updateProjectErrors(command, file);
      }
    });
  }

  private void queueCompileTask(@NotNull final TypeScriptCompileFileArgs args) {
    // The file must still exist, lie in the scope, be an acceptable TS file and be valid;
    // otherwise nothing is queued.
    final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file.getPath());
    if (path == null || !getScope().contains(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) || !path.isValid()) {
      return;
    }
    // Macro roots are filled in when the task is queued, not when it runs.
    setMacroParamsIfNeed(args, path);
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          // The file may have been deleted while the task waited, so validity is checked again
          // before sending.
          if (!path.isValid()) return;
          sendCompileCommand(args);
        }
      });
    }
  }

  /**
   * Applies only with deprecated settings, an output directory enabled and a directory string
   * containing "$". It then passes the module's content root and source root in the macro fields.
   */
  private void setMacroParamsIfNeed(@NotNull final TypeScriptCompileFileArgs args, @NotNull final VirtualFile path) {
    if (mySettings.useDeprecatedSettings()) {
      if (mySettings.isHasOutDirectory()) {
        final String outDirectory = mySettings.getOutDirectory();
        if (!StringUtil.isEmpty(outDirectory) && outDirectory.contains("$")) {
          final Pair<String, String> pair = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
          args.contentRootForMacro = LocalFilePath.create(pair.first);
          args.sourceRootForMacro = LocalFilePath.create(pair.second);
        }
      }
    }
  }

  private void updateProjectErrors(@NotNull final JSLanguageServiceCommand command, @NotNull final VirtualFile file) {
    // Collects syntaxDiag and semanticDiag events while the project error command runs. When its
    // answer arrives, both trackers are removed and the collected events are merged with the
    // global errors and published. Unit tests use a blocking execute so results are ready on
    // return.
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) return;
    final TypeScriptServerState serverState = process.getServerState();

    ConcurrentList<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();

    Consumer<JSLanguageServiceAnswer> tracker = answer -> {
      answers.add(answer);
    };
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);

    final Set<JSAnnotationError> results = ContainerUtil.newLinkedHashSet();

    final String config = getConfigForFile(file);

    Consumer<JSLanguageServiceAnswer> processor = answer -> {
      // The non-short-circuit & tries both removals even when the first returns false. If either
      // tracker was already gone, the results are not published again.
      final boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker) & serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) return;

      appendGlobalErrors(process, config, results, file);
      results.addAll(convertEventsToAnnotations(answers, JSLanguageServiceUtil.getGson(this)));

      // Publishing is skipped if the queue became invalid while the answer was on its way.
      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, ContainerUtil.newArrayList(results));
      }
    };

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
    // The config id is looked up in a read action, so this can be called from any thread.
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  private void appendGlobalErrors(@NotNull final TypeScriptLanguageServiceQueueImpl process, @Nullable String config,
                                  @NotNull final Collection<JSAnnotationError> results, @NotNull final VirtualFile file) {
    // In a main-file context, a file that the main file's import graph does not reach gets a note
    // error. The graph check is skipped while indexing, and config diagnostics are never added in
    // this mode.
    if (isMainFileContext()) {
      final VirtualFile mainFile = getMainFile();
      if (mainFile == null) return;
      ReadAction.run(() -> {
        if (DumbService.isDumb(myProject)) {
          return;
        }

        final TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
        if (!graph.containsFile(file)) {
          results.add(new TypeScriptLanguageServiceAnnotationResult("File was not processed because there is no a reference from main file",
                                                                    TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
        }
      });
      return;
    }

    // A file with no config gets a missing-tsconfig error unless skipConfigNotFoundError excuses
    // it; either way nothing more is added for it.
    if (config == null && !skipConfigNotFoundError(file)) {
      results.add(new TypeScriptLanguageServiceAnnotationResult("Cannot find parent 'tsconfig.json'",
                                                                TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)));
    }
    if (config == null) {
      return;
    }

    // Config diagnostics come from the last answer for that config stored in the server state;
    // none stored means nothing to add.
    final TypeScriptServerState state = process.getServerState();
    final JSLanguageServiceAnswer configErrors = state.getConfigDiagnostics(config);
    if (configErrors == null) {
      return;
    }
    final JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    final JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) {
      return;
    }
    final DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, DiagnosticsResponseDiagnostics[].class);
    // Config diagnostics are reported against the config id, not against the highlighted file.
    results.addAll(parseDiagnosticsForFile(config, diagnostics));
  }

  @Nullable
  private VirtualFile getMainFile() {
    // An empty path gives null; otherwise the file is looked up on local disk and may also be
    // null.
    final String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  protected boolean skipConfigNotFoundError(@NotNull final VirtualFile file) {
    // The missing-config error is skipped when default service options are set, deprecated
    // settings or a main file are used, or the file is not an acceptable TS file.
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) || mySettings.useDeprecatedSettings() || mySettings.useMainFile() ||
           !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file);
  }

  private static List<JSAnnotationError> convertEventsToAnnotations(@NotNull final List<JSLanguageServiceAnswer> answers,
                                                                    @NotNull Gson gson) {
    final List<JSAnnotationError> result = ContainerUtil.newArrayList();
    for (JSLanguageServiceAnswer answer : answers) {
      final JsonObject element = answer.getElement();
      JsonElement body = element.get(BODY_FIELD);
      if (body == null) continue;
      final DiagnosticsResponseInfo info = gson.fromJson(body, DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(info.file), info.diagnostics));
    }
    return ContainerUtil.immutableList(ContainerUtil.sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  private void updateErrorsForCurrentSelectedEditor(@NotNull final VirtualFile file, @Nullable final List<JSAnnotationError> results) {
    // Errors are logged only when the selected text editor shows this file, and only while the
    // project is open and the service exists. A null list is logged as empty.
    final Runnable runnable = () -> {
      if (myProject.isOpen() && !myProject.isDisposed() && isServiceCreated()) {
        final Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
        if (editor instanceof EditorEx) {
          final VirtualFile editorFile = ((EditorEx)editor).getVirtualFile();
          if (file.equals(editorFile)) {
            getDefaultReporter().logCurrentErrors(results == null ? ContainerUtil.emptyList() : results);
          }
        }
      }
    };
    // Unit tests run it at once under a read action; otherwise it runs later on the UI thread and
    // is dropped if the project is disposed.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ReadAction.run(() -> runnable.run());
    }
    else {
      ApplicationManager.getApplication().invokeLater(runnable, myProject.getDisposed());
    }
  }

  protected static boolean checkState(@Nullable final JSLanguageServiceQueue compiler) {
    // A null queue counts as invalid.
    return compiler == null ? false : compiler.isValid();
  }

  private void showInterpreterError(@NotNull ThreeState prevValue) {
    // The message appears only when the start state has changed, so repeated checks without an
    // interpreter do not repeat it. It is deferred until the project is initialized, then posted
    // to the UI thread, where it also restarts highlighting.
    if (prevValue != getCanStartProcessState()) {
      Runnable runnable = () -> {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (myToolWindowManager != null) {
            myToolWindowManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(JSBundle
                                                                                                .message(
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

  @Override
  @NotNull
  protected String getProcessName() {
    return "TypeScript";
  }

  private void sendCompileCommand(@NotNull final TypeScriptCompileFileArgs args) {
    // Sends nothing while the queue is missing or invalid.
    final JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) return;
    sendCompile(args, process);
  }

  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    // Besides the base checks, the queue is alive only while its server state reports the service
    // as valid.
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
      return false;
    }
    TypeScriptLanguageServiceQueueImpl queue = (TypeScriptLanguageServiceQueueImpl)serviceQueue;
    TypeScriptServerState serverState = queue.getServerState();
    return serverState.isServiceValid();
  }

  private void sendCompile(@NotNull final TypeScriptCompileFileArgs args, @NotNull final JSLanguageServiceQueue process) {
    final TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    // The compile is sent without blocking. Only an object body is used, and the files listed
    // under the generated-files key are processed once compiling ends.
    final Consumer<JSLanguageServiceAnswer> consumer = answer -> {
      final JsonObject element = answer.getElement();
      final JsonElement jsonElement = element.get(BODY_FIELD);
      if (jsonElement == null || !jsonElement.isJsonObject()) return;
      TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, jsonElement.getAsJsonObject(), GENERATED_FILES_FIELD);
    };
    process.executeNoBlocking(command, consumer);
  }
}
