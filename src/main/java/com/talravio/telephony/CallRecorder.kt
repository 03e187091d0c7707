/*
 * Records call audio to an .m4a file in the cache's recordings folder, using one MediaRecorder
 * kept in object state. start() sets recorder, outputFile and startedAt together, and only after
 * recording has begun. stop() and abort() clear them again, so isRecording() is true between a
 * successful start and the next stop or abort. stop() keeps the file and returns its path, size
 * and elapsed time; abort() deletes the file.
 */
package com.talravio.telephony

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Simple call recorder used by call macros. Tries the voice-call audio source first and falls
 * back to the voice-communication source. Output is AAC in an .m4a container written to the app
 * cache directory.
 *
 * One recording at a time; a second start() while recording is a no-op.
 */
object CallRecorder {
    data class Result(val path: String, val sizeBytes: Long, val durationMs: Long)

    /**
     * A non-null recorder is the recording flag that isRecording() and start() check.
     */
    @Volatile private var recorder: MediaRecorder? = null
    @Volatile private var outputFile: File? = null
    @Volatile private var startedAt: Long = 0L

    fun isRecording(): Boolean = recorder != null

    fun start(context: Context): Boolean {
        // Returns true while already recording and leaves the running recording and its file
        // untouched.
        if (recorder != null) return true
        val dir = File(context.cacheDir, "recordings").apply { mkdirs() }
        val file = File(dir, "call-${System.currentTimeMillis()}.m4a")
        // Voice-call audio first, then the voice-communication source.
        val sources = intArrayOf(
            MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        )
        for (source in sources) {
            // Each source gets a new recorder because a failed attempt releases its recorder.
            // MediaRecorder needs this call order: source, then format, then encoder and its
            // settings, then output file, prepare and start.
            val r = newRecorder(context)
            try {
                r.setAudioSource(source)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setAudioEncodingBitRate(128_000)
                r.setAudioSamplingRate(44_100)
                r.setOutputFile(file.absolutePath)
                r.prepare()
                r.start()
                // State is set only after start() succeeds, so a throw at any step leaves the
                // object idle.
                this.recorder = r
                this.outputFile = file
                this.startedAt = System.currentTimeMillis()
                return true
            } catch (exc: Exception) {
                Log.w(TAG, "Recording source $source unavailable", exc)
                // The failed recorder is released before the next source is tried on the same file
                // path.
                r.release()
            }
        }
        // Both sources failed, so the state stays empty and nothing is recording.
        return false
    }

    @Suppress("DEPRECATION")
    private fun newRecorder(context: Context): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    fun stop(): Result? {
        val r = recorder ?: return null
        val file = outputFile
        // Wall-clock time since start, e.g. started at 10_000 and stopped at 70_500 gives 60_500
        // ms.
        val duration = System.currentTimeMillis() - startedAt
        // State is cleared before stopping, so the object is idle and start() can run again even
        // if stop() throws.
        recorder = null
        outputFile = null
        try {
            // MediaRecorder.stop() throws when no valid audio was captured; that file is deleted
            // and null is returned.
            r.stop()
        } catch (exc: Exception) {
            Log.w(TAG, "stop() failed; output may be unusable", exc)
            file?.delete()
            r.release()
            return null
        }
        r.release()
        // A result is returned only for a file that exists and is non-empty; otherwise the caller
        // gets null.
        return if (file != null && file.exists() && file.length() > 0) {
            Result(file.absolutePath, file.length(), duration)
        } else {
            null
        }
    }

    fun abort() {
        recorder?.let { r ->
            runCatching { r.reset() }
            r.release()
        }
        recorder = null
        outputFile?.delete()
        outputFile = null
    }

    private const val TAG = "CallRecorder"
}
