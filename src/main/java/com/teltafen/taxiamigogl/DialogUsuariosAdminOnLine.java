/*
 * Shows a borderless dialog that lists admin users parsed from a JSON array handed to the
 * constructor. The constructor only stores the array. onCreate inflates the layout, wires the row
 * click handler, then turns each JSON object into a UsuarioAdmin and binds the list through the
 * adapter. A tap on a row looks up that user by position, passes it to the registered selection
 * listener and closes the dialog, so the listener has to be set before the user can tap.
 */
package com.teltafen.taxiamigogl;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltafen.taxiamigogl.adapter.UsuariosAdminListAdapter;
import com.teltafen.taxiamigogl.interfaces.IListenerItemUsuarioAdminSelected;
import com.teltafen.taxiamigogl.model.UsuarioAdmin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUsuariosAdminOnLine extends Dialog implements AdapterView.OnItemClickListener{

    //region Variables Globales
    private IListenerItemUsuarioAdminSelected _IListenerItemUsuarioAdminSelected;
    private ListView listViewItems;
    private JSONArray _JSONUsuariosAdmin;
    /**
     * Built in loadUsuariosAdmin in the same order as the JSON array, so an adapter position maps
     * directly to an index in this list.
     */
    private List<UsuarioAdmin> _UsuariosAdmin;
    private UsuariosAdminListAdapter _UsuariosAdminAdapter;
    //endregion

    //region Constructor
    public DialogUsuariosAdminOnLine(Activity context, JSONArray p_JSONUsuariosAdmin){
        super(context, R.style.Dialog_No_Border);
        // A tap outside the dialog window does not close it.
        super.setCanceledOnTouchOutside(false);
        _JSONUsuariosAdmin = p_JSONUsuariosAdmin;
    }
    //endregion

    //region Metodos Overrados
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_usuariosadmin_online);
        listViewItems = (ListView)findViewById(R.id.listViewUsuariosAdmin);
        listViewItems.setOnItemClickListener(this);
        // Runs after listViewItems is found because loadUsuariosAdmin sets the adapter on it.
        loadUsuariosAdmin();
    }
    //endregion

    //region Metodos Privados
    private void loadUsuariosAdmin(){
        try{
            _UsuariosAdmin = new ArrayList<UsuarioAdmin>();
            UsuarioAdmin usuarioAdmin;
            JSONObject jsonUsuarioAdmin;

            for(int i = 0; i < _JSONUsuariosAdmin.length(); i++){
                jsonUsuarioAdmin = _JSONUsuariosAdmin.getJSONObject(i);
                // A missing or JSON-null Foto becomes an empty string instead of failing the
                // entry, and the inner catch stops a bad Foto value from aborting the loop.
                String foto = "";
                try{
                    if(!jsonUsuarioAdmin.isNull("Foto")) {
                        foto = jsonUsuarioAdmin.getString("Foto");
                    }
                }catch(JSONException ex){

                }

                // _id, Nombre, ApellidoPaterno, ApellidoMaterno and Clave are required. If any of
                // them is missing, the outer catch ends the loop, the adapter is never attached
                // and the list shows nothing.
                usuarioAdmin = new UsuarioAdmin(jsonUsuarioAdmin.getInt("_id"),jsonUsuarioAdmin.getString("Nombre"), jsonUsuarioAdmin.getString("ApellidoPaterno"), jsonUsuarioAdmin.getString("ApellidoMaterno"), jsonUsuarioAdmin.getString("Clave"), foto);
                _UsuariosAdmin.add(usuarioAdmin);
            }
            _UsuariosAdminAdapter = new UsuariosAdminListAdapter(getContext(), _UsuariosAdmin);
            listViewItems.setAdapter(_UsuariosAdminAdapter);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Metodos Publicos
    public void setIListenerItemUsuarioAdminSelected(IListenerItemUsuarioAdminSelected p_IListenerItemUsuarioAdminSelected) {
        _IListenerItemUsuarioAdminSelected = p_IListenerItemUsuarioAdminSelected;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            UsuarioAdmin usuarioAdmin;
            // Ignores taps made before the list was built or while it is empty. The dialog is
            // dismissed only once a user has been picked, whether or not a listener is registered.
            if (_UsuariosAdmin != null && _UsuariosAdmin.size() > 0) {
                usuarioAdmin = _UsuariosAdmin.get(position);
                if (_IListenerItemUsuarioAdminSelected != null) {
                    _IListenerItemUsuarioAdminSelected.onSelectedUsuarioAdmin(usuarioAdmin);
                }
                dismiss();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion
}
