/*
 * Lets a passenger ask for a password reset by typing a user name. Each click reads the field into
 * a new Usuario together with the device IMEI and checks that the name is not blank. Only then is
 * the name posted to the restore-password service through ServiciosController. The reply text is
 * shown as a toast. A reply Status of "1", like the back menu item, calls the registered
 * IListenerBackResult so the host can leave this screen; with no listener set, both paths stay
 * here.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerBackResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreAccountFragment extends Fragment {

    /**
     * Optional host callback, set through setListenerBackResult; every use is null-checked, so
     * leaving it unset only disables navigation back.
     */
    private IListenerBackResult _ListenerBackResult;
    private View rootView;
    private EditText txtUsuario;
    private Usuario usuario;
    private Button btnEnviar;
    private Util utilerias;

    public RestoreAccountFragment() {
    }

    public void setListenerBackResult(IListenerBackResult p_ListenerBackResult) {
        _ListenerBackResult = p_ListenerBackResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Util is built here rather than in the constructor because it needs getActivity(), which
        // is only available once the fragment is attached.
        utilerias = new Util(getActivity());
        rootView = inflater.inflate(R.layout.restore_account, container, false);
        // InicializaControles looks views up in rootView, so it must run after the inflate above.
        InicializaControles();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_back, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the back item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.back_menu){
            if(_ListenerBackResult != null)
                _ListenerBackResult.OnBackResult();
        }

        // The superclass result is still returned after handling back, so this method does not
        // itself mark the event as consumed.
        return super.onOptionsItemSelected(item);
    }

    private void InicializaControles(){
        txtUsuario = (EditText)rootView.findViewById(R.id.txtUsuario);
        btnEnviar = (Button)rootView.findViewById(R.id.btnEnviar);

        // The order matters: GetDataBinding must fill usuario before ValidaCampos reads it, and
        // the request is sent only when validation passes.
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetDataBinding();
                if (ValidaCampos()) {
                    RestablecePassword();
                }
            }
        });
    }

    private void GetDataBinding(){
        // A fresh Usuario on every click, so nothing from an earlier attempt carries over.
        usuario = new Usuario();
        usuario.setUsuario(txtUsuario.getText().toString());
        usuario.setIMEI(utilerias.GetIMEIPhone());
    }

    private List<NameValuePair> GetPOSTParameters(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the user name goes into the POST body; the IMEI stored in usuario is not sent.
        params.add(new BasicNameValuePair("Usuario", usuario.getUsuario()));
        return params;
    }

    //region[Validaciones]
    private Boolean ValidaCampos(){
        Boolean _resultado = true;

        // Because of trim, a name of only spaces such as "   " counts as empty and shows the field
        // error.
        if(usuario.getUsuario().trim().length() == 0) {
            txtUsuario.setError("Debe capturar el nombre de usuario.");
            _resultado = false;
        }

        return  _resultado;
    }
    //endregion

    private void RestablecePassword(){
        ServiciosController restorePassword = new ServiciosController(getActivity(), UrlServicios.RESTORE_PASSWORD_PASAJERO, RequestMethod.POST);
        restorePassword.setProgressDialogVisible(true);

        restorePassword.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String p_MensajeError) {
                Toast.makeText(getActivity(),p_MensajeError, Toast.LENGTH_SHORT).show();
            }
        });
        restorePassword.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
                // Replies of two characters or fewer after trimming, for example "[]" or "{}", are
                // reported as an unknown user instead of being parsed.
                if (p_Response != null && p_Response != "[]" && p_Response.trim().length() > 2) {
                   try {
                        JSONObject respuestaJSON = new JSONObject(p_Response);
                       Toast.makeText(getActivity(), respuestaJSON.getString("Response"), Toast.LENGTH_SHORT).show();

                       // The Response text is shown for every parsed reply, but only Status "1"
                       // closes the screen, so any other status leaves the form open for another
                       // try.
                       if(respuestaJSON.getString("Status").equals("1") && _ListenerBackResult != null){
                           _ListenerBackResult.OnBackResult();
                       }
                   }
                   catch (JSONException e) {
                        // Reached when the reply is not JSON or lacks the "Response" or "Status"
                        // key.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Ocurrio un error al obtener la información del usuario.", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(), "El usuario porporcionado no existe", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The listeners are attached before execute, so both callbacks are in place when the
        // request starts.
        List<NameValuePair> _parameters = GetPOSTParameters();
        restorePassword.execute(_parameters);
    }
}
