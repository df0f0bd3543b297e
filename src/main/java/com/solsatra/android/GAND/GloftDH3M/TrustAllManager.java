/*
 * X509 trust manager that delegates every check to the first X509TrustManager of the platform
 * default TrustManagerFactory, initialised with a null KeyStore so the system's default trust
 * store is used. A new factory is built on every call, so results follow the current system store.
 * Setup failures surface as CertificateException from the checks, while getAcceptedIssuers turns
 * them into an empty array.
 */
package com.solsatra.android.GAND.GloftDH3M;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager
  implements X509TrustManager
{
  /**
   * Throws CertificateException either wrapping a factory failure or when the factory offers no
   * X509TrustManager.
   */
  private static X509TrustManager platformTrustManager() throws CertificateException
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager tm : factory.getTrustManagers())
      {
        if (tm instanceof X509TrustManager)
          return (X509TrustManager) tm;
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new CertificateException(e);
    }
    throw new CertificateException("No X509TrustManager available");
  }

  @Override
  public final void checkClientTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString) throws CertificateException
  {
    platformTrustManager().checkClientTrusted(paramArrayOfX509Certificate, paramString);
  }
  
  @Override
  public final void checkServerTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString) throws CertificateException
  {
    platformTrustManager().checkServerTrusted(paramArrayOfX509Certificate, paramString);
  }
  
  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    try
    {
      return platformTrustManager().getAcceptedIssuers();
    }
    catch (CertificateException e)
    {
      return new X509Certificate[0];
    }
  }
}
