/*
 * Routes each request by Host header and path to a generator that builds a JSON, RSS or PNG answer
 * from fixed tables and formulas, never from live data. Anything unmatched gets 404 and an error
 * thrown before the reply gets 500, both without a body.
 */
package com.bravenex.emerald;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands for the servers the app fetches from over https: Open-Meteo's forecast and geocoding
 * APIs, the news feeds of NewsPage (and their photo hosts, Bing's news search and the Google News
 * fallback) and the releases API and download of Updater. One HttpsServer on 127.0.0.1:443 answers
 * each host by its Host header and path, computing each answer from the request and its own small
 * data. The hosts reach it through the JVM's hosts file (stubs/rede/hosts) and trust its key
 * (target/rede/servidor.p12, made by keytool at build time) through the JVM's trust store.
 * Run alone: java -cp ... com.bravenex.emerald.ServidorFicticio
 */
public final class ServidorFicticio {

    static final String CHAVE = "target/rede/servidor.p12", SENHA = "emerald";
    /** Pasta das releases: uma subpasta por tag, com o emerald-launcher.apk. */
    static File lancamentos = new File("stubs/lancamentos");
    /** O servidor no ar, guardado nas propriedades da JVM: vale para todo class loader. */
    private static final String NO_AR = "emerald.servidor";

    public static void main(String[] a) throws Exception {
        subir();
        System.out.println("Servidor no ar em https://127.0.0.1:443");
    }

    static synchronized void subir() {
        if (System.getProperties().get(NO_AR) != null) return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(CHAVE)) { ks.load(in, SENHA.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, SENHA.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Inicia o TLS do JDK já, antes que o Robolectric ponha o Conscrypt na frente dos provedores.
            ssl.createSSLEngine();
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "servidor"); t.setDaemon(true); return t; }));
            s.createContext("/", ServidorFicticio::atender);
            s.start();
            System.getProperties().put(NO_AR, s);
        } catch (Exception e) { throw new IllegalStateException("servidor fictício", e); }
    }

    static synchronized void parar() {
        Object s = System.getProperties().remove(NO_AR);
        if (s != null) ((HttpServer) s).stop(0);
    }

    // ---------- roteamento ----------

    static void atender(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getRawPath();
            Map<String, String> q = consulta(x.getRequestURI().getRawQuery());
            byte[] corpo = null;
            String tipo = "application/json; charset=utf-8";
            if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) corpo = previsao(q);
            else if (host.equals("geocoding-api.open-meteo.com") && path.equals("/v1/search")) corpo = cidades(q);
            else if (host.equals("api.github.com") && path.matches("/repos/[^/]+/[^/]+/releases/latest")) corpo = release(path);
            else if (host.equals("github.com") && path.matches("/[^/]+/[^/]+/releases/download/[^/]+/[^/]+")) {
                String[] p = path.split("/");
                // GitHub redirects release downloads to another host, but here the file is served
                // directly with 200.
                File f = new File(new File(lancamentos, p[5]), p[6]);
                if (f.isFile()) { corpo = Files.readAllBytes(f.toPath()); tipo = "application/vnd.android.package-archive"; }
            } else if (path.startsWith("/foto/") || path.matches("/ws/\\d+/foto/.*") || path.equals("/th")) {
                corpo = foto(path + q.getOrDefault("id", ""), q.get("w"), path.matches("/ws/\\d+/.*") ? path.split("/")[2] : null);
                tipo = "image/png";
            } else {
                corpo = feed(host, path, q);
                tipo = "application/rss+xml; charset=utf-8";
            }
            if (corpo == null) { x.sendResponseHeaders(404, -1); return; }
            x.getResponseHeaders().set("Content-Type", tipo);
            x.sendResponseHeaders(200, corpo.length);
            try (OutputStream o = x.getResponseBody()) { o.write(corpo); }
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignorado) {}
        } finally { x.close(); }
    }

    static Map<String, String> consulta(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String par : raw.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String sem(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String js(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    // ---------- previsão do tempo ----------

    static final int[] CODIGOS = {0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95};

    /** Temperatura (°C) num lugar e hora local: mais frio longe do equador, no inverno e de madrugada. */
    static double temp(double lat, double lon, LocalDateTime t) {
        double estacao = Math.cos((t.getDayOfYear() - (lat < 0 ? 15 : 196)) * 2 * Math.PI / 365) * Math.abs(lat) / 6;
        double diaNoite = -Math.cos((t.getHour() - 3) * Math.PI / 12) * 5;
        return Math.round((29 - Math.abs(lat) * 0.45 + estacao + diaNoite + (lon % 3)) * 10) / 10.0;
    }

    static int codigo(double lat, double lon, LocalDateTime t) {
        long h = Math.round(lat * 7 + lon * 13) * 31 + t.toLocalDate().toEpochDay() * 17 + t.getHour() / 6;
        return CODIGOS[(int) Math.floorMod(h, (long) CODIGOS.length)];
    }

    static byte[] previsao(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        boolean f = "fahrenheit".equals(q.get("temperature_unit"));
        // Open-Meteo resolves timezone=auto from the coordinates. Here the offset is longitude/15
        // rounded to whole hours, so -46.63 gives -3.
        int fuso = "auto".equals(q.get("timezone")) ? (int) Math.round(lon / 15) : 0;
        LocalDateTime agora = LocalDateTime.now(ZoneOffset.ofHours(fuso)).withMinute(0).withSecond(0).withNano(0);
        StringBuilder j = new StringBuilder("{\"latitude\":" + lat + ",\"longitude\":" + lon
                + ",\"utc_offset_seconds\":" + fuso * 3600);
        // Unlike Open-Meteo, units are given only for temperature_2m and only under current_units,
        // even when no current block is asked for.
        j.append(",\"current_units\":{\"temperature_2m\":\"").append(f ? "°F" : "°C").append("\"}");
        if (q.containsKey("current")) {
            j.append(",\"current\":{\"time\":").append(js(agora.toString()));
            for (String campo : q.get("current").split(","))
                j.append(",").append(js(campo)).append(":").append(valor(campo, lat, lon, agora, f));
            j.append("}");
        }
        if (q.containsKey("hourly")) {
            int n = Integer.parseInt(q.getOrDefault("forecast_hours", "24"));
            List<LocalDateTime> horas = new ArrayList<>();
            for (int i = 0; i < n; i++) horas.add(agora.plusHours(i));
            j.append(",\"hourly\":").append(serie(q.get("hourly"), horas, lat, lon, f, true));
        }
        if (q.containsKey("daily")) {
            int n = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
            List<LocalDateTime> dias = new ArrayList<>();
            for (int i = 0; i < n; i++) dias.add(agora.toLocalDate().plusDays(i).atStartOfDay());
            j.append(",\"daily\":").append(serie(q.get("daily"), dias, lat, lon, f, false));
        }
        return j.append("}").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String serie(String campos, List<LocalDateTime> ts, double lat, double lon, boolean f, boolean hora) {
        StringBuilder s = new StringBuilder("{\"time\":[");
        for (int i = 0; i < ts.size(); i++)
            s.append(i > 0 ? "," : "").append(js(hora ? ts.get(i).toString() : ts.get(i).toLocalDate().toString()));
        s.append("]");
        for (String c : campos.split(",")) {
            s.append(",").append(js(c)).append(":[");
            for (int i = 0; i < ts.size(); i++) s.append(i > 0 ? "," : "").append(valor(c, lat, lon, ts.get(i), f));
            s.append("]");
        }
        return s.append("}").toString();
    }

    static String valor(String campo, double lat, double lon, LocalDateTime t, boolean f) {
        double c;
        switch (campo) {
            case "temperature_2m": c = temp(lat, lon, t); break;
            case "apparent_temperature": c = temp(lat, lon, t) - 1.5; break;
            case "temperature_2m_max": c = temp(lat, lon, t.withHour(15)); break;
            case "temperature_2m_min": c = temp(lat, lon, t.withHour(3)); break;
            case "weather_code": return String.valueOf(codigo(lat, lon, t));
            case "is_day": return t.getHour() >= 6 && t.getHour() < 18 ? "1" : "0";
            case "relative_humidity_2m": return String.valueOf(Math.floorMod((long) (lat * 10 + t.getHour()), 50L) + 40);
            case "wind_speed_10m": return String.valueOf(Math.abs(lon % 20) + 3);
            // An unknown variable yields JSON null here, where Open-Meteo rejects the request with
            // an error.
            default: return "null";
        }
        return String.valueOf(f ? Math.round((c * 9 / 5 + 32) * 10) / 10.0 : c);
    }

    // ---------- busca de cidades ----------

    /** nome, estado, país, latitude, longitude */
    static final String[][] CIDADES = {
            {"São Paulo", "São Paulo", "Brasil", "-23.5475", "-46.63611"},
            {"São José dos Campos", "São Paulo", "Brasil", "-23.17944", "-45.88694"},
            {"Rio de Janeiro", "Rio de Janeiro", "Brasil", "-22.90642", "-43.18223"},
            {"Curitiba", "Paraná", "Brasil", "-25.42778", "-49.27306"},
            {"Recife", "Pernambuco", "Brasil", "-8.05389", "-34.88111"},
            {"Lisboa", "Lisboa", "Portugal", "38.71667", "-9.13333"},
            {"Porto", "Porto", "Portugal", "41.14961", "-8.61099"},
            {"Porto Alegre", "Rio Grande do Sul", "Brasil", "-30.03306", "-51.23"},
            {"Buenos Aires", "Buenos Aires F.D.", "Argentina", "-34.61315", "-58.37723"},
    };

    static byte[] cidades(Map<String, String> q) {
        String nome = sem(q.getOrDefault("name", "").trim());
        int max = Integer.parseInt(q.getOrDefault("count", "10"));
        StringBuilder r = new StringBuilder();
        int n = 0;
        for (String[] c : CIDADES) {
            // A city matches only when the query is an accent- and case-free prefix of its name,
            // over the nine fixed cities. The ids are 1-based positions in this answer rather than
            // stable place ids.
            if (nome.isEmpty() || !sem(c[0]).startsWith(nome) || n >= max) continue;
            r.append(n++ > 0 ? "," : "").append("{\"id\":").append(n).append(",\"name\":").append(js(c[0]))
                    .append(",\"latitude\":").append(c[3]).append(",\"longitude\":").append(c[4])
                    .append(",\"country\":").append(js(c[2])).append(",\"admin1\":").append(js(c[1])).append("}");
        }
        String j = n == 0 ? "{\"generationtime_ms\":0.2}" : "{\"results\":[" + r + "],\"generationtime_ms\":0.4}";
        return j.getBytes(StandardCharsets.UTF_8);
    }

    // ---------- releases ----------

    static File ultima() {
        File melhor = null;
        File[] tags = lancamentos.listFiles(File::isDirectory);
        for (File t : tags == null ? new File[0] : tags)
            if (new File(t, "emerald-launcher.apk").isFile()
                    && (melhor == null || compara(t.getName(), melhor.getName()) > 0)) melhor = t;
        return melhor;
    }

    static int compara(String a, String b) {
        String[] x = a.replaceFirst("^v", "").split("\\."), y = b.replaceFirst("^v", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * GitHub returns the release marked latest. Here it is the highest numeric tag folder that
     * holds the apk, whatever the owner and repo. The answer carries only a few of GitHub's
     * fields, and there is a 404 without a body when no such folder exists.
     */
    static byte[] release(String path) {
        File t = ultima();
        if (t == null) return null;
        String[] p = path.split("/");
        File apk = new File(t, "emerald-launcher.apk");
        String url = "https://github.com/" + p[2] + "/" + p[3] + "/releases/download/" + t.getName() + "/" + apk.getName();
        return ("{\"tag_name\":" + js(t.getName()) + ",\"name\":" + js("Emerald " + t.getName())
                + ",\"assets\":[{\"name\":" + js(apk.getName()) + ",\"size\":" + apk.length()
                + ",\"browser_download_url\":" + js(url) + "}]}").getBytes(StandardCharsets.UTF_8);
    }

    // ---------- notícias ----------

    /** tema, título, fonte, host da foto ("" = sem foto) */
    static final String[][] NOTICIAS = {
            {"brasil", "Chuva forte deixa cidades do Sul em alerta", "CNN Brasil", "s2.glbimg.com"},
            {"brasil", "Congresso aprova novo marco do saneamento", "CNN Brasil", ""},
            {"mundo", "Cúpula do clima termina com acordo sobre florestas", "g1", "s2.glbimg.com"},
            {"mundo", "Eleições na Europa mudam o mapa do parlamento", "BBC Brasil", "ichef.bbci.co.uk"},
            {"tecnologia", "Celulares dobráveis ficam mais baratos neste ano", "g1", "s2.glbimg.com"},
            {"tecnologia", "Nova versão do Android chega aos primeiros aparelhos", "Tecmundo", "s2.glbimg.com"},
            {"tecnologia", "Fórmula 1 testa telemetria com inteligência artificial", "Tecmundo", ""},
            {"ciencia", "Telescópio encontra água em planeta distante", "g1", "s2.glbimg.com"},
            {"ciencia", "Vacina contra dengue entra na rede pública", "g1", ""},
            {"negocios", "Dólar fecha em queda com dados de emprego", "g1", "s2.glbimg.com"},
            {"esportes", "Brasil vence e lidera as eliminatórias", "ge", "s2.glbimg.com"},
            {"esportes", "Fórmula 1: corrida em Interlagos bate recorde de público", "ge", "s2.glbimg.com"},
            {"entretenimento", "Festival de cinema anuncia os filmes da mostra", "Omelete", "s2.glbimg.com"},
            {"saude", "Caminhar meia hora por dia reduz risco do coração", "g1", ""},
    };

    /** host e caminho do feed → tema e fonte que ele publica ("*" = qualquer fonte) */
    static final String[][] FEEDS = {
            {"www.cnnbrasil.com.br/feed/", "brasil", "CNN Brasil"},
            {"g1.globo.com/rss/g1/mundo/", "mundo", "g1"},
            {"feeds.bbci.co.uk/portuguese/rss.xml", "mundo", "BBC Brasil"},
            {"g1.globo.com/rss/g1/tecnologia", "tecnologia", "g1"},
            {"rss.tecmundo.com.br/feed", "tecnologia", "Tecmundo"},
            {"g1.globo.com/rss/g1/ciencia-e-saude", "ciencia,saude", "g1"},
            {"g1.globo.com/rss/g1/economia", "negocios", "g1"},
            {"ge.globo.com/rss/ge", "esportes", "ge"},
            {"g1.globo.com/rss/g1/pop-arte/", "entretenimento", "g1"},
            {"www.xataka.com/feedburner.xml", "tecnologia", "*"},
            {"feeds.bbci.co.uk/mundo/rss.xml", "mundo", "*"},
            {"feeds.elpais.com/mrss-s/pages/ep/site/elpais.com/portada", "brasil,mundo", "*"},
            {"www.infobae.com/arc/outboundfeeds/rss/", "mundo,negocios", "*"},
    };

    /** editoria do Google News → tema */
    static final String[][] EDITORIAS = {{"NATION", "brasil"}, {"WORLD", "mundo"}, {"TECHNOLOGY", "tecnologia"},
            {"SCIENCE", "ciencia"}, {"BUSINESS", "negocios"}, {"SPORTS", "esportes"},
            {"ENTERTAINMENT", "entretenimento"}, {"HEALTH", "saude"}};

    static byte[] feed(String host, String path, Map<String, String> q) {
        List<String[]> itens = new ArrayList<>();
        boolean busca = false, google = host.equals("news.google.com");
        // A search matches an accent- and case-free substring of topic plus title, and an empty
        // query finds nothing.
        if (host.equals("www.bing.com") && path.equals("/news/search") || google && path.equals("/rss/search")) {
            String termo = sem(q.getOrDefault("q", ""));
            for (String[] n : NOTICIAS) if (!termo.isEmpty() && sem(n[0] + " " + n[1]).contains(termo)) itens.add(n);
            busca = !google;
        } else if (google && (path.equals("/rss") || path.startsWith("/rss/headlines/section/topic/"))) {
            String tema = null;
            for (String[] e : EDITORIAS) if (path.endsWith("/" + e[0])) tema = e[1];
            // An unknown Google News section, or the bare /rss path, lists every item.
            for (String[] n : NOTICIAS) if (tema == null || n[0].equals(tema)) itens.add(n);
        } else {
            String[] achado = null;
            for (String[] f : FEEDS) if (f[0].equals(host + path)) achado = f;
            if (achado == null) return null;
            for (String[] n : NOTICIAS)
                if (Arrays.asList(achado[1].split(",")).contains(n[0]) && (achado[2].equals("*") || achado[2].equals(n[2])))
                    itens.add(n);
        }
        // Dates are synthetic: the n-th table entry is dated (n+1)×47 minutes before now, so the
        // order follows the table, not real publication.
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:News=\"https://www.bing.com/news/search\">"
                + "<channel><title>" + host + "</title><link>https://" + host + "/</link>");
        for (String[] n : itens) {
            int i = Arrays.asList(NOTICIAS).indexOf(n);
            String slug = sem(n[1]).replaceAll("[^a-z0-9]+", "-");
            String foto = n[3].isEmpty() ? null : "https://" + n[3] + (n[3].startsWith("ichef") ? "/ws/240" : "") + "/foto/" + slug + ".png";
            x.append("<item><title>").append(esc(google ? n[1] + " - " + n[2] : n[1])).append("</title>")
                    .append("<link>https://").append(host).append("/noticia/").append(slug).append("</link>")
                    .append("<pubDate>").append(rfc.format(new java.util.Date(System.currentTimeMillis() - (i + 1) * 47 * 60_000L))).append("</pubDate>");
            if (busca) {
                x.append("<News:Source>").append(esc(n[2])).append("</News:Source>");
                if (foto != null) x.append("<News:Image>https://www.bing.com/th?id=").append(slug).append("</News:Image>");
            } else {
                if (google) x.append("<source url=\"https://").append(host).append("\">").append(esc(n[2])).append("</source>");
                if (foto != null) x.append("<media:content url=\"").append(foto).append("\" medium=\"image\"/>");
            }
            x.append("</item>");
        }
        return x.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

    /** Foto de espera: um retângulo de uma cor só, a cor tirada do nome da foto. */
    static byte[] foto(String nome, String w, String ws) throws Exception {
        // Real image hosts serve the requested width. Here the width is a fifth of w or of the
        // /ws/ number, else 160, so w=240 gives a 48×27 PNG in one colour taken from the name's
        // hash.
        int largura = w != null ? Integer.parseInt(w) / 5 : ws != null ? Integer.parseInt(ws) / 5 : 160;
        BufferedImage b = new BufferedImage(largura, largura * 9 / 16, BufferedImage.TYPE_INT_RGB);
        int cor = 0x404040 | (nome.hashCode() & 0xBFBFBF);
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) b.setRGB(x, y, cor);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }
}
