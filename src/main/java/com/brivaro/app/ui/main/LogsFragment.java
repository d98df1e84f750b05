/*
 * Shows call and message history fetched from "logs?page=N" in a RecyclerView, replacing the list
 * for page 1 and appending later pages. A single loading flag lets only one request run at a time,
 * so scroll loads, pull-to-refresh and refresh() never overlap. page and hasMore change only after
 * a successful response. Scrolling down to within five rows of the end asks for the next page
 * while the server reports more.
 */
package com.brivaro.app.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.ui.LogBinder;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Paginated call / message history with pull-to-refresh, loading further pages as the user scrolls. */
public class LogsFragment extends Fragment implements MainActivity.Refreshable {

    private SwipeRefreshLayout swipe;
    private TextView txtEmpty;
    private final LogAdapter adapter = new LogAdapter();

    /**
     * Last page that loaded; a failed request leaves it unchanged, so the next scroll asks for the
     * same page again.
     */
    private int page = 1;
    private boolean hasMore = true;
    /**
     * Set for the whole of a request; loadPage ignores every call made while it is set.
     */
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        swipe = v.findViewById(R.id.swipe);
        txtEmpty = v.findViewById(R.id.txtEmpty);
        RecyclerView rv = v.findViewById(R.id.recycler);
        LinearLayoutManager lm = new LinearLayoutManager(requireContext());
        rv.setLayoutManager(lm);
        rv.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                if (dy <= 0 || !hasMore || loading) return;
                // E.g. with 20 rows, seeing position 15 or later (20 - 5) loads the next page.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 5) {
                    loadPage(page + 1);
                }
            }
        });

        swipe.setColorSchemeResources(R.color.primary);
        swipe.setOnRefreshListener(() -> loadPage(1));

        loadPage(1);
    }

    @Override
    public void refresh() {
        if (getView() != null) loadPage(1);
    }

    private void loadPage(int p) {
        if (loading) return;
        loading = true;
        if (p == 1) swipe.setRefreshing(true);

        ApiClient.get(requireContext(), "logs?page=" + p, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                // Cleared before the isAdded check, so a reply that arrives after detach still
                // frees later loads.
                loading = false;
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                JSONArray items = res.optJSONArray("items");
                List<JSONObject> list = new ArrayList<>();
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) list.add(o);
                }
                page = p;
                // A missing "has_more" counts as false and stops scroll paging.
                hasMore = res.optBoolean("has_more", false);
                // Page 1 replaces the whole list, which is how pull-to-refresh and refresh() start
                // over.
                if (p == 1) adapter.set(list); else adapter.add(list);
                txtEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(ApiException error) {
                loading = false;
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                Ui.snack(swipe, error.getMessage());
            }
        });
    }

    // ── Adapter ────────────────────────────────────────────────────

    static final class LogAdapter extends RecyclerView.Adapter<LogAdapter.VH> {
        private final List<JSONObject> items = new ArrayList<>();

        void set(List<JSONObject> list) {
            items.clear();
            items.addAll(list);
            // Replacing everything needs a full refresh, since old positions no longer match.
            notifyDataSetChanged();
        }

        void add(List<JSONObject> list) {
            // start is read before addAll so the insert notice covers only the new rows and
            // existing rows keep their places.
            int start = items.size();
            items.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            LogBinder.bind(holder.itemView, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds no view fields; LogBinder writes straight into itemView on every bind.
         */
        static final class VH extends RecyclerView.ViewHolder {
            VH(@NonNull View v) {
                super(v);
            }
        }
    }
}
