/*
 * Password gate that compares the typed text with the password in AppState settings and reports
 * the outcome in the result extra "IsOk". A match returns "Jap", a back press returns "Nope", and
 * both use result code -1, so callers must read the extra, not the code. The OK button is enabled
 * only while the field holds text. The info icon shows the stored hint as a toast.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityLogin extends AppCompatActivity {
    public ActivityLogin() {
    }

    private static void clearField(EditText loginField, View view) {
        loginField.setText("");
    }

    private static void showHint(Activity activity, View view) {
        DiaryUtils.showErrorToast(AppState.getInstance().settings.passwordHint, activity);
    }

    /**
     * Sets the refusal result before super.onBackPressed, so it is in place when the screen
     * closes.
     */
    @Override
    public void onBackPressed() {
        Intent loginResult = new Intent();
        loginResult.putExtra("IsOk", "Nope");
        this.setResult(-1, loginResult);
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        this.getWindow().setTitle("");
        EditText loginField = (EditText)this.findViewById(R.id.etLoginText);
        Button okButton = (Button)this.findViewById(R.id.btnLoginOk);
        // Disabled until something is typed; the watcher below keeps enabled state and colour in
        // step with the text length.
        okButton.setEnabled(false);
        okButton.setBackgroundColor(this.getResources().getColor(R.color.colorButtonDeDa));
        ImageView infoButton = (ImageView)this.findViewById(R.id.ivLoginInfo);
        this.findViewById(R.id.ivLoginClear).setOnClickListener((view) -> {
            clearField(loginField, view);
        });
        ActivityLogin self = this;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exact, case-sensitive comparison. A wrong password shows a toast and leaves the
                // screen open for another try.
                if (AppState.getInstance().settings.password.equals(loginField.getText().toString())) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("IsOk", "Jap");
                    ActivityLogin.this.setResult(-1, resultIntent);
                    ActivityLogin.this.finish();
                } else {
                    DiaryUtils.showErrorToast(ActivityLogin.this.getResources().getString(R.string.LoginFalsch), self);
                }

            }
        });
        infoButton.setOnClickListener((view) -> {
            showHint(self, view);
        });
        loginField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any non-empty text, even one space, enables the button.
                okButton.setEnabled(charSequence.length() > 0);
                okButton.setBackgroundColor(ActivityLogin.this.getResources().getColor(
                        charSequence.length() > 0 ? R.color.colorButtonEnDa : R.color.colorButtonDeDa));
            }
        });
    }
}
