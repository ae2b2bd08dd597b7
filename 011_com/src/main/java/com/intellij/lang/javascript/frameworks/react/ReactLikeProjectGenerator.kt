package com.intellij.lang.javascript.frameworks.react

/**
 * A project template for React or a React-like framework; such templates are listed in ascending [order].
 */
interface ReactLikeProjectGenerator {
  fun order(): Int
}
