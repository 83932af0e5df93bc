/*
 * Server endpoint paths, one per constant, each returned by toString as a relative
 * "Controller/action/" string. None carries a scheme or host, so a full address has to be built by
 * joining the path to a base address. Because toString is overridden, name() and toString()
 * differ, and valueOf() accepts only the constant name, never the path.
 */
package com.teltafen.taxiamigogl.enumeradores;

public enum UrlServicios {
    /**
     * Every path ends with a slash, so anything appended after it starts a new segment without
     * adding one.
     */
    VALIDA_STATUS{
        @Override
        public String toString() {
            return "index/ValidaStatus/";
        }
    },
    RUTA_SERVICIO{
        @Override
        public String toString() {
            return "ServicioController/xhrObtenRutaServicio/";
        }
    },
    RUTA_PROPUESTA{
        @Override
        public String toString() {
            return "ServicioController/xhrObtenRutaPropuesta/";
        }
    },
    /**
     * Constant names do not always follow the path: TIPO_IMEI calls PasajeroController while
     * DATOS_USUARIO calls ServicioController, so go by the returned string.
     */
    TIPO_IMEI{
        @Override
        public String toString() {
            return "PasajeroController/xhrObtieneTipo/";
        }
    },
    DATOS_USUARIO{
        @Override
        public String toString() {
            return "ServicioController/xhrObtieneIDPorIMEI/";
        }
    },
    /**
     * The trailing 2 is part of the action name; copy such paths exactly.
     */
    POSICION_PASAJERO{
        @Override
        public String toString() {
            return "TaxistaController/xhrObtenUbicaUsuario2/";
        }
    },
    /**
     * TAXIS_CERCANOS and LISTA_TAXIS_CERCANOS reach two different actions whose names differ only
     * by the Movil suffix.
     */
    TAXIS_CERCANOS{
        @Override
        public String toString() {
            return "PasajeroController/xhrObtenTaxistasCercanos/";
        }
    },
    LISTA_TAXIS_CERCANOS{
        @Override
        public String toString() {
            return "PasajeroController/xhrObtenTaxistasCercanosMovil/";
        }
    },
    /**
     * POSICION_SOS, RUTA_SOS, RUTA_PROPUESTA, POSICION_PASAJERO and TAXIS_CERCANOS share names
     * with TipoOverLayMapa constants, yet the two enums are separate types and nothing in this one
     * links them.
     */
    POSICION_SOS{
        @Override
        public String toString() {
            return "EmergenciaController/xhrObtieneTracking/";
        }
    },
    RUTA_SOS{
        @Override
        public String toString() {
            return "EmergenciaController/xhrObtenRutaPropuesta/";
        }
    },
    SALDO_TAXISTA{
        @Override
        public String toString() {
            return "TaxistaController/xhrObtieneSaldo/";
        }
    },
    /**
     * CAMBIO_STATUS and LOGOFF_APP both target TaxistaController but different actions,
     * xhrCambiaOcupado and xhrCambiaStatus.
     */
    CAMBIO_STATUS{
        @Override
        public String toString() {
            return "TaxistaController/xhrCambiaOcupado/";
        }
    },
    GUARDAR_POSITION{
        @Override
        public String toString() {
            return "TrackingController/xhrGuardar/";
        }
    },
    GUARDAR_SERVICIO{
        @Override
        public String toString() {
            return "ServicioController/xhrGuardar/";
        }
    },
    /**
     * The four ACTUALIZA_FECHA constants map to separate ServicioController actions for the
     * en-lugar, abordo, termino and cancelacion steps.
     */
    ACTUALIZA_FECHA_EN_LUGAR{
        @Override
        public String toString() {
            return "ServicioController/xhrActualizaStatusEnElLugar/";
        }
    },
    ACTUALIZA_FECHA_ABORDO{
        @Override
        public String toString() {
            return "ServicioController/xhrActualizarFechaDeAbordo/";
        }
    },
    ACTUALIZA_FECHA_TERMINO{
        @Override
        public String toString() {
            return "ServicioController/xhrActualizarFechaDeTermino/";
        }
    },
    ACTUALIZA_FECHA_CANCELACION{
        @Override
        public String toString() {
            return "ServicioController/xhrActualizarFechaDeCancelacion/";
        }
    },
    GUARDAR_PASAJERO{
        @Override
        public String toString() {
            return "PasajeroController/xhrGuardar/";
        }
    },
    /**
     * Password changes use a different controller for each user type, and only the passenger
     * action carries a 2 suffix.
     */
    CAMBIAR_CONTRASENIA_PASAJERO{
        @Override
        public String toString() {
            return "PasajeroController/xhrCambiarContrasenia2/";
        }
    },
    CAMBIAR_CONTRASENIA_TAXISTA{
        @Override
        public String toString() {
            return "TaxistaController/xhrCambiarContrasenia/";
        }
    },
    OBTIENE_LISTA_CONTACTOS{
        @Override
        public String toString() {
            return "PasajeroController/xhrObtieneListaDeContactos/";
        }
    },
    GUARDAR_CONTACTO{
        @Override
        public String toString() {
            return "PasajeroController/xhrGuardarContacto/";
        }
    },
    GENERA_ALERTA_SOS{
        @Override
        public String toString() {
            return "PasajeroController/xhrEnviarMensajesSOS/";
        }
    },
    AUTENTICAR{
        @Override
        public String toString() {
            return "PasajeroController/xhrAutenticar/";
        }
    },
    RESTORE_PASSWORD_PASAJERO{
        @Override
        public String toString() {
            return "PasajeroController/xhrRestorePassword/";
        }
    },
    TAXISTA_POR_ID{
        @Override
        public String toString() {
            return "TaxistaController/xhrObtieneTaxistaPorID/";
        }
    },
    CALIFICAR_TAXISTA{
        @Override
        public String toString() {
            return "RaitingsController/xhrCalificaUsuario/";
        }
    },
    OBTIENE_STATUS_TAXISTA{
        @Override
        public String toString() {
            return "TaxistaController/xhrObtieneEstatusOcupadoDelTaxista/";
        }
    },
    VALIDA_BLOQUEO_PASAJERO{
        @Override
        public String toString() {
            return "PasajeroController/xhrValidaBloqueo/";
        }
    },
    DESCUENTA_SALDO_TAXISTA{
        @Override
        public String toString() {
            return "TaxistaController/xhrActualizaSaldoTaxista/";
        }
    },
    /**
     * LOGOFF_APP points to the status-change action rather than to a path of its own.
     */
    LOGOFF_APP{
        @Override
        public String toString() {
            return  "TaxistaController/xhrCambiaStatus/";
        }
    },
    /**
     * The MensajeController constants cover status updates, inbox retrieval and saving a
     * notification; GUARDAR_NOTIFICACION comes after an endpoint on a different controller.
     */
    CAMBIO_STATUS_MENSAJE{
        @Override
        public String toString() {
            return  "MensajeController/xhrUpdateStatus/";
        }
    },
    OBTIENE_BANDEJA_MENSAJES{
        @Override
        public String toString() {
            return  "MensajeController/xhrObtieneBandejaDeEntrada/";
        }
    },
    OBTIENE_USUARIOS_ONLINE{
        @Override
        public String toString() {
            return  "UsuariosAdministrativosController/xhrObtieneListaDeUsuarioOnline/";
        }
    },
    GUARDAR_NOTIFICACION{
        @Override
        public String toString() {
            return  "MensajeController/xhrGuardar/";
        }
    },
    /**
     * Tariff endpoints follow: one on TarifaController, the rest on ServicioTarifaController,
     * reading and saving the central, tariff, night-hours check and location for a service.
     */
    OBTIENE_TARIFAS_CENTRAL{
        @Override
        public String toString() {
            return  "TarifaController/xhrObtieneTarifasPorCentral/";
        }
    },
    OBTIENE_CENTRAL{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrObtenerIdCentralServicio/";
        }
    },
    OBTIENE_DATOS_CENTRAL{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrObtenerDatosCentralServicio/";
        }
    },
    GUARDAR_TARIFA_SERVICIO{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrGuardarTarifaDeServicio/";
        }
    },
    OBTIENE_TARIFA_SERVICIO{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrObtenerTarifaPorIdServicio/";
        }
    },
    VALIDA_HORARIO_NOCTURNO{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrValidaHorarioNocturno/";
        }
    },
    GUARDAR_UBICACION_SERVICIO{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrGuardarUbicacionDeServicio/";
        }
    },
    /**
     * A new constant needs its own toString override, since without one toString falls back to the
     * constant name, which is not a path. Declaration order sets ordinal() and the order of
     * values(), so appending at the end keeps existing ordinals unchanged.
     */
    OBTIENE_UBICACION_SERVICIO{
        @Override
        public String toString() {
            return  "ServicioTarifaController/xhrObtenerUbicacionPorIdServicio/";
        }
    }
}
