/*
 * Logs in with a phone number or email and a password through "auth/login". Empty fields show
 * err_required and send nothing. On success the answer goes to AuthHelper.complete; on error the
 * form is unlocked and the server's message is shown.
 */
package com.brivaro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.util.Ui;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in four views looked up once in onCreate; submit and setLoading use them
 * directly, so neither may run before onCreate has set them.
 */
public class LoginActivity extends AppCompatActivity {

    private TextInputEditText inputLogin, inputPassword;
    private MaterialButton btnLogin;
    private LinearProgressIndicator progress;

    /** Trimmed text of a field, "" for a null field or text. */
    public static String text(TextInputEditText input) {
        // Both checks guard against null: findViewById gives null for an id missing from the
        // layout, and getText can be null. Trimming means a field of only spaces counts as empty
        // in submit.
        if (input == null || input.getText() == null) return "";
        return input.getText().toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        inputLogin = findViewById(R.id.inputLogin);
        inputPassword = findViewById(R.id.inputPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);

        // Each tap runs submit. While a request is pending, setLoading has disabled the button, so
        // a second tap cannot send a duplicate login.
        btnLogin.setOnClickListener(v -> submit());
        findViewById(R.id.linkRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void submit() {
        String login = text(inputLogin);
        String password = text(inputPassword);
        // The check runs on trimmed text, so blank or space-only input shows err_required and
        // returns before the form locks or any request goes out.
        if (login.isEmpty() || password.isEmpty()) {
            Ui.toast(this, R.string.err_required);
            return;
        }
        JSONObject body = new JSONObject();
        // put declares the checked JSONException, so it must be caught; the keys here are fixed,
        // non-null literals.
        try {
            body.put("login", login);
            body.put("password", password);
            body.put("device_name", AuthHelper.deviceName());
        } catch (JSONException ignored) {
        }
        // The form locks before the call. Only onError unlocks it; on success it stays locked
        // while AuthHelper.complete carries on.
        setLoading(true);
        ApiClient.post(this, "auth/login", body, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                AuthHelper.complete(LoginActivity.this, res);
            }

            @Override
            public void onError(ApiException e) {
                setLoading(false);
                // The exception's message is shown as it is, for example the server's
                // wrong-password text or the network error text.
                Ui.snack(btnLogin, e.getMessage());
            }
        });
    }

    /**
     * The button state and the progress bar always change together: true disables the button and
     * shows the bar, false does the reverse.
     */
    private void setLoading(boolean loading) {
        btnLogin.setEnabled(!loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
