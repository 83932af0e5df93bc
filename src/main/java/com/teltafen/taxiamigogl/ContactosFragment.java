/*
 * Lists the logged-in user's contacts and hands off to a registration form for adding or editing
 * one. onCreateView loads the user and wires the list. Only when Util reports a connection does it
 * post the user id to the contacts service, whose JSON array reply becomes Contacto objects shown
 * through a ContactosListAdapter. Tapping a row or the add menu item builds a
 * RegistroContactosFragment with a "Contacto" argument and passes it to the host through the
 * selection listener rather than showing it here. The back item goes to a separate optional
 * listener.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teltafen.taxiamigogl.adapter.ContactosListAdapter;
import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerBackResult;
import com.teltafen.taxiamigogl.interfaces.IListenerItemContactoSelectedFragment;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.model.Contacto;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactosFragment extends Fragment implements AdapterView.OnItemClickListener  {

    /**
     * Rebuilt on each service reply; it is the same list given to the adapter, so onItemClick can
     * index it by row position.
     */
    private List<Contacto> listaDeContactos;
    private ContactosListAdapter _ContactosListAdapter;
    private View rootView;
    private ListView listViewItems;
    private Util utilerias;
    private Usuario usuario;
    private UtileriasPreferences utileriasPreferences;
    private IListenerBackResult _IListenerBackResult;
    private IListenerItemContactoSelectedFragment _IListenerItemContactoSelectedFragment;

    public void setListenerBackResult(IListenerBackResult p_IListenerBackResult){
        _IListenerBackResult = p_IListenerBackResult;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contactos, menu);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the back and add items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        utilerias = new Util(this.getActivity());
        utileriasPreferences = new UtileriasPreferences(getActivity());
        usuario = utileriasPreferences.ObtieneUsuarioLogin();

        rootView = inflater.inflate(R.layout.fragment_contactos,container, false);
        listViewItems = (ListView) rootView.findViewById(R.id.listViewContactos);
        listViewItems.setOnItemClickListener(this);

        // When offline no request is made, and the list stays empty with no message.
        if (utilerias.IsConnect()) {
            obtieneContactos();
        }


        return rootView;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.back_menu:
                if(_IListenerBackResult != null){
                    _IListenerBackResult.OnBackResult();
                }
                break;
            // The new-contact form gets a Contacto carrying only the user's id, which tells it the
            // owning user. Returning true marks the item handled; without a selection listener the
            // item falls through to the superclass.
            case R.id.add_contacto:
                if(_IListenerItemContactoSelectedFragment != null){
                    RegistroContactosFragment fragment = new RegistroContactosFragment();
                    Bundle parametros = new Bundle();

                    Contacto _contacto = new Contacto();
                    _contacto.setId(usuario.getId());
                    parametros.putSerializable("Contacto", _contacto);
                    fragment.setArguments(parametros);

                    _IListenerItemContactoSelectedFragment.onSelectedContacto(fragment);
                    return true;

                }
        }
        return super.onOptionsItemSelected(item);
    }

    private void obtieneContactos() {

        // A new controller per load for the contacts endpoint, with a progress dialog shown during
        // the request.
        ServiciosController obtieneContactos = new ServiciosController(getActivity(), UrlServicios.OBTIENE_LISTA_CONTACTOS, RequestMethod.POST);
        obtieneContactos.setProgressDialogVisible(true);
        obtieneContactos.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String p_MensajeError) {
                // The controller's own message is replaced with a fixed contacts-specific text.
                Toast.makeText(getActivity(), "Ocurrio un error al consultar los contactos.", Toast.LENGTH_SHORT).show();
            }
        });

        obtieneContactos.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
                listaDeContactos = new ArrayList<>();

                // Null, "[]", or any trimmed reply of two characters or fewer means no contacts.
                // The list is already empty and the adapter is left as it was.
                if (p_Response == null || p_Response == "[]" || p_Response.trim().length() <= 2) {
                    Toast.makeText(getActivity(), "No hay contactos disponibles para el usuario", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONArray listaContactos = new JSONArray(p_Response);
                    // Each element needs all four string keys. A missing key throws and stops the
                    // parse, so no adapter is set and the view keeps its previous contents.
                    for (int i = 0; i < listaContactos.length(); i++) {
                        JSONObject json_data = listaContactos.getJSONObject(i);
                        Contacto _contacto = new Contacto();

                        _contacto.setNombreCompleto(json_data.getString("NombreCompleto"));
                        _contacto.setAlias(json_data.getString("Alias"));
                        _contacto.setTelefono(json_data.getString("Telefono"));
                        _contacto.setCorreoElectronico(json_data.getString("CorreoElectronico"));
                        // Stores the logged-in user's id, not an id from the reply, so every entry
                        // carries the same owner id.
                        _contacto.setId(usuario.getId());
                        listaDeContactos.add(_contacto);

                    }

                    _ContactosListAdapter = new ContactosListAdapter(getActivity(), listaDeContactos);
                    listViewItems.setAdapter(_ContactosListAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Ocurrio un error al consultar los contactos.", Toast.LENGTH_SHORT).show();
                }


            }
        });
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The service identifies the user by "_id", the integer sent as a decimal string; for
        // example, 42 becomes "42".
        params.add(new BasicNameValuePair("_id", Integer.toString(usuario.getId())));
        obtieneContactos.execute(params);
    }

    public void setListenerItemContactoSelectedFragment(IListenerItemContactoSelectedFragment p_ListenerItemContactoSelectedFragment){
        _IListenerItemContactoSelectedFragment = p_ListenerItemContactoSelectedFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position maps straight into listaDeContactos, the adapter's own list, so row n opens
        // contact n.
        if(_IListenerItemContactoSelectedFragment != null && listaDeContactos.size() > 0){
            RegistroContactosFragment _Registro = new RegistroContactosFragment();
            Contacto _contacto = listaDeContactos.get(position);
            Bundle parametros = new Bundle();
            // Uses the same "Contacto" key as the add item, so the form receives the same kind of
            // argument for editing and adding.
            parametros.putSerializable("Contacto", _contacto);
            _Registro.setArguments(parametros);
            _IListenerItemContactoSelectedFragment.onSelectedContacto(_Registro);
        }

    }
}
