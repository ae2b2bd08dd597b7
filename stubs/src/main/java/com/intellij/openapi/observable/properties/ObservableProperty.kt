// Stand-in for the host: a value that others can watch.
package com.intellij.openapi.observable.properties

import kotlin.reflect.KProperty

interface ObservableProperty<T> {
  fun get(): T

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = get()
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(value)
}
