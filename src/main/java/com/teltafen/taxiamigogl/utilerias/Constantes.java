/*
 * Holds the app-wide constants: the build variant that InfoAplicacion and UtileriasPreferences
 * switch on, the preference keys and file prefix, numeric tuning values, and the addresses of the
 * media and map tile servers.
 */
package com.teltafen.taxiamigogl.utilerias;

import com.teltafen.taxiamigogl.enumeradores.TipoAplicacion;

public class Constantes {
	
	/**
	 * Every switch in InfoAplicacion and the preferences file name in UtileriasPreferences read
	 * this one value, so changing it retargets servers, drawables, sounds and stored data at once.
	 */
	public static final TipoAplicacion AppSistema = TipoAplicacion.TaxiAmigo;	
	
	/**
	 * Only a prefix: UtileriasPreferences appends the variant name with spaces removed, so each
	 * variant keeps its own file.
	 */
	public static final String KeyNamePreference = "PreferenciasSistema";
	public static final String KeyUsuarioLogin = "UsuarioLogin";
	/**
	 * Util.GetIMEIPhone caches the device id under this key, and
	 * UtileriasPreferences.ClearPreferencias writes it back after wiping the file.
	 */
	public static final String KeyIMEI = "IMEI";
	public static final String KeySonidoBienvenida = "SonidoBienvenida";
	public static final int CercaniaMinima = 31;
	public static final int CercaniaMaxima = 101;
	public static final double CostoInicial = 25;
	public static final double CostoCiclo = 1.05;
	public static final double DistanciaPorMetros = 250;
	public static final double TeimpoPorCiclo = 45;
	
	public static final String FILE_IMAGE_UPLOAD_URL = "http://app-one.example:8082/MVC/media/ImageFileUpload.php";
    public static final String FILE_VIDEO_UPLOAD_URL = "http://app-one.example:8082/MVC/media/VideoFileUpload.php";
    public static final String URL_VIDEO_DIRECTORY = "http://app-one.example:8082/MVC/media/videos/";
    public static final String URL_IMAGE_DIRECTORY = "http://app-one.example:8082/MVC/media/images/";
    public static final String URL_VIEW_MEDIA_SERVICE = "http://app-one.example:8082/MVC/media/ViewMediaService.php";
    public static final String MEDIA_DIRECTORY_NAME = "cameraVideoTaxiAmigo";
	
	public static final String[] URLMapSource = new String[] {
        "http://otile1.mqcdn.com/tiles/1.0.0/osm/",
        "http://otile2.mqcdn.com/tiles/1.0.0/osm/",
        "http://otile3.mqcdn.com/tiles/1.0.0/osm/",
        "http://otile4.mqcdn.com/tiles/1.0.0/osm/",
    };
}
