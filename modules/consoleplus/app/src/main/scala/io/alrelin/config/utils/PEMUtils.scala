/*
 * Parses PEM public key text into an RSA key. It strips the BEGIN and END lines and all
 * whitespace, then Base64-decodes the X.509 body.
 */
package io.alrelin.config.utils

import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object PEMUtils {
  def getPublicKey(pem: String): RSAPublicKey = {
    val base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----|\\s", "")
    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder.decode(base64))).asInstanceOf[RSAPublicKey]
  }
}
