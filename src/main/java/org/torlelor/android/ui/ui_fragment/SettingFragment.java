/*
 * Binds each row of a settings screen to a dialog that edits one stored preference. Tapping a row
 * opens a DialogFragment as a child of this fragment. The dialog gets its title, preference key,
 * placeholder and length limit through its argument Bundle, and gets the row itself through
 * setSettingView. Each dialog reads the current value from Prefs and lets the user change it. On
 * submit it writes or removes the key and puts the result back into the row's text. The two proxy
 * dialogs also parse a list string with ProxyUtil into a spinner, keep that list and a hash under
 * their own keys, and call LogicalCallBack.resetProxy on the host after a list is loaded or
 * deleted. setSettingView must run before the dialog is shown, because every dialog's onCreateView
 * reads the row straight away.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import org.torlelor.android.C1.R;
import org.torlelor.android.customview.SettingView;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.CountryAdapter;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.util.CountryUtil;
import org.torlelor.android.util.DataUtil;
import org.torlelor.android.util.ProxyUtil;
import org.torlelor.android.util.ViewUtil;

/**
 * Screen fragment holding the setting rows; it owns no preference state itself, since all values
 * live in Prefs and are read again each time a dialog opens.
 */
public class SettingFragment extends Fragment {

    /**
     * Single shared instance handed out by newInstance; once created it lives for the whole
     * process and is reused on every later call.
     */
    private static SettingFragment fragment;
    /**
     * Root of the inflated layout, replaced on each onCreateView; every row lookup in
     * initEditableSettingView goes through it.
     */
    private View view;
    /**
     * Context from onAttach; the proxy dialogs cast it to LogicalCallBack, so the activity hosting
     * this fragment must implement that interface.
     */
    private Context context;

    /**
     * Setting rows, each found in initEditableSettingView; all but the exit node row get a click
     * handler that opens a dialog bound to that row.
     */
    private SettingView
            sv_log_level,
            sv_directory_authorities, sv_directory_caches,
            sv_proxy_server, sv_https_proxy_server,
            sv_entryNode, sv_exitNode, sv_excludeNode,
            sv_circuitUseTime, sv_circuitLen;

    /**
     * Creates the fragment with an empty argument Bundle on the first call only; later calls
     * return that same object unchanged, so setArguments runs exactly once. The lifecycle log
     * entry is written on every call.
     */
    public static SettingFragment newInstance() {
        ViewUtil.lifecycleLog(0);

        if (fragment == null) {
            Bundle args = new Bundle();
            fragment = new SettingFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }


    /**
     * Keeps the context for the proxy dialogs, which need it when they are created from a row
     * click.
     */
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

    /**
     * Inflates the screen and wires every row. It runs again whenever the view is rebuilt, so the
     * row fields always point at the newest view and its listeners.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView();
        return view;
    }

    private void initView() {
        // Turning off state saving means the scroll position is not carried over when the view is
        // rebuilt, so the screen reopens at its top.
        ScrollView scrl_settings = view.findViewById(R.id.scrl_settings);
        scrl_settings.setSaveEnabled(false);
        initEditableSettingView();
    }

    /**
     * Looks up each row and attaches a click handler to the row's clickable part, not to the whole
     * row. Which dialog opens depends on the row: log level, directory servers, two proxy types,
     * or the generic text editor.
     */
    private void initEditableSettingView() {
        sv_log_level = view.findViewById(R.id.s_log_level);

        sv_log_level.getClickableComponent().setOnClickListener(click -> {
            logAlertDialog(sv_log_level);
        });

        sv_directory_authorities = view.findViewById(R.id.directory_authorities);
        // Directory authorities and directory caches share one dialog; only the Boolean passed in
        // differs, TRUE here and FALSE for caches, and it travels in the dialog's argument Bundle.
        sv_directory_authorities.getClickableComponent().setOnClickListener(
                click -> {
                    showDirectoryServerDialog(sv_directory_authorities, Boolean.TRUE);
                });

        sv_directory_caches = view.findViewById(R.id.directory_caches);
        sv_directory_caches.getClickableComponent().setOnClickListener(
                click -> {
                    showDirectoryServerDialog(sv_directory_caches, Boolean.FALSE);
                });


        sv_proxy_server = view.findViewById(R.id.proxy_server);
        // Both proxy rows pass FALSE as their mode flag; what differs between them is the dialog
        // class, which decides the preference keys and the parse flag used.
        sv_proxy_server.getClickableComponent().setOnClickListener(
                click -> {
                    showProxyServerDialog(
                            sv_proxy_server, Boolean.FALSE);
                });

        sv_https_proxy_server = view.findViewById(R.id.https_proxy_server);
        sv_https_proxy_server.getClickableComponent().setOnClickListener(
                click -> {
                    showHttpsProxyServerDialog(
                            sv_https_proxy_server, Boolean.FALSE);
                });

        sv_entryNode = view.findViewById(R.id.entry_node);
        sv_entryNode.getClickableComponent().setOnClickListener(
                click -> {
                    showEditableDialog(sv_entryNode);
                });

        // The exit node row is found but hidden and gets no click handler, so it cannot open a
        // dialog.
        sv_exitNode = view.findViewById(R.id.s_exit_node);
        sv_exitNode.setVisibility(View.GONE);

        // Exclude nodes uses the same generic editor as entry nodes; that editor adds a country
        // picker for the entry, exit and exclude keys.
        sv_excludeNode = view.findViewById(R.id.s_exclude_node);

        sv_excludeNode.getClickableComponent().setOnClickListener(
                click -> {
                    showEditableDialog(sv_excludeNode);
                });

        // Circuit use time and circuit length also use the generic editor; whether its keyboard is
        // limited to digits depends on the row's input mode, not on anything set here.
        sv_circuitUseTime = view.findViewById(R.id.s_circuit_use_time);
        sv_circuitUseTime.getClickableComponent().setOnClickListener(
                click -> {
                    showEditableDialog(sv_circuitUseTime);
                });

        sv_circuitLen = view.findViewById(R.id.s_circuit_len);
        sv_circuitLen.getClickableComponent().setOnClickListener(
                click -> {
                    showEditableDialog(sv_circuitLen);
                });
    }

    /**
     * Opens the level picker for the log level row; the dialog has no cancel button, so
     * setCancelable(true) is what lets back or an outside tap close it.
     */
    private void logAlertDialog(SettingView settingView) {
        LogLevelDialogFragment logLevelDialogFragment = LogLevelDialogFragment.newInstance();
        logLevelDialogFragment.setSettingView(settingView);
        logLevelDialogFragment.setCancelable(true);
        logLevelDialogFragment.show(getChildFragmentManager(), "LogLevelFragment");
    }

    /**
     * Passes the row's title, its preference key from getSettingValue, placeholder and length
     * limit into the dialog; every row shares the tag "entry_node" whatever the key.
     */
    private void showEditableDialog(SettingView settingView) {
        EditableSettingDialog editableSettingDialog = EditableSettingDialog.newInstance(settingView.getTitle(), settingView.getSettingValue(), settingView.getPlaceholder(), settingView.getMaxLength());
        editableSettingDialog.setSettingView(settingView);
        editableSettingDialog.setCancelable(true);
        editableSettingDialog.show(getChildFragmentManager(), "entry_node");
    }

    /**
     * Builds the directory server dialog; unlike the generic editor it gets no stored value here
     * and reads the key from the row itself.
     */
    private void showDirectoryServerDialog(SettingView settingView, Boolean DAMode) {
        DirectoryServerDialogFragment directoryServerDialogFragment = DirectoryServerDialogFragment.newInstance(settingView.getTitle(), DAMode, settingView.getPlaceholder(), settingView.getMaxLength());
        directoryServerDialogFragment.setSettingView(settingView);
        directoryServerDialogFragment.setCancelable(true);
        directoryServerDialogFragment.show(getChildFragmentManager(), "DirectoryServersFragment");
    }

    /**
     * The context goes into newInstance because the dialog casts it to its callback there, before
     * it is ever attached.
     */
    private void showProxyServerDialog(SettingView settingView, Boolean MODE) {
        ProxyServerDialogFragment proxyServerDialogFragment = ProxyServerDialogFragment.newInstance(context, settingView.getTitle(), MODE, settingView.getPlaceholder(), settingView.getMaxLength());
        proxyServerDialogFragment.setSettingView(settingView);
        proxyServerDialogFragment.setCancelable(true);
        proxyServerDialogFragment.show(getChildFragmentManager(), "ProxyServerFragment");
    }

    /**
     * Uses the same tag as the other proxy dialog, so both show up under one name in the child
     * fragment manager.
     */
    private void showHttpsProxyServerDialog(SettingView settingView, Boolean MODE) {
        HTTPSProxyServerDialogFragment proxyServerDialogFragment = HTTPSProxyServerDialogFragment.newInstance(context, settingView.getTitle(), MODE, settingView.getPlaceholder(), settingView.getMaxLength());
        proxyServerDialogFragment.setSettingView(settingView);
        proxyServerDialogFragment.setCancelable(true);
        proxyServerDialogFragment.show(getChildFragmentManager(), "ProxyServerFragment");
    }

    /**
     * This and the lifecycle callbacks below only call through to super and log an index, 4 up to
     * 11, in the order Android runs them.
     */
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

    /**
     * Generic one-line editor for a single preference key, with an optional country spinner that
     * fills the text field.
     */
    public static class EditableSettingDialog extends DialogFragment {
        private View view;
        private Button btnSubmit, btnCancel;
        private EditText edt;
        private TextView label;
        /**
         * Holds the preference key taken from the "setting_value" argument, not the stored value;
         * every Prefs call in this dialog uses it as the key.
         */
        private String settingValue;
        private String placeHolder;
        private int maxLength;
        /**
         * The row being edited; it cannot travel in a Bundle, so it comes through setSettingView
         * and must be set before onCreateView runs.
         */
        private SettingView settingView;
        private Spinner spinner;

        /**
         * Packs title, key, placeholder and length limit into the argument Bundle; a limit of 0 or
         * less later means no length filter.
         */
        public static EditableSettingDialog newInstance(String title, String settingValue, String placeholder, int maxLength) {
            Bundle args = new Bundle();
            EditableSettingDialog fragment = new EditableSettingDialog();
            args.putString("title", title);
            args.putString("setting_value", settingValue);
            args.putString("place_holder", placeholder);
            args.putInt("max_length", maxLength);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Builds the editor. If the arguments lack "title", none of the fields are filled and the
         * key stays null, so the submit handler then has no key to write.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            view = inflater.inflate(R.layout.dialog_node, container, false);

            // this line is necessary to set the background transparent and show the rounded cornered layout
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            edt = view.findViewById(R.id.edt_node);
            spinner = view.findViewById(R.id.spinner);

            // Reads the row right away, which is why setSettingView has to come before show.
            if (settingView.getInputMode() == 0) {
                // here we limit keyboard to Digits!
                edt.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            btnSubmit = view.findViewById(R.id.btn_submit);
            btnCancel = view.findViewById(R.id.btn_cancel);

            label = view.findViewById(R.id.lb_node);

            if (getArguments() != null) {
                if (getArguments().containsKey("title")) {
                    String title = getArguments().getString("title");
                    settingValue = getArguments().getString("setting_value");
                    label.setText(getArguments().getString("title"));
                    // The field shows the value stored under the key, not the key passed in, so
                    // reopening always starts from what Prefs holds now.
                    edt.setText(Prefs.getSetting(settingValue));

                    placeHolder = getArguments().getString("place_holder");
                    edt.setHint(placeHolder);

                    maxLength = getArguments().getInt("max_length");
                    // Only a positive limit installs a LengthFilter; with it, text longer than the
                    // limit is cut, including text set by code.
                    if (0 < maxLength) {
                        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                    // The country spinner appears only for the entry, exit and exclude node keys;
                    // every other key hides it.
                    if (settingValue.equals("pref_entry_nodes") || settingValue.equals("pref_exit_nodes") || settingValue.equals("pref_exclude_nodes")) {

                        // we use CountryUtil for the Country Adapter
                        CountryUtil.init(getActivity().getApplicationContext());
                        // The same name list is passed twice to CountryAdapter, and positions in
                        // the listener below index into it directly.
                        ArrayList<String> countryNames = CountryUtil.getCountryNames();
                        CountryAdapter countryAdapter = new CountryAdapter(
                                getActivity().getApplicationContext(), countryNames, countryNames);
                        spinner.setAdapter(countryAdapter);
                        spinner.setVisibility(View.VISIBLE);

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {

                                // Position 0 clears the field; any other position puts the code
                                // looked up for that country name into the field, replacing
                                // whatever was typed.
                                if (position != 0) {
                                    String ccName = countryNames.get(position);
                                    String ccCode = CountryUtil.getCountryCodes(ccName);
                                    edt.setText(ccCode);
                                } else {
                                    edt.setText("");
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) { }
                        });
                        // pre setup
                        if (3 <= Prefs.getSetting(settingValue).length()) {
                            // Takes the second and third characters of the stored value, so a
                            // value of "Xyz" gives "yz". The length check just above keeps
                            // substring from throwing on shorter values.
                            String countryCode = Prefs.getSetting(settingValue).substring(1, 3);
                            // Selecting a position here goes through the listener above, which can
                            // rewrite the field with the code for that position.
                            spinner.setSelection(CountryUtil.getCountryPositionFrom(countryCode), true);
                        }
                    } else {
                        spinner.setVisibility(View.GONE);
                    }
                }
            }

            // An empty field removes the key instead of storing an empty string. The row then
            // shows whatever Prefs returns after the write, so a removed key shows what Prefs
            // gives for a missing key.
            btnSubmit.setOnClickListener(click -> {
                String str = edt.getText().toString();
                if (TextUtils.isEmpty(str)) {
                    Prefs.removeSetting(settingValue);
                } else {
                    Prefs.updateSetting(settingValue, str);
                }
                settingView.setTextValue(Prefs.getSetting(settingValue));
                dismiss();
            });
            btnCancel.setOnClickListener(click -> {
                dismiss();
            });

            return view;
        }

        /**
         * Must be called before the dialog is shown; onCreateView uses the row without a null
         * check.
         */
        public void setSettingView(SettingView settingView) {
            this.settingView = settingView;
        }
    }

    /**
     * Editor for the directory server value, filled by typing or by scanning a QR code.
     */
    public static class DirectoryServerDialogFragment extends DialogFragment {
        private View view;
        /**
         * String.valueOf turns this constant into the key "false", so the mode flag is stored
         * under "false" in the Bundle.
         */
        static final Boolean IS_DA = Boolean.FALSE;
        private Button btnSubmit, btnCancel, btnScan;
        private EditText edtDirectoryServer;
        private String placeHolder;
        private int maxLength;
        private TextView title;
        private SettingView settingView;

        /**
         * Only the title, mode flag, placeholder and limit go into the Bundle; the preference key
         * comes later from the row.
         */
        static DirectoryServerDialogFragment newInstance(String title, Boolean DAMode, String placeholder, int maxLength) {
            Bundle args = new Bundle();
            DirectoryServerDialogFragment fragment = new DirectoryServerDialogFragment();
            args.putString("title", title);
            args.putBoolean(String.valueOf(IS_DA), DAMode);
            args.putString("place_holder", placeholder);
            args.putInt("max_length", maxLength);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.dialog_directory_servers, container, false);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnScan = view.findViewById(R.id.btnScan);
            edtDirectoryServer = view.findViewById(R.id.edtDirectoryServer);
            title = view.findViewById(R.id.lb_directory_servers);

            if (getArguments() != null) {
                if (getArguments().containsKey("title")) {
                    title.setText(getArguments().getString("title"));
                }
            }
            // newInstance always sets arguments, so this unguarded read gets a Bundle whenever the
            // dialog was made through it.
            placeHolder = getArguments().getString("place_holder");
            edtDirectoryServer.setHint(placeHolder);

            maxLength = getArguments().getInt("max_length");
            if (0 < maxLength) {
                edtDirectoryServer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            // Here we preinput default setting values if exist (not empty)
            String defaultSettings = Prefs.getSetting(settingView.getSettingValue());

            // An empty stored value leaves the field blank so the placeholder hint shows.
            if (!defaultSettings.isEmpty()) {
                edtDirectoryServer.setText(defaultSettings);
            }

            btnSubmit = view.findViewById(R.id.btn_submit);
            btnCancel = view.findViewById(R.id.btn_cancel);

            btnScan.setOnClickListener(click -> {
                // la libreria recibe como parámetro la propia actividad y en el
                // onActivityResult vuelve a ella para procesar el resultado
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                // se configura para que solo lea código QR
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                // el texto a mostrar
                integrator.setPrompt("Scan QR code");
                // cámara frontal o posterior
                integrator.setCameraId(0);
                // si ha de emitir un sonido
                integrator.setBeepEnabled(true);
                // si se desea una imagen de código de barras como resultado
                integrator.setBarcodeImageEnabled(false);

                // se bloquea la orientación de la actividad actual
                integrator.setOrientationLocked(true);
                // la siguiente línea sirve para configurar definir una actividad propia
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                // se inicia la actividad.
                integrator.initiateScan();
            });

            // Empty text removes the key; otherwise it is stored as typed. The row then shows the
            // stored value read back from Prefs.
            btnSubmit.setOnClickListener(click -> {
                String str = edtDirectoryServer.getText().toString();

                if (TextUtils.isEmpty(str)) {
                    Prefs.removeSetting(settingView.getSettingValue());
                } else {
                    Prefs.updateSetting(settingView.getSettingValue(), str);
                }
                settingView.setTextValue(Prefs.getSetting(settingView.getSettingValue()));
                dismiss();
            });

            btnCancel.setOnClickListener(click -> {
                dismiss();
            });

            return view;
        }

        void setSettingView(SettingView settingView) {
            this.settingView = settingView;
        }

        /**
         * The scanner reports back here because it was started with forSupportFragment(this), so
         * the result reaches this fragment instead of the activity.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            String contents = intentResult.getContents();
            // The scanned text replaces the field unchecked; a cancelled scan leaves it as it is.
            // It is saved only if the user then presses Submit.
            if (contents != null) {
                edtDirectoryServer.setText(contents);
            }
        }
    }

    /**
     * Picker for the log level, offering exactly three choices, NOTICE, INFO and DEBUG, as radio
     * buttons.
     */
    public static class LogLevelDialogFragment extends DialogFragment {
        private View view;
        private AppCompatButton btnSubmit;
        private RadioGroup radioGroup;
        /**
         * Level chosen in the radio group; it stays null until a button is checked.
         */
        private String logLevel;
        private TextView title;
        private SettingView settingView;

        static LogLevelDialogFragment newInstance() {
            Bundle args = new Bundle();
            LogLevelDialogFragment fragment = new LogLevelDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.dialog_log_level, container, false);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioGroup = view.findViewById(R.id.radio_group);
            // Registered before the stored level is checked below, so checking the stored button
            // also runs this listener and fills logLevel; registering after would leave logLevel
            // null until the user taps.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.log_level_notify:
                        logLevel = "NOTICE";
                        break;
                    case R.id.log_level_debug:
                        logLevel = "DEBUG";
                        break;
                    case R.id.log_level_info:
                        logLevel = "INFO";
                        break;
                }
            });
            title = view.findViewById(R.id.txt_title);
            title.setText(settingView.getTitle());
            // The stored level decides which button starts checked.
            String logCode = Prefs.getSetting(settingView.getSettingValue());

            // A stored value other than the three known levels checks nothing, so logLevel stays
            // null unless the user picks one.
            switch (logCode) {
                case "NOTICE":
                    AppCompatRadioButton level_notify = view.findViewById(R.id.log_level_notify);
                    level_notify.setChecked(true);
                    break;
                case "INFO":
                    AppCompatRadioButton level_info = view.findViewById(R.id.log_level_info);
                    level_info.setChecked(true);
                    break;
                case "DEBUG":
                    AppCompatRadioButton debug = view.findViewById(R.id.log_level_debug);
                    debug.setChecked(true);
                    break;
                default:
                    break;
            }

            btnSubmit = view.findViewById(R.id.btn_submit_log_level);
            // Writes logLevel as it stands, null if nothing was checked. The row text comes from
            // DataUtil.logLevelDescriptionProvider, not from logLevel itself.
            btnSubmit.setOnClickListener(click -> {
                Prefs.updateSetting(settingView.getSettingValue(), logLevel);
                settingView.setTextValue(DataUtil.logLevelDescriptionProvider(getActivity().getApplicationContext()));
                dismiss();
            });
            return view;
        }

        void setSettingView(SettingView settingView) {
            this.settingView = settingView;
        }
    }

    /**
     * Editor for the proxy row. A proxy list parsed with flag TRUE fills a spinner; the chosen
     * entry goes into the field, and Submit stores it together with the hash ProxyUtil looks up
     * for it.
     */
    public static class ProxyServerDialogFragment extends DialogFragment {
        private View view;
        private Button btnSubmit, btnCancel, btnDelete, btnPaste, btnScan;
        private EditText edtProxyAddress;
        private String placeHolder;
        private int maxLength;
        private TextView title;
        private SettingView settingView;
        private LogicalCallBack logicalCallBack;
        /**
         * Used only as a Bundle key; String.valueOf makes it "false".
         */
        static final Boolean IS_Socks = Boolean.FALSE;
        Spinner proxySpinner;
        /**
         * Set by handleInput, so it stays null until a list has been parsed in this dialog; Submit
         * checks for that.
         */
        ProxyUtil socksProxyUtil;
        private static String TAG = "Proxy";

        /**
         * Loads the native library "registry" each time a dialog is made; System.loadLibrary
         * ignores later loads of a library the same class loader has already loaded. The log line
         * shows the platform file name, such as libregistry.so on Android.
         */
        static ProxyServerDialogFragment newInstance(Context context, String title, Boolean proxyMode, String placeholder, int maxLength) {
            Bundle args = new Bundle();
            ProxyServerDialogFragment fragment = new ProxyServerDialogFragment();
            args.putString("title", title);
            args.putBoolean(String.valueOf(IS_Socks), proxyMode);
            args.putString("place_holder", placeholder);
            args.putInt("max_length", maxLength);

            // The context is cast to LogicalCallBack, so the host must implement it or this throws
            // ClassCastException.
            fragment.logicalCallBack = ((LogicalCallBack) context);
            fragment.setArguments(args);

            System.loadLibrary("registry");

            Log.d(TAG, "Loaded Registry from .../" + System.mapLibraryName("registry"));


            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.dialog_proxy_server, container, false);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnScan = view.findViewById(R.id.btnScan);
            edtProxyAddress = view.findViewById(R.id.edtProxyAddress);
            title = view.findViewById(R.id.lb_proxy_server);

            if (getArguments() != null) {
                if (getArguments().containsKey("title")) {
                    title.setText(getArguments().getString("title"));
                }
            }
            placeHolder = getArguments().getString("place_holder");
            edtProxyAddress.setHint(placeHolder);

            maxLength = getArguments().getInt("max_length");
            if (0 < maxLength) {
                edtProxyAddress.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }

            // Fills the field with the stored address first; loading a stored list below may then
            // replace it with the spinner entry.
            String defaultSettings = Prefs.getSetting(settingView.getSettingValue());

            if (!defaultSettings.isEmpty()) {
                edtProxyAddress.setText(defaultSettings);
            }

            // A stored list is parsed again on every opening, which rebuilds the spinner and also
            // calls resetProxy on the host.
            String socksproxyList = Prefs.getSetting("pref_proxy_list");
            if (!socksproxyList.isEmpty()) {
                handleInput(socksproxyList);
            }

            btnScan = view.findViewById(R.id.btnScan);

            btnScan.setOnClickListener(click -> {
                // la libreria recibe como parámetro la propia actividad y en el
                // onActivityResult vuelve a ella para procesar el resultado
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                // se configura para que solo lea código QR
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                // el texto a mostrar
                integrator.setPrompt("Scan QR code");
                // cámara frontal o posterior
                integrator.setCameraId(0);
                // si ha de emitir un sonido
                integrator.setBeepEnabled(true);
                // si se desea una imagen de código de barras como resultado
                integrator.setBarcodeImageEnabled(false);

                // se bloquea la orientación de la actividad actual
                integrator.setOrientationLocked(true);
                // la siguiente línea sirve para configurar definir una actividad propia
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                // se inicia la actividad.
                integrator.initiateScan();
            });

            btnPaste = view.findViewById(R.id.btnPaste);
            // Only the first clipboard item is used. An empty clipboard does nothing, while an
            // item without text or a list that parses to nothing shows the error toast.
            btnPaste.setOnClickListener(click -> {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();

                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null && item.getText() != null && handleInput(item.getText().toString())) {
                        ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.new_proxy_list), ViewUtil.ToastModeType.SUCCESS);
                    } else {
                        ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.invalid_proxy_list), ViewUtil.ToastModeType.ERROR);
                    }
                }
            });

            btnDelete = view.findViewById(R.id.btnDelete);

            // A short tap only shows a warning; deleting needs the long press handled below.
            btnDelete.setOnClickListener(click -> {
                ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.hold_button_delete), ViewUtil.ToastModeType.WARNING);
            });

            // Clears the address, list and hash keys, empties the field, row and spinner, then
            // asks the host to reset the proxy. Returning true consumes the long press so the
            // short-tap warning does not follow.
            btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Prefs.removeSetting(settingView.getSettingValue());
                    Prefs.removeSetting("pref_proxy_list");
                    Prefs.removeSetting("pref_proxy_hash");
                    edtProxyAddress.setText("");
                    settingView.setTextValue("");
                    proxySpinner = view.findViewById(R.id.proxy_spinner);
                    proxySpinner.setAdapter(null);

                    ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.remove_proxy_list), ViewUtil.ToastModeType.SUCCESS);
                    logicalCallBack.resetProxy();

                    return true;
                }
            });


            btnSubmit = view.findViewById(R.id.btn_submit);
            btnCancel = view.findViewById(R.id.btn_cancel);

            // The empty field or the no_proxy text removes only the hash key; the address key
            // keeps its old value.
            btnSubmit.setOnClickListener(click -> {
                String str = edtProxyAddress.getText().toString();

                if (str.isEmpty() || str.equals(getActivity().getString(R.string.no_proxy))) {

                    Prefs.removeSetting("pref_proxy_hash");
                } else {
                    // Splits on single spaces and acts only on exactly two parts. For example
                    // "name 7" gives "7" to look up, while "a b c" gives three parts and stores
                    // nothing.
                    String[] split = str.split(" ");

                    if (split.length == 2) {

                        String ip = split[1];
                        String socksHash = socksProxyUtil == null ? null : socksProxyUtil.get_socks_address(ip);

                        // The address and hash are stored together, and only when the lookup gives
                        // a non-empty hash. The label below then shows the stored address.
                        if (!TextUtils.isEmpty(socksHash)) {
                            Prefs.updateSetting(settingView.getSettingValue(), str);
                            Prefs.updateSetting("pref_proxy_hash", socksHash);
                        }
                    }
                    // The row shows what is stored now, which is the previous address when nothing
                    // new was saved.
                    str = Prefs.getSetting(settingView.getSettingValue());
                }
                settingView.setTextValue(str);
                dismiss();
            });

            btnCancel.setOnClickListener(click -> {
                dismiss();
            });

            return view;
        }

        void setSettingView(SettingView settingView) {
            this.settingView = settingView;
        }

        /**
         * Unlike the directory server dialog, a cancelled scan with no contents shows the error
         * toast here.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            ViewUtil.lifecycleLog(1);
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            String contents = intentResult.getContents();
            if (contents != null) {
                // handleInput's boolean is boxed through Boolean.valueOf, which returns the shared
                // TRUE object, so this identity test matches exactly when it returned true.
                if (Boolean.TRUE == handleInput(contents)) {
                    ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.new_proxy_list), ViewUtil.ToastModeType.SUCCESS);
                } else {
                    ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.invalid_proxy_list), ViewUtil.ToastModeType.ERROR);
                }
            } else {
                ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.invalid_proxy_list), ViewUtil.ToastModeType.ERROR);
            }
        }

        /**
         * Returns true only when the parse gives a non-empty list; only then are the list key, the
         * spinner and the host reset touched. The hash key is only read here, never written.
         */
        public boolean handleInput(String socksproxyList) {
            // A new ProxyUtil is made on every call. Submit uses this field, so Submit finds a hash
            // only once a list has been loaded in this dialog, from prefs, paste or scan.
            socksProxyUtil = new ProxyUtil();
            ArrayList<String> proxy_list = socksProxyUtil.parsProxyServer(getActivity().getApplicationContext(), socksproxyList, Boolean.TRUE);
            // The index counts the entries before the one that is "<proxy_name> <id>" for the
            // stored hash. A match in the third entry gives 2. With no stored hash, or no match, it
            // is 0.
            int prev_socks_index = 0;
            String socks_hash = Prefs.getSetting("pref_proxy_hash");

            if (!socks_hash.isEmpty()) {
                String socksID = socksProxyUtil.get_proxy_key(socks_hash);

                for (String proxy : proxy_list) {
                    String match = getActivity().getString(R.string.proxy_name) + " " + socksID;

                    if (proxy.equals(match)) {
                        break;
                    }
                    prev_socks_index += 1;
                }
                // When no entry matches, the loop runs to the end and the count equals the list
                // size, such as 3 for a list of three, so it falls back to 0.
                if (prev_socks_index == proxy_list.size())
                    prev_socks_index = 0;
            }
            if (!proxy_list.isEmpty()) {
                // Stores the raw input string, not the parsed entries, so the next opening parses
                // it again.
                Prefs.updateSetting("pref_proxy_list", socksproxyList);
                proxySpinner = view.findViewById(R.id.proxy_spinner);

                ArrayAdapter<String> socks_adapter = new ArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, proxy_list);
                socks_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                proxySpinner.setAdapter(socks_adapter);
                // The selection is set before the listener is attached; from then on every
                // selection reaches the listener below.
                proxySpinner.setSelection(prev_socks_index);

                proxySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {

                        String socks = (String) parent.getSelectedItem();

                        // Reads the field back instead of using the entry directly, so the stored
                        // value is what the length filter let through. This writes the address key
                        // without a hash; only Submit stores the hash.
                        edtProxyAddress.setText(socks);
                        String settings = edtProxyAddress.getText().toString();
                        if (TextUtils.isEmpty(settings)) {
                            Prefs.removeSetting(settingView.getSettingValue());
                        } else {
                            Prefs.updateSetting(settingView.getSettingValue(), settings);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


                // The host is told to reset the proxy on every successful load, including the
                // automatic one when the dialog opens.
                logicalCallBack.resetProxy();

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same editor as the proxy dialog above, but for the HTTPS proxy: it parses with flag FALSE,
     * uses its own list and hash keys, and handles spinner picks and submits differently.
     */
    public static class HTTPSProxyServerDialogFragment extends DialogFragment {
        private View view;
        private Button btnSubmit, btnCancel, btnDelete, btnPaste, btnScan;
        private EditText edtProxyAddress;
        private String placeHolder;
        private int maxLength;
        private TextView title;
        private SettingView settingView;
        private LogicalCallBack logicalCallBack;
        static final Boolean IS_Socks = Boolean.FALSE;
        Spinner proxySpinner;
        ProxyUtil httpsProxyUtil;
        private static String TAG = "Proxy";

        /**
         * Like the other proxy dialog, it casts the context to LogicalCallBack and loads the
         * "registry" library here.
         */
        static HTTPSProxyServerDialogFragment newInstance(Context context, String title, Boolean proxyMode, String placeholder, int maxLength) {
            Bundle args = new Bundle();
            HTTPSProxyServerDialogFragment fragment = new HTTPSProxyServerDialogFragment();
            args.putString("title", title);
            args.putBoolean(String.valueOf(IS_Socks), proxyMode);
            args.putString("place_holder", placeholder);
            args.putInt("max_length", maxLength);

            fragment.logicalCallBack = ((LogicalCallBack) context);
            fragment.setArguments(args);

            System.loadLibrary("registry");

            Log.d(TAG, "Loaded Registry from .../" + System.mapLibraryName("registry"));


            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.dialog_proxy_server, container, false);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnScan = view.findViewById(R.id.btnScan);
            edtProxyAddress = view.findViewById(R.id.edtProxyAddress);
            title = view.findViewById(R.id.lb_proxy_server);

            if (getArguments() != null) {
                if (getArguments().containsKey("title")) {
                    title.setText(getArguments().getString("title"));
                }
            }
            placeHolder = getArguments().getString("place_holder");
            edtProxyAddress.setHint(placeHolder);

            maxLength = getArguments().getInt("max_length");
            if (0 < maxLength) {
                edtProxyAddress.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }

            String defaultSettings = Prefs.getSetting(settingView.getSettingValue());

            if (!defaultSettings.isEmpty()) {
                edtProxyAddress.setText(defaultSettings);
            }

            // The stored HTTPS list is written to the debug log before it is used.
            String httpsproxyList = Prefs.getSetting("pref_https_proxy_list");
            Log.d(TAG, "httpsproxyList " + httpsproxyList);
            if (!httpsproxyList.isEmpty()) {
                handleInput(httpsproxyList);
            } else {
                // With no stored list, this string literal is logged and then parsed. If it gives
                // a non-empty list, handleInput stores it under the list key, so later openings
                // take the branch above.
                Log.d(TAG, "httpsproxyList defult  " + "LeUKXCm5OLt6p7RTJKnBbrU7FPvO+GZvd4oMFHSKwMfcp17TiJHla1hFnaEQxTAYH/dVg8wuhfMPDb9T/ry/N8p6gywAI5V3lkgDb+BTLlJng6Zo2Ec5f/8gc+gwfWtlo8g7racnnRW4N+3by8edM2V0OoBcLr3CpLaGOCXOJCNzebCiLfOesfZ8WDAfary4e08s6hFRcnB7O2LFzPbisKf/rgILDksMV/VDDLB120y8DFTC/FQKaOFUUFspM1JQI38+RQlkhvV/9m7yF5ANcWYfByhbyv9W9NvVs1csWAS9NEZtdCXFdSqcmVjKvznoWHtV21M5ty8MTd8SMMvd8kHJu7arkc1YWJBm2lavwZqGgCfVRgGlKC0ZohMkUyVrWOgEzmIGwiTtCFw9h4yurzivWcxhqzl7O7F9YWTLnEWuRfasscYjIs1FxipfUj6DpjWpAAyio3atzD4C17vsfqkJXGYhI3KyOZJOqX3xrji80a6zOqpaI9dv09zSg43H7tyqWKAGiwjhgnvFIwmsN49y2eFDcsIcDZM+5Z+mjoxnN1I0Vqu/HzgPp75K9okQBartCpBgcMO2NSETS1WLEuzOVHj1hr3wwQeARuNBMgZxn+Vz4WuZtHkUba3t4xzgcCMncWF6d3o/4WZilfMkJyktNRc3N5K5Jx1B/HsmwN6bHARMFzvloEpLboqZE1ctdzFNU3+x1GS9qUeTAHah68/lgv5fBYQPcjD/5msbwviGw+VtJ8/hMEskgYpgffxj6v+zID7nE8CzlMLZPxRAznx1E/+IkmkGNLytDdb6pb2RoYVjYcm268P8wHw7Q7Of6PBsFwlndyTji3Lm/CUzch/E92UGgNTjPUjK3+aiOIQc7hfqmzJkkxAg8TL7zjKjiUcsZwB153rUU9S0Auw3fphH8BqWD5G0VnXze6Sh2ZGdo1MilvTCIa8ftKoyN0UVU3qdPLJGURO8lYl+VxRqH7/JxHGlql1lHc1KvDySacMONpwa/gG5Q+vWcNw8GgMIF8ybmlk5LmzZiAK+emKkcbbpbb1zuXoKr5GUv70vBSZdR4E2vt3X80x93eC1JP7HcYGnjN0rESGm2NXUfaVj8n1c22EPL05lraBQ/zUrzCh3STdPGAfO3xqjgxFwXu5IbNLRiIHRk5jUDZTQqzVjSmtzmUOp6AR52P/JNeXQJE4nz86ZLOVKCD86Dd6GrIBaj3ztVnYP1xJUDc9G8fIquX+NZkPDB7nPRKL9WKXz1i8cdDdkbA/jOmLGFwVMac1HMZ/5RGCS1bYYuaKaMoixAaYIytFViVPOFi1qxv2+1vmM9pSo41vXaT+Rar7MR3X7YWjbJNd/Pin2IsmbZ1FwDpyKG3P2bpfsL+iRfv01kzzUlv8iSEpRWzAHv0HFQPLDd+ReOp/C6Qn0HpD0SUKxSp8TvW4gcLqjvIR+xU63o5ZS3kyPvxnzPkM6U1gZSQSS3v7+qXFjWbhLfyFG1CYNhtDNie70sSgE1fIAWA9wKX7MZ/ox0UA8nvlqmcwhE5ZdlWTgk0GqiyMZVr7y8XhKS1q38/D2+G9Pkw3n5bDL45dq0mklMfETrvOxpC1+lySZkWu8hvjWWPjIHXlMFVGGwv/P6b5r3qVcE2FBKSahsGzfRAFJb/fY6HdX1Ub4nPTaAhZei7LZcjdpO9i6Nk+GgugR4h2Uv5a4WUGQkOTX5ggBp124sjSOvkcSJwKyhek9TvpbN1czScQrFlNI7Tgtw61yAr3hZNjKoiZGNEWIZWX0aRnbs7kPCEu6sizVr5Op1jSi5GMN4Wds6hhmODnSjCGqbVoTmrwNO1ZH5AV8lLUlldrDCgirYSyDwm+ci8AnUJ5kAdnYd0nH1yQQHxUABAGdFn8Bh/7ZD4rFCqulsBBASa15Z3nRSxfwOa6y8ms=");
                handleInput("LeUKXCm5OLt6p7RTJKnBbrU7FPvO+GZvd4oMFHSKwMfcp17TiJHla1hFnaEQxTAYH/dVg8wuhfMPDb9T/ry/N8p6gywAI5V3lkgDb+BTLlJng6Zo2Ec5f/8gc+gwfWtlo8g7racnnRW4N+3by8edM2V0OoBcLr3CpLaGOCXOJCNzebCiLfOesfZ8WDAfary4e08s6hFRcnB7O2LFzPbisKf/rgILDksMV/VDDLB120y8DFTC/FQKaOFUUFspM1JQI38+RQlkhvV/9m7yF5ANcWYfByhbyv9W9NvVs1csWAS9NEZtdCXFdSqcmVjKvznoWHtV21M5ty8MTd8SMMvd8kHJu7arkc1YWJBm2lavwZqGgCfVRgGlKC0ZohMkUyVrWOgEzmIGwiTtCFw9h4yurzivWcxhqzl7O7F9YWTLnEWuRfasscYjIs1FxipfUj6DpjWpAAyio3atzD4C17vsfqkJXGYhI3KyOZJOqX3xrji80a6zOqpaI9dv09zSg43H7tyqWKAGiwjhgnvFIwmsN49y2eFDcsIcDZM+5Z+mjoxnN1I0Vqu/HzgPp75K9okQBartCpBgcMO2NSETS1WLEuzOVHj1hr3wwQeARuNBMgZxn+Vz4WuZtHkUba3t4xzgcCMncWF6d3o/4WZilfMkJyktNRc3N5K5Jx1B/HsmwN6bHARMFzvloEpLboqZE1ctdzFNU3+x1GS9qUeTAHah68/lgv5fBYQPcjD/5msbwviGw+VtJ8/hMEskgYpgffxj6v+zID7nE8CzlMLZPxRAznx1E/+IkmkGNLytDdb6pb2RoYVjYcm268P8wHw7Q7Of6PBsFwlndyTji3Lm/CUzch/E92UGgNTjPUjK3+aiOIQc7hfqmzJkkxAg8TL7zjKjiUcsZwB153rUU9S0Auw3fphH8BqWD5G0VnXze6Sh2ZGdo1MilvTCIa8ftKoyN0UVU3qdPLJGURO8lYl+VxRqH7/JxHGlql1lHc1KvDySacMONpwa/gG5Q+vWcNw8GgMIF8ybmlk5LmzZiAK+emKkcbbpbb1zuXoKr5GUv70vBSZdR4E2vt3X80x93eC1JP7HcYGnjN0rESGm2NXUfaVj8n1c22EPL05lraBQ/zUrzCh3STdPGAfO3xqjgxFwXu5IbNLRiIHRk5jUDZTQqzVjSmtzmUOp6AR52P/JNeXQJE4nz86ZLOVKCD86Dd6GrIBaj3ztVnYP1xJUDc9G8fIquX+NZkPDB7nPRKL9WKXz1i8cdDdkbA/jOmLGFwVMac1HMZ/5RGCS1bYYuaKaMoixAaYIytFViVPOFi1qxv2+1vmM9pSo41vXaT+Rar7MR3X7YWjbJNd/Pin2IsmbZ1FwDpyKG3P2bpfsL+iRfv01kzzUlv8iSEpRWzAHv0HFQPLDd+ReOp/C6Qn0HpD0SUKxSp8TvW4gcLqjvIR+xU63o5ZS3kyPvxnzPkM6U1gZSQSS3v7+qXFjWbhLfyFG1CYNhtDNie70sSgE1fIAWA9wKX7MZ/ox0UA8nvlqmcwhE5ZdlWTgk0GqiyMZVr7y8XhKS1q38/D2+G9Pkw3n5bDL45dq0mklMfETrvOxpC1+lySZkWu8hvjWWPjIHXlMFVGGwv/P6b5r3qVcE2FBKSahsGzfRAFJb/fY6HdX1Ub4nPTaAhZei7LZcjdpO9i6Nk+GgugR4h2Uv5a4WUGQkOTX5ggBp124sjSOvkcSJwKyhek9TvpbN1czScQrFlNI7Tgtw61yAr3hZNjKoiZGNEWIZWX0aRnbs7kPCEu6sizVr5Op1jSi5GMN4Wds6hhmODnSjCGqbVoTmrwNO1ZH5AV8lLUlldrDCgirYSyDwm+ci8AnUJ5kAdnYd0nH1yQQHxUABAGdFn8Bh/7ZD4rFCqulsBBASa15Z3nRSxfwOa6y8ms=");
            }

            // Looked up again on the same view, giving the button already found above.
            btnScan = view.findViewById(R.id.btnScan);

            btnScan.setOnClickListener(click -> {

                // la libreria recibe como parámetro la propia actividad y en el
                // onActivityResult vuelve a ella para procesar el resultado
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                // se configura para que solo lea código QR
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                // el texto a mostrar
                integrator.setPrompt("Scan QR code");
                // cámara frontal o posterior
                integrator.setCameraId(0);
                // si ha de emitir un sonido
                integrator.setBeepEnabled(true);
                // si se desea una imagen de código de barras como resultado
                integrator.setBarcodeImageEnabled(false);

                // se bloquea la orientación de la actividad actual
                integrator.setOrientationLocked(true);
                // la siguiente línea sirve para configurar definir una actividad propia
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                // se inicia la actividad.
                integrator.initiateScan();
            });

            btnPaste = view.findViewById(R.id.btnPaste);
            btnPaste.setOnClickListener(click -> {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();

                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null && item.getText() != null && handleInput(item.getText().toString())) {
                        ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.new_proxy_list), ViewUtil.ToastModeType.SUCCESS);
                    } else {
                        ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.invalid_proxy_list), ViewUtil.ToastModeType.ERROR);
                    }
                }
            });

            btnDelete = view.findViewById(R.id.btnDelete);

            btnDelete.setOnClickListener(click -> {
                ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.hold_button_delete), ViewUtil.ToastModeType.WARNING);
            });

            // Same clearing as the other proxy dialog, but on the HTTPS address, list and hash
            // keys.
            btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Prefs.removeSetting(settingView.getSettingValue());
                    Prefs.removeSetting("pref_https_proxy_list");
                    Prefs.removeSetting("pref_https_proxy_hash");
                    edtProxyAddress.setText("");
                    settingView.setTextValue("");
                    proxySpinner = view.findViewById(R.id.proxy_spinner);
                    proxySpinner.setAdapter(null);

                    ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.remove_proxy_list), ViewUtil.ToastModeType.SUCCESS);
                    logicalCallBack.resetProxy();

                    return true;
                }
            });
            btnSubmit = view.findViewById(R.id.btn_submit);
            // Hidden from view, though its click handler below stays attached; users leave the
            // dialog with Cancel or the spinner and long-press actions.
            btnSubmit.setVisibility(View.INVISIBLE);
            btnCancel = view.findViewById(R.id.btn_cancel);

            // Same storing rule as the other proxy dialog, but the row shows the typed text
            // whether or not it was stored, and the address key is not read back.
            btnSubmit.setOnClickListener(click -> {
                String str = edtProxyAddress.getText().toString();

                if (str.isEmpty() || str.equals(getActivity().getString(R.string.no_proxy))) {

                    Prefs.removeSetting("pref_https_proxy_hash");
                } else {
                    String[] split = str.split(" ");

                    if (split.length == 2) {

                        String ip = split[1];
                        // The second word of a two-word entry is looked up; an empty hash leaves
                        // both keys unchanged.
                        String proxyHash = httpsProxyUtil.get_socks_address(ip);

                        if (!TextUtils.isEmpty(proxyHash)) {
                            Prefs.updateSetting(settingView.getSettingValue(), str);
                            Prefs.updateSetting("pref_https_proxy_hash", proxyHash);
                        }
                    }
                }
                settingView.setTextValue(str);
                dismiss();
            });

            btnCancel.setOnClickListener(click -> {
                dismiss();
            });

            return view;
        }

        void setSettingView(SettingView settingView) {
            this.settingView = settingView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            ViewUtil.lifecycleLog(1);
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            String contents = intentResult.getContents();
            if (contents != null) {
                if (Boolean.TRUE == handleInput(contents)) {
                    ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.new_proxy_list), ViewUtil.ToastModeType.SUCCESS);
                } else {
                    ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.invalid_proxy_list), ViewUtil.ToastModeType.ERROR);
                }
            } else {
                ViewUtil.ToastMaker(getActivity().getApplicationContext(), getActivity().getString(R.string.invalid_proxy_list), ViewUtil.ToastModeType.ERROR);
            }
        }

        /**
         * Parses with flag FALSE and keeps its results under the HTTPS list and hash keys. It
         * returns true only for a non-empty list, and only then saves the input and refreshes the
         * spinner.
         */
        public boolean handleInput(String httpsProxyList) {
            httpsProxyUtil = new ProxyUtil();
            ArrayList<String> proxy_list = httpsProxyUtil.parsProxyServer(getActivity().getApplicationContext(), httpsProxyList, Boolean.FALSE);
            int prev_proxy_index = 0;
            String proxy_hash = Prefs.getSetting("pref_https_proxy_hash");

            if (!proxy_hash.isEmpty()) {
                String proxyID = httpsProxyUtil.get_proxy_key(proxy_hash);

                for (String proxy : proxy_list) {
                    String match = getActivity().getString(R.string.proxy_name) + " " + proxyID;

                    if (proxy.equals(match)) {
                        break;
                    }
                    prev_proxy_index += 1;
                }
                // No match leaves the count equal to the list size, so the spinner starts at the
                // first entry.
                if (prev_proxy_index == proxy_list.size())
                    prev_proxy_index = 0;
            }
            if (!proxy_list.isEmpty()) {
                Prefs.updateSetting("pref_https_proxy_list", httpsProxyList);
                proxySpinner = view.findViewById(R.id.proxy_spinner);

                ArrayAdapter<String> proxy_adapter = new ArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, proxy_list);
                proxy_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                proxySpinner.setAdapter(proxy_adapter);
                proxySpinner.setSelection(prev_proxy_index);

                proxySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                        // Picking any entry snaps the spinner back to its first entry; unlike the
                        // other proxy dialog, nothing is written to the field or to Prefs.
                        parent.setSelection(0);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                // Called on every successful load, so opening this dialog with a stored or
                // built-in list also resets the host's proxy.
                logicalCallBack.resetProxy();

                return true;
            } else {
                return false;
            }
        }
    }
}
