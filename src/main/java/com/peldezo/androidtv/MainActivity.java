package com.peldezo.androidtv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.RenmeNo.RenmeNo;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public  class MainActivity extends Activity implements CordovaInterface, MovistarRequestReceiver.AmazonReceiverListener
{
    static boolean appLaunched = false;
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static final String CAPABILITIES_ACTION = "com.amazon.device.REQUEST_CAPABILITIES";
    private static final String PREF_LOGGIN_KEY = "logged";
    private final static String PARTNER_ID = "YOUR_PARTNER_ID";
    private final static String DISPLAY_NAME = "ExampleTV";
    public final static String URI_DES_JS = "http://203.0.113.10/tvapp/index_exo.html";

    public static final String NewLinkReceivedEvent = "newLinkReceived";
    static Context mContext;
    static Activity mActivity;
    static SystemWebView webView;
    private static CordovaWebView cordovaWebView;
    private static String deepLinkUri;
    private static PlayerView playerView;
    private static AspectRatioFrameLayout videoFrame;
    private static SharedPreferences preferences;
    private static boolean logged;
    private MovistarRequestReceiver amazonRequestReciever;
    private DisplayManager dm;
    private MediaPlayer mpSelection, mpNavigate;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    public final ArrayBlockingQueue<String> onPageFinishedUrl = new ArrayBlockingQueue<>(5);

    // Instancia para controlar cuando el tiempo en segundo plano se excedio
    private boolean timerExceded = false;
    // milisegundos que se esperan del tiempo en segundo plano (2 horas)
    private int timeMillisecondsReload = 7200000;
    private TimerTask timerTaskInBackground;
    private Timer timerInBackground;
    //Fecha en la que se pauso milisegundos
    private long datePausedMilliseconds;

    public static final String START_URL = "file:///android_asset/www/index.html";

    public static Context getMSPContext() {
        return mContext;
    }

    public static Activity getThisActivity() {
        return mActivity;
    }


    public static boolean getAppLaunched(){
        return appLaunched;
    }
    public static SystemWebView getWebView(){
        return webView;
    }

    public static String getUri(){
        return deepLinkUri;
    }

    public static AspectRatioFrameLayout getVideoFrame() {
        return videoFrame;
    }

    public static PlayerView getPlayerView() {
        return playerView;
    }

    public static void fireEvent(final String event) {
        cordovaWebView.getView().post(new Runnable() {
            @Override
            public void run() {
                String eventFire = "javascript:cordova.fireDocumentEvent('" + event + "');";
                cordovaWebView.loadUrl(eventFire);
            }
        });
    }

    public static void fireDRMErrorEvent(){
        Log.d(LOG_TAG, "fireDRMErrorEvent");
        cordovaWebView.getView().post(new Runnable() {
            @Override
            public void run() {
                String eventFire = "javascript:cordova.fireDocumentEvent('errorDrm');";
                cordovaWebView.loadUrl(eventFire);
            }
        });
    }

    public static void fireChannelEvent(){
        Log.d(LOG_TAG, "fireChannelEvent");
        cordovaWebView.getView().post(new Runnable() {
            @Override
            public void run() {
                String eventFire = "javascript:cordova.fireDocumentEvent('channelsReady');";
                cordovaWebView.loadUrl(eventFire);
            }
        });
    }

    public static void fireEpgEvent(final int day){
        Log.d(LOG_TAG, "fireEpgEvent for day " + day);
        cordovaWebView.getView().post(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("day", day);
                    String eventFire = String.format("javascript:cordova.fireDocumentEvent('epgReady', {'day':%s});", Integer.toString(day));
                    cordovaWebView.loadUrl(eventFire);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions((Activity) getMSPContext(),
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                101);
    }

    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(getMSPContext(), Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void BroadcastCapabilities(Context context){
        Intent i = new Intent();
        i.setPackage ("com.amazon.tv.launcher");
        i.setAction("com.amazon.device.CAPABILITIES");
        if(logged) {
            i.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", Intent.ACTION_VIEW);
            i.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", "com.peldezo.androidtv");
            i.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", "com.peldezo.androidtv.MainActivity");
            i.putExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }else {
            i.putExtra("amazon.intent.extra.SIGNIN_INTENT_ACTION", Intent.ACTION_VIEW);
            i.putExtra("amazon.intent.extra.SIGNIN_INTENT_PACKAGE", "com.peldezo.androidtv");
            i.putExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS", "com.peldezo.androidtv.MainActivity");
            i.putExtra("amazon.intent.extra.SIGNIN_INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        Log.d(LOG_TAG, "BroadcastCapabilities Partner ID = " + PARTNER_ID);
        Log.d(LOG_TAG, "BroadcastCapabilities Display_Name = " + DISPLAY_NAME);
        i.putExtra("amazon.intent.extra.PARTNER_ID", PARTNER_ID);
        i.putExtra("amazon.intent.extra.DISPLAY_NAME", DISPLAY_NAME);

        context.sendBroadcast(i);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.d(LOG_TAG, "Deep link Action = " + newIntent.getAction());
        Log.d(LOG_TAG, "Deep link Link = " + newIntent.getData());
        Uri uri = newIntent.getData();
        Log.d(LOG_TAG, "MovistarRequestReceiver:Uri = " + uri);
        if (uri != null) {
            deepLinkUri = uri.toString();
            fireEvent(NewLinkReceivedEvent);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        mContext = this;
        mActivity = this;
        super.onCreate(savedInstanceState);

        dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        dm.registerDisplayListener(displayListener, null);

        Context context = getMSPContext();
        preferences = context.getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        logged = preferences.getBoolean(PREF_LOGGIN_KEY, false);

        amazonRequestReciever = new MovistarRequestReceiver(this);
            getApplicationContext().registerReceiver(amazonRequestReciever,
                    new IntentFilter(CAPABILITIES_ACTION));
            BroadcastCapabilities(context);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        Log.d(LOG_TAG, "MovistarRequestReceiver:Uri = " + uri);
        if(uri!=null){
            deepLinkUri = uri.toString();
        }
        setContentView(R.layout.activity_main);

        videoFrame = findViewById(R.id.video_frame);
        playerView = findViewById(R.id.playerView);

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);

        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        cordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(webView));

        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        webView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine)cordovaWebView.getEngine()){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(LOG_TAG, " onPageFinished: " + url);
            }
        });


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();

            }
        }
        ConnectivityManager connManager = (ConnectivityManager) getThisActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // Revisa si hay conexion a internet
        if (networkInfo != null && networkInfo.isConnected()) {

            cordovaWebView.loadUrl("https://vodclient.example/android.tv/production_app_nux_2.1.3/index.html");
            RenmeNo.startActionLoad(this, getString(R.string.opch_address), getString(R.string.opch_port), getString(R.string.dns_address));

        } else {
            showPopup("Error de conexi\u00f3n", "No hay conexi\u00f3n con el servidor. Revisa tu conexi\u00f3n a Internet o int\u00e9ntalo m\u00e1s tarde. Gracias.");
        }

        mpNavigate = MediaPlayer.create(this,R.raw.navegacion);
        mpSelection = MediaPlayer.create(this,R.raw.pulsacion);
    }

    public void showPopup(String title, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);

        builder.setMessage(msg).setCancelable(
                false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public Context getContext() {
        return getMSPContext();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if(id.equalsIgnoreCase("exit")){
            super.finish();
        }
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    protected CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this) {
        @Override
        public Object onMessage(String id, Object data) {
            if ("onPageFinished".equals(id)) {
                onPageFinishedUrl.add((String) data);
            }
            return super.onMessage(id, data);
        }
    };


    @Override
    protected void onDestroy() {
        System.exit(0);
        getApplicationContext().unregisterReceiver(amazonRequestReciever);
        dm.unregisterDisplayListener(displayListener);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "Sam: onResume");
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long sleepTime = currentTime - datePausedMilliseconds;
        // Condicion para comprobar al resumir la app, si se tiene que recargar el webview
        // Comprobar que haya pausado en algun momento (!= 0)
        // Comprobar que hayan pasado mas de 2 horas
        if ( (!timerExceded) && !( ( (datePausedMilliseconds>0) && (sleepTime>timeMillisecondsReload) ) || ((datePausedMilliseconds<0) && (sleepTime<timeMillisecondsReload)) ) ) {
            Log.d(LOG_TAG, "Sam: onResume El tiempo NO se excedio.");
        } else {
            // Se Recarga el webview
            Log.d(LOG_TAG, "Sam: onResume El tiempo se excedio ("+sleepTime+" ms), se recarga Webview.");
            cordovaWebView.loadUrl("https://vodclient.example/android.tv/production_app_nux_2.1.3/index.html");
        }
        datePausedMilliseconds=0;
        timerExceded = false; // Al volver a primer plano dejar la variable en false para tener el resto del contexto
        appLaunched = true;

        cordovaWebView.loadUrl("javascript:cordova.fireDocumentEvent('evt_foreground');");

        super.onResume();
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "onRestart");
        appLaunched = true;
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // Al pausar la app se guarda la fecha en la que se pauso (millisecs)
        Log.d(LOG_TAG, "Sam: onPause");
        appLaunched = false;

        cordovaWebView.loadUrl("javascript:cordova.fireDocumentEvent('evt_background');");

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long sleepTime = currentTime - datePausedMilliseconds;
        if (((datePausedMilliseconds > 0) && (sleepTime > timeMillisecondsReload)) || ((datePausedMilliseconds < 0) && (sleepTime < timeMillisecondsReload))) {
            Log.d(LOG_TAG, "Sam: onPause El tiempo se excedio (" + sleepTime + " ms)\", se setea timerExceded a true.");
            timerExceded = true;
        } else {
            Log.d(LOG_TAG, "Sam: onPause El tiempo NO se excedio.");
            datePausedMilliseconds = Calendar.getInstance().getTimeInMillis();
            Log.d(LOG_TAG, "Sam: onPause Se guarda datePausedMilliseconds = " + datePausedMilliseconds);
        }
        super.onPause();
    }

    @Override
    public void onVisibleBehindCanceled() {
        Log.d(LOG_TAG, "onVisibleBehindCanceled");
        appLaunched = false;
        super.onVisibleBehindCanceled();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            int keyCode = event.getKeyCode();
            // Sonido de navegacion o de seleccion; las demas teclas no suenan
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                case KeyEvent.KEYCODE_CAPTIONS:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_CLOSE:
                case KeyEvent.KEYCODE_MEDIA_EJECT:
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT:

                    mpNavigate.start();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:

                    mpSelection.start();
                    break;
                default:
                    break;
            }
            String acceptKey = "javascript:cordova.fireDocumentEvent('nativebutton', { data:"+ keyCode +"});";
            cordovaWebView.loadUrl(acceptKey);
        }

        return super.dispatchKeyEvent(event);
    }

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d(LOG_TAG, "onDisplayAdded ");
            fireEvent("displayAdded");
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d(LOG_TAG, "onDisplayRemoved ");
            fireEvent("displayRemoved");
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d(LOG_TAG, "onDisplayChanged ");
            fireEvent("displayChanged");
        }

    };

    public void setLogged(boolean param) {
        logged = param;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_LOGGIN_KEY, logged);
        editor.apply();
        BroadcastCapabilities(mContext);
    }

    @Override
    public void onCapabiliesRequestReceived() {
        BroadcastCapabilities(mContext);
    }

}
