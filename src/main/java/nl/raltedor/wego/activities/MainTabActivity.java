/*
 * Builds the app's main tabbed screen, whose set of tabs depends on the user read from the
 * application's service, and keeps the selected tab highlighted. onCreate loads the five tab icons
 * once into static fields shared by all instances, reads the user, and registers itself as the
 * tab-change listener. It then adds the Home and new-reservation tabs, followed by either the
 * rent-list and my-cars tabs or the reservations and rating tabs. Each get...Tab method pairs a
 * label and icon with an Intent for the activity shown in that tab. colorTabs repaints the
 * backgrounds after creation and on every tab change, and switchTo lets child activities move the
 * selection by index.
 */
package nl.raltedor.wego.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.User;

public class MainTabActivity extends TabActivity implements OnTabChangeListener {

   private static final String WE_GO = "WeGo";
   private static Drawable     homeIcon;
   private static Drawable     calendarIcon;
   private static Drawable     reviewIcon;
   private static Drawable     newIcon;
   private static Drawable     myCarIcon;
   private User                currentUser;

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);

      // The icons are static and loaded only while still null, so later instances in the same
      // process reuse the first Drawables.
      if (homeIcon == null) {
         homeIcon = getResources().getDrawable(R.drawable.home_selected);
      }
      if (newIcon == null) {
         newIcon = getResources().getDrawable(R.drawable.create_selected);
      }
      if (calendarIcon == null) {
         calendarIcon = getResources().getDrawable(R.drawable.calendar_selected);
      }
      if (reviewIcon == null) {
         reviewIcon = getResources().getDrawable(R.drawable.star_selected);
      }
      if (myCarIcon == null) {
         myCarIcon = getResources().getDrawable(R.drawable.delivery_selected);
      }

      // This must run before any tab is built, because getNewReservationTab and the branches below
      // read currentUser. It may be null, and a null user gets the reservations and rating tabs.
      currentUser = ((WeGoApplication) getApplicationContext()).getBmuService().getUser();

      getTabHost().setOnTabChangedListener(this);

      getTabHost().addTab(getHomeTab());
      getTabHost().addTab(getNewReservationTab());

      // The literal always starts with WE_GO, so only the user decides. A non-null user who is not
      // a driver gets Home(0), new(1), rent list(2) and my cars(3). Anyone else gets Home(0),
      // new(1), reservations(2) and rating(3). Child activities that call switchTo rely on this
      // order.
      if ("WeGo-Public".startsWith(WE_GO) && (currentUser != null) && !currentUser.isDriver()) {
         //add rentable cars
         getTabHost().addTab(getRentListTab());
      }
      else {
         getTabHost().addTab(getReservationsListTab());
         getTabHost().addTab(getRatingAndReviewTab());
      }
      if ("WeGo-Public".startsWith(WE_GO) && (currentUser != null) && !currentUser.isDriver()) {
         //add my cars
         getTabHost().addTab(getMyCarsTab());
      }

      colorTabs();

   }

   /**
    * The index follows the order in which onCreate added the tabs.
    */
   public final void switchTo(int tab) {
      getTabHost().setCurrentTab(tab);
   }

   @Override
   public void onTabChanged(String tabId) {
      colorTabs();
   }

   protected final TabSpec getRentListTab() {
      TabSpec rentList = getTabHost().newTabSpec(getString(R.string.tabspec_rent_list));
      rentList.setIndicator(getString(R.string.tabspec_rent_list), calendarIcon);
      Intent rentListIntent = new Intent(this, RentListActivity.class);
      rentList.setContent(rentListIntent);
      return rentList;
   }

   protected final TabSpec getMyCarsTab() {
      TabSpec myCars = getTabHost().newTabSpec(getString(R.string.tabspec_my_cars));
      myCars.setIndicator(getString(R.string.tabspec_my_cars), myCarIcon);
      Intent myCarsIntent = new Intent(this, OwnerResourcesListActivity.class);
      myCars.setContent(myCarsIntent);
      return myCars;
   }

   protected final TabSpec getRatingAndReviewTab() {
      TabSpec ratingAndReview = getTabHost().newTabSpec(getString(R.string.tabspec_rating_and_review));
      ratingAndReview.setIndicator(getString(R.string.tabspec_rating_and_review), reviewIcon);
      Intent ratingAndReviewIntent = new Intent(this, RatingAndReviewActivity.class);
      ratingAndReview.setContent(ratingAndReviewIntent);
      return ratingAndReview;
   }

   protected final TabSpec getReservationsListTab() {
      TabSpec reservationsSpec = getTabHost().newTabSpec(getString(R.string.tabspec_reservations));
      reservationsSpec.setIndicator(getString(R.string.tabspec_reservations), calendarIcon);
      Intent reservationsIntent = new Intent(this, ReservationList.class);
      reservationsSpec.setContent(reservationsIntent);
      return reservationsSpec;
   }

   protected final TabSpec getHomeTab() {
      TabSpec homeSpec = getTabHost().newTabSpec(getString(R.string.tabspec_home));
      homeSpec.setIndicator(getString(R.string.tabspec_home), homeIcon);
      Intent homeIntent = new Intent(this, HomeActivity.class);
      homeSpec.setContent(homeIntent);
      return homeSpec;
   }

   /**
    * The tag and the indicator share one label, so the owner variant gets a different tag. A
    * driver opens NewReservation; a null or non-driver user opens NewOwnReservation.
    */
   protected final TabSpec getNewReservationTab() {
      String label = getString(R.string.tabspec_new_reservation);
      //special case for rental
      if ("WeGo-Public".startsWith(WE_GO) && (currentUser != null) && !currentUser.isDriver()) {
         label = getString(R.string.tabspec_new_reservation_owner);
      }

      TabSpec newSpec = getTabHost().newTabSpec(label);
      newSpec.setIndicator(label, newIcon);
      Intent newIntent = new Intent(this, currentUser != null && currentUser.isDriver() ? NewReservation.class : NewOwnReservation.class);
      newSpec.setContent(newIntent);
      return newSpec;
   }

   /**
    * Every indicator is painted with the unselected colour first, then the current one and the
    * host background are painted gray, so exactly one tab stands out after each change.
    */
   protected void colorTabs() {
      int inactiveColor = getResources().getColor(R.color.tab_unselected);
      int activeColor = Color.GRAY;
      for (int i = 0; i < getTabWidget().getChildCount(); i++) {
         getTabWidget().getChildAt(i).setBackgroundColor(inactiveColor);
      }
      getTabWidget().getChildAt(getTabHost().getCurrentTab()).setBackgroundColor(activeColor);
      getTabHost().setBackgroundColor(activeColor);
   }
}
