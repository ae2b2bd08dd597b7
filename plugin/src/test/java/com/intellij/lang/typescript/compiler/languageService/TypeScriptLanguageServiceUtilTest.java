/*
 * Exercises TypeScriptLanguageServiceUtil with in-memory documents and anonymous VirtualFile
 * implementations that answer only for name, path, parent, children and local-disk status. A
 * position goes out through fillFilePosition into TypeScriptFileLocationRequestArgs, which
 * QuickInfoCommand wraps and JSLanguageServiceQueue's Gson writes as one request line. Spans come
 * back through the service's own Gson, and getPsiElementInfo maps them onto document ranges. The
 * remaining tests find the service's lib directory under node_modules and read localized
 * diagnostic templates from a locales file through the default project's provider service.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.QuickInfoCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The TypeScript service's requests and answers: a position in a document written as the service's 1-based
 * location into a command's JSON request line, and an answer's file spans read back into document ranges; the
 * localized message templates of the service's diagnostics, by error code.
 */
class TypeScriptLanguageServiceUtilTest {
  /**
   * The first line, "let a = 1;" plus its newline, takes 11 characters, so the second line starts
   * at offset 11 and "bar" starts at 11 + 4 = 15.
   */
  private static final String TEXT = "let a = 1;\nfoo.bar();\n";

  /**
   * The path is the parent's path plus the name, or /work plus the name when there is no parent;
   * the tests build children with a null parent, so a child's path does not include its directory.
   */
  private static VirtualFile file(String name, VirtualFile parent, boolean local, VirtualFile... children) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public @NotNull String getPath() {
        return (parent == null ? "/work" : parent.getPath()) + "/" + name;
      }

      @Override
      public VirtualFile getParent() {
        return parent;
      }

      @Override
      public VirtualFile[] getChildren() {
        return children;
      }

      @Override
      public boolean isInLocalFileSystem() {
        return local;
      }
    };
  }

  @Test
  void aQuickInfoRequestCarriesTheOneBasedPositionAndTheAnswerSpanMapsBackToTheDocument() {
    Document document = new DocumentImpl(TEXT);
    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    // "bar" starts at offset 15: 0-based line 1, column 4
    TypeScriptLanguageServiceUtil.fillFilePosition(args, file("a.ts", null, true), document, TEXT.indexOf("bar"));

    QuickInfoCommand command = new QuickInfoCommand(args);
    // The last argument becomes the seq field of the written line.
    String line = JSLanguageServiceQueue.GSON.toJson(new JSLanguageServiceRequest(command, command.toSerializableObject(), 0, 7));
    JsonObject request = JsonParser.parseString(line).getAsJsonObject();
    assertEquals("quickinfo", request.get("command").getAsString());
    assertEquals("request", request.get("type").getAsString());
    assertEquals(7, request.get("seq").getAsInt());
    JsonObject arguments = request.getAsJsonObject("arguments");
    assertEquals("/work/a.ts", arguments.get("file").getAsString());
    assertEquals(2, arguments.get("line").getAsInt());
    assertEquals(5, arguments.get("offset").getAsInt());

    // a definition answer's body: spans the service counts from 1, read with the service's Gson
    String body = "[{\"file\":\"/work/b.ts\",\"start\":{\"line\":2,\"offset\":5},\"end\":{\"line\":2,\"offset\":8}}]";
    TypeScriptResponseCommon.FileSpan[] spans = JSLanguageServiceUtil.createGson(null).fromJson(body, TypeScriptResponseCommon.FileSpan[].class);
    assertEquals(1, spans.length);
    // The span's file is read as an object that has a path, not as a plain string.
    assertEquals("/work/b.ts", spans[0].file.getPath());
    // The span names b.ts but is mapped onto this document's text.
    JSLanguageServiceUtil.PsiElementInfo info = TypeScriptLanguageServiceUtil.getPsiElementInfo(null, document, spans[0].start, spans[0].end);
    assertNotNull(info);
    assertEquals(TextRange.create(15, 18), info.getRange());
    assertEquals("bar", info.getRange().substring(TEXT));
  }

  @Test
  void positionsOfAnInjectedFragmentAreSentAsPositionsOfItsHostFile() {
    Document host = new DocumentImpl(TEXT);
    // a fragment starting at the host's second line
    DocumentWindow fragment = new DocumentWindow() {
      @Override
      public @NotNull Document getDelegate() {
        return host;
      }

      @Override
      public int injectedToHost(int injectedOffset) {
        // The fragment begins at host offset 11, the start of the host's second line.
        return injectedOffset + 11;
      }

      @Override
      public @NotNull String getText() {
        return "foo.bar();\n";
      }

      @Override
      public void setText(@NotNull CharSequence text) {
      }
    };
    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, file("a.ts", null, true), fragment, 4);
    assertEquals(2, args.line);
    assertEquals(5, args.offset);
    // a file off the local disk has no path the service could open
    TypeScriptLanguageServiceUtil.fillFilePosition(args, file("a.ts", null, false), host, 0);
    assertNull(args.file);
    assertEquals(1, args.line);
    assertEquals(1, args.offset);
  }

  @Test
  void anAnswerSpanWithoutBothEndsOrPastItsLineGivesNoElementInfo() {
    Document document = new DocumentImpl(TEXT);
    TypeScriptResponseCommon.Location start = new TypeScriptResponseCommon.Location();
    start.line = 2;
    start.offset = 5;
    // A missing end, either one, gives null.
    assertNull(TypeScriptLanguageServiceUtil.getPsiElementInfo(null, document, start, null));
    assertNull(TypeScriptLanguageServiceUtil.getPsiElementInfo(null, document, null, start));
    TypeScriptResponseCommon.Location pastLine = new TypeScriptResponseCommon.Location();
    pastLine.line = 2;
    // Offset 40 lies past the end of the 10-character second line.
    pastLine.offset = 40;
    assertNull(TypeScriptLanguageServiceUtil.getPsiElementInfo(null, document, start, pastLine));
  }

  @Test
  void aTypeScriptLibDirectoryCountsOnlyWhenItHoldsAServiceFile() {
    VirtualFile withService = file("node_modules", null, true,
                                   file("typescript", null, true, file("lib", null, true, file("tsserver.js", null, true))));
    // Accepted only when node_modules holds typescript, which holds lib, which holds tsserver.js.
    assertEquals("lib", TypeScriptLanguageServiceUtil.getTypeScriptLibFromNodeModules(withService).getName());
    VirtualFile withoutService = file("node_modules", null, true,
                                      file("typescript", null, true, file("lib", null, true, file("lib.d.ts", null, true))));
    // A lib directory holding other files only is not accepted.
    assertNull(TypeScriptLanguageServiceUtil.getTypeScriptLibFromNodeModules(withoutService));
    assertNull(TypeScriptLanguageServiceUtil.getTypeScriptLibFromNodeModules(file("node_modules", null, true)));
    // A null directory gives null rather than an exception.
    assertNull(TypeScriptLanguageServiceUtil.getTypeScriptLibFromNodeModules(null));
  }

  @Test
  void localizedDiagnosticTemplatesAreReadByErrorCodeFromTheLocalesFile(@TempDir Path service) throws IOException {
    // Templates are read from the locale's folder under the service directory, from
    // diagnosticMessages.generated.json.
    Path file = service.resolve("de").resolve("diagnosticMessages.generated.json");
    Files.createDirectories(file.getParent());
    // The first key ends in the error code 2304; the second ends in no code, and the test asks
    // only for 2304 and 2339.
    Files.writeString(file, "{\"Cannot_find_name_0_2304\": \"Der Name '{0}' wurde nicht gefunden.\", \"No_code_here\": \"x\"}");
    DiagnosticTemplatesLocalizedProvider provider =
      ProjectManager.getInstance().getDefaultProject().getService(DiagnosticTemplatesLocalizedProvider.class);
    assertEquals(List.of("Der Name '{0}' wurde nicht gefunden."),
                 provider.getTemplates(service.toString(), "de", new DiagnosticTemplatesMemoryCache.GetCriteria(2304)));
    // No key ends in 2339, so the result is an empty list rather than null.
    assertEquals(List.of(), provider.getTemplates(service.toString(), "de", new DiagnosticTemplatesMemoryCache.GetCriteria(2339)));
    // a locale the service has no messages for has no templates
    assertEquals(List.of(), provider.getTemplates(service.toString(), "fr", new DiagnosticTemplatesMemoryCache.GetCriteria(2304)));
  }
}
