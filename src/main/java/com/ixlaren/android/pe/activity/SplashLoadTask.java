/*
 * Loads the game's configuration and data on a background thread while a splash screen shows
 * numbered progress, then opens the world list or shows an error. loadResources runs fixed steps:
 * local config, server config, data file updates, map and image caches, buildings, troops, techs
 * and heroes. Each step runs only if all earlier ones succeeded, and the method returns the step
 * number it reached. Progress goes out as Integer arrays of step, message resource and, for
 * updates, version and file counts, which updateProgress turns into status text. finishLoading
 * compares the final step with maxProgress to move on, offer a retry, or offer only exit.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.FileUtils;
import com.ixlaren.android.pe.data.MapLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class SplashLoadTask extends AsyncTask {
   final SplashActivity activity;
   private final int maxProgress;
   
   SplashLoadTask(SplashActivity activity) {
      this.activity = activity;
      
      // There are nine steps: config and server are 1, the update is 2, and map, images,
      // buildings, troops, techs, heroes and done bring the count to 9. A full run therefore ends
      // exactly at maxProgress.
      maxProgress = 9;
   }

   /**
    * Posts the from and to versions to the upgrade URL and gets back a manifest; a null reply
    * counts as failure, otherwise the result of downloading its files is returned.
    */
   private boolean downloadUpdates(int step, int from, int toVersion) {
      boolean result = false;
      Map params = new HashMap();
      params.put("from", from);
      params.put("to", toVersion);
      
      final String upgradeUrl = (String) activity.getText(R.string.upgrade_url);
      Map manifest = activity.serverApi.postJson(upgradeUrl, params);
      
      if (manifest != null) {
        result = downloadFiles(step, upgradeUrl, manifest);
      }

      return result;
   }

   /**
    * Manifest keys are version numbers as strings, each mapping file names to expected byte sizes.
    * The result starts true and turns false on any failed download or write, but the loop
    * continues through the remaining files; an empty manifest returns true.
    */
   private boolean downloadFiles(int step, String upgradeUrl, Map manifest) {
      int version;
      Map files;
      boolean result = true;       
      for (String key : (Set<String>)manifest.keySet()) {
        version = Integer.valueOf(key);
        files = (Map)manifest.get(key);
        final int fileCount = files.size();
        int fileNo = 0;
        
        // re-download a file only if a local copy exists and its size
        // differs from the size given in the manifest
        for (String fileName : (Set<String>)files.keySet()) {
           final int fileSize = (Integer) files.get(fileName);
           // fileNo counts every entry, skipped ones included, so progress shows the position in
           // the manifest list, such as 2 of 4.
           fileNo++;
           
           // Names that are absolute or climb out with ".." are passed over and do not count as a
           // failure.
           if (!isRelativeName(fileName)) {
              continue;
           }
           
           // get the size of the local file to compare with the server copy
           final int currentFileSize = FileUtils.getFileSize(fileName);
           if (currentFileSize > 0 && currentFileSize != fileSize) {
              final byte[] byteArray = activity.serverApi.getBytes(upgradeUrl + "/" + fileName);
              // A missing or short download counts as a failure and nothing is written: a manifest
              // size of 2048 with 2000 bytes received fails.
              if (byteArray == null || byteArray.length != fileSize) {
                 publishProgress(new Integer[]{step, R.string.loading_update_download,
                       version, fileCount, fileNo});
                 result = false;
              } else {
                 final boolean success = FileUtils.writeFile(fileName, byteArray);
                 if (!success) {
                    publishProgress(new Integer[]{step, R.string.loading_update_save,
                          version, fileCount, fileNo});
                    result = false;
                 } else {
                    publishProgress(new Integer[]{step, R.string.loading_update,
                          version, fileCount, fileNo});
                 }
              }
           }
        }
     }
      return result;
   }
   
   /**
    * Accepts only non-empty names that are not absolute, do not start with a slash or backslash,
    * and have no ".." segment; "data/map.bin" passes, while "data/../x" and "/x" do not.
    */
   private static boolean isRelativeName(String name) {
      if (name == null || name.length() == 0 || new File(name).isAbsolute()
            || name.startsWith("/") || name.startsWith("\\")) {
         return false;
      }
      // Splits on both separators, so "a\..\b" is caught as well as "a/../b".
      for (String part : name.split("[/\\\\]")) {
         if (part.equals("..")) {
            return false;
         }
      }
      return true;
   }
   
   protected Integer loadResources(String... params) {
      boolean result = true;
      int step = 1;
      
      publishProgress(new Integer[]{step, R.string.loading_config});
      activity.appConfig.loadTypeFlags();
      activity.appConfig.loadLevelFlags();
      activity.appConfig.loadShowOwner();
      
      publishProgress(new Integer[]{step, R.string.loading_server});
      // A failed server config leaves step at 1, which finishLoading treats as a connection error.
      final String server = activity.resolveServerUrl();
      result &= activity.loadConfig(server);
      
      // check for updated data files once the server config is loaded
      if (result) {
         step++;
         publishProgress(new Integer[]{step, R.string.loading_update});
         
         int currentVersion = 0;
         // Any exception while reading the stored version leaves it at 0, so every version from 0
         // is requested.
         try {
            currentVersion = (int) activity.appConfig.getDouble("version", 0.0);
         } catch (Exception e) {}
         
         // Downloads only when the server has newer data: a stored version 1 with dataVersion 3
         // posts from 1 to 3. A failed update returns step 2.
         if (activity.appConfig.dataVersion > currentVersion) {
            result &= downloadUpdates(step, currentVersion, activity.appConfig.dataVersion);
         }
      }

      // create and load the MapLoader
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_map});

         MapLoader instance = MapLoader.getInstance(activity.getApplicationContext());
         // A null instance leaves result unchanged, so loading continues without clearing.
         if (instance != null) {
            instance.clear();
            result &= true;
         }
      }
      
      // create and load the image cache
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_image});
         
         BitmapCache instance = BitmapCache.getInstance(activity.getApplicationContext());
         if (instance != null) {
            instance.clear();
            result &= true;
         }
      }
      
      // load buildings
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_building});

         // From here on a null load stops the sequence at step 5 or higher, which finishLoading
         // reports as a data error rather than a connection error.
         result &= (activity.appConfig.loadBuildings() != null);
      }
      
      // load troops
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_troop});
         result &= (activity.appConfig.loadTroops(activity.getApplicationContext()) != null);
      }
      
      // load technology
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_tech});
         result &= (activity.appConfig.loadTechs(activity.getApplicationContext()) != null);
      }
      
      // load cities
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_city});
         result &= (activity.appConfig.loadHeroes(activity.getApplicationContext()) != null);
      }
      
      if (result) {
         publishProgress(new Integer[]{++step, R.string.loading_done});
      }
      
      // The returned step is the last one started; a failed troop load returns 6.
      return step;
   }
   
   /**
    * Receives the step from loadResources: 9 or more opens WorldListActivity, carrying over this
    * activity's intent extras, and closes the splash.
    */
   protected void finishLoading(Integer result) {
      if (result >= maxProgress) {
         Intent intent = new Intent(activity, WorldListActivity.class);
         if (activity.getIntent().getExtras() != null) {
            intent.putExtras(activity.getIntent().getExtras());
         }
         activity.startActivity(intent);
         activity.finish();
      } else {
         // Steps 1 and 2 fail on the server, so the user may retry with a fresh task or cancel;
         // failures at later steps only offer exit.
         if (result == 1 || result == 2) {
            try {
               CharSequence title = activity.getText(R.string.err_conn_title);
               CharSequence message = activity.getText(R.string.err_conn);
               new AlertDialog.Builder(activity)
               .setTitle(title)
               .setMessage(message)
               .setPositiveButton(R.string.alert_button_retry, 
                  new SplashRetryListener(this))
               .setNegativeButton(R.string.alert_button_cancel,
                  new SplashCancelListener(this))
               .show();
            } catch (Exception e) {
               // If the dialog cannot be shown, the error is only logged under the tag "P".
               Log.e("P", e.toString());
               e.printStackTrace();
            }
         } else {
            CharSequence title = activity.getText(R.string.err_conn_title);
            CharSequence message = activity.getText(R.string.err_data);
            new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.alert_button_ok, new SplashExitListener(this))
            .show();
         }
      }
   }
   
   /**
    * values[0] is the step for the bar and values[1] a string resource. Update messages with five
    * values add the version and file position: version 3, file 2 of 4 appends "v3 (2/4)" to the
    * text.
    */
   protected void updateProgress(Integer... values) {
      activity.progressBar.setProgress(values[0]);
      
      if (values.length >= 2) {
         if ((values[1] == R.string.loading_update || 
               values[1] == R.string.loading_update_download || 
               values[1] == R.string.loading_update_save) && values.length >= 5) {
            String text = activity.getString(values[1]);
            text = text + "v" + values[2] + " (" + values[4] + "/" + values[3] + ")"; 
            
            activity.statusText.setText(text);
         } else {
            activity.statusText.setText(values[1]);
         }
      }
   }

   @Override
   protected Object doInBackground(Object... params) {
      // The params arrive as Object[]; the cast holds because execute is called with a String[],
      // as SplashRetryListener does.
      return loadResources((String[])params);
   }

   @Override
   protected void onPostExecute(Object result) {
      finishLoading((Integer)result);
   }

   @Override
   protected void onPreExecute() {
      // Sets the bar's range before any progress is published, so step 9 fills it.
      activity.progressBar.setMax(maxProgress);
   }

   @Override
   protected void onProgressUpdate(Object... values) {
      updateProgress((Integer[])values);
   }
}
