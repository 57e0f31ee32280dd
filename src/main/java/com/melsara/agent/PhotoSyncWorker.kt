package com.melsara.agent

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PhotoSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            if (AgentPrefs.baseUrl(applicationContext).isEmpty()) {
                // Not configured yet -> nothing to sync.
                return Result.success()
            }
            // With this token the job returns success without syncing, so it is not retried while the
            // login is unchanged.
            if (AgentPrefs.authToken(applicationContext) == AgentPrefs.DEFAULT_TOKEN) {
                // Still on the first-run default login -> skip syncing.
                return Result.success()
            }
            PhotoSync.syncNewPhotos(applicationContext, cap = 30)
            Result.success()
        } catch (_: Exception) {
            // Any exception, including one thrown by the sync, asks WorkManager to retry later.
            Result.retry()
        }
    }
}
