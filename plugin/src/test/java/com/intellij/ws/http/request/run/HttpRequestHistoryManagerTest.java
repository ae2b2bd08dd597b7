/*
 * Drives the request history manager with an HTTP log file placed in an in-memory directory. The
 * directory answers findChild through a predicate and records every name it is asked to create.
 * Each recording returns the names reported to the callback, which lets the tests check the
 * response file's name, the counter added on a clash, that an empty body creates nothing, and how
 * the converter prints a log entry.
 */
package com.intellij.ws.http.request.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.ws.http.request.HttpRequestPsiConverter;
import com.intellij.ws.http.request.HttpRequestPsiFile;
import com.intellij.ws.rest.client.RestClientRequest;
import com.intellij.ws.rest.client.RestClientResponse;
import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** The history saves each response body as "date T time . status . extension" in the log directory and logs the request. */
class HttpRequestHistoryManagerTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final RestClientRequest request = new RestClientRequest("GET", "http://localhost:8080/users");

  /** A log directory whose children exist as {@code exists} says; created names are kept in {@code created}. */
  private static final class LogDirectory extends VirtualFile {
    final Predicate<String> exists;
    final List<String> created = new ArrayList<>();

    LogDirectory(Predicate<String> exists) {
      this.exists = exists;
    }

    @Override public String getName() { return "httpRequests"; }
    @Override public String getPath() { return "/work/p/.idea/httpRequests"; }
    @Override public boolean isDirectory() { return true; }
    /**
     * Answers with the directory itself for a name the predicate accepts and null otherwise, which
     * is how the clash test makes earlier names look taken.
     */
    @Override public VirtualFile findChild(String name) { return exists.test(name) ? this : null; }

    @Override
    public VirtualFile findOrCreateChildData(Object requestor, String name) {
      // Records each name asked for and hands back the directory itself.
      created.add(name);
      return this;
    }
  }

  /**
   * Points the project's history at a log file inside the given directory and checks that the log
   * directory path comes from it. It then returns what addToHistory reports through its callback
   * for one response.
   */
  private List<String> record(LogDirectory directory, RestClientResponse response) {
    PsiDirectory psiDirectory = new PsiDirectory() {
      @Override public VirtualFile getVirtualFile() { return directory; }
    };
    HttpRequestPsiFile log = new HttpRequestPsiFile(new FileViewProvider() { }) {
      @Override public PsiDirectory getContainingDirectory() { return psiDirectory; }
      @Override public Project getProject() { return project; }
    };
    HttpRequestHistoryManager history = HttpRequestHistoryManager.getInstance(project);
    history.setLogFile(log);
    assertEquals("/work/p/.idea/httpRequests", history.getLogDirectoryPath());

    List<String> told = new ArrayList<>();
    history.addToHistory(request, response, told::add);
    return told;
  }

  @Test
  void responseFileIsNamedByTimeAndStatusWithACounterOnClash() {
    LogDirectory empty = new LogDirectory(name -> false);
    List<String> told = record(empty, new RestClientResponse(200, ContentType.TEXT_PLAIN, "hello"));
    assertEquals(1, told.size());
    assertTrue(told.get(0).matches("\\d{4}-\\d{2}-\\d{2}T\\d{6}\\.200\\.txt"), told.get(0));
    assertEquals(told, empty.created);

    // Names with no counter and with -1 already exist for status 404, so the counter moves on to
    // -2.
    LogDirectory clashing = new LogDirectory(name -> name.matches(".*T\\d{6}(-1)?\\.404\\.txt"));
    told = record(clashing, new RestClientResponse(404, ContentType.TEXT_PLAIN, "missing"));
    assertTrue(told.get(0).matches("\\d{4}-\\d{2}-\\d{2}T\\d{6}-2\\.404\\.txt"), told.get(0));
  }

  @Test
  void emptyBodyWritesNoFile() {
    LogDirectory directory = new LogDirectory(name -> false);
    List<String> told = record(directory, new RestClientResponse(204, ContentType.TEXT_PLAIN, ""));
    // The callback still hears once, with null instead of a file name, and no child is created.
    assertEquals(java.util.Collections.singletonList(null), told);
    assertTrue(directory.created.isEmpty());
  }

  @Test
  void logEntryNamesTheRequestAndItsResponseFile() {
    // With a response file, the entry adds a <> line naming it between the request and the ###
    // separator. Without one, the request is followed directly by the separator.
    assertEquals("GET http://localhost:8080/users\n\n<> 2026-12-15T101500.200.json\n\n###\n\n",
                 HttpRequestPsiConverter.toPsiHttpRequest(request, "2026-12-15T101500.200.json"));
    assertEquals("GET http://localhost:8080/users\n\n###\n\n", HttpRequestPsiConverter.toPsiHttpRequest(request));
  }
}
