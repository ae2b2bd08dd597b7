/*
 * Defines the URL Chrome opens to reach the React Native debugger UI.
 */
package com.jetbrains.plugins.reactnative

val CHROME_DEBUG_URL = "http://localhost:8081/debugger-ui"
