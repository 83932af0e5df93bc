/*
 * A screen that shows one contact's email, full name, alias and phone in editable fields, checks
 * that none is blank and posts them to the save-contact service. The contact comes from the
 * "Contacto" argument read in onCreateView, which replaces any contact passed to the constructor.
 * The fields are filled from it only when Util reports a connection. Pressing save copies the
 * fields back into that same contact, validates them, then sends a POST through
 * ServiciosController, whose success callback shows a toast and notifies the save listener.
 */
package com.teltafen.taxiamigogl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.teltafen.taxiamigogl.interfaces.IListenerSaveResult;
import com.teltafen.taxiamigogl.model.Contacto;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistroContactosFragment extends Fragment {

    private View rootView;
    private Util utilerias;

    private EditText txtCorreoElectronico;
    private EditText txtNombreCompleto;
    private EditText txtAlias;
    private EditText txtNumeroTelefono;

    private Button btnGuardar;

    /**
     * The contact being edited, shared by binding, validation and the POST parameters. It must be
     * non-null before InicializaControles runs, because its alias is read there.
     */
    private Contacto _Contacto;

    private IListenerBackResult _IListenerBackResult;

    public void setListenerBackResult(IListenerBackResult p_IListenerBackResult){
        _IListenerBackResult = p_IListenerBackResult;
    }

    private IListenerSaveResult _IListenerSaveResult;

    public void setListenerSaveResult(IListenerSaveResult p_IListenerSaveResult){
        _IListenerSaveResult = p_IListenerSaveResult;
    }

    /**
     * The contact stored here is overwritten in onCreateView by the "Contacto" argument, so
     * callers still need to supply that argument. Without arguments, getArguments() returns null
     * and onCreateView fails.
     */
    @SuppressLint("ValidFragment")
    public RegistroContactosFragment(Contacto p_Contacto){
        this._Contacto = p_Contacto ;
    }

    public RegistroContactosFragment(){

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_back, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment, so the back item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        utilerias = new Util(getActivity());
        rootView = inflater.inflate(R.layout.registro_contactos,container, false);
        _Contacto =  (Contacto)getArguments().getSerializable("Contacto");
        InicializaControles();
        // When there is no connection, the fields keep the layout's contents, and a later save
        // copies those contents into the contact.
        if(utilerias.IsConnect())
            SetDataBindings();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.back_menu) {
            // The back listener is optional; with none set, the back item does nothing here beyond
            // the base handling.
            if(_IListenerBackResult != null)
                _IListenerBackResult.OnBackResult();
        }

        // The base result is returned even after the back item is handled, so the item is not
        // reported as consumed by this method.
        return super.onOptionsItemSelected(item);
    }


    private void SetDataBindings(){
        txtCorreoElectronico.setText(_Contacto.getCorreoElectronico());
        txtNombreCompleto.setText(_Contacto.getNombreCompleto());
        txtAlias.setText(_Contacto.getAlias());
        txtNumeroTelefono.setText(_Contacto.getTelefono());
    }

    /**
     * This writes straight into _Contacto before validation, so a failed validation still leaves
     * the contact holding the edited text.
     */
    private void GetDataBindings(){
        _Contacto.setCorreoElectronico(txtCorreoElectronico.getText().toString());
        _Contacto.setNombreCompleto(txtNombreCompleto.getText().toString());
        _Contacto.setAlias(txtAlias.getText().toString());
        _Contacto.setTelefono(txtNumeroTelefono.getText().toString());
    }

    private void InicializaControles(){
        txtCorreoElectronico = (EditText)rootView.findViewById(R.id.txtCorreoElectronico);
        txtNombreCompleto = (EditText)rootView.findViewById(R.id.txtNombreCompleto);
        txtAlias = (EditText)rootView.findViewById(R.id.txtAlias);
        // An existing alias cannot be edited
        if(_Contacto.getAlias().trim().length() > 0){
            // Removing the key listener and focus makes the field read-only. An alias of only
            // spaces trims to length 0, so it stays editable.
            txtAlias.setKeyListener(null);
            txtAlias.setFocusable(false);
        }
        txtNumeroTelefono= (EditText)rootView.findViewById(R.id.txtNumeroTelefono);

        btnGuardar = (Button)rootView.findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetDataBindings();
                if(ValidaCampos()) {
                    guardaContacto();
                }
            }
        });

    }

    /**
     * Every check runs even after one fails, so each blank field shows its own error at once.
     * Whitespace counts as blank: "  " trims to length 0 and fails.
     */
    private Boolean ValidaCampos() {

        Boolean _resultado = true;

        if(_Contacto.getCorreoElectronico().trim().length() == 0){
            _resultado = false;
            txtCorreoElectronico.setError("Debe capturar el correo electrónico.");
        }
        if(_Contacto.getNombreCompleto().trim().length() == 0){
            _resultado = false;
            txtNombreCompleto.setError("Debe capturar el nombre completo del contacto.");
        }
        if(_Contacto.getAlias().trim().length() == 0){
            _resultado = false;
            txtAlias.setError("Debe capturar el alias del contacto.");
        }
        if(_Contacto.getTelefono().trim().length() == 0){
            _resultado = false;
            txtNumeroTelefono.setError("Debe capturar el número de teléfono.");
        }

        return _resultado;

    }

    /**
     * These names are the form fields sent to the service. The id is sent as decimal text, so 7
     * becomes "7".
     */
    private List<NameValuePair> GetPOSTParameters(){

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("_id",Integer.toString(_Contacto.getId())));
        params.add(new BasicNameValuePair("NombreCompleto",_Contacto.getNombreCompleto()));
        params.add(new BasicNameValuePair("Alias", _Contacto.getAlias()));
        params.add(new BasicNameValuePair("Telefono", _Contacto.getTelefono()));
        params.add(new BasicNameValuePair("CorreoElectronico", _Contacto.getCorreoElectronico()));

        return  params;

    }

    private void guardaContacto(){
        ServiciosController guardaContacto = new ServiciosController(getActivity(),
                UrlServicios.GUARDAR_CONTACTO, RequestMethod.POST);

        guardaContacto.setProgressDialogVisible(true);
        // On failure, the message is shown as a short toast only; the contact keeps the edited
        // values and the save listener is not called.
        guardaContacto.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String p_MensajeError) {
                Toast.makeText(getActivity(), p_MensajeError, Toast.LENGTH_SHORT).show();
            }
        });
        guardaContacto.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String response) {
                Toast.makeText(getActivity(), "El registro se guardo correctamente.", Toast.LENGTH_SHORT).show();
                // The save listener is optional and is called only after a successful response,
                // after the confirmation toast.
                if(_IListenerSaveResult != null )
                    _IListenerSaveResult.onSave();
            }
        });

        List<NameValuePair> _parameters = GetPOSTParameters();

        // Both listeners are attached before execute, so the request cannot finish before the
        // callbacks exist.
        guardaContacto.execute(_parameters);
    }

}
