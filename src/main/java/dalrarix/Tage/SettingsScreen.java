/*
 * Shows the app's stored settings in a settings view of checkboxes, numeric level labels and seek
 * bars, and writes the view's state back. The constructor keeps the root view, fills every widget
 * from the store through bindSettingsToViews, then wires taps. Tapping an option label flips its
 * checkbox, and tapping a level label opens a seek dialog whose bar writes into that label. Save
 * parses the labels and checkboxes into AppState's settings object and hands it to the store,
 * while the credential and choice dialogs save their own fields at once and rebind. One shared
 * onProgressChanged serves every bar, and the fields sourceLabel and dialogLabelOne/Two decide
 * where it writes.
 */
package dalrarix.Tage;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * One instance is the change listener for every seek bar on the screen and for the bar in each
 * seek dialog, so onProgressChanged must tell the two kinds apart through sourceLabel.
 */
public class SettingsScreen implements SeekBar.OnSeekBarChangeListener{
    /**
     * sourceLabel is the level label that an open seek dialog edits, and null means progress comes
     * from a bar on the screen itself; dialogLabelOne and dialogLabelTwo are the level readouts of
     * the last seek dialog shown.
     */
    private TextView sourceLabel, dialogLabelOne, dialogLabelTwo;
    /**
     * Set while the validation watcher clears fields itself, so the watchers fired by those
     * setText calls return at once instead of running again.
     */
    private boolean suppressTextWatcher;
    /**
     * The settings layout passed to the constructor; every lookup in bind and collect goes through
     * it.
     */
    private View rootView;
    /**
     * Saves without closing: the dialog stays open until the close button dismisses it.
     */
    private void onSaveClick(View v) {
        collectSettings();
    }
    /**
     * Reload rebinds from whatever the store returns after its reset, throwing away unsaved edits
     * on screen.
     */
    private void onReloadClick(View v) {
        reloadSettings();
    }
    /**
     * Closes the shared settings dialog without collecting, so any unsaved changes on screen are
     * dropped.
     */
    private void onCloseClick(View v) {
        dismissSettingsDialog();
    }
    /**
     * Each toggle handler below flips its checkbox by hand because it is wired to the option's
     * text label, not to the box, so tapping the text acts like tapping the box.
     */
    private void toggleOption01(View parents, View view) {
        doNothing();
        CheckBox option01 = (CheckBox) parents.findViewById(R.id.option01);
        boolean optionState = option01.isChecked();
        option01.setChecked(!optionState);
    }
    private void toggleOption02(View parents, View view) {
        doNothing();
        CheckBox option02 = (CheckBox) parents.findViewById(R.id.option02);
        boolean optionState = option02.isChecked();
        option02.setChecked(!optionState);
    }
    private void toggleOption03(View parents, View view) {
        doNothing();
        CheckBox option03 = (CheckBox) parents.findViewById(R.id.option03);
        boolean optionState = option03.isChecked();
        option03.setChecked(!optionState);
    }
    private void toggleOption04(View parents, View view) {
        doNothing();
        CheckBox option04 = (CheckBox) parents.findViewById(R.id.option04);
        boolean optionState = option04.isChecked();
        option04.setChecked(!optionState);
    }
    private void toggleOption05(View parents, View view) {
        doNothing();
        CheckBox option05 = (CheckBox) parents.findViewById(R.id.option05);
        boolean optionState = option05.isChecked();
        option05.setChecked(!optionState);
    }
    private void toggleOption06(View parents, View view) {
        doNothing();
        CheckBox option06 = (CheckBox) parents.findViewById(R.id.option06);
        boolean option06State = option06.isChecked();
        option06.setChecked(!option06State);
    }
    private void toggleOption09(View parents, View view) {
        doNothing();
        CheckBox option09 = (CheckBox) parents.findViewById(R.id.option09);
        boolean optionState = option09.isChecked();
        option09.setChecked(!optionState);
    }
    private void toggleOption07(View parents, View view) {
        doNothing();
        CheckBox option07 = (CheckBox) parents.findViewById(R.id.option07);
        option07.setChecked(!option07.isChecked());
    }
    private void toggleOption17(View parents, View view) {
        doNothing();
        CheckBox option17 = (CheckBox) parents.findViewById(R.id.option17);
        option17.setChecked(!option17.isChecked());
    }
    private void toggleOption18(View parents, View view) {
        doNothing();
        CheckBox option18 = (CheckBox) parents.findViewById(R.id.option18);
        option18.setChecked(!option18.isChecked());
    }
    private void toggleOption19(View parents, View view) {
        doNothing();
        CheckBox option19 = (CheckBox) parents.findViewById(R.id.option19);
        option19.setChecked(!option19.isChecked());
    }
    private void toggleOption20(View parents, View view) {
        doNothing();
        CheckBox option20 = (CheckBox) parents.findViewById(R.id.option20);
        option20.setChecked(!option20.isChecked());
    }
    private void toggleOption12(View parents, View view) {
        doNothing();
        CheckBox option12 = (CheckBox) parents.findViewById(R.id.option12);
        option12.setChecked(!option12.isChecked());
    }
    private void toggleOption13(View parents, View view) {
        doNothing();
        CheckBox option13 = (CheckBox) parents.findViewById(R.id.option13);
        option13.setChecked(!option13.isChecked());
    }
    private void toggleOption14(View parents, View view) {
        doNothing();
        CheckBox option14 = (CheckBox) parents.findViewById(R.id.option14);
        option14.setChecked(!option14.isChecked());
    }
    private void toggleOption15(View parents, View view) {
        doNothing();
        CheckBox option15 = (CheckBox) parents.findViewById(R.id.option15);
        option15.setChecked(!option15.isChecked());
    }
    private void toggleOption16(View parents, View view) {
        doNothing();
        CheckBox option16 = (CheckBox) parents.findViewById(R.id.option16);
        option16.setChecked(!option16.isChecked());
    }
    private void toggleOption21(View parents, View view) {
        doNothing();
        CheckBox option21 = (CheckBox) parents.findViewById(R.id.option21);
        option21.setChecked(!option21.isChecked());
    }
    private void toggleOption24(View parents, View view) {
        doNothing();
        CheckBox option24 = (CheckBox) parents.findViewById(R.id.option24);
        option24.setChecked(!option24.isChecked());
    }
    /**
     * Unlike the others, this one gets the checkbox passed in, as the constructor already looked
     * it up to wire its click listener.
     */
    private void toggleOption23(CheckBox option23, View parents, View view) {
        doNothing();
        boolean state = option23.isChecked();
        // setChecked does not fire the box's OnClickListener, so the strike style of option22
        // would go stale without the explicit call below.
        option23.setChecked(!state);
        updateStrikeStyle(parents);
    }
    /** Toggles option22 only while its label is enabled (see updateStrikeStyle). */
    private void toggleOption22IfEnabled(View parents, View view) {
        // The label's enabled state is the flag here: updateStrikeStyle disables it while option23
        // is checked, so a tap on the text then does nothing.
        View label = parents.findViewById(R.id.option22label);
        if (!label.isEnabled()) return;
        doNothing();
        CheckBox option22 = (CheckBox) parents.findViewById(R.id.option22);
        if (option22 == null) return;
        option22.setChecked(!option22.isChecked());
    }
    /** Checking option02 resets the option27 level to 25. */
    private static void onOption02CheckedChanged(CheckBox option02, View parents, CompoundButton source, boolean checked) {
        // The listener fires on both checking and unchecking but acts only on checking; unchecking
        // leaves the level as it is. Setting the bar's progress also fires onProgressChanged,
        // which writes the same value into the label again.
        if (option02.isChecked()) {
            ((TextView) parents.findViewById(R.id.option27LevelLabel)).setText("25");
            ((SeekBar) parents.findViewById(R.id.option27Level)).setProgress(25);
        }
    }

    /**
     * Reset must come first: bindSettingsToViews loads from the store, so calling it alone would
     * only show the values already saved.
     */
    private void reloadSettings() {
        AppState.getInstance().store.resetSettings();
        bindSettingsToViews();
    }
    private void toggleOption10(View parents, View view) {
        doNothing();
        CheckBox option10 = (CheckBox) parents.findViewById(R.id.option10);
        boolean optionState = option10.isChecked();
        option10.setChecked(!optionState);
    }
    /**
     * Both credential entry points (label and value view) open the same dialog; the tapped view is
     * not used.
     */
    private void openEditDialog01(View view) {
        doNothing();
        showEditDialog();
    }
    private void openEditDialog02(View view) {
        doNothing();
        showEditDialog();
    }
    /**
     * Enables Save when the first two fields hold equal text, except when that text is not empty
     * and the third field is empty. Example: "ab", "ab", "" gives disabled; "ab", "ab", "x" gives
     * enabled; "", "", "" gives enabled because the first field is empty.
     */
    private static void updateSaveButton(Button btn, EditText inputUsername, EditText inputPassword, EditText inputRepeatPassword) {
        boolean allowToSave = inputUsername.getText().toString().equals(inputPassword.getText().toString());
        if (allowToSave && inputUsername.getText().toString().length() > 0 && inputRepeatPassword.getText().toString().length() == 0) {
            allowToSave = false;
        }
        // Colour follows the same flag, green500 for enabled and red500 for disabled, resolved
        // against the application context.
        btn.setEnabled(allowToSave);
        int id = allowToSave ? R.color.green500 : R.color.red500;
        btn.setBackgroundColor(ContextCompat.getColor(AppState.getInstance().appContext, id));
    }
    /**
     * Both image-transition entry points open the same radio dialog; the tapped view is not used.
     */
    private void openChoiceDialog01(View view) {
        doNothing();
        showChoiceDialog();
    }
    private void openChoiceDialog02(View view) {
        doNothing();
        showChoiceDialog();
    }
    private void doNothing() {}
    /**
     * Builds a fresh credential dialog on each call; the three fields and the Save button are
     * captured by the lambdas and watchers, not kept in fields.
     */
    private void showEditDialog() {
        // The builder needs the activity for its window, while the inflater uses the application
        // context.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppState.getInstance().mainActivity);
        LayoutInflater inflator = LayoutInflater.from(AppState.getInstance().appContext);
        View dialogView = inflator.inflate(R.layout.edit_credential_dialog, null);
        alertDialogBuilder.setView(dialogView);
        Button btnSave = (Button) dialogView.findViewById(R.id.button_save);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        EditText inputUsername = (EditText) dialogView.findViewById(R.id.input_username);
        EditText inputPassword = (EditText) dialogView.findViewById(R.id.input_password);
        EditText inputRepeatPassword = (EditText) dialogView.findViewById(R.id.input_repeatpassword);
        // Fields are filled from AppState's settings object, not from the store, so they show the
        // in-memory values.
        AppSettings setting = AppState.getInstance().settings;
        // The first and second fields both start from settings.password and the third from
        // settings.passwordHint, so the equality test in updateSaveButton holds at start.
        inputUsername.setText(setting.password);
        inputPassword.setText(setting.password);
        inputRepeatPassword.setText(setting.passwordHint);
        inputPassword.setEnabled(true);
        inputRepeatPassword.setEnabled(true);
        // Checked once before the watchers are attached, so the button has the right state and
        // colour when the dialog opens.
        updateSaveButton(btnSave, inputUsername, inputPassword, inputRepeatPassword);
        // Each field gets its own watcher instance, but all three re-check the same trio and share
        // the suppressTextWatcher flag.
        inputUsername.addTextChangedListener(createValidationWatcher(btnSave, inputUsername, inputPassword, inputRepeatPassword));
        inputPassword.addTextChangedListener(createValidationWatcher(btnSave, inputUsername, inputPassword, inputRepeatPassword));
        inputRepeatPassword.addTextChangedListener(createValidationWatcher(btnSave, inputUsername, inputPassword, inputRepeatPassword));
        // Clearing a field by setText fires its watcher, so the Save button state and the emptying
        // of the other fields follow on their own.
        dialogView.findViewById(R.id.iv_close_username).setOnClickListener(view -> clearFirstField(inputUsername, view));
        dialogView.findViewById(R.id.iv_close).setOnClickListener(view -> clearSecondField(inputPassword, view));
        dialogView.findViewById(R.id.iv_close_repeat).setOnClickListener(view -> clearThirdField(inputRepeatPassword, view));
        // Save passes only the first and third fields; saveCredentials stores their text and never
        // reads the second.
        btnSave.setOnClickListener(view -> saveCredentials(alertDialog, inputUsername, inputRepeatPassword, view));
        alertDialog.show();
        // Focus is asked after show so the field is attached to a shown window.
        inputUsername.requestFocus();
    }
    /**
     * A factory keeps the dialog and the button captured per button, so each listener saves its
     * own button's label.
     */
    private View.OnClickListener createChoiceListener(AlertDialog alertDialog, RadioButton radioButton) {
        return view -> saveChoice(alertDialog, radioButton, view);
    }
    /**
     * The range is captured per listener, so a label and its companion text open the same dialog
     * with the same bounds.
     */
    private View.OnClickListener createSeekListener(TextView textView, int min, int max) {
        return view -> showSeekDialog(min, max, textView, view);
    }
    /**
     * Uses the dialog kept in AppState; this class never creates it.
     */
    private void dismissSettingsDialog() {
        AppState.getInstance().settingsDialog.dismiss();
    }
    /**
     * Copies the store's settings into every widget: each level label gets the number as text, its
     * bar gets the same progress, and the bar is pointed at this listener.
     */
    private void bindSettingsToViews() {
        // Cleared first so progress callbacks fired by the setProgress calls below go to each
        // bar's own label and not to a seek dialog's target.
        sourceLabel = null;
        // Reads a copy from the store, not AppState's settings object, so values saved by the
        // dialogs show up here.
        AppSettings settings = AppState.getInstance().store.loadSettings();
        ((TextView) rootView.findViewById(R.id.option41label)).setText(settings.password.equals("") ? AppState.getInstance().mainActivity.getString(R.string.msg_29) : "*****");
        ((TextView) rootView.findViewById(R.id.option28LevelLabel)).setText(Integer.toString(settings.editorTitleSize));
        ((SeekBar) rootView.findViewById(R.id.option28Level)).setProgress(settings.editorTitleSize);
        ((SeekBar) rootView.findViewById(R.id.option28Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option29LevelLabel)).setText(Integer.toString(settings.editorTextSize));
        ((SeekBar) rootView.findViewById(R.id.option29Level)).setProgress(settings.editorTextSize);
        ((SeekBar) rootView.findViewById(R.id.option29Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option33LevelLabel)).setText(Integer.toString(settings.singleTitleSize));
        ((SeekBar) rootView.findViewById(R.id.option33Level)).setProgress(settings.singleTitleSize);
        ((SeekBar) rootView.findViewById(R.id.option33Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option34LevelLabel)).setText(Integer.toString(settings.singleTextSize));
        ((SeekBar) rootView.findViewById(R.id.option34Level)).setProgress(settings.singleTextSize);
        ((SeekBar) rootView.findViewById(R.id.option34Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option30LevelLabel)).setText(Integer.toString(settings.fullscreenTitleSize));
        ((SeekBar) rootView.findViewById(R.id.option30Level)).setProgress(settings.fullscreenTitleSize);
        ((SeekBar) rootView.findViewById(R.id.option30Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option31LevelLabel)).setText(Integer.toString(settings.fullscreenTextSize));
        ((SeekBar) rootView.findViewById(R.id.option31Level)).setProgress(settings.fullscreenTextSize);
        ((SeekBar) rootView.findViewById(R.id.option31Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option25LevelLabel)).setText(Integer.toString(settings.titleSize));
        ((SeekBar) rootView.findViewById(R.id.option25Level)).setProgress(settings.titleSize);
        ((SeekBar) rootView.findViewById(R.id.option25Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option24LevelLabel)).setText(Integer.toString(settings.textSize));
        ((SeekBar) rootView.findViewById(R.id.option24Level)).setProgress(settings.textSize);
        ((SeekBar) rootView.findViewById(R.id.option24Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option26LevelLabel)).setText(Integer.toString(settings.lineSpacing));
        ((SeekBar) rootView.findViewById(R.id.option26Level)).setProgress(settings.lineSpacing);
        ((SeekBar) rootView.findViewById(R.id.option26Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option27LevelLabel)).setText(Integer.toString(settings.cardSpacing));
        ((SeekBar) rootView.findViewById(R.id.option27Level)).setProgress(settings.cardSpacing);
        ((SeekBar) rootView.findViewById(R.id.option27Level)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(R.id.option42label)).setText(getLabelForIndex(settings.imageTransition));
        ((CheckBox) rootView.findViewById(R.id.option01)).setChecked(settings.autoLinks);
        ((CheckBox) rootView.findViewById(R.id.option02)).setChecked(settings.rounded);
        ((CheckBox) rootView.findViewById(R.id.option03)).setChecked(settings.longTapFullscreen);
        ((CheckBox) rootView.findViewById(R.id.option04)).setChecked(settings.useTypes);
        ((CheckBox) rootView.findViewById(R.id.option05)).setChecked(settings.transition);
        ((CheckBox) rootView.findViewById(R.id.option06)).setChecked(settings.border);
        ((CheckBox) rootView.findViewById(R.id.option07)).setChecked(settings.indicator);
        ((CheckBox) rootView.findViewById(R.id.option08)).setChecked(settings.roundDialogs);
        ((CheckBox) rootView.findViewById(R.id.option09)).setChecked(settings.bold);
        ((CheckBox) rootView.findViewById(R.id.option10)).setChecked(settings.linksVertical);
        ((CheckBox) rootView.findViewById(R.id.option15)).setChecked(settings.fastScroll);
        ((CheckBox) rootView.findViewById(R.id.option16)).setChecked(settings.fastScrollRight);
        ((CheckBox) rootView.findViewById(R.id.option17)).setChecked(settings.fullView);
        ((CheckBox) rootView.findViewById(R.id.option12)).setChecked(settings.append);
        ((CheckBox) rootView.findViewById(R.id.option22)).setChecked(settings.onTop);
        ((CheckBox) rootView.findViewById(R.id.option21)).setChecked(settings.abLinks);
        ((CheckBox) rootView.findViewById(R.id.option13)).setChecked(settings.showClippi);
        ((CheckBox) rootView.findViewById(R.id.option24)).setChecked(settings.abBookmarks);
        ((CheckBox) rootView.findViewById(R.id.option18)).setChecked(settings.imageBorder);
        ((CheckBox) rootView.findViewById(R.id.option19)).setChecked(settings.abDays);
        ((CheckBox) rootView.findViewById(R.id.option20)).setChecked(settings.abYears);
        ((CheckBox) rootView.findViewById(R.id.option14)).setChecked(settings.weekday);
        ((CheckBox) rootView.findViewById(R.id.option23)).setChecked(settings.articleFormat);
        // Must run after option22 and option23 are bound: while option23 is checked it unchecks
        // option22 again, whatever onTop held.
        updateStrikeStyle(rootView);
    }
    /**
     * All three fields share one flag and the same logic: emptying the first field empties and
     * disables the other two, and any other edit re-enables them.
     */
    private TextWatcher createValidationWatcher(Button btnSave, EditText inputUsername, EditText inputPassword, EditText inputRepeatPassword) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Without this guard, the setText calls below would fire these watchers again from
                // inside this one.
                if (suppressTextWatcher) return;
                // Re-enabled on every change, so the fields come back as soon as the first field
                // gets any text.
                inputPassword.setEnabled(true);
                inputRepeatPassword.setEnabled(true);
                if (inputUsername.getText().toString().equals("")) {
                    // The flag wraps only the clearing, and it is reset before updateSaveButton
                    // runs, so the button is still re-checked on this pass.
                    suppressTextWatcher = true;
                    inputPassword.setText("");
                    inputRepeatPassword.setText("");
                    inputPassword.setEnabled(false);
                    inputRepeatPassword.setEnabled(false);
                    suppressTextWatcher = false;
                }
                // With all three fields empty the first two are equal, so Save stays enabled in
                // that case.
                updateSaveButton(btnSave, inputUsername, inputPassword, inputRepeatPassword);
            }
        };
    }
    /**
     * Maps the stored image-transition index to its display string: 0 to msg_16, 1 to msg_45, 2 to
     * msg_26, 3 to msg_10, and any other value back to msg_16.
     */
    private String getLabelForIndex(int index) {
        Context context;
        int id;
        if (index == 0) {
            context = AppState.getInstance().mainActivity;
            id = R.string.msg_16;
        }
        else if (index == 1) {
            context = AppState.getInstance().mainActivity;
            id = R.string.msg_45;
        }
        else if (index == 2) {
            context = AppState.getInstance().mainActivity;
            id = R.string.msg_26;
        }
        else if (index == 3) {
            context = AppState.getInstance().mainActivity;
            id = R.string.msg_10;
        }
        else {
            context = AppState.getInstance().mainActivity;
            id = R.string.msg_16;
        }
        return context.getString(id);
    }
    /**
     * Pre-selects the radio button for the current index and saves as soon as any button is
     * tapped.
     */
    private void showChoiceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppState.getInstance().mainActivity);
        LayoutInflater inflator = AppState.getInstance().mainActivity.getLayoutInflater();
        View dialogView = inflator.inflate(R.layout.option_choice_dialog, null);
        alertDialogBuilder.setView(dialogView);
        RadioButton rb1 = (RadioButton) dialogView.findViewById(R.id.rb_one);
        RadioButton rb2 = (RadioButton) dialogView.findViewById(R.id.rb_two);
        RadioButton rb3 = (RadioButton) dialogView.findViewById(R.id.rb_three);
        RadioButton rb4 = (RadioButton) dialogView.findViewById(R.id.rb_four);
        RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.radioChoice);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The index comes from AppState's settings object, while saveChoice writes through the
        // store.
        int index = AppState.getInstance().settings.imageTransition;
        // An index outside 0 to 3 leaves no button checked.
        if (index == 0) {
            rg.check(R.id.rb_one);
        }
        else if (index == 1) {
            rg.check(R.id.rb_two);
        }
        else if (index == 2) {
            rg.check(R.id.rb_three);
        }
        else if (index == 3) {
            rg.check(R.id.rb_four);
        }
        // Click listeners, not a group change listener, so tapping the already checked button
        // still saves and closes.
        rb1.setOnClickListener(createChoiceListener(alertDialog, rb1));
        rb2.setOnClickListener(createChoiceListener(alertDialog, rb2));
        rb3.setOnClickListener(createChoiceListener(alertDialog, rb3));
        rb4.setOnClickListener(createChoiceListener(alertDialog, rb4));
        alertDialog.show();
    }
    /**
     * Inverse of getLabelForIndex, matched on the radio button's text; this only works while the
     * radio texts equal the four strings exactly.
     */
    private int indexOfLabel(String label) {
        if (AppState.getInstance().mainActivity.getString(R.string.msg_16).equals(label)) {
            return 0;
        }
        else if (AppState.getInstance().mainActivity.getString(R.string.msg_45).equals(label)) {
            return 1;
        }
        else if (AppState.getInstance().mainActivity.getString(R.string.msg_26).equals(label)) {
            return 2;
        }
        else if (AppState.getInstance().mainActivity.getString(R.string.msg_10).equals(label)) {
            return 3;
        }
        // Any text that matches none of the four strings falls back to 0.
        return 0;
    }
    /**
     * Each clear handler empties its field; the field's watcher then updates the others and the
     * Save button.
     */
    private static void clearFirstField(EditText editText, View view) {
        editText.setText("");
    }
    private static void clearSecondField(EditText editText, View view) {
        editText.setText("");
    }
    private static void clearThirdField(EditText editText, View view) {
        editText.setText("");
    }
    /**
     * Dismisses first, then saves and rebinds so the screen's masked credential label reflects the
     * new value.
     */
    private void saveCredentials(AlertDialog alertDialog, EditText inputUsername, EditText inputRepeatPassword, View view) {
        alertDialog.dismiss();
        // Starts from the store's copy so only the two credential fields change and nothing
        // unsaved on the screen is written.
        AppSettings settings = AppState.getInstance().store.loadSettings();
        // The first field's text goes into settings.password and the third field's into
        // settings.passwordHint.
        settings.password = inputUsername.getText().toString();
        settings.passwordHint = inputRepeatPassword.getText().toString();
        AppState.getInstance().store.saveSettings(settings);
        // Rebinding also resets every other widget to the stored values, so unsaved screen edits
        // are lost.
        bindSettingsToViews();
    }
    /**
     * Saves the tapped button's label as an index right away, separately from the screen's Save
     * button.
     */
    private void saveChoice(AlertDialog alertDialog, RadioButton radioButton, View view) {
        alertDialog.dismiss();
        AppSettings settings = AppState.getInstance().store.loadSettings();
        // The index is recovered from the button's text through indexOfLabel, not from the
        // button's id.
        settings.imageTransition = indexOfLabel(radioButton.getText().toString());
        AppState.getInstance().store.saveSettings(settings);
        bindSettingsToViews();
    }
    /**
     * Only closes; the level label was already updated live while the bar moved.
     */
    private static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }
    /**
     * Opens a bar for one level label, with min and max shown twice and the current value in two
     * readouts. While it is open, sourceLabel routes every progress change back into the target
     * label.
     */
    private void showSeekDialog(int min, int max, TextView targetView, View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppState.getInstance().mainActivity);
        LayoutInflater inflater = AppState.getInstance().mainActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.seek_bar_dlg, null);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sb_input);
        Button closeButton = (Button) dialogView.findViewById(R.id.btn_close_input);
        // Closing only dismisses; the value already lives in the target label, which
        // collectSettings reads on Save.
        closeButton.setOnClickListener(v -> dismissDialog(alertDialog, v));
        // Clearing sourceLabel on any dismissal sends later callbacks from screen bars back to
        // their own labels.
        alertDialog.setOnDismissListener(d -> sourceLabel = null);
        ((TextView) dialogView.findViewById(R.id.tv_minimum)).setText(String.valueOf(min));
        ((TextView) dialogView.findViewById(R.id.tv_minimum2)).setText(String.valueOf(min));
        ((TextView) dialogView.findViewById(R.id.tv_maximum)).setText(String.valueOf(max));
        ((TextView) dialogView.findViewById(R.id.tv_maximum2)).setText(String.valueOf(max));
        // Both readouts start from the target label's current text.
        TextView tvLevel = (TextView) dialogView.findViewById(R.id.tv_level);
        tvLevel.setText(targetView.getText());
        TextView tvLevel2 = (TextView) dialogView.findViewById(R.id.tv_level2);
        tvLevel2.setText(targetView.getText());
        // Kept in fields so the shared onProgressChanged can update the readouts of this dialog.
        dialogLabelOne = tvLevel;
        dialogLabelTwo = tvLevel2;
        // SeekBar.setMin exists only from API 26; on older devices the bar still starts at 0,
        // below the shown minimum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMin(min);
        }
        // Range is set before progress, so the starting value is clamped to the final range.
        // Example: min 6, max 40, label "12" starts the bar at 12.
        seekBar.setMax(max);
        // The label text must parse as an int; otherwise parseInt throws before the dialog is
        // shown.
        seekBar.setProgress(Integer.parseInt(targetView.getText().toString()));
        // Set after setProgress and before the listener is attached, so the initial value fires no
        // callback, and moves after that go to this label.
        sourceLabel = targetView;
        seekBar.setOnSeekBarChangeListener(this);
        alertDialog.show();
    }
    /** While option23 is checked, option22 is cleared and disabled and its label is struck through. */
    private static void updateStrikeStyle(View parents) {
        // Run at bind time, at the end of the constructor and after every change to option23, so
        // option22 always follows option23's state.
        CheckBox option23 = (CheckBox) parents.findViewById(R.id.option23);
        CheckBox option22 = (CheckBox) parents.findViewById(R.id.option22);
        TextView tvOption22 = (TextView) parents.findViewById(R.id.option22label);
        if (option23.isChecked()) {
            option22.setChecked(false);
            option22.setEnabled(false);
            tvOption22.setEnabled(false);
            // OR adds the strike flag and the AND NOT below removes it, leaving the label's other
            // paint flags as they were.
            tvOption22.setPaintFlags(tvOption22.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Unchecking option23 re-enables option22 but does not restore its checked state; it
            // stays unchecked until tapped.
            tvOption22.setEnabled(true);
            tvOption22.setPaintFlags(tvOption22.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            option22.setEnabled(true);
        }
    }
    /**
     * Package-private constructor; the passed view must contain every id looked up here and in the
     * bind and collect methods.
     */
    SettingsScreen(View parents) {
        rootView = parents;
        // Binding runs before option02's change listener is attached below, so this first bind
        // cannot reset the option27 level.
        bindSettingsToViews();
        // Copy of this that the click lambdas call through.
        SettingsScreen t = this;
        parents.findViewById(R.id.option_save).setOnClickListener(v -> t.onSaveClick(v));
        parents.findViewById(R.id.option_reload).setOnClickListener(v -> t.onReloadClick(v));
        parents.findViewById(R.id.option_cancel).setOnClickListener(v -> t.onCloseClick(v));
        TextView option24LevelLabel = (TextView) parents.findViewById(R.id.option24LevelLabel);
        TextView option46label = (TextView) parents.findViewById(R.id.option46label);
        // Ranges per level: option24 5 to 40, option25 and the other sizes 6 to 40, option26 1 to
        // 10, option27 0 to 100.
        option24LevelLabel.setOnClickListener(createSeekListener(option24LevelLabel, 5, 40));
        // The companion text label opens the dialog for the level label, so both taps edit the
        // same value.
        option46label.setOnClickListener(createSeekListener(option24LevelLabel, 5, 40));
        TextView option25LevelLabel = (TextView) parents.findViewById(R.id.option25LevelLabel);
        TextView option44label = (TextView) parents.findViewById(R.id.option44label);
        option25LevelLabel.setOnClickListener(createSeekListener(option25LevelLabel, 6, 40));
        option44label.setOnClickListener(createSeekListener(option25LevelLabel, 6, 40));
        TextView option26LevelLabel = (TextView) parents.findViewById(R.id.option26LevelLabel);
        TextView option45label = (TextView) parents.findViewById(R.id.option45label);
        option26LevelLabel.setOnClickListener(createSeekListener(option26LevelLabel, 1, 10));
        option45label.setOnClickListener(createSeekListener(option26LevelLabel, 1, 10));
        TextView option27LevelLabel = (TextView) parents.findViewById(R.id.option27LevelLabel);
        TextView option35label = (TextView) parents.findViewById(R.id.option35label);
        option27LevelLabel.setOnClickListener(createSeekListener(option27LevelLabel, 0, 100));
        option35label.setOnClickListener(createSeekListener(option27LevelLabel, 0, 100));
        TextView option31LevelLabel = (TextView) parents.findViewById(R.id.option31LevelLabel);
        TextView option40label = (TextView) parents.findViewById(R.id.option40label);
        option31LevelLabel.setOnClickListener(createSeekListener(option31LevelLabel, 6, 40));
        option40label.setOnClickListener(createSeekListener(option31LevelLabel, 6, 40));
        TextView option30LevelLabel = (TextView) parents.findViewById(R.id.option30LevelLabel);
        TextView option39label = (TextView) parents.findViewById(R.id.option39label);
        option30LevelLabel.setOnClickListener(createSeekListener(option30LevelLabel, 6, 40));
        option39label.setOnClickListener(createSeekListener(option30LevelLabel, 6, 40));
        TextView option28LevelLabel = (TextView) parents.findViewById(R.id.option28LevelLabel);
        TextView option37label = (TextView) parents.findViewById(R.id.option37label);
        option28LevelLabel.setOnClickListener(createSeekListener(option28LevelLabel, 6, 40));
        option37label.setOnClickListener(createSeekListener(option28LevelLabel, 6, 40));
        TextView option29LevelLabel = (TextView) parents.findViewById(R.id.option29LevelLabel);
        TextView option38label = (TextView) parents.findViewById(R.id.option38label);
        option29LevelLabel.setOnClickListener(createSeekListener(option29LevelLabel, 6, 40));
        option38label.setOnClickListener(createSeekListener(option29LevelLabel, 6, 40));
        TextView option33LevelLabel = (TextView) parents.findViewById(R.id.option33LevelLabel);
        TextView option43label = (TextView) parents.findViewById(R.id.option43label);
        option33LevelLabel.setOnClickListener(createSeekListener(option33LevelLabel, 6, 40));
        option43label.setOnClickListener(createSeekListener(option33LevelLabel, 6, 40));
        TextView option34LevelLabel = (TextView) parents.findViewById(R.id.option34LevelLabel);
        TextView option47label = (TextView) parents.findViewById(R.id.option47label);
        option34LevelLabel.setOnClickListener(createSeekListener(option34LevelLabel, 6, 40));
        option47label.setOnClickListener(createSeekListener(option34LevelLabel, 6, 40));
        TextView option13label = (TextView) parents.findViewById(R.id.option13label);
        option13label.setOnClickListener(v -> t.toggleOption13(parents, v));
        parents.findViewById(R.id.option18label).setOnClickListener(v -> t.toggleOption18(parents, v));
        parents.findViewById(R.id.option19label).setOnClickListener(v -> t.toggleOption19(parents, v));
        parents.findViewById(R.id.option20label).setOnClickListener(v -> t.toggleOption20(parents, v));
        parents.findViewById(R.id.option14label).setOnClickListener(v -> t.toggleOption14(parents, v));
        parents.findViewById(R.id.option24label).setOnClickListener(v -> t.toggleOption24(parents, v));
        parents.findViewById(R.id.option17label).setOnClickListener(v -> t.toggleOption17(parents, v));
        CheckBox option23 = (CheckBox) parents.findViewById(R.id.option23);
        // A tap on the box itself toggles it before the click listener runs, so only the strike
        // style has to be updated here.
        option23.setOnClickListener(v -> SettingsScreen.onOption23Clicked(parents, v));
        CheckBox option02 = (CheckBox) parents.findViewById(R.id.option02);
        // Attached after the first bind; on later binds, checking option02 here fires it and
        // resets option27 to 25 after option27 was bound.
        option02.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsScreen.onOption02CheckedChanged(option02, parents, buttonView, isChecked));
        // Tapping the text flips the box by hand, unlike a tap on the box itself, which flips it
        // on its own.
        parents.findViewById(R.id.option23label).setOnClickListener(v -> t.toggleOption23(option23, parents, v));
        parents.findViewById(R.id.option12label).setOnClickListener(v -> t.toggleOption12(parents, v));
        parents.findViewById(R.id.option01label).setOnClickListener(v -> t.toggleOption01(parents, v));
        // Goes through the enabled check, unlike the other labels, so option22 cannot be turned on
        // while option23 is checked.
        parents.findViewById(R.id.option22label).setOnClickListener(v -> t.toggleOption22IfEnabled(parents, v));
        parents.findViewById(R.id.option21label).setOnClickListener(v -> t.toggleOption21(parents, v));
        parents.findViewById(R.id.option15label).setOnClickListener(v -> t.toggleOption15(parents, v));
        parents.findViewById(R.id.option06label).setOnClickListener(v -> t.toggleOption06(parents, v));
        parents.findViewById(R.id.option09label).setOnClickListener(v -> t.toggleOption09(parents, v));
        parents.findViewById(R.id.option10label).setOnClickListener(v -> t.toggleOption10(parents, v));
        parents.findViewById(R.id.option07label).setOnClickListener(v -> t.toggleOption07(parents, v));
        parents.findViewById(R.id.option16label).setOnClickListener(v -> t.toggleOption16(parents, v));
        parents.findViewById(R.id.option04label).setOnClickListener(v -> t.toggleOption04(parents, v));
        parents.findViewById(R.id.option02label).setOnClickListener(v -> t.toggleOption02(parents, v));
        parents.findViewById(R.id.option03label).setOnClickListener(v -> t.toggleOption03(parents, v));
        parents.findViewById(R.id.option05label).setOnClickListener(v -> t.toggleOption05(parents, v));
        // The credential and image-transition choices have no checkbox; their label and value
        // views open dialogs instead.
        parents.findViewById(R.id.option41label).setOnClickListener(v -> t.openEditDialog01(v));
        parents.findViewById(R.id.option41value).setOnClickListener(v -> t.openEditDialog02(v));
        parents.findViewById(R.id.option42label).setOnClickListener(v -> t.openChoiceDialog01(v));
        parents.findViewById(R.id.option42value).setOnClickListener(v -> t.openChoiceDialog02(v));
        // Applies option23's bound state to option22 once the click wiring is done.
        updateStrikeStyle(parents);
        // Opens the screen at the top of its scroll container.
        parents.findViewById(R.id.option_container).scrollTo(0, 0);
    }
    /**
     * Static because it needs only the view; the tapped view is not used.
     */
    private static void onOption23Clicked(View parents, View view) {
        updateStrikeStyle(parents);
    }
    /**
     * Shared by all bars: a seek dialog's bar writes to its target label through sourceLabel, and
     * a screen bar writes to its own label. Both write the two dialog readouts when they are set.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (sourceLabel != null) sourceLabel.setText(String.valueOf(progress));
        else { // a bar of the screen itself (optionNNLevel) shows its value in its label (optionNNLevelLabel)
            // Every screen bar needs a label whose id name is its own plus "Label"; for example, a
            // bar with id option27Level at 40 writes "40" into option27LevelLabel.
            String label = rootView.getResources().getResourceEntryName(seekBar.getId()) + "Label";
            ((TextView) rootView.findViewById(rootView.getResources().getIdentifier(label, "id", rootView.getContext().getPackageName()))).setText(String.valueOf(progress));
        }
        // These readouts are assigned only in showSeekDialog and are never cleared, so after a
        // dialog has been shown they also receive progress from screen bars.
        if (dialogLabelOne != null) dialogLabelOne.setText(String.valueOf(progress));
        if (dialogLabelTwo != null) dialogLabelTwo.setText(String.valueOf(progress));
    }
    /**
     * Touch start and stop are not needed; each value is written as it changes.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    /**
     * Reads the screen back into AppState's settings object and saves it; the credential and
     * image-transition fields are left as they are, since their dialogs save them.
     */
    void collectSettings() {
        // Sets the app-wide mode to 0 before collecting.
        AppState.getInstance().mode = 0;
        // Edits the shared object in place, so these values take effect in memory even before the
        // store writes them.
        AppSettings settings = AppState.getInstance().settings;
        settings.append = ((CheckBox) rootView.findViewById(R.id.option12)).isChecked();
        // Levels are read from the label text, the only place a seek dialog writes, and must parse
        // as ints or parseInt throws and nothing is saved.
        settings.titleSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option25LevelLabel)).getText().toString());
        settings.textSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option24LevelLabel)).getText().toString());
        settings.lineSpacing = Integer.parseInt(((TextView) rootView.findViewById(R.id.option26LevelLabel)).getText().toString());
        settings.cardSpacing = Integer.parseInt(((TextView) rootView.findViewById(R.id.option27LevelLabel)).getText().toString());
        settings.fullscreenTitleSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option30LevelLabel)).getText().toString());
        settings.fullscreenTextSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option31LevelLabel)).getText().toString());
        settings.editorTitleSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option28LevelLabel)).getText().toString());
        settings.editorTextSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option29LevelLabel)).getText().toString());
        settings.singleTitleSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option33LevelLabel)).getText().toString());
        settings.singleTextSize = Integer.parseInt(((TextView) rootView.findViewById(R.id.option34LevelLabel)).getText().toString());
        // Checkbox order matches bindSettingsToViews, so each setting is read back from the same
        // box it was written to.
        settings.autoLinks = ((CheckBox) rootView.findViewById(R.id.option01)).isChecked();
        settings.rounded = ((CheckBox) rootView.findViewById(R.id.option02)).isChecked();
        settings.longTapFullscreen = ((CheckBox) rootView.findViewById(R.id.option03)).isChecked();
        settings.useTypes = ((CheckBox) rootView.findViewById(R.id.option04)).isChecked();
        settings.transition = ((CheckBox) rootView.findViewById(R.id.option05)).isChecked();
        settings.border = ((CheckBox) rootView.findViewById(R.id.option06)).isChecked();
        settings.indicator = ((CheckBox) rootView.findViewById(R.id.option07)).isChecked();
        settings.roundDialogs = ((CheckBox) rootView.findViewById(R.id.option08)).isChecked();
        settings.bold = ((CheckBox) rootView.findViewById(R.id.option09)).isChecked();
        settings.linksVertical = ((CheckBox) rootView.findViewById(R.id.option10)).isChecked();
        settings.fastScroll = ((CheckBox) rootView.findViewById(R.id.option15)).isChecked();
        settings.fastScrollRight = ((CheckBox) rootView.findViewById(R.id.option16)).isChecked();
        settings.fullView = ((CheckBox) rootView.findViewById(R.id.option17)).isChecked();
        settings.onTop = ((CheckBox) rootView.findViewById(R.id.option22)).isChecked();
        settings.abLinks = ((CheckBox) rootView.findViewById(R.id.option21)).isChecked();
        settings.showClippi = ((CheckBox) rootView.findViewById(R.id.option13)).isChecked();
        settings.abBookmarks = ((CheckBox) rootView.findViewById(R.id.option24)).isChecked();
        settings.imageBorder = ((CheckBox) rootView.findViewById(R.id.option18)).isChecked();
        settings.abDays = ((CheckBox) rootView.findViewById(R.id.option19)).isChecked();
        settings.abYears = ((CheckBox) rootView.findViewById(R.id.option20)).isChecked();
        settings.weekday = ((CheckBox) rootView.findViewById(R.id.option14)).isChecked();
        // option22 was read above after updateStrikeStyle ran, so onTop is saved as false whenever
        // articleFormat is checked.
        settings.articleFormat = ((CheckBox) rootView.findViewById(R.id.option23)).isChecked();
        AppState.getInstance().store.saveSettings(settings);
    }
}
