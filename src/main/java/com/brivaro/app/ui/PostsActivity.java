/*
 * Shows a two-column grid of posts fetched page by page from the "posts" endpoint, with
 * pull-to-refresh and scroll-triggered loading of further pages. Each response can carry a
 * branding object, which is kept and passed as JSON text to PostEditorActivity when a post is
 * tapped. The loading flag keeps at most one request in flight. The page and hasMore fields decide
 * whether scrolling asks for the next page.
 */
package com.brivaro.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.util.Ui;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostsActivity extends AppCompatActivity {

    /**
     * Posts from all loaded pages in display order. A page-1 response replaces them and later
     * pages append.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private PostAdapter adapter;
    private SwipeRefreshLayout swipe;
    private TextView txtEmpty;
    /**
     * Branding from the latest response that carried one; it starts empty so open always has
     * something to pass.
     */
    private JSONObject branding = new JSONObject();
    /**
     * The last page loaded successfully. The next scroll load asks for page + 1.
     */
    private int page = 1;
    private boolean hasMore = true, loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.posts_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        swipe = findViewById(R.id.swipe);
        txtEmpty = findViewById(R.id.txtEmpty);

        RecyclerView rv = findViewById(R.id.recycler);
        GridLayoutManager lm = new GridLayoutManager(this, 2);
        rv.setLayoutManager(lm);
        adapter = new PostAdapter();
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                // Only a downward scroll can trigger a load, and only while more pages exist and
                // no request is running.
                if (dy <= 0 || !hasMore || loading) return;
                // Prefetches when the last visible item is within four of the end. With 20 items,
                // reaching position 16 requests the next page.
                if (lm.findLastVisibleItemPosition() >= items.size() - 4) load(page + 1);
            }
        });

        swipe.setColorSchemeResources(R.color.primary);
        swipe.setOnRefreshListener(() -> load(1));
        load(1);
    }

    private void load(int pageNum) {
        // A call made while another request runs is dropped, not queued.
        if (loading) return;
        loading = true;
        if (pageNum == 1) swipe.setRefreshing(true);

        ApiClient.get(this, "posts?page=" + pageNum, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                // The flag is cleared before the finishing check so it is reset on every response.
                loading = false;
                if (isFinishing()) return;
                swipe.setRefreshing(false);

                JSONObject b = res.optJSONObject("branding");
                if (b != null) branding = b;

                JSONArray arr = res.optJSONArray("items");
                // Clearing happens only once page 1 succeeds, so the old list stays visible during
                // a pull refresh.
                if (pageNum == 1) items.clear();
                if (arr != null)
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) items.add(o);
                    }
                // The page advances only on success, so a failed page is asked for again on the
                // next qualifying scroll.
                page = pageNum;
                // A response without has_more is treated as the last page.
                hasMore = res.optBoolean("has_more", false);
                adapter.notifyDataSetChanged();
                txtEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(ApiException e) {
                loading = false;
                if (isFinishing()) return;
                swipe.setRefreshing(false);
                Ui.snack(swipe, e.getMessage());
            }
        });
    }

    private void open(JSONObject post) {
        startActivity(PostEditorActivity.intent(this,
                post.optString("image_url"), post.optString("title"), branding.toString()));
    }

    private final class PostAdapter extends RecyclerView.Adapter<PostAdapter.VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_post, parent, false);
            // Image height from the measured grid width, or a fixed fallback before layout
            int size;
            // The image height is half the measured grid width minus 20dp; a 1080 px parent gives
            // 540 px minus 20dp. Before first layout the width is 0, so 160dp is used.
            if (parent.getWidth() > 0) size = parent.getWidth() / 2 - Ui.dp(parent.getContext(), 20);
            else size = Ui.dp(parent.getContext(), 160);
            ImageView img = v.findViewById(R.id.imgPost);
            img.getLayoutParams().height = size;
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject o = items.get(position);
            h.title.setText(o.optString("title"));
            h.meta.setText(o.optString("category") + " · " + o.optString("post_date"));
            Glide.with(h.img).load(o.optString("image_url")).centerCrop().into(h.img);
            // The listener is rebound on every bind, so a recycled view opens the post it
            // currently shows.
            h.itemView.setOnClickListener(v -> open(o));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        final class VH extends RecyclerView.ViewHolder {
            final ImageView img;
            final TextView title, meta;

            VH(View v) {
                super(v);
                img = v.findViewById(R.id.imgPost);
                title = v.findViewById(R.id.txtPostTitle);
                meta = v.findViewById(R.id.txtPostMeta);
            }
        }
    }
}
