/*
 * Checks that the application's JSTypeDeclarationProvider returns a declaration's computed type
 * unchanged. When the type check switch is on, it instead round-trips the type, and that fails for
 * a type that answers nothing. The switch is bound to a disposable, so the order matters: call,
 * switch on, call, dispose, call.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclarationProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CoreTypeDeclarationProviderTest {
  @Test
  void typeCheckSwitchValidatesTheRoundTripUntilTheTestDisposableGoes() {
    JSTypeDeclarationProvider provider = ApplicationManager.getApplication().getService(JSTypeDeclarationProvider.class);
    JSType unreadable = TestElements.of(JSType.class, Map.of());
    JSTypeDeclaration declaration = TestElements.of(JSTypeDeclaration.class, Map.of("calculateType", unreadable));
    assertSame(unreadable, provider.calculateType(declaration));

    Disposable testRoot = Disposer.newDisposable();
    JSTypeDeclarationProviderImpl.setCheckType(true, testRoot);
    // With the switch on, the unreadable type cannot be read back from its text, so the
    // deserialization exception escapes.
    assertThrows(JSTypeSerializer.JSTypeDeserializationException.class, () -> provider.calculateType(declaration));
    Disposer.dispose(testRoot);
    // After disposal, the switch is off again and the type comes back unchecked.
    assertSame(unreadable, provider.calculateType(declaration));
  }
}
