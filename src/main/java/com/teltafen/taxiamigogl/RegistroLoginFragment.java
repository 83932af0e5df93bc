/*
 * A login screen that validates the typed credentials and posts them to the authentication
 * service. It parses the returned user JSON and, for taxi drivers, runs a chain of dialogs before
 * saving the session and notifying the host through the sign-in listener. The chain runs
 * suspension, then balance, then birthday, then licence expiry. The host must call setTipoUsuario
 * before the view is created, because both setup methods branch on it. Each listener setter may be
 * called at any time, since handlers read those fields only when clicked.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.enumeradores.TipoCobro;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerClick;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.model.Taxi;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the login form and reports outcomes only through the four IListenerClick
 * callbacks, never by returning values.
 */
public class RegistroLoginFragment extends Fragment {

    /**
     * Host callbacks; each handler checks for null before calling, so an unset one makes the
     * matching action do nothing.
     */
    private IListenerClick _IniciarSesionClick;
    private IListenerClick _RegistrarmeClick;
    private IListenerClick _SoyTaxistaClick;
    private IListenerClick _ReestablecerClick;
    /**
     * Chooses the layout and wiring before the view exists, and after a successful login it is
     * overwritten with the type the server reports.
     */
    private TipoUsuario _TipoUsuario;

    private Button btnIniciarSesion;
    private EditText txtUsuario;
    private EditText txtPassword;
    private TextView txtRegistrarme;
    private TextView txtRestablecer;
    private TextView txtSoyTaxista;
    private TextView urlCluf;
    private LinearLayout llyLogin;
    private RelativeLayout rlyOptions;

    private Util utilerias;
    /**
     * First holds the typed credentials from GetDataBindings, then is replaced by the server-built
     * user that the validation chain and session saving read.
     */
    private Usuario usuario;
    private View rootView;
    private UtileriasPreferences utileriasPreferences;

    public RegistroLoginFragment() {
    }


    public void setListenerIniciarSesionClick(IListenerClick p_IListenerClick) {
        _IniciarSesionClick = p_IListenerClick;
    }

    public void setListenerRegistrarmeClick(IListenerClick p_IListenerClick) {
        _RegistrarmeClick = p_IListenerClick;
    }


    public void setListenerReestablecer(IListenerClick p_IListenerClick) {
        _ReestablecerClick = p_IListenerClick;
    }

    public void setListenerSoyTaxista(IListenerClick p_IListenerClick) {
        _SoyTaxistaClick = p_IListenerClick;
    }

    /**
     * Must be called before onCreateView; after that it no longer changes which views are removed
     * or which links get click handlers.
     */
    public void setTipoUsuario(TipoUsuario p_TipoUsuario) {
        this._TipoUsuario = p_TipoUsuario;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The helpers are created before InicializaControlers and InicializaListeners run because
        // the login click path uses utilerias to read the IMEI.
        utilerias = new Util(getActivity());
        utileriasPreferences = new UtileriasPreferences(getActivity());
        rootView = inflater.inflate(R.layout.login, container, false);
        InicializaControlers();
        InicializaListeners();

        return rootView;
    }

    /**
     * Binds the views, underlines the three option links and builds the contract link. It then
     * keeps either the passenger options block or the contract link, depending on the user type.
     */
    private void InicializaControlers() {

        txtUsuario = (EditText) rootView.findViewById(R.id.txtUsuario);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        btnIniciarSesion = (Button) rootView.findViewById(R.id.btnIniciarSesion);
        txtRegistrarme = (TextView) rootView.findViewById(R.id.txtRegistrarme);
        txtRestablecer = (TextView) rootView.findViewById(R.id.txtRestablecer);
        txtSoyTaxista = (TextView) rootView.findViewById(R.id.txtSoyTaxista);

        llyLogin = (LinearLayout) rootView.findViewById(R.id.llyLogin);
        rlyOptions = (RelativeLayout) rootView.findViewById(R.id.rlyOptionsPasajero);
        urlCluf = (TextView) rootView.findViewById(R.id.lblCLUF);

        // Each span covers the whole existing text (0 to length), so the label set in the layout
        // keeps its wording and only gains an underline.
        SpannableString spanResgistrarme = new SpannableString(txtRegistrarme.getText());
        spanResgistrarme.setSpan(new UnderlineSpan(), 0, spanResgistrarme.length(), 0);
        txtRegistrarme.setText(spanResgistrarme);

        SpannableString spanReestablecer = new SpannableString(txtRestablecer.getText());
        spanReestablecer.setSpan(new UnderlineSpan(), 0, spanReestablecer.length(), 0);
        txtRestablecer.setText(spanReestablecer);

        SpannableString spanSoyTaxista = new SpannableString(txtSoyTaxista.getText());
        spanSoyTaxista.setSpan(new UnderlineSpan(), 0, spanSoyTaxista.length(), 0);
        txtSoyTaxista.setText(spanSoyTaxista);

        // The link target is the API base URL followed by the contract document name, and the
        // visible text comes from the cluf string resource.
        String ahref = "<a href='" + InfoAplicacion.getUrlApi() + "Contrato_Conductor.docx' target='_top'>" + getResources().getString(R.string.cluf) + "</a>";
        urlCluf.setText(Html.fromHtml(ahref));
        // Without LinkMovementMethod the anchor from Html.fromHtml would render but not respond to
        // taps.
        urlCluf.setMovementMethod(LinkMovementMethod.getInstance());

        // Passengers and None lose the contract link, while taxi drivers lose the passenger
        // options block. Both removals assume these views are direct children of llyLogin.
        if (_TipoUsuario == TipoUsuario.Pasajero || _TipoUsuario == TipoUsuario.None)
            llyLogin.removeView(urlCluf);
        else
            llyLogin.removeView(rlyOptions);
    }

    /**
     * The sign-in button is always wired. The register, reset and driver links are wired only for
     * Pasajero or None, because for taxi drivers their container was already removed.
     */
    private void InicializaListeners() {

        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user object is rebuilt from the fields on every click, so validation and the
                // request always use the current text.
                GetDataBindings();
                Boolean _resultValidaCampos = ValidaCampos();

                if (_resultValidaCampos == true) {
                    autenticaUsuario();
                }
            }
        });

        if (_TipoUsuario == TipoUsuario.Pasajero || _TipoUsuario == TipoUsuario.None) {
            txtRegistrarme.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (_RegistrarmeClick != null) {
                        _RegistrarmeClick.OnClickResult();
                    }
                }
            });

            txtRestablecer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_ReestablecerClick != null) {
                        _ReestablecerClick.OnClickResult();
                    }
                }
            });

            txtSoyTaxista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_SoyTaxistaClick != null) {
                        _SoyTaxistaClick.OnClickResult();
                    }
                }
            });
        }

    }


    /**
     * Returns true and shows a non-cancelable notice with the reason when the driver is suspended.
     * The caller stops the chain on true, and the dialog has no result listener, so login goes no
     * further.
     */
    private boolean validaSuspencionTaxista(boolean p_Suspendido, String p_Motivo) {

        boolean result = false;

        try {
            if (p_Suspendido) {

                AlertCustoms dialogSuspension = new AlertCustoms(getActivity());
                dialogSuspension.setCancelable(false);
                dialogSuspension.setCanceledOnTouchOutside(false);
                dialogSuspension.setTitulo("Suspendido");
                dialogSuspension.setMensaje(p_Motivo);
                dialogSuspension.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                dialogSuspension.show();

                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Blocks login when the balance is zero or negative by showing a notice and returning true.
     * For example, saldo 0 with SERVICIOS shows the message and stops, while saldo 5 returns false
     * so the birthday check runs.
     */
    private boolean validaSaldoTaxista(TipoCobro p_TipoCobro, int p_Saldo) {

        boolean showDialog = false;
        boolean result = false;

        if (p_Saldo <= 0) {
            showDialog = true;
        }

        if (showDialog == true) {

            try {
                // The message joins the balance with the charge type's toString, giving text such
                // as " Su saldo es de: 0 SERVICIOS, ...".
                String mensaje = " Su saldo es de: " + p_Saldo + " " + p_TipoCobro.toString() + ", \n pase a la central a recargar";

                AlertCustoms alertValidaSaldo = new AlertCustoms(getActivity());
                alertValidaSaldo.setTitulo("Saldo");
                alertValidaSaldo.setMensaje(mensaje);
                alertValidaSaldo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                alertValidaSaldo.show();
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Compares only month and day of month, ignoring the year, so a birth date of March 14 in any
     * year matches on any March 14. The licence check runs only from inside the birth-date branch.
     * With a null birth date, neither it nor the session save happens.
     */
    private boolean validaFechaCumpleaniosTaxista() {

        boolean result = false;

        try {
            if (usuario.getFechaDeNacimiento() != null) {

                Calendar Today = Calendar.getInstance();
                Today.setTime(new Date());

                Calendar FechaCumpleanos = Calendar.getInstance();
                FechaCumpleanos.setTime(usuario.getFechaDeNacimiento());

                // Calendar.MONTH and Calendar.DATE come from the device's default time zone for
                // both values, so the comparison follows local calendar days.
                if (FechaCumpleanos.get(Calendar.MONTH) == Today.get(Calendar.MONTH) && FechaCumpleanos.get(Calendar.DATE) == Today.get(Calendar.DATE)) {

                    AlertCustoms dialogCumpleanio = new AlertCustoms(getActivity());
                    dialogCumpleanio.setCancelable(false);
                    dialogCumpleanio.setCanceledOnTouchOutside(false);
                    dialogCumpleanio.setTitulo("Felicidades");
                    dialogCumpleanio.setMensaje(Constantes.AppSistema.toString() + " le desea un ¡Feliz Cumpleaños!");
                    dialogCumpleanio.setTipoAlertCustoms(TipoAlertCustoms.Enterado);

                    // The non-cancelable dialog defers the licence check until the user accepts.
                    // Any other result leaves the login unfinished.
                    dialogCumpleanio.setListenerResult(new IListenerDialogResult() {

                        @Override
                        public void onDialogResult(DialogResult p_DialogResult) {
                            if (p_DialogResult == DialogResult.Aceptar) {
                                validaVigLicenciaTaxista();
                            }
                        }
                    });

                    dialogCumpleanio.show();
                    result = true;
                } else {
                    validaVigLicenciaTaxista();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Last step of the driver chain; every path that reaches the end saves the session and fires
     * the sign-in callback. When a notice is shown, that happens only after the user presses
     * Aceptar.
     */
    private boolean validaVigLicenciaTaxista() {

        boolean result = false;

        try {
            if (usuario.getVencimientoLicencia() != null) {
                Calendar Today = Calendar.getInstance();
                Today.setTime(new Date());

                Calendar VigLicencia = Calendar.getInstance();
                VigLicencia.setTime(usuario.getVencimientoLicencia());

                // Whole days left, truncated toward zero by long division. For example, 10.5 days
                // ahead gives 10, 0.5 days ahead gives 0, and any past date gives 0 or less.
                long difDays = (VigLicencia.getTimeInMillis() - Today.getTimeInMillis()) / (1000 * 60 * 60 * 24);

                String mensaje = "";
                // Fewer than 1 day counts as expired, 1 to 30 days triggers a reminder with the
                // count, and 31 or more leaves the message empty so login proceeds without a
                // dialog.
                if (difDays < 1) {
                    mensaje = "La fecha de vencimiento de su licencia ha terminado";
                } else if (difDays < 31) {
                    mensaje = "Le recordamos que la fecha de vencimiento de su licencia esta proxima a terminar, le restan " + String.valueOf(difDays) + " dia(s)";
                }

                if (mensaje != "") {

                    AlertCustoms dialogVigLicencia = new AlertCustoms(getActivity());
                    dialogVigLicencia.setCancelable(false);
                    dialogVigLicencia.setCanceledOnTouchOutside(false);
                    dialogVigLicencia.setTitulo("Licencia");
                    dialogVigLicencia.setMensaje(mensaje);
                    dialogVigLicencia.setTipoAlertCustoms(TipoAlertCustoms.Enterado);

                    // Expired and near-expiry licences both still complete the login once
                    // accepted; the dialog only informs the driver.
                    dialogVigLicencia.setListenerResult(new IListenerDialogResult() {

                        @Override
                        public void onDialogResult(DialogResult p_DialogResult) {
                            if (p_DialogResult == DialogResult.Aceptar) {
                                utileriasPreferences.GuardarSessionUsuario(usuario);
                                if (_IniciarSesionClick != null) {
                                    _IniciarSesionClick.OnClickResult();
                                }
                            }
                        }
                    });

                    dialogVigLicencia.show();
                    result = true;
                } else {
                    utileriasPreferences.GuardarSessionUsuario(usuario);
                    if (_IniciarSesionClick != null) {
                        _IniciarSesionClick.OnClickResult();
                    }
                }
            } else {
                // Without an expiry date there is nothing to remind: the session is saved at once.
                utileriasPreferences.GuardarSessionUsuario(usuario);
                if (_IniciarSesionClick != null) {
                    _IniciarSesionClick.OnClickResult();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Creates a fresh Usuario from the two text fields plus the device IMEI supplied by Util.
     */
    private void GetDataBindings() {
        usuario = new Usuario();
        usuario.setUsuario(txtUsuario.getText().toString());
        usuario.setPassword(txtPassword.getText().toString());
        usuario.setIMEI(utilerias.GetIMEIPhone());
    }

    /**
     * Checks both fields before returning, so both errors can show at once. Whitespace-only input
     * counts as empty, though the untrimmed text is what gets sent.
     */
    private Boolean ValidaCampos() {
        Boolean _resultado = true;

        if (usuario.getUsuario().trim().length() == 0) {
            txtUsuario.setError("Debe capturar el nombre de usuario.");
            _resultado = false;
        }

        if (usuario.getPassword().trim().length() == 0) {
            txtPassword.setError("Debe capturar el password del usuario.");
            _resultado = false;
        }

        return _resultado;
    }


    /**
     * Builds the form body for the authentication POST: user, password, IMEI and a user type code.
     */
    private List<NameValuePair> GetPOSTParameters() {

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Usuario", usuario.getUsuario()));
        params.add(new BasicNameValuePair("Password", usuario.getPassword()));
        params.add(new BasicNameValuePair("IMEI", usuario.getIMEI()));

        // Only Taxista sends "2"; Pasajero and None both send "1".
        if (_TipoUsuario == TipoUsuario.Taxista) {
            params.add(new BasicNameValuePair("TipoDeUsuario", "2"));
        } else {
            params.add(new BasicNameValuePair("TipoDeUsuario", "1"));
        }


        return params;
    }

    /**
     * Sets up the POST to UrlServicios.AUTENTICAR with a progress dialog and registers both the
     * error and result listeners. It then executes with the form parameters, so the callbacks
     * exist before the request starts.
     */
    private void autenticaUsuario() {
        ServiciosController autenticaUsuario = new ServiciosController(getActivity(), UrlServicios.AUTENTICAR, RequestMethod.POST);

        autenticaUsuario.setProgressDialogVisible(true);

        // Service-level errors are shown as a short toast with the message text the controller
        // passes in.
        autenticaUsuario.setListenerResultMensajeError(new IListenerResultMensajeError() {

            @Override
            public void onError(String p_MensajeError) {
                Toast.makeText(getActivity(), p_MensajeError, Toast.LENGTH_SHORT).show();
            }
        });

        autenticaUsuario.setListenerResult(new IListenerResult() {

            @Override
            public void onProcessFinish(String p_Response) {

                // A null reply, "[]" or any reply of two characters or fewer after trimming, such
                // as "{}", is treated as no answer and only shows a toast.
                if (p_Response != null && p_Response != "[]" && p_Response.trim().length() > 2) {

                    try {
                        JSONObject usuarioRegistrado = new JSONObject(p_Response);

                        // An _id of -1 means the credentials were rejected, and the error is
                        // placed on the password field.
                        if (usuarioRegistrado.getInt("_id") != -1) {

                            // Optional fields each sit in their own try, so a missing or mistyped
                            // value keeps its default instead of aborting the whole parse.
                            int tipo = 0;
                            try {
                                if (usuarioRegistrado.isNull("Tipo") == false) {
                                    tipo = usuarioRegistrado.getInt("Tipo");
                                }
                            } catch (JSONException ex1) {
                            }

                            // Server type 0 or 1 becomes Pasajero and 2 becomes Taxista; any other
                            // number leaves the type chosen before login unchanged.
                            switch (tipo) {
                                case 1:
                                    _TipoUsuario = TipoUsuario.Pasajero;
                                    break;
                                case 0:
                                    _TipoUsuario = TipoUsuario.Pasajero;
                                    break;
                                case 2:
                                    _TipoUsuario = TipoUsuario.Taxista;
                                    break;
                            }

                            String foto = "";

                            try {
                                if (usuarioRegistrado.isNull("Foto") == false) {
                                    foto = usuarioRegistrado.getString("Foto");
                                }
                            } catch (JSONException ex1) {
                            }

                            String raiting = "";

                            try {
                                if (usuarioRegistrado.isNull("Raiting") == false) {
                                    raiting = usuarioRegistrado.getString("Raiting");
                                }
                            } catch (JSONException ex1) {
                            }

                            int idCentral = 0;

                            try {
                                if (usuarioRegistrado.isNull("idCentral") == false) {
                                    idCentral = usuarioRegistrado.getInt("idCentral");
                                }
                            } catch (JSONException ex1) {
                            }

                            boolean activo = false;

                            try {
                                if (usuarioRegistrado.isNull("Activo") == false) {
                                    activo = usuarioRegistrado.getInt("Activo") == 1;
                                }
                            } catch (JSONException ex1) {
                            }

                            Date VencimientoLicencia = null;

                            Date FechaDeNacimiento = null;

                            try {
                                if (usuarioRegistrado.isNull("FechaDeNacimiento") == false) {
                                    // Dates arrive as objects whose "sec" field holds seconds,
                                    // which are multiplied by 1000 into the milliseconds Date
                                    // expects. For example, sec 60 becomes 60000.
                                    FechaDeNacimiento = new Date(usuarioRegistrado.getJSONObject("FechaDeNacimiento").getLong("sec") * 1000);
                                }
                            } catch (JSONException ex1) {
                            }

                            try {

                                if (usuarioRegistrado.isNull("VencimientoLicencia") == false) {
                                    VencimientoLicencia = new Date(usuarioRegistrado.getJSONObject("VencimientoLicencia").getLong("sec") * 1000);
                                }
                            } catch (JSONException ex1) {
                            }

                            boolean suspendido = false;
                            try {

                                if (usuarioRegistrado.isNull("Suspendido") == false) {
                                    suspendido = usuarioRegistrado.getInt("Suspendido") == 1;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            // The reason is read only for suspended users; when the server sends
                            // null, a fixed default reason is used instead.
                            String motivo = "";
                            if (suspendido) {
                                try {

                                    if (usuarioRegistrado.isNull("Motivo") == false) {
                                        motivo = usuarioRegistrado.getString("Motivo");
                                    } else {
                                        motivo = "Su usuario se encuentra suspendido, favor de reportarse a su central";
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // These getString and getInt reads are required, and a missing one
                            // throws to the outer JSONException handler. The stored user carries
                            // an empty password string rather than the typed one.
                            usuario = new Usuario(usuarioRegistrado.getInt("_id"), usuarioRegistrado.getString("Usuario"), "", usuarioRegistrado.getString("Nombre"), usuarioRegistrado.getString("Apellidos"), usuarioRegistrado.getString("Telefono"), usuarioRegistrado.getString("CorreoElectronico"), usuarioRegistrado.getString("IMEI"), foto, raiting, idCentral, _TipoUsuario, activo, FechaDeNacimiento, VencimientoLicencia);

                            // correcto gates the final step: any driver problem below clears it,
                            // and the session is then neither saved nor reported.
                            boolean correcto = true;
                            TipoCobro tipoCobro = TipoCobro.SERVICIOS;
                            int saldo = 0;

                            if (_TipoUsuario == TipoUsuario.Taxista) {

                                if (usuario.getActivo()) {

                                    JSONArray taxisJson = new JSONArray();
                                    try {
                                        taxisJson = usuarioRegistrado.getJSONArray("Taxis");

                                        // Every taxi in the array is added whatever its own Activo
                                        // flag. An empty array clears correcto with a toast, while
                                        // a missing array clears it silently through the catch.
                                        if (taxisJson.length() > 0) {
                                            for (int i = 0; i < taxisJson.length(); i++) {
                                                JSONObject item = taxisJson.getJSONObject(i);
                                                Boolean taxiActivo = item.getInt("Activo") == 1;
                                                Taxi taxi = new Taxi(item.getInt("_id"), item.getString("NumeroEconomico"), item.getString("Placas"), item.getString("Modelo"), item.getString("Municipio"), item.getString("Localidad"), item.getString("Entidad"), taxiActivo);
                                                usuario.getTaxis().add(taxi);
                                            }
                                        } else {
                                            correcto = false;
                                            Toast.makeText(getActivity(), "Su usuario no tiene unidades activas asignadas", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException ee) {
                                        correcto = false;
                                        taxisJson = new JSONArray();
                                    }

                                    // The server's TipoCobro number is used as an ordinal into
                                    // TipoCobro.values(), so the server numbering must follow the
                                    // enum's declaration order.
                                    tipoCobro = TipoCobro.values()[usuarioRegistrado.getInt("TipoCobro")];

                                    // The charge type and balance are read even when the taxi list
                                    // failed, so a missing Saldos object still ends in the generic
                                    // parse-error toast.
                                    JSONObject jsonSaldo = usuarioRegistrado.getJSONObject("Saldos");
                                    saldo = jsonSaldo.getInt("Balance");

                                } else {
                                    correcto = false;
                                    Toast.makeText(getActivity(), "Su usuario se encuentra desactivado, reportelo a su central", Toast.LENGTH_SHORT).show();
                                }
                            }

                            if (correcto) {

                                // Each driver check returns true when it showed a blocking dialog,
                                // and the next check runs only on false. Passengers skip the chain
                                // and are saved and reported at once.
                                if (usuario.getTipoUsuario() == TipoUsuario.Taxista) {
                                    if (!validaSuspencionTaxista(suspendido, motivo)) {
                                        if (!validaSaldoTaxista(tipoCobro, saldo)) {
                                            validaFechaCumpleaniosTaxista();
                                        }
                                    }
                                } else {
                                    utileriasPreferences.GuardarSessionUsuario(usuario);
                                    if (_IniciarSesionClick != null) {
                                        _IniciarSesionClick.OnClickResult();
                                    }
                                }
                            }
                        } else {
                            txtPassword.setError("La contraseña proporcinada no es correcta");
                        }
                    } catch (JSONException e) {
                        // Any JSONException from a required field lands here and shows one generic
                        // toast, leaving the form as it was.
                        Toast.makeText(getActivity(), "Ocurrio un error al obtener la información del usuario.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "No se obtuvo respuesta del servidor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The parameters are built from the user captured at click time, after validation has
        // passed.
        List<NameValuePair> _parameters = GetPOSTParameters();
        autenticaUsuario.execute(_parameters);
    }
}
