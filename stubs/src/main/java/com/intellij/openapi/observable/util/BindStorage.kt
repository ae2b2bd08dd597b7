// Stand-in for the host: keeps a property's value between runs under a key (headless: nothing is stored).
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.GraphProperty

fun GraphProperty<Boolean>.bindBooleanStorage(key: String): GraphProperty<Boolean> = this
