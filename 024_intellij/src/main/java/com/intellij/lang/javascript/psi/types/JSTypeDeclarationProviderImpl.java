/*
 * Computes the type of a type declaration and caches it on the declaration, with a separate key
 * for values built during stub building. Each cached value depends on the declaration's containing
 * file. Tests can turn on a check that writes each computed type with the serializer, reads it
 * back, and throws if the two string forms differ. The previous setting is restored when the
 * test's disposable is disposed.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclarationProvider;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.ParameterizedCachedValue;

import java.text.StringCharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

public final class JSTypeDeclarationProviderImpl implements JSTypeDeclarationProvider {
  public static final @NotNull Key<ParameterizedCachedValue<JSType, JSTypeDeclaration>> CACHED_TYPE_KEY = Key.create("js.type.declaration.cached");
  public static final Key<JSStubElementImpl.StubBuildCachedValue<JSType>> STUB_BUILDING_CACHED_TYPE_KEY = Key.create("js.stub.building.type.declaration.cached");

  @TestOnly
  private static boolean CHECK_TYPE = false;

  /**
   * Remembers the old value so disposing the test root puts it back, even if another test changed
   * it in the meantime.
   */
  @TestOnly
  public static void setCheckType(boolean checkType, @NotNull Disposable testRootDisposable) {
    boolean old = CHECK_TYPE;
    CHECK_TYPE = checkType;
    Disposer.register(testRootDisposable, () -> {
      CHECK_TYPE = old;
    });
  }

  @Override
  public @NotNull JSType calculateType(@NotNull JSTypeDeclaration type) {
    // The lambda runs only when no cached value is valid. The result is tied to the containing
    // file, so that file's changes cause recalculation.
    return JSStubElementImpl.getCachedValueStubBuildOptimized(type, CACHED_TYPE_KEY, STUB_BUILDING_CACHED_TYPE_KEY, cfg -> {
      final JSTypeDeclaration declaration = cfg;
      JSType value = declaration.calculateType();
      if (CHECK_TYPE) {
        validateType(value, declaration);
      }
      return CachedValueProvider.Result.create(value, declaration.getContainingFile());
    }, type);
  }

  /**
   * Comparing toString output means the round trip only has to keep the printed form, not object
   * identity.
   */
  private static void validateType(@NotNull JSType type, @NotNull JSTypeDeclaration psiType) {
    JSType result = serializeAndDeserialize(type, type.getSource());
    if (!Objects.equals(result.toString(), type.toString())) {
      throw new RuntimeException("Serialization problem: \n" + type + "\nafter: \n" + result + "\nclass " + psiType.getClass());
    }
  }

  /**
   * Reads the text back with the original type's source, so the rebuilt type shares that source.
   */
  private static JSType serializeAndDeserialize(@NotNull JSType type, @NotNull JSTypeSource source) {
    StringBuilder builder = new StringBuilder();
    JSTypeSerializer.TYPE_SERIALIZER.write(type, builder);
    String serialized = builder.toString();
    return JSTypeSerializer.TYPE_SERIALIZER.read(source, new StringCharacterIterator(serialized));
  }
}
