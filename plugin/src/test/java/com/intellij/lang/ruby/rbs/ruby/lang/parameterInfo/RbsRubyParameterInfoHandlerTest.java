/*
 * Creates the parameter info handler registered for Ruby through the plugin descriptor registry.
 * It drives updateParameterInfo with a command call spanning 7 to 10 and a context that records
 * the calls it receives. It then checks that findElementForParameterInfo finds nothing when the
 * context answers no calls.
 */
package com.intellij.lang.ruby.rbs.ruby.lang.parameterInfo;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RbsRubyParameterInfoHandlerTest {
  private static RbsRubyParameterInfoHandler handler() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The registration must match the language "ruby" and the handler's class name, otherwise
    // orElseThrow fails the test.
    return (RbsRubyParameterInfoHandler)registry.getInstance(registry.getExtensions("com.intellij.codeInsight.parameterInfo").stream()
      .filter(r -> "ruby".equals(r.attributes.get("language")) && RbsRubyParameterInfoHandler.class.getName().equals(r.getClassName()))
      .findFirst().orElseThrow());
  }

  /** The calls made on the context when the caret is at the offset, for a command call (foo) that ends at 10. */
  private static List<String> update(int offset) {
    // The call covers offsets 7 to 10, so 10 is its end.
    RPossibleCall command = RbsRubyTestFakes.fake(RPossibleCall.class, Map.of("getTextRange", new TextRange(7, 10)));
    List<String> calls = new ArrayList<>();
    // No method data to view. Only the caret offset and the two setter calls matter, and each
    // setter call is appended in the order made.
    UpdateParameterInfoContext context = RbsRubyTestFakes.fake(UpdateParameterInfoContext.class, Map.of(
      "getOffset", offset,
      "getObjectsToView", new RbsRubyParameterInfoHandler.MyMethodData[0],
      "setCurrentParameter", (RbsRubyTestFakes.Answer)(self, args) -> calls.add("current " + args[0]),
      "setHighlightedParameter", (RbsRubyTestFakes.Answer)(self, args) -> calls.add("highlighted " + args[0])));
    handler().updateParameterInfo(command, context);
    return calls;
  }

  @Test
  void aCommandWithoutArgumentsTakesItsFirstArgumentOnlyAfterItsEnd() {
    // Caret at 12, after the end at 10, gives argument 0. Caret at 9, inside the call, gives -1
    // and clears the highlight with null.
    assertEquals(List.of("current 0"), update(12));
    assertEquals(List.of("current -1", "highlighted null"), update(9));
  }

  @Test
  void withoutAFileThereIsNothingToShow() {
    // The context answers no calls, so it has no file and the result is null.
    assertNull(handler().findElementForParameterInfo(RbsRubyTestFakes.fake(CreateParameterInfoContext.class, Map.of())));
  }
}
