/*
 * Stand-in for React Native's Promise and PromiseImpl (the library is not served). PromiseImpl
 * keeps what the module settled it with, for whoever invoked the method.
 */
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

class PromiseImpl(private val onSettle: (PromiseImpl) -> Unit = {}) : Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    override fun resolve(value: Any?) = settle { this.value = value }
    override fun reject(code: String, message: String?) = reject(code, message, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle {
        this.code = code
        this.message = message
    }

    private fun settle(set: () -> Unit) {
        check(!settled) { "promise settled twice" }
        set()
        settled = true
        onSettle(this)
    }
}
