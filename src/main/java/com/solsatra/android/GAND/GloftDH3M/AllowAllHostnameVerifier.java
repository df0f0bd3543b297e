/*
 * Answers every hostname check by delegating to the platform default verifier captured once at
 * class load, so it accepts exactly what HttpsURLConnection accepts by default.
 */
package com.solsatra.android.GAND.GloftDH3M;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier
  implements HostnameVerifier
{
  private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

  @Override
  public final boolean verify(String paramString, SSLSession paramSSLSession)
  {
    return platformVerifier.verify(paramString, paramSSLSession);
  }
}
