/*
 * Keeps a per-project history of executed HTTP requests in an HTTP request file, newest first, and
 * saves non-empty response bodies as separate files beside it that the logged request refers to.
 * addToHistory does its work inside a write action wrapped in a command. It resolves the log file
 * through getLogFile, which creates the default file on first use, then writes the response file
 * and passes its name to the processor. It then trims the log to the size limit and inserts the
 * new request text at offset 0. Synchronized methods and setLogFile share the smart pointer that
 * holds the log file.
 */
package com.intellij.ws.http.request.run;

import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.project.ProjectKt;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.ws.http.request.HttpRequestFileType;
import com.intellij.ws.http.request.HttpRequestPsiConverter;
import com.intellij.ws.http.request.HttpRequestPsiFile;
import com.intellij.ws.http.request.HttpRequestPsiUtils;
import com.intellij.ws.http.request.psi.HttpDifferenceFile;
import com.intellij.ws.http.request.psi.HttpFilePath;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.rest.client.RestClientBundle;
import com.intellij.ws.rest.client.RestClientFileUtil;
import com.intellij.ws.rest.client.RestClientRequest;
import com.intellij.ws.rest.client.RestClientResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpRequestHistoryManager {
  private static final Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.HttpRequestHistoryManager");
  private  static final String DEFAULT_HTTP_REQUESTS_ROOT = "/httpRequests";
  private static final String DEFAULT_LOG_FILE_NAME = PathUtil.makeFileName("http-requests-log", HttpRequestFileType.INSTANCE.getDefaultExtension());
  private static final String ACTION_TITLE = RestClientBundle.message("http.request.save.log.file.action.title");

  /**
   * timeToFileName joins this date with a literal T and then TIME_FORMAT's hours, minutes and
   * seconds, which have no separators, so the stamp has no colons, which some file systems reject
   * in names.
   */
  private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

  /**
   * This is only the default returned by getMaxHistorySize, which subclasses can override.
   */
  private final static int CAPACITY = 50;

  @NotNull
  private final Project myProject;
  /**
   * Stays null until getLogFile resolves the default file or setLogFile supplies another one; the
   * pointer's element can become null if the file is no longer valid.
   */
  @Nullable
  private SmartPsiElementPointer<HttpRequestPsiFile> myLogFilePointer;

  public HttpRequestHistoryManager(@NotNull Project project) {
    myProject = project;
  }
  
  public static HttpRequestHistoryManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, HttpRequestHistoryManager.class);
  }

  /**
   * This only reads the pointer and never creates the log file; with no resolved file it falls
   * back to the default location.
   */
  @NotNull
  public synchronized String getLogDirectoryPath() {
    HttpRequestPsiFile logFile = myLogFilePointer != null ? myLogFilePointer.getElement() : null;
    PsiDirectory directory = logFile != null ? logFile.getParent() : null;
    if (directory != null) {
      return directory.getVirtualFile().getPath();
    }

    return getDefaultDirectoryPath(myProject);
  }
  
  @NotNull
  private static String getDefaultDirectoryPath(@NotNull Project project) {
    // The project store directory is preferred and the base directory is used when there is none;
    // the history root is "/httpRequests" beneath whichever is chosen.
    VirtualFile configRoot = ObjectUtils.chooseNotNull(ProjectKt.getProjectStoreDirectory(project.getBaseDir()), project.getBaseDir());
    return configRoot.getPath() + DEFAULT_HTTP_REQUESTS_ROOT;
  }

  /**
   * The caller must hold read access. If no regular file exists at the path, the root is marked as
   * implicitly ignored by VCS, and the parent directories and the file are created in a write
   * action.
   */
  @NotNull
  private static VirtualFile findFile(@NotNull Project project, @NotNull String fileName) throws IOException {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    String rootPath = getDefaultDirectoryPath(project);
    String fullPath = rootPath + "/" + fileName;

    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(fullPath);
    if (file != null && !file.isDirectory()) {
      return file;
    }
    else {
      ChangeListManager.getInstance(project).addDirectoryToIgnoreImplicitly(rootPath);
      return WriteAction.compute(() -> {
        VirtualFile dir = VfsUtil.createDirectories(PathUtil.getParentPath(fullPath));
        return dir.findOrCreateChildData(LocalFileSystem.getInstance(), fileName);
      });
    }
  }

  public void addToHistory(@NotNull RestClientRequest request, @Nullable RestClientResponse response) {
    addToHistory(request, response, HttpResponseProcessor.EMPTY_PROCESSOR);
  }

  public void addToHistory(@NotNull RestClientRequest request,
                           @Nullable RestClientResponse response,
                           @NotNull HttpResponseProcessor processor) {
    // The time is taken before the write action is queued, so the response file name reflects when
    // the request was recorded.
    long time = System.currentTimeMillis();
    final Runnable runnable = () -> {
      HttpRequestPsiFile logFile = getLogFile();
      if (logFile == null) {
        LOG.warn("Cannot save rest client request because log file doesn't exists");
        // The processor is still called, with null, so a caller waiting on it is told even when
        // nothing is logged.
        processor.onResponseExecuted(null);
        return;
      }

      VirtualFile logDirectory = logFile.getParent() != null ? logFile.getParent().getVirtualFile() : null;
      if (logDirectory == null) {
        LOG.warn("Cannot save response output because log directory is invalid");
      }

      // The name is relative to the log directory; with no response or no directory the request is
      // logged without a response reference.
      String fileName = response != null && logDirectory != null ? createResponseFile(response, logDirectory, time) : null;
      if (LOG.isDebugEnabled() && StringUtil.isNotEmpty(fileName)) {
        LOG.debug("Saved response output in '" + fileName + "'");
      }

      processor.onResponseExecuted(fileName);
      // The request text embeds fileName, and collectFilesToDelete later reads that reference back
      // when the entry is trimmed.
      String text = HttpRequestPsiConverter.toPsiHttpRequest(request, fileName);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Saving: '" + text + "'");
      }

      final PsiDocumentManager manager = PsiDocumentManager.getInstance(logFile.getProject());

      final Document document = manager.getDocument(logFile);
      // Without a document nothing is written to the log, although a response file may already
      // have been created.
      if(document != null) {
        // Clear old requests
        HttpRequest[] requests = PsiTreeUtil.getChildrenOfType(logFile, HttpRequest.class);
        // Example: with a limit of 50 and 50 existing requests, requests[49] through the last are
        // removed, leaving 49, so the log holds 50 after the insert.
        if(requests != null && requests.length >= getMaxHistorySize()) {
          if (logDirectory != null) {
            // Referenced response files are deleted before their text is removed, because finding
            // them needs the request PSI that the deletion invalidates.
            deleteHistoryFiles(logDirectory, requests[getMaxHistorySize() - 1]);
          }
          final TextRange range = HttpRequestPsiUtils.getRequestsRange(requests[getMaxHistorySize() - 1],
                                                                       requests[requests.length - 1]);
          // When the last request has no following sibling, deletion runs to the document end so
          // that no trailing text is left behind.
          final int endOffset = requests[requests.length - 1].getNextSibling() != null ?
                                range.getEndOffset() : document.getTextLength();
          document.deleteString(range.getStartOffset(), endOffset);
        }

        document.insertString(0, text);
        // Committing brings the PSI up to date, so the next call's getChildrenOfType sees the new
        // request and the trimmed list.
        manager.commitDocument(document);
      }
    };

    // Running the edit as a command groups it under ACTION_TITLE for undo.
    ApplicationManager.getApplication().runWriteAction(() -> CommandProcessor.getInstance().executeCommand(myProject, runnable, ACTION_TITLE, null));
  }

  /**
   * Each file is handled separately and failures are only logged, so one undeletable file does not
   * stop the rest.
   */
  private void deleteHistoryFiles(@NotNull VirtualFile directory, @Nullable HttpRequest request) {
    List<String> toDelete = collectFilesToDelete(directory, request);
    for (String path : toDelete) {
      try {
        VirtualFile response = directory.getFileSystem().findFileByPath(path);
        if (response != null) {
          response.delete(this);
          LOG.debug("Deleted " + path);
        }
        else {
          LOG.debug("File with response output doesn't exists ('" + path + "')");
        }
      }
      catch (Exception e) {
        LOG.warn("Cannot delete response output file ('" + path + "')", e);
      }
    }
  }

  @NotNull
  private static List<String> collectFilesToDelete(@NotNull VirtualFile directory, @Nullable HttpRequest request) {
    List<String> paths = ContainerUtil.newSmartList();
    
    // The loop walks from the given request through every following HttpRequest sibling, covering
    // every entry from that point to the end of the file.
    while (request != null) {
        List<HttpDifferenceFile> diffs = request.getDifferenceFileList();
        for (HttpDifferenceFile diff : diffs) {
            HttpFilePath path = diff.getFilePath();
            // Absolute paths are skipped, so only relative references, such as those written by
            // addToHistory, are candidates.
            if (path != null && !FileUtil.isAbsolutePlatformIndependent(path.getPresentablePath())) {
                final String presentablePath = PathUtil.toSystemIndependentName(path.getPresentablePath());
                String absolutePath = FileUtil.toCanonicalPath(directory.getPath() + '/' + presentablePath, '/');
                // After canonicalization the path must still lie under the log directory, so a
                // reference that climbs out with ".." is never deleted.
                if (FileUtil.isAncestor(directory.getPath(), absolutePath, false)) {
                    paths.add(absolutePath);
                }
            }
        }
        
        request = PsiTreeUtil.getNextSiblingOfType(request, HttpRequest.class);
    }

    return paths;
  }

  @Nullable
  private String createResponseFile(@NotNull RestClientResponse response, @NotNull VirtualFile logDirectory, long startTimeMs) {
    // A length of exactly zero means there is no file, and the caller logs the request without a
    // reference.
    if (response.getContentLength() == 0) {
      return null;
    }

    int code = response.getStatusLine().getStatusCode();
    // The MIME-derived file type chooses the extension and decides whether the saved content is
    // reformatted.
    FileType fileType = RestClientFileUtil.findFileType(response.getContentType().getMimeType());

    try {
      String timestamp = timeToFileName(startTimeMs);
      String fileName = unique(logDirectory, code, fileType, timestamp);
      VirtualFile responseFile = logDirectory.findOrCreateChildData(this, fileName);
      VfsUtil.saveText(responseFile, response.getContent());

      if (fileType != PlainTextFileType.INSTANCE) {
        final PsiFile file = PsiManager.getInstance(myProject).findFile(responseFile);
        if(file != null) {
          // Non-plain-text responses are reformatted after they are saved.
          new ReformatCodeProcessor(file, false).run();
        }
      }
      
      return fileName;
    } catch (IOException e) {
      // On I/O failure null is returned, so the request is still logged but without a response
      // reference.
      LOG.warn("Cannot create file with response output", e);
      return null;
    }
  }

  /**
   * Example: with stamp S, code 200 and extension json, the method tries "S.200.json", then
   * "S-1.200.json", "S-2.200.json" and so on until a name is free.
   */
  @NotNull
  private static String unique(@NotNull VirtualFile root, int code, @NotNull FileType fileType, @NotNull String timestamp) {
    String fileName = PathUtil.makeFileName(timestamp + "." + code, fileType.getDefaultExtension());
    if (root.findChild(fileName) == null) {
      return fileName;
    }
    int counter = 1;
    while (root.findChild(fileName) != null) {
      fileName = PathUtil.makeFileName(timestamp + "-" + counter + "." + code, fileType.getDefaultExtension());
      counter++;
    }
    return fileName;
  }

  @NotNull
  protected String timeToFileName(long startTimeMs) {
    Date date = new Date(startTimeMs);
    String timeString = DATE_FORMAT.format(date) + "T" + TIME_FORMAT.format(date);
    return timeString;
  }

  protected int getMaxHistorySize() {
    return CAPACITY;
  }

  @Nullable
  public synchronized HttpRequestPsiFile getLogFile() {
    // The lookup happens lazily, only while no pointer exists; if it fails, the pointer stays null
    // and the next call tries again.
    if (myLogFilePointer == null) {
      try {
        VirtualFile log = findFile(myProject, DEFAULT_LOG_FILE_NAME);
        PsiFile psiFile = PsiManager.getInstance(myProject).findFile(log);
        
        // Only a file parsed as an HttpRequestPsiFile is accepted; anything else is logged with
        // path and state details, and null is returned.
        if (psiFile instanceof HttpRequestPsiFile) {
          myLogFilePointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer((HttpRequestPsiFile) psiFile);
        } else {
          LOG.error("HTTP Requests Log file is invalid: " + psiFile + 
                  ". Path: '" + log.getPresentableUrl() + "', valid: " + log.isValid() + ", dir: " + log.isDirectory() + ", default project: " + myProject.isDefault());
        }
      } catch (IOException e) {
        LOG.error(e);
      }
    }

    // Once a pointer exists it is kept, so if its element is gone this returns null without a new
    // lookup.
    return myLogFilePointer != null ? myLogFilePointer.getElement() : null;
  }

  /**
   * Replaces the pointer, so later history entries and getLogDirectoryPath use this file and its
   * directory.
   */
  public synchronized void setLogFile(@NotNull HttpRequestPsiFile logfile) {
    myLogFilePointer = SmartPointerManager.getInstance(logfile.getProject()).createSmartPsiElementPointer(logfile);
  }

}
