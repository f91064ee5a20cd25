/*
 * Shows a non-cancelable dialog where the user names a captured media item, prefilled from the
 * arguments or with a generated default. Each button reports to the registered SaveNameListener
 * together with the request code read from the arguments. Image request codes also get an edit
 * button. A TextWatcher keeps the save and edit buttons disabled while the name is empty. The
 * listener must be set before any button is pressed or the dialog is cancelled.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import net.brilazo.yottaguard.R;

public class SetNameAlertFragment extends DialogFragment {

  /**
   * Argument key for the index used in the generated default name; the other two keys are literal
   * strings in onCreateDialog.
   */
  public static String MEDIA_INDEX = "media_index";

  private SaveNameListener saveNameListener;
  private EditText name;
  private Dialog dialog;
  private int requestCode;
  private final String noName = "noname";

  public void setSaveNameListener(SaveNameListener saveNameListener) {
    this.saveNameListener = saveNameListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The request code is handed back unchanged in every listener callback so the caller can tell
    // which media action this dialog belongs to.
    requestCode = getArguments().getInt("MEDIA_MODE");

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.fragment_set_name_alert, null);

    name = (EditText) view.findViewById(R.id.media_name);
    String fileName = getArguments().getString("MEDIA_NAME");
    int index = getArguments().getInt(MEDIA_INDEX);
    // Without a supplied name the default is built from the index, e.g. index 3 gives "noname_3";
    // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
    if (fileName != null) name.setText(fileName);
    else name.setText(String.format(Locale.ENGLISH, "%s_%d", noName, index));

    name.addTextChangedListener(textWatcher);

    builder.setView(view);
    builder.setMessage(R.string.media_name)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // An empty name skips the callback, but the dialog still closes because the platform
            // dismisses it on any button click.
            if (!TextUtils.isEmpty(name.getText()))
              saveNameListener.onDialogPositiveClick(name.getText().toString(), requestCode);
          }
        }).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The negative button is labelled as delete and reports only the request code, with no
        // name.
        saveNameListener.onDialogNegativeClick(requestCode);
      }
    });
    // Image-related request codes also get an edit button
    if (requestCode == 1001
        || requestCode == 1000
        || requestCode == 1007
        || requestCode == 1006) {
      // The edit callback passes the current text as well, so edits made before choosing to edit
      // the image are kept.
      builder.setNeutralButton(R.string.edit_image, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          saveNameListener.onDialogNeutralClick(name.getText().toString(), requestCode);
        }
      });
    }
    // Both the builder and the fragment are made non-cancelable, so back presses and outside
    // touches do not dismiss it.
    builder.setCancelable(false);
    setCancelable(false);
    dialog = builder.create();
    return dialog;
  }

  @Override public void onResume() {
    super.onResume();
    // Buttons exist only once the dialog is shown, so the initial disabled state is applied here
    // rather than in onCreateDialog.
    if (name != null && TextUtils.isEmpty(name.getText())) setChangeActions(false);
  }

  @Override public void onCancel(DialogInterface dialog) {
    // A cancel is reported the same way as the delete button.
    super.onCancel(dialog);
    saveNameListener.onDialogNegativeClick(requestCode);
  }

  private TextWatcher textWatcher = new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override public void afterTextChanged(Editable s) {
      setEditable(s.toString());
    }
  };

  /**
   * Called after every edit: an empty field disables the actions and any text re-enables them.
   */
  private void setEditable(String newText) {
    if (TextUtils.isEmpty(newText)) {
      setChangeActions(false);
    } else {
      setChangeActions(true);
    }
  }

  private void setChangeActions(boolean enabled) {
    ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(enabled);
    // The neutral button is null when the request code did not add the edit button, hence the
    // check.
    Button neutral = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL);
    if (neutral != null) {
      neutral.setEnabled(enabled);
    }
  }

  public interface SaveNameListener {

    void onDialogPositiveClick(String name, int requestCode);

    void onDialogNegativeClick(int requestCode);

    void onDialogNeutralClick(String name, int requestCode);
  }
}
