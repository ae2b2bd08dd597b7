/*
 * Drives a TypeScript language service that runs as a Node process talking over standard streams.
 * Before start it fills an initial state object from the compiler settings: plugin paths, the
 * service folder, plugin probe locations and command-line arguments built from manual compiler
 * parameters, the output directory or file and the source map flag. Incoming answers of type
 * "event" either complete a pending request by its request_seq or go to the event consumer, and
 * all other answers go to the base class. Outgoing set requests are split into their nested
 * commands, which share one consumer that answers the caller once.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.ProjectFileDirMacro;
import com.intellij.ide.macro.ProjectNameMacro;
import com.intellij.ide.macro.ProjectPathMacro;
import com.intellij.ide.macro.UnixSeparatorsMacro;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceInitialStateObject;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the ts service as a raw standard output process.
 */
public class TypeScriptServiceStandardOutputProtocol extends JSLanguageServiceNodeStdProtocolBase {
  /**
   * Only these project-level macros are expanded in the output directory, so any other $Name$
   * token stays in the path and later keeps it from being passed as --outDir.
   */
  private static final Set<Macro> PROJECT_LEVEL_MACRO = ContainerUtil
    .newHashSet(new UnixSeparatorsMacro(), new ProjectFileDirMacro(), new ProjectNameMacro(), new ProjectPathMacro());

  /**
   * Answer type that marks server events, as opposed to responses routed by the base class.
   */
  public static final String EVENT_TYPE = "event";
  public static final String EVENT_PROPERTY = "event";
  /**
   * Value of the event property that marks a finished request whose body carries request_seq.
   */
  public static final String REQUEST_COMPLETED = "requestCompleted";
  public static final String BODY = "body";

  @NotNull private final TypeScriptCompilerSettings mySettings;
  /**
   * Receives every event that is not claimed by a pending request callback.
   */
  @NotNull private final Consumer<JSLanguageServiceAnswer> myEventConsumer;


  public TypeScriptServiceStandardOutputProtocol(@NotNull Project project,
                                                 @NotNull TypeScriptCompilerSettings settings,
                                                 @NotNull Consumer<?> readyConsumer,
                                                 @NotNull Consumer<JSLanguageServiceAnswer> eventConsumer) {
    super(project, readyConsumer);
    mySettings = settings;
    myEventConsumer = eventConsumer;
  }

  @Override
  public TypeScriptServiceInitialStateObject createState() {
    TypeScriptServiceInitialStateObject state = new TypeScriptServiceInitialStateObject();
    fillState(state);
    return state;
  }

  /**
   * serverFolderPath must be set before getProbLocations runs, because the probe list is derived
   * from its parent folder.
   */
  protected void fillState(TypeScriptServiceInitialStateObject state) {
    state.pluginName = "typescript";
    state.pluginPath = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "typescript/ts-plugin").getAbsolutePath();
    state.serverFolderPath = getServicePath();
    state.sessionId = String.valueOf(mySessionId);
    state.isUseSingleInferredProject = mySettings.isUseSingleInferredProject();
    state.pluginProbeLocations = getProbLocations(state);
    setManualOptions(state);
  }

  /**
   * Collects the folder containing the service folder and the project base dir in system-dependent
   * form. The hash set drops duplicates, so the array order is not insertion order.
   */
  @NotNull
  private String[] getProbLocations(final TypeScriptServiceInitialStateObject state) {
    Set<String> pluginProbeLocations = ContainerUtil.newHashSet();
    // getServicePath ends with '/', but File drops the trailing separator, so the parent is one
    // level above the service folder itself.
    pluginProbeLocations.add(new File(state.serverFolderPath).getParent());
    VirtualFile dir = myProject.getBaseDir();
    if (dir != null) {
      String path = dir.getCanonicalPath();
      if (path != null) {
        pluginProbeLocations.add(FileUtil.toSystemDependentName(path));
      }
    }
    String[] ss = ArrayUtil.toStringArray(pluginProbeLocations);
    return ss;
  }

  /**
   * hasManualParams is true only when the compiler is enabled and not driven by a config file. In
   * that mode output, out-file and source map options are appended. Otherwise the user's
   * parameters are passed through unchanged.
   */
  protected void setManualOptions(@NotNull TypeScriptServiceInitialStateObject state) {
    state.hasManualParams = !mySettings.isUseConfigForCompiler() && mySettings.isCompilerEnabled();
    final String params = mySettings.getTypeScriptCompilerParams();
    final boolean emptyOrSpaces = StringUtil.isEmptyOrSpaces(params);
    // With no parameters and no manual mode, nothing is set and commandLineArguments keeps its
    // initial value.
    if (emptyOrSpaces && !state.hasManualParams) {
      return;
    }

    // ParametersList splits on whitespace while keeping quoted groups together.
    @NotNull String[] parsedParams = emptyOrSpaces ? ArrayUtil.EMPTY_STRING_ARRAY : ParametersList.parse(params);
    ArrayList<String> paramList = ContainerUtil.newArrayList(parsedParams);

    // Example: "--target es5" with config-driven compilation gives commandLineArguments
    // ["--target", "es5"] and nothing else.
    if (!state.hasManualParams) {
      if (paramList.size() != 0) {
        state.commandLineArguments = ArrayUtil.toStringArray(paramList);
      }
      return;
    }
    String outFile = null;
    final boolean hasMainFile = hasMainFile();
    if (hasOutputDirectory()) {
      // projectPath is set whenever an output directory is configured, even if computing the out
      // information fails below.
      state.projectPath = getProjectPathString();
      Pair<String, String> pair = null;
      // A failure, such as a cancelled macro expansion, is logged and leaves pair null, so no
      // output options are added.
      try {
        pair = getOutInformation(hasMainFile);
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
      if (pair != null) {
        outFile = pair.first;
        String outDir = pair.second;
        if (!StringUtil.isEmpty(outDir)) {
          // Example: "$ContentRoot$/out" still holds "$" after expansion, so it goes to outPath
          // instead of --outDir. It also goes to outPath when a file name was split off, for
          // "build/app.js" with a main file.
          if (outFile == null && !outDir.contains("$")) {
            // add outDir only if it does not contain $(Content|Module...)SourceRoot$/Macro
            paramList.add("--outDir");
            paramList.add(FileUtilRt.toSystemDependentName(outDir));
          }
          else {
            state.outPath = pair.second;
          }
        }
      }
    }

    // Only an exact "-out", "--out" or "--outFile" token counts as a user-supplied output option.
    boolean existsCommandLineOutParam = checkExistsCommandLineOut(parsedParams);
    if (!StringUtil.isEmpty(outFile) && !existsCommandLineOutParam) {
      paramList.add("--outFile");
      paramList.add(FileUtilRt.toSystemDependentName(outFile));
    }
    if (mySettings.isGenerateSourceMap()) {
      paramList.add("--sourceMap");
    }

    // An empty list leaves commandLineArguments as initialized, not as an empty array.
    if (!paramList.isEmpty()) {
      state.commandLineArguments = ArrayUtil.toStringArray(paramList);
    }

    if (hasMainFile) {
      state.mainFilePath = mySettings.getMainFilePath();
    }
  }

  @Override
  public void dispose() {
  }

  /**
   * Separators become '/' first so that macro tokens match and getOutInformation can search for
   * '/'. Each macro whose $Name$ token occurs is expanded against the project context, a null
   * expansion becomes empty, and a cancelled expansion propagates.
   */
  @NotNull
  protected String expandOutputDirectoryMacro() throws Macro.ExecutionCancelledException {
    String outWithExpandedProjectMacro = FileUtil.toSystemIndependentName(mySettings.getOutDirectory());
    DataContext context = SimpleDataContext.getProjectContext(myProject);
    for (Macro macro : PROJECT_LEVEL_MACRO) {
      String macroName = "$" + macro.getName() + "$";
      if (outWithExpandedProjectMacro.contains(macroName)) {
        String expand = macro.expand(context);
        if (expand == null) {
          expand = "";
        }
        outWithExpandedProjectMacro = StringUtil.replace(outWithExpandedProjectMacro, macroName, expand);
      }
    }
    return outWithExpandedProjectMacro;
  }

  /**
   * Events first try to complete a pending request; only unclaimed events reach myEventConsumer.
   */
  @Override
  protected void processAnswer(@NotNull JSLanguageServiceAnswer answer, @NotNull String text) {
    if (EVENT_TYPE.equals(answer.getType())) {
      if (!processAsEventCompletion(answer)) {
        myEventConsumer.consume(answer);
      }
    }
    else {
      super.processAnswer(answer, text);
    }
  }

  /**
   * Returns true only for a requestCompleted event whose body object has a primitive request_seq
   * with a registered callback. The callback is removed before it runs, so it fires at most once.
   * Example: body {"request_seq": 7} with callback 7 pending runs that callback and returns true.
   */
  private boolean processAsEventCompletion(@NotNull JSLanguageServiceAnswer answer) {
    final String property = answer.getProperty(EVENT_PROPERTY);
    if (!REQUEST_COMPLETED.equals(property)) {
      return false;
    }
    final JsonObject element = answer.getElement();
    final JsonElement body = element.get(BODY);
    if (body != null && body.isJsonObject()) {
      final JsonElement seq = body.getAsJsonObject().get("request_seq");
      if (seq != null && seq.isJsonPrimitive()) {
        int intSeq = seq.getAsInt();
        JSLanguageServiceAnswerConsumer callback = myCallbacks.remove(intSeq);
        // An unknown sequence number falls through to the event consumer.
        if (callback == null) {
          return false;
        }
        else {
          callback.consume(answer);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected String getNodeInterpreter() {
    return TypeScriptLanguageServiceUtil.getNodeInterpreterPath(myProject);
  }

  @Override
  public final Object sendCommand(@NotNull JSLanguageServiceCommand command,
                                  @NotNull JSLanguageServiceObject data,
                                  @Nullable JSLanguageServiceAnswerConsumer resultConsumer) throws Exception {

    if (!(data instanceof TypeScriptCommandSetRequest)) return super.sendCommand(command, data, resultConsumer);

    LinkedHashMap<JSLanguageServiceObject, JSLanguageServiceCommand> requests = ((TypeScriptCommandSetRequest)data).nestedRequests;
    // A single nested request is sent directly with the caller's consumer, skipping the counting
    // wrapper.
    if (requests.size() == 1) {
      JSLanguageServiceObject item = ContainerUtil.getFirstItem(requests.keySet());
      JSLanguageServiceCommand serviceCommand = requests.get(item);
      assert item != null;
      return super.sendCommand(serviceCommand, item, resultConsumer);
    }
    JSLanguageServiceAnswerConsumer mergedConsumer = resultConsumer != null
                                                     ? new JSLanguageServiceAnswerConsumer() {

      // Starts at the number of nested requests, and each answer decrements it. Only the answer
      // that reaches zero is forwarded, so with three requests the first two answers are dropped
      // and the third goes to the caller.
      final AtomicInteger requestsCount = new AtomicInteger(requests.size());

      @Override
      public void consume(JSLanguageServiceAnswer message) {
        if (requestsCount.decrementAndGet() == 0) {
          resultConsumer.consume(message);
        }
      }
    }
                                                     : null;
    // Ids are collected in the map's insertion order, one per nested request.
    Collection<Object> ids = ContainerUtil.newArrayList();
    requests.forEach((nestedObject, nestedCommand) -> {
      try {
        ids.add(super.sendCommand(nestedCommand, nestedObject, mergedConsumer));
      }
      catch (Exception e) {
        // The lambda cannot throw checked exceptions, so failures are wrapped. Throwing stops the
        // loop, and requests already sent stay in flight.
        throw new RuntimeException(e.getMessage(), e);
      }
    });
    return ids;
  }

  @Override
  protected void addNodeProcessAdditionalArguments(@NotNull GeneralCommandLine commandLine) {
    // TSS_LOG is set only when debug logging is on, with verbose level added under trace logging.
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      commandLine.withEnvironment("TSS_LOG", JSLanguageServiceQueue.LOGGER.isTraceEnabled() ? "-level verbose" : "");
    }
    String nodeArgsRaw = null;
    try {
      // A failing registry lookup is ignored and adds no arguments. Otherwise each line of the
      // value becomes one separate argument.
      nodeArgsRaw = Registry.stringValue("typescript.service.node.arguments");
    }
    catch (Exception ignore) {
    }
    if (!StringUtil.isEmptyOrSpaces(nodeArgsRaw)) {
      String[] arguments = nodeArgsRaw.split("\n");
      commandLine.addParameters(arguments);
    }
  }

  /**
   * Reads the project-level settings instead of mySettings. For EMBEDDED_OR_DETECTED it prefers a
   * TypeScript lib directory found in the project, and otherwise falls back to the configured or
   * default directory. The result always ends with '/'.
   */
  protected String getServicePath() {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);
    if (settings.getVersionType() == TypeScriptCompilerSettings.TypeScriptCompilerVersionType.EMBEDDED_OR_DETECTED) {
      VirtualFile libDirectory = TypeScriptLanguageServiceUtil.findTypeScriptLibDirectory(myProject);
      if (libDirectory != null) {
        //noinspection ConstantConditions
        return TypeScriptCompilerSettings.getOSDependTypeScriptServicesPathByDirectory(libDirectory.getCanonicalPath()) + '/';
      }
    }
    return TypeScriptCompilerSettings.getOSDependTypeScriptServicesPathByDirectory(settings.getTypeScriptServiceDirectoryOrDefault()) + '/';
  }

  /**
   * The flag alone is not enough; an empty main file path disables the main file.
   */
  protected boolean hasMainFile() {
    return mySettings.isUseMainFile() && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  protected boolean hasOutputDirectory() {
    return mySettings.isHasOutDirectory() && !StringUtil.isEmpty(mySettings.getOutDirectory());
  }

  /**
   * With a main file, a path whose last '.' lies after the last '/' and past index 0 is treated as
   * an output file. Example: "out/build/app.js" gives ("app.js", "out/build"), and "app.js" gives
   * ("app.js", null). Without a main file the whole path stays a directory, and ".js" is never
   * split.
   */
  @NotNull
  protected Pair<String, String> getOutInformation(boolean hasMainFile) throws Macro.ExecutionCancelledException {
    String outFile = null;
    String outWithExpandedProjectMacro = expandOutputDirectoryMacro();
    if (hasMainFile) {
      int indexOfDot = outWithExpandedProjectMacro.lastIndexOf('.');
      if (indexOfDot > 0) {
        int indexOfSeparator = outWithExpandedProjectMacro.lastIndexOf('/');
        if (indexOfDot > indexOfSeparator) {
          //..out/mybuild.js
          if (indexOfSeparator >= 0) {
            outFile = VfsUtil.extractFileName(outWithExpandedProjectMacro);
            outWithExpandedProjectMacro = VfsUtil.getParentDir(outWithExpandedProjectMacro);
          }
          else {
            outFile = outWithExpandedProjectMacro;
            outWithExpandedProjectMacro = null;
          }
        }
      }
    }
    if (!StringUtil.isEmpty(outWithExpandedProjectMacro)) {
      String path = FileUtil.toSystemDependentName(outWithExpandedProjectMacro);
      Pair<String, String> pair = Pair.create(outFile, path);
      return pair;
    }
    Pair<String, String> pair = Pair.create(outFile, null);
    return pair;
  }

  @NotNull
  protected String getProjectPathString() {
    // A null base path becomes an empty string instead of failing.
    String path = myProject.getBasePath();
    //noinspection ConstantConditions
    String s = FileUtil.toSystemDependentName(StringUtil.notNullize(path));
    return s;
  }

  /**
   * Only exact tokens match, so a combined "--outFile=x" or "--outDir" does not count.
   */
  protected boolean checkExistsCommandLineOut(String[] parse) {
    for (String s : parse) {
      if ("-out".equals(s) || "--out".equals(s) || "--outFile".equals(s)) {
        return true;
      }
    }
    return false;
  }
}
