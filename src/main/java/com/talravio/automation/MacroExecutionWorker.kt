/*
 * Runs one macro in the background by passing its stored file path, id and trigger type to
 * AutomationService.start. The companion's inputData builds the Data with the same keys that
 * doWork reads, so work enqueued through it always carries a path.
 */
package com.talravio.automation

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

class MacroExecutionWorker(
    private val ctx: Context,
    params: WorkerParameters
) : Worker(ctx, params) {

    override fun doWork(): Result {
        val macroPath = inputData.getString(KEY_MACRO_PATH)
            ?: return Result.failure(Data.Builder().put("error", "macro_path missing").build())
        val macroId = inputData.getString(KEY_MACRO_ID) ?: ""
        // A missing id becomes an empty string and a missing trigger type becomes "time.interval".
        // Only a missing path fails the work.
        val triggerType = inputData.getString(KEY_TRIGGER_TYPE) ?: "time.interval"

        return try {
            AutomationService.start(ctx, macroPath, macroId, triggerType)
            // Success means only that the start call returned. An exception from start is reported
            // under the output data's "error" key.
            Result.success()
        } catch (e: Exception) {
            Result.failure(Data.Builder().put("error", e.message ?: "foreground start refused").build())
        }
    }

    companion object {
        const val KEY_MACRO_PATH  = "macro_path"
        const val KEY_MACRO_ID    = "macro_id"
        const val KEY_TRIGGER_TYPE = "trigger_type"

        fun inputData(path: String, id: String, triggerType: String): Data =
            workDataOf(
                KEY_MACRO_PATH   to path,
                KEY_MACRO_ID     to id,
                KEY_TRIGGER_TYPE to triggerType
            )
    }
}
