package com.talravio.data

/**
 * Process-wide event hub: emitters call [notify] with a topic, and the single
 * registered [listener] (if any) receives it.
 */
object GuardEvents {
  /**
   * Volatile, so emitters on any thread see the latest listener.
   */
  @Volatile
  var listener: ((topic: String) -> Unit)? = null

  /**
   * With no listener set, the topic is dropped.
   */
  fun notify(topic: String) {
    listener?.invoke(topic)
  }
}
