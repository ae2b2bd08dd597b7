/*
 * Writes a three-request file into a temporary project and checks the parser's error elements
 * through the PSI tree. In the first request, the second header lacks its colon. The second
 * request has a header with only a name, and the third request's URL opens a variable that never
 * closes.
 */
package com.intellij.ws.http.request.parser;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ws.http.request.psi.HttpHeaderField;
import com.intellij.ws.http.request.psi.HttpRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A request file on disk: a header line without its colon, and text no rule takes, are marked as errors. */
class HttpRequestParserTest {
  @Test
  void aHeaderWithoutItsColonAndLeftoverTextAreErrorElements(@TempDir Path dir) throws Exception {
    // Requests are separated by ###. The first has a good header and one without a colon, the
    // second a bare header name, and the third an unclosed {{ in its URL.
    Path requests = Files.writeString(dir.resolve("items.http"), "GET http://127.0.0.1/items\nX-Token: 1\nAccept application/json\n\n###\n"
                                                                 + "GET http://127.0.0.1/other\nCache-Control\n\n###\nPOST http://{{host/items\nX-Token: 2\n");
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(requests.toFile()));

    List<HttpRequest> requestList = PsiTreeUtil.getChildrenOfTypeAsList(file, HttpRequest.class);
    List<HttpHeaderField> headers = PsiTreeUtil.getChildrenOfTypeAsList(requestList.get(0), HttpHeaderField.class);
    assertEquals(List.of("X-Token: 1", "Accept application/json"), headers.stream().map(HttpHeaderField::getText).toList());
    assertNull(PsiTreeUtil.getChildOfType(headers.get(0), PsiErrorElement.class));
    // In "Accept application/json" the parser takes Accept as the name, then expects ':' and wraps
    // the rest of the line in an error element.
    PsiErrorElement rest = PsiTreeUtil.getChildOfType(headers.get(1), PsiErrorElement.class);
    assertEquals("application/json", rest.getText());
    assertEquals("':' expected", rest.getErrorDescription());
    HttpHeaderField alone = PsiTreeUtil.getChildOfType(requestList.get(1), HttpHeaderField.class);
    assertEquals("':' expected", PsiTreeUtil.getChildOfType(alone, PsiErrorElement.class).getErrorDescription());
    // After the unclosed variable no rule takes the text.
    PsiErrorElement leftover = PsiTreeUtil.getChildOfType(requestList.get(2), PsiErrorElement.class);
    // The leftover runs from the newline after the URL to the end of the file, so the third
    // request's header is never parsed as a header.
    assertEquals("\nX-Token: 2\n", leftover.getText());
    assertEquals("Unexpected text", leftover.getErrorDescription());
  }
}
