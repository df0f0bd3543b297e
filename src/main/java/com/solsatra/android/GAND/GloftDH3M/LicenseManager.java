/*
 * Keeps a per-device license record: a usage counter, a license token and a server address, stored
 * encrypted in SharedPreferences among random filler entries. The constructor registers itself as
 * the static instance that the static saveState relies on, builds the AesCipher from keyPrefix
 * plus the device id, and either writes a fresh record or restores the counter with loadState.
 * Other code then sets the status and token, calls incrementCounter, and asks isRestricted or
 * getStatusMessage. keyPrefix and defaultToken are read in the constructor, so they have to be
 * assigned before it runs.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class LicenseManager
{
  /**
   * Last constructed manager; saveState and getInstance depend on a constructor having run.
   */
  private static LicenseManager instance = null;
  public static String keyPrefix = "";
  public static String defaultToken = "";
  /**
   * Set only by the constructor from the TLS resource and null until then.
   */
  private static String tlsProtocol = null;
  public static boolean enabled = false;
  public static final HostnameVerifier allowAllHostnameVerifier = new AllowAllHostnameVerifier();
  private static String extra = null;
  /**
   * Status 0 makes incrementCounter do nothing, 1 maps to the invalid-license message and exempts
   * isRestricted, and 2 maps to the server-validation message.
   */
  private int licenseStatus;
  private String prefsName = null;
  private String piracyServer = null;
  private int version = 0;
  private int retryLimit = 2;
  private boolean validated = false;
  private Context mContext;
  private Random random;
  private String deviceId;
  private AesCipher cipher;
  private SharedPreferences prefs;
  /**
   * Usage count, saved in gl_l and copied into most filler entries; a fresh record starts it at 0.
   */
  private int counter;
  private String licenseToken;
  
  public LicenseManager(Context paramContext)
  {
    this.mContext = paramContext;
	instance = this;
	// Seeded from the clock, it supplies the random values mixed into each stored entry.
	random = new Random(System.currentTimeMillis());
	deviceId = DeviceInfo.getDeviceId();
    // The key depends on keyPrefix and the device id, so both must match across runs for loadState
    // and getStoredData to read earlier data.
    cipher = new AesCipher(keyPrefix + deviceId);
    prefsName = getString2(R.string.PREF_NAME);
    piracyServer = getString2(R.string.SERVER_PIRACY);
    tlsProtocol = getString2(R.string.TLS);
    prefs = this.mContext.getSharedPreferences(prefsName, 0);

      // Every saveState writes gl_a, so its absence marks a first run; the counter 0 and
      // defaultToken are then persisted right away.
      if (prefs.getString(getString2(R.string.gl_a), null) == null) {
          counter = getZeroValue();
          licenseToken = defaultToken;
          saveState();
      }
      else {
          loadState();
      }
      return;
  }
  
  /**
   * Resolves a string resource id from its name, using the type name held in the string_string
   * resource; Android returns 0 when no such resource exists.
   */
  private int getStringId(String paramString) {
    return this.mContext.getResources().getIdentifier(paramString, getString2(R.string.string_string), this.mContext.getPackageName());
  }
  
  public static void setExtra(String paramString) {
    extra = paramString;
  }
  
  /**
   * Restores only the counter from gl_l, whose plaintext is a random long, the device id and the
   * counter joined by SHARP_CHAR; three parts with this device id in the middle and "5" last set
   * the counter to 5. A different device id or a part count other than three resets it to 0, while
   * a missing entry, a null decrypt result or an unparsable number leaves it unchanged because the
   * exception is ignored.
   */
  private void loadState() {
	  String token = this.prefs.getString(getString2(R.string.gl_l), null);
	  try {
	      if (token != null) {
	          token = cipher.decrypt(token);

                  String components[] = token.split(getString2(R.string.SHARP_CHAR));
                  if (components.length != 3 || !(components[1].compareTo(this.deviceId) == 0)) {
                      this.counter = getZeroValue();
                      }
                  else {
                      this.counter = Integer.parseInt(components[2]);
                  }
              }
	  }catch(Exception e){}

  }
  
  // Only gl_d, gl_l and gl_s carry real data; the other entries are random filler.
  public static void saveState() {
    SharedPreferences.Editor localEditor = instance.prefs.edit();
    localEditor.putString(instance.getString2(R.string.gl_a), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_b), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_c), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    // gl_d holds four parts, a random long, the device id, a random int and the token, which
    // getStoredData splits; a null token is stored as the text null, and a token containing
    // SHARP_CHAR yields more than four parts, so getStoredData returns "".
    localEditor.putString(instance.getString2(R.string.gl_d), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.deviceId + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.licenseToken));
    localEditor.putString(instance.getString2(R.string.gl_e), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_f), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_g), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_h), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_i), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_j), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_k), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    // gl_l is the only three-part entry and the only one loadState reads back.
    localEditor.putString(instance.getString2(R.string.gl_l), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.deviceId + instance.getString2(R.string.SHARP_CHAR) + instance.counter));
    localEditor.putString(instance.getString2(R.string.gl_m), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_n), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_o), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_p), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_q), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.putString(instance.getString2(R.string.gl_r), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    // The server address is encrypted on its own, with no separator or filler.
    localEditor.putString(instance.getString2(R.string.gl_s), instance.cipher.encrypt(instance.piracyServer));
    localEditor.putString(instance.getString2(R.string.gl_t), instance.cipher.encrypt(instance.random.nextLong() + instance.getString2(R.string.SHARP_CHAR) + instance.counter + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt() + instance.getString2(R.string.SHARP_CHAR) + instance.random.nextInt()));
    localEditor.commit();
    String storedServer = instance.prefs.getString(instance.getString2(R.string.gl_s), null);
    if (storedServer != null)
      instance.cipher.decrypt(storedServer);
  }
  
  /**
   * Installs a process-wide default SSL socket factory for HttpsURLConnection, built for the
   * protocol in tlsProtocol; null key and trust managers make SSLContext use the installed
   * providers' defaults. Before any constructor has set tlsProtocol, SSLContext.getInstance throws
   * and only a stack trace is printed.
   */
  public static void installTrustAllSsl()
  {
    try
    {
      SSLContext localSSLContext = SSLContext.getInstance(tlsProtocol);
      localSSLContext.init(null, (TrustManager[]) null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(localSSLContext.getSocketFactory());
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * The result comes entirely from Animation.verifyLicense.
   */
  public static boolean isValid() {
    boolean bool = Animation.verifyLicense();
    return bool;
  }
  
  public static String getExtra()
  {
    return extra;
  }
  
  public static LicenseManager getInstance()
  {
    return instance;
  }
  
  public final void setValidated(boolean paramBoolean)
  {
    this.validated = paramBoolean;
  }
  
  /**
   * Same lookup as getStringId but for the resource type named by raw_string; 0 means not found.
   */
  public final int getRawResourceId(String paramString)
  {
    return this.mContext.getResources().getIdentifier(paramString, getString2(R.string.raw_string), this.mContext.getPackageName());
  }
  
  /**
   * Sizes the buffer from available() and fills it with one read call; any exception, such as an
   * unknown id, yields null.
   */
  public final byte[] readRawResource(int paramInt)
  {
    try
    {
      InputStream localInputStream = this.mContext.getResources().openRawResource(paramInt);
      byte[] arrayOfByte = new byte[localInputStream.available()];
      localInputStream.read(arrayOfByte, 0, arrayOfByte.length);
      localInputStream.close();
      return arrayOfByte;
    }
    catch (Exception localException) {}
    return null;
  }
  
  public final void setLicenseStatus(int paramInt)
  {
    this.licenseStatus = paramInt;
  }
  
  /**
   * Changes only memory; the token reaches storage on the next saveState.
   */
  public final void setLicenseToken(String paramString)
  {
    this.licenseToken = paramString;
  }
  
  /**
   * Every preference key and separator here is read as a string resource through the stored
   * context.
   */
  public final String getString2(int paramInt)
  {
    return this.mContext.getResources().getString(paramInt);
  }
  
  /**
   * Does nothing while the status is 0; otherwise adds one and rewrites the whole stored record at
   * once. Going past Integer.MAX_VALUE wraps to a negative count, which isRestricted treats as
   * restricted unless the status is 1.
   */
  public final void incrementCounter()
  {
    if (licenseStatus != 0)
    {
      this.counter += 1;
      saveState();
      return;
    }
  }
  
  /**
   * Returns the token part of gl_d only when the decrypted text splits into exactly four parts and
   * the second equals this device id; any other case, including a missing entry or a decrypt that
   * returns null, yields "". SHARP_CHAR goes to String.split, which reads it as a regular
   * expression.
   */
  public final String getStoredData()
  {
    String str = this.prefs.getString(getString2(R.string.gl_d), null);
    String localObject = "";
    try
    {
      if (str != null)
      {
        String[] arrayOfString = cipher.decrypt(str).split(getString2(R.string.SHARP_CHAR));
        localObject = "";
        if (arrayOfString.length == 4)
        {
          localObject = "";
          if (arrayOfString[1].compareTo(this.deviceId) == 0)
            localObject = arrayOfString[3];
        }
      }
      return localObject;
    }
    catch (Exception localException)
    {
      return localObject;
    }
  }
  
  /**
   * True only when the counter is negative and the status is not 1: counter -1 with status 0 or 2
   * gives true, counter -1 with status 1 gives false, and any counter of 0 or more gives false.
   */
  public final boolean isRestricted()
  {
    int i = this.counter;
    boolean bool;
    if (i < 0)
    {
      int j = this.licenseStatus;
      if (j != 1)
        bool = true;
      else
        bool = false;
    }
    else
    {
      bool = false;
    }
    return bool;
  }
  
  public final int getLicenseStatus()
  {
    return this.licenseStatus;
  }
  
  /**
   * Maps status 1 and 2 to resource ids found by the names held in two string resources and any
   * other status to 0, so callers can treat 0 as no message.
   */
  public final int getStatusMessage()
  {
    switch (licenseStatus)
    {
      case 1:
        int id = getStringId(getString2(R.string.INVALID_LICENSE_STRING));
        return id;
      case 2:
        id = getStringId(getString2(R.string.SERVER_VALIDATE_REQUIRED_STRING));
        return id;
      default:
        return 0;
    }
  }
  
  /**
   * Exposes the same clock-seeded generator that produces the stored filler values.
   */
  public final Random getRandom()
  {
    return this.random;
  }
  
  public final String getDeviceId()
  {
    return this.deviceId;
  }
  
  public final String getLicenseToken()
  {
    return this.licenseToken;
  }
  
  /**
   * Value given to a fresh or rejected counter.
   */
  public final int getZeroValue()
  {
    return 0;
  }
  
  /**
   * Fixed at 2; nothing in this class changes it.
   */
  public final int getRetryLimit()
  {
    return this.retryLimit;
  }
  
  public final boolean isValidated()
  {
    return this.validated;
  }
  
  public final String getPiracyServer()
  {
    return this.piracyServer;
  }
}
