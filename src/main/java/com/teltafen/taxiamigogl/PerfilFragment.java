/*
 * Shows a profile settings menu of four fixed rows and reports the chosen row to the host listener
 * as a Profile value. The rows are built only when a network connection is active at view
 * creation; otherwise the list gets no adapter. Three rows forward General, CambiarContrasena or
 * Contactos. The welcome-sound row is handled in place: it flips a stored "true"/"false"
 * preference and swaps its check drawable, and the drawable id stored on the row doubles as the
 * current on/off state.
 */
package com.teltafen.taxiamigogl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.teltafen.taxiamigogl.adapter.ItemListAdapter;
import com.teltafen.taxiamigogl.enumeradores.Profile;
import com.teltafen.taxiamigogl.interfaces.IListenerSelectedItemFragment;
import com.teltafen.taxiamigogl.model.ItemList;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;

public class PerfilFragment extends Fragment implements AdapterView.OnItemClickListener{

    //region Variables Globales
    private View rootView;
    private ListView listViewItems;
    private ItemListAdapter _ItemListAdapter;
    private List<ItemList> listaItemList;
    private IListenerSelectedItemFragment _IListenerSelectedItemFragment;
    /**
     * Created in loadListItem, so the sound toggle in onItemClick depends on that method having
     * run.
     */
    private UtileriasPreferences _UtileriasPreference;
    //endregion

    //region Metodos Overrados
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_perfil, container, false);
        listViewItems = (ListView) rootView.findViewById(R.id.listViewItems);
        if (isConnect()) {
            loadListItem();
        }
        listViewItems.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored entirely, the sound toggle included, until
        // setListenerSelectedItemFragment has supplied a listener.
        if (_IListenerSelectedItemFragment != null) {
            String item = listaItemList.get(position).getNombre();

            if (item == "General") {
                _IListenerSelectedItemFragment.onSelectedItem(Profile.General);
            } else if (item == "Contraseña") {
                _IListenerSelectedItemFragment.onSelectedItem(Profile.CambiarContrasena);
            } else if (item == "Contactos") {
                _IListenerSelectedItemFragment.onSelectedItem(Profile.Contactos);
            } else if (item == "Sonido de bienvenida") {
                // The _015 drawable means on. Tapping an on row stores "false" and shows _000;
                // tapping an off row stores "true" and shows _015.
                if (listaItemList.get(position).getIdImagenOpcion() == R.drawable.abc_btn_check_to_on_mtrl_015) {
                    _UtileriasPreference.GuardarPreferencia(Constantes.KeySonidoBienvenida, "false");
                    listaItemList.get(position).setIdImagenOpcion(R.drawable.abc_btn_check_to_on_mtrl_000);
                } else {
                    _UtileriasPreference.GuardarPreferencia(Constantes.KeySonidoBienvenida, "true");
                    listaItemList.get(position).setIdImagenOpcion(R.drawable.abc_btn_check_to_on_mtrl_015);
                }
                // Refreshes the row view directly instead of going through the adapter. This
                // assumes each row is a RelativeLayout whose first child is a LinearLayout whose
                // first child is the ImageView; any other row layout throws ClassCastException.
                Drawable imgRecurso = getActivity().getResources().getDrawable(listaItemList.get(position).getIdImagenOpcion());
                ((ImageView)((LinearLayout) ((RelativeLayout)view).getChildAt(0)).getChildAt(0)).setImageDrawable(imgRecurso);
            }
        }
    }
    //endregion

    //region Metodos Privados
    private boolean isConnect(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Requires an active network that is both connected and available. A null active network
        // counts as offline.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();

    }

    private void loadListItem(){
        _UtileriasPreference = new UtileriasPreferences(getActivity().getBaseContext());
        ItemList _general = new ItemList("General", R.drawable.profile);
        ItemList _Contrasenia = new ItemList("Contraseña", R.drawable.lock);
        ItemList _Contactos = new ItemList("Contactos", R.drawable.contacts);
        ItemList _Sonido = new ItemList("Sonido de bienvenida");
        // A missing preference defaults to "true", so sound starts on. Boolean.valueOf treats any
        // stored text other than "true" (ignoring case) as false.
        boolean sonidoPreference = Boolean.valueOf(_UtileriasPreference.ObtienePreferenceStringByKey(Constantes.KeySonidoBienvenida, "true"));
        if (sonidoPreference) {
            _Sonido.setIdImagenOpcion(R.drawable.abc_btn_check_to_on_mtrl_015);
        } else {
            _Sonido.setIdImagenOpcion(R.drawable.abc_btn_check_to_on_mtrl_000);
        }

        // onItemClick uses row positions to index this list, so the adapter must receive this same
        // list object.
        listaItemList = new ArrayList<>();
        listaItemList.add(_general);
        listaItemList.add(_Contrasenia);
        listaItemList.add(_Contactos);
        listaItemList.add(_Sonido);

        _ItemListAdapter = new ItemListAdapter(getActivity().getBaseContext(), listaItemList);
        listViewItems.setAdapter(_ItemListAdapter);
    }
    //endregion

    //region Metodos Publicos
    public void setListenerSelectedItemFragment(IListenerSelectedItemFragment p_ListenerSelectedItemFragment){
        _IListenerSelectedItemFragment = p_ListenerSelectedItemFragment;
    }
    //endregion
}
