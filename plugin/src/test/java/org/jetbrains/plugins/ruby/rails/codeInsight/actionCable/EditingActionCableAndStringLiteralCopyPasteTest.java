/*
 * Checks Action Cable navigation between Ruby channels and JavaScript client literals, and how
 * JavaScript string literals are copied and pasted. Each provider and processor is taken from the
 * descriptor's registrations through `registered`. PSI comes from TestElements answer maps, and
 * `clientLiteral` ties an ActionCableReference back to the literal that carries it. The marker,
 * navigation and call tests resolve that reference to a channel, an action or nothing. The
 * copy-paste test uses a file in which every offset finds the literal 'ab' at 8..12, so only the
 * selection decides what happens.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.editing.JSStringLiteralCopyPasteProcessor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import icons.RubyJavascriptDebuggerIcons;
import icons.RubyPsiApiIcons;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Action Cable navigation between Ruby channels and their JavaScript clients, and string-literal copy-paste, as the descriptor registers them. */
class EditingActionCableAndStringLiteralCopyPasteTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * Builds the extensions at the point in order until one is an instance of the type, and fails
   * the test if none is.
   */
  private static <T> T registered(String extensionPoint, Class<T> type) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions(extensionPoint).stream().map(registry::getInstance)
      .filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
  }

  /** A client literal such as 'ChatChannel' whose Action Cable reference resolves to the target (null: unresolved). */
  private static JSLiteralExpression clientLiteral(PsiElement target) {
    // The map stays mutable because the reference needs the literal, which exists only after
    // TestElements creates it. getReferences is added afterwards and then points back at that
    // literal.
    Map<String, Object> answers = new HashMap<>(Map.of("getText", "'ChatChannel'"));
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, answers);
    answers.put("getReferences", new PsiReference[]{new ActionCableReference(literal, target)});
    return literal;
  }

  @Test
  void clientMarkerPointsAtTheChannelOrActionItsLiteralResolvesTo() {
    ActionCableClientLineMarkerProvider provider =
      registered("com.intellij.codeInsight.lineMarkerProvider", ActionCableClientLineMarkerProvider.class);
    // Lets one element be both a Ruby class and navigatable, which the provider treats as a
    // channel and marks with the Channel icon.
    interface NavigatableChannel extends RClass, NavigatablePsiElement {
      @Override
      String getName();
    }
    PsiElement channel = TestElements.of(NavigatableChannel.class, Map.of("getName", "ChatChannel"));
    // A navigatable element that is not a Ruby class is treated as an action and gets the
    // ViewToAction icon.
    PsiElement action = TestElements.of(NavigatablePsiElement.class, Map.of("getName", "speak"));

    LineMarkerInfo<?> channelMarker = provider.getLineMarkerInfo(clientLiteral(channel));
    assertNotNull(channelMarker);
    assertSame(RubyJavascriptDebuggerIcons.Channel, channelMarker.getIcon());
    LineMarkerInfo<?> actionMarker = provider.getLineMarkerInfo(clientLiteral(action));
    assertNotNull(actionMarker);
    assertSame(RubyPsiApiIcons.ViewToAction, actionMarker.getIcon());
    // unresolved literals, targets that cannot be navigated to, and other elements get no marker
    assertNull(provider.getLineMarkerInfo(clientLiteral(null)));
    assertNull(provider.getLineMarkerInfo(clientLiteral(TestElements.of(PsiElement.class, Map.of()))));
    assertNull(provider.getLineMarkerInfo(TestElements.of(JSReferenceExpression.class, Map.of())));
  }

  @Test
  void clickingAClientLiteralNavigatesOnlyToAResolvedTarget() {
    boolean[] navigated = {false};
    interface Target extends NavigatablePsiElement {}
    // The proxy records any call to navigate and returns false for boolean methods and null for
    // everything else. The flag therefore shows whether navigation was actually started.
    PsiElement target = (PsiElement)java.lang.reflect.Proxy.newProxyInstance(Target.class.getClassLoader(), new Class<?>[]{Target.class},
      (proxy, method, args) -> {
        if (method.getName().equals("navigate")) navigated[0] = true;
        return method.getReturnType() == boolean.class ? false : null;
      });
    // With a resolved target the helper navigates and returns true. An unresolved literal returns
    // false without navigating.
    assertTrue(ChannelNavigationHelper.switchToChannelOrAction(clientLiteral(target)));
    assertTrue(navigated[0]);
    assertFalse(ChannelNavigationHelper.switchToChannelOrAction(clientLiteral(null)));
  }

  @Test
  void onlyActionCableReferencesInsideACallCountAsClientCalls() {
    // Only the literal whose parent is the call counts. The expected list holds that call once, so
    // the reference outside a call and the plain reference inside the call both add nothing.
    JSCallExpression call = TestElements.of(JSCallExpression.class, Map.of());
    JSLiteralExpression inCall = TestElements.of(JSLiteralExpression.class, Map.of("getParent", call));
    JSLiteralExpression outsideCall = TestElements.of(JSLiteralExpression.class, Map.of());
    PsiReference other = TestElements.of(PsiReference.class, Map.of("getElement", inCall));
    assertEquals(List.of(call), ChannelNavigationHelper.getReferenceCalls(
      List.of(new ActionCableReference(inCall, null), new ActionCableReference(outsideCall, null), other)));
  }

  @Test
  void gotoRelatedGivesNothingOutsideARailsModule() {
    ActionCableGotoRelatedProvider provider = registered("com.intellij.gotoRelatedProvider", ActionCableGotoRelatedProvider.class);
    // A literal with no answers belongs to no Rails module, so goto-related offers nothing.
    assertEquals(List.of(), provider.getItems(TestElements.of(JSLiteralExpression.class, Map.of())));
  }

  // var s = 'ab'; as test elements: the literal 'ab' spans 8..12
  private static PsiFile fileWithLiteral() {
    // The offsets match var s = 'ab'; with the opening quote at 8, the letters at 9 and 10, and
    // the closing quote at 11, so the range 8..12 covers '…'. findElementAt returns a token under
    // the literal for any offset, so only the selection decides inside versus at the start.
    Map<String, Object> literalAnswers = new HashMap<>(Map.of("isQuotedLiteral", true, "getText", "'ab'", "getTextOffset", 8,
                                                              "getTextRange", new com.intellij.openapi.util.TextRange(8, 12)));
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, literalAnswers);
    PsiElement token = TestElements.of(PsiElement.class, Map.of("getParent", literal));
    return TestElements.of(PsiFile.class, Map.of("isPhysical", true, "findElementAt", token));
  }

  private static Editor selecting(int start, int end) {
    // Equal start and end values give a caret with no selected text.
    SelectionModel selection = TestElements.of(SelectionModel.class, Map.of("getSelectionStart", start, "getSelectionEnd", end));
    return TestElements.of(Editor.class, Map.of("getSelectionModel", selection));
  }

  @Test
  void textPastedIntoAStringLiteralIsEscapedAndTextCopiedOutOfItUnescaped() {
    JSStringLiteralCopyPasteProcessor processor = registered("com.intellij.copyPastePreProcessor", JSStringLiteralCopyPasteProcessor.class);
    // At offset 10, between a and b, the pasted text is escaped, and the newline splits the
    // literal into two concatenated ones. At offset 8, on the opening quote, the text is left
    // unchanged.
    PsiFile file = fileWithLiteral();
    // a line break closes the literal and continues it with a concatenated one; backslashes are escaped
    assertEquals("x\\\\y\\n'+\n'z", processor.preprocessOnPaste(PROJECT, file, selecting(10, 10), "x\\y\nz", null));
    // at the literal's start the text lands before the opening quote and stays as it is
    assertEquals("x\ny", processor.preprocessOnPaste(PROJECT, file, selecting(8, 8), "x\ny", null));
    // Copying the range 9..10 from inside the literal turns the escaped text "\n" back into a real
    // line break.
    assertEquals("\n", processor.preprocessOnCopy(file, new int[]{9}, new int[]{10}, "\\n"));
    // only a single selection is handled
    assertNull(processor.preprocessOnCopy(file, new int[]{9, 9}, new int[]{10, 10}, "\\n"));
  }
}
