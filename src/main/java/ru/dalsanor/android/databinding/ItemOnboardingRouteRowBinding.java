/*
 * Binds the item_onboarding_route_row layout, a LinearLayout row with two text views for an app
 * name and a route label. inflate builds the row and calls bind, which checks both ids before
 * building the binding and otherwise throws a NullPointerException naming the missing one.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalsanor.android.R;

public final class ItemOnboardingRouteRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView routeLabel;

  /**
   * Private; only bind calls it, after both lookups returned views.
   */
  private ItemOnboardingRouteRowBinding(@NonNull LinearLayout rootView, @NonNull TextView appName,
      @NonNull TextView routeLabel) {
    this.rootView = rootView;
    this.appName = appName;
    this.routeLabel = routeLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOnboardingRouteRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOnboardingRouteRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the row is added through addView, so parent must not be null then.
    View root = inflater.inflate(R.layout.item_onboarding_route_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOnboardingRouteRowBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.routeLabel;
      TextView routeLabel = ViewBindings.findChildViewById(rootView, id);
      if (routeLabel == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a LinearLayout.
      return new ItemOnboardingRouteRowBinding((LinearLayout) rootView, appName, routeLabel);
    }
    // If appName is absent the routeLabel check never runs, so the message ends with
    // ru.dalsanor.android:id/appName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
