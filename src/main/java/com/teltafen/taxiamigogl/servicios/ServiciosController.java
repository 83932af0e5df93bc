/*
 * Runs one API request off the main thread as an AsyncTask. doInBackground builds the URL from the
 * base address and the service value, then calls RequestController with GET or POST. onPostExecute
 * hands the body to the result listener, or the error message to the error listener. An optional
 * blocking progress dialog is shown before the request and dismissed after the listeners run.
 * Listeners and dialog visibility must be set before execute.
 */
package com.teltafen.taxiamigogl.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ServiciosController extends AsyncTask<Object, String, String>
{

    private ProgressDialog _ProgressDialog;

    private IListenerResult _IListenerResult;
    private IListenerResultMensajeError _IListenerResultMensajeError;
    /**
     * Exception kept from doInBackground so that onPostExecute can deliver it.
     */
    private Exception _Error;

    private UrlServicios _UrlServicio;
    private RequestMethod _RequestMethod;
    private Boolean _ProgressDialogVisible;


    /**
     * Has no Context and so no dialog; visibility must stay false for this instance.
     */
    public ServiciosController(UrlServicios p_UrlServicios, RequestMethod p_RequestMethod)
    {
        _UrlServicio = p_UrlServicios;
        _ProgressDialogVisible = false;
        _RequestMethod = p_RequestMethod;
    }

    /**
     * Defaults to GET with the dialog shown.
     */
    public ServiciosController(Context context, UrlServicios p_UrlServicios)
    {
        _ProgressDialog = new ProgressDialog(context);
        _UrlServicio = p_UrlServicios;
        _ProgressDialogVisible = true;
        _RequestMethod = RequestMethod.GET;
    }

    public ServiciosController(Context context, UrlServicios p_UrlServicios, RequestMethod p_RequestMethod)
    {
        _ProgressDialog = new ProgressDialog(context);
        _UrlServicio = p_UrlServicios;
        _ProgressDialogVisible = true;
        _RequestMethod = p_RequestMethod;
    }

    public void setProgressDialogVisible(Boolean p_Visible)
    {
        _ProgressDialogVisible = p_Visible;
    }

    @Override
    protected void onPreExecute()
    {

        super.onPreExecute();

        if (_ProgressDialogVisible)
        {
            _ProgressDialog.setTitle("Procesando operaci\u00f3n");
            _ProgressDialog.setMessage("\tPor favor espere...");
            _ProgressDialog.setCancelable(false);
            _ProgressDialog.setCanceledOnTouchOutside(false);
            _ProgressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Object... params)
    {

        String oResponseCont = "";
        String Url = InfoAplicacion.getUrlApi() + _UrlServicio.toString();

        try
        {
            if (_RequestMethod == RequestMethod.GET)
            {
                // Each argument is appended followed by a slash, so arguments 7 and "abc" add
                // "7/abc/" after the service path.
                for (int i = 0; i < params.length; i++)
                {
                    Url += params[i].toString() + "/";
                }
                RequestController requesthandler = new RequestController(Url);
                oResponseCont = requesthandler.getResponse();
            }
            else
            {
                RequestController requesthandler = new RequestController(Url);
                // POST uses only the first argument, which must be an ArrayList of name-value
                // pairs. Another type, or no argument at all, throws inside the try and is handled
                // as a failed request.
                List<NameValuePair> listNameValuePair = (ArrayList<NameValuePair>) params[0];
                oResponseCont = requesthandler.postResponse(listNameValuePair);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            oResponseCont = "";
            // The result listener is cleared only when an error listener exists, so onError
            // replaces onProcessFinish. Without one, onProcessFinish still receives "". onError
            // is delivered in onPostExecute, on the main thread.
            if (_IListenerResultMensajeError != null)
            {
                _IListenerResult = null;
                _Error = e;
            }
        }

        return oResponseCont;
    }


    @Override
    protected void onPostExecute(String result)
    {
        if (_IListenerResult != null)
        {
            _IListenerResult.onProcessFinish(result);
        }
        if (_Error != null)
        {
            // _Error is set only when an error listener exists, so this line never runs without
            // one.
            _IListenerResultMensajeError.onError(_Error.getMessage());
        }
        // The dialog is dismissed only after both listeners have run.
        if (_ProgressDialogVisible)
        {
            _ProgressDialog.dismiss();
        }
    }

    /**
     * Receives the body, or "" after a failure when no error listener is set.
     */
    public void setListenerResult(IListenerResult p_ListenerResult)
    {
        _IListenerResult = p_ListenerResult;
    }

    public void setListenerResultMensajeError(IListenerResultMensajeError p_ListenerResultMensajeError)
    {
        _IListenerResultMensajeError = p_ListenerResultMensajeError;
    }
}
