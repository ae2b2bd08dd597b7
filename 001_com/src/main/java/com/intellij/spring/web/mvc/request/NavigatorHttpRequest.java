package com.intellij.spring.web.mvc.request;

/**
 * An HTTP request that a {@link RequestNavigator} may navigate from to its handler.
 */
public interface NavigatorHttpRequest {
}
