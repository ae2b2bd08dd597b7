/*
 * Tests the application's indexing-data support service with holders built on a stub-based PSI
 * base. When the holder has a stub, the data is whatever the stub's getIndexingData returns,
 * including null. When the holder has no stub, the result is null if no registered calculator
 * accepts the holder. Stubs are dynamic proxies, so only the one method the support reads has a
 * real answer.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The indexing data of a stub-based holder is its stub's; without a stub it is computed by the registered calculators.
 */
class CoreBackendJSIndexingDataHolderSupportTest {
  /**
   * The service is whichever implementation the running application registers; the first test pins
   * that to the backend class.
   */
  private final JSIndexingDataHolderSupport support =
    ApplicationManager.getApplication().getService(JSIndexingDataHolderSupport.class);

  /**
   * A stub-based element with a new element type. Passing null builds a holder with no stub, which
   * sends the support to its calculator path.
   */
  private static final class Holder extends StubBasedPsiElementBase<StubElement> implements JSIndexingDataHolder {
    Holder(StubElement stub) {
      super(stub, new IElementType("HOLDER", null));
    }
  }

  /**
   * The proxy answers getIndexingData with the given data and returns null from every other
   * method.
   */
  private static StubElement stubWith(JSElementIndexingData data) {
    return (StubElement)Proxy.newProxyInstance(
      CoreBackendJSIndexingDataHolderSupportTest.class.getClassLoader(), new Class<?>[]{JSImplicitElementProviderStub.class},
      (proxy, method, args) -> method.getName().equals("getIndexingData") ? data : null);
  }

  @Test
  void theDescriptorJoinsTheSupportAndTheCalculators() {
    assertInstanceOf(BackendJSIndexingDataHolderSupport.class, support);
    assertTrue(JSElementIndexingDataCalculator.EP_NAME.getExtensionList().stream()
                 .anyMatch(c -> c instanceof JSXmlAttributeIndexingDataCalculator));
  }

  @Test
  void stubDataIsTakenAndAStubWithoutDataGivesNothing() {
    JSElementIndexingData data = new JSElementIndexingDataImpl();
    assertSame(data, support.getIndexingData(new Holder(stubWith(data))));
    assertNull(support.getIndexingData(new Holder(stubWith(null))));
  }

  @Test
  void withoutStubNoCalculatorAcceptingGivesNothing() {
    // A plain holder with no stub is not an XML attribute, so no calculator accepts it and the
    // support gives null.
    assertNull(support.getIndexingData(new Holder(null)));
  }
}
