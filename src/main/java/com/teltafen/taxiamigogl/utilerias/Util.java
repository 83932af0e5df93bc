/*
 * Bundles helpers tied to a Context: a persistent device id, a connectivity check that also warns
 * the user, a blocking progress dialog, notifications with a sound per event, sound playback
 * through PlaySound, foreground detection and the version name. Each instance keeps its own dialog
 * and current PlaySound, so cargando/cargandoFin and playSound/stopSound only pair up on the same
 * instance. The device id is read through UtileriasPreferences and stored there, which is how it
 * survives ClearPreferencias.
 */
package com.teltafen.taxiamigogl.utilerias;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltafen.taxiamigogl.MainActivity;
import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.enumeradores.Notificaciones;
import com.teltafen.taxiamigogl.enumeradores.Sonidos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class Util {
	
	/**
	 * Holds only the latest playSound's player, so stopSound reaches that one sound alone.
	 */
	private PlaySound _playSound;
	private Context _Context;
	private ProgressDialog _ProgressDialog = null;
	/**
	 * isForeground sets this before calling either getActivePackages helper, and both helpers
	 * depend on it being set first.
	 */
	private ActivityManager _ActivityManager;
	
	public Util (Context context){
		_Context = context;
		// One dialog per instance, reused by every cargando call.
		_ProgressDialog = new ProgressDialog (_Context);
	}
	
	/**
	 * Returns the cached id if one is stored. Otherwise it asks TelephonyManager, builds a
	 * substitute if that gives nothing, and caches the result, so later calls return the same
	 * value.
	 */
	public String GetIMEIPhone(){
		 UtileriasPreferences utileriasPreferences = new UtileriasPreferences(_Context);
		 String sIMEI = utileriasPreferences.ObtienePreferenceStringByKey(Constantes.KeyIMEI, "");
		 
		 if (sIMEI == null || sIMEI.trim().length() == 0 ){ 			
			TelephonyManager telephonyManager = ((TelephonyManager)_Context.getSystemService(_Context.TELEPHONY_SERVICE ));  
			// getDeviceId can return null, for example on devices without telephony, which leads
			// to the substitute below.
			sIMEI = telephonyManager.getDeviceId();
			if (sIMEI == null || sIMEI.trim().length() == 0 ){
				// Substitute id: 20 random lowercase letters, then nextInt(15)+65, which is always
				// two digits from 65 to 79, then a 17-digit timestamp, for 39 characters in all.
				char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
				StringBuilder sb = new StringBuilder();
				Random random = new Random();
				for (int i = 0; i < 20; i++) {
				    char c = chars[random.nextInt(chars.length)];
				    sb.append(c);
				}				
				random = new Random();
				int value = random.nextInt(15) + 65; 
			    sb.append(String.valueOf(value));
			    //Simula un IMEI 
			    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
				Date now = new Date();
				sb.append(sdfDate.format(now));
				sIMEI = sb.toString();
			}
			// Reached only when the cache was empty, so an id that is already stored is never
			// overwritten.
			utileriasPreferences.GuardarPreferencia(Constantes.KeyIMEI, sIMEI);
		}		
		return sIMEI;
	}
		
	public boolean IsConnect(){
		boolean bIsConnect = true;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) _Context.getSystemService(_Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// first to avoid calling methods on null.
		if (activeNetInfo == null || activeNetInfo.isConnected() == false || activeNetInfo.isAvailable() == false) {
            bIsConnect = false;
            ToastShow("No tiene acceso a internet");
        }
		
		return bIsConnect;
	}
	
	public void ToastShow (String p_Message){		
		Toast.makeText(_Context, p_Message, Toast.LENGTH_SHORT).show();
	}
			
	/**
	 * Same as the two-argument form, with a fixed wait message.
	 */
	public void cargando(String sT){
		cargando(sT, "Por favor espere...");
	}	
	
	public void cargando(String sT, String sM){
		_ProgressDialog.setTitle(sT);
		_ProgressDialog.setMessage(sM);
		// Neither back nor a tap outside closes the dialog, so every cargando call needs a
		// matching cargandoFin.
		_ProgressDialog.setCancelable(false);
		_ProgressDialog.setCanceledOnTouchOutside(false);
		_ProgressDialog.show();
	}
	
	public void cargandoFin (){
		// Does nothing when the dialog is not showing, so repeated calls have no effect.
		if(_ProgressDialog != null && _ProgressDialog.isShowing())
			_ProgressDialog.dismiss();
	}
	
	/**
	 * Posts one notification with the event's sound. An event missing from the switch leaves
	 * oSound null, and the notification is posted without a sound of its own.
	 */
	public void notificacion(String p_Text, Notificaciones p_Notificacion) {		
		int iResIdSound = 0;		
		Uri oSound = null;
		
		// Raw resource ids of the notification sounds
		switch (p_Notificacion) {
		case ALERTA:
			iResIdSound = R.raw.alerta;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;		
		case LLEGANDO:
			iResIdSound = R.raw.llegando;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case EN_LUGAR:
			iResIdSound = R.raw.en_lugar;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;		
		case COSMIC:		    
			iResIdSound = R.raw.cosmic;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case SOS:
			iResIdSound = R.raw.sos;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case SERVICIO:
			iResIdSound = R.raw.servicio;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case CUSTOM:
			iResIdSound = R.raw.custom;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		default:
			break;
		}
						
        //Builds the notification
		NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(_Context)
        .setSmallIcon(InfoAplicacion.getIcon())
        .setContentTitle(Constantes.AppSistema.toString())
        .setContentText(p_Text)
        .setAutoCancel(true)
        .setSound(oSound).setTicker(Constantes.AppSistema.toString());
         
        //Opens MainActivity when the notification is tapped
        Intent oIntent = new Intent();
        oIntent.setClass(_Context, MainActivity.class);             
        // CLEAR_TOP reuses an existing MainActivity and closes the activities above it instead of
        // opening another copy.
        oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);         
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, updating it each
        // time.
        PendingIntent oPendingIntent = PendingIntent.getActivity(_Context, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);         
        oBuilder.setContentIntent(oPendingIntent);
         
        //Pass the Notification to the Notification Manager:
        NotificationManager oNotificationManager = (NotificationManager) _Context.getSystemService(_Context.NOTIFICATION_SERVICE);
        // A fixed id per variant, so each call replaces the notification already shown.
        oNotificationManager.notify(InfoAplicacion.getIdNotificaiones(), oBuilder.build());
	}
	
	/**
	 * Returns the sound's length in milliseconds. It returns 0 when the value has no case in the
	 * switch or when the resource cannot be opened.
	 */
	public int playSound(Sonidos p_Sonido){		
		int iResIdSound = 0;
		int iLeghtSound = 0;		
		Uri oSound = null;
		
		// Raw resource ids of the sounds
		switch (p_Sonido) {
		case PASAJERO:
			iResIdSound = R.raw.pasajero;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case TAXISTA:
			iResIdSound = R.raw.taxista;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case RIDE:
		    iResIdSound = R.raw.ride;
		    oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
		    break; 		
		case LIBRE:
			iResIdSound = R.raw.libre;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;		
		case OCUPADO:
			iResIdSound = R.raw.ocupado;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case ALERTA:
			iResIdSound = R.raw.alerta;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;		
		case LLEGANDO:
			iResIdSound = R.raw.llegando;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case EN_LUGAR:
			iResIdSound = R.raw.en_lugar;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;		
		case COSMIC:		    
			iResIdSound = R.raw.cosmic;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case SOS:
			iResIdSound = R.raw.sos;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case SERVICIO:
			iResIdSound = R.raw.servicio;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		case CUSTOM:
			iResIdSound = R.raw.custom;
			oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + iResIdSound);
			break;
		default:
			break;
		}
						
		if(oSound != null) {
			// playAsync creates the player on the calling thread before the background task starts
			// it, so its duration can be read right after.
			_playSound = new PlaySound(_Context);
			_playSound.playAsync(oSound);
			// No player when the sound cannot be opened: the length stays 0.
			if (_playSound.getSound() != null)
				iLeghtSound = _playSound.getSound().getDuration();
		}
		
		return iLeghtSound;		
	}
	
	/**
	 * Stops and releases the latest sound, then drops the reference so a second call does nothing.
	 */
	public void stopSound() {
		if (_playSound != null) {
			_playSound.stopAsync();
			_playSound = null;
		}
	}

	/**
	 * From API 20 (KITKAT_WATCH) it collects the packages of processes at foreground importance.
	 * Earlier versions take the package of the top task's top activity. The result is true only on
	 * an exact name match.
	 */
	public boolean isForeground(String myPackage) {
	    boolean bForeground = false;
	    _ActivityManager = (ActivityManager) _Context.getSystemService(_Context.ACTIVITY_SERVICE);
	    
	    String[] activePackages;
	    
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	        activePackages = getActivePackages();
	    } else {
	        activePackages = getActivePackagesCompat();
	    }
	    
	    if (activePackages != null) {
	        for (String activePackage : activePackages) {
	    		if (activePackage.equals(myPackage)) {
	    			bForeground = true;
	    			break;
	    		}
	        }
	    }
	    return bForeground;
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String getVersionApp() {
		String version = "";
		try {
			PackageInfo pInfo = _Context.getPackageManager().getPackageInfo(_Context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@SuppressWarnings("deprecation")
	private String[] getActivePackagesCompat() {
	    // Asks for only the top task, and get(0) expects at least one task to be returned.
	    final List<ActivityManager.RunningTaskInfo> taskInfo = _ActivityManager.getRunningTasks(1);
	    final ComponentName componentName = taskInfo.get(0).topActivity;
	    final String[] activePackages = new String[1];
	    activePackages[0] = componentName.getPackageName();
	    return activePackages;
	}

	private String[] getActivePackages() {
	    final Set<String> activePackages = new HashSet<String>();
	    // A process can list several packages; the Set keeps each package name only once across
	    // processes.
	    final List<ActivityManager.RunningAppProcessInfo> processInfos = _ActivityManager.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
	        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            activePackages.addAll(Arrays.asList(processInfo.pkgList));
	        }
	    }
	    return activePackages.toArray(new String[activePackages.size()]);
	}
}
