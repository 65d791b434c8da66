/*
 * Encrypts and decrypts UTF-8 text with AES, with ciphertext carried as Base64, using a key built
 * by keyToSpec from SALT plus the caller's key. decrypt only recovers text encrypted under the
 * same key string.
 */
package com.pelriRen

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest
import java.util.Arrays.copyOf
import org.apache.commons.codec.binary.Base64
object Encrypt_server {

  val SALT = "askldfjjewojrivlmdsiofj*&^%sjlefjewsi(**skeoirjjsfi"

  // AES encryption with a key derived from SALT and the given key

  def encrypt(key: String, value: String): String = {
    val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, keyToSpec(key))
    Base64.encodeBase64String(cipher.doFinal(value.getBytes("UTF-8")))
  }

  def decrypt(key: String, encryptedValue: String): String = {
    val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING")
    cipher.init(Cipher.DECRYPT_MODE, keyToSpec(key))
    new String(cipher.doFinal(Base64.decodeBase64(encryptedValue)), "UTF-8")
  }

  def keyToSpec(key: String): SecretKeySpec = {
    var keyBytes: Array[Byte] = (SALT + key).getBytes("UTF-8")
    val sha: MessageDigest = MessageDigest.getInstance("SHA-1")
    keyBytes = sha.digest(keyBytes)
    // SHA-1 gives 20 bytes, and copyOf cuts them to 16, the 128-bit length AES accepts.
    keyBytes = copyOf(keyBytes, 16)
    // use only first 128 bit
    new SecretKeySpec(keyBytes, "AES")
  }

  def main(args: Array[String]): Unit = {
    // args(0) is the key and args(1) the plaintext; fewer than two arguments throws
    // ArrayIndexOutOfBoundsException.
    println(encrypt(args(0), args(1)))
  }
}
