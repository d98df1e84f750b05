/*
 * The digital business card: its name, public link and views, one button per section that opens
 * the section's dashboard page (enquiries counting the new ones), and ways to open or share the
 * link. The "card" answer has a null url while the business has no card; the screen then offers
 * the dashboard page that makes one.
 */
package com.brivaro.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.util.Ui;
import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONObject;

public class CardActivity extends AppCompatActivity {

    private View layoutContent, layoutNotSet;
    private TextView txtCardName, txtCardUrl, txtViews;
    private Button btnEnquiries;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.card_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        layoutContent = findViewById(R.id.layoutContent);
        layoutNotSet = findViewById(R.id.layoutNotSet);
        txtCardName = findViewById(R.id.txtCardName);
        txtCardUrl = findViewById(R.id.txtCardUrl);
        txtViews = findViewById(R.id.txtViews);
        btnEnquiries = findViewById(R.id.btnEnquiries);

        findViewById(R.id.btnOpen).setOnClickListener(v -> {
            if (url != null) Ui.openExternal(this, url);
        });
        findViewById(R.id.btnShareLink).setOnClickListener(v -> {
            if (url != null) Ui.shareText(this, getString(R.string.card_share_text, url));
        });
        findViewById(R.id.btnShareWa).setOnClickListener(v -> {
            if (url != null) Ui.shareWhatsApp(this, getString(R.string.card_share_text, url));
        });
        section(R.id.btnProducts, "dashboard/products.php", R.string.card_products);
        section(R.id.btnGallery, "dashboard/gallery.php", R.string.card_gallery);
        section(R.id.btnVideos, "dashboard/videos.php", R.string.card_videos);
        section(R.id.btnDocs, "dashboard/docs.php", R.string.card_docs);
        section(R.id.btnEnquiries, "dashboard/enquiries.php", R.string.card_enquiries);
        section(R.id.btnEdit, "dashboard/card.php", R.string.card_title);
        section(R.id.btnSetup, "dashboard/card.php", R.string.card_title);
    }

    private void section(int button, String path, int title) {
        findViewById(button).setOnClickListener(v -> WebActivity.openMagic(this, path, getString(title)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so changes made on the dashboard show at once.
        ApiClient.get(this, "card", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                if (!isFinishing()) bind(res);
            }

            @Override
            public void onError(ApiException e) {
                if (isFinishing()) return;
                Ui.toast(CardActivity.this, e.getMessage());
            }
        });
    }

    private void bind(JSONObject res) {
        url = res.isNull("url") ? null : res.optString("url");
        layoutNotSet.setVisibility(url == null ? View.VISIBLE : View.GONE);
        layoutContent.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url == null) return;
        txtCardName.setText(res.optString("name"));
        txtCardUrl.setText(url);
        txtViews.setText(String.valueOf(res.optInt("views")));
        int fresh = res.optInt("enquiries_new");
        btnEnquiries.setText(fresh > 0 ? getString(R.string.card_enquiries_new, fresh)
                : getString(R.string.card_enquiries));
    }
}
