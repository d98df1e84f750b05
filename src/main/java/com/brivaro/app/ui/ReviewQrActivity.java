/*
 * The business's review link as a QR code to print or share, with how often it was scanned and how
 * often visitors went on to write a review. The "review" answer carries the link (null until it
 * is set on the dashboard) and the QR as a data: URL of a PNG. Without a link the screen offers
 * the dashboard page that sets it.
 */
package com.brivaro.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.util.ImageUtil;
import com.brivaro.app.util.Ui;
import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONObject;

public class ReviewQrActivity extends AppCompatActivity {

    private View layoutContent, layoutNotSet;
    private ImageView imgQr;
    private TextView txtBusinessName, txtUrl, txtScans, txtClicks;
    /** The QR shown; null until the answer arrives, so Save and Share do nothing before then. */
    private Bitmap qr;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_qr);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.review_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        layoutContent = findViewById(R.id.layoutContent);
        layoutNotSet = findViewById(R.id.layoutNotSet);
        imgQr = findViewById(R.id.imgQr);
        txtBusinessName = findViewById(R.id.txtBusinessName);
        txtUrl = findViewById(R.id.txtUrl);
        txtScans = findViewById(R.id.txtScans);
        txtClicks = findViewById(R.id.txtClicks);

        findViewById(R.id.btnSaveQr).setOnClickListener(v -> {
            if (qr == null) return;
            Ui.toast(this, ImageUtil.saveToGallery(this, qr, "review_qr")
                    ? R.string.saved_gallery : R.string.err_generic);
        });
        findViewById(R.id.btnShareQr).setOnClickListener(v -> {
            if (qr != null) ImageUtil.shareBitmap(this, qr, "review_qr", getString(R.string.review_share_text, url));
        });
        findViewById(R.id.btnShareWa).setOnClickListener(v -> {
            if (url != null) Ui.shareWhatsApp(this, getString(R.string.review_share_text, url));
        });
        findViewById(R.id.btnSetup).setOnClickListener(v ->
                WebActivity.openMagic(this, "dashboard/review.php", getString(R.string.review_title)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a link set on the dashboard shows at once.
        ApiClient.get(this, "review", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                if (!isFinishing()) bind(res);
            }

            @Override
            public void onError(ApiException e) {
                if (isFinishing()) return;
                Ui.toast(ReviewQrActivity.this, e.getMessage());
            }
        });
    }

    private void bind(JSONObject res) {
        url = res.isNull("url") ? null : res.optString("url");
        layoutNotSet.setVisibility(url == null ? View.VISIBLE : View.GONE);
        layoutContent.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url == null) return;
        txtBusinessName.setText(res.optString("business_name"));
        txtUrl.setText(url);
        txtScans.setText(String.valueOf(res.optInt("scans")));
        txtClicks.setText(String.valueOf(res.optInt("clicks")));
        qr = WhatsAppActivity.decodeQr(res.optString("qr"));
        imgQr.setImageBitmap(qr);
    }
}
