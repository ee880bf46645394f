/*
 * Holds typed references to the views of the activity_main layout. inflate loads the layout, and
 * bind finds each required child by id and passes them all to the private constructor. The root
 * ConstraintLayout is returned by getRoot() and is also stored as mainRoot, so those two refer to
 * the same view. A layout missing any required id makes bind throw instead of returning a partial
 * binding.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.dalsanor.android.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated or bound root view; it is the same object exposed publicly as mainRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final ConstraintLayout mainRoot;

  @NonNull
  public final FragmentContainerView navHost;

  @NonNull
  public final LinearLayout topHeader;

  @NonNull
  public final TextView updateBanner;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull TextView headerSubtitle,
      @NonNull ConstraintLayout mainRoot, @NonNull FragmentContainerView navHost,
      @NonNull LinearLayout topHeader, @NonNull TextView updateBanner) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.headerSubtitle = headerSubtitle;
    this.mainRoot = mainRoot;
    this.navHost = navHost;
    this.topHeader = topHeader;
    this.updateBanner = updateBanner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not resolved against any
    // container and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that match the parent type
    // without attaching; attaching happens next, and attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this labelled block leaves id
    // naming the first missing view, in the order written.
    missingId: {
      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      // The root itself is reused as mainRoot rather than being searched for; a root that is not a
      // ConstraintLayout fails here with ClassCastException.
      ConstraintLayout mainRoot = (ConstraintLayout) rootView;

      id = R.id.nav_host;
      FragmentContainerView navHost = ViewBindings.findChildViewById(rootView, id);
      if (navHost == null) {
        break missingId;
      }

      id = R.id.topHeader;
      LinearLayout topHeader = ViewBindings.findChildViewById(rootView, id);
      if (topHeader == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      TextView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, headerSubtitle,
          mainRoot, navHost, topHeader, updateBanner);
    }
    // getResourceName expands the int id to its package:type/entry name, so the message names the
    // view; for example, a layout without updateBanner reports that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
