/*
 * Builds a shareable image by loading a post creative, then an optional logo, and stacking a
 * branded footer under the creative. The branding JSON arrives as an intent extra from the caller.
 * Its logo_url decides whether a second image request runs. Every load path, including a failed
 * logo, ends in render. render calls compose to draw the final bitmap, shows it, and enables Share
 * and Save, which act on that stored result.
 */
package com.brivaro.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brivaro.app.R;
import com.brivaro.app.util.ImageUtil;
import com.brivaro.app.util.Ui;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEditorActivity extends AppCompatActivity {

    /**
     * Extra keys are filled only by intent(), which is how callers should start this screen.
     */
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BRANDING = "branding";

    private ImageView imgPreview;
    private View progress, txtPreparing, btnShare, btnSave;
    /**
     * The finished composite; it stays null until render runs, so Share and Save do nothing before
     * then.
     */
    private Bitmap result;
    /**
     * A missing or unparsable extra becomes an empty object, so every optString lookup falls back
     * to its default.
     */
    private JSONObject branding;

    public static Intent intent(Context ctx, String imageUrl, String title, String brandingJson) {
        Intent i = new Intent(ctx, PostEditorActivity.class);
        i.putExtra(EXTRA_IMAGE, imageUrl);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_BRANDING, brandingJson);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_editor);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.editor_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        imgPreview = findViewById(R.id.imgPreview);
        progress = findViewById(R.id.progress);
        txtPreparing = findViewById(R.id.txtPreparing);
        btnShare = findViewById(R.id.btnShare);
        btnSave = findViewById(R.id.btnSave);

        try {
            String b = getIntent().getStringExtra(EXTRA_BRANDING);
            branding = new JSONObject(b != null ? b : "{}");
        } catch (JSONException e) {
            branding = new JSONObject();
        }

        btnShare.setOnClickListener(v -> {
            if (result != null)
                ImageUtil.shareBitmap(this, result, "brivaro_post", null);
        });
        btnSave.setOnClickListener(v -> {
            if (result == null) return;
            // If saving to the gallery reports failure, the image is offered through the share
            // sheet instead.
            if (ImageUtil.saveToGallery(this, result, "brivaro_post"))
                Ui.toast(this, R.string.saved_gallery);
            else
                ImageUtil.shareBitmap(this, result, "brivaro_post", null);
        });

        loadImages(getIntent().getStringExtra(EXTRA_IMAGE));
    }

    private void loadImages(String url) {
        // The creative is requested at up to 1440 px. The logo is requested only after it arrives,
        // so both are in hand when compose runs.
        Glide.with(this).asBitmap().load(url)
                .into(new CustomTarget<Bitmap>(1440, 1440) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap post, Transition<? super Bitmap> t) {
                        // An ARGB_8888 copy keeps the pixel format predictable for compose, which
                        // only reads it, hence immutable.
                        Bitmap working = post.copy(Bitmap.Config.ARGB_8888, false);
                        String logoUrl = branding.optString("logo_url", "");
                        // An empty or literal "null" URL skips the logo request and goes straight
                        // to the letter badge.
                        if (!logoUrl.isEmpty() && !"null".equals(logoUrl)) {
                            Glide.with(PostEditorActivity.this).asBitmap().load(logoUrl)
                                    .into(new CustomTarget<Bitmap>(256, 256) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap logo,
                                                                    Transition<? super Bitmap> tt) {
                                            render(working, logo);
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable d) {
                                            render(working, null); // fall back to initial letter
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable d) {
                                        }
                                    });
                        } else render(working, null);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable d) {
                        // Without the creative there is nothing to compose, so only the spinner
                        // stops and result stays null.
                        progress.setVisibility(View.GONE);
                        Ui.toast(PostEditorActivity.this, R.string.err_network);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable d) {
                    }
                });
    }

    private void render(Bitmap post, @Nullable Bitmap logo) {
        // Image callbacks can arrive after the screen is closing; skipping then avoids updating
        // views that are being torn down.
        if (isFinishing()) return;
        result = compose(post, logo);
        imgPreview.setImageBitmap(result);
        progress.setVisibility(View.GONE);
        txtPreparing.setVisibility(View.GONE);
        btnShare.setEnabled(true);
        btnSave.setEnabled(true);
    }

    /** Appends a solid branding footer under the creative with logo or initial, name and contact line. */
    private Bitmap compose(Bitmap post, @Nullable Bitmap logo) {
        int w = post.getWidth();
        int h = post.getHeight();
        // Footer height is 17% of the width, at least 120 px. A width of 1080 gives round(183.6) =
        // 184, while a width of 500 gives 85, which is raised to 120.
        int footer = Math.max(Math.round(w * 0.17f), 120);
        Bitmap out = Bitmap.createBitmap(w, h + footer, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out); // background defaults to transparent
        c.drawBitmap(post, 0, 0, null);

        int ink = ContextCompat.getColor(this, R.color.ink);
        int lime = ContextCompat.getColor(this, R.color.lime);

        // Footer with a lime rule along its top edge
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(ink);
        c.drawRect(0, h, w, h + footer, bg);
        Paint rule = new Paint();
        rule.setColor(lime);
        // The rule is footer/20 thick, at least 4 px; a 184 px footer gives 9.2 px.
        c.drawRect(0, h, w, h + Math.max(4, footer / 20f), rule);

        // For a 184 px footer, pad is 33.12, radius is 58.88 and the circle centre x is 92. cy
        // sits footer/40 below the footer's middle to clear the rule.
        float pad = footer * 0.18f;
        float radius = (footer - pad * 2) / 2f;
        float cx = pad + radius;
        float cy = h + footer / 2f + footer / 40f;

        String business = branding.optString("business_name", "");

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (logo != null) {
            // Draw the logo as a full-bleed circle
            float scale = (radius * 2f) / Math.min(logo.getWidth(), logo.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            // The translation centres the scaled logo on the circle, and CLAMP stretches edge
            // pixels over any uncovered area.
            m.postTranslate(cx - logo.getWidth() * scale / 2f, cy - logo.getHeight() * scale / 2f);
            BitmapShader shader = new BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(m);
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(0xFFFFFFFF);
            c.drawCircle(cx, cy, radius, white); // white backing behind transparent logo pixels
            ring.setShader(shader);
            c.drawCircle(cx, cy, radius, ring);
        } else {
            // No logo: initial-letter badge fallback
            ring.setColor(lime);
            c.drawCircle(cx, cy, radius, ring);
            Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
            letter.setColor(ink);
            letter.setTextSize(radius * 1.1f);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            letter.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = letter.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent puts the letter's vertical
            // middle on cy.
            c.drawText(Ui.initial(business), cx, cy - (fm.ascent + fm.descent) / 2f, letter);
        }

        // Text block
        float textX = cx + radius + pad;
        // Text starts one pad right of the circle, and maxText is the width left before the right
        // pad. Both lines are ellipsized to it.
        float maxText = w - textX - pad;
        TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        name.setColor(0xFFFFFFFF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextSize(footer * 0.26f);
        TextPaint contact = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        contact.setColor(lime);
        contact.setTextSize(footer * 0.18f);

        StringBuilder line2 = new StringBuilder();
        String phone = clean(branding.optString("phone", ""));
        String site = clean(branding.optString("website", ""));
        if (!phone.isEmpty()) line2.append("\u260e ").append(phone);
        if (!site.isEmpty()) {
            if (line2.length() > 0) line2.append("   ");
            line2.append(site.replaceFirst("^https?://", ""));
        }

        CharSequence title = TextUtils.ellipsize(business, name, maxText, TextUtils.TruncateAt.END);
        CharSequence sub = TextUtils.ellipsize(line2.toString(), contact, maxText, TextUtils.TruncateAt.END);
        float titleY = cy - footer * 0.04f;
        float subY = cy + footer * 0.24f;
        // With no contact line, the name moves down to sit alone near the middle. A 184 px footer
        // puts it 16.56 below cy instead of 7.36 above.
        if (sub.length() == 0) titleY = cy + footer * 0.09f;

        c.drawText(title.toString(), textX, titleY, name);
        if (sub.length() > 0) c.drawText(sub.toString(), textX, subY, contact);
        return out;
    }

    private static String clean(String s) {
        // Null and the literal text "null" count as empty; anything else is trimmed.
        return (s == null || "null".equals(s)) ? "" : s.trim();
    }
}
