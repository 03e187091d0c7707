/*
 * Stand-in for React Native's Arguments, WritableMap and WritableArray (the library is not
 * served): maps and arrays that hold the values a module hands to JS.
 */
package com.facebook.react.bridge

object Arguments {
    @JvmStatic fun createMap() = WritableMap()
    @JvmStatic fun createArray() = WritableArray()
}

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putNull(key: String) { values[key] = null }

    fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values)
}

class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushMap(value: WritableMap?) { values.add(value) }
    fun pushString(value: String?) { values.add(value) }

    fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}
