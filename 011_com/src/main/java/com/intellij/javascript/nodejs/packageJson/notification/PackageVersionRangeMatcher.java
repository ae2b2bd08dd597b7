/*
 * Decides whether npm version ranges are satisfied by given versions, answering from a shared
 * cache first, then with semver4j, and checking semver4j's answers by running a bundled Node.js
 * batch script. The public entry points take cached answers and pass the rest to match, which
 * repeats the cache split under the cache lock, stores semver4j results at once, and then runs
 * Node either synchronously or on a pooled thread. Node results overwrite the semver4j entries in
 * the cache. A disagreement found in the background restarts highlighting in open projects.
 * Callers get back only responses that are neither matched nor flagged with errors.
 */
package com.intellij.javascript.nodejs.packageJson.notification;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.HelperFilesLocator;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatchRequest;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatchResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.util.JsonUtil;
import com.vdurmont.semver4j.Requirement;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs node script to check if provided version range matches provided version.
 */
public final class PackageVersionRangeMatcher {
  private static final Logger LOG = Logger.getInstance(PackageVersionRangeMatcher.class);
  /**
   * Upper bound for one Node run, passed to the process runner as 30000 ms. A run that exceeds it
   * is reported as an ExecutionException.
   */
  private static final long TOTAL_WAIT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
  /**
   * Lazily created temporary directory, shared by all calls and used as Node's working directory
   * when no request carries a package.json. It is volatile so other threads see the assignment,
   * and it is recreated if it no longer exists.
   */
  private static volatile File WORKING_DIRECTORY;

  /**
   * Keyed only by range and version strings, so requests for different packages with the same pair
   * share one answer. Entries can be reclaimed under memory pressure, so a hit is never
   * guaranteed. The map also serves as the monitor for match and storeResponses.
   */
  private static final Map<Key, Value> CACHE = CollectionFactory.createConcurrentSoftMap();

  private PackageVersionRangeMatcher() {
  }

  /**
   * @return whether interpreter is local and all requests are matched, no exceptions thrown
   */
  public static boolean isMatched(@NotNull NodeJsLocalInterpreter interpreter,
                                  @NotNull List<PackageVersionRangeMatchRequest> requests) {
    // Any exception, including a failed response validation, is logged as a warning and turned
    // into false. The supplier here only returns the given interpreter.
    try {
      final List<PackageVersionRangeMatchResponse> mismatches = findMismatches(
        requests,
        () -> interpreter
      );
      return mismatches.isEmpty();
    }
    catch (Exception e) {
      LOG.warn(e);
      return false;
    }
  }

  @NotNull
  public static List<PackageVersionRangeMatchResponse> findMismatches(@NotNull Project project,
                                                                      @NotNull List<PackageVersionRangeMatchRequest> requests)
    throws ExecutionException {
    // The project's interpreter is looked up only if some request is missing from the cache. If it
    // is invalid, match swallows the exception and falls back to semver4j.
    return findMismatches(
      requests,
      () -> {
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
        return NodeInterpreterUtil.getValidInterpreterOrThrow(interpreter);
      }
    );
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> findMismatches(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @NotNull ThrowableComputable<NodeJsInterpreter, ExecutionException> interpreterComputable)
    throws ExecutionException {
    // This first cache pass runs without the lock as a fast path. match repeats the lookup under
    // the lock, because another thread may have filled entries in the meantime.
    RequestsAndResponses requestsAndResponses = getCached(requests);
    List<PackageVersionRangeMatchResponse> responses = new ArrayList<>(requestsAndResponses.myCachedResponses);
    if (!requestsAndResponses.myRequestsToRun.isEmpty()) {
      // Cached responses come first and computed ones after, so the result does not follow the
      // request order.
      responses.addAll(match(requestsAndResponses.myRequestsToRun, interpreterComputable));
    }
    // Throws if the set of answered requests differs from the set asked for. Order and duplicates
    // are ignored here.
    validateResponses(requests, responses);
    // For example, with A cached as matched and B computed as unmatched and error-free, only B's
    // response is returned.
    return ContainerUtil.filter(responses, response -> !response.isMatched() && !response.hasErrors());
  }

  @NotNull
  private static RequestsAndResponses getCached(@NotNull List<PackageVersionRangeMatchRequest> requests) {
    List<PackageVersionRangeMatchResponse> responses = new ArrayList<>();
    List<PackageVersionRangeMatchRequest> requestsToRun = new ArrayList<>();
    for (PackageVersionRangeMatchRequest request : requests) {
      Key key = new Key(request.getVersionRange(), request.getVersion());
      Value value = CACHE.get(key);
      if (value != null) {
        responses.add(new PackageVersionRangeMatchResponse(
          request, value.myMatched, value.myValidVersion, value.myValidVersionRange
        ));
      }
      else {
        requestsToRun.add(request);
      }
    }
    return new RequestsAndResponses(requestsToRun, responses);
  }

  /**
   * Package-private entry that does the cache lookup and any computation inside one synchronized
   * block. Concurrent callers for the same pairs therefore wait rather than starting duplicate
   * semver4j runs.
   */
  @NotNull
  static List<PackageVersionRangeMatchResponse> match(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @NotNull ThrowableComputable<? extends NodeJsInterpreter, ? extends ExecutionException> interpreterComputable) {
    List<PackageVersionRangeMatchResponse> responses;

    // cache lookup and execution of the remaining requests happen atomically
    synchronized (CACHE) {
      RequestsAndResponses requestsAndResponses = getCached(requests);
      responses = new ArrayList<>(requestsAndResponses.myCachedResponses);
      if (!requestsAndResponses.myRequestsToRun.isEmpty()) {
        NodeJsInterpreter interpreter = null;
        try {
          // The interpreter is computed only when something must be run. On failure it stays null,
          // and handle then uses semver4j alone.
          interpreter = interpreterComputable.compute();
        }
        catch (ExecutionException ignore) {
          // falling back to semver4j only
        }
        responses.addAll(handle(requestsAndResponses.myRequestsToRun, interpreter));
      }
    }
    return responses;
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> handle(@NotNull List<PackageVersionRangeMatchRequest> requests,
                                                               @Nullable NodeJsInterpreter interpreter) {
    // Storing before Node runs lets other callers get an answer immediately, even while a
    // background verification is still in progress.
    List<PackageVersionRangeMatchResponse> semver4jResult = runWithSemver4j(requests);
    storeResponses(semver4jResult); // store result from semver4j immediately
    // In unit tests, or on a thread that is neither the dispatch thread nor holding read access,
    // Node runs synchronously and its answers are returned. Otherwise Node verifies on a pooled
    // thread and the semver4j answers are returned now.
    if (ApplicationManager.getApplication().isUnitTestMode() ||
        (!ApplicationManager.getApplication().isDispatchThread() && !ApplicationManager.getApplication().isReadAccessAllowed())) {
      return verifySemver4jResult(semver4jResult, requests, interpreter, false);
    }

    // run verification to see if semver4j gives the same result as node in background
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      verifySemver4jResult(semver4jResult, requests, interpreter, true);
    });
    // Returned before Node has finished. Later calls read Node's answers from the cache once the
    // background run stores them.
    return semver4jResult;
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> verifySemver4jResult(
    @NotNull List<PackageVersionRangeMatchResponse> semver4jResult,
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @Nullable NodeJsInterpreter interpreter,
    boolean restartCodeAnalysisIfMismatched) {
    // A null interpreter means semver4j is the only source, so its result stands.
    if (interpreter == null) {
      return semver4jResult;
    }
    List<PackageVersionRangeMatchResponse> nodeResult;
    try {
      nodeResult = runWithNode(requests, interpreter);
    }
    catch (ExecutionException e) {
      LOG.info("Cannot check requests", e);
      // keeping other requests working as usual if node cannot work for some reason
      return semver4jResult;
    }
    // The comparison is positional. It relies on semver4j mapping the requests in order and on
    // Node emitting its results in the same order.
    String errorMessage = getErrorMessageIfUnequal(nodeResult, semver4jResult);
    if (errorMessage != null) {
      // completely update highlighting
      if (restartCodeAnalysisIfMismatched) {
        // Only the background path restarts analysis, because synchronous callers already receive
        // the Node result directly.
        restartCodeAnalysis();
      }
      // log difference
      errorMessage = "Different node and semver4j results: " + errorMessage;
      // In unit tests a mismatch is logged as an error so that it surfaces, while elsewhere it is
      // only logged as info.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.error(errorMessage);
      }
      else {
        LOG.info(errorMessage);
      }
    }

    // Stored even when both agree, so the validity flags reported by Node replace the semver4j
    // ones.
    storeResponses(nodeResult); // override semver4j result with node result
    return nodeResult;
  }

  private static void restartCodeAnalysis() {
    // Restarts the daemon in every open, undisposed project, because the cache is shared across
    // projects and any of them may hold stale highlighting.
    ReadAction.run(() -> {
      for (Project project : ProjectManager.getInstance().getOpenProjects()) {
        if (!project.isDisposed()) {
          DaemonCodeAnalyzer.getInstance(project).restart();
        }
      }
    });
  }

  /**
   * A later put for the same range and version replaces the earlier entry. Package name and
   * package.json are not kept.
   */
  private static void storeResponses(@NotNull List<PackageVersionRangeMatchResponse> result) {
    synchronized (CACHE) {
      for (PackageVersionRangeMatchResponse response : result) {
        CACHE.put(
          new Key(response.getRequest().getVersionRange(), response.getRequest().getVersion()),
          new Value(response.isMatched(), response.isValidVersion(), response.isValidVersionRange())
        );
      }
    }
  }

  @Nullable
  private static String getErrorMessageIfUnequal(
    @NotNull List<PackageVersionRangeMatchResponse> nodeResponses,
    @NotNull List<PackageVersionRangeMatchResponse> semver4jResponses) {
    // Returns null when the lists agree. For example, a Node list of 2 against 3 semver4j
    // responses yields "node size: 2, semver4j size: 3".
    if (nodeResponses.size() != semver4jResponses.size()) {
      return "node size: " + nodeResponses.size() + ", semver4j size: " + semver4jResponses.size();
    }
    for (int i = 0; i < nodeResponses.size(); i++) {
      PackageVersionRangeMatchResponse node = nodeResponses.get(i);
      PackageVersionRangeMatchResponse semver4j = semver4jResponses.get(i);
      if (!node.getRequest().equals(semver4j.getRequest())) {
        return "(request) node: " + node.getRequest() + ", semver4j: " + semver4j.getRequest();
      }
      // Only hasErrors and isMatched are compared, so differing validity flags alone do not count
      // as a mismatch.
      if (node.hasErrors() != semver4j.hasErrors() || node.isMatched() != semver4j.isMatched()) {
        return "\n    node: " + node + ",\nsemver4j: " + semver4j;
      }
    }
    return null;
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> runWithSemver4j(@NotNull List<PackageVersionRangeMatchRequest> requestsToRun) {
    // Parse failures leave version or range null rather than failing the batch.
    return ContainerUtil.map(requestsToRun, request -> {
      Semver version = null;
      try {
        version = new Semver(request.getVersion(), Semver.SemverType.NPM);
      }
      catch (Exception ignore) {
      }
      Requirement range = null;
      try {
        // A range containing "latest" gets no Requirement, so it is reported as an invalid range
        // and unmatched until Node answers.
        if (!request.getVersionRange().contains("latest")) { // ranges with "latest" are left to node
          range = Requirement.buildNPM(request.getVersionRange());
        }
      }
      catch (Exception ignore) {
        // hopefully some npm-specific expression
      }
      boolean matched = false;
      if (version != null && range != null) {
        try {
          // Reached only when both strings parsed. For example, range "1.2.3" with version "1.2.3"
          // is matched by plain string equality before isSatisfiedBy is consulted.
          matched = request.getVersionRange().equals(request.getVersion()) || // an exact version counts as satisfied
                    range.isSatisfiedBy(version);
        }
        catch (Exception ignore) {
        }
      }
      // The two validity flags record whether the version and the range parsed.
      return new PackageVersionRangeMatchResponse(
        request,
        matched,
        version != null,
        range != null
      );
    });
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> runWithNode(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @NotNull NodeJsInterpreter interpreter) throws ExecutionException {
    // An empty list returns without starting a process.
    if (requests.isEmpty()) {
      return List.of();
    }
    // The first non-null package.json decides the working directory and is attached to every
    // parsed response.
    VirtualFile packageJson = requests.stream().map(PackageVersionRangeMatchRequest::getPackageJson).filter(Objects::nonNull).findFirst().orElse(null);
    GeneralCommandLine commandLine = createCommandLine(interpreter, requests, packageJson);
    long startNano = System.nanoTime();
    OSProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, false);
    CapturingProcessRunner runner = new CapturingProcessRunner(processHandler);
    ProcessOutput output = runner.runProcess((int) TOTAL_WAIT_TIMEOUT_MILLIS, true);
    if (output.isTimeout()) {
      throw new ExecutionException("'" + commandLine.getCommandLineString() + "' command run is timed out (>" + TOTAL_WAIT_TIMEOUT_MILLIS + " ms)");
    }
    // A nonzero exit code is treated like a timeout, and the caller falls back to semver4j.
    if (output.getExitCode() != 0) {
      throw new ExecutionException("Failed to run " + NodeCommandLineUtil.formatErrorMessage(commandLine, output));
    }
    List<PackageVersionRangeMatchResponse> result = parse(output.getStdout(), interpreter, packageJson);
    // Rejects output whose requests, rebuilt from the JSON, differ as a set from those sent.
    validateResponses(requests, result);
    LOG.info("Matching " + requests.size() + " done in " + TimeoutUtil.getDurationMillis(startNano) + " ms");
    return result;
  }

  private static void validateResponses(@NotNull List<PackageVersionRangeMatchRequest> requests,
                                        @NotNull List<PackageVersionRangeMatchResponse> responses) throws ExecutionException {
    // Only set equality is checked, so requests [A, A] with responses [A] pass.
    Set<PackageVersionRangeMatchRequest> original = new HashSet<>(requests);
    List<PackageVersionRangeMatchRequest> processed = ContainerUtil.map(responses, PackageVersionRangeMatchResponse::getRequest);
    Set<PackageVersionRangeMatchRequest> processedSet = new HashSet<>(processed);
    if (!original.equals(processedSet)) {
      throw new ExecutionException("Responses do not match requests: requests: " + requests + ", responses: " + processed);
    }
  }

  @NotNull
  private static GeneralCommandLine createCommandLine(@NotNull NodeJsInterpreter interpreter,
                                                      @NotNull List<PackageVersionRangeMatchRequest> requests,
                                                      @Nullable VirtualFile packageJson) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    // UTF-8 is set so the script's JSON output is decoded correctly.
    commandLine.setCharset(StandardCharsets.UTF_8);
    commandLine.setWorkDirectory(getWorkingDirectory(packageJson));
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.addParameter(
      HelperFilesLocator.resolvePathForExecution("package-version-range-matcher/bin/batch-matcher")
    );
    // Each request adds four arguments, for example "--package lodash ^4.0.0 4.17.21".
    for (PackageVersionRangeMatchRequest request : requests) {
      commandLine.addParameter("--package");
      commandLine.addParameter(request.getPackageName());
      commandLine.addParameter(request.getVersionRange());
      commandLine.addParameter(request.getVersion());
    }
    // The interpreter's configurator adjusts the finished command line after all script arguments
    // have been added.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    return commandLine;
  }

  @NotNull
  private static File getWorkingDirectory(@Nullable VirtualFile packageJson) throws ExecutionException {
    // The directory holding package.json is preferred. Otherwise the shared temporary directory is
    // used.
    VirtualFile dir = packageJson == null ? null : packageJson.getParent();
    if (dir != null) {
      return VfsUtilCore.virtualToIoFile(dir);
    }

    File workingDirectory = WORKING_DIRECTORY;
    if (workingDirectory == null || !workingDirectory.isDirectory()) {
      try {
        // The third argument asks for the directory to be deleted on exit, which is why it is
        // checked again and recreated when missing.
        WORKING_DIRECTORY = workingDirectory = FileUtil.createTempDirectory("intellij-package-json-version-range-check", null, true);
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }
    return workingDirectory;
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> parse(@NotNull String content,
                                                              @NotNull NodeJsInterpreter interpreter,
                                                              @Nullable VirtualFile packageJson)
    throws ExecutionException {
    List<PackageVersionRangeMatchResponse> result = new ArrayList<>();
    JsonArray array;
    try {
      // Expects a JSON array of objects. Any parse failure becomes an ExecutionException that
      // includes the raw output.
      array = JsonUtil.parseJsonArray(content);
    }
    catch (Exception e) {
      throw new ExecutionException("Cannot parse result from " + interpreter.getPresentableName() + ": " + content, e);
    }
    for (JsonElement element : array) {
      JsonObject obj = element.getAsJsonObject();
      String packageName = JsonUtil.getChildAsString(obj, "packageName");
      String versionRange = JsonUtil.getChildAsString(obj, "versionRange");
      String version = JsonUtil.getChildAsString(obj, "version");
      Boolean matched = JsonUtil.getChildAsBooleanObj(obj, "matched");
      // A missing validity flag defaults to false.
      boolean validVersion = JsonUtil.getChildAsBoolean(obj, "validVersion", false);
      boolean validVersionRange = JsonUtil.getChildAsBoolean(obj, "validVersionRange", false);
      // Because of this override, an absent "matched" is tolerated when either flag is false. For
      // example, validVersion false with no "matched" gives matched false and no exception.
      if (!validVersion || !validVersionRange) {
        // an invalid version or range is never reported as matched
        matched = false;
      }
      // Missing identifying fields, or a missing "matched" on a valid pair, reject the whole
      // batch.
      if (packageName == null || versionRange == null || version == null || matched == null) {
        throw new ExecutionException(
          "packageName: " + packageName + ", "
          + "versionRange: " + versionRange + ", "
          + "version: " + version + ", "
          + "matched: " + matched
        );
      }
      result.add(
        new PackageVersionRangeMatchResponse(
          new PackageVersionRangeMatchRequest(packageName, versionRange, version, packageJson),
          matched,
          validVersion,
          validVersionRange)
      );
    }
    return result;
  }

  /**
   * Cache key built from the range and version strings only, both non-null.
   */
  private static class Key {
    private final String myVersionRange;
    private final String myVersion;

    Key(@NotNull String versionRange, @NotNull String version) {
      myVersionRange = versionRange;
      myVersion = version;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Key key = (Key)o;
      return myVersionRange.equals(key.myVersionRange) &&
             myVersion.equals(key.myVersion);
    }

    @Override
    public int hashCode() {
      int result = myVersionRange.hashCode();
      result = 31 * result + myVersion.hashCode();
      return result;
    }
  }

  /**
   * Cached answer holding the matched flag and the two validity flags, from which getCached
   * rebuilds a response.
   */
  private static class Value {
    private final boolean myMatched;
    private final boolean myValidVersion;
    private final boolean myValidVersionRange;

    Value(boolean matched, boolean validVersion, boolean validVersionRange) {
      myMatched = matched;
      myValidVersion = validVersion;
      myValidVersionRange = validVersionRange;
    }
  }

  /**
   * Result of a cache split: requests still to compute and responses already answered.
   */
  private static class RequestsAndResponses {
    public final List<PackageVersionRangeMatchRequest> myRequestsToRun;
    public final List<PackageVersionRangeMatchResponse> myCachedResponses;

    RequestsAndResponses(@NotNull List<PackageVersionRangeMatchRequest> requestsToRun,
                         @NotNull List<PackageVersionRangeMatchResponse> cachedResponses) {
      myRequestsToRun = requestsToRun;
      myCachedResponses = cachedResponses;
    }
  }
}
