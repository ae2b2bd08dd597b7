package com.intellij.spring.boot.run.lifecycle.mappings;

/**
 * The handler method of a live request mapping.
 */
public interface LiveHandlerMethod {
}
