/*
 * Keeps a per-project record of which files the TypeScript language service has open, and what it
 * last received for each, so that commands can be turned into the requests actually sent.
 * updateCacheAndGetServiceObject is the single entry point: it dispatches open, close, reload,
 * update and composite commands to the methods below. Those methods read and rewrite three
 * concurrent collections: tracked file snapshots, files opened by editor events, and external
 * config projects. The update path diffs a batch of changed files against the snapshots into open,
 * change, rename and close requests. It also opens or closes external projects for configs with
 * non-standard names.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol;

import com.intellij.lang.javascript.service.JSLanguageServiceDefaultCacheData;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptChangeCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptChangeRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseExternalProjectRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompositeCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompositeRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenExternalProjectRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sits between command producers and the service queue, deciding per command whether anything must
 * be sent and keeping its maps consistent with what was sent.
 */
@ApiStatus.Experimental
public class TypeScriptLanguageServiceCache extends JSLanguageServiceDefaultCacheData {

  protected final Project myProject;
  /**
   * Files the service currently has open, each mapped to the timestamp, length, line metrics and
   * normalized path last sent for it; a file absent here is treated as not open.
   */
  protected final Map<VirtualFile, LastUpdateInfo> myUpdateFiles = ContainerUtil.newConcurrentMap();
  /**
   * Files opened by an explicit open-editor command; getFilesToClose never closes these during an
   * update batch, only a close-editor command removes them.
   */
  protected final Set<VirtualFile> myOpenedFilesByEvent = ContainerUtil.newConcurrentSet();
  /**
   * Config files for which an open-external-project request has been produced and not yet closed.
   */
  private final Set<VirtualFile> myExternalConfigs = ContainerUtil.newConcurrentSet();

  public TypeScriptLanguageServiceCache(Project project) {
    myProject = project;
  }

  /**
   * Returns null when nothing needs to be sent. Composite commands recurse into each nested
   * command and flatten set requests into one composite request, so a batch yields at most one
   * service object.
   */
  @Override
  @Nullable
  public final JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input) {
    // Update, open and close handling read project and config state, so they run inside a read
    // action.
    if (input instanceof TypeScriptLanguageServiceUpdateCommand) {
      return ReadAction.compute(() -> getUpdateFilesServiceObject((TypeScriptLanguageServiceUpdateCommand)input));
    }

    if (input instanceof TypeScriptCompositeCommand) {
      JSLanguageServiceCommand[] commands = ((TypeScriptCompositeCommand)input).getNestedCommands();
      List<JSLanguageServiceRequest> results = new ArrayList<>(commands.length);

      for (JSLanguageServiceCommand command : commands) {
        JSLanguageServiceObject serviceObject = updateCacheAndGetServiceObject(command);
        if (serviceObject == null) {
          continue;
        }

        // A command set carries several requests produced from one command, such as an external
        // project open plus the file open; each becomes its own entry, paired with its own
        // command.
        if (serviceObject instanceof TypeScriptCommandSetRequest) {
          ((TypeScriptCommandSetRequest)serviceObject).nestedRequests.forEach((nestedServiceObject, nestedCommand) -> {
            JSLanguageServiceRequest request1 = new JSLanguageServiceRequest(nestedCommand, nestedServiceObject, -1, -1);
            results.add(request1);
          });
        }
        else {
          JSLanguageServiceRequest request = new JSLanguageServiceRequest(command, serviceObject, -1, -1);
          results.add(request);
        }
      }

      // A composite whose nested commands were all no-ops sends nothing at all, not an empty
      // composite.
      if (results.size() == 0) {
        return null;
      }

      return new TypeScriptCompositeRequest(results);
    }

    // Other simple commands pass through unchanged; anything that is not simple, composite or an
    // update yields null.
    if (input instanceof JSLanguageServiceSimpleCommand) {
      if (input instanceof TypeScriptOpenEditorCommand) {
        return ReadAction.compute(() -> refreshAndGetOpenEditorCommand((JSLanguageServiceSimpleCommand)input));
      }
      else if (input instanceof TypeScriptCloseEditorCommand) {
        return ReadAction.compute(() -> refreshAndGetCloseEditorCommand((JSLanguageServiceSimpleCommand)input));
      }
      else if (input instanceof TypeScriptReloadFileCommand) {
        VirtualFile file = ((TypeScriptReloadFileCommand)input).getFile();
        // A reload is skipped for a file the cache already tracks, because its content is already
        // synchronized through open and change requests.
        if (myOpenedFilesByEvent.contains(file) || myUpdateFiles.containsKey(file)) {
          return null;
        }
      }
      return ((JSLanguageServiceSimpleCommand)input).toSerializableObject();
    }

    return null;
  }

  /**
   * A close for a file that was not tracked yields null. When the file's non-standard config is no
   * longer used by any other tracked file, the external project is closed right after the file
   * itself.
   */
  @Nullable
  public JSLanguageServiceObject refreshAndGetCloseEditorCommand(@NotNull JSLanguageServiceSimpleCommand input) {
    TypeScriptCloseEditorCommand command = (TypeScriptCloseEditorCommand)input;
    VirtualFile virtualFile = command.getFile();

    // Both collections are cleared first, so the later config scan no longer counts this file.
    myOpenedFilesByEvent.remove(virtualFile);
    if (myUpdateFiles.remove(virtualFile) == null) return null;

    // Without any non-standard configs in the project, no external project can be involved, so the
    // plain close request is enough.
    if (!TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return input.toSerializableObject();
    }

    TypeScriptConfig config = getConfigForFile(virtualFile);

    if (TypeScriptConfigUtil.isNonStandardName(config) && myExternalConfigs.contains(config.getConfigFile())) {
      VirtualFile configFile = config.getConfigFile();
      String name = JSLanguageServiceUtil.normalizeNameAndPath(configFile);
      if (name != null) {
        Set<VirtualFile> configs = getNonStandardConfigsForChangedAndOpenFiles();
        // Another tracked or event-opened file still resolves to this config, so the external
        // project stays open.
        if (!configs.contains(configFile)) {
          myExternalConfigs.remove(configFile);
          return new TypeScriptCommandSetRequest(
            ContainerUtil.newArrayList(
              input,
              new TypeScriptCloseExternalProjectRequest(name)
            )
          );
        }
      }
    }
    return input.toSerializableObject();
  }

  @Nullable
  protected TypeScriptConfig getConfigForFile(VirtualFile virtualFile) {
    return TypeScriptConfigUtil.getConfigForFile(myProject, virtualFile);
  }

  /**
   * Marks the file as opened by event and records its snapshot from the command's own metrics. A
   * second open of an already tracked file yields null. The first file of a non-standard config
   * also opens its external project, placed before the file open.
   */
  @Nullable
  public JSLanguageServiceObject refreshAndGetOpenEditorCommand(@NotNull JSLanguageServiceSimpleCommand input) {
    TypeScriptOpenEditorCommand command = (TypeScriptOpenEditorCommand)input;
    VirtualFile file = command.getFile();
    myOpenedFilesByEvent.add(file);

    // The add above still happens for an already tracked file, so a file opened earlier by an
    // update batch becomes protected from batch closes.
    if (myUpdateFiles.containsKey(file)) {
      return null;
    }

    String path = JSLanguageServiceUtil.normalizeNameAndPath(file);
    myUpdateFiles.put(file, new LastUpdateInfo(
      path, command.getTimestamp(),
      command.getContentLength(), command.getLineCount(),
      command.getLastLineStartOffset()));

    if (!TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return input.toSerializableObject();
    }

    TypeScriptConfig config = getConfigForFile(file);
    if (TypeScriptConfigUtil.isNonStandardName(config) && !myExternalConfigs.contains(config.getConfigFile())) {
      VirtualFile configFile = config.getConfigFile();
      String name = JSLanguageServiceUtil.normalizeNameAndPath(configFile);
      if (name != null) {
        myExternalConfigs.add(configFile);
        return new TypeScriptCommandSetRequest(
          ContainerUtil.newArrayList(
            new TypeScriptOpenExternalProjectRequest(name),
            input
          )
        );
      }
    }
    return input.toSerializableObject();
  }

  /**
   * Builds one request set from a batch of changed files with timestamps and unsaved documents, or
   * null if nothing differs from the cache. The cache is updated before returning, so the next
   * batch is diffed against this one.
   */
  @Nullable
  private JSLanguageServiceObject getUpdateFilesServiceObject(@NotNull TypeScriptLanguageServiceUpdateCommand command) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (myProject.isDisposed()) {
      return null;
    }

    Map<VirtualFile, Long> currentChangedFiles = command.myChangedFilesToTimeStamp;
    Map<VirtualFile, Document> unsavedContents = command.myUnsavedFilesContent;

    // Closes are computed against the cache before it is changed: tracked files that are neither
    // in the batch nor opened by event.
    Set<VirtualFile> filesToClose = getFilesToClose(currentChangedFiles);
    Collection<VirtualFile> filesToOpen = getFilesToOpen(currentChangedFiles);
    // Files being opened are excluded from changes, so a new file gets exactly one open request
    // and no change request.
    Collection<VirtualFile> changedFiles = getFilesToChange(currentChangedFiles, filesToOpen);

    Map<VirtualFile, LastUpdateInfo> toUpdateCache = new HashMap<>();

    // Only files with an unsaved document can be opened, since the open request needs text. A new
    // file without one is not cached and appears again as a file to open in the next batch.
    List<TypeScriptOpenEditorCommand> toOpen =
      StreamEx.of(filesToOpen)
        .filter(el -> !filesToClose.contains(el))
        .filter(unsavedContents::containsKey)
        .map(el -> {
          Document document = unsavedContents.get(el);
          Long timestampObject = currentChangedFiles.get(el);
          CharSequence text = getPreprocessedDocumentText(el, document);
          // A missing timestamp is stored as -1, which makes getFilesToChange report the file as
          // changed in every later batch until a real timestamp arrives.
          long timestamp = timestampObject == null ? -1 : timestampObject;
          LastUpdateInfo value = createLastUpdateInfo(el, text, timestamp);
          toUpdateCache.put(el, value);

          String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, el);
          return createOpenCommand(el, value, text, projectFileName, timestamp);
        }).toList();

    // Changes are computed from the new text and the previous snapshot's length, line count and
    // last line offset; the new snapshot replaces the old one afterwards.
    List<TypeScriptChangeCommand> toChange = StreamEx.of(changedFiles)
      .filter(el -> !filesToClose.contains(el))
      .map(el -> {
        LastUpdateInfo info = myUpdateFiles.get(el);
        Document document = unsavedContents.get(el);

        CharSequence text = getPreprocessedDocumentText(el, document);

        long newTimestamp = currentChangedFiles.get(el);
        LastUpdateInfo value = createLastUpdateInfo(el, text, newTimestamp);
        toUpdateCache.put(el, value);

        TypeScriptChangeRequestArgs req =
          TypeScriptChangeRequestArgs.build(el, text, info.myContentLength, info.myLineCount, info.myLastLineStartOffset);
        return new TypeScriptChangeCommand(req);
      })
      .toList();

    Collection<TypeScriptCommandWithArguments> toCloseByRename = new ArrayList<>();
    Collection<TypeScriptCommandWithArguments> toOpenByRename = new ArrayList<>();
    Collection<VirtualFile> filesToCloseByRename = new HashSet<>();

    // Detects renames: a tracked file whose normalized path differs from the stored one is closed
    // under its old path. Unless it is also being opened or closed in this batch, it is reopened
    // under the new path. A null new path is ignored.
    myUpdateFiles.forEach((file, storedInfo) -> {
      String newPath = JSLanguageServiceUtil.normalizeNameAndPath(file);
      String oldPath = storedInfo.myLastPath;
      if (newPath != null && !Objects.equals(newPath, oldPath)) {
        toCloseByRename.add(createCloseCommand(file, oldPath));
        filesToCloseByRename.add(file);
        if (!filesToOpen.contains(file) && !filesToClose.contains(file)) {
          LastUpdateInfo updateInfo = toUpdateCache.get(file);
          // A snapshot computed earlier in this batch is preferred over the stored one, so the
          // reopen carries the latest metrics with only the path replaced.
          LastUpdateInfo info = new LastUpdateInfo(updateInfo == null ? storedInfo : updateInfo, newPath);
          toUpdateCache.put(file, info);
          Document document = unsavedContents.get(file);
          // Without an unsaved document the reopen carries null text.
          CharSequence text = document == null ? null : getPreprocessedDocumentText(file, document);
          String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
          toOpenByRename.add(createOpenCommand(file, info, text, projectFileName, info.myTimestamp));
        }
      }
    });

    // Files already closed by the rename step are not closed a second time.
    Collection<TypeScriptCloseEditorCommand> toClose = filesToClose.stream()
      .filter(el -> !filesToCloseByRename.contains(el))
      .map(el -> createCloseCommand(el, JSLanguageServiceUtil.normalizeNameAndPath(el)))
      .collect(Collectors.toList());

    // Removal happens before putAll; no closed file is put into toUpdateCache, so closed files
    // stay out of the cache.
    filesToClose.forEach(el -> {
      LastUpdateInfo info = myUpdateFiles.remove(el);
    });

    myUpdateFiles.putAll(toUpdateCache);

    // An empty batch returns before external configs are recomputed, so the external project set
    // only changes when files change.
    if (toChange.isEmpty() && toClose.isEmpty() && toOpen.isEmpty() && toCloseByRename.isEmpty() && toOpenByRename.isEmpty()) {
      return null;
    }

    Pair<Collection<TypeScriptCommandWithArguments>, Collection<TypeScriptCommandWithArguments>> openAndCloseExternals =
      getAndUpdateExternalConfigsCommand();
    Collection<TypeScriptCommandWithArguments> openExternal = openAndCloseExternals.getFirst();
    Collection<TypeScriptCommandWithArguments> closeExternal = openAndCloseExternals.getSecond();

    // External projects are opened before any file request and closed after all of them. Renamed
    // files are closed under their old path before being reopened under the new one.
    List<TypeScriptCommandWithArguments> result = new ArrayList<>();
    result.addAll(openExternal);
    result.addAll(toCloseByRename);
    result.addAll(toOpen);
    result.addAll(toOpenByRename);
    result.addAll(toChange);
    result.addAll(toClose);
    result.addAll(closeExternal);
    return new TypeScriptCommandSetRequest(result);
  }

  /**
   * Overridable factory; the snapshot supplies the length and line metrics, while the timestamp is
   * passed separately.
   */
  @Nullable
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                          @NotNull LastUpdateInfo info,
                                                          @Nullable CharSequence text,
                                                          @Nullable String projectFileName,
                                                          long timestamp) {
    return new TypeScriptOpenEditorCommand(file, timestamp, info.myContentLength, info.myLineCount, info.myLastLineStartOffset, text, projectFileName);
  }

  /**
   * Snapshot of the text actually sent. For example, text "ab\ncd" gives length 5, with line count
   * and last line start offset as computed by the server helpers.
   */
  @NotNull
  private static LastUpdateInfo createLastUpdateInfo(@NotNull VirtualFile el, @NotNull CharSequence text, long newTimestamp) {
    int lineCount = TypeScriptServerServiceImpl.getLineCountForText(text);
    int lastLineStartOffset = TypeScriptServerServiceImpl.getLastLineStartOffsetFromText(text, lineCount);
    int newContentLength = text.length();
    String path = JSLanguageServiceUtil.normalizeNameAndPath(el);
    return new LastUpdateInfo(path, newTimestamp, newContentLength, lineCount, lastLineStartOffset);
  }

  /**
   * Line separators are converted back to the file's original ones, so lengths and offsets match
   * the file's own line separators.
   */
  @NotNull
  protected final CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file, @NotNull Document document) {
    CharSequence text = getDocumentText(file, document);
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  /**
   * Hook for subclasses that send text other than the document's plain contents.
   */
  @NotNull
  protected CharSequence getDocumentText(@NotNull VirtualFile file, @NotNull Document document) {
    return document.getImmutableCharSequence();
  }

  /**
   * Recomputes the set of non-standard configs in use and returns the open requests for new ones
   * and the close requests for ones no longer used, then stores the new set. When none were
   * tracked and the project has no non-standard configs, nothing is scanned.
   */
  @NotNull
  private Pair<Collection<TypeScriptCommandWithArguments>, Collection<TypeScriptCommandWithArguments>> getAndUpdateExternalConfigsCommand() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (myExternalConfigs.isEmpty() && !TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return Pair.create(ContainerUtil.emptyList(), ContainerUtil.emptyList());
    }

    Set<VirtualFile> actualExternalConfigs = getNonStandardConfigsForChangedAndOpenFiles();
    // For example, tracked {A, B} and now used {B, C} give closes {A} and opens {C}, and the
    // stored set becomes {B, C}.
    Set<VirtualFile> toClose = new HashSet<>(myExternalConfigs);
    toClose.removeAll(actualExternalConfigs);
    Set<VirtualFile> toOpen = new HashSet<>(actualExternalConfigs);
    toOpen.removeAll(myExternalConfigs);
    myExternalConfigs.clear();
    myExternalConfigs.addAll(actualExternalConfigs);

    return Pair.create(convertToCommands(toOpen, TypeScriptOpenExternalProjectRequest::new),
                       convertToCommands(toClose, TypeScriptCloseExternalProjectRequest::new));
  }

  /**
   * Considers both cached files and files opened by event; files without a config are dropped, and
   * files sharing a config collapse into one entry.
   */
  @NotNull
  private Set<VirtualFile> getNonStandardConfigsForChangedAndOpenFiles() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return StreamEx.of(myUpdateFiles.keySet())
      .append(myOpenedFilesByEvent)
      .map(this::getConfigForFile)
      .nonNull()
      .filter(TypeScriptConfigUtil::isNonStandardName)
      .map(TypeScriptConfig::getConfigFile).toSet();
  }

  /**
   * Config files whose normalized path is null produce no request, and the result is a set.
   */
  @NotNull
  private static Set<TypeScriptCommandWithArguments> convertToCommands(@NotNull Set<VirtualFile> toOpen,
                                                                       @NotNull Function<String, TypeScriptCommandWithArguments> factory) {
    return toOpen.stream()
      .map(JSLanguageServiceUtil::normalizeNameAndPath)
      .filter(Objects::nonNull)
      .map(factory::fun).collect(Collectors.toSet());
  }

  /**
   * The close request names the file by the given path, which for a rename is the old path rather
   * than the current one.
   */
  @NotNull
  private static TypeScriptCloseEditorCommand createCloseCommand(@NotNull VirtualFile el, @Nullable String path) {
    TypeScriptFileObject object = new TypeScriptFileObject();
    object.file = LocalFilePath.create(path);
    return new TypeScriptCloseEditorCommand(object, el);
  }

  /**
   * A changed file that has no snapshot yet must be opened rather than changed.
   */
  private Collection<VirtualFile> getFilesToOpen(@NotNull Map<VirtualFile, Long> currentChangedFiles) {
    return ContainerUtil.filter(currentChangedFiles.keySet(),
                                el -> !myUpdateFiles.containsKey(el));
  }

  /**
   * A tracked file counts as changed when its new timestamp is negative, its stored timestamp is
   * -1, or the two differ. For example, stored 100 and new 100 is skipped, new 120 is changed, and
   * new -1 is always changed.
   */
  private Collection<VirtualFile> getFilesToChange(@NotNull Map<VirtualFile, Long> currentChangedFiles,
                                                   @NotNull Collection<VirtualFile> filesToOpen) {
    List<VirtualFile> realChangedFiles = new ArrayList<>();

    currentChangedFiles.forEach((file, modified) -> {
      if (filesToOpen.contains(file)) return;
      LastUpdateInfo lastUpdateInfo = myUpdateFiles.get(file);
      if (lastUpdateInfo == null) {
        JSLanguageServiceQueue.LOGGER.error("Incorrect cache");
        return;
      }
      long timeStamp = lastUpdateInfo.myTimestamp;
      // A file missing from the cache here means the two maps disagree, which is logged and then
      // skipped.
      if (modified < 0 || timeStamp == -1 || modified != timeStamp) {
        realChangedFiles.add(file);
      }
    });

    return realChangedFiles;
  }

  /**
   * Protected so that subclasses can narrow or widen which tracked files an update batch closes.
   */
  @NotNull
  protected Set<VirtualFile> getFilesToClose(@NotNull Map<VirtualFile, Long> currentChangedFiles) {
    Set<VirtualFile> toClose = new HashSet<>();
    for (VirtualFile file : myUpdateFiles.keySet()) {
      if (currentChangedFiles.containsKey(file)
          // files opened by an editor event stay open
          || myOpenedFilesByEvent.contains(file)) {
        continue;
      }

      toClose.add(file);
    }

    return toClose;
  }

  /**
   * Clears the base class data and then every collection, so the service is treated as having no
   * open files or external projects.
   */
  @Override
  public void dispose() {
    clear();
    myExternalConfigs.clear();
    myOpenedFilesByEvent.clear();
    myUpdateFiles.clear();
  }

  /**
   * Immutable snapshot of what was last sent for a file. Its length, line count and last line
   * start offset are the old values that a change request describes.
   */
  public static class LastUpdateInfo {
    public final long myTimestamp;
    public final long myContentLength;
    public final int myLineCount;
    public final int myLastLineStartOffset;
    public final String myLastPath;

    /**
     * Used for renames: copies all metrics and replaces only the path.
     */
    LastUpdateInfo(@NotNull LastUpdateInfo toCopy, @NotNull String newPath) {
      this.myTimestamp = toCopy.myTimestamp;
      this.myContentLength = toCopy.myContentLength;
      this.myLineCount = toCopy.myLineCount;
      this.myLastLineStartOffset = toCopy.myLastLineStartOffset;
      this.myLastPath = newPath;
    }

    LastUpdateInfo(String path, long timestamp, long contentLength, int lineCount, int lastLineStartOffset) {
      this.myTimestamp = timestamp;
      this.myContentLength = contentLength;
      this.myLineCount = lineCount;
      this.myLastLineStartOffset = lastLineStartOffset;
      this.myLastPath = path;
    }
  }
}
