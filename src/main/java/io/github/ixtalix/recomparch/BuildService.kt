/*
 * Keeps a foreground notification in step with a build that runs in native code. start() resets
 * the shared companion flags and launches the service with a release and title. onStartCommand
 * goes foreground and schedules the poll on the main looper, which repeats every 500 ms. Each pass
 * stores the native state array in the companion and either updates the progress notification or,
 * once the build has ended, posts a result and stops the service. The Cancel action re-enters
 * onStartCommand, asks native code to cancel and leaves the ending to the poll.
 */
package io.github.ixtalix.recomparch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper

// Foreground service that shows a running build in a notification. It only polls
// the native build state (NativeLibrary.buildPoll) and mirrors it; the build itself
// runs natively. It stops once the poll sees the build end.
class BuildService : Service() {

    private val ui = Handler(Looper.getMainLooper())
    private var release = ""
    private var title = ""

    private val poll = object : Runnable {
        override fun run() {
            val s = NativeLibrary.buildPoll(release).also { state = it }
            val nm = getSystemService(NotificationManager::class.java)
            // The build counts as over when field 6 is "1" or field 0 is "0". Only field 6 being
            // "1" posts a result, with field 7 being "1" choosing the success icon and text. An
            // array longer than ten entries selects the "all" strings.
            if (s[6] == "1" || s[0] == "0") {
                // Build over: post the result notification (if finished) and stop.
                running = false
                val all = s.size > 10
                if (s[6] == "1") {
                    val done = Notification.Builder(this@BuildService, CHANNEL)
                        .setSmallIcon(
                            if (s[7] == "1") android.R.drawable.stat_sys_download_done
                            else android.R.drawable.stat_notify_error,
                        )
                        .setContentTitle(
                            when {
                                all -> getString(R.string.build_all_done)
                                s[7] == "1" -> getString(R.string.build_done_short, title)
                                else -> getString(R.string.build_failed_short, title)
                            },
                        )
                        .setContentText(
                            when {
                                // In the "all" case, and on failure, the body text is taken
                                // straight from field 8 of the state.
                                all -> s[8]
                                s[7] == "1" -> getString(R.string.build_done, title)
                                else -> s[8]
                            },
                        )
                        .setContentIntent(open())
                        .setAutoCancel(true)
                        .build()
                    // The result uses its own id, so it stays after stopForeground removes the
                    // ongoing notification.
                    nm.notify(DONE, done)
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }
            // Fields 3 and 4 hold the step index and total, and field 5 holds the label. When
            // there are more than ten fields, fields 10 to 12 are formatted into the title.
            val idx = s[3].toLong()
            val total = s[4].toLong()
            if (s.size > 10) title = getString(R.string.build_all_game, s[10], s[11], s[12])
            nm.notify(
                ONGOING,
                progress(
                    if (total > 0) "${s[5]} ($idx / $total)" else s[5],
                    idx, total,
                ),
            )
            // The runnable reposts itself, and it ends only through the return above or
            // removeCallbacks in onDestroy.
            ui.postDelayed(this, 500)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The Cancel action comes back to this running service: stop the native
        // build but keep polling, so the final notification still goes out through
        // the poll, which also stops the service.
        if (intent?.action == ACTION_CANCEL) {
            NativeLibrary.buildCancel()
            return START_NOT_STICKY
        }
        // A start without extras keeps the previous release and title.
        release = intent?.getStringExtra(EXTRA_RELEASE) ?: release
        title = intent?.getStringExtra(EXTRA_TITLE) ?: title
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.builds_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // The startForegroundService() contract is a prompt startForeground() call.
        startForeground(
            ONGOING, progress(getString(R.string.build_starting), 0, 0),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // Removing before posting keeps a repeated start from running two poll loops at once.
        ui.removeCallbacks(poll)
        ui.post(poll)
        return START_NOT_STICKY
    }

    private fun open(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    private fun progress(text: String, idx: Long, total: Long): Notification {
        // Request code 1 keeps this PendingIntent distinct from the one made by open(), which uses
        // 0.
        val cancel = PendingIntent.getService(
            this, 1, Intent(this, BuildService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.building_title, title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open())
            .setProgress(if (total > 0) 1000 else 0, if (total > 0) (idx * 1000 / total).toInt() else 0, total <= 0)
            .addAction(Notification.Action.Builder(null, getString(R.string.cancel), cancel).build())
            .build()
    }

    // On the foreground-service timeout, give up foreground status and leave the
    // last notification detached.
    override fun onTimeout(startId: Int, fgsType: Int) {
        // The poll is not removed here, so it keeps running and can still stop the service.
        stopForeground(STOP_FOREGROUND_DETACH)
    }

    override fun onDestroy() {
        ui.removeCallbacks(poll)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "builds"
        private const val ONGOING = 1
        private const val DONE = 2
        private const val EXTRA_RELEASE = "release"
        private const val EXTRA_TITLE = "title"
        private const val ACTION_CANCEL = "cancel"

        // Last polled native build state.
        @Volatile
        var state: Array<String>? = null

        // True from start() until the poll has seen the build end.
        @Volatile
        var running = false

        fun start(context: Context, release: String, title: String) {
            // Cleared so readers never see the previous build's state before the first poll of
            // this one.
            state = null
            running = true
            context.startForegroundService(
                Intent(context, BuildService::class.java)
                    .putExtra(EXTRA_RELEASE, release)
                    .putExtra(EXTRA_TITLE, title),
            )
        }
    }
}
