/*
 * Registration screen. It shows the device ID to copy, or accepts an activation code, typed or
 * scanned from a QR code, and submits it to Registry. Once the user is registered, it shows the
 * expiry date and offers a long-press unregister action that derives and submits an unregister
 * code. Every view, the context, callback, adapter and current instance are static fields, so
 * static helpers and click lambdas act on the most recently inflated view and the last attached
 * context. newInstance sets the adapter, onAttach stores the context and callback, and
 * onCreateView binds the views and calls page(), which picks the layout from Registry state.
 */
package org.torlelor.android.ui.ui_fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.ui.AppMenuRecyclerAdapter;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.util.AppUtils;
import org.torlelor.android.util.DateConverter;
import org.torlelor.android.util.Registry;
import org.torlelor.android.util.ViewUtil;

public class RegisterFragment extends Fragment {

    /**
     * Static, so each new view replaces these references for every instance.
     */
    private static Button btnCopy, btnSubmit, btnScan, btnUnregister;
    private static EditText edtActivationCode;
    private static TextView txtStatus, txtImei, txtUnregisterCode;
    private static LinearLayout lytSubmitCode, lytYourCode, lytStatus,
        lytUnregister, lytUnregisterCode;
    private static View view;
    /**
     * Whether the phone-state permission has already been requested since the last newInstance
     * call.
     */
    private static boolean fristShowPermiss;
    private static Context context;
    private static LogicalCallBack logicalCallBack;
    private static AppMenuRecyclerAdapter adapter;
    /**
     * Latest instance. The scan button passes it to the scanner, so the scan result is delivered
     * to that instance's onActivityResult.
     */
    private static RegisterFragment fragment;

    /**
     * Private, so instances come only from newInstance, which also supplies the adapter that is
     * refreshed after a registration change.
     */
    private RegisterFragment(AppMenuRecyclerAdapter adapter) {
        RegisterFragment.adapter = adapter;
    }

    /**
     * Unlike the other fragments here, this always builds a new instance, replaces the static one,
     * and registers it with Registry. It resets the permission flag, so the next permission check
     * may prompt again.
     */
    public static RegisterFragment newInstance(AppMenuRecyclerAdapter adapter) {
        ViewUtil.lifecycleLog(0);
        Bundle args = new Bundle();
        fragment = new RegisterFragment(adapter);
        fragment.setArguments(args);
        Registry.setFragment(fragment);
        fristShowPermiss = false;
        return fragment;
    }

    /**
     * Requires the static view to be inflated and onAttach to have stored context and
     * logicalCallBack. It binds every view, wires the buttons, then calls checkTimes before page()
     * chooses the visible layout.
     */
    @SuppressLint("SetTextI18n")
    private static void initView() {
        lytYourCode = view.findViewById(R.id.lytYourCode);
        txtImei = view.findViewById(R.id.txtImei);
        btnCopy = view.findViewById(R.id.btnCopy);
        lytSubmitCode = view.findViewById(R.id.lytSubmitCode);
        edtActivationCode = view.findViewById(R.id.edtActivationCode);
        btnScan = view.findViewById(R.id.btnScan);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        lytStatus = view.findViewById(R.id.lytStatus);
        txtStatus = view.findViewById(R.id.txtStatus);
        lytUnregister = view.findViewById(R.id.lytUnregister);
        btnUnregister = view.findViewById(R.id.btnUnregister);
        lytUnregisterCode = view.findViewById(R.id.lytUnregisterCode);
        txtUnregisterCode = view.findViewById(R.id.txtUnregisterCode);

        btnCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies Registry.getUniqueID(false) as plain text under an empty clip label.
            ClipData clip = ClipData.newPlainText("", Registry.getUniqueID(false));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, context.getString(R.string.register_copied),
                Toast.LENGTH_SHORT).show();
        });

        btnScan.setOnClickListener(v -> {
            // Scans only QR codes with camera 0, in the portrait capture activity, with the
            // orientation locked. The scanned text arrives in onActivityResult.
            IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(fragment);
            scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
            scanIntegrator.setPrompt("Scan QR code");
            scanIntegrator.setCameraId(0);  // Use a specific camera of the device
            scanIntegrator.setBeepEnabled(true);
            scanIntegrator.setBarcodeImageEnabled(false);
            scanIntegrator.setOrientationLocked(true); // lock orientation
            scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
            scanIntegrator.initiateScan();
        });

        btnSubmit.setOnClickListener(v -> {
            String activationCode = edtActivationCode.getText().toString();
            // An empty code is ignored with no message. On success, the menu adapter is refreshed
            // and page() switches to the registered layout.
            if (activationCode.isEmpty()) return;
            if (Registry.userRegister(activationCode)) {
                Toast.makeText(context, context.getString(R.string.register_active),
                    Toast.LENGTH_LONG).show();
                adapter.notifyDataSetChanged();
                page();
            } else Toast.makeText(context, context.getString(R.string.register_fail),
                Toast.LENGTH_LONG).show();
        });

        btnUnregister.setOnClickListener(v -> {
            // A short press only shows a hint. The unregister action runs on a long press.
            Toast.makeText(context, context.getString(R.string.unregister_click),
                Toast.LENGTH_LONG).show();
        });

        btnUnregister.setOnLongClickListener(v -> {

            // When Registry allows unregistering, the button area is swapped for the code area
            // before the code is built.
            if (Registry.getUnregisterStatus()) {
                lytUnregister.setVisibility(View.GONE);
                lytUnregisterCode.setVisibility(View.VISIBLE);

                // The hash input is the unique ID, a space, then the unregister date, encoded with
                // the platform default charset.
                byte[] arr1 = (Registry.getUniqueID(false) + " " +
                    Registry.getUnregisterDate()).getBytes();
                // Base64 flag 1 is NO_PADDING. The result is uppercased.
                String umUnregisterCode = Base64.encodeToString(Registry
                    .hash(arr1, arr1.length), 1).toUpperCase();

                // The first 12 characters become four groups of three. For example,
                // ABCDEFGHIJKL... becomes ABC - DEF - GHI - JKL. Shorter results fail.
                if (umUnregisterCode.length() >= 12) {
                    umUnregisterCode =
                        umUnregisterCode.subSequence(0, 3) + " - " +
                        umUnregisterCode.subSequence(3, 6) + " - " +
                        umUnregisterCode.subSequence(6, 9) + " - " +
                        umUnregisterCode.subSequence(9, 12);

                    if (Registry.userUnregister(umUnregisterCode)) {
                        Toast.makeText(context, context.getString(R.string.unregister_submit),
                            Toast.LENGTH_LONG).show();
                        adapter.notifyDataSetChanged();
                        page();
                        // Set after page(), so the formatted code is what remains visible,
                        // whatever page() wrote into this field.
                        txtUnregisterCode.setText(umUnregisterCode);
                    } else Toast.makeText(context, context.getString(R.string.unregister_fail),
                        Toast.LENGTH_LONG).show();
                } else Toast.makeText(context, context.getString(R.string.unregister_fail),
                    Toast.LENGTH_LONG).show();
            } else {
                // When unregistering is not yet allowed, a positive diff is shown between the two
                // delay strings. Zero or a negative value shows the failure message.
                final long diff = Registry.diffUnregisterDate();
                if (diff > 0) Toast.makeText(context, (context.getString(R.string.unregister_delay1) + " " +
                        diff + " " + context.getString(R.string.unregister_delay2)),
                    Toast.LENGTH_LONG).show();
                else Toast.makeText(context, context.getString(R.string.unregister_fail),
                    Toast.LENGTH_LONG).show();
            }
            // Returning true consumes the long press, so the short-press hint is not also shown.
            return true;
        });

        logicalCallBack.checkTimes();
        page();
    }

    private static void page() {
        // The registered layout is shown only when the user is registered and not expired.
        // Otherwise the ID and code-entry layout is shown.
        if (Registry.getIsUserRegistry() && !Registry.getExpireStatus()) page_register();
        else page_unregister();
    }

    private static void page_register() {
        String expire = Registry.getRegistryExpDate();
        // Returns before any change if the views are not bound yet or the expiry string is empty,
        // so the previous layout stays visible.
        if (lytYourCode == null || expire.isEmpty()) return;
        lytYourCode.setVisibility(View.GONE);
        lytSubmitCode.setVisibility(View.GONE);
        lytStatus.setVisibility(View.VISIBLE);
        DateConverter converter = new DateConverter(expire);
        // For the fa locale, the expiry is converted to an Iranian-calendar date written in
        // Persian digits. Any other locale shows the raw expiry string.
        txtStatus.setText((context.getString(R.string.register_active_until) + " " + (LocaleHelper.getLocale().equals("fa")
            ? AppUtils.convertToPersianNumbers(converter.getIranianDate()) : expire) + " "
            + context.getString(R.string.register_active_until2)));
        lytUnregister.setVisibility(View.VISIBLE);
        lytUnregisterCode.setVisibility(View.GONE);
    }

    private static void page_unregister() {
        // Fetched with true, unlike the false used for the copy and the unregister hash.
        String imei = Registry.getUniqueID(true);
        if (lytYourCode == null) return;
        lytYourCode.setVisibility(View.VISIBLE);
        txtImei.setText(imei);

        // A nonzero failure code hides copy and submit, so no code can be entered without a usable
        // ID. The ID text itself is still shown.
        if (Registry.failGetUniqueId(imei) != 0) {
            btnCopy.setVisibility(View.GONE);
            lytSubmitCode.setVisibility(View.GONE);
        } else {
            btnCopy.setVisibility(View.VISIBLE);
            lytSubmitCode.setVisibility(View.VISIBLE);
        }
        lytStatus.setVisibility(View.GONE);
        lytUnregister.setVisibility(View.GONE);
        // A pending unregister keeps its stored code visible on this layout.
        if (Registry.checkUserUnregister()) {
            lytUnregisterCode.setVisibility(View.VISIBLE);
            txtUnregisterCode.setText(Registry.getUnregisterCode());
        } else lytUnregisterCode.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ViewUtil.lifecycleLog(1);
        RegisterFragment.context = context;
        // logicalCallBack is replaced only when the host implements LogicalCallBack. Otherwise it
        // keeps its previous value.
        if (context instanceof LogicalCallBack)
            logicalCallBack = (LogicalCallBack) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_register, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.lifecycleLog(4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanned contents replace the activation field text. The user must still press
        // submit.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String result = scanResult.getContents();
        edtActivationCode.setText(result);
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

    public boolean isReadPhoneStatePermissionGranted() {
        // Below API 23, the permission is granted at install, so true is returned. From API 23,
        // the request dialog is shown at most once per newInstance, and false is returned until
        // the permission is granted. The answer arrives in onRequestPermissionsResult under
        // request code 1.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
                return true;
            else if (!fristShowPermiss) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                fristShowPermiss = true;
            }
            return false;
        } else return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of request 1 triggers page(), which re-renders so the ID can be read. A
        // denial leaves the layout as it is.
        if (requestCode == 1 &&
            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            page();
    }
}
