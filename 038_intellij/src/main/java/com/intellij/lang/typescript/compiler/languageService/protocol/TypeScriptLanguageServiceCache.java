/*
 * Turns queued language-service commands into the objects sent to the TypeScript service, and
 * records per file what the service was last told so that each update sends only the differences.
 * updateCacheAndGetServiceObject dispatches on command type. Update commands compare the caller's
 * changed-files map with myUpdateFiles and produce open, change, close and rename commands. Open
 * and close editor commands maintain myOpenedFilesByEvent and myUpdateFiles, and composite
 * commands recurse and flatten their results. Files governed by a config with a non-standard name
 * also trigger open and close external-project requests, tracked in myExternalConfigs, which
 * bracket the file commands.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceCache extends JSLanguageServiceDefaultCacheData {
  protected final Project myProject;
  /**
   * Per-file record of the path, timestamp, length, line count and last-line offset last sent to
   * the service. A key here means the service has the file open, and the stored sizes are the old
   * extent used by the next change request.
   */
  protected final Map<VirtualFile, LastUpdateInfo> myUpdateFiles = ContainerUtil.newConcurrentMap();
  /**
   * Files opened by an explicit open-editor command. getFilesToClose keeps these open even when an
   * update's changed-files map omits them, and reload commands for them are dropped.
   */
  protected final Set<VirtualFile> myOpenedFilesByEvent = ContainerUtil.newConcurrentSet();
  /**
   * Non-standard config files for which an open-external-project request has gone out and no
   * matching close has yet.
   */
  private final Set<VirtualFile> myExternalConfigs = ContainerUtil.newConcurrentSet();

  public TypeScriptLanguageServiceCache(Project project) {
    myProject = project;
  }

  /**
   * Returns null when nothing needs to be sent. Unknown command types also yield null.
   */
  @Override
  @Nullable
  public final JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input) {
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

        // A nested command-set result is expanded into one request per entry of nestedRequests, so
        // the composite holds a flat list of requests.
        if (serviceObject instanceof TypeScriptCommandSetRequest) {
          ((TypeScriptCommandSetRequest)serviceObject).nestedRequests.forEach((nestedServiceObject, nestedCommand) -> {
            JSLanguageServiceRequest nestedRequest = new JSLanguageServiceRequest(nestedCommand, nestedServiceObject, -1, -1);
            results.add(nestedRequest);
          });
        }
        else {
          JSLanguageServiceRequest request = new JSLanguageServiceRequest(command, serviceObject, -1, -1);
          results.add(request);
        }
      }

      // If every nested command produced null, the whole composite yields null rather than an
      // empty composite request.
      if (results.size() == 0) {
        return null;
      }

      return new TypeScriptCompositeRequest(results);
    }

    if (input instanceof JSLanguageServiceSimpleCommand) {
      if (input instanceof TypeScriptOpenEditorCommand) {
        return ReadAction.compute(() -> refreshAndGetOpenEditorCommand((JSLanguageServiceSimpleCommand)input));
      }

      if (input instanceof TypeScriptCloseEditorCommand) {
        return ReadAction.compute(() -> refreshAndGetCloseEditorCommand((JSLanguageServiceSimpleCommand)input));
      }

      if (input instanceof TypeScriptReloadFileCommand) {
        VirtualFile file = ((TypeScriptReloadFileCommand)input).getFile();

        // A reload is skipped for files the cache already tracks, since their content reaches the
        // service through the open and change commands built here.
        if (myOpenedFilesByEvent.contains(file) || myUpdateFiles.containsKey(file)) {
          return null;
        }
      }

      // Every other simple command, including non-skipped reloads, passes through unchanged as its
      // serializable form.
      return ((JSLanguageServiceSimpleCommand)input).toSerializableObject();
    }
    return null;
  }

  @Nullable
  @SuppressWarnings({"WeakerAccess", "unused"})
  public JSLanguageServiceObject refreshAndGetCloseEditorCommand(@NotNull JSLanguageServiceSimpleCommand input) {
    TypeScriptCloseEditorCommand command = (TypeScriptCloseEditorCommand)input;
    VirtualFile virtualFile = command.getFile();

    // The file stops counting as event-opened before the cache check, so a later update may close
    // it even if it was never cached.
    myOpenedFilesByEvent.remove(virtualFile);
    // A close is only sent for a file the cache had open. Closing an untracked file yields null.
    if (myUpdateFiles.remove(virtualFile) != null) {
      if (!TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
        return input.toSerializableObject();
      }

      TypeScriptConfig config = getConfigForFile(virtualFile);
      if (TypeScriptConfigUtil.isNonStandardName(config) && myExternalConfigs.contains(config.getConfigFile())) {
        VirtualFile configFile = config.getConfigFile();
        String name = JSLanguageServiceUtil.normalizeNameAndPath(configFile);

        if (name != null) {
          // Computed after the removals above, so the closing file no longer keeps its config
          // alive. The external project is closed only when no other tracked file still uses it,
          // and its close request comes before the editor close in the set.
          Set<VirtualFile> configs = getNonStandardConfigsForChangedAndOpenFiles();
          if (!configs.contains(configFile)) {
            myExternalConfigs.remove(configFile);
            return new TypeScriptCommandSetRequest(
              ContainerUtil.newArrayList(
                new JSLanguageServiceSimpleCommand[]{
                  new TypeScriptCloseExternalProjectRequest(name), input}));
          }
        }
      }
      return input.toSerializableObject();
    }
    return null;
  }

  @Nullable
  protected TypeScriptConfig getConfigForFile(VirtualFile virtualFile) {
    return TypeScriptConfigUtil.getConfigForFile(myProject, virtualFile);
  }

  @Nullable
  @SuppressWarnings({"WeakerAccess", "unused"})
  public JSLanguageServiceObject refreshAndGetOpenEditorCommand(@NotNull JSLanguageServiceSimpleCommand input) {
    TypeScriptOpenEditorCommand command = (TypeScriptOpenEditorCommand)input;
    VirtualFile file = command.getFile();
    myOpenedFilesByEvent.add(file);

    // A file already cached gets no second open. It is still recorded as event-opened above.
    if (myUpdateFiles.containsKey(file)) {
      return null;
    }
    String path = JSLanguageServiceUtil.normalizeNameAndPath(file);
    // The stored sizes come from the command itself, not from measured text, and become the old
    // extent for the next change.
    myUpdateFiles.put(file, new LastUpdateInfo(path, command.getTimestamp(), command.getContentLength(), command.getLineCount(),
                                               command.getLastLineStartOffset()));

    if (!TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return input.toSerializableObject();
    }

    TypeScriptConfig config = getConfigForFile(file);
    // Only the first file opened for a given non-standard config triggers the external-project
    // open. That request is placed ahead of the file's own open command.
    if (TypeScriptConfigUtil.isNonStandardName(config) && !myExternalConfigs.contains(config.getConfigFile())) {
      VirtualFile configFile = config.getConfigFile();
      String name = JSLanguageServiceUtil.normalizeNameAndPath(configFile);

      if (name != null) {
        myExternalConfigs.add(configFile);
        return new TypeScriptCommandSetRequest(ContainerUtil
          .newArrayList(new JSLanguageServiceSimpleCommand[]{new TypeScriptOpenExternalProjectRequest(name), input}));
      }
    }
    return input.toSerializableObject();
  }

  @Nullable
  private JSLanguageServiceObject getUpdateFilesServiceObject(@NotNull TypeScriptLanguageServiceUpdateCommand command) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (myProject.isDisposed()) {
      return null;
    }

    Map<VirtualFile, Long> currentChangedFiles = command.myChangedFilesToTimeStamp;
    Map<VirtualFile, Document> unsavedContents = command.myUnsavedFilesContent;

    // Worked case: the cache holds A (ts 5) and B (ts 7), the changed map is {A:6, C:3}, and
    // unsaved content exists for A and C. Then close = {B}, open = {C}, and A changes because 6 !=
    // 5. The result opens C, changes A and closes B.
    Set<VirtualFile> filesToClose = getFilesToClose(currentChangedFiles);
    Collection<VirtualFile> filesToOpen = getFilesToOpen(currentChangedFiles);
    Collection<VirtualFile> changedFiles = getFilesToChange(currentChangedFiles, filesToOpen);

    Map<VirtualFile, LastUpdateInfo> toUpdateCache = new HashMap<>();

    // Files without an entry in unsavedContents are neither opened nor cached, so the next update
    // sees them as files to open again. A missing timestamp is stored as -1, which
    // getFilesToChange always treats as changed.
    List<TypeScriptOpenEditorCommand> toOpen = StreamEx.of(filesToOpen).filter(el -> !filesToClose.contains(el) && unsavedContents.containsKey(el)).map(el -> {
      Document document = unsavedContents.get(el);
      Long timestampObject = currentChangedFiles.get(el);
      CharSequence text = getPreprocessedDocumentText(el, document);
      long timestamp = timestampObject == null ? -1 : timestampObject;


      LastUpdateInfo value = createLastUpdateInfo(el, text, timestamp);
      toUpdateCache.put(el, value);
      String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, el);
      return new TypeScriptOpenEditorCommand(el, timestamp, value.myContentLength, value.myLineCount, value.myLastLineStartOffset, text,
                                             projectFileName);
    }).toList();

    List<TypeScriptChangeCommand> toChange = StreamEx.of(changedFiles).filter(el -> !filesToClose.contains(el)).map(el -> {
      LastUpdateInfo info = myUpdateFiles.get(el);
      Document document = unsavedContents.get(el);
      CharSequence text = getPreprocessedDocumentText(el, document);
      long newTimestamp = currentChangedFiles.get(el);
      LastUpdateInfo value = createLastUpdateInfo(el, text, newTimestamp);
      toUpdateCache.put(el, value);

      // The change carries the new text plus the old length, line count and last-line offset from
      // the stored info, which describe the range the service replaces. The freshly measured info
      // is cached for the next change.
      TypeScriptChangeRequestArgs req = TypeScriptChangeRequestArgs.build(el, text, info.myContentLength, info.myLineCount, info.myLastLineStartOffset);
      return new TypeScriptChangeCommand(req);
    }).toList();

    Collection<TypeScriptCommandWithArguments> toCloseByRename = new ArrayList<>();
    Collection<TypeScriptCommandWithArguments> toOpenByRename = new ArrayList<>();
    Collection<VirtualFile> filesToCloseByRename = new HashSet<>();

    // files whose path changed are closed under the old path and reopened under the new one
    myUpdateFiles.forEach((file, storedInfo) -> {
      String newPath = JSLanguageServiceUtil.normalizeNameAndPath(file);
      String oldPath = storedInfo.myLastPath;
      // A rename is detected by comparing the file's current normalized path with the path stored
      // at the last send. A null current path is left alone.
      if (newPath == null || Objects.equals(newPath, oldPath)) return;

      toCloseByRename.add(createCloseCommand(file, oldPath));
      filesToCloseByRename.add(file);
      // Files opened or closed in this same update get only the close under the old path. Opened
      // ones already carry new-path info in toUpdateCache, and closed ones are dropped.
      if (filesToOpen.contains(file) || filesToClose.contains(file)) return;


      LastUpdateInfo updateInfo = toUpdateCache.get(file);
      // Info computed earlier in this pass, such as after a change, is preferred over the stored
      // entry, and only the path is replaced.
      LastUpdateInfo info = new LastUpdateInfo(updateInfo == null ? storedInfo : updateInfo, newPath);
      toUpdateCache.put(file, info);
      Document document = unsavedContents.get(file);
      // The reopen sends no text when the caller supplied no unsaved document for the file.
      CharSequence text = (document == null) ? null : getPreprocessedDocumentText(file, document);

      String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
      toOpenByRename.add(new TypeScriptOpenEditorCommand(file, info.myTimestamp, info.myContentLength, info.myLineCount, info.myLastLineStartOffset, text,
                                                         projectFileName));
    });

    // Files already closed under their old path by the rename pass are skipped, so no file is
    // closed twice.
    Collection<TypeScriptCloseEditorCommand> toClose = filesToClose.stream().filter(el -> !filesToCloseByRename.contains(el)).map(el -> {
      return createCloseCommand(el, JSLanguageServiceUtil.normalizeNameAndPath(el));
    }).collect(Collectors.toList());

    filesToClose.forEach(el -> {
      LastUpdateInfo info = myUpdateFiles.remove(el);
    });

    // Runs after the removals. toUpdateCache never holds a file from filesToClose, so closed files
    // are not re-added.
    myUpdateFiles.putAll(toUpdateCache);

    // External configs are only recomputed when some file command is going out.
    if (toChange.isEmpty() && toClose.isEmpty() && toOpen.isEmpty() &&  toCloseByRename.isEmpty() && toOpenByRename.isEmpty()) {
      return null;
    }

    Pair<Collection<TypeScriptCommandWithArguments>, Collection<TypeScriptCommandWithArguments>> openAndCloseExternals =
      getAndUpdateExternalConfigsCommand();
    Collection<TypeScriptCommandWithArguments> openExternal = openAndCloseExternals.getFirst();
    Collection<TypeScriptCommandWithArguments> closeExternal = openAndCloseExternals.getSecond();

    List<TypeScriptCommandWithArguments> result = new ArrayList<>();

    // Order matters: external projects open first, renamed files close under old paths before
    // reopening under new ones, and external projects close last, after every file close.
    result.addAll(openExternal);
    result.addAll(toCloseByRename);

    result.addAll(toOpen);
    result.addAll(toOpenByRename);
    result.addAll(toChange);
    result.addAll(toClose);
    result.addAll(closeExternal);
    return new TypeScriptCommandSetRequest(result);
  }

  @NotNull
  private static LastUpdateInfo createLastUpdateInfo(@NotNull VirtualFile el, @NotNull CharSequence text, long newTimestamp) {
    // The counts are measured on the same preprocessed text that is sent, so the next change's old
    // extent matches what the service holds.
    int lineCount = TypeScriptServerServiceImpl.getLineCountForText(text);
    int lastLineStartOffset = TypeScriptServerServiceImpl.getLastLineStartOffsetFromText(text, lineCount);
    int newContentLength = text.length();
    String path = JSLanguageServiceUtil.normalizeNameAndPath(el);
    LastUpdateInfo value = new LastUpdateInfo(path, newTimestamp, newContentLength, lineCount, lastLineStartOffset);
    return value;
  }

  @NotNull
  protected final CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file, @NotNull Document document) {
    // Every text this class sends or measures passes through here, so stored lengths and offsets
    // describe the converted text.
    CharSequence text = getDocumentText(file, document);
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  @NotNull
  protected CharSequence getDocumentText(@NotNull VirtualFile file, @NotNull Document document) {
      // Overridable hook. By default it returns the document's immutable snapshot.
      return document.getImmutableCharSequence();
    }

  @NotNull
  private Pair<Collection<TypeScriptCommandWithArguments>, Collection<TypeScriptCommandWithArguments>> getAndUpdateExternalConfigsCommand() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Nothing is tracked and the project has no non-standard configs, so there is nothing to open
    // or close.
    if (myExternalConfigs.isEmpty() && !TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return Pair.create(ContainerUtil.emptyList(), ContainerUtil.emptyList());
    }

    Set<VirtualFile> actualExternalConfigs = getNonStandardConfigsForChangedAndOpenFiles();

    // Worked case: tracked {X, Y} and actual {Y, Z} give close {X} and open {Z}, and the tracked
    // set becomes {Y, Z}.
    Set<VirtualFile> toClose = new HashSet<>(myExternalConfigs);
    toClose.removeAll(actualExternalConfigs);

    Set<VirtualFile> toOpen = new HashSet<>(actualExternalConfigs);
    toOpen.removeAll(myExternalConfigs);

    myExternalConfigs.clear();
    myExternalConfigs.addAll(actualExternalConfigs);
    return Pair.create(convertToCommands(toOpen, TypeScriptOpenExternalProjectRequest::new),
                       convertToCommands(toClose, TypeScriptCloseExternalProjectRequest::new));
  }

  @NotNull
  private Set<VirtualFile> getNonStandardConfigsForChangedAndOpenFiles() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Union of cached and event-opened files. Files without a config are dropped, and configs
    // shared by several files collapse to one entry.
    return StreamEx
      .of(myUpdateFiles.keySet())
      .append(myOpenedFilesByEvent)
      .map(file -> getConfigForFile(file))
      .nonNull()
      .filter(el -> TypeScriptConfigUtil.isNonStandardName(el))
      .map(el -> el.getConfigFile())
      .toSet();
  }

  @NotNull
  private static Set<TypeScriptCommandWithArguments> convertToCommands(@NotNull Set<VirtualFile> toOpen, @NotNull Function<String, TypeScriptCommandWithArguments> factory) {
    // Configs whose normalized path is null produce no command.
    return toOpen.stream().map(el ->  JSLanguageServiceUtil.normalizeNameAndPath(el))
      .filter(el -> el != null)
      .map(el -> factory.fun(el))
      .collect(Collectors.toSet());
  }

  @NotNull
  private static TypeScriptCloseEditorCommand createCloseCommand(@NotNull VirtualFile el, @Nullable String path) {
    TypeScriptFileObject object = new TypeScriptFileObject();
    object.file = LocalFilePath.create(path);
    TypeScriptCloseEditorCommand result = new TypeScriptCloseEditorCommand(object, el);
    return result;
  }

  private Collection<VirtualFile> getFilesToOpen(@NotNull Map<VirtualFile, Long> currentChangedFiles) {
    // Files in this update that the cache has not yet sent to the service.
    return ContainerUtil.filter(currentChangedFiles.keySet(), file -> !myUpdateFiles.containsKey(file));
  }

  private Collection<VirtualFile> getFilesToChange(@NotNull Map<VirtualFile, Long> currentChangedFiles, @NotNull Collection<VirtualFile> filesToOpen) {
    List<VirtualFile> realChangedFiles = new ArrayList<>();
    currentChangedFiles.forEach((file, modified) -> {
      if (filesToOpen.contains(file)) return;

      LastUpdateInfo lastUpdateInfo = myUpdateFiles.get(file);
      if (lastUpdateInfo == null) {
        // Reached for a file that is neither newly opened nor cached. It is logged and skipped
        // rather than changed.
        JSLanguageServiceQueue.LOGGER.error("Incorrect cache");
        return;
      }
      long timeStamp = lastUpdateInfo.myTimestamp;
      // Stored 5 with incoming 5 is unchanged. Incoming -1, or a stored -1, always counts as a
      // change, as does any mismatch.
      if (modified < 0 || timeStamp == -1 || modified != timeStamp) {
        realChangedFiles.add(file);
      }
    });

    return realChangedFiles;
  }

  @NotNull
  protected Set<VirtualFile> getFilesToClose(@NotNull Map<VirtualFile, Long> currentChangedFiles) {
    Set<VirtualFile> toClose = new HashSet<>();

    for (VirtualFile file : myUpdateFiles.keySet()) {
      if (!currentChangedFiles.containsKey(file) && !myOpenedFilesByEvent.contains(file)) {
        toClose.add(file);
      }
    }

    return toClose;
  }

  @Override
  public void dispose() {
    // Clears the inherited cache data as well as all three collections owned here.
    clear();
    myExternalConfigs.clear();
    myOpenedFilesByEvent.clear();
    myUpdateFiles.clear();
  }

  /**
   * Snapshot of what the service last received for one file. The copy constructor keeps the sizes
   * and timestamp and replaces only the path, which is how a rename is recorded.
   */
  private static class LastUpdateInfo {
    private final long myTimestamp;
    private final long myContentLength;
    private final int myLineCount;
    private final int myLastLineStartOffset;
    private final String myLastPath;

    LastUpdateInfo(@NotNull LastUpdateInfo toCopy, @NotNull String newPath) {
      myTimestamp = toCopy.myTimestamp;
      myContentLength = toCopy.myContentLength;
      myLineCount = toCopy.myLineCount;
      myLastLineStartOffset = toCopy.myLastLineStartOffset;
      myLastPath = newPath;
    }

    LastUpdateInfo(String path, long timestamp, long contentLength, int lineCount, int lastLineStartOffset) {
      myTimestamp = timestamp;
      myContentLength = contentLength;
      myLineCount = lineCount;
      myLastLineStartOffset = lastLineStartOffset;
      myLastPath = path;
    }
  }
}
