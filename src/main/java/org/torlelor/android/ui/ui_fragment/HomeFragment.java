/*
 * Shows the home screen of the app: a status logo that starts or stops the background service, an
 * exit-country picker, an HTTPS proxy picker, traffic counters and a right-side drawer menu. A
 * single static instance and a static menu adapter are kept until onDestroy clears them. The view
 * is built in onCreateView, but the drawer menu is wired only once a one-time showcase hint has
 * been shown or dismissed, and that step also starts the update check. The hosting activity must
 * implement LogicalCallBack; it receives menu actions and start/stop requests, and it pushes state
 * back through setAcnStatus, setConnectionStatus, setProgress and setTraffic.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import java.util.ArrayList;
import java.util.List;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.service.RobogamService;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.AppMenuRecyclerAdapter;
import org.torlelor.android.ui.CountryAdapter;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.util.AppUtils;
import org.torlelor.android.util.CountryUtil;
import org.torlelor.android.util.ProxyUtil;
import org.torlelor.android.util.ViewUtil;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached single instance that newInstance returns while it is non-null; onDestroy resets it so
     * the next call builds a fresh fragment.
     */
    static private HomeFragment fragment = null;
    /**
     * Shared drawer-menu adapter, set by the first newInstance call that passes one; initView2 and
     * checkForUpdate use it without a null check, so it must be non-null before the menu is wired.
     */
    static private AppMenuRecyclerAdapter adapter = null;
    private View view;
    private Context context;
    private AppCompatImageView imgStatusBackLogo, imgStatusLogo;
    private PulsatorLayout mPulsator;
    private ImageView imgSatelite;
    private TextView txtConnectionStatus, txtDownload, txtUpload, txtVersion;
    private EditText txtExitNode;
    private Spinner spnExitNode;
    private Spinner spnSocksServer, spnHttpsServer;
    private ConstraintLayout lySocksServer, lyHttpsServer;
    private LinearLayout traficContainer;
    public static String updatePath = "https://203.0.113.10/RobogamVersions/robogam-update.json";
    private RecyclerView rcMenu;
    private DrawerLayout drawerLayout;
    private Toolbar homeToolBar;
    private Button btnBack;
    private LogicalCallBack logicalCallBack;
    private ActionBarDrawerToggle toggle;
    /**
     * Records that the rotation was already cleared, so repeated non-STARTING states do not call
     * clearAnimation again; circularAnimation(true) resets it.
     */
    boolean clearedcircAnimation = false;
    /**
     * Last service state given to setAcnStatus ("ON", "OFF", "STOPPING" or "STARTING"); it is null
     * until the first update, and onClick then takes the start path.
     */
    private String acnStatus = null;

    /**
     * Returns the cached instance if one exists, and in that case the adapter argument is ignored.
     * A new instance receives the adapter only if no static adapter is held yet, so a later,
     * different adapter does not replace the first one.
     */
    public static HomeFragment newInstance(AppMenuRecyclerAdapter adapter) {
        ViewUtil.lifecycleLog(0);
        if (fragment == null) {
            Bundle args = new Bundle();
            fragment = new HomeFragment();
            fragment.setArguments(args);
            if (adapter != null && HomeFragment.adapter == null)
                HomeFragment.adapter = adapter;
        }
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ViewUtil.lifecycleLog(1);
        this.context = context;
        // The callback is set only when the host context implements LogicalCallBack; otherwise the
        // menu, update and click handlers have no callback to call.
        if (context instanceof LogicalCallBack) {
            logicalCallBack = (LogicalCallBack) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);

        // initView must run before showCaseInit, because the showcase targets imgSatelite and
        // initView2 uses rcMenu and drawerLayout, and initView fills in all three.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        initView();
        showCaseInit();
        return view;
    }

    /**
     * The sequence ID makes the library remember whether this hint was already shown. On later
     * launches hasFired is true and the menu is wired at once; on the first launch initView2 waits
     * until the user dismisses the hint.
     */
    private void showCaseInit() {
        MaterialShowcaseSequence showCaseSequence = new MaterialShowcaseSequence(getActivity(), "HomeFragmentShowCase");
        if (showCaseSequence.hasFired()) {
            initView2();
        } else {
            ShowcaseConfig showcaseConfig = new ShowcaseConfig();
            showcaseConfig.setDelay(500);
            showCaseSequence.setConfig(showcaseConfig);
            // Only the dismissal of item 0, the single hint added below, wires the menu. Adding
            // items before it would shift this position check.
            showCaseSequence.setOnItemDismissedListener((itemView, position) -> {
                if (position == 0) {
                    initView2();
                }
            });
            showCaseSequence.addSequenceItem(imgSatelite,
                    context.getString(R.string.start_button_sc),
                    context.getString(R.string.got_it_sc));
            showCaseSequence.start();

        }

    }

    /**
     * Looks up every widget from the inflated layout and hooks up the toolbar, drawer toggle and
     * click listeners, then fills the exit-node and proxy pickers. It expects the host to be an
     * AppCompatActivity, because of the casts below.
     */
    private void initView() {
        imgStatusLogo = view.findViewById(R.id.img_status_logo);
        imgStatusBackLogo = view.findViewById(R.id.img_back);
        mPulsator = view.findViewById(R.id.pulsator);
        txtConnectionStatus = view.findViewById(R.id.txt_connection_status);
        imgSatelite = view.findViewById(R.id.img_satelite);
        traficContainer = view.findViewById(R.id.trafic_container);
        // Traffic counters stay hidden until setAcnStatus reports "ON".
        traficContainer.setVisibility(View.GONE);
        drawerLayout = view.findViewById(R.id.drawer_layout);
        homeToolBar = view.findViewById(R.id.toolbar_main);
        btnBack = view.findViewById(R.id.btn_nav_tools);
        btnBack.setOnClickListener(v -> {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        });
        ((AppCompatActivity) getActivity()).setSupportActionBar(homeToolBar);
        // The toggle ties the hamburger icon on the toolbar to the drawer. It is created after
        // setSupportActionBar, which has to run first so that getSupportActionBar below returns
        // the bar that was just set.
        toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, homeToolBar, 0, 0);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout.setDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state once the
        // listener is attached.
        toggle.syncState();
        imgStatusLogo.setOnClickListener(this);
        imgStatusBackLogo.setOnClickListener(this);
        ConstraintLayout lyExitNode = view.findViewById(R.id.h_exit_node);

        txtExitNode = view.findViewById(R.id.h_edt_node);
        spnExitNode = view.findViewById(R.id.h_spinner);
        exit_node_view();
        lySocksServer = view.findViewById(R.id.h_socks_server);
        spnSocksServer = view.findViewById(R.id.h_spinner_socks_server);
        socks_server_view();
        lyHttpsServer = view.findViewById(R.id.h_https_server);
        spnHttpsServer = view.findViewById(R.id.h_spinner_https_server);
        https_server_view();

        txtUpload = view.findViewById(R.id.txt_upload);
        txtDownload = view.findViewById(R.id.txt_download);

        rcMenu = view.findViewById(R.id.rc_menu);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        rcMenu.setLayoutManager(mLayoutManager);
        // Turns off state saving for the list, so the menu is rebuilt from the adapter each time
        // and not restored from saved view state.
        rcMenu.setSaveEnabled(false);
        txtVersion = view.findViewById(R.id.txt_version);
        txtVersion.setText(context.getString(R.string.menu_update) + "\nRobogam-3.0.0-acn-1.12.0-C1");
    }

    /**
     * Fills the country spinner and shows the stored exit-node value. Each new selection writes
     * that country's code to "pref_exit_nodes", or removes the setting when the first entry is
     * chosen.
     */
    private void exit_node_view() {
        //---------exit nodes--------------------
        txtExitNode.setText(Prefs.getSetting("pref_exit_nodes"));
        CountryUtil.init(context);
        ArrayList<String> countryNames = CountryUtil.getCountryNames();
        CountryAdapter adapter = new CountryAdapter(getActivity().getApplicationContext(), countryNames, countryNames);
        spnExitNode.setAdapter(adapter);
        spnExitNode.setVisibility(View.VISIBLE);
        spnExitNode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the exit node, so the first entry acts as "no country"; any
                // other position is mapped to its code through CountryUtil.
                if (position != 0)
                    txtExitNode.setText(CountryUtil.getCountryCodes(countryNames.get(position)));
                else
                    txtExitNode.setText("");
                // The value is read back from the text field, so an empty result removes the
                // preference rather than storing an empty string.
                String nodes = txtExitNode.getText().toString();
                if (TextUtils.isEmpty(nodes))
                    Prefs.removeSetting("pref_exit_nodes");
                else
                    Prefs.updateSetting("pref_exit_nodes", nodes);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //set position spinner exitNode
        if (Prefs.getSetting("pref_exit_nodes").length() >= 3) {
            // Characters at index 1 and 2 of the stored value are taken as the country code, so
            // the first character is skipped. For example, a stored "XabY" looks up "ab". Values
            // shorter than 3 characters leave the spinner on its default item.
            String countryCode = Prefs.getSetting("pref_exit_nodes").substring(1, 3);
            spnExitNode.setSelection(CountryUtil.getCountryPositionFrom(countryCode), true);
        }
    }

    /**
     * Hides the SOCKS server picker completely; GONE also frees its layout space.
     */
    public void socks_server_view() {
        spnSocksServer.setVisibility(View.GONE);
        lySocksServer.setVisibility(View.GONE);
    }

    /**
     * Builds the HTTPS proxy spinner from the stored proxy list, preselects the entry matching
     * "pref_https_proxy_hash", and saves a new choice back to that preference.
     */
    public void https_server_view() {
        //https
        String httpsProxyServer = Prefs.getSetting("pref_https_proxy_list");
        // With no stored list, a built-in default string is parsed in its place.
        if (httpsProxyServer.isEmpty())
            httpsProxyServer = "LeUKXCm5OLt6p7RTJKnBbrU7FPvO+GZvd4oMFHSKwMfcp17TiJHla1hFnaEQxTAYH/dVg8wuhfMPDb9T/ry/N8p6gywAI5V3lkgDb+BTLlJng6Zo2Ec5f/8gc+gwfWtlo8g7racnnRW4N+3by8edM2V0OoBcLr3CpLaGOCXOJCNzebCiLfOesfZ8WDAfary4e08s6hFRcnB7O2LFzPbisKf/rgILDksMV/VDDLB120y8DFTC/FQKaOFUUFspM1JQI38+RQlkhvV/9m7yF5ANcWYfByhbyv9W9NvVs1csWAS9NEZtdCXFdSqcmVjKvznoWHtV21M5ty8MTd8SMMvd8kHJu7arkc1YWJBm2lavwZqGgCfVRgGlKC0ZohMkUyVrWOgEzmIGwiTtCFw9h4yurzivWcxhqzl7O7F9YWTLnEWuRfasscYjIs1FxipfUj6DpjWpAAyio3atzD4C17vsfqkJXGYhI3KyOZJOqX3xrji80a6zOqpaI9dv09zSg43H7tyqWKAGiwjhgnvFIwmsN49y2eFDcsIcDZM+5Z+mjoxnN1I0Vqu/HzgPp75K9okQBartCpBgcMO2NSETS1WLEuzOVHj1hr3wwQeARuNBMgZxn+Vz4WuZtHkUba3t4xzgcCMncWF6d3o/4WZilfMkJyktNRc3N5K5Jx1B/HsmwN6bHARMFzvloEpLboqZE1ctdzFNU3+x1GS9qUeTAHah68/lgv5fBYQPcjD/5msbwviGw+VtJ8/hMEskgYpgffxj6v+zID7nE8CzlMLZPxRAznx1E/+IkmkGNLytDdb6pb2RoYVjYcm268P8wHw7Q7Of6PBsFwlndyTji3Lm/CUzch/E92UGgNTjPUjK3+aiOIQc7hfqmzJkkxAg8TL7zjKjiUcsZwB153rUU9S0Auw3fphH8BqWD5G0VnXze6Sh2ZGdo1MilvTCIa8ftKoyN0UVU3qdPLJGURO8lYl+VxRqH7/JxHGlql1lHc1KvDySacMONpwa/gG5Q+vWcNw8GgMIF8ybmlk5LmzZiAK+emKkcbbpbb1zuXoKr5GUv70vBSZdR4E2vt3X80x93eC1JP7HcYGnjN0rESGm2NXUfaVj8n1c22EPL05lraBQ/zUrzCh3STdPGAfO3xqjgxFwXu5IbNLRiIHRk5jUDZTQqzVjSmtzmUOp6AR52P/JNeXQJE4nz86ZLOVKCD86Dd6GrIBaj3ztVnYP1xJUDc9G8fIquX+NZkPDB7nPRKL9WKXz1i8cdDdkbA/jOmLGFwVMac1HMZ/5RGCS1bYYuaKaMoixAaYIytFViVPOFi1qxv2+1vmM9pSo41vXaT+Rar7MR3X7YWjbJNd/Pin2IsmbZ1FwDpyKG3P2bpfsL+iRfv01kzzUlv8iSEpRWzAHv0HFQPLDd+ReOp/C6Qn0HpD0SUKxSp8TvW4gcLqjvIR+xU63o5ZS3kyPvxnzPkM6U1gZSQSS3v7+qXFjWbhLfyFG1CYNhtDNie70sSgE1fIAWA9wKX7MZ/ox0UA8nvlqmcwhE5ZdlWTgk0GqiyMZVr7y8XhKS1q38/D2+G9Pkw3n5bDL45dq0mklMfETrvOxpC1+lySZkWu8hvjWWPjIHXlMFVGGwv/P6b5r3qVcE2FBKSahsGzfRAFJb/fY6HdX1Ub4nPTaAhZei7LZcjdpO9i6Nk+GgugR4h2Uv5a4WUGQkOTX5ggBp124sjSOvkcSJwKyhek9TvpbN1czScQrFlNI7Tgtw61yAr3hZNjKoiZGNEWIZWX0aRnbs7kPCEu6sizVr5Op1jSi5GMN4Wds6hhmODnSjCGqbVoTmrwNO1ZH5AV8lLUlldrDCgirYSyDwm+ci8AnUJ5kAdnYd0nH1yQQHxUABAGdFn8Bh/7ZD4rFCqulsBBASa15Z3nRSxfwOa6y8ms=";
        // Index preselected in the spinner; it stays 0, the first entry, unless a saved proxy is
        // found in the list.
        int checkPosition = 0;
        if (httpsProxyServer.isEmpty()) {
            spnHttpsServer.setVisibility(View.INVISIBLE);
            lyHttpsServer.setVisibility(View.INVISIBLE);
        } else {
            spnHttpsServer.setVisibility(View.VISIBLE);
            lyHttpsServer.setVisibility(View.VISIBLE);
            ProxyUtil proxyUtil = new ProxyUtil();
            List<String> servers = proxyUtil.parsProxyServer(context, httpsProxyServer, true);
            String selectedProxy = Prefs.getSetting("pref_https_proxy_hash");
            if (!selectedProxy.isEmpty()) {
                // The saved value is turned into a key, and the entry to select is the one shown
                // as the proxy_name string, a space, then that key.
                String name = proxyUtil.get_proxy_key(selectedProxy);

                // Counts entries until the match. For example, with three servers and a match at
                // the second, checkPosition ends at 1.
                for (String item : servers) {
                    if (item.equals(context.getString(R.string.proxy_name) + " " + name))
                        break;
                    checkPosition++;
                }
                // No match leaves checkPosition equal to the list size. That is out of range for
                // setSelection, so it falls back to the first entry; with three servers and no
                // match it goes from 3 to 0.
                if (checkPosition == servers.size())
                    checkPosition = 0;
            }
            // The adapter and listener are attached only when parsing produced at least one
            // server; otherwise the spinner is visible but empty.
            if (!servers.isEmpty()) {
                ArrayAdapter<String> dataAdapterHttps = new ArrayAdapter<>(context, R.layout.proxy_spinner_item, R.id.textView, servers);
                spnHttpsServer.setVisibility(View.VISIBLE);
                spnHttpsServer.setAdapter(dataAdapterHttps);
                spnHttpsServer.setSelection(checkPosition);
                spnHttpsServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing an empty entry or the "no proxy" entry removes the saved proxy
                        // instead of storing a value.
                        String selectItems = ((String) (parent.getSelectedItem()));
                        if (selectItems.isEmpty() || selectItems.equals(getActivity().getString(R.string.no_proxy))) {
                            Prefs.removeSetting("pref_https_proxy_hash");
                            return;
                        }
                        // Entries must have exactly two space-separated words, the label and the
                        // key; any other shape is ignored and no preference changes.
                        String[] proxys = selectItems.split(" ");
                        if (proxys.length != 2)
                            return;
                        String name = proxys[1];
                        // Maps the displayed key back to the value stored in preferences; a null
                        // result leaves the preference unchanged.
                        name = proxyUtil.get_socks_address(name);
                        if (name != null) {
                            Prefs.updateSetting("pref_https_proxy_hash", name);
                        }
                        // Reapplies the selection with animation after the preference is saved.
                        spnHttpsServer.setSelection(position, true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
    }

    /**
     * Connects drawer menu items to their actions through the host callback, then attaches the
     * adapter and starts the update check, which attaches it again with update state. Most items
     * close the drawer first, so the new fragment is not covered by it.
     */
    private void initView2() {
        adapter.setListener((pos, item) -> {
            switch (item.getId()) {
                case ABOUT:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.loadFragment(AboutFragment.newInstance());
                    break;
                case REGISTER:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.loadFragment(RegisterFragment.newInstance(adapter));
                    break;
                case CONNECTION_DETAIL:
                    // Connection details open only with network access. Offline, the user gets an
                    // error toast and the host handles a back press instead.
                    if (AppUtils.isConnected(context)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                        logicalCallBack.loadFragment(ConnectionDetailFragment.newInstance());
                    } else {
                        ViewUtil.ToastMaker(context, getString(R.string.check_connection_to_internet), ViewUtil.ToastModeType.ERROR);
                        getActivity().onBackPressed();
                    }
                    break;
                case REQUESTS:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.loadFragment(RequestsFragment.newInstance());
                    break;
                case CHANGEPASS:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.loadFragment(new LoginFragment(LoginFragment.Position.CHANGEPASS.ordinal()));
                    break;
                case UPDATE:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.loadFragment(UpdateFragment.newInstance(true));
                    break;
                case FORCE_STOP:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.forceStop();
                    break;
                case EXIT:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    logicalCallBack.logout();
                    break;

            }
        });
        // Attaching here shows the menu at once; checkForUpdate may attach it again after the
        // update state is known.
        rcMenu.setAdapter(adapter);
        checkForUpdate(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.lifecycleLog(4);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Logs the same step code as onActivityCreated, so both callbacks appear as step 4.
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
        // Clearing both statics lets the next newInstance create a new fragment and accept a new
        // adapter, rather than handing back this destroyed one.
        fragment = null;
        adapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }

    /**
     * Both logo images act as one start/stop button. Each tap runs the pulse and press animations
     * and disables both images for a time: 3000 ms after a start attempt, 1000 ms after a stop.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back || v.getId() == R.id.img_status_logo) {
            int messageLength = 3000;
            pulsationAnimation();
            pressAnimation();
            imgStatusBackLogo.setEnabled(false);
            imgStatusLogo.setEnabled(false);
            // When a state is known and RobogamService.nextStartingStatus returns false for it,
            // the tap stops the service. Otherwise, including before any state arrives, it tries
            // to start the service.
            if (acnStatus != null && !RobogamService.nextStartingStatus(acnStatus)) {
                logicalCallBack.stopRobogamServiceFromFragment();
                messageLength = 1000;
            } else {
                // A start is attempted only with network access, and the log is reset just before
                // it; offline, only an error toast is shown, but the images are still re-enabled
                // after the delay.
                if (AppUtils.isConnected(context)) {
                    logicalCallBack.resetLog();
                    logicalCallBack.startRobogamServiceFromFragment();
                } else
                    ViewUtil.ToastMaker(context, getString(R.string.check_connection_to_internet), ViewUtil.ToastModeType.ERROR);
            }
            if (!imgStatusBackLogo.isEnabled() && !imgStatusLogo.isEnabled()) {
                int finalMessageLength = messageLength;
                // Re-enables both images on the main thread once the delay has passed, so fast
                // repeated taps cannot send overlapping start or stop requests.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    imgStatusBackLogo.setEnabled(true);
                    imgStatusLogo.setEnabled(true);
                }, finalMessageLength);
            }
        }
    }

    /**
     * Separate Animation objects are loaded for the two images so that each view runs its own
     * animation instance.
     */
    private void pressAnimation() {
        Animation pressLogo = AnimationUtils.loadAnimation(context, R.anim.press_logo);
        Animation pressLogoImgBack = AnimationUtils.loadAnimation(context, R.anim.press_logo);
        imgStatusLogo.startAnimation(pressLogo);
        imgStatusBackLogo.startAnimation(pressLogoImgBack);
    }

    private void pulsationAnimation() {
        mPulsator.start();
    }

    /**
     * Replaces the status text. While the state is STARTING or ON, it keeps any trailing progress
     * part that starts at the last '('; for example, "Starting (%40)" updated to "Connected"
     * becomes "Connected (%40)".
     */
    public void setConnectionStatus(String status) {
        if (txtConnectionStatus != null) {
            CharSequence tempStatus = txtConnectionStatus.getText();
            if (tempStatus.toString().indexOf('(') != -1 && (acnStatus.equals("STARTING") || acnStatus.equals("ON")))
                txtConnectionStatus.setText(status + " " + tempStatus.subSequence(tempStatus.toString().lastIndexOf('('), tempStatus.length()));
            else
                txtConnectionStatus.setText(status);
        }
    }

    /**
     * Stores the new state and updates the logo image, traffic visibility and rotation to match. A
     * null status is ignored, and a string outside the four cases is stored without changing the
     * views.
     */
    public void setAcnStatus(String status) {
        if (status != null) {
            acnStatus = status;
            // Each state passes its own code to ViewUtil.changeImageViewStatus: 1 for ON, -1 for
            // OFF, -2 for STOPPING, 0 for STARTING. Only STARTING starts the rotation.
            switch (status) {
                case "ON":
                    ViewUtil.changeImageViewStatus(context, imgStatusLogo, 1);
                    traficContainer.setVisibility(View.VISIBLE);
                    circularAnimation(false);
                    break;
                case "OFF":
                    ViewUtil.changeImageViewStatus(context, imgStatusLogo, -1);
                    traficContainer.setVisibility(View.INVISIBLE);
                    circularAnimation(false);
                    break;
                case "STOPPING":
                    ViewUtil.changeImageViewStatus(context, imgStatusLogo, -2);
                    traficContainer.setVisibility(View.INVISIBLE);
                    circularAnimation(false);
                    break;
                case "STARTING":
                    ViewUtil.changeImageViewStatus(context, imgStatusLogo, 0);
                    traficContainer.setVisibility(View.INVISIBLE);
                    circularAnimation(true);
                    break;
            }
        }
    }

    /**
     * Starts the rotating logo animation, or clears it only once per stop. Any exception, for
     * example if it is called before the views exist, is printed and does not reach the caller.
     */
    private void circularAnimation(boolean start) {
        try {
            Animation circularLogo;
            if (start) {
                circularLogo = AnimationUtils.loadAnimation(context, R.anim.rotate_logo);
                imgStatusLogo.startAnimation(circularLogo);
                clearedcircAnimation = false;
            } else if (!clearedcircAnimation) {
                imgStatusLogo.clearAnimation();
                clearedcircAnimation = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each counter is shown as its two given values joined by " / "; for example, "12" and "1.5"
     * give "12 / 1.5".
     */
    public void setTraffic(String download, String upload, String download_KB, String upload_KB) {
        txtDownload.setText(download + " / " + download_KB);
        txtUpload.setText(upload + " / " + upload_KB);
    }

    /**
     * Adds or replaces a "(%N)" progress suffix on the status text, only while the state is
     * STARTING or ON. With the "fa" locale the digits are converted through
     * AppUtils.convertToPersianNumbers.
     */
    public void setProgress(String percent) {
        if (txtConnectionStatus != null) {
            if (acnStatus != null && (acnStatus.equals("STARTING") || acnStatus.equals("ON"))) {
                CharSequence tempStatus = txtConnectionStatus.getText();
                // If a '(' already exists, everything from the last one onward is replaced; for
                // example, "Connecting (%40)" with "55" becomes "Connecting (%55)". Otherwise the
                // suffix is appended, so "Connecting" becomes "Connecting (%55)".
                if (tempStatus.toString().lastIndexOf('(') != -1)
                    txtConnectionStatus.setText(tempStatus.subSequence(0, tempStatus.toString().lastIndexOf('(')) + "(%" + (LocaleHelper.getLocale().equals("fa") ? AppUtils.convertToPersianNumbers(percent) : percent) + ")");
                else
                    txtConnectionStatus.setText(tempStatus + " (%" + (LocaleHelper.getLocale().equals("fa") ? AppUtils.convertToPersianNumbers(percent) : percent) + ")");
            }
        }
    }

    /**
     * Reports whether the right-side drawer is open, and returns false before the view is created.
     */
    public boolean getDrawerPosition() {
        if (drawerLayout != null)
            return drawerLayout.isDrawerOpen(Gravity.RIGHT);
        else
            return false;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * With network access, fetches the JSON update description from updatePath and tells the menu
     * adapter whether an update exists. It then sets the adapter again so the list reflects that
     * state. Offline or on failure, the adapter reports no update.
     */
    public void checkForUpdate(AppMenuRecyclerAdapter adapter) {
        if (AppUtils.isConnected(context)) {
            AppUpdaterUtils appUpdater = new AppUpdaterUtils(context)
                    .setUpdateFrom(UpdateFrom.JSON)
                    .setUpdateJSON(updatePath)
                    .withListener(new AppUpdaterUtils.UpdateListener() {
                        @Override
                        public void onSuccess(Update update, Boolean isUpdateAvailable) {
                            // The listener captures the result of this check, so the adapter keeps
                            // reporting it until a later check replaces the listener.
                            adapter.setUpdateListener(() -> isUpdateAvailable);
                            rcMenu.setAdapter(adapter);
                            // The update screen opens by itself only when an update exists and
                            // both Prefs.useUpdate and UpdateFragment.getUseUpdate allow it.
                            if (isUpdateAvailable && Prefs.useUpdate() && UpdateFragment.getUseUpdate())
                                logicalCallBack.loadFragment(UpdateFragment.newInstance(false));
                        }

                        @Override
                        public void onFailed(AppUpdaterError error) {
                            // A failed check is treated as no update available, so the menu shows
                            // no update state.
                            adapter.setUpdateListener(() -> false);
                            rcMenu.setAdapter(adapter);
                        }
                    });
            appUpdater.start();
        } else {
            // Without a connection no request is sent, and the adapter reports no update.
            adapter.setUpdateListener(() -> false);
            rcMenu.setAdapter(adapter);
        }

    }
}
