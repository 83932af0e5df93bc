/*
 * Shows a borderless dialog with a title, one text field and an OK button, and returns the trimmed
 * text to an IListenerResult. The configuration setters only store values in fields, and onCreate
 * copies them into the views, so the setters must be called before the dialog is first shown.
 * onClick accepts the input only when its trimmed length reaches the minimum. Otherwise the dialog
 * stays open with an error shown on the field.
 */
package com.teltafen.taxiamigogl;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.utilerias.Constantes;

public class ImputDialogCustom extends Dialog implements View.OnClickListener{

    //region Variables Globales
    private TextView txtTitulo;
    private EditText txtString;
    private Button btnOk;

    private IListenerResult _IListenerResult;
    private String _Titulo = Constantes.AppSistema.toString();
    private String _Hint = "";
    private String _Positivo = "Aceptar";
    private boolean _IsPassword = false;
    private boolean _IsMultiLine = false;
    /**
     * The default of 1 rejects empty or whitespace-only input, while 0 would accept anything.
     */
    private int _MinLength = 1;
    //endregion

    //region Constructor
    public ImputDialogCustom(Activity context) {
        super(context, R.style.Dialog_No_Border);
    }
    //endregion

    //region Metodos Overrados
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling by an outside touch or the back key closes the dialog without calling the
        // listener.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.input_dialog_custom);

        this.txtTitulo = (TextView)findViewById(R.id.lblTitulo);
        this.txtString = (EditText)findViewById(R.id.txtString);
        this.btnOk = (Button)findViewById(R.id.btnOK);

        txtTitulo.setText(_Titulo);
        txtString.setHint(_Hint);
        btnOk.setText(_Positivo);

        // Password takes precedence: if both flags are set, the multi-line branch is skipped.
        if(_IsPassword) {
            txtString.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if(_IsMultiLine){
            txtString.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            txtString.setSingleLine(false);
            txtString.setHorizontalScrollBarEnabled(false);
            // The field starts three lines tall and grows to at most seven lines before it
            // scrolls.
            txtString.setLines(3);
            txtString.setMaxLines(7);
        }

        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Length is measured after trimming. For example, with _MinLength 3 the input "  ab "
        // trims to "ab" (length 2) and is rejected with the error message.
        if(txtString.getText().toString().trim().length() >= _MinLength){
            if (_IListenerResult != null) {
                _IListenerResult.onProcessFinish(txtString.getText().toString().trim());
            }
            dismiss();
        } else {
            txtString.setError("La cadena debe tener por lo menos " + String.valueOf(_MinLength) +" carácter(es)");
        }
    }
    //endregion

    //region Metodos Publicos
    public void setListenerResult(IListenerResult p_IListenerResult) {
        _IListenerResult = p_IListenerResult;
    }

    public void setTitulo(String p_Titulo){
        _Titulo = p_Titulo;
    }

    public void setHint(String p_Hint){
        _Hint = p_Hint;
    }

    public void setPositivo(String p_Positivo){
        _Positivo = p_Positivo;
    }

    public void isPassword(boolean p_IsPasword){
        _IsPassword = p_IsPasword;
    }

    public void isMultiLine(boolean p_IsMultiLine){ this._IsMultiLine = p_IsMultiLine; }

    public void setMinLength(int p_MinLength){ this._MinLength = p_MinLength; }
    //endregion
}
