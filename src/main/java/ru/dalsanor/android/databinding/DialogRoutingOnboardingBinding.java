/*
 * Holds typed references for the dialog_routing_onboarding layout: three page containers, three
 * dot views, navigation buttons and three route rows. bind looks up each plain child directly.
 * Each route row is first found as a View and then wrapped in an ItemOnboardingRouteRowBinding, so
 * its inner views are reached through that nested binding. The root is a ScrollView returned by
 * getRoot(), and no field points to the root itself. Construction succeeds only when every id
 * listed in bind is present.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.dalsanor.android.R;

public final class DialogRoutingOnboardingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final ImageButton closeButton;

  /**
   * dot1 to dot3 are typed only as View, so callers get no widget-specific methods on them.
   */
  @NonNull
  public final View dot1;

  @NonNull
  public final View dot2;

  @NonNull
  public final View dot3;

  @NonNull
  public final LinearLayout page1;

  @NonNull
  public final LinearLayout page2;

  @NonNull
  public final LinearLayout page3;

  @NonNull
  public final MaterialButton primaryButton;

  /**
   * A nested binding for an included row rather than a raw view; the row's own children are read
   * through it.
   */
  @NonNull
  public final ItemOnboardingRouteRowBinding routeChrome;

  @NonNull
  public final ItemOnboardingRouteRowBinding routeGame;

  @NonNull
  public final ItemOnboardingRouteRowBinding routeTelegram;

  @NonNull
  public final MaterialButton skipButton;

  /**
   * Takes fourteen views that bind has already checked; several share a type, so the argument
   * order must match the call in bind.
   */
  private DialogRoutingOnboardingBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton backButton, @NonNull ImageButton closeButton, @NonNull View dot1,
      @NonNull View dot2, @NonNull View dot3, @NonNull LinearLayout page1,
      @NonNull LinearLayout page2, @NonNull LinearLayout page3, @NonNull MaterialButton primaryButton,
      @NonNull ItemOnboardingRouteRowBinding routeChrome, @NonNull ItemOnboardingRouteRowBinding routeGame,
      @NonNull ItemOnboardingRouteRowBinding routeTelegram, @NonNull MaterialButton skipButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.closeButton = closeButton;
    this.dot1 = dot1;
    this.dot2 = dot2;
    this.dot3 = dot3;
    this.page1 = page1;
    this.page2 = page2;
    this.page3 = page3;
    this.primaryButton = primaryButton;
    this.routeChrome = routeChrome;
    this.routeGame = routeGame;
    this.routeTelegram = routeTelegram;
    this.skipButton = skipButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRoutingOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRoutingOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here; attaching happens below, and attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_routing_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRoutingOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order written, and the id set just before each search is the one the
    // exception reports if the block is left early.
    missingId: {
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.dot1;
      View dot1 = ViewBindings.findChildViewById(rootView, id);
      if (dot1 == null) {
        break missingId;
      }

      id = R.id.dot2;
      View dot2 = ViewBindings.findChildViewById(rootView, id);
      if (dot2 == null) {
        break missingId;
      }

      id = R.id.dot3;
      View dot3 = ViewBindings.findChildViewById(rootView, id);
      if (dot3 == null) {
        break missingId;
      }

      id = R.id.page1;
      LinearLayout page1 = ViewBindings.findChildViewById(rootView, id);
      if (page1 == null) {
        break missingId;
      }

      id = R.id.page2;
      LinearLayout page2 = ViewBindings.findChildViewById(rootView, id);
      if (page2 == null) {
        break missingId;
      }

      id = R.id.page3;
      LinearLayout page3 = ViewBindings.findChildViewById(rootView, id);
      if (page3 == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.routeChrome;
      // The row is first found as a plain View, so a missing row still takes the named-id failure
      // path before its nested binding is built.
      View routeChrome = ViewBindings.findChildViewById(rootView, id);
      if (routeChrome == null) {
        break missingId;
      }
      // Any exception from ItemOnboardingRouteRowBinding.bind propagates from this point, before
      // later ids such as skipButton are checked.
      ItemOnboardingRouteRowBinding binding_routeChrome = ItemOnboardingRouteRowBinding.bind(routeChrome);

      id = R.id.routeGame;
      View routeGame = ViewBindings.findChildViewById(rootView, id);
      if (routeGame == null) {
        break missingId;
      }
      ItemOnboardingRouteRowBinding binding_routeGame = ItemOnboardingRouteRowBinding.bind(routeGame);

      id = R.id.routeTelegram;
      View routeTelegram = ViewBindings.findChildViewById(rootView, id);
      if (routeTelegram == null) {
        break missingId;
      }
      ItemOnboardingRouteRowBinding binding_routeTelegram = ItemOnboardingRouteRowBinding.bind(routeTelegram);

      id = R.id.skipButton;
      MaterialButton skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      // The root is cast to ScrollView; a layout whose root has another type fails here even
      // though every child was found.
      return new DialogRoutingOnboardingBinding((ScrollView) rootView, backButton, closeButton, dot1,
          dot2, dot3, page1, page2, page3, primaryButton, binding_routeChrome, binding_routeGame,
          binding_routeTelegram, skipButton);
    }
    // getResourceName expands the numeric id to its full resource name; for example, a layout
    // without skipButton gives a message ending in that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
