/*
 * Lists installed apps from AppEntityRepository in a searchable RecyclerView, with reload and
 * select-all controls and a count of anonymized apps against all apps. onCreateView inflates the
 * layout and initView wires the views, then renderApplicationToList subscribes to getAllApps on an
 * io thread and observes on the main thread. Each result rebuilds the adapter unless a search is
 * in progress, and a nested subscription to getAnonymizedApps updates the count and the select-all
 * label. Taps launch an app or flip its anonymized flag on a background thread. Subscriptions are
 * cleared in onDestroyView, and the cached instance is released in onDestroy.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.data.AppEntityRepository;
import org.torlelor.android.ui.AppRecyclerViewAdapter;
import org.torlelor.android.util.ViewUtil;

/**
 * @noinspection ALL
 */
public class AppsFragment extends Fragment {
    /**
     * Cached single instance. newInstance returns this same object on every call after the first,
     * until the activity holding it is destroyed.
     */
    private static AppsFragment fragment;

    /**
     * Root of the inflated layout; every findViewById in initView searches inside it, so it must
     * be set first.
     */
    private View view;
    private RecyclerView rcAllApps;
    private LinearLayoutManager allAppLM;
    private AppRecyclerViewAdapter adapterAllApps;
    private ProgressBar progressBar;
    private EditText edtSearchWindow;
    private ImageView clsSearchWindow;
    private TextView txtNotFind;
    private Button btnSelectAllApp;
    private ImageView btnReloadAllApp;
    /**
     * Set in onAttach and used for the layout manager, strings, drawables and the package manager;
     * it is null before attach.
     */
    private Context context;
    private AppEntityRepository repository;
    private Parcelable recylerViewState;
    /**
     * Collects both subscriptions made in renderApplicationToList; clear, not dispose, is used so
     * it can accept new ones when the view is recreated.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Total apps minus anonymized apps, refreshed by the nested subscription; it drives both the
     * select-all label and what selectAllApps requests.
     */
    private int unanonymizedAppCount;
    private ScrollView scAllApps;
    //total count of unselected app
    private TextView txtSelectedAllAppCount;

    public static AppsFragment newInstance() {
        // Logs step 0 for the factory; the callbacks below log 1 to 11 in lifecycle order.
        ViewUtil.lifecycleLog(0);
        // Reuses the cached instance while it lives; onDestroy resets the cache so the next call
        // builds a fresh one.
        if (fragment == null) {
            Bundle args = new Bundle();
            fragment = new AppsFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ViewUtil.lifecycleLog(1);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        view = inflater.inflate(R.layout.fragment_apps, container, false);
        initView();
        return view;
    }


    private void initView() {

        rcAllApps = view.findViewById(R.id.rc_all_apps);
        // Created here but attached to the RecyclerView only when the first app list arrives.
        allAppLM = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        progressBar = view.findViewById(R.id.progressBar);

        clsSearchWindow = view.findViewById(R.id.closehint);
        clsSearchWindow.setVisibility(View.GONE);

        // Clearing the text fires the watcher, which refilters to the full list and shows the bulk
        // controls again; the lambda reads edtSearchWindow at click time, after it has been
        // assigned.
        clsSearchWindow.setOnClickListener(view -> edtSearchWindow.setText(""));

        edtSearchWindow = view.findViewById(R.id.edt_search);

        edtSearchWindow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // adapterAllApps is null until the first list arrives, so typing before then only
                // changes which controls are visible.
                if (adapterAllApps != null) {
                    // Filtering is asynchronous, so afterTextChanged runs again once the results
                    // are published.
                    adapterAllApps.getFilter().filter(charSequence, found -> afterTextChanged(edtSearchWindow.getText()));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // An empty query hides the clear icon and shows the reload and select-all controls
                // and the count; any query hides them, so those controls act only while the list
                // is unfiltered.
                if (edtSearchWindow.getText().toString().equals("")) {
                    clsSearchWindow.setVisibility(View.GONE);

                    btnSelectAllApp.setVisibility(View.VISIBLE);
                    btnReloadAllApp.setVisibility(View.VISIBLE);
                    txtSelectedAllAppCount.setVisibility(View.VISIBLE);

                } else {
                    clsSearchWindow.setVisibility(View.VISIBLE);

                    btnSelectAllApp.setVisibility(View.GONE);
                    btnReloadAllApp.setVisibility(View.GONE);
                    txtSelectedAllAppCount.setVisibility(View.GONE);

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Shows the not-found text only when an adapter exists and reports zero rows;
                // while no adapter exists, the list area stays visible.
                if (adapterAllApps != null && adapterAllApps.getItemCount() == 0) {
                    txtNotFind.setVisibility(View.VISIBLE);
                    scAllApps.setVisibility(View.GONE);
                } else {
                    txtNotFind.setVisibility(View.GONE);
                    scAllApps.setVisibility(View.VISIBLE);
                }

            }
        });


        txtNotFind = view.findViewById(R.id.txt_not_find_item);
        txtNotFind.setVisibility(View.GONE);

        txtSelectedAllAppCount = view.findViewById(R.id.txt_unselected_app_count);
        if (LocaleHelper.getLocale().equals("fa")) {
            // Under the "fa" locale the count label uses a dedicated font resource.
            Typeface face = getResources().getFont(R.font.iran_sans_num);
            txtSelectedAllAppCount.setTypeface(face);
        }


        btnReloadAllApp = view.findViewById(R.id.btn_reload_all);
        btnReloadAllApp.setOnClickListener(view -> {

            // The spin is only visual and runs for 2000 ms regardless of how long the reload
            // takes.
            btnReloadAllApp.animate().rotationBy(360).setDuration(2000);

            // Runs reloadApps and then storeAnonymousApp, in that order, on a new thread off the
            // main thread; this listener does not update any views itself.
            Runnable reload = () -> {
                repository.reloadApps();
                repository.storeAnonymousApp();

            };

            new Thread(reload).start();
        });


        btnSelectAllApp = view.findViewById(R.id.btn_select_all);
        btnSelectAllApp.setOnClickListener(view -> selectAllApps());
        // Starts invisible and becomes visible only when onTextChanged runs with an empty query.
        btnSelectAllApp.setVisibility(View.INVISIBLE);


        scAllApps = view.findViewById(R.id.scrollView2);

        // The repository must be in place before renderApplicationToList, which reads from it
        // immediately.
        repository = AppEntityRepository.getInstance(context);

        renderApplicationToList();

    }

    public void beforeLoadApps() {
        progressBar.setVisibility(View.VISIBLE);
    }


    // try to render all app then filter you choose from all app
    private void renderApplicationToList() {
        // Shows the progress bar until the first list arrives and afterLoadApps hides it.
        beforeLoadApps();


        // Work happens on an io thread and results arrive on the main thread, where the views
        // below are changed.
        disposables.add(repository.getAllApps()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        applicationHolderList -> {

                            // While a query is present on a shown list the result is dropped and
                            // the current list stays.
                            if (rcAllApps.getAdapter() != null && !edtSearchWindow.getText().toString().equals(""))
                                return;

                            disposables.add(repository.getAnonymizedApps()
                                    .subscribe(anonymousApps -> {

                                        // For example, with 3 of 12 apps anonymized the label ends
                                        // in "(3/12)", unanonymizedAppCount is 9, and state is
                                        // false, so the button offers choose all; with 12 of 12
                                        // the count is 0 and it offers un-choose all.
                                        txtSelectedAllAppCount.setText(
                                                showCountApp(anonymousApps.size(), applicationHolderList.size()));

                                        unanonymizedAppCount = applicationHolderList.size() - anonymousApps.size();
                                        boolean state = unanonymizedAppCount < 1;
                                        changeSelectAllButton(state);

                                    }, Throwable::printStackTrace));


                            // A new adapter is built for each accepted result and replaces the
                            // previous one.
                            adapterAllApps = new AppRecyclerViewAdapter(applicationHolderList, context);

                            adapterAllApps.setListenerComponent((view, position, appHolder) -> {

                                PackageManager manager = context.getPackageManager();
                                // Returns null for packages with no launchable entry, and then the
                                // tap does nothing.
                                Intent launchIntent = manager.getLaunchIntentForPackage(appHolder.getPackageName());
                                if (null != launchIntent) {
                                    Log.d("AppManipulation", "Launching app '" + appHolder.getName() + "'");
                                    context.startActivity(launchIntent);
                                }

                            });
                            // Each button tap requests the opposite of the app's current
                            // anonymized flag, on a new thread off the main thread.
                            adapterAllApps.setListenerButton((view, position, appHolder) ->
                                    new Thread(() -> repository.updateApp(appHolder, !appHolder.isAnonymized())).start());
                            rcAllApps.setLayoutManager(allAppLM);
                            rcAllApps.setAdapter(adapterAllApps);
                            rcAllApps.setHasFixedSize(true);
                            // A cache of the list size plus 10 lets every row's view stay cached,
                            // so scrolling back does not rebind.
                            rcAllApps.setItemViewCacheSize(applicationHolderList.size() + 10);
                            try {
                                if (allAppLM != null) {
                                    // Reapplies any stored scroll state to the layout manager; a
                                    // failure is only printed, and the list still shows.
                                    allAppLM.onRestoreInstanceState(recylerViewState);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            afterLoadApps();
                            // Reaches here with a query only on the first load, when the user
                            // typed before any adapter existed, so the new adapter gets that query
                            // applied.
                            if (!edtSearchWindow.getText().toString().equals(""))
                                adapterAllApps.getFilter().filter(edtSearchWindow.getText());
                        },
                        Throwable::printStackTrace
                ));


    }

    /**
     * Builds the label plus " (anonymized/all)", for example " (3/12)".
     */
    private String showCountApp(int count_selected, int count_all) {
        return context.getString(R.string.Activated_programs) +
                " (" + count_selected + "" + "/" +
                count_all + "" + ")";
    }

    // it changes images on this buttons that are choose all or unselect all
    private void changeSelectAllButton(boolean activate) {
        // activate is true when no unanonymized apps remain, so the button offers to undo the
        // selection of all apps.
        if (activate) {
            btnSelectAllApp.setText(context.getString(R.string.un_choose_all));
            btnSelectAllApp.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_un_select));
        } else {
            btnSelectAllApp.setText(context.getString(R.string.choose_all));
            btnSelectAllApp.setBackground(ContextCompat.getDrawable(context, R.drawable.app_btn_back_fill));
        }
    }

    public void afterLoadApps() {
        progressBar.setVisibility(View.GONE);
    }

    //This functions works on buttons that are unselect all and choose all
    private void selectAllApps() {
        // Passes true while at least one app is not yet anonymized and false once all are,
        // matching the choose-all or un-choose-all label.
        repository.updateAllApp(unanonymizedAppCount >= 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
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
        // Stops both subscriptions so no callback touches views of the destroyed layout.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
        // Clears the cache only if it still points to this object, so destroying an older instance
        // never drops a newer one.
        if (fragment == this) fragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }

}
