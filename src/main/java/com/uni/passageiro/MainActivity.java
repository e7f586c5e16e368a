/*
 * Serves as the app's entry screen. When a user id is already stored, it forwards to the drawer
 * screen; otherwise it shows sign-in and register buttons. On Android M and up, when camera
 * permission is missing, it first runs a five-step onboarding that asks for one permission group
 * per step. The 1-based counter current_step drives the button handler, checkPermission,
 * requestPermission, nextStep and bottomProgressDots, and the permission callback advances it the
 * same way a tap does. A providers-changed receiver, registered in onResume and unregistered in
 * onPause, keeps a blocking dialog up while the GPS provider is off.
 */
package com.uni.passageiro;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.uni.passageiro.component.MyFontButton;
import com.uni.passageiro.utils.AndyUtils;
import com.uni.passageiro.utils.GpsStatusChangeListener;
import com.uni.passageiro.utils.PreferenceHelper;
import com.uni.passageiro.utils.ViewAnimation;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private MyFontButton btnSignIn, btnRegister;
    /**
     * Holds the stored user id and device token; onCreate reads the user id to choose between
     * forwarding and showing this screen.
     */
    private PreferenceHelper pHelper;

    private GpsStatusChangeListener gpsStatusChangeListener;
    private Dialog gpsAlertDialog;
    /**
     * Set to true when the GPS dialog is built and back to false when removeGpsDialog dismisses
     * it.
     */
    private boolean isGpsDialogShowing;
    private LocationManager locationManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pHelper = new PreferenceHelper(this);

        // A non-empty stored user id counts as an existing session, so the activity starts the
        // drawer screen and finishes without inflating its layout; no view or GPS field is
        // assigned on that path.
        if (!TextUtils.isEmpty(pHelper.getUserId())) {
            Intent intent = new Intent(MainActivity.this, MainDrawerActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_main);

            image_icon = findViewById(R.id.image_icon);
            txt_title = findViewById(R.id.txt_title);
            txt_title_detail = findViewById(R.id.txt_title_detail);
            btn_go = findViewById(R.id.btn_go);
            mMainLayout = findViewById(R.id.main_layout);
            mPermissionLayout = findViewById(R.id.permission_layout);

            // Below M, permissions are granted at install time, so the onboarding panel is hidden
            // and the sign-in buttons show at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                mPermissionLayout.setVisibility(View.GONE);
                mMainLayout.setVisibility(View.VISIBLE);

            } else {

                // Checa permissão para a Camera
                int permissionCheck = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA);
                // Camera permission serves as the marker that onboarding is done: if granted, the
                // panel is skipped; if not, initComponent starts the steps at step 1.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    initComponent();
                } else {
                    mPermissionLayout.setVisibility(View.GONE);
                    mMainLayout.setVisibility(View.VISIBLE);
                }
            }

            btnSignIn = findViewById(R.id.btnSignIn);
            btnRegister = findViewById(R.id.btnRegister);

            btnSignIn.setOnClickListener(this);
            btnRegister.setOnClickListener(this);

            // A token is fetched from Firebase only when none is stored, so an existing one is
            // kept across launches.
            if (TextUtils.isEmpty(pHelper.getDeviceToken())) {
                String token = FirebaseInstanceId.getInstance().getToken();
                pHelper.putDeviceToken(token);
            }

            String[] PERMISSIONS = {Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.CAMERA,
                    Manifest.permission.CALL_PRIVILEGED,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_LOGS,
                    Manifest.permission.READ_PHONE_STATE};

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gpsStatusChangeListener = new GpsStatusChangeListener();
            // Each providers-changed broadcast triggers a fresh query of the GPS provider, rather
            // than relying on the broadcast's contents. The dialog is shown while GPS is off and
            // removed once it is on.
            gpsStatusChangeListener.setListener(new GpsStatusChangeListener.GpsChangeListener() {
                @Override
                public void onStatusChanged() {

                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        ShowGpsDialog();
                    } else {
                        removeGpsDialog();
                    }
                }
            });

        }

    }

    /**
     * Acts only on a dialog that exists and is showing; clearing the reference lets ShowGpsDialog
     * build a fresh one next time.
     */
    public void removeGpsDialog() {
        if (gpsAlertDialog != null && gpsAlertDialog.isShowing()) {
            gpsAlertDialog.dismiss();
            isGpsDialogShowing = false;
            gpsAlertDialog = null;
        }
    }

    /**
     * Clears any progress dialog and any earlier GPS dialog first so the dialogs do not stack. A
     * new dialog is created on each call.
     */
    public void ShowGpsDialog() {
        AndyUtils.removeCustomProgressDialog();
        removeGpsDialog();
        isGpsDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back press or an outside tap cannot close it; the user must open
        // settings or exit.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_no_gps)).setMessage(getString(R.string.dialog_no_gps_messgae))
                .setPositiveButton(getString(R.string.dialog_enable_gps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                MainActivity.this.startActivity(callGPSSettingIntent);
                                // The dialog goes away as soon as settings open; it returns only
                                // if a later providers-changed broadcast still finds GPS off.
                                removeGpsDialog();
                            }
                        });

        builder.setNegativeButton(getString(R.string.dialog_exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        removeGpsDialog();
                        // Exiting closes this screen entirely, since the app needs GPS to
                        // continue.
                        finish();
                    }
                });
        gpsAlertDialog = builder.create();
        gpsAlertDialog.show();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Registered on every resume and paired with the unregister in onPause, so GPS changes are
        // watched only while the screen is in front.
        registerReceiver(gpsStatusChangeListener, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (gpsStatusChangeListener != null)
            unregisterReceiver(gpsStatusChangeListener);
    }

    /**
     * Both buttons open RegisterActivity, and the isSignin extra selects the mode: true for
     * sign-in, false for register. The activity then finishes so back does not return here.
     */
    @Override
    public void onClick(View v) {

        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);

        switch (v.getId()) {

            case R.id.btnSignIn:
                intent.putExtra("isSignin", true);
                break;

            case R.id.btnRegister:
                intent.putExtra("isSignin", false);
                break;
        }

        startActivity(intent);

        // The slide animation must follow startActivity to apply to this transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    public void onBackPressed() {
        openExitDialog();
    }

    /**
     * Builds a title-less dialog with a transparent window background so the custom exit layout
     * draws its own frame. It is not cancelable, so only the OK and Cancel views close it; OK also
     * finishes the activity with the reverse slide.
     */
    public void openExitDialog() {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.exit_layout);
        mDialog.setCancelable(false);
        mDialog.findViewById(R.id.tvExitOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        mDialog.findViewById(R.id.tvExitCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }
    /**
     * Number of onboarding steps, and the length each per-step array below must have; current_step
     * runs from 1 to MAX_STEP, so arrays are read at current_step - 1.
     */
    private static final int MAX_STEP = 5;
    private int current_step = 1;

    private ImageView image_icon;
    private TextView txt_title;
    private TextView txt_title_detail;
    private Button btn_go;
    /**
     * Parallel arrays read at current_step - 1: entry 0 is the welcome step, then camera, calls,
     * location and storage, matching steps 2 to 5 in requestPermission and checkPermission.
     */
    private int[] about_images_array = {
            R.drawable.welcome,
            R.drawable.camera,
            R.drawable._call,
            R.drawable.location,
            R.drawable.storage
    };

    private String[] title_array = {
            "Olá, bem-vindo ao UNI",
            "Acesso a Câmera",
            "Fazer Chamadas",
            "Localização",
            "Armazenamento"
    };

    private String[] description_array = {
            "Para o funcionamento adequado de nosso aplicativo em seu aparelho, precisaremos que você nos conceda algumas permissões.",
            "Para que você possa enviar sua foto de perfil ao criar sua conta em nosso App, é necessário conceder permissão de acesso a sua câmera.",
            "Para permitir que você ligue para o motorista e para identificar o seu dispositivo, é necessário conceder acesso a realizar chamadas.",
            "Para que seja possível solicitar uma corrida em nosso App, você precisa conceder acesso a sua localização, para determinarmos o motorista mais próximo.",
            "Permita que nosso App acesse o armazenamento da memória de seu aparelho, com a finalidade de salvar ou receber arquivos importantes."
    };

    private String[] button_array = {
            "Vamos começar?",
            "Conceder Acesso",
            "Conceder Acesso",
            "Conceder Acesso",
            "Pick the Ticket"
    };

    private int[] color_array = {
            R.drawable.background_btn_green,
            R.drawable.background_btn_orange,
            R.drawable.background_btn_orange,
            R.drawable.background_btn_orange,
            R.drawable.background_btn_orange,
    };


    /**
     * All four permission groups share this one request code, so the callback cannot tell them
     * apart by code.
     */
    private static final int REQUEST_PERMISSION_CODE = 222;

    /**
     * The group numbers are offset from the steps: REQUEST_PERMISSIONS1 is step 2, 2 is step 3, 3
     * is step 4 and this one is step 5.
     */
    private static final String[] REQUEST_PERMISSIONS4 = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] REQUEST_PERMISSIONS3 = {
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] REQUEST_PERMISSIONS1 = {
            Manifest.permission.CAMERA
    };

    private static final String[] REQUEST_PERMISSIONS2 = {
            Manifest.permission.CALL_PHONE
    };

    private LinearLayout mMainLayout;
    private RelativeLayout mPermissionLayout;

    /**
     * Wires the step button and draws step 1. On each tap, if the current step's check fails, its
     * group is requested and the step waits for onRequestPermissionsResult. Otherwise the step
     * advances and the texts, colour, image and dots are redrawn. Step 1 always passes, so the
     * first tap moves straight to step 2.
     */
    private void initComponent() {
        btn_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!checkPermission(current_step)) {
                    requestPermission(current_step);
                } else {
                    nextStep(current_step);
                    bottomProgressDots(current_step);
                    // After the last step, nextStep leaves current_step at MAX_STEP, so this still
                    // holds and refills the now hidden panel with step-5 content.
                    if (current_step <= MAX_STEP) {
                        btn_go.setText(button_array[current_step - 1]);
                        btn_go.setBackground(getResources().getDrawable(color_array[current_step - 1]));
                        txt_title.setText(title_array[current_step - 1]);
                        txt_title_detail.setText(description_array[current_step - 1]);
                        image_icon.setImageResource(about_images_array[current_step - 1]);
                    }
                }
            }
        });

        btn_go.setText(button_array[current_step - 1]);
        btn_go.setBackground(getResources().getDrawable(color_array[current_step - 1]));
        txt_title.setText(title_array[current_step - 1]);
        txt_title_detail.setText(description_array[current_step - 1]);
        image_icon.setImageResource(about_images_array[current_step - 1]);

        // set bottom progress dot
        bottomProgressDots(current_step);
    }

    /**
     * Only steps 2 to 5 have a group; for step 1 or any other value no request is made.
     */
    private void requestPermission(int step) {
        if (step == 2) {
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS1, REQUEST_PERMISSION_CODE);
        } else if (step == 3) {
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS2, REQUEST_PERMISSION_CODE);
        } else if (step == 4) {
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS3, REQUEST_PERMISSION_CODE);
        } else if (step == 5) {
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS4, REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * Each step tests one permission from its group: CAMERA for 2, CALL_PHONE for 3,
     * ACCESS_FINE_LOCATION for 4, READ_EXTERNAL_STORAGE for 5. Step 1 and any other value count as
     * granted, so the flow never stalls on them.
     */
    private boolean checkPermission(int step) {
        if (step == 1) return true;
        else if (step == 2) {
            int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            return result == PackageManager.PERMISSION_GRANTED;
        } else if (step == 3) {
            int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            return result == PackageManager.PERMISSION_GRANTED;
        } else if (step == 4) {
            int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            return result == PackageManager.PERMISSION_GRANTED;
        } else if (step == 5) {
            int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Below MAX_STEP the counter rises by one, for example step 4 becomes 5. At MAX_STEP the
     * counter stays and the onboarding panel is swapped for the main layout with the sign-in
     * buttons. Either way the four step views are faded.
     */
    private void nextStep(int step) {
        if (step < MAX_STEP) {
            current_step = step + 1;
            ViewAnimation.fadeOutIn(txt_title);
            ViewAnimation.fadeOutIn(txt_title_detail);
            ViewAnimation.fadeOutIn(image_icon);
            ViewAnimation.fadeOutIn(btn_go);
        } else {
            mPermissionLayout.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);
        }

        ViewAnimation.fadeOutIn(txt_title);
        ViewAnimation.fadeOutIn(txt_title_detail);
        ViewAnimation.fadeOutIn(image_icon);
        ViewAnimation.fadeOutIn(btn_go);
    }

    /**
     * Rebuilds the dot row on every call: it removes the old dots, adds MAX_STEP grey circles,
     * then tints the current one white. current_index must be between 1 and MAX_STEP because it
     * indexes the array at current_index - 1; for example, 3 gives index 2 and whitens the third
     * dot.
     */
    private void bottomProgressDots(int current_index) {
        int index = current_index - 1;
        LinearLayout dotsLayout = findViewById(R.id.layoutDots);

        ImageView[] dots = new ImageView[MAX_STEP];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            // ViewGroup.LayoutParams sizes are in pixels, so each dot is 15 by 15 px with 10 px
            // margins on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(15, 15)
            );
            params.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle);
            // SRC_IN keeps the circle's shape and replaces its colour with the tint.
            dots[i].setColorFilter(getResources().getColor(R.color.grey_20), PorterDuff.Mode.SRC_IN);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[index].setImageResource(R.drawable.shape_circle);
            dots[index].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // All four groups share one request code, so the current step is told apart by
        // current_step, not by the code. The step advances only when its own check passes, so
        // step 4 stays while location is refused even though WAKE_LOCK is granted. An empty
        // result (a cancelled request) leaves the step unchanged.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.length > 0 && checkPermission(current_step)) {
                nextStep(current_step);
                bottomProgressDots(current_step);
                // Same guard as in the click handler: after the final step the counter stays at
                // MAX_STEP, so the step-5 content is refilled.
                if (current_step <= MAX_STEP) {
                    btn_go.setText(button_array[current_step - 1]);
                    btn_go.setBackground(getResources().getDrawable(color_array[current_step - 1]));
                    txt_title.setText(title_array[current_step - 1]);
                    txt_title_detail.setText(description_array[current_step - 1]);
                    image_icon.setImageResource(about_images_array[current_step - 1]);
                }
            }
        }
    }

}
