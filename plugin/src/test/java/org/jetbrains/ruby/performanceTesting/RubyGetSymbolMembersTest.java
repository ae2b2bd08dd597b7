/*
 * Runs the GetSymbolMembers performance-script command against the default project, with a
 * PlaybackContext that logs each message as "line: text" into events. One test finds the command's
 * factory among the registered CommandProvider extensions by its prefix and checks the single
 * report. The other builds the command with clearCaches overridden and checks that cache clearing
 * is logged before the report.
 */
package org.jetbrains.ruby.performanceTesting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The %rubyGetSymbolMembers script command: FQN -> member count and time, reported for the script line. */
class RubyGetSymbolMembersTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final List<String> events = new ArrayList<>();

  private final PlaybackContext context = new PlaybackContext() {
    @Override
    public @NotNull Project getProject() {
      return project;
    }

    @Override
    public void message(@Nullable String text, int line) {
      events.add(line + ": " + text);
    }
  };

  private GetSymbolMembers command(String fqn, boolean clearCache) {
    String text = GetSymbolMembers.PREFIX + " -fqn " + fqn + (clearCache ? " -clearCache" : "");
    return new GetSymbolMembers(text, 7) {
      @Override
      protected void clearCaches(@NotNull Project p) {
        // Logs whether the project it received is the context's project, in place of clearing
        // anything.
        events.add("cleared " + (p == project));
      }
    };
  }

  @Test
  void reportsMemberCountAndTimeForTheLine() {
    // Takes the first registered command whose key equals the prefix; orElseThrow fails the test
    // if none is registered.
    CreateCommand create = CommandProvider.EP_NAME.getExtensionList().stream()
      .flatMap(provider -> provider.getCommands(project).stream())
      .filter(pair -> pair.first.equals(GetSymbolMembers.PREFIX))
      .findFirst().orElseThrow().second;
    assertNotNull(((GetSymbolMembers)create.create(GetSymbolMembers.PREFIX + " -fqn Foo::Bar", 7))._execute(context));

    assertEquals(1, events.size());
    assertTrue(events.get(0).matches("7: Got 0 for Foo::Bar with \\d+ms"), events.get(0));
  }

  @Test
  void clearsCachesOfTheProjectBeforeTheLookupWhenAsked() {
    command("Foo", true)._execute(context);
    assertEquals("cleared true", events.get(0));
    // The clearing entry comes first, so caches are cleared before the lookup is reported.
    assertTrue(events.get(1).startsWith("7: Got 0 for Foo with "), events.get(1));
    assertEquals(2, events.size());
  }
}
