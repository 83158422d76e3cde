package com.ralvaza.jdbclib

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.security.spec.{InvalidKeySpecException, PKCS8EncodedKeySpec}
import java.security.{InvalidKeyException, KeyFactory, PrivateKey}
import java.util.Base64

import javax.crypto.spec.PBEKeySpec
import javax.crypto.{Cipher, EncryptedPrivateKeyInfo, SecretKeyFactory}
import scalaz.zio.Task

object Encryption {
  private val pem = "-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----".r

  /**
   * Reads a PEM RSA private key: PKCS#8 "ENCRYPTED PRIVATE KEY" is decrypted with the passphrase,
   * a plain "PRIVATE KEY" is read as it is. A wrong passphrase fails with InvalidKeyException.
   */
  def readPrivateKey(path: Path, passphrase: String): Task[PrivateKey] = Task {
    val text = new String(Files.readAllBytes(path), StandardCharsets.US_ASCII)
    val block = pem.findFirstMatchIn(text).getOrElse(throw new InvalidKeySpecException(s"No PEM private key in $path"))
    val der = Base64.getMimeDecoder.decode(block.group(2))
    val spec = block.group(1) match {
      case "ENCRYPTED PRIVATE KEY" =>
        val info = new EncryptedPrivateKeyInfo(der)
        // For PBES2 the parameters name the real scheme, e.g. PBEWithHmacSHA256AndAES_256.
        val scheme = info.getAlgParameters.toString
        val cipher = Cipher.getInstance(scheme)
        cipher.init(Cipher.DECRYPT_MODE,
          SecretKeyFactory.getInstance(scheme).generateSecret(new PBEKeySpec(passphrase.toCharArray)), info.getAlgParameters)
        // A wrong passphrase decrypts to bytes that are no key.
        try info.getKeySpec(cipher)
        catch { case e: InvalidKeySpecException => throw new InvalidKeyException(e.getMessage, e) }
      case _ => new PKCS8EncodedKeySpec(der)
    }
    KeyFactory.getInstance("RSA").generatePrivate(spec)
  }
}
