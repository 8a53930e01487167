/*
 * Turns a received message into a screen. A message starting with "Beoordeel" opens the rating and
 * review activity, and any other message, including a null or empty one, opens
 * ShowNotificationActivity. The text is passed on as the "message" extra.
 */
package nl.raltedor.wego.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.WakeLocker;

public class NotificationReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {

      String newMessage = intent.getExtras().getString("message");

      WakeLocker.acquire(context);

      Intent notificationIntent;

      if (StringUtils.hasText(newMessage) && newMessage.startsWith("Beoordeel")) {
         notificationIntent = new Intent(context, RatingAndReviewActivity.class);
      } else {
         notificationIntent = new Intent(context, ShowNotificationActivity.class);
      }

      // NEW_TASK is needed because the activity is started from a receiver's Context, not from an
      // activity.
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      notificationIntent.putExtra("message", newMessage);
      context.startActivity(notificationIntent);

      WakeLocker.release();

   }

}
