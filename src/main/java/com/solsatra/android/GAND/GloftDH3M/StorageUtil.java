/*
 * Static helpers for plain-text files and for reading SharedPreferences through a context stored
 * with setContext. readPreference uses that context, so setContext must run first. writeFile and
 * readFile report failure through their return values, false or null, instead of exceptions.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public final class StorageUtil
{
  private static Context appContext = null;

  /**
   * Creates missing parent directories and the file first, ignoring any error there, then
   * overwrites the whole file with text in the platform default charset; returns true only if the
   * write and flush succeed.
   */
  public static boolean writeFile(String filename, String text)
  {
      try {
          String str = "WriteFile(), File = " + filename;
          File file = new File(filename);
          if(file.exists() != true) {
              new File(file.getParent()).mkdirs();
              file.createNewFile();
          }
      } catch (Exception e) {
          //do nothing
      }

      try (FileOutputStream fileStream = new FileOutputStream(filename);
          OutputStreamWriter writer = new OutputStreamWriter(fileStream)) {
          writer.append(text);
          writer.flush();

          return true;
      } catch (Exception e) {
          return false;
      }
  }

  public static String readPreference(String key, String prefsName)
  {
      // A missing key yields "" rather than null.
      return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
  }
  
  public static Context getContext()
  {
    return appContext;
  }

  public static String readFile(String filename)
  {
      String str = null;
      try {
          File file = new File(filename);
          byte[] data = new byte[(int)file.length()];
          try (FileInputStream fileStream = new FileInputStream(file)) {
              fileStream.read(data);
          }
          str = new String(data);
      } catch (Exception e) {
      }

      return str;
  }
  
  public static void setContext(Context context)
  {
    appContext = context;
  }
}
