/*
 * Lists the cars the current user owns, reusing the home_location layout for the list. onCreate
 * shows a spinner and starts DownloadResourcesTask, which fetches the owner's cars from the
 * application's service on a background thread. Back on the UI thread, the task wraps the cars in
 * a CarResourcesAdapter, sets it on the list, and closes the spinner.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.adapters.CarResourcesAdapter;
import nl.raltedor.wego.model.CarResource;

public class OwnerResourcesListActivity extends DeelautoActivity {

   private static final String LOG_TAG = "OwnerResourcesListActivity";
   private ListView            resourcesTable;
   private ProgressDialog      progDialog;
   private Activity            currentActivity;
   private CarResourcesAdapter resourcesAdapter;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.home_location);
      currentActivity = this;
      
      //analytics
      tracker.trackPageView("/OwnerResourcesListActivity");

      resourcesTable = (ListView) findViewById(R.id.resources_home_location_table);

      progDialog = new ProgressDialog(this);
      progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progDialog.setMessage(getString(R.string.spinner_retreiving_resources));
      // The spinner is shown before the task starts, so the list stays covered until onPostExecute
      // cancels it.
      progDialog.show();

      DownloadResourcesTask task = new DownloadResourcesTask();
      task.execute();

   }

   @Override
   protected void onDestroy() {
      // A screen that goes while the cars still load takes its spinner with it.
      progDialog.dismiss();
      super.onDestroy();
   }

   private class DownloadResourcesTask extends AsyncTask<Object, Integer, List<CarResource>> {

      @Override
      protected List<CarResource> doInBackground(Object... params) {
         // This runs off the UI thread, so the service call does not block the screen.
         return ((WeGoApplication) getApplicationContext()).getBmuService().getCarsOwner();
      }

      @Override
      protected void onPostExecute(List<CarResource> result) {
         // currentActivity is the outer activity, captured in onCreate for use as the adapter's
         // context inside the task.
         resourcesAdapter = new CarResourcesAdapter(currentActivity, R.layout.resource_row, result);
         resourcesTable.setAdapter(resourcesAdapter);
         progDialog.cancel();

      }
   }

}
