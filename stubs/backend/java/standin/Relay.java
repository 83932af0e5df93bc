/*
 * Stand-in for the app's backend (not the real server): the Socket.IO relay that carries a
 * service's steps between passenger and driver, SOS alerts and call-center messages. It finds
 * each destination's IMEI, and the sender's id, in the data the HTTP API shares.
 */
package standin;

import static standin.Datos.i;
import static standin.Datos.s;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class Relay {

    /** Codes a passenger sends to its driver, and codes a driver sends to its passenger. */
    private static final List<Integer> A_TAXISTA = List.of(1010, 1020, 1031, 1032, 2000);
    private static final List<Integer> A_PASAJERO = List.of(1011, 1012, 1033, 1034, 1041, 1042);
    /** TipoDestino.CALL_CENTER: the call center has no app here, so its messages are kept. */
    private static final int CALL_CENTER = 2;

    private Relay() {
    }

    static SocketIOServer iniciar(String host, int puerto) {
        Configuration c = new Configuration();
        c.setHostname(host);
        c.setPort(puerto);
        c.getSocketConfig().setReuseAddress(true);
        // Polling only: a client still upgrading to websocket when the upgrade timeout ran out
        // lost its session, and the messages sent to or from it meanwhile.
        c.setTransports(Transport.POLLING);
        SocketIOServer server = new SocketIOServer(c);
        server.addEventListener("iniciaConeccion", Object.class, (cliente, dato, ack) -> contesta(ack));
        // The client drops every later message until this ack arrives.
        server.addEventListener("llegoEnvio", Object.class, (cliente, dato, ack) -> contesta(ack));
        server.addEventListener("solicita", Map.class, (cliente, dato, ack) -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = dato;
            String destino = destino(m);
            if (destino != null) server.getBroadcastOperations().sendEvent("msg" + destino, m);
            contesta(ack);
        });
        server.start();
        return server;
    }

    /** Adds idOri to the message and gives the destination's IMEI, or null when none is found. */
    private static String destino(Map<String, Object> m) {
        int codigo = numero(m.get("msg"));
        String imei = String.valueOf(m.get("IMEI"));
        // An SOS carries "<sender IMEI>-<destination id>".
        if (codigo == 2000 && imei.contains("-")) imei = imei.substring(0, imei.lastIndexOf('-'));
        Datos d = BackendStandIn.datos();
        synchronized (d) {
            if (numero(m.get("TipoDes")) == CALL_CENTER) {
                d.buzonCallCenter.add(new Gson().toJsonTree(m));
                return null;
            }
            boolean aTaxista = A_TAXISTA.contains(codigo)
                    || (!A_PASAJERO.contains(codigo) && d.taxistaPorImei(imei) == null);
            boolean deTaxista = !aTaxista || codigo == 2000;
            JsonObject origen = deTaxista ? d.taxistaPorImei(imei) : d.pasajeroPorImei(imei);
            JsonObject destino = Datos.porId(aTaxista ? d.taxistas : d.pasajeros, numero(m.get("idDes")));
            m.put("idOri", origen == null ? 0 : i(origen, "_id"));
            return destino == null ? null : s(destino, "IMEI");
        }
    }

    private static int numero(Object valor) {
        return valor instanceof Number ? ((Number) valor).intValue() : valor == null ? 0 : Integer.parseInt(valor.toString());
    }

    private static void contesta(AckRequest ack) {
        if (ack.isAckRequested()) ack.sendAckData();
    }
}
