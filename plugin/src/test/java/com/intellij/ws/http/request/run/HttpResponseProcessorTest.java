/*
 * Checks how the two response processors turn a saved response's absolute path into the reference
 * written beside a request, and that running a request profile state gives a console backed by a
 * pseudo process. The physical processor makes the path relative to the request file's directory
 * and keeps it absolute when there is no directory. The scratch processor keeps the absolute path
 * even when given a directory. Both tests share REQUEST, which has no response handler and no
 * difference files.
 */
package com.intellij.ws.http.request.run;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ws.http.request.psi.HttpDifferenceFile;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpResponseHandler;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A project file names the saved response relative to its own directory; a scratch file names it by absolute path. */
class HttpResponseProcessorTest {
  private static final HttpRequest REQUEST = new HttpRequest() {
    @Override public HttpResponseHandler getResponseHandler() { return null; }
    @Override public List<HttpDifferenceFile> getDifferenceFileList() { return List.of(); }
  };

  /**
   * Fakes a directory from a slash-separated path. The name is the text after the last slash, so
   * "/work/p/api" gives "api". A path with no slash gives the whole string, because lastIndexOf
   * returns -1.
   */
  private static VirtualFile directory(String path) {
    return new VirtualFile() {
      @Override public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
      @Override public String getPath() { return path; }
    };
  }

  @Test
  void responseReferenceDependsOnWhereTheRequestLives() {
    String response = "/work/p/.idea/httpRequests/2026-12-15T101500.200.json";
    HttpPhysicalResponseProcessor physical = new HttpPhysicalResponseProcessor(REQUEST);
    // From /work/p/api, a response under /work/p/.idea climbs one level with ".." and then
    // descends into .idea/httpRequests.
    assertEquals("../.idea/httpRequests/2026-12-15T101500.200.json", physical.toReference(response, directory("/work/p/api")));
    // A null directory gives the absolute path back unchanged.
    assertEquals(response, physical.toReference(response, null));

    HttpScratchResponseProcessor scratch = new HttpScratchResponseProcessor(REQUEST);
    assertEquals(response, scratch.toReference(response, directory("/home/u/scratches")));
  }

  @Test
  void runShowsTheRequestInAConsoleDrivenByAPseudoProcess() {
    com.intellij.ws.rest.client.RestClientRequest request = new com.intellij.ws.rest.client.RestClientRequest("GET", "http://localhost:8080/users");
    com.intellij.execution.ExecutionResult result =
      new RunHttpRequestProfileState(com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject(), request, REQUEST)
        .execute(null, new com.intellij.execution.runners.ProgramRunner() { });
    assertNotNull(result.getExecutionConsole());
    // The handler detaches by default and has no input stream.
    assertTrue(result.getProcessHandler().detachIsDefault());
    assertNull(result.getProcessHandler().getProcessInput());
  }
}
