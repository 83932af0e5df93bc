/*
 * Maps the build variant in Constantes.AppSistema to per-variant settings: API and socket
 * addresses, splash and launcher drawables, notification id, whether sound is enabled, the
 * greeting sound and the package name. Each method is a stateless switch over the same value, so a
 * new variant needs a case in every method. An unlisted variant falls to the default, which
 * returns an empty string, 0, false or Sonidos.NONE. Util reads getIcon and getIdNotificaiones
 * when it builds notifications.
 */
package com.teltafen.taxiamigogl.utilerias;

import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.enumeradores.Sonidos;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;

public class InfoAplicacion {
	/**
	 * The API base addresses end with a slash, unlike the socket addresses from getUrlSocket,
	 * which end with a port.
	 */
	public static String getUrlApi() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return "http://203.0.113.10/MVC/";
            case TaxiAmigo:            	
            	return "http://app-one.example:8082/MVC/";
            case Ride:
			    return "http://app-two.example:8083/MVC/";       
            default:
                return "";
        }
    }
	
	public static String getUrlSocket() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return "http://203.0.113.10:8084";
            case TaxiAmigo:            	
            	return "http://app-one.example:8084";
            case Ride:
			    return "http://app-two.example:8085";       
            default:
                return "";
        }
    }
	
	/**
	 * GuruTaxi reuses the TaxiAmigo splash; the default 0 is never a valid Android resource id.
	 */
	public static int getSplash() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return R.drawable.fondo_taxiamigo;
            case TaxiAmigo:            	
            	return R.drawable.fondo_taxiamigo;
            case Ride:
            	return R.drawable.fondo_ride;
            default:
                return 0;
        }
    }
	
	/**
	 * Util.notificacion passes this to NotificationManager.notify, so each new notification
	 * replaces the previous one instead of stacking; GuruTaxi and TaxiAmigo share 2001.
	 */
	public static int getIdNotificaiones() {
		switch(Constantes.AppSistema) {        	
		case GuruTaxi:            	
			return 2001;
		case TaxiAmigo:            	
			return 2001;
		case Ride:
			return 2002;
		default:
			return 0;
		}
	}
	
	public static boolean conSonido() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return false;
            case TaxiAmigo:            	
            	return true;
            case Ride:
            	return true;
            default:
                return false;
        }
    }
	
	/**
	 * Only TaxiAmigo looks at the user type: Pasajero gets the passenger sound, and any other
	 * value, including null, gets the driver sound.
	 */
	public static Sonidos getTipoSonido(TipoUsuario p_TipoUsuario) {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return Sonidos.NONE;
            case TaxiAmigo:
				if (p_TipoUsuario == TipoUsuario.Pasajero)
					return Sonidos.PASAJERO;
            	else
            		return Sonidos.TAXISTA;
            case Ride:
            	return Sonidos.RIDE;
            default:
                return Sonidos.NONE;
        }
    }
	
	public static int getIcon() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return R.drawable.ic_launcher_taxi_amigo;
            case TaxiAmigo:            	
            	return R.drawable.ic_launcher_taxi_amigo;
            case Ride:
            	return R.drawable.ic_launcher_ride;
            default:
                return 0;
        }
    }
	
	public static int getIconMenuSolicitar() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return R.drawable.menu_pedir_taxi_opt;
            case TaxiAmigo:            	
            	return R.drawable.menu_pedir_taxi_opt;
            case Ride:
            	return R.drawable.menu_pedir_auto_opt;
            default:
                return 0;
        }
    }
	
	/**
	 * GuruTaxi gets a package name different from TaxiAmigo's even though the two share drawables
	 * and the notification id.
	 */
	public static String getPackage() {        
        switch(Constantes.AppSistema) {        	
            case GuruTaxi:            	
            	return "com.teltafen.taxiamigo";
            case TaxiAmigo:            	
            	return "com.teltafen.taxiamigogl";
            case Ride:
            	return "com.teltafen.ride";
            default:
                return "";
        }
    }
	
}
