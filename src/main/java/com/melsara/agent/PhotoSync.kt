package com.melsara.agent

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Uploads images added since the last sync, one request per photo, as raw
 * bytes, then moves the stored sync cursor forward.
 */
object PhotoSync {
    data class SyncResult(val uploaded: Int, val skipped: Int)

    private data class Found(val id: Long, val name: String, val dateAdded: Long)

    suspend fun syncNewPhotos(context: Context, cap: Int = 12): SyncResult = withContext(Dispatchers.IO) {
        val lastSync = AgentPrefs.lastPhotoSyncAt(context)
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
        )
        val foundPhotos = mutableListOf<Found>()
        context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Images.Media.DATE_ADDED} > ?",
            arrayOf(lastSync.toString()),
            "${MediaStore.Images.Media.DATE_ADDED} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // Rows without a display name are dropped here and never reach processedAt or
                // failAt.
                val name = cursor.getString(nameCol) ?: continue
                val dateAdded = cursor.getLong(dateCol)
                foundPhotos.add(Found(id, name, dateAdded))
            }
        }

        var uploaded = 0
        var skipped = 0
        var failAt: Long? = null
        val processedAt = mutableListOf<Long>()

        /**
         * Photos are handled in ascending DATE_ADDED order, so processedAt only grows and failAt
         * marks the first photo left unhandled.
         */
        for (photo in foundPhotos) {
            // Only imported photos count toward cap; skipped ones do not, so one run may look at
            // more than cap photos.
            if (uploaded >= cap) {
                failAt = photo.dateAdded // stop cleanly after cap
                break
            }
            val uri = ContentUris.withAppendedId(collection, photo.id)
            // The whole image is read into memory; an exception or a null stream both give null.
            val bytes: ByteArray? = try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (_: Exception) {
                null
            }
            if (bytes == null) {
                failAt = photo.dateAdded // unreadable -> stop
                break
            }
            val encodedName = URLEncoder.encode(photo.name, "UTF-8")
            val pcResult = PcApi.postBytes(
                context,
                "/api/agent/photos/upload?name=$encodedName&dateAdded=${photo.dateAdded}",
                bytes,
            )
            // A failed request and an unparseable body both become -1 and stop the run; a body
            // without "imported" reads as 0 and counts as skipped.
            val imported = if (pcResult.ok) {
                try {
                    JSONObject(pcResult.body).optInt("imported", 0)
                } catch (_: Exception) {
                    -1
                }
            } else {
                -1 // sentinel: treat as fail-stop
            }
            if (imported < 0) {
                failAt = photo.dateAdded
                break
            }
            if (imported > 0) uploaded++ else skipped++
            processedAt.add(photo.dateAdded)
        }

        val nextCursor = AgentRules.nextPhotoCursor(lastSync, processedAt, failAt)
        /**
         * Only a later value is saved, so the stored cursor never moves backward.
         */
        if (nextCursor > lastSync) {
            AgentPrefs.setLastPhotoSyncAt(context, nextCursor)
        }
        SyncResult(uploaded, skipped)
    }
}
