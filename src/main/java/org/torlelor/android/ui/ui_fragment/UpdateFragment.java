/*
 * Checks whether a newer app version exists and shows the result: a spinner first, then an update
 * offer with release notes, an up-to-date message, or a red failure text. With a connection,
 * initView gives the JSON description address to AppUpdaterUtils and fills the views in its
 * success or failure callback; without one it shows the disconnected message at once. The host
 * activity, stored at attach as OnUpdateRequest and LogicalCallBack, receives the download URL or
 * the next fragment when a button is pressed. In menu mode only the update button appears;
 * otherwise "later" turns checks off for the process through a static flag and "never" saves the
 * choice in Prefs.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import java.net.URL;

import org.torlelor.android.C1.R;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.util.AppUtils;
import org.torlelor.android.util.ViewUtil;

public class UpdateFragment extends Fragment {
    /**
     * Address of the JSON update description, passed to setUpdateJSON on every check.
     */
    public static String updatePath= "https://203.0.113.10/RobogamVersions/robogam-update.json";
    /**
     * True when opened from the menu, which hides the later and never buttons; kept in the
     * arguments so the value survives re-creation through the public no-argument constructor.
     */
    private boolean isInMenu;
    /**
     * Download URL from the latest check that found an update; the update button passes it to the
     * host.
     */
    public static URL updateUrl;
    /**
     * Process-wide switch read through getUseUpdate; "later" sets it to false, and nothing here
     * sets it back.
     */
    private static boolean useUpdate=true;
    private View view;
    private Context context;
    private TextView txtTitle,txtDetails;
    private Button btnUpdateLater,btnUpdate,btnUpdateNever;
    private ProgressBar prgLoading;
    private ScrollView updateContainer;
    private LogicalCallBack logicalCallBack;
    /**
     * Host activity, set only if it implements OnUpdateRequest; the update button calls it.
     */
    public OnUpdateRequest updateRequest;

    public UpdateFragment() {
    }

    /**
     * Sets the flag directly; newInstance also stores it in the arguments for instances the
     * framework re-creates.
     */
    private UpdateFragment(boolean isInMenu) {
        this.isInMenu=isInMenu;
    }

    public static UpdateFragment newInstance(boolean isInMenu) {
        ViewUtil.lifecycleLog(0);
        Bundle args = new Bundle();
        args.putBoolean("isInMenu", isInMenu);
        UpdateFragment fragment = new UpdateFragment(isInMenu);
        fragment.setArguments(args);
        return fragment;
    }
    public static boolean getUseUpdate(){
        return useUpdate;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ViewUtil.lifecycleLog(1);
        this.context= context;
        if (context instanceof OnUpdateRequest)
            updateRequest= (OnUpdateRequest)context;
        if (context instanceof LogicalCallBack)
            logicalCallBack= (LogicalCallBack) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
        // Restores isInMenu from the arguments, because a re-created fragment comes through the
        // empty constructor and starts with false.
        if (getArguments() != null)
            isInMenu = getArguments().getBoolean("isInMenu");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        // Inflate the layout for this fragment
        view= inflater.inflate(R.layout.fragment_update, container, false);
        initView();
        return view;
    }
    private void initView(){
        //Initialize Widget
        updateContainer= view.findViewById(R.id.update_container);
        txtTitle= view.findViewById(R.id.txt_update_title);
        txtDetails= view.findViewById(R.id.txt_update_detail);
        btnUpdateLater= view.findViewById(R.id.btn_update_later);
        btnUpdate= view.findViewById(R.id.btn_update);
        btnUpdateNever= view.findViewById(R.id.btn_update_never);
        prgLoading= view.findViewById(R.id.prg_loading);

        // Everything but the spinner starts hidden; each result branch below reveals only what its
        // case needs.
        updateContainer.setVisibility(View.GONE);
        txtTitle.setVisibility(View.GONE);
        txtDetails.setVisibility(View.GONE);
        btnUpdateLater.setVisibility(View.GONE);
        btnUpdate.setVisibility(View.GONE);
        btnUpdateNever.setVisibility(View.GONE);

        prgLoading.setVisibility(View.VISIBLE);

        //Check Update
        if (AppUtils.isConnected(context)) {
            com.github.javiersantos.appupdater.AppUpdaterUtils appUpdaterUtils = new com.github.javiersantos.appupdater.AppUpdaterUtils(context)
                    .setUpdateFrom(UpdateFrom.JSON)
                    .setUpdateJSON(updatePath)
                    .withListener(new com.github.javiersantos.appupdater.AppUpdaterUtils.UpdateListener() {
                        @Override
                        public void onSuccess(com.github.javiersantos.appupdater.objects.Update update, Boolean isUpdateAvailable) {
                            // A screen closed before the answer came shows nothing
                            if (!isAdded())
                                return;
                            updateContainer.setVisibility(View.VISIBLE);
                            txtTitle.setVisibility(View.VISIBLE);
                            prgLoading.setVisibility(View.GONE);
                            // Built in two parts: the update branch adds the available title and
                            // latest version, the other branch adds the plain title, and both then
                            // get the current version appended, each version preceded by a Unicode
                            // left-to-right mark.
                            String title="";
                            if (isUpdateAvailable) {
                                // Saved statically so the update button uses the URL from this
                                // check.
                                updateUrl = update.getUrlToDownload();
                                txtDetails.setVisibility(View.VISIBLE);
                                btnUpdate.setVisibility(View.VISIBLE);
                                // Outside the menu the user may also postpone or decline; in the
                                // menu these two buttons stay hidden.
                                if (!isInMenu) {
                                    btnUpdateLater.setVisibility(View.VISIBLE);
                                    btnUpdateNever.setVisibility(View.VISIBLE);
                                }
                                title=getString(R.string.update_available_title)+
                                        "\n"+
                                        getString(R.string.last_version)+" \u200e "+update.getLatestVersion()+"\n";
                                String details=update.getReleaseNotes();
                                txtDetails.setText(details);
                                btnUpdate.setOnClickListener((v) -> {
                                    // The connection is checked again at press time; if it is
                                    // gone, a fresh menu-mode instance is loaded, which shows the
                                    // disconnected message instead.
                                    if (AppUtils.isConnected(context)) {
                                        updateRequest.onUpdateRequest(updateUrl);
                                    }else{
                                        logicalCallBack.loadFragment(UpdateFragment.newInstance(true));
                                    }
                                });
                                if (!isInMenu) {
                                    btnUpdateLater.setOnClickListener((v) -> {
                                                // Only the in-memory flag changes, so a new process
                                                // checks again.
                                                useUpdate = false;
                                                logicalCallBack.loadFragment(HomeFragment.newInstance(null));
                                            }
                                    );
                                    btnUpdateNever.setOnClickListener(v -> {
                                        // Persisted, unlike the "later" choice, so it outlasts
                                        // restarts.
                                        Prefs.putUseUpdate(false);
                                        logicalCallBack.loadFragment(HomeFragment.newInstance(null));
                                    });
                                }
                            } else {
                                title=getString(R.string.update_title)+"\n";
                            }
                            title+=getString(R.string.current_version)+" \u200e "+"Robogam-3.0.0-acn-1.12.0-C1";
                            txtTitle.setText(title);
                        }
                        @Override
                        public void onFailed(AppUpdaterError error) {
                            // A screen closed before the answer came shows nothing
                            if (!isAdded())
                                return;
                            // The view changes are posted with runOnUiThread, so they run on the
                            // main thread.
                            getActivity().runOnUiThread(() -> {
                                updateContainer.setVisibility(View.VISIBLE);
                                txtTitle.setVisibility(View.VISIBLE);
                                txtDetails.setVisibility(View.VISIBLE);
                                prgLoading.setVisibility(View.GONE);
                                String title=getString(R.string.update_fail_disconnect_title)+
                                "\n"+
                                getString(R.string.current_version)+" "+"Robogam-3.0.0-acn-1.12.0-C1";
                                String details= getString(R.string.update_fail_details);
                                txtTitle.setText(title);
                                txtDetails.setText(details);
                                // Failure details use the platform light red and centered text,
                                // the same as the offline case below.
                                txtDetails.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light));
                                txtDetails.setGravity(Gravity.CENTER);
                            });
                        }
                    });
            appUpdaterUtils.start();

        }else{
            // No connection: skips the network check and shows the disconnected title and details
            // straight away.
            updateContainer.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(View.VISIBLE);
            txtDetails.setVisibility(View.VISIBLE);
            prgLoading.setVisibility(View.GONE);
            String title=getString(R.string.update_fail_disconnect_title)+
                    "\n"+getString(R.string.current_version)+" "+"Robogam-3.0.0-acn-1.12.0-C1";
            String details= getString(R.string.update_disconnect_details);
            txtTitle.setText(title);
            txtDetails.setText(details);
            txtDetails.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light));
            txtDetails.setGravity(Gravity.CENTER);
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
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }
}
