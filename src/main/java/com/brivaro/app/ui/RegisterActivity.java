/*
 * Collects sign-up details, checks them locally, and posts them to "auth/register". The name,
 * business, category, a phone of at least 10 digits, and a password of at least six characters are
 * required. A failed check shows a toast and sends nothing. On success the response goes to
 * AuthHelper.complete. On error the form is unlocked and the server's message is shown.
 */
package com.brivaro.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.util.Ui;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private TextInputEditText inputName, inputBusiness, inputPhone, inputEmail, inputPassword;
    private MaterialAutoCompleteTextView inputCategory;
    private MaterialButton btnRegister;
    private LinearProgressIndicator progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        inputName = findViewById(R.id.inputName);
        inputBusiness = findViewById(R.id.inputBusiness);
        inputCategory = findViewById(R.id.inputCategory);
        // Suggestions come from the business_categories array, but whatever text is typed is what
        // gets sent.
        inputCategory.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                getResources().getStringArray(R.array.business_categories)));
        inputPhone = findViewById(R.id.inputPhone);
        inputEmail = findViewById(R.id.inputEmail);
        inputPassword = findViewById(R.id.inputPassword);
        btnRegister = findViewById(R.id.btnRegister);
        progress = findViewById(R.id.progress);

        btnRegister.setOnClickListener(v -> submit());
        findViewById(R.id.linkLogin).setOnClickListener(v -> finish());
    }

    private void submit() {
        String name = LoginActivity.text(inputName);
        String business = LoginActivity.text(inputBusiness);
        String category = inputCategory.getText() == null ? ""
                : inputCategory.getText().toString().trim();
        // Everything but digits is stripped before the length check, so "98 7654-3210" passes with
        // exactly 10 digits.
        String phone = LoginActivity.text(inputPhone).replaceAll("[^0-9]", "");
        String email = LoginActivity.text(inputEmail);
        String password = LoginActivity.text(inputPassword);

        // Email is not required and is sent as entered, even if empty.
        if (name.isEmpty() || business.isEmpty() || category.isEmpty()
                || phone.length() < 10 || password.isEmpty()) {
            Ui.toast(this, R.string.err_required);
            return;
        }
        // The length rule runs only after the required check, so an empty password gets the
        // required message, not the short one.
        if (password.length() < 6) {
            Ui.toast(this, R.string.err_password_short);
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("business_name", business);
            body.put("category", category);
            body.put("phone", phone);
            body.put("email", email);
            body.put("password", password);
            body.put("device_name", AuthHelper.deviceName());
        } catch (JSONException ignored) {
        }

        setLoading(true);
        // Only the error path calls setLoading(false); on success the form stays locked while
        // AuthHelper.complete handles the response.
        ApiClient.post(this, "auth/register", body, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                AuthHelper.complete(RegisterActivity.this, res);
            }

            @Override
            public void onError(ApiException e) {
                setLoading(false);
                // The snackbar is anchored to the register button and shows the exception's
                // message text.
                Ui.snack(btnRegister, e.getMessage());
            }
        });
    }

    private void setLoading(boolean loading) {
        // The button and the progress bar switch together, so a second tap cannot send another
        // request while one is running.
        btnRegister.setEnabled(!loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
