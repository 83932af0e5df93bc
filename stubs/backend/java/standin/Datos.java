/*
 * Stand-in for the app's backend (not the real server): the in-memory data that the HTTP API and
 * the Socket.IO relay share. Drivers, units, centrals and call-center users come from the seed
 * file standin/seed.json on the class path; everything else is made by the app's own calls.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Datos {

    final JsonArray centrales, usuariosAdmin, taxistas, pasajeros, mensajes;
    final JsonArray contactos = new JsonArray(), servicios = new JsonArray(), alertas = new JsonArray(),
            calificaciones = new JsonArray(), buzonCallCenter = new JsonArray();
    int tracking;

    private Datos(JsonObject seed) {
        centrales = seed.getAsJsonArray("centrales");
        usuariosAdmin = seed.getAsJsonArray("usuariosAdmin");
        taxistas = seed.getAsJsonArray("taxistas");
        pasajeros = seed.getAsJsonArray("pasajeros");
        mensajes = seed.getAsJsonArray("mensajes");
        // Dates in the seed are written as text; the API hands them out as {sec}.
        for (JsonElement e : taxistas) {
            JsonObject t = e.getAsJsonObject();
            t.addProperty("FechaDeNacimiento", segundos(LocalDate.parse(s(t, "FechaDeNacimiento")).atStartOfDay()));
            t.addProperty("VencimientoLicencia", segundos(LocalDate.parse(s(t, "VencimientoLicencia")).atStartOfDay()));
        }
        for (JsonElement e : mensajes) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("Fecha", segundos(LocalDateTime.parse(s(m, "Fecha"))));
        }
    }

    static Datos cargar() {
        try (Reader r = new InputStreamReader(Datos.class.getResourceAsStream("/standin/seed.json"), StandardCharsets.UTF_8)) {
            return new Datos(JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("seed standin/seed.json not readable", e);
        }
    }

    // Lookups ------------------------------------------------------------------------------------

    static JsonObject buscar(JsonArray lista, String campo, String valor) {
        JsonObject hallado = null;
        // The last match wins, so a device registered again resolves to its newest account.
        for (JsonElement e : lista)
            if (valor != null && valor.equals(s(e.getAsJsonObject(), campo))) hallado = e.getAsJsonObject();
        return hallado;
    }

    static JsonObject porId(JsonArray lista, int id) {
        return buscar(lista, "_id", String.valueOf(id));
    }

    JsonObject taxistaPorImei(String imei) {
        return buscar(taxistas, "IMEI", imei);
    }

    JsonObject pasajeroPorImei(String imei) {
        return buscar(pasajeros, "IMEI", imei);
    }

    /** The open service (status 0 in place, 1 waiting, 2 on board) whose field holds the id. */
    JsonObject servicioAbierto(String campo, int id) {
        for (JsonElement e : servicios) {
            JsonObject s = e.getAsJsonObject();
            if (i(s, campo) == id && abierto(s)) return s;
        }
        return null;
    }

    static boolean abierto(JsonObject servicio) {
        return i(servicio, "Status") <= 2;
    }

    static int siguienteId(JsonArray lista, int minimo) {
        int id = minimo;
        for (JsonElement e : lista) id = Math.max(id, i(e.getAsJsonObject(), "_id") + 1);
        return id;
    }

    /** The unit a driver drives: the first active one. */
    static JsonObject unidad(JsonObject taxista) {
        for (JsonElement e : taxista.getAsJsonArray("Taxis"))
            if (i(e.getAsJsonObject(), "Activo") == 1) return e.getAsJsonObject();
        return null;
    }

    /** StatusInfoTaxista ordinal: 1 free, 2 waiting for its passenger, 3 passenger on board, 4 busy. */
    int statusInfo(JsonObject taxista) {
        JsonObject s = servicioAbierto("idTaxista", i(taxista, "_id"));
        if (s != null) return i(s, "Status") == 2 ? 3 : 2;
        return taxista.get("Libre").getAsBoolean() ? 1 : 4;
    }

    /** Connected, active, unsuspended drivers with a unit within the radius, nearest first. */
    List<JsonObject> cercanos(double lat, double lon, double radio) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : taxistas) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("Conectado").getAsBoolean() && i(t, "Activo") == 1 && i(t, "Suspendido") != 1
                    && unidad(t) != null && distancia(lat, lon, n(t, "Latitud"), n(t, "Longitud")) <= radio)
                lista.add(t);
        }
        lista.sort(Comparator.comparingDouble(t -> distancia(lat, lon, n(t, "Latitud"), n(t, "Longitud"))));
        return lista;
    }

    // Values -------------------------------------------------------------------------------------

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static double n(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    static JsonObject copia(JsonObject o, String... campos) {
        JsonObject c = new JsonObject();
        for (String k : campos)
            if (o.has(k)) c.add(k, o.get(k).deepCopy());
        return c;
    }

    static long segundos(LocalDateTime fecha) {
        return fecha.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Great-circle distance in metres. */
    static double distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
