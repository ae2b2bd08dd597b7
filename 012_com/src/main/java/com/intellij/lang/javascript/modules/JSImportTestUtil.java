/*
 * Finds and runs an intention in a test fixture by the start of its text. The default import key
 * from getActionName() is a special case: it matches intentions whose text starts with "Insert "
 * and contains "import ". Matching is done by prefix, so one name can match several intentions.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public final class JSImportTestUtil {
  public static @NotNull Collection<IntentionAction> findActionOrImportActionWithName(final @NotNull CodeInsightTestFixture fixture, final @NotNull String actionName) {
    final List<IntentionAction> fixes = fixture.getAvailableIntentions();
    return fixes.stream().filter(el -> isAcceptableFixName(actionName, el)).toList();
  }

  /**
   * For example, the key "Add import statement" accepts "Insert import ..." text, while any other
   * name such as "Add" accepts every intention text starting with "Add".
   */
  private static boolean isAcceptableFixName(@NotNull String name, IntentionAction importAction) {
    final String text = importAction.getText();
    if (name.equals(getActionName())) {
      name = "Insert ";
      return text.startsWith(name) && text.contains("import ");
    }
    return text.startsWith(name);
  }

  public static void findAndInvokeIntentionAction(@NotNull CodeInsightTestFixture fixture,
                                                  @NotNull String name,
                                                  boolean checkPreview) {
    final Collection<IntentionAction> actions = findActionOrImportActionWithName(fixture, name);
    IntentionAction intention = ContainerUtil.getFirstItem(actions);
    // Exactly one match runs that match, more than one fails and lists their texts, and none falls
    // back to the fixture's findSingleIntention with the raw name.
    if (actions.size()> 1) {
      Assert.fail("Too many actions: " + StringUtil.join(actions, IntentionAction::getText, ", "));
    } else if (actions.isEmpty()) {
      intention = fixture.findSingleIntention(name);
    }

    // With checkPreview set, the intention's preview is checked before it is launched.
    if (checkPreview) {
      fixture.checkPreviewAndLaunchAction(intention);
    }
    else {
      fixture.launchAction(intention);
    }
  }

  /**
   * Acts as a key that isAcceptableFixName compares with equals to switch to import matching, not
   * as literal intention text.
   */
  @Deprecated
  public static @Nls String getActionName() {
    @NlsSafe String s = "Add import statement";
    return s;
  }
}
