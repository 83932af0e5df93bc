/*
 * Shows either a passenger registration form or an edit-profile form, chosen by whether the user
 * stored in preferences has id 0, and saves it through a POST to the GUARDAR_PASAJERO service.
 * onCreateView picks the layout, binds the controls, then fills them from the stored user when
 * online. Pressing save copies the fields back into that user and validates them all. A new user
 * is then asked to accept the license agreement before the post is sent. A returned id is written
 * back to the user and the session is saved before the save listener is called. The back menu item
 * only notifies its listener.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerBackResult;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.interfaces.IListenerSaveResult;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfileFragment extends Fragment{

    //region Variables Globales
    private View rootView;
    /**
     * Read once in onCreateView. It is sent in the POST and stored on the user after a successful
     * save.
     */
    private String _IMEI;

    /**
     * Shared by the binding, validation and save steps. Its id, 0 for a user not yet registered,
     * decides the layout, which controls exist and which checks run.
     */
    private Usuario usuario;
    private IListenerBackResult _IListenerBackResult;
    private IListenerSaveResult _IListenerSaveResult;
    private UtileriasPreferences utileriasPreferences;
    private Util utilerias;

    private TextView urlCluf;
    private EditText txtUsuario;
    /**
     * Both password fields are bound only for new users (id 0), and every use of them sits behind
     * the same id check.
     */
    private EditText txtPassword;
    private EditText txtConfirmPassword;
    private EditText txtCorreoElectronico;
    private EditText txtNombre;
    private EditText txtApellidos;
    private EditText txtNumeroTelefono;
    private Button btnGuardar;
    //endregion

    //region Metodo Publicos
    public void setListenerBackResult(IListenerBackResult p_IListenerBackResult) {
        _IListenerBackResult = p_IListenerBackResult;
    }

    public void setListenerSaveResult(IListenerSaveResult p_IListenerSaveResult) {
        _IListenerSaveResult = p_IListenerSaveResult;
    }
    //endregion

    //region Metodos Overrados
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_back, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        utilerias = new Util(getActivity());
        utileriasPreferences = new UtileriasPreferences(getActivity());
        _IMEI = utilerias.GetIMEIPhone();
        usuario = utileriasPreferences.ObtieneUsuarioLogin();

        if(usuario.getId() == 0){
            rootView = inflater.inflate(R.layout.profile_usuario_registrado, container, false);
        } else {
            rootView = inflater.inflate(R.layout.edit_profile_usuario_registrado, container, false);
        }

        // Controls must be bound before loadComponents writes into them. When offline, the form is
        // left unfilled but the save button is still wired.
        InicializaControlers();
        if(utilerias.IsConnect()){
            loadComponents();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.back_menu) {
            if (_IListenerBackResult != null) {
                _IListenerBackResult.OnBackResult();
            }
        }
        // Falls through to the default handling even after the back listener has run.
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Metodos Privados
    private void loadComponents(){
        // New users have Inicializa applied to the stored object first; both branches then bind
        // the same way.
        if(usuario.getId() == 0){
            this.usuario.Inicializa();
            SetDataBinding();
        }else{
            SetDataBinding();
        }
    }

    private void SetDataBinding(){
        this.txtUsuario.setText(this.usuario.getUsuario());

        if(this.usuario.getId() == 0){
            this.txtPassword.setText(this.usuario.getPassword());
            // The confirmation field always starts empty, so it has to be typed by hand.
            this.txtConfirmPassword.setText("");
        }

        this.txtCorreoElectronico.setText(this.usuario.getCorreoElectronico());
        this.txtNombre.setText(this.usuario.getNombre());
        this.txtApellidos.setText(this.usuario.getApellidos());
        this.txtNumeroTelefono.setText(this.usuario.getTelefono());
    }

    private void GetDataBindings(){
        this.usuario.setUsuario(this.txtUsuario.getText().toString());

        // In edit mode the password is not read from the form, so the stored user's password is
        // kept and later posted unchanged.
        if(this.usuario.getId() == 0){
            this.usuario.setPassword(this.txtPassword.getText().toString());
        }

        this.usuario.setCorreoElectronico(this.txtCorreoElectronico.getText().toString());
        this.usuario.setNombre(this.txtNombre.getText().toString());
        this.usuario.setApellidos(this.txtApellidos.getText().toString());
        this.usuario.setTelefono(this.txtNumeroTelefono.getText().toString());

    }

    private void InicializaControlers(){

        this.txtUsuario = (EditText) rootView.findViewById(R.id.txtUsuario);

        if(usuario.getId() == 0) {
            this.txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
            this.txtConfirmPassword = (EditText) rootView.findViewById(R.id.txtConfirmPassword);
        } else {
            // Existing users can't change their user name: removing the key listener and focus
            // makes the field read-only.
            this.txtUsuario.setKeyListener(null);
            this.txtUsuario.setFocusable(false);
        }

        this.txtCorreoElectronico = (EditText) rootView.findViewById(R.id.txtCorreoElectronico);
        this.txtNombre = (EditText) rootView.findViewById(R.id.txtNombre);
        this.txtApellidos = (EditText) rootView.findViewById(R.id.txtApellidos);
        this.txtNumeroTelefono = (EditText) rootView.findViewById(R.id.txtNumeroTelefono);
        this.btnGuardar = (Button) rootView.findViewById(R.id.btnGuardar);
        this.urlCluf = (TextView)rootView.findViewById(R.id.lblCLUF);
        // Builds a link to Contrato_Usuario.docx under the API base URL, labelled with the cluf
        // string. LinkMovementMethod makes the link open on tap.
        String ahref = "<a href='" + InfoAplicacion.getUrlApi() + "Contrato_Usuario.docx' target='_top'>" + getResources().getString(R.string.cluf) + "</a>";
        this.urlCluf.setText(Html.fromHtml(ahref));
        this.urlCluf.setMovementMethod(LinkMovementMethod.getInstance());
        this.btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are copied into usuario before validation because ValidaCampos checks
                // the object, not the views.
                GetDataBindings();
                if(ValidaCampos()){
                    // Only new users must accept the agreement. Any answer other than Aceptar
                    // leaves the form unsaved.
                    if (usuario.getId() == 0){
                        AlertCustoms aceptaCluf = new AlertCustoms(getActivity());
                        aceptaCluf.setTitulo(getResources().getString(R.string.cluf));
                        aceptaCluf.setMensaje(getResources().getString(R.string.cluf_message));
                        aceptaCluf.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
                        aceptaCluf.setTextPositivo("SI");
                        aceptaCluf.setTextNegativo("NO");
                        aceptaCluf.setListenerResult(new IListenerDialogResult() {
                            @Override
                            public void onDialogResult(DialogResult p_DialogResult) {
                                if(p_DialogResult == DialogResult.Aceptar){
                                    GuardaUsuario();
                                }
                            }
                        });
                        aceptaCluf.show();
                    } else {
                        GuardaUsuario();
                    }
                }
            }
        });
    }

    private List<NameValuePair> GetPOSTParameters(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // An _id of 0 marks a new registration in the request.
        params.add(new BasicNameValuePair("_id", Integer.toString(this.usuario.getId())));
        params.add(new BasicNameValuePair("Usuario", this.usuario.getUsuario()));
        params.add(new BasicNameValuePair("Password", this.usuario.getPassword()));
        params.add(new BasicNameValuePair("Nombre", this.usuario.getNombre()));
        params.add(new BasicNameValuePair("Apellidos", this.usuario.getApellidos()));
        params.add(new BasicNameValuePair("Telefono", this.usuario.getTelefono()));
        params.add(new BasicNameValuePair("CorreoElectronico", this.usuario.getCorreoElectronico()));
        params.add(new BasicNameValuePair("IMEI", _IMEI));
        // Foto and Raiting are always sent as empty values.
        params.add(new BasicNameValuePair("Foto",""));
        params.add(new BasicNameValuePair("Raiting", ""));

        return params;
    }

    private Boolean ValidaCampos(){
        // Every check runs even after one fails, so all invalid fields show their errors at once.
        Boolean _resultado = true;

        if (this.usuario.getUsuario().trim().length() == 0){
            this.txtUsuario.setError("Debe capturar el nombre de usuario.");
            _resultado = false;
        }

        // Spaces are rejected only when registering, since existing user names cannot be edited.
        if (this.usuario.getId() == 0 && this.usuario.getUsuario().trim().contains(" ")) {
            this.txtUsuario.setError("El campo de usuario no debe tener espacios en blanco.");
            _resultado = false;
        }

        if (this.usuario.getCorreoElectronico().trim().length() == 0){
            this.txtCorreoElectronico.setError("Debe capturar el correo electrónico.");
            _resultado = false;
        }

        if(this.usuario.getNombre().trim().length() == 0){
            this.txtNombre.setError("Debe capturar el nombre del usuario.");
            _resultado = false;
        }

        if(this.usuario.getApellidos().trim().length() == 0){
            this.txtApellidos.setError("Debe capturar los apellidos del usuario.");
            _resultado = false;
        }

        if(this.usuario.getTelefono().trim().length() == 0){
            this.txtNumeroTelefono.setError("Debe capturar el número teléfonico.");
            _resultado = false;
        }

        if(this.usuario.getId() == 0){
            if(this.usuario.getPassword().trim().length() == 0){
                this.txtPassword.setError("Debe capturar la contraseña.");
                _resultado = false;
            } else if (!ValidaPassword()) {
                _resultado = false;
            }
        }

        return _resultado;
    }

    private Boolean ValidaPassword(){
        Boolean _resultado = true;

        // The comparison is exact, without trimming, so "abc" and "abc " do not match even though
        // the emptiness check trims.
        if(!this.usuario.getPassword().equals(this.txtConfirmPassword.getText().toString())){
            this.txtConfirmPassword.setError("La contraseña proporcionada no coincide revise por favor.");
            _resultado = false;
        }

        return _resultado;
    }

    private void GuardaUsuario(){
        ServiciosController guardaUsuario = new ServiciosController(getActivity(), UrlServicios.GUARDAR_PASAJERO, RequestMethod.POST);
        guardaUsuario.setProgressDialogVisible(true);
        guardaUsuario.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String p_MensajeError) {
                Toast.makeText(getActivity(), p_MensajeError, Toast.LENGTH_SHORT).show();
            }
        });

        guardaUsuario.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
                // A null or blank response means the save failed, and "-1" means the user name is
                // already taken. Any other text is parsed as the saved user's id.
                if(p_Response != null && p_Response.trim().length() > 0){
                    if(!p_Response.equals("-1")) {
                        Toast.makeText(getActivity(), "El registro se guardo correctamente.", Toast.LENGTH_SHORT).show();
                        usuario.setId(Integer.parseInt(p_Response));
                        usuario.setIMEI(_IMEI);
                        // Stores the user, now carrying its id and IMEI, as the session before the
                        // save listener runs.
                        utileriasPreferences.GuardarSessionUsuario(usuario);

                        if(_IListenerSaveResult != null){
                            _IListenerSaveResult.onSave();
                        }
                    } else {
                        Toast.makeText(getActivity(), "El usuario ya se encuentra registrado, ingrese otro nombre de usuario.", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(), "No se pudo guardar la información.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        List<NameValuePair> _parameters = GetPOSTParameters();
        // The parameters are built at send time from usuario, after validation has passed. Results
        // arrive through the listeners set above.
        guardaUsuario.execute(_parameters);
    }
    //endregion
}
