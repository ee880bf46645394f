/*
 * Holds the home screen's views: status and error texts, a connect button, a country card with a
 * flag image, and a LocustMascotView, all inside a ScrollView. Inflating passes the new root to
 * bind, which checks the nine children in field order. It then creates an instance only if all are
 * present. Callers reach the content through getRoot and the individual views through the public
 * final fields.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.dalsanor.android.R;
import ru.dalsanor.android.ui.LocustMascotView;

/**
 * Instances come only from bind, so every public field is non-null for the binding's lifetime.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appsSummary;

  @NonNull
  public final TextView channelText;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final LinearLayout countryCard;

  @NonNull
  public final ImageView countryFlag;

  @NonNull
  public final TextView countryStatusText;

  @NonNull
  public final TextView errorText;

  /**
   * Typed as the app's own LocustMascotView, so the view with this id in the layout must be that
   * class for bind to succeed.
   */
  @NonNull
  public final LocustMascotView mascotView;

  @NonNull
  public final TextView statusText;

  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull TextView appsSummary,
      @NonNull TextView channelText, @NonNull MaterialButton connectButton,
      @NonNull LinearLayout countryCard, @NonNull ImageView countryFlag,
      @NonNull TextView countryStatusText, @NonNull TextView errorText,
      @NonNull LocustMascotView mascotView, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.appsSummary = appsSummary;
    this.channelText = channelText;
    this.connectButton = connectButton;
    this.countryCard = countryCard;
    this.countryFlag = countryFlag;
    this.countryStatusText = countryStatusText;
    this.errorText = errorText;
    this.mascotView = mascotView;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, since addView is called on it after
   * inflation.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Kept outside the block so that, after a break, it still holds the id that failed to resolve.
    int id;
    // Nine lookups run in order; the first missing view ends the block, and the remaining ones are
    // not attempted.
    missingId: {
      id = R.id.appsSummary;
      TextView appsSummary = ViewBindings.findChildViewById(rootView, id);
      if (appsSummary == null) {
        break missingId;
      }

      id = R.id.channelText;
      TextView channelText = ViewBindings.findChildViewById(rootView, id);
      if (channelText == null) {
        break missingId;
      }

      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.countryCard;
      LinearLayout countryCard = ViewBindings.findChildViewById(rootView, id);
      if (countryCard == null) {
        break missingId;
      }

      id = R.id.countryFlag;
      // The flag lookup expects an ImageView; a view of another class under this id fails with a
      // cast error rather than the missing-view message.
      ImageView countryFlag = ViewBindings.findChildViewById(rootView, id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.countryStatusText;
      TextView countryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (countryStatusText == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.mascotView;
      // A view with this id that is not a LocustMascotView raises ClassCastException at this
      // assignment.
      LocustMascotView mascotView = ViewBindings.findChildViewById(rootView, id);
      if (mascotView == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root is cast to ScrollView, so bind only accepts the top-level view of this layout, or
      // one of the same shape.
      return new FragmentHomeBinding((ScrollView) rootView, appsSummary, channelText, connectButton,
          countryCard, countryFlag, countryStatusText, errorText, mascotView, statusText);
    }
    // Builds the message from the resource name of the failed id; for example, if only statusText
    // is absent, id is R.id.statusText when this runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
