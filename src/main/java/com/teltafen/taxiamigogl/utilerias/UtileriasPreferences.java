/*
 * Reads and writes strings in one private SharedPreferences file per variant, named
 * Constantes.KeyNamePreference plus the variant name with spaces removed. The logged-in Usuario is
 * stored there as JSON through Gson. ClearPreferencias wipes the file but first reads the device
 * id and the welcome-sound flag, then writes them back. The Context is a static field, so every
 * instance uses the Context of the most recently constructed one.
 */
package com.teltafen.taxiamigogl.utilerias;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.teltafen.taxiamigogl.model.Usuario;

public class UtileriasPreferences {
	
	private static Context _Context;
	
	public UtileriasPreferences(Context context){
		_Context = context;
	}
	
	/**
	 * Returns a new Usuario instead of null when nothing is stored.
	 */
	public Usuario ObtieneUsuarioLogin(){
		Usuario usuario = null;
		String  sJsonUsuario  = ObtienePreferenceStringByKey(Constantes.KeyUsuarioLogin, "");
				
		if (sJsonUsuario != null && sJsonUsuario.trim().length() > 0){
			Gson gson = new Gson();
			usuario = gson.fromJson(sJsonUsuario , Usuario.class);
		}else
			usuario = new Usuario();
		
		return usuario;
	}

	public void GuardarSessionUsuario(Usuario p_Usuario){
		Gson gson = new Gson();
		String usuarioJSON = gson.toJson(p_Usuario);
		GuardarPreferencia(Constantes.KeyUsuarioLogin, usuarioJSON);
	}
	
	public void GuardarPreferencia(String Key, String Value) {
		String sNombrePreferencias = Constantes.KeyNamePreference + Constantes.AppSistema.toString().replace(" ", "");
		SharedPreferences pref = _Context.getSharedPreferences(sNombrePreferencias,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Key, Value);
		// commit writes synchronously, so a read made right after this call, as in
		// ClearPreferencias, sees the value.
		editor.commit();
	}
			
	public void ClearPreferencias(){
		Util util = new Util(_Context);
		// GetIMEIPhone generates and stores an id if none exists, so there is always a value to
		// restore after the clear.
		String sIMEI = util.GetIMEIPhone();
		// Defaults to "true", so a flag that was never set is stored as "true" after clearing.
		String sSonidoBienvenida = ObtienePreferenceStringByKey(Constantes.KeySonidoBienvenida, "true");
		String sNombrePreferencias = Constantes.KeyNamePreference + Constantes.AppSistema.toString().replace(" ", "");
		SharedPreferences pref = _Context.getSharedPreferences(sNombrePreferencias,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
		//Garantiza su Obtencion
		GuardarPreferencia(Constantes.KeyIMEI, sIMEI);
		GuardarPreferencia(Constantes.KeySonidoBienvenida, sSonidoBienvenida);
	}

	public String ObtienePreferenceStringByKey(String Key, String ValueDefault) {
		String sNombrePreferencias = Constantes.KeyNamePreference + Constantes.AppSistema.toString().replace(" ", "");
		SharedPreferences pref = _Context.getSharedPreferences(sNombrePreferencias,Context.MODE_PRIVATE);
		return pref.getString(Key, ValueDefault);
	}
}
