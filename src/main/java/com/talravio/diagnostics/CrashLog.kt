package com.talravio.diagnostics

import android.content.Context
import java.io.File
import java.util.Date

/** Keeps the last uncaught crash (time, thread and stack trace) in the app's private storage. */
object CrashLog {
    private const val FILE = "last_crash.txt"

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    /** Records each uncaught exception, then hands it on to the handler that was there before. */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                file(app).writeText("${Date()}\nThread: ${thread.name}\n${error.stackTraceToString()}")
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The last crash's text, or null when none is recorded. */
    fun read(ctx: Context): String? = file(ctx).takeIf { it.exists() }?.readText()

    fun clear(ctx: Context) {
        file(ctx).delete()
    }
}
