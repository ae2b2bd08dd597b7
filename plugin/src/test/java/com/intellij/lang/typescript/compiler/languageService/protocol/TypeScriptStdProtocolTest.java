/*
 * Drives TypeScriptServiceStandardOutputProtocol directly, with a project that returns no
 * services, fresh compiler settings and a consumer that collects server events. sendCommand
 * returns the sequence id or ids it assigned, and processAnswer is then fed JSON lines so the
 * tests can see which consumer gets each one. Every test gets a new protocol, and its sequence
 * numbers start at 0. The output-location tests change the shared settings object and read the
 * result back through getOutInformation.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The TypeScript service's stdout protocol: a set request sent as its nested requests with one merged answer,
 * server events told from answers (a "requestCompleted" event closes the request it names), and the output
 * location split from the settings.
 */
class TypeScriptStdProtocolTest {
  /**
   * Every service lookup returns null; the protocol is built over this project with no services
   * behind it.
   */
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return null;
    }
  };
  private final TypeScriptCompilerSettings settings = new TypeScriptCompilerSettings();
  private final List<JSLanguageServiceAnswer> events = new ArrayList<>();
  /**
   * The third argument throws away what it receives; the fourth adds each server event to events.
   */
  private final TypeScriptServiceStandardOutputProtocol protocol =
    new TypeScriptServiceStandardOutputProtocol(project, settings, o -> { }, events::add);

  /**
   * A request command with a fixed name that expects a response, is cancellable, and sends an
   * empty argument object.
   */
  static final class Cmd implements JSLanguageServiceSimpleCommand {
    private final String myName;

    Cmd(String name) {
      myName = name;
    }

    @Override
    public @NotNull String getCommand() {
      return myName;
    }

    @Override
    public @NotNull String getType() {
      return TYPE_REQUEST;
    }

    @Override
    public @Nullable String getPresentableText(@NotNull Project project) {
      return null;
    }

    @Override
    public boolean isResponseExpected() {
      return true;
    }

    @Override
    public boolean isCancellable() {
      return true;
    }

    @Override
    public long getTimeout() {
      return 1000;
    }

    @Override
    public @NotNull JSLanguageServiceObject toSerializableObject() {
      return new JSLanguageServiceObject() { };
    }
  }

  private static JSLanguageServiceAnswer answer(String json) {
    return new JSLanguageServiceAnswer(json);
  }

  @Test
  void setRequestIsSentItemByItemAndOnlyTheLastAnswerIsHandedOn() throws Exception {
    List<JSLanguageServiceAnswer> results = new ArrayList<>();
    // The three nested commands take seq 0, 1 and 2, and those three come back as the ids.
    Object ids = protocol.sendCommand(new Cmd("set"), new TypeScriptCommandSetRequest(List.of(new Cmd("a"), new Cmd("b"), new Cmd("c"))),
                                      results::add);
    assertEquals(List.of(0, 1, 2), new ArrayList<>((Collection<?>)ids));

    protocol.processAnswer(answer("{\"seq\":0,\"type\":\"response\"}"), "");
    protocol.processAnswer(answer("{\"seq\":1,\"type\":\"response\"}"), "");
    // The answers to the first two nested requests reach no consumer.
    assertTrue(results.isEmpty());
    protocol.processAnswer(answer("{\"seq\":2,\"type\":\"response\"}"), "");
    assertEquals(1, results.size());
    // The one answer handed on is the last, seq 2.
    assertEquals(2, results.get(0).getSeq());
  }

  @Test
  void singleItemSetIsSentUnwrapped() throws Exception {
    Object id = protocol.sendCommand(new Cmd("set"), new TypeScriptCommandSetRequest(List.of(new Cmd("a"))), null);
    // With a single nested command the id is the single value 0, not a collection.
    assertEquals(0, id);
  }

  @Test
  void requestCompletedEventClosesItsRequestAndOtherEventsGoToTheEventConsumer() throws Exception {
    List<JSLanguageServiceAnswer> results = new ArrayList<>();
    // The geterr request takes seq 0, and its consumer waits for a completion that names it.
    protocol.sendCommand(new Cmd("geterr"), new JSLanguageServiceObject() { }, results::add);

    protocol.processAnswer(answer("{\"type\":\"event\",\"event\":\"semanticDiag\",\"body\":{}}"), "");
    // No request waits for seq 7, so this completion is an ordinary event.
    protocol.processAnswer(answer("{\"type\":\"event\",\"event\":\"requestCompleted\",\"body\":{\"request_seq\":7}}"), "");
    // Both the diagnostics event and the unmatched completion went to the event list.
    assertEquals(2, events.size());
    assertTrue(results.isEmpty());

    // Naming seq 0 closes the geterr request: its consumer gets this answer and the event list
    // stays at two.
    protocol.processAnswer(answer("{\"type\":\"event\",\"event\":\"requestCompleted\",\"body\":{\"request_seq\":0}}"), "");
    assertEquals(1, results.size());
    assertEquals(2, events.size());
  }

  @Test
  void outputDirectoryEndingInAFileNameGivesTheOutFileWithAMainFile() throws Exception {
    settings.setOutDirectory("out/dist/app.js");
    // With a main file, the last path element is the out file name and the rest is the directory,
    // joined with the platform separator.
    Pair<String, String> withMain = protocol.getOutInformation(true);
    assertEquals("app.js", withMain.first);
    assertEquals("out" + File.separator + "dist", withMain.second);

    // Without a main file, the whole setting, file name included, is the directory.
    Pair<String, String> withoutMain = protocol.getOutInformation(false);
    assertNull(withoutMain.first);
    assertEquals("out" + File.separator + "dist" + File.separator + "app.js", withoutMain.second);

    settings.setOutDirectory("app.js");
    // A bare file name has no directory part, so the second element is null.
    Pair<String, String> bareFile = protocol.getOutInformation(true);
    assertEquals("app.js", bareFile.first);
    assertNull(bareFile.second);
  }

  @Test
  void onlyAnExactOutTokenCountsAsAnOutParameter() {
    // -out counts wherever it stands among the arguments, and so does --outFile; --outDir does
    // not.
    assertTrue(protocol.checkExistsCommandLineOut(new String[]{"--sourceMap", "-out", "x.js"}));
    assertTrue(protocol.checkExistsCommandLineOut(new String[]{"--outFile", "x.js"}));
    assertFalse(protocol.checkExistsCommandLineOut(new String[]{"--outDir", "x"}));
  }
}
