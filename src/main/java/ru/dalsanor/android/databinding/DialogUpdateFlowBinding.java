/*
 * Holds typed references for the dialog_update_flow layout: a title and a message, a linear
 * progress indicator with separate percent and byte texts, and two action buttons. inflate
 * produces the root LinearLayout and bind locates each child by id. Callers can then update
 * progress and labels through these fields instead of searching the view tree. The binding is
 * built only when all seven children are present.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ru.dalsanor.android.R;

public final class DialogUpdateFlowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final TextView updateBytesText;

  @NonNull
  public final TextView updateMessage;

  /**
   * Percent and byte counts have their own TextViews, so callers update them apart from
   * updateProgressBar.
   */
  @NonNull
  public final TextView updatePercentText;

  /**
   * Typed as the Material LinearProgressIndicator, so its own API is available without casting.
   */
  @NonNull
  public final LinearProgressIndicator updateProgressBar;

  @NonNull
  public final TextView updateTitle;

  private DialogUpdateFlowBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton,
      @NonNull TextView updateBytesText, @NonNull TextView updateMessage,
      @NonNull TextView updatePercentText, @NonNull LinearProgressIndicator updateProgressBar,
      @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.updateBytesText = updateBytesText;
    this.updateMessage = updateMessage;
    this.updatePercentText = updatePercentText;
    this.updateProgressBar = updateProgressBar;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateFlowBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not resolved against a container and
    // the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateFlowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView keeps a single attach path;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_update_flow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateFlowBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each search lets the code after the block report the first missing child,
    // checked from primaryButton through updateTitle.
    missingId: {
      id = R.id.primaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.updateBytesText;
      TextView updateBytesText = ViewBindings.findChildViewById(rootView, id);
      if (updateBytesText == null) {
        break missingId;
      }

      id = R.id.updateMessage;
      TextView updateMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateMessage == null) {
        break missingId;
      }

      id = R.id.updatePercentText;
      TextView updatePercentText = ViewBindings.findChildViewById(rootView, id);
      if (updatePercentText == null) {
        break missingId;
      }

      id = R.id.updateProgressBar;
      LinearProgressIndicator updateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressBar == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every child is found, so a missing child is
      // reported before any cast error.
      return new DialogUpdateFlowBinding((LinearLayout) rootView, primaryButton, secondaryButton,
          updateBytesText, updateMessage, updatePercentText, updateProgressBar, updateTitle);
    }
    // The numeric id becomes a readable resource name for the message, and a missing view is
    // thrown as NullPointerException rather than stored as a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
