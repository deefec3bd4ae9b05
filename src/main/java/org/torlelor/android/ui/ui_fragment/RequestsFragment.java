/*
 * Shows the stored requests in a vertical list, with a search box that filters them, a spinner
 * while loading, and a "not found" text when a filter leaves nothing. One instance is shared
 * through static fields: newInstance reuses it, and onAttach stores the host as a LogicalCallBack
 * and asks the repository to reload. onCreateView inflates the layout, and initView wires the
 * widgets and subscribes to the repository's request list to build the adapter. The subscription
 * is disposed in onDestroyView, and onDestroy clears the shared statics. Each lifecycle callback
 * logs its own index through ViewUtil, from 0 in newInstance to 11 in onDetach.
 */
package org.torlelor.android.ui.ui_fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.RequestEntityRepository;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.ui.RequestRecyclerViewAdapter;
import org.torlelor.android.util.ViewUtil;

public class RequestsFragment extends Fragment {
    private View view;
    private Context context;

    //RecyclerView
    private RecyclerView rcAllRequests;
    /**
     * Replaced on each list emission and null until the first one, so the search watcher checks it
     * before filtering.
     */
    private RequestRecyclerViewAdapter adapterAllRequests;
    private LinearLayoutManager allRequestLM;

    //SearchBox
    private ImageView clsSearchWindow;
    private EditText edtSearchWindow;

    //Loading
    private ProgressBar progressBar;

    //ScrollView (Main layout) & Alarm Text
    private TextView txtNotFind;
    private ScrollView scAllRequests;

    //Repository
    private RequestEntityRepository repository;
    /**
     * Subscription from renderRequestsToList, held so onDestroyView can stop results from reaching
     * views that no longer exist.
     */
    private Disposable disposable;

    /**
     * Shared instance handed out by newInstance; only the instance it points to resets it in
     * onDestroy.
     */
    private static RequestsFragment fragment=null;
    /**
     * Host stored at attach; while it is set, newInstance also triggers a repository reload.
     */
    private static LogicalCallBack logicalCallBack;

    public RequestsFragment() {
    }

    public static RequestsFragment newInstance() {
        ViewUtil.lifecycleLog(0);
        // Created with an empty argument bundle only once; later calls return the same object.
        if (fragment==null){
            Bundle args = new Bundle();

            fragment = new RequestsFragment();
            fragment.setArguments(args);
        }
        // logicalCallBack is set only after an attach, so a first-ever call skips the reload;
        // reloadRequests also does nothing until context is set.
        if (logicalCallBack!=null){
            fragment.reloadRequests();
        }
        return fragment;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context=context;
        // A host that does not implement LogicalCallBack gets the list without a reload here.
        if (context instanceof LogicalCallBack){
            logicalCallBack = (LogicalCallBack) context;
            reloadRequests();
        }
        ViewUtil.lifecycleLog(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        // Inflate the layout for this fragment
        view= inflater.inflate(R.layout.fragment_requests, container, false);

        initView();
        return view;
    }
    @SuppressLint("CheckResult")
    private void initView(){
            rcAllRequests=  view.findViewById(R.id.rc_all_requests);
            allRequestLM= new LinearLayoutManager(context, RecyclerView.VERTICAL,false);

            progressBar = view.findViewById(R.id.progressBar);

            clsSearchWindow= view.findViewById(R.id.closehint);
            clsSearchWindow.setVisibility(View.GONE);
            // Clearing the text fires the watcher below, which refilters to the full list and
            // hides this icon again.
            clsSearchWindow.setOnClickListener(v-> edtSearchWindow.setText(""));

            edtSearchWindow = view.findViewById(R.id.edt_search);
            edtSearchWindow.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The filter runs asynchronously; its completion callback reruns
                    // afterTextChanged so the empty-state check sees the filtered count rather
                    // than the count from before filtering.
                    if (adapterAllRequests != null)
                        adapterAllRequests.getFilter().filter(s, found -> afterTextChanged(edtSearchWindow.getText()));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The clear icon is visible exactly while the box holds text.
                    if (edtSearchWindow.getText().toString().equals(""))
                        clsSearchWindow.setVisibility(View.GONE);
                    else
                        clsSearchWindow.setVisibility(View.VISIBLE);
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // With no adapter yet, or with at least one match, the list shows; zero
                    // matches, e.g. a term no request contains, swap the list for the "not found"
                    // text.
                    if (adapterAllRequests != null && adapterAllRequests.getItemCount() == 0) {
                        txtNotFind.setVisibility(View.VISIBLE);
                        scAllRequests.setVisibility(View.GONE);
                    } else {
                        txtNotFind.setVisibility(View.GONE);
                        scAllRequests.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Looked up after the watcher is added; the watcher reads these fields only when the
            // text changes, which happens after initView has returned.
            txtNotFind=  view.findViewById(R.id.txt_not_find_item);
            txtNotFind.setVisibility(View.GONE);

            scAllRequests=  view.findViewById(R.id.scrollView2);

            repository = RequestEntityRepository.getInstance(context);

            renderRequestsToList();
    }
    public void beforeLoadRequests(){
        progressBar.setVisibility(View.VISIBLE);
    }
    @SuppressLint("CheckResult")
    private void renderRequestsToList() {
        beforeLoadRequests();
        // The query runs on an io thread and results arrive on the main thread, where the callback
        // may change views.
        disposable = repository.getAllRequests().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(items -> {
                    // When a list is already shown and a search is active, a new emission is
                    // ignored so the full list does not replace the filtered view.
                    if (rcAllRequests.getAdapter() != null && !edtSearchWindow.getText().toString().equals(""))
                        return;

                    adapterAllRequests = new RequestRecyclerViewAdapter(items, context);
                    rcAllRequests.setLayoutManager(allRequestLM);
                    rcAllRequests.setAdapter(adapterAllRequests);
                    rcAllRequests.setHasFixedSize(true);
                    // Caches one view per item plus ten spare, e.g. 25 items keep 35 views, so
                    // rows scrolled back into view come from the cache.
                    rcAllRequests.setItemViewCacheSize(items.size() + 10);
                    afterLoadRequests();
                    // Reached only when there was no adapter yet; a search typed before the first
                    // load is applied to the new adapter.
                    if (!edtSearchWindow.getText().toString().equals(""))
                        adapterAllRequests.getFilter().filter(edtSearchWindow.getText());
                }, throwable -> {
                    // On error the spinner is hidden and any list already shown stays as it was.
                    throwable.printStackTrace();
                    afterLoadRequests();
                });
    }

    public void afterLoadRequests(){
            progressBar.setVisibility(View.GONE);
    }

    public void  reloadRequests(){
        // context is null before the first attach, so a call from newInstance on a new fragment
        // does nothing.
        if (context!=null) {
            // Reloads the repository's requests, then stores the anonymous request; this method
            // itself does not touch the views.
            RequestEntityRepository.getInstance(context).reloadRequests();
            RequestEntityRepository.getInstance(context).storeAnonymousRequest();
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.lifecycleLog(4);
    }
    @Override
    public void onStart() {
        super.onStart();
        ViewUtil.lifecycleLog(5);
    }
    @Override
    public void onResume() {
        super.onResume();
        ViewUtil.lifecycleLog(6);

    }
    @Override
    public void onPause() {
        super.onPause();
        ViewUtil.lifecycleLog(7);
    }
    @Override
    public void onStop() {
        super.onStop();
        ViewUtil.lifecycleLog(8);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtil.lifecycleLog(9);
        disposable.dispose();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
        // When an older instance is destroyed after a newer one was created, the newer one's
        // statics stay in place.
        if (fragment == this) {
            fragment = null;
            logicalCallBack = null;
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }
}
