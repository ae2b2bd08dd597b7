package com.intellij.lang.javascript;

import com.intellij.lang.injection.MultiHostInjector;

/** An injector into JavaScript hosts that the injection controller runs when it is asked for the languages of a host. */
public interface JSTargetedInjector extends MultiHostInjector {
}
