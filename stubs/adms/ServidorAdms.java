/*
 * Stand-in ADMS server for the checker: the real iclock-style server (and its alcafi routes) can't
 * be had here. It listens on 127.0.0.1, keeps everything in memory, is seeded from a plain data file
 * and prints each request it gets with what it answered. Only the routes Adms calls:
 *   GET  /iclock/cdata        handshake: Realtime=1, AlcaMotel, AlcaPin = sha256("<SN>:<PIN>"), AlcaHora
 *   POST /iclock/registry     device sign-up
 *   GET  /iclock/getrequest   one queued command per request as C:<id>:<command>, else OK
 *   POST /iclock/devicecmd    a command's ID, Return and CMD, recorded
 *   POST /iclock/cdata        table=rtlog, or table=tabledata with tablename biophoto, ATTPHOTO or
 *                             alcafipuntaje: stored and counted (rtlog can be told to answer 401)
 *   POST /iclock/querydata    GET OPTION answers, stored
 *   GET  /iclock/alcafi       q=deptos, q=estado, q=checada (from the punches received), q=audio&h=...
 *
 * Seed file, one entry per line (# starts a comment):
 *   motel=<name>
 *   pin=<settings PIN>
 *   empleado=<pin>|<name>|<department>|<order>
 *   comando=<command handed out after the employees, e.g. ENROLL_BIO PIN=1>
 *
 * Run alone: java stubs/adms/ServidorAdms.java <seed file> <port>
 */
package adms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServidorAdms {

    public record Empleado(String pin, String nombre, String depto, int orden) {}

    public String motel = "";
    public String pin = "";
    public final List<Empleado> empleados = new ArrayList<>();
    /** Commands still to hand out, in order. */
    public final ConcurrentLinkedQueue<String> comandos = new ConcurrentLinkedQueue<>();
    /** Each POST body received, by table (rtlog, biophoto, ATTPHOTO, alcafipuntaje, querydata). */
    public final Map<String, List<String>> recibido = Collections.synchronizedMap(new HashMap<>());
    /** Each devicecmd body received. */
    public final List<String> respuestas = Collections.synchronizedList(new ArrayList<>());
    /** While true, rtlog uploads answer 401. */
    public volatile boolean rechazarRtlog = false;
    /** An audio hash that is not served (404). */
    public volatile String audioFaltante = "";

    private final Map<String, String> frases = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> checadas = Collections.synchronizedMap(new HashMap<>());
    private int siguienteId = 1;
    private HttpServer http;

    public ServidorAdms(String semilla) {
        for (String linea : semilla.split("\n")) {
            linea = linea.strip();
            int i = linea.indexOf('=');
            if (linea.startsWith("#") || i <= 0) continue;
            String v = linea.substring(i + 1).strip();
            switch (linea.substring(0, i).strip()) {
                case "motel" -> motel = v;
                case "pin" -> pin = v;
                case "empleado" -> {
                    String[] p = v.split("\\|");
                    empleados.add(new Empleado(p[0], p[1], p.length > 2 ? p[2] : "", p.length > 3 ? Integer.parseInt(p[3]) : 999));
                }
                case "comando" -> comandos.add(v);
                default -> {}
            }
        }
        List<String> altas = new ArrayList<>();
        for (Empleado e : empleados) altas.add("DATA UPDATE user Pin=" + e.pin + "\tName=" + e.nombre);
        altas.addAll(comandos);
        comandos.clear();
        comandos.addAll(altas);
    }

    /** Starts listening on 127.0.0.1:[puerto] (0 picks a free port); returns the port. */
    public int iniciar(int puerto) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/iclock/", this::atender);
        http.start();
        return http.getAddress().getPort();
    }

    public void detener() { http.stop(0); }

    public List<String> de(String tabla) {
        synchronized (recibido) { return new ArrayList<>(recibido.getOrDefault(tabla, List.of())); }
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath().substring("/iclock/".length());
        Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int codigo = 200;
        byte[] salida;
        String texto = "OK";
        boolean post = ex.getRequestMethod().equals("POST");
        switch (ruta) {
            case "cdata" -> {
                if (!post) texto = "GET OPTION FROM: " + q.get("SN") + "\nRealtime=1\nAlcaMotel=" + motel +
                    "\nAlcaPin=" + (pin.isEmpty() ? "" : sha("SHA-256", q.get("SN") + ":" + pin)) +
                    "\nAlcaHora=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\n";
                else if ("rtlog".equals(q.get("table")) && rechazarRtlog) { codigo = 401; texto = "Unauthorized"; }
                else {
                    String tabla = "rtlog".equals(q.get("table")) ? "rtlog" : q.getOrDefault("tablename", "?");
                    guardar(tabla, cuerpo);
                    if (tabla.equals("rtlog")) for (String l : cuerpo.split("\n")) {
                        String p = kv(l).get("pin");
                        if (p != null) checadas.merge(p, 1, Integer::sum);
                    }
                    texto = "OK: " + cuerpo.strip().split("\n").length;
                }
            }
            case "getrequest" -> {
                String c = comandos.poll();
                if (c != null) synchronized (this) { texto = "C:" + (siguienteId++) + ":" + c; }
            }
            case "devicecmd" -> respuestas.add(cuerpo.strip());
            case "querydata" -> guardar("querydata", cuerpo);
            case "alcafi" -> texto = alcafi(q);
            default -> {}
        }
        if (ruta.equals("alcafi") && "audio".equals(q.get("q"))) {
            String frase = q.get("h").equals(audioFaltante) ? null : frases.get(q.get("h"));
            salida = frase == null ? new byte[0] : wav(frase);
            if (frase == null) codigo = 404;
        } else salida = texto.getBytes(StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (cuerpo.isEmpty() ? "" : " [" + recorte(cuerpo) + "]")
            + " -> " + codigo + " " + (salida.length > 200 || ruta.equals("alcafi") && "audio".equals(q.get("q")) ? salida.length + " bytes" : recorte(texto)));
        ex.sendResponseHeaders(codigo, salida.length == 0 ? -1 : salida.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(salida); }
    }

    private String alcafi(Map<String, String> q) {
        String p = q.getOrDefault("pin", "");
        int n = checadas.getOrDefault(p, 0);
        String nombre = empleados.stream().filter(e -> e.pin.equals(p)).map(Empleado::nombre).findFirst().orElse(p);
        switch (q.getOrDefault("q", "")) {
            case "deptos" -> {
                StringBuilder sb = new StringBuilder();
                for (Empleado e : empleados) sb.append("pin=").append(e.pin).append("\tdepto=").append(e.depto).append("\torden=").append(e.orden).append('\n');
                return sb.toString();
            }
            case "estado" -> {
                return "estado=" + (n % 2 == 1 ? "dentro" : "fuera") + "\tahora=" + q.getOrDefault("hora", "") +
                    "\tturno=Matutino\tsera=" + (n % 2 == 1 ? "salida" : "entrada");
            }
            case "checada" -> {
                // The punch at that hour has been received: odd counts are entries, even ones exits.
                String tipo = n == 0 ? "" : n % 2 == 1 ? "entrada" : "salida";
                String voz = (tipo.equals("entrada") ? "Bienvenido, " : "Hasta luego, ") + nombre;
                return "tipo=" + tipo + "\tdetalle=Turno matutino\tvoz=" + voz + "\taudio=" + audio(tipo) + "," + audio(voz);
            }
            default -> { return ""; }
        }
    }

    /** The hash under which [frase]'s audio is served. */
    private String audio(String frase) {
        String h = sha("SHA-1", frase);
        frases.put(h, frase);
        return h;
    }

    /** A WAV of one short tone per character of [frase] (8 kHz, 8-bit mono). */
    private static byte[] wav(String frase) {
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        for (char c : frase.toCharArray())
            for (int i = 0; i < 400; i++) datos.write((int) (128 + 60 * Math.sin(2 * Math.PI * (200 + 4 * (c % 200)) * i / 8000.0)));
        byte[] d = datos.toByteArray();
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.writeBytes("RIFF".getBytes()); ent(w, 36 + d.length, 4); w.writeBytes("WAVEfmt ".getBytes());
        ent(w, 16, 4); ent(w, 1, 2); ent(w, 1, 2); ent(w, 8000, 4); ent(w, 8000, 4); ent(w, 1, 2); ent(w, 8, 2);
        w.writeBytes("data".getBytes()); ent(w, d.length, 4); w.writeBytes(d);
        return w.toByteArray();
    }

    private static void ent(ByteArrayOutputStream w, int v, int bytes) {
        for (int i = 0; i < bytes; i++) w.write((v >> (8 * i)) & 0xFF);
    }

    private void guardar(String tabla, String cuerpo) {
        synchronized (recibido) { recibido.computeIfAbsent(tabla, k -> new ArrayList<>()).add(cuerpo); }
    }

    private static Map<String, String> consulta(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String par : raw.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> kv(String linea) {
        Map<String, String> m = new HashMap<>();
        for (String par : linea.split("\t")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(par.substring(0, i).strip(), par.substring(i + 1).strip());
        }
        return m;
    }

    private static String sha(String algoritmo, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algoritmo).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String recorte(String s) {
        s = s.strip().replace("\n", "\\n").replace("\t", " ");
        return s.length() > 160 ? s.substring(0, 160) + "…" : s;
    }

    public static void main(String[] args) throws IOException {
        ServidorAdms s = new ServidorAdms(Files.readString(Path.of(args[0])));
        int puerto = s.iniciar(Integer.parseInt(args[1]));
        System.out.println("ADMS de prueba en http://127.0.0.1:" + puerto + " (" + s.empleados.size() + " empleados, " + s.comandos.size() + " comandos)");
    }
}
