/*
 * Asks the user whether to send, decline or put off a crash or game report, then sends it off the
 * main thread. The native layer lists pending reports as tab-separated rows. offerPending shows
 * the first row at most once per launch, and reportGame makes a new report and finds its row by
 * directory. show parses a row and wires its buttons to send or reportDecline, and send runs
 * reportSend on a worker thread and posts the result to the main looper.
 */
package io.github.ixtalix.recomparch

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Offers to send pending crash reports, and builds reports for a game on request.
 */
object Reports {

    // ask at most once per app launch
    private var askedThisLaunch = false

    fun offerPending(activity: Activity) {
        if (askedThisLaunch) return
        askedThisLaunch = true
        // The native query runs on a worker thread. The dialog is posted to the main looper
        // because views must be built there, and it is skipped if the activity is already
        // finishing.
        Thread {
            val row = NativeLibrary.reportsPending().firstOrNull() ?: return@Thread
            Handler(Looper.getMainLooper()).post {
                if (!activity.isFinishing) show(activity, row, crash = true)
            }
        }.start()
    }

    fun reportGame(activity: Activity, release: String, dataDir: String) {
        val dir = NativeLibrary.reportMakeGame(release, dataDir)
        // An empty directory string means the native side could not make the report.
        if (dir.isEmpty()) {
            MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.report_cant_make)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        // The first tab-separated field of a row is its directory, so this picks the row for the
        // report just made. If no row matches, nothing is shown.
        val row = NativeLibrary.reportsPending()
            .firstOrNull { it.substringBefore('\t') == dir } ?: return
        show(activity, row, crash = false)
    }

    /**
     * Show report dialog.
     */
    private fun show(activity: Activity, row: String, crash: Boolean) {
        // Fields are directory, game, summary, cause, frames and file list, so a row with fewer
        // than six fields shows no dialog.
        val f = row.split('\t')
        if (f.size < 6) return
        val dir = f[0]; val game = f[1]
        val summary = f[2]; val cause = f[3]; val frames = f[4]
        // File names are separated by carriage returns, and empty names are dropped, so "a\r\rb\r"
        // gives [a, b].
        val files = f[5].split('\r').filter { it.isNotEmpty() }

        // Converts dp to pixels, so at density 2.0, dp(24) is 48.
        val dp = { v: Int -> (v * activity.resources.displayMetrics.density).toInt() }
        val note = TextInputEditText(activity).apply { minLines = 2 }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        body.addView(TextView(activity).apply {
            text = buildString {
                if (crash) append(activity.getString(R.string.report_intro, game)).append("\n\n")
                if (summary.isNotEmpty()) append(summary).append("\n")
                if (cause.isNotEmpty()) append(cause).append("\n")
                if (frames.isNotEmpty()) append(frames).append("\n")
                append("\n").append(activity.getString(R.string.report_files, files.joinToString(", ")))
            }
        })
        body.addView(TextInputLayout(activity).apply {
            hint = activity.getString(R.string.report_note)
            addView(note)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })

        MaterialAlertDialogBuilder(activity)
            .setTitle(if (crash) R.string.report_title_crash else R.string.report_title_game)
            .setView(body)
            .setPositiveButton(R.string.report_send) { _, _ -> send(activity, dir, note.text?.toString() ?: "") }
            .setNegativeButton(R.string.report_dont) { _, _ -> NativeLibrary.reportDecline(dir) }
            .setNeutralButton(R.string.report_later, null)
            .show()
    }

    private fun send(activity: Activity, dir: String, note: String) {
        // The busy dialog can't be cancelled, so it stays up until the worker posts a result.
        val busy: AlertDialog = MaterialAlertDialogBuilder(activity)
            .setMessage(R.string.report_sending).setCancelable(false).show()
        Thread {
            val r = NativeLibrary.reportSend(dir, note)
            Handler(Looper.getMainLooper()).post {
                // A rotated or closed activity has lost its windows; only the toast can still show.
                if (!activity.isDestroyed) busy.dismiss()
                // The first element "1" means success, and the second element is the message shown
                // in either case.
                if (r[0] == "1") {
                    Toast.makeText(activity, r[1], Toast.LENGTH_SHORT).show()
                } else if (!activity.isDestroyed) {
                    MaterialAlertDialogBuilder(activity).setMessage(r[1])
                        .setPositiveButton(android.R.string.ok, null).show()
                }
            }
        }.start()
    }
}
