/*
 * Stand-in for the app's backend (not the real server): answers each /MVC/<Controller>/<action>/
 * call that the app makes, in the shape its caller parses, computed from the shared data and the
 * request. GET arguments arrive as path segments, POST as a form.
 */
package standin;

import static standin.Datos.copia;
import static standin.Datos.i;
import static standin.Datos.n;
import static standin.Datos.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

final class Api {

    /** Nearby taxis are searched within this many metres of the given point. */
    static final double RADIO_CERCANOS = 3000;
    /** A passenger who cancels this many services within an hour is blocked until the oldest ages out. */
    static final int CANCELACIONES_BLOQUEO = 3;
    static final long HORA = 3600_000L;

    private Api() {
    }

    /** The body for an action, or null when the app has no such action. */
    static String responder(Datos d, String accion, List<String> a, Map<String, String> f) {
        long ahora = System.currentTimeMillis();
        switch (accion) {
            case "PasajeroController/xhrObtieneTipo": // TIPO_IMEI
                return d.taxistaPorImei(a.get(0)) != null ? "2" : "1";
            case "ServicioController/xhrObtieneIDPorIMEI": { // DATOS_USUARIO
                JsonObject p = d.pasajeroPorImei(a.get(0));
                return p == null ? "[]" : pasajero(p).toString();
            }
            case "PasajeroController/xhrAutenticar": { // AUTENTICAR
                boolean comoTaxista = "2".equals(f.get("TipoDeUsuario"));
                JsonObject u = Datos.buscar(comoTaxista ? d.taxistas : d.pasajeros, "Usuario", f.get("Usuario"));
                if (u == null) u = Datos.buscar(comoTaxista ? d.pasajeros : d.taxistas, "Usuario", f.get("Usuario"));
                if (u == null || !s(u, "Password").equals(f.get("Password"))) return "{\"_id\":-1}";
                // The account is bound to the device it logs in from.
                if (f.get("IMEI") != null && !f.get("IMEI").isEmpty()) u.addProperty("IMEI", f.get("IMEI"));
                if (!d.taxistas.contains(u)) return pasajero(u).toString();
                u.addProperty("Conectado", true);
                JsonObject r = copia(u, "_id", "Usuario", "Nombre", "Apellidos", "Telefono", "CorreoElectronico", "IMEI",
                        "Foto", "Raiting", "idCentral", "Activo", "Suspendido", "Motivo", "Taxis", "TipoCobro");
                r.addProperty("Tipo", 2);
                r.add("FechaDeNacimiento", sec(u.get("FechaDeNacimiento").getAsLong()));
                if (!u.get("VencimientoLicencia").isJsonNull())
                    r.add("VencimientoLicencia", sec(u.get("VencimientoLicencia").getAsLong()));
                JsonObject saldos = new JsonObject();
                saldos.addProperty("Balance", i(u, "Saldo"));
                r.add("Saldos", saldos);
                return r.toString();
            }
            case "PasajeroController/xhrGuardar": { // GUARDAR_PASAJERO: _id 0 registers, else edits
                JsonObject p = Datos.porId(d.pasajeros, Integer.parseInt(f.get("_id")));
                if (p == null) {
                    if (Datos.buscar(d.pasajeros, "Usuario", f.get("Usuario")) != null
                            || Datos.buscar(d.taxistas, "Usuario", f.get("Usuario")) != null) return "-1";
                    p = new JsonObject();
                    p.addProperty("_id", Datos.siguienteId(d.pasajeros, 1001));
                    p.addProperty("Usuario", f.get("Usuario"));
                    p.addProperty("Password", f.get("Password"));
                    p.addProperty("Foto", f.get("Foto"));
                    p.addProperty("Raiting", f.get("Raiting"));
                    d.pasajeros.add(p);
                } else if (!f.get("Password").isEmpty()) {
                    p.addProperty("Password", f.get("Password"));
                }
                for (String k : new String[] {"Nombre", "Apellidos", "Telefono", "CorreoElectronico", "IMEI"})
                    p.addProperty(k, f.get(k));
                return String.valueOf(i(p, "_id"));
            }
            case "PasajeroController/xhrCambiarContrasenia2": { // CAMBIAR_CONTRASENIA_PASAJERO
                JsonObject p = d.pasajeroPorImei(f.get("IMEI"));
                if (p == null) return "[]";
                if (!s(p, "Password").equals(f.get("Password")))
                    return estado("Bad value", "La contrase\u00f1a actual no coincide");
                p.addProperty("Password", f.get("NewPassword"));
                return estado("1", "Contrase\u00f1a de " + s(p, "Usuario") + " actualizada");
            }
            case "PasajeroController/xhrRestorePassword": { // RESTORE_PASSWORD_PASAJERO
                JsonObject p = Datos.buscar(d.pasajeros, "Usuario", f.get("Usuario"));
                if (p == null) return estado("0", "El usuario " + f.get("Usuario") + " no existe");
                return estado("1", "Su contrase\u00f1a fue enviada a " + s(p, "CorreoElectronico"));
            }
            case "PasajeroController/xhrObtieneListaDeContactos": { // OBTIENE_LISTA_CONTACTOS
                JsonArray r = new JsonArray();
                for (JsonElement e : d.contactos)
                    if (s(e.getAsJsonObject(), "_id").equals(f.get("_id")))
                        r.add(copia(e.getAsJsonObject(), "NombreCompleto", "Alias", "Telefono", "CorreoElectronico"));
                return r.toString();
            }
            case "PasajeroController/xhrGuardarContacto": { // GUARDAR_CONTACTO: the alias names the contact
                JsonObject c = null;
                for (JsonElement e : d.contactos)
                    if (s(e.getAsJsonObject(), "_id").equals(f.get("_id")) && s(e.getAsJsonObject(), "Alias").equals(f.get("Alias")))
                        c = e.getAsJsonObject();
                if (c == null) {
                    c = new JsonObject();
                    d.contactos.add(c);
                }
                for (String k : new String[] {"_id", "NombreCompleto", "Alias", "Telefono", "CorreoElectronico"})
                    c.addProperty(k, f.get(k));
                return "1";
            }
            case "index/ValidaStatus": { // VALIDA_STATUS
                JsonObject t = d.taxistaPorImei(f.get("IMEI")), p = d.pasajeroPorImei(f.get("IMEI")), s = null;
                if (t != null) s = d.servicioAbierto("idTaxista", i(t, "_id"));
                if (s == null && p != null) s = d.servicioAbierto("idPasajero", i(p, "_id"));
                return s == null ? "{\"_id\":0}" : copia(s, "_id", "Tipo", "idTaxista", "idPasajero", "Status").toString();
            }
            case "PasajeroController/xhrObtenTaxistasCercanos": // TAXIS_CERCANOS
            case "PasajeroController/xhrObtenTaxistasCercanosMovil": { // LISTA_TAXIS_CERCANOS
                double lat = Double.parseDouble(a.get(0)), lon = Double.parseDouble(a.get(1));
                JsonArray rasgos = new JsonArray();
                for (JsonObject t : d.cercanos(lat, lon, RADIO_CERCANOS)) {
                    JsonObject p = new JsonObject();
                    p.addProperty("_id", i(t, "_id"));
                    p.addProperty("Distancia", Math.round(Datos.distancia(lat, lon, n(t, "Latitud"), n(t, "Longitud"))));
                    p.addProperty("Status", d.statusInfo(t));
                    if (accion.endsWith("Movil")) {
                        JsonObject u = Datos.unidad(t);
                        for (String k : new String[] {"Nombre", "Apellidos", "Foto", "Raiting"}) p.add(k, t.get(k));
                        for (String k : new String[] {"Placas", "Modelo", "NumeroEconomico", "ConClima", "ConWifi"}) p.add(k, u.get(k));
                    }
                    rasgos.add(punto(n(t, "Longitud"), n(t, "Latitud"), p));
                }
                return coleccion(rasgos);
            }
            case "TaxistaController/xhrObtieneTaxistaPorID": { // TAXISTA_POR_ID
                JsonObject t = Datos.porId(d.taxistas, Integer.parseInt(f.get("_id")));
                if (t == null) return "[]";
                JsonObject r = copia(t, "_id", "Nombre", "Apellidos", "Telefono", "Raiting", "Foto");
                JsonArray taxis = new JsonArray();
                taxis.add(Datos.unidad(t));
                r.add("Taxis", taxis);
                return r.toString();
            }
            case "ServicioController/xhrGuardar": { // GUARDAR_SERVICIO
                JsonObject p = d.pasajeroPorImei(f.get("IMEIPasajero"));
                JsonObject t = Datos.porId(d.taxistas, Integer.parseInt(f.get("idTaxista")));
                if (p == null || t == null) return "0";
                // Not a number: the caller reads it as the driver having taken another service.
                if (d.servicioAbierto("idTaxista", i(t, "_id")) != null) return "Ocupado";
                JsonObject s = new JsonObject();
                s.addProperty("_id", Datos.siguienteId(d.servicios, 100));
                s.addProperty("Tipo", 1); // TipoDestino.MOVIL: requested from the app
                s.addProperty("idTaxista", i(t, "_id"));
                s.addProperty("idPasajero", i(p, "_id"));
                s.addProperty("Status", 1);
                s.addProperty("Latitud", Double.parseDouble(f.get("LatitudOrigenPasajero")));
                s.addProperty("Longitud", Double.parseDouble(f.get("LongitudOrigenPasajero")));
                for (String k : new String[] {"Referencia", "Direccion", "CampoClave"}) s.addProperty(k, f.get(k));
                s.addProperty("Creado", ahora);
                s.add("Ruta", new JsonArray());
                d.servicios.add(s);
                return String.valueOf(i(s, "_id"));
            }
            case "ServicioController/xhrActualizaStatusEnElLugar": // ACTUALIZA_FECHA_EN_LUGAR
            case "ServicioController/xhrActualizarFechaDeAbordo": // ACTUALIZA_FECHA_ABORDO
            case "ServicioController/xhrActualizarFechaDeTermino": // ACTUALIZA_FECHA_TERMINO
            case "ServicioController/xhrActualizarFechaDeCancelacion": { // ACTUALIZA_FECHA_CANCELACION
                JsonObject s = Datos.porId(d.servicios, Integer.parseInt(f.get("_id")));
                if (s == null || !Datos.abierto(s)) return "0";
                if (accion.endsWith("EnElLugar")) {
                    if (i(s, "Status") == 1) s.addProperty("Status", 0);
                    s.addProperty("EnLugar", ahora);
                } else if (accion.endsWith("Abordo")) {
                    JsonObject t = Datos.porId(d.taxistas, i(s, "idTaxista"));
                    s.addProperty("Status", 2);
                    s.addProperty("Abordo", ahora);
                    s.getAsJsonArray("Ruta").add(coordenada(n(t, "Longitud"), n(t, "Latitud")));
                } else if (accion.endsWith("Termino")) {
                    s.addProperty("Status", 3);
                    s.addProperty("Termino", ahora);
                } else {
                    s.addProperty("Status", 4);
                    s.addProperty("Cancelado", ahora);
                    s.addProperty("CanceladoPor", f.get("IMEI"));
                }
                return "1";
            }
            case "TaxistaController/xhrObtenUbicaUsuario2": { // POSICION_PASAJERO
                JsonArray rasgos = new JsonArray();
                JsonObject s = Datos.porId(d.servicios, Integer.parseInt(a.get(0)));
                if (s != null) {
                    JsonObject p = copia(Datos.porId(d.pasajeros, i(s, "idPasajero")), "_id", "Nombre", "Apellidos", "Telefono");
                    p.add("Direccion", s.get("Direccion"));
                    p.add("Referencia", s.get("Referencia"));
                    rasgos.add(punto(n(s, "Longitud"), n(s, "Latitud"), p));
                }
                return coleccion(rasgos);
            }
            case "ServicioController/xhrObtenRutaPropuesta": { // RUTA_PROPUESTA: taxi to pickup
                JsonArray rasgos = new JsonArray();
                JsonObject s = Datos.porId(d.servicios, Integer.parseInt(a.get(0)));
                if (s != null) {
                    JsonObject t = Datos.porId(d.taxistas, i(s, "idTaxista"));
                    rasgos.add(linea(tramo(n(t, "Longitud"), n(t, "Latitud"), n(s, "Longitud"), n(s, "Latitud")), new JsonObject()));
                }
                return coleccion(rasgos);
            }
            case "ServicioController/xhrObtenRutaServicio": { // RUTA_SERVICIO: route, then the taxi
                JsonArray rasgos = new JsonArray();
                JsonObject s = Datos.porId(d.servicios, Integer.parseInt(a.get(0)));
                if (s != null) {
                    JsonObject t = Datos.porId(d.taxistas, i(s, "idTaxista"));
                    boolean abordo = s.has("Abordo");
                    // Waiting: the straight way to the pickup. On board: the positions since boarding.
                    JsonArray ruta = abordo ? s.getAsJsonArray("Ruta").deepCopy()
                            : tramo(n(t, "Longitud"), n(t, "Latitud"), n(s, "Longitud"), n(s, "Latitud"));
                    JsonObject p = new JsonObject();
                    p.addProperty("_id", i(t, "_id"));
                    p.addProperty("Tiempo", (ahora - s.get(abordo ? "Abordo" : "Creado").getAsLong()) / 1000);
                    p.addProperty("Distancia", Math.round(largo(ruta)));
                    rasgos.add(linea(ruta, new JsonObject()));
                    rasgos.add(punto(n(t, "Longitud"), n(t, "Latitud"), p));
                }
                return coleccion(rasgos);
            }
            case "PasajeroController/xhrEnviarMensajesSOS": { // GENERA_ALERTA_SOS
                JsonObject sos = new JsonObject();
                sos.addProperty("_id", Datos.siguienteId(d.alertas, 1));
                sos.addProperty("IMEI", f.get("IMEI"));
                sos.addProperty("Latitud", Double.parseDouble(f.get("Latitud")));
                sos.addProperty("Longitud", Double.parseDouble(f.get("Longitud")));
                sos.addProperty("idServicio", f.get("idServicio"));
                sos.addProperty("Fecha", ahora);
                d.alertas.add(sos);
                return String.valueOf(i(sos, "_id"));
            }
            case "EmergenciaController/xhrObtieneTracking": { // POSICION_SOS: sender now, then where it began
                JsonArray rasgos = new JsonArray();
                JsonObject sos = Datos.porId(d.alertas, Integer.parseInt(a.get(0)));
                if (sos != null) {
                    JsonObject t = d.taxistaPorImei(s(sos, "IMEI"));
                    JsonObject actual = t != null ? t : sos;
                    JsonObject p = new JsonObject();
                    p.addProperty("_id", i(sos, "_id"));
                    rasgos.add(linea(tramo(n(actual, "Longitud"), n(actual, "Latitud"), n(sos, "Longitud"), n(sos, "Latitud")), p));
                }
                return coleccion(rasgos);
            }
            case "EmergenciaController/xhrObtenRutaPropuesta": { // RUTA_SOS
                JsonArray ruta = tramo(Double.parseDouble(a.get(1)), Double.parseDouble(a.get(0)),
                        Double.parseDouble(a.get(3)), Double.parseDouble(a.get(2)));
                JsonObject p = new JsonObject();
                p.addProperty("Distancia", Math.round(largo(ruta)));
                JsonArray rasgos = new JsonArray();
                rasgos.add(linea(ruta, p));
                return coleccion(rasgos);
            }
            case "TaxistaController/xhrObtieneSaldo": { // SALDO_TAXISTA
                JsonObject t = d.taxistaPorImei(f.get("IMEI"));
                return t == null ? "[]" : saldo(t);
            }
            case "TaxistaController/xhrActualizaSaldoTaxista": { // DESCUENTA_SALDO_TAXISTA
                JsonObject t = d.taxistaPorImei(f.get("IMEI"));
                if (t == null) return "[]";
                String hoy = LocalDate.now().toString();
                // TipoCobro 1 charges each service; 2 charges a day, once on its first charge.
                if (i(t, "TipoCobro") == 1 || (i(t, "TipoCobro") == 2 && !hoy.equals(s(t, "UltimoCobro")))) {
                    t.addProperty("Saldo", i(t, "Saldo") - 1);
                    t.addProperty("UltimoCobro", hoy);
                }
                return saldo(t);
            }
            case "TaxistaController/xhrObtieneEstatusOcupadoDelTaxista": { // OBTIENE_STATUS_TAXISTA
                JsonObject t = d.taxistaPorImei(a.get(0));
                return t != null && t.get("Libre").getAsBoolean() ? "2" : "1";
            }
            case "TaxistaController/xhrCambiaOcupado": { // CAMBIO_STATUS: toggles free/busy
                JsonObject t = d.taxistaPorImei(f.get("IMEI"));
                if (t == null) return "1";
                t.addProperty("Libre", !t.get("Libre").getAsBoolean());
                return t.get("Libre").getAsBoolean() ? "2" : "1";
            }
            case "PasajeroController/xhrValidaBloqueo": { // VALIDA_BLOQUEO_PASAJERO
                JsonObject p = Datos.porId(d.pasajeros, Integer.parseInt(f.get("_id")));
                long primera = Long.MAX_VALUE;
                int cancelaciones = 0;
                for (JsonElement e : d.servicios) {
                    JsonObject s = e.getAsJsonObject();
                    if (p != null && i(s, "idPasajero") == i(p, "_id") && s.has("Cancelado")
                            && s(p, "IMEI").equals(s(s, "CanceladoPor")) && ahora - s.get("Cancelado").getAsLong() < HORA) {
                        cancelaciones++;
                        primera = Math.min(primera, s.get("Cancelado").getAsLong());
                    }
                }
                JsonObject r = new JsonObject();
                boolean bloqueado = cancelaciones >= CANCELACIONES_BLOQUEO;
                r.addProperty("Activo", bloqueado ? 0 : 1);
                r.addProperty("Minutos", bloqueado ? (primera + HORA - ahora) / 60000.0 : 0);
                return r.toString();
            }
            case "RaitingsController/xhrCalificaUsuario": { // CALIFICAR_TAXISTA
                JsonObject t = Datos.porId(d.taxistas, Integer.parseInt(f.get("idCalificado")));
                if (t == null) return "0";
                double r = Double.parseDouble(f.get("Raiting"));
                int total = i(t, "Calificaciones");
                t.addProperty("Raiting", (n(t, "Raiting") * total + r) / (total + 1));
                t.addProperty("Calificaciones", total + 1);
                JsonObject c = new JsonObject();
                for (String k : new String[] {"idCalificado", "Raiting", "Comentario", "IMEIEvaluador"}) c.addProperty(k, f.get(k));
                d.calificaciones.add(c);
                return String.valueOf(n(t, "Raiting"));
            }
            case "TrackingController/xhrGuardar": // GUARDAR_POSITION
                return posicion(d, f, ahora);
            case "TaxistaController/xhrCambiaStatus": { // LOGOFF_APP: Status 0 disconnects
                JsonObject t = d.taxistaPorImei(f.get("IMEI"));
                if (t != null) t.addProperty("Conectado", !"0".equals(f.get("Status")));
                return t == null ? "0" : "1";
            }
            case "MensajeController/xhrObtieneBandejaDeEntrada": { // OBTIENE_BANDEJA_MENSAJES
                JsonObject u = "2".equals(f.get("TipoDeUsuario")) ? d.taxistaPorImei(f.get("IMEI")) : d.pasajeroPorImei(f.get("IMEI"));
                JsonArray r = new JsonArray();
                for (int k = d.mensajes.size() - 1; k >= 0 && u != null; k--) {
                    JsonObject m = d.mensajes.get(k).getAsJsonObject();
                    if (i(m, "idTaxista") == i(u, "_id") && s(m, "Tipo").equals(f.get("Tipo"))) {
                        JsonObject c = copia(m, "_id", "idTaxista", "idUsuarioAdmin", "NombreDeUsuario", "Asunto", "Mensaje", "Status", "Tipo");
                        c.add("Fecha", sec(m.get("Fecha").getAsLong()));
                        r.add(c);
                    }
                }
                return r.toString();
            }
            case "UsuariosAdministrativosController/xhrObtieneListaDeUsuarioOnline": { // OBTIENE_USUARIOS_ONLINE
                JsonArray r = new JsonArray();
                for (JsonElement e : d.usuariosAdmin) {
                    JsonObject u = e.getAsJsonObject();
                    if (s(u, "idCentral").equals(f.get("idCentral")) && i(u, "Online") == 1)
                        r.add(copia(u, "_id", "Nombre", "ApellidoPaterno", "ApellidoMaterno", "Clave", "Foto"));
                }
                return r.toString();
            }
            case "MensajeController/xhrGuardar": { // GUARDAR_NOTIFICACION: one message per listed user
                int ultimo = 0;
                for (JsonElement e : JsonParser.parseString(f.get("arrayIdTaxistas")).getAsJsonArray()) {
                    JsonObject m = new JsonObject();
                    ultimo = Datos.siguienteId(d.mensajes, 1);
                    m.addProperty("_id", ultimo);
                    m.addProperty("idTaxista", i(e.getAsJsonObject(), "idTaxista"));
                    m.addProperty("idUsuarioAdmin", Integer.parseInt(f.get("idUsuario")));
                    for (String k : new String[] {"NombreDeUsuario", "Asunto", "Mensaje"}) m.addProperty(k, f.get(k));
                    m.addProperty("Status", 1); // StatusNotificacion.ENVIADO
                    m.addProperty("Fecha", ahora / 1000);
                    m.addProperty("Tipo", Integer.parseInt(f.get("Tipo")));
                    d.mensajes.add(m);
                }
                return "[{\"lastId\":" + ultimo + "}]";
            }
            case "MensajeController/xhrUpdateStatus": { // CAMBIO_STATUS_MENSAJE
                JsonObject m = Datos.porId(d.mensajes, Integer.parseInt(f.get("_id")));
                if (m == null) return "0";
                m.addProperty("Status", Integer.parseInt(f.get("Status")));
                return "1";
            }
            case "TaxistaController/xhrCambiarContrasenia": { // CAMBIAR_CONTRASENIA_TAXISTA
                JsonObject t = d.taxistaPorImei(f.get("IMEI"));
                if (t == null) return "[]";
                t.addProperty("Password", f.get("Password"));
                return "{\"Message\":\"Contrase\u00f1a de " + s(t, "Usuario") + " actualizada\"}";
            }
            default:
                return null;
        }
    }

    /**
     * Records a driver's position and answers with its base and status: "Suspendido", "OffLine",
     * or the StatusInfoTaxista ordinal (1 free, 2 waiting for its passenger, 3 on board, 4 busy).
     */
    private static String posicion(Datos d, Map<String, String> f, long ahora) {
        JsonObject t = d.taxistaPorImei(f.get("IMEI"));
        if (t == null) return "[]";
        double lat = Double.parseDouble(f.get("Latitud")), lon = Double.parseDouble(f.get("Longitud"));
        t.addProperty("Latitud", lat);
        t.addProperty("Longitud", lon);
        JsonObject s = d.servicioAbierto("idTaxista", i(t, "_id"));
        if (s != null && i(s, "Status") == 2) s.getAsJsonArray("Ruta").add(coordenada(lon, lat));

        JsonObject base = new JsonObject(), central = Datos.porId(d.centrales, i(t, "idCentral"));
        JsonObject enBase = null;
        for (JsonElement e : central == null ? new JsonArray() : central.getAsJsonArray("Bases")) {
            JsonObject b = e.getAsJsonObject();
            if (enBase == null && Datos.distancia(lat, lon, n(b, "Latitud"), n(b, "Longitud")) <= n(b, "Radio")) enBase = b;
        }
        if (enBase == null) {
            t.remove("EnBase");
        } else {
            if (i(t, "EnBase") != i(enBase, "Id")) {
                t.addProperty("EnBase", i(enBase, "Id"));
                t.addProperty("EnBaseDesde", ahora);
            }
            // The place in the base's queue: drivers who reached it earlier go first.
            int lugar = 1;
            for (JsonElement e : d.taxistas) {
                JsonObject o = e.getAsJsonObject();
                if (o != t && i(o, "EnBase") == i(enBase, "Id") && o.get("Conectado").getAsBoolean()
                        && o.get("EnBaseDesde").getAsLong() < t.get("EnBaseDesde").getAsLong()) lugar++;
            }
            base = copia(enBase, "Id", "Nombre");
            base.addProperty("Posicion", lugar);
        }

        JsonObject r = new JsonObject();
        r.addProperty("_id", ++d.tracking);
        r.add("Base", base);
        r.addProperty("Status", i(t, "Suspendido") == 1 ? "Suspendido"
                : !t.get("Conectado").getAsBoolean() ? "OffLine" : String.valueOf(d.statusInfo(t)));
        return r.toString();
    }

    private static JsonObject pasajero(JsonObject p) {
        JsonObject r = copia(p, "_id", "Usuario", "Nombre", "Apellidos", "Telefono", "CorreoElectronico", "IMEI", "Foto", "Raiting");
        r.addProperty("Tipo", 1);
        return r;
    }

    private static String saldo(JsonObject t) {
        JsonObject r = new JsonObject();
        r.addProperty("Balance", i(t, "Saldo"));
        r.addProperty("TipoCobro", i(t, "TipoCobro"));
        return r.toString();
    }

    private static String estado(String status, String response) {
        JsonObject r = new JsonObject();
        r.addProperty("Status", status);
        r.addProperty("Response", response);
        return r.toString();
    }

    private static JsonObject sec(long segundos) {
        JsonObject r = new JsonObject();
        r.addProperty("sec", segundos);
        return r;
    }

    // GeoJSON: coordinates are [lon, lat] ---------------------------------------------------------

    private static JsonArray coordenada(double lon, double lat) {
        JsonArray c = new JsonArray();
        c.add(lon);
        c.add(lat);
        return c;
    }

    private static JsonArray tramo(double lon1, double lat1, double lon2, double lat2) {
        JsonArray c = new JsonArray();
        c.add(coordenada(lon1, lat1));
        c.add(coordenada(lon2, lat2));
        return c;
    }

    private static double largo(JsonArray ruta) {
        double m = 0;
        for (int k = 1; k < ruta.size(); k++) {
            JsonArray p = ruta.get(k - 1).getAsJsonArray(), q = ruta.get(k).getAsJsonArray();
            m += Datos.distancia(p.get(1).getAsDouble(), p.get(0).getAsDouble(), q.get(1).getAsDouble(), q.get(0).getAsDouble());
        }
        return m;
    }

    private static JsonObject rasgo(String tipo, JsonElement coordenadas, JsonObject propiedades) {
        JsonObject g = new JsonObject();
        g.addProperty("type", tipo);
        g.add("coordinates", coordenadas);
        JsonObject r = new JsonObject();
        r.addProperty("type", "Feature");
        r.add("geometry", g);
        r.add("properties", propiedades);
        return r;
    }

    private static JsonObject punto(double lon, double lat, JsonObject propiedades) {
        return rasgo("Point", coordenada(lon, lat), propiedades);
    }

    private static JsonObject linea(JsonArray coordenadas, JsonObject propiedades) {
        return rasgo("LineString", coordenadas, propiedades);
    }

    private static String coleccion(JsonArray rasgos) {
        JsonObject r = new JsonObject();
        r.addProperty("type", "FeatureCollection");
        r.add("features", rasgos);
        return r.toString();
    }
}
