/*
 * Keeps claim records in one JSON index, records.json, inside a ClaimCamPhotos folder under the
 * app's files directory, keyed by record id. Each public call reads the whole index and turns
 * every stored entry from loosely typed JSON maps into ClaimRecordModel, CRGroup, CRStep and
 * CRPhoto, filling defaults for missing fields. Writes replace one entry and then rewrite the
 * whole file. Reads treat an unreadable index as empty, while upserts and updates throw
 * IOException. Deleting a record also removes its photo folders, named after its recordId and id,
 * under the same root.
 */
package com.ixtatia.broadcast.claim

import android.content.Context

import com.ixtatia.broadcast.claim.models.CRGroup
import com.ixtatia.broadcast.claim.models.CRPhoto
import com.ixtatia.broadcast.claim.models.CRStep
import com.ixtatia.broadcast.claim.models.ClaimRecordModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.IOException
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

class ClaimRecordStore(private val context: Context) {

  private val gson = Gson()

  private fun nowIsoString(): String = Instant.now().toString()

  /**
   * Creates the root folder on first use so every path built on it has a parent; it is looked up
   * on each call rather than cached.
   */
  private fun photosRootDir(): File {
    val dir = File(context.filesDir, "ClaimCamPhotos")
    if (!dir.exists()) {
      dir.mkdirs()
    }
    return dir
  }

  private fun recordsIndexFile(): File {
    return File(photosRootDir(), "records.json")
  }

  /**
   * Recursively converts org.json values to plain maps and lists and turns JSONObject.NULL into a
   * real null so the later "?:" defaults apply; for example {"a":null,"b":[1,{}]} becomes {a=null,
   * b=[1, {}]}.
   */
  private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
    val map = HashMap<String, Any?>()
    val keys = jsonObject.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val value = when (val raw = jsonObject.opt(key)) {
        is JSONObject -> jsonObjectToMap(raw)
        is JSONArray -> jsonArrayToList(raw)
        JSONObject.NULL -> null
        else -> raw
      }
      map[key] = value
    }
    return map
  }

  private fun jsonArrayToList(array: JSONArray): List<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until array.length()) {
      val value = when (val raw = array.opt(i)) {
        is JSONObject -> jsonObjectToMap(raw)
        is JSONArray -> jsonArrayToList(raw)
        JSONObject.NULL -> null
        else -> raw
      }
      list.add(value)
    }
    return list
  }

  /**
   * Numbers are rendered as whole numbers because Gson reads untyped JSON numbers as Double, so a
   * stored 42 comes back as 42.0 and is turned back into "42"; a fraction is truncated, so 3.7
   * becomes "3".
   */
  private fun toStringValue(value: Any?): String? {
    return when (value) {
      null -> null
      is String -> value
      is Number -> value.toLong().toString()
      else -> value.toString()
    }
  }

  /**
   * For example 0.0 gives false, "TRUE" gives true, "yes" gives false and null gives the default.
   */
  private fun toBooleanValue(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> value.equals("true", ignoreCase = true) || value == "1"
      else -> default
    }
  }

  /**
   * A non-numeric string or any other type gives null and leaves the default to the caller; 2.9
   * truncates to 2.
   */
  private fun toIntValue(value: Any?): Int? {
    return when (value) {
      is Number -> value.toInt()
      is String -> value.toIntOrNull()
      else -> null
    }
  }

  /**
   * A missing or unparseable size becomes 0 rather than null.
   */
  private fun toLongValue(value: Any?): Long {
    return when (value) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull() ?: 0L
      else -> 0L
    }
  }

  /**
   * Returns null for anything that is not a map, so the mapNotNull call in normalizeStep drops
   * malformed photo entries instead of failing.
   */
  private fun normalizePhoto(item: Any?): CRPhoto? {
    val map = item as? Map<String, Any?> ?: return null
    return CRPhoto(
      title = toStringValue(map["title"]) ?: "",
      photoId = toIntValue(map["photoId"]) ?: 0,
      description = toStringValue(map["description"]) ?: "",
      uri = toStringValue(map["uri"]),
      uploadStatus = toStringValue(map["uploadStatus"]) ?: "WAITING",
      fileType = toStringValue(map["fileType"]) ?: "jpg",
      size = toLongValue(map["size"])
    )
  }

  private fun normalizeStep(item: Any?): CRStep? {
    val map = item as? Map<String, Any?> ?: return null
    val photosRaw = map["photos"] as? List<*>
    val photos = photosRaw?.mapNotNull { normalizePhoto(it) }?.toMutableList() ?: mutableListOf()
    val isFinished = toBooleanValue(map["isFinished"], false)
    // Without an explicit status, a step counts as finished when flagged so or when it already has photos.
    val status = toStringValue(map["status"]) ?: if (isFinished || photos.isNotEmpty()) "FINISHED" else "NOT_FINISH"
    val descriptionRaw = map["exampleDescription"] as? List<*>
    val description = descriptionRaw?.mapNotNull { toStringValue(it) } ?: emptyList()
    return CRStep(
      title = toStringValue(map["title"]) ?: "",
      titleEn = toStringValue(map["titleEn"]),
      status = status,
      isMultiple = toBooleanValue(map["isMultiple"], false),
      maxPhotoNumber = toIntValue(map["maxPhotoNumber"]),
      activeIcon = toStringValue(map["activeIcon"]),
      inactiveIcon = toStringValue(map["inactiveIcon"]),
      overlayUrl = toStringValue(map["overlayUrl"]),
      examplePhotoName = toStringValue(map["examplePhotoName"]),
      exampleDescription = description,
      photos = photos
    )
  }

  private fun normalizeGroup(item: Any?): CRGroup? {
    val map = item as? Map<String, Any?> ?: return null
    val stepsRaw = map["steps"] as? List<*>
    val steps = stepsRaw?.mapNotNull { normalizeStep(it) } ?: emptyList()
    return CRGroup(
      title = toStringValue(map["title"]) ?: "",
      titleEn = toStringValue(map["titleEn"]),
      description = toStringValue(map["description"]),
      icon = toStringValue(map["icon"]),
      isOptional = toBooleanValue(map["isOptional"], false),
      steps = steps
    )
  }

  /**
   * A missing id gets a fresh "record_<millis>" value, so the same id-less data normalized twice
   * yields different ids; missing timestamps both take the same now value.
   */
  private fun normalizeRecord(dataMap: Map<String, Any?>): ClaimRecordModel {
    val groups = (dataMap["groups"] as? List<*>)?.mapNotNull { normalizeGroup(it) } ?: emptyList()
    val now = nowIsoString()
    return ClaimRecordModel(
      id = toStringValue(dataMap["id"]) ?: "record_${System.currentTimeMillis()}",
      type = toStringValue(dataMap["type"]) ?: "local",
      claimId = toStringValue(dataMap["claimId"]),
      recordId = toStringValue(dataMap["recordId"]),
      title = toStringValue(dataMap["title"]) ?: "",
      description = toStringValue(dataMap["description"]) ?: "",
      uploadStatus = toStringValue(dataMap["uploadStatus"]) ?: "WAITING",
      groups = groups,
      createdAt = toStringValue(dataMap["createdAt"]) ?: now,
      updatedAt = toStringValue(dataMap["updatedAt"]) ?: now
    )
  }

  /**
   * A missing file gives an empty map in both modes, so only a file that exists but cannot be
   * parsed separates reads from writes.
   */
  private fun readRecordMap(unreadableAsEmpty: Boolean = false): MutableMap<String, ClaimRecordModel> {
    val file = recordsIndexFile()
    if (!file.exists()) {
      return mutableMapOf()
    }

    // The TypeToken keeps the generic map type, which erasure would otherwise lose, for Gson.
    val type = object : TypeToken<MutableMap<String, Any?>>() {}.type
    // An unreadable or malformed index reads as empty (a delete then finds nothing to remove),
    // but an upsert or update fails instead of writing over the records still in the file.
    val parsed = runCatching<MutableMap<String, Any?>?> {
      gson.fromJson<MutableMap<String, Any?>>(file.readText(), type)
    }.getOrElse { if (unreadableAsEmpty) null else throw IOException("Unreadable records index", it) } ?: mutableMapOf()

    val output = mutableMapOf<String, ClaimRecordModel>()
    // The file's key stays the map key even if the normalized id differs; a non-object value
    // normalizes from an empty map and gets a generated id.
    parsed.forEach { (key, value) ->
      val dataMap = value as? Map<String, Any?> ?: emptyMap()
      output[key] = normalizeRecord(dataMap)
    }
    return output
  }

  @Throws(IOException::class)
  private fun writeRecordMap(map: MutableMap<String, ClaimRecordModel>) {
    val file = recordsIndexFile()
    // Replaces the whole file in one write, so callers must pass the full map they have just read,
    // or entries left out are lost.
    file.writeText(gson.toJson(map))
  }

  fun getAllRecords(): MutableMap<String, ClaimRecordModel> {
    return readRecordMap(unreadableAsEmpty = true)
  }

  fun getRecord(id: String): ClaimRecordModel? {
    return readRecordMap(unreadableAsEmpty = true)[id]
  }

  @Throws(IOException::class)
  fun upsertRecordFromParams(params: JSONObject): ClaimRecordModel {
    val dataMap = jsonObjectToMap(params)

    val now = nowIsoString()
    // A blank id counts as missing, so " " gets a new "record_<millis>" id.
    val id = toStringValue(dataMap["id"])?.takeIf { it.isNotBlank() } ?: "record_${System.currentTimeMillis()}"
    val current = readRecordMap()
    val existing = current[id]

    // Keys not overridden here pass straight to normalizeRecord; a createdAt in params is always
    // replaced by the stored creation time or now.
    val mergedMap: MutableMap<String, Any?> = HashMap(dataMap)
    mergedMap["id"] = id
    mergedMap["type"] = toStringValue(dataMap["type"]) ?: existing?.type ?: "local"
    mergedMap["uploadStatus"] = toStringValue(dataMap["uploadStatus"]) ?: existing?.uploadStatus ?: "WAITING"
    mergedMap["createdAt"] = existing?.createdAt ?: now
    mergedMap["updatedAt"] = now

    val converted = normalizeRecord(mergedMap)
    current[id] = converted
    writeRecordMap(current)
    return converted
  }

  @Throws(IOException::class)
  fun upsertRecordFromMap(map: Map<*, *>): ClaimRecordModel {
    // Keys that are not Strings are skipped.
    val dataMap = LinkedHashMap<String, Any?>()
    map.forEach { (k, v) ->
      if (k is String) {
        dataMap[k] = v
      }
    }

    val current = readRecordMap()
    // When the map has no id, normalizeRecord generates one, no stored entry matches, and the
    // record is added as new.
    val converted = normalizeRecord(dataMap)
    // A map without createdAt keeps the stored record's creation time, as the params upsert does.
    val createdAt = toStringValue(dataMap["createdAt"]) ?: current[converted.id]?.createdAt ?: converted.createdAt
    // updatedAt is always set to now, whatever the input map held.
    current[converted.id] = converted.copy(createdAt = createdAt, updatedAt = nowIsoString())
    writeRecordMap(current)
    return current[converted.id]!!
  }

  @Throws(IOException::class)
  fun updateRecord(record: ClaimRecordModel): ClaimRecordModel {
    val current = readRecordMap()
    // The record's own id is the key, so an unknown id inserts a new entry; createdAt comes from
    // the passed record, not from the stored one.
    val updated = record.copy(updatedAt = nowIsoString())
    current[updated.id] = updated
    writeRecordMap(current)
    return updated
  }

  @Throws(IOException::class)
  fun deleteRecord(id: String): Boolean {
    // With an unreadable index nothing is found, so the call returns false and touches no folders.
    val current = readRecordMap(unreadableAsEmpty = true)
    val removed = current[id] ?: return false

    current.remove(id)
    writeRecordMap(current)

    // Both recordId and id are tried as folder names; when they are equal, the second pass finds
    // the folder already gone.
    listOfNotNull(removed.recordId, removed.id).forEach { dirName ->
      val dir = File(photosRootDir(), dirName)
      // Keeps deleteRecursively from reaching the root itself or anything outside it, for example
      // through a name containing "..".
      if (dir.exists() && isRecordDirInsidePhotosRoot(dir)) {
        dir.deleteRecursively()
      }
    }
    return true
  }

  @Throws(IOException::class)
  private fun isRecordDirInsidePhotosRoot(dir: File): Boolean {
    val root = photosRootDir().canonicalFile
    val target = dir.canonicalFile
    return target != root && target.toPath().startsWith(root.toPath())
  }

  /**
   * An absolute name is returned as is, without checking that it exists. Otherwise the recordId
   * folder is checked first, then the id folder. If neither holds the file, the path under the
   * first candidate is returned; for recordId "R1", id "record_5" and "a.jpg", that is
   * <root>/R1/a.jpg.
   */
  fun resolvePhotoAbsolutePath(record: ClaimRecordModel, fileName: String): String {
    val directFile = File(fileName)
    if (directFile.isAbsolute) {
      return directFile.absolutePath
    }

    val subDirs = mutableListOf<String>()
    if (!record.recordId.isNullOrBlank()) {
      subDirs.add(record.recordId)
    }
    subDirs.add(record.id)

    // distinct stops the same folder from being checked twice when recordId equals id.
    for (subDir in subDirs.distinct()) {
      val file = File(File(photosRootDir(), subDir), fileName)
      if (file.exists()) {
        return file.absolutePath
      }
    }

    val fallbackDir = subDirs.firstOrNull() ?: record.id
    return File(File(photosRootDir(), fallbackDir), fileName).absolutePath
  }

  /**
   * Round-trips through JSON, so numbers come back as Double and Gson's default output leaves out
   * null fields.
   */
  fun toAnyMap(record: Any): Map<String, Any> {
    val type = object : TypeToken<Map<String, Any>>() {}.type
    return gson.fromJson(gson.toJson(record), type)
  }
}
