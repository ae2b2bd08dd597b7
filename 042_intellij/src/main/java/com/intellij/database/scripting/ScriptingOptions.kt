package com.intellij.database.scripting

/** One option of script generation, with the value it has unless set. */
class ScriptingOption<T>(val name: String, val defaultValue: T) {
  override fun toString() = name
}

interface ScriptingOptions {
  /** The value set for the option, or null when it is left at its default. */
  fun getStoredValue(option: ScriptingOption<*>): Any?

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(option: ScriptingOption<T>): T = (getStoredValue(option) ?: option.defaultValue) as T
}

/** Every option at its default value. */
object DefaultScriptingOptions : ScriptingOptions {
  override fun getStoredValue(option: ScriptingOption<*>): Any? = null
}

/** The given options set to the given values, the others at their defaults. */
class ScriptingOptionValues(private val values: Map<ScriptingOption<*>, Any?>) : ScriptingOptions {
  override fun getStoredValue(option: ScriptingOption<*>): Any? = values[option]
}

object ScriptingOptionStatic {
  /** Create routines and views with "create or replace". */
  val CREATE_OR_REPLACE = ScriptingOption("CREATE_OR_REPLACE", false)
  /** Guard drops with "if exists". */
  val IF_EXISTS = ScriptingOption("IF_EXISTS", false)
  /** Drop with "cascade". */
  val DROP_CASCADE = ScriptingOption("DROP_CASCADE", false)
  /** Script rules along with triggers. */
  val CONSIDER_RULES = ScriptingOption("CONSIDER_RULES", false)
  /** Native definitions include the elements nested in the chosen ones. */
  val INCLUDE_NESTED_ELEMENTS = ScriptingOption("INCLUDE_NESTED_ELEMENTS", false)
  /** Sequences are created starting at their current value. */
  val CONSIDER_CURRENT_SEQUENCE_VALUE = ScriptingOption("CONSIDER_CURRENT_SEQUENCE_VALUE", false)
  /** Use the server's system procedures where the dialect has them. */
  val USE_SYSTEM_PROCEDURES = ScriptingOption("USE_SYSTEM_PROCEDURES", false)
}
