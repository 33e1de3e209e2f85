/*
 * Loads channel and programme-guide data in the background, handling one queued request at a time
 * on an IntentService worker thread. The static start methods pack connection details into an
 * Intent. onHandleIntent unpacks them, and both actions end up in handleActionLoad; reload differs
 * only by passing no save directory and asking for an update check. handleActionLoad is a chain of
 * steps, and each one stops with a log line if it fails. It reads two files from an Opch stream,
 * builds a MiViewTv client from them and fetches its profiles. It then drives the shared PeldeZo
 * instance through service providers, services data, the channel list and the EPG.
 */
package com.RenmeNo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.RenmeNo.dvbipi.ServiceProviderDiscoveryXmlParser;
import com.RenmeNo.miviewtv.MiViewTv;
import com.RenmeNo.opch.Opch;
import com.peldezo.androidtv.MainActivity;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RenmeNo extends IntentService
{
    /**
     * These action strings route intents in onHandleIntent, and an intent with any other action is
     * ignored without a log.
     */
    private static final String ACTION_LOAD    = "movistar.telefonica.dvbipi.action.LOAD";
    private static final String ACTION_RELOAD  = "movistar.telefonica.dvbipi.action.RELOAD";
    private static final String ACTION_UPDATED = "movistar.telefonica.dvbipi.action.UPDATED";
    /**
     * Ports travel as strings and are parsed only during handling, so a non-numeric port fails on
     * the worker thread rather than at the caller.
     */
    private static final String EXTRA_OPCH_ADDRESS = "movistar.telefonica.dvbipi.extra.OPCH_ADDRESS";
    private static final String EXTRA_OPCH_PORT    = "movistar.telefonica.dvbipi.extra.OPCH_PORT";
    private static final String EXTRA_DNS_ADDRESS  = "movistar.telefonica.dvbipi.extra.DNS_ADDRESS";

    private static final String EXTRA_APP_DIR  = "movistar.telefonica.dvbipi.extra.APP_DIR";
    private static final String TAG            = RenmeNo.class.getSimpleName();

    /**
     * Reassigned from PeldeZo.getInstance() at the start of every load, so it refers to whatever
     * that call returns, not to an object this service creates.
     */
    private PeldeZo peldeZo = null;


    public RenmeNo() {
        // IntentService uses this name for its worker thread.
        super("RenmeNo");
    }

    /**
     * Starts this service to perform action ACTION_LOAD with the given
     * parameters. If the service is already performing a task this action will
     * be queued.
     *
     * @see IntentService
     */
    public static void startActionLoad(Context context, String opchAddress, String opchPort, String dnsAddress) {
        Intent intent = new Intent(context, RenmeNo.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_OPCH_ADDRESS, opchAddress);
        intent.putExtra(EXTRA_OPCH_PORT, opchPort);
        intent.putExtra(EXTRA_DNS_ADDRESS, dnsAddress);
        // The caller's files-directory path is captured here and later handed to the EPG step as
        // its save directory.
        intent.putExtra(EXTRA_APP_DIR, context.getFilesDir().getPath());

        context.startService(intent);
    }

    public static void startActionReload(Context context, String opchAddress, String opchPort, String dnsAddress) {
        // No app directory is sent, and the reload branch of onHandleIntent never reads one, so
        // the load runs with a null save directory.
        Intent intent = new Intent(context, RenmeNo.class);
        intent.setAction(ACTION_RELOAD);
        intent.putExtra(EXTRA_OPCH_ADDRESS, opchAddress);
        intent.putExtra(EXTRA_OPCH_PORT, opchPort);
        intent.putExtra(EXTRA_DNS_ADDRESS, dnsAddress);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String opchAddress = intent.getStringExtra(EXTRA_OPCH_ADDRESS);
                final String opchPort    = intent.getStringExtra(EXTRA_OPCH_PORT);
                final String dnsAddress  = intent.getStringExtra(EXTRA_DNS_ADDRESS);
                final String dir         = intent.getStringExtra(EXTRA_APP_DIR);

                handleActionLoad(opchAddress, opchPort, dnsAddress, dir, false);
            }
            else if (ACTION_RELOAD.equals(action)) {
                final String opchAddress = intent.getStringExtra(EXTRA_OPCH_ADDRESS);
                final String opchPort    = intent.getStringExtra(EXTRA_OPCH_PORT);
                final String dnsAddress  = intent.getStringExtra(EXTRA_DNS_ADDRESS);
                handleActionReload(opchAddress, opchPort, dnsAddress);
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String opchAddress, String opchPort, String dnsAddress, String saveDir, boolean justUpdate) {

        peldeZo = PeldeZo.getInstance();

        Log.d(TAG, "handleActionLoad: begin Infocast processing.");

        // Touchdown Infocast stream processor.
        Opch opch = new Opch(opchAddress, Integer.valueOf(opchPort));

        // Any non-zero result from updateOpchData ends the load before either file is read.
        if (opch.updateOpchData() != 0) {
            Log.d(TAG, "handleActionLoad: Error processing Infocast stream. No files.");
            return;
        }

        MovistarFile file = opch.getFile("0001_4000_cfg.resources.url");   /* Get MiviewTV web service URLs */
        // Group 2 is the host, which runs up to the first ':', '/' or '^', and group 4 holds the
        // digits after a colon; for an http value with host h, port 8080 and path /x, group 2 is h
        // and group 4 is 8080, and without a port group 4 is null.
        Pattern regex = Pattern.compile("(https?)://([^:^/]*)(:(\\d*))?(.*)?");
        String mvtvWsAddress = null;
        int    mvtvWsPort = 0;
        if (file != null) {
            // matches() needs the whole file text to fit, and '.' does not match a line break, so
            // text ending in a newline fails here.
            Matcher matcher = regex.matcher(file.string);

            if (matcher.matches())
            {
                mvtvWsAddress = matcher.group(2);
                // MiViewTv speaks http, so a URL without a port takes http's, 80.
                mvtvWsPort = matcher.group(4) != null ? Integer.valueOf(matcher.group(4)) : 80;
            }
            else {
                Log.d(TAG, "handleActionLoad: No valid MiviewTV web services URL found.");
                return;
            }
        }
        else {
            Log.d(TAG, "handleActionLoad: No MiviewTV web services URL found.");
            return;
        }

        long utcTime;
        file = opch.getFile("0007_0001_var.utctime");
        if (file != null)
            utcTime = Long.parseLong(file.string);
        else {
            Log.d(TAG, "handleActionLoad: No MiviewTV timestamp found.");
            return;
        }
        peldeZo.setUtcTime(utcTime);

        MiViewTv miViewTv;
        try {
            miViewTv = new MiViewTv(mvtvWsAddress, mvtvWsPort, dnsAddress);
        }
        catch (UnknownHostException e) {
                                /* Raised when the MiviewTV web services hostname can't be resolved */
            e.printStackTrace();
            Log.d(TAG, "handleActionLoad: Unable to resolv " + mvtvWsAddress + " hostname.");
            return;
        }

        if (miViewTv.updateProfile() != MiViewTv.OK) {
            Log.d(TAG, "handleActionLoad: MiviewTV web service profiles not available.");
            return;
        }
        // Index 0 is read as the client profile (demarcation, adminCode, tvPackages) and index 1
        // as the platform profile (dvbEntryPoint, dvbServiceProvider).
        HashMap<String, String> clientProfileData = miViewTv.getFile(0);
        HashMap<String, String> platformProfileData = miViewTv.getFile(1);

                    /* Service provider discovery details from the platform and client profiles */
        String tvServiceProviderUrl = platformProfileData.get("dvbEntryPoint");
        String tvActiveServiceProvider = null;
        String tvActiveDemarcationGroup = null;
        // If any of the three nested checks fails, control falls through to the single log at the
        // end, which prints whichever of the three values were found.
        if (tvServiceProviderUrl != null) {
            tvActiveServiceProvider = platformProfileData.get("dvbServiceProvider");
            if (tvActiveServiceProvider != null) {
                tvActiveDemarcationGroup = clientProfileData.get("demarcation");
                if (tvActiveDemarcationGroup != null) {
                    // The entry point must be exactly host:port, so h:1234 splits into h and 1234;
                    // a value with no colon or extra colons gives another length and reaches the
                    // else branch, as does updateServiceProviders returning zero or less.
                    String serviceProviderUrlData[] = tvServiceProviderUrl.split(":");
                    if (serviceProviderUrlData.length == 2 &&
                            peldeZo.updateServiceProviders(serviceProviderUrlData[0], Integer.parseInt(serviceProviderUrlData[1])) > 0) {
                        ServiceProviderDiscoveryXmlParser.Entry serviceProviderData = peldeZo.getServiceProvider(tvActiveServiceProvider, tvActiveDemarcationGroup);
                        // Admin code and packages are stored before the provider is checked, so
                        // they stay set even if the services fetch below fails.
                        peldeZo.setClientProfileAdmin(clientProfileData.get("adminCode"));
                        peldeZo.setClientProfilePackage(clientProfileData.get("tvPackages"));
                        if (serviceProviderData != null) {
                            peldeZo.setClientProfileMiViewTv(serviceProviderData.address + ':' + serviceProviderData.port);
                        }

                        // Short-circuiting keeps the order: services data is fetched only for a
                        // non-null provider and parsed only after a successful fetch.
                        if (serviceProviderData != null &&
                                peldeZo.updateServicesData(serviceProviderData.address, serviceProviderData.port) == PeldeZo.OK &&
                                peldeZo.parseServicesData() == PeldeZo.OK) {
                            // containsKey is tested first so split is not called on an absent key;
                            // split takes a regex, hence the escaped pipe, and a|b yields two
                            // packages.
                            if (!clientProfileData.containsKey("tvPackages") ||
                                    peldeZo.assembleChannelList(clientProfileData.get("tvPackages").split("\\|")) <= 0) {
                                Log.d(TAG, "handleActionLoad: No channel list available.");
                            }

                            // The channel event fires even when the log above reported no channel
                            // list.
                            MainActivity.fireChannelEvent();

                            // justUpdate is true only on the reload path, where saveDir is null.
                            if (justUpdate) peldeZo.checkUpdatesEPG(saveDir);
                            else peldeZo.updateEPG(saveDir);

                            // Called only after the channel event and the EPG step have both run.
                            peldeZo.changesApplied();

                            Log.d(TAG, "handleActionLoad: vamos, que nos vamos");
                            return;
                        }
                        Log.d(TAG, "handleActionLoad: Error. Unable to fetch and parse services data.");
                        return;
                    }
                    else {
                        Log.d(TAG, "handleActionLoad: Error. Unable to fetch our service provider (" + tvActiveDemarcationGroup + '.' + tvActiveServiceProvider + ") info.");
                        return;
                    }
                }
            }
        }
        Log.d(TAG, "handleActionLoad: Error. MiviewTV web service didn't return needed data.\n" +
                "demarcation = " + tvActiveDemarcationGroup + "\n" +
                "dvbServiceProvider" + tvActiveServiceProvider + "\n" +
                "dvbEntryPoint" + tvServiceProviderUrl);
    }

    private void handleActionReload(String opchAddress, String opchPort, String dnsAddress) {
        // Reload repeats the whole Opch and MiViewTv chain; only the final EPG call and the
        // missing save directory differ.
        handleActionLoad(opchAddress, opchPort, dnsAddress, null, true);
    }
}
