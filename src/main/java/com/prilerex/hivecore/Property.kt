/*
 * Keeps a string-to-string map in memory, loaded once at construction from an encrypted file under
 * filesDir/hive and saved back only when write() is called. The file holds the map
 * Java-serialized, then encrypted with Crypto's AES256 under a key built by getCryptoKey. set,
 * remove and delete change only memory, write persists, and each public method is synchronized on
 * the instance.
 */
package com.prilerex.hivecore

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class Property(val fileName: String) {
  private val sId = "78340ad18524p61547"

  private val parentFile: File = File(HiveCoreInitProvider.initContext.filesDir.path + "/hive")
  private val file: File = File(parentFile, fileName)

  /**
   * Stays empty when loading fails at any step; it is replaced by the deserialized map on success.
   */
  private var map: MutableMap<String, String> = mutableMapOf()
  init {
    val e = runCatching {
      if (!parentFile.exists()) {
        parentFile.mkdirs()
      }
      if (!FileStorage.isExistFile(file)) {
        // A missing file is created empty, and the throw routes to the warning log below, leaving
        // the map empty.
        file.createNewFile()
        throw FileNotFoundException("[$fileName] Property File not Found.")
      }
      val readBytes =
        FileStorage.read(file)
          ?: return@runCatching
      val cryptoKey = getCryptoKey()
      val decryptBytes =
        Crypto.decrypt(Crypto.CryptoType.AES256, cryptoKey, readBytes)
          ?: return@runCatching
      val readObject =
        ObjectInputStream(
            ByteArrayInputStream(decryptBytes)
          )
          .use { it.readObject() }
      readObject?.let {
        // A decrypted object that is not a map is ignored silently, with no log.
        if (it !is MutableMap<*, *>) return@runCatching
        @Suppress("UNCHECKED_CAST") map = it as MutableMap<String, String>
        Logger.coreLog("[$fileName] Property init success : $map")
      }
    }
    e.exceptionOrNull()
      ?.let {
        // Only exceptions are logged; errors propagate.
        if (it !is Exception) throw it
        Logger.coreLog("[$fileName] Property init failed. $it", Logger.LogType.Warning)
      }
  }

  private fun getCryptoKey(): ByteArray? {
    // A file written under one key source cannot be decrypted under the other, so loading such a
    // file leaves the map empty.
    val sourceKey = if (Product.isFacebookCloudBuild()) sId else (Platform.androidId ?: sId)
    val keyBytes = Crypto.sha256(sourceKey.toByteArray()) ?: return null
    // A SHA-256 digest is 32 bytes, so its hex form has 64 characters; the first 32, each a single
    // ASCII byte, form a 32-byte key for AES256.
    return with(StringUtil) { keyBytes.toHexString() }
      .substring(0, 32)
      .toByteArray()
  }

  @Synchronized
  fun delete(): Boolean {
    // Memory is cleared first, so even if the file deletion fails, the instance reads as empty.
    map.clear()
    val isDeleted = FileStorage.delete(file)
    Logger.coreLog("[$fileName] Property.delete = $isDeleted", Logger.LogType.Error)
    return isDeleted
  }

  @Synchronized
  fun get(key: String): String? {
    val value = map[key]
    Logger.coreLog("[$fileName] Property.get : $key, $value", Logger.LogType.Debug)
    return value
  }

  @Synchronized
  fun get(key: String, defaultValue: String): String {
    val value: String = get(key) ?: defaultValue
    Logger.coreLog("[$fileName] Property.get(def) : $key, $value", Logger.LogType.Debug)
    return value
  }

  /**
   * Returns a copy, so callers can iterate while other threads modify the map.
   */
  @Synchronized fun keys(): Set<String> = map.keys.toSet()

  @Synchronized
  fun remove(key: String) {
    map.remove(key)
    Logger.coreLog("[$fileName] Property.remove : $key", Logger.LogType.Error)
  }

  @Synchronized
  fun set(key: String, value: String) {
    map[key] = value
    Logger.coreLog("[$fileName] Property.set : $key, $value", Logger.LogType.Debug)
  }

  @Synchronized
  fun write(): Boolean {
    try {
      val cryptoKey = getCryptoKey()
      val byteOutputStream = ByteArrayOutputStream()
      // use() closes and flushes the object stream before toByteArray() is read; reading any
      // earlier could miss buffered bytes.
      ObjectOutputStream(byteOutputStream).use { oos -> oos.writeObject(map) }
      val writeBytes =
        Crypto.encrypt(Crypto.CryptoType.AES256, cryptoKey, byteOutputStream.toByteArray())
      // On encryption failure the existing file is left untouched.
      if (writeBytes == null) {
        Logger.coreLog("[$fileName] Property.write failed.", Logger.LogType.Error)
        return false
      }
      val isWrite = FileStorage.write(file, writeBytes)
      if (!isWrite) {
        Logger.coreLog("[$fileName] Property.write = $isWrite", Logger.LogType.Error)
      }
      return isWrite
    } catch (e: Exception) {
      Logger.coreLog("[$fileName] Property.write Exception. $e", Logger.LogType.Error)
      return false
    }
  }
}
