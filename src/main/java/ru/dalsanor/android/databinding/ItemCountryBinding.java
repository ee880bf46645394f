/*
 * Binds the item_country layout: a LinearLayout row holding a flag image and three text views for
 * a name, a status and a selection mark. inflate builds the row and calls bind, which looks up all
 * four ids in order and builds the binding only when each is present; otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalsanor.android.R;

public final class ItemCountryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView countryFlag;

  @NonNull
  public final TextView countryName;

  /**
   * A TextView, not a checkable widget; the binding stores no selected state of its own.
   */
  @NonNull
  public final TextView countrySelectedMark;

  @NonNull
  public final TextView countryStatus;

  private ItemCountryBinding(@NonNull LinearLayout rootView, @NonNull ImageView countryFlag,
      @NonNull TextView countryName, @NonNull TextView countrySelectedMark,
      @NonNull TextView countryStatus) {
    this.rootView = rootView;
    this.countryFlag = countryFlag;
    this.countryName = countryName;
    this.countrySelectedMark = countrySelectedMark;
    this.countryStatus = countryStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCountryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCountryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the row itself; a given parent only
    // provides layout params until addView.
    View root = inflater.inflate(R.layout.item_country, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The three TextView lookups cannot catch ids swapped between them, since they share one type;
   * only an absent view or a different widget class fails.
   */
  @NonNull
  public static ItemCountryBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.countryFlag;
      ImageView countryFlag = ViewBindings.findChildViewById(rootView, id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.countryName;
      TextView countryName = ViewBindings.findChildViewById(rootView, id);
      if (countryName == null) {
        break missingId;
      }

      id = R.id.countrySelectedMark;
      TextView countrySelectedMark = ViewBindings.findChildViewById(rootView, id);
      if (countrySelectedMark == null) {
        break missingId;
      }

      id = R.id.countryStatus;
      TextView countryStatus = ViewBindings.findChildViewById(rootView, id);
      if (countryStatus == null) {
        break missingId;
      }

      // The root cast comes last, so a row whose root is not a LinearLayout fails with
      // ClassCastException only after all four lookups passed.
      return new ItemCountryBinding((LinearLayout) rootView, countryFlag, countryName,
          countrySelectedMark, countryStatus);
    }
    // For example, "Missing required view with ID: ru.dalsanor.android:id/countryStatus".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
