/*
 * Checks the Express endpoints provider, found among the endpoints provider extensions by its
 * class, against a single route mapping. Proxies stand in for the file, the call expression and
 * the project, and answer only identity and isValid. One route with the path "/users/:id", the
 * full path "/api/users/:id", GET and "routes.js" is checked for its presentation, its URL target
 * data and its validity. A further test checks that a filter which is not a search scope yields no
 * endpoint groups.
 */
package com.intellij.javascript.microservices.express;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.microservices.endpoints.EndpointsFilter;
import com.intellij.microservices.endpoints.EndpointsProvider;
import com.intellij.microservices.url.Authority;
import com.intellij.microservices.url.UrlPath;
import com.intellij.microservices.url.UrlTargetInfo;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Express endpoints provider as the descriptor registers it: what it shows and serves of one route. */
class NodeExpressEndpointsProviderTest {
  /**
   * findExtensionOrFail throws during class initialization if the provider is not registered, so
   * every test fails in that case.
   */
  @SuppressWarnings("unchecked")
  private static final EndpointsProvider<PsiFile, ExpressMapping> PROVIDER =
    EndpointsProvider.EP_NAME.findExtensionOrFail(ExpressEndpointsProvider.class);

  /**
   * Equality is by identity and isValid returns the given flag. Every other method answers null.
   */
  private static <T> T stand(Class<T> type, boolean valid) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
      case "equals" -> proxy == args[0];
      case "hashCode" -> System.identityHashCode(proxy);
      case "isValid" -> valid;
      default -> null;
    }));
  }

  private static final PsiFile FILE = stand(PsiFile.class, true);

  private static ExpressMapping route(JSCallExpression call) {
    // The route is built with its own path "/users/:id" and its full path "/api/users/:id", so the
    // asserts can tell which path each part of the provider uses.
    return new ExpressMapping(SmartPointerManager.createPointer(call), "/users/:id", "/api/users/:id", Set.of("GET"), "routes.js");
  }

  @Test
  void aRouteIsShownWithItsFullPathAndServedAtItsOwnPathOnLocalhost() {
    JSCallExpression call = stand(JSCallExpression.class, true);
    ExpressMapping route = route(call);
    // The presentation shows the full path as its text and the file name as its location.
    ItemPresentation presentation = PROVIDER.getEndpointPresentation(FILE, route);
    assertEquals("/api/users/:id", presentation.getPresentableText());
    assertEquals("routes.js", presentation.getLocationString());

    // URL target data has exactly one target: http and https on localhost:3000 for GET, resolving
    // to the call. Its path is built from the route's own path: "users" is an exact segment and
    // ":id" a variable named "id".
    List<?> targets = (List<?>)PROVIDER.getEndpointData(FILE, route, EndpointsProvider.URL_TARGET_INFO.getName());
    UrlTargetInfo target = (UrlTargetInfo)targets.get(0);
    assertEquals(1, targets.size());
    assertEquals(List.of("http", "https"), target.getSchemes());
    assertEquals(List.of(new Authority.Exact("localhost:3000")), target.getAuthorities());
    assertEquals(Set.of("GET"), target.getMethods());
    assertSame(call, target.resolveToPsiElement());
    List<UrlPath.PathSegment> segments = target.getPath().getSegments();
    assertEquals("users", ((UrlPath.PathSegment.Exact)segments.get(0)).getValue());
    assertEquals("id", assertInstanceOf(UrlPath.PathSegment.Variable.class, segments.get(1)).getVariableName());
    assertEquals(2, segments.size());

    // Any key other than the URL target info key yields null.
    assertNull(PROVIDER.getEndpointData(FILE, route, "otherKey"));
    assertTrue(PROVIDER.isValidEndpoint(FILE, route));
    // The endpoint's validity follows the call behind the pointer: a call whose isValid is false
    // makes the endpoint invalid.
    assertFalse(PROVIDER.isValidEndpoint(FILE, route(stand(JSCallExpression.class, false))));
  }

  @Test
  void filtersOtherThanASearchScopeFindNoGroups() {
    Project project = stand(Project.class, true);
    // An anonymous EndpointsFilter is not a search scope, so the iterator of groups is empty at
    // once.
    assertFalse(PROVIDER.getEndpointGroups(project, new EndpointsFilter() {}).iterator().hasNext());
  }
}
