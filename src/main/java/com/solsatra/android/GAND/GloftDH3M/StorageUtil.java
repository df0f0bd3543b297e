package com.solsatra.android.GAND.GloftDH3M;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public final class StorageUtil
{
  private static Context appContext = null;

  public static boolean writeFile(String paramString1, String paramString2)
  {
      try {
          String str = "WriteFile(), File = " + paramString1;
          File localFile = new File(paramString1);
          boolean bool = localFile.exists();
          if(bool != true) {
              new File(localFile.getParent()).mkdirs();
              localFile.createNewFile();
          }
      } catch (Exception localException1) {
          //do nothing
      }

      try (FileOutputStream localFileOutputStream = new FileOutputStream(paramString1);
          OutputStreamWriter localOutputStreamWriter = new OutputStreamWriter(localFileOutputStream)) {
          localOutputStreamWriter.append(paramString2);
          localOutputStreamWriter.flush();

          return true;
      } catch (Exception localException2) {
          return false;
      }
  }

  public static String readPreference(String paramString1, String paramString2)
  {
      SharedPreferences localSharedPreferences = appContext.getSharedPreferences(paramString2, 0);
      return localSharedPreferences.getString(paramString1, "");
  }
  
  public static Context getContext()
  {
    return appContext;
  }

  public static String readFile(String filename)
  {
      String str = null;
      try {
          File localFile = new File(filename);
          byte[] arrayOfByte = new byte[(int)localFile.length()];
          try (FileInputStream localFileInputStream = new FileInputStream(localFile)) {
              localFileInputStream.read(arrayOfByte);
          }
          str = new String(arrayOfByte);
      } catch (Exception localException) {
      }

      return str;
  }
  
  public static void setContext(Context paramContext)
  {
    appContext = paramContext;
  }
}
