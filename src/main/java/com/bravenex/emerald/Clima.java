/*
 * Fetches and caches weather for the saved coordinates, keeping the latest reading in static
 * fields that the whole app shares. atualizar first restores the stored raw JSON through
 * carregarGuardado. Unless a fetch is already running or the last reading is under 30 minutes old,
 * it then downloads on a worker thread and posts the parsed object to the main thread, where ler
 * fills the fields, the raw text is saved and the listeners in ouvintes run. buscarCidade does a
 * separate geocoding lookup and calls back on the main thread. descricao and glifo turn a weather
 * code into a label or an illustration name.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clima (Open-Meteo): atual + previsão diária + próximas 12h. Dados brutos
 * guardados nas preferências e atualizados em segundo plano no máximo a cada
 * 30 min, salvo quando forçado.
 */
final class Clima
{
    // Clima atual
    static int temperatura = Integer.MIN_VALUE;
    /**
     * maxima and minima are taken from index 0 of the daily arrays; codigo is the current code
     * passed to descricao and glifo.
     */
    static int codigo, maxima, minima;
    static boolean dia = true;
    /**
     * These are whole numbers rounded from the API doubles; temperatures are in Fahrenheit when
     * the unidade preference is "f".
     */
    static int sensacao, umidade, vento;

    // Próximas horas (hourly)
    static int[] horaTemp = new int[0];
    /**
     * The hora* arrays run in parallel: index i of each one describes the same hourly point, and
     * ler replaces them together.
     */
    static int[] horaCod = new int[0];
    static boolean[] horaDia = new boolean[0];
    static String[] horaNome = new String[0]; // ex.: "14h"
    /** Epoch (ms) do horário local de cada ponto horário. */
    static long[] horaData = new long[0];

    // Previsão diária (daily)
    static int[] diaMax = new int[0];
    static int[] diaMin = new int[0];
    static int[] diaCod = new int[0];
    /** Meia-noite (epoch ms) da data local de cada dia. */
    static long[] diaData = new long[0];

    /**
     * Epoch ms of the last successful reading; the 30-minute throttle in atualizar compares
     * against it.
     */
    static long quando;
    static boolean buscando;
    /**
     * Run on the main thread after each successful fetch; the list is copied before iterating, so
     * a listener may change it while running.
     */
    static final List<Runnable> ouvintes = new ArrayList<>();
    private static final Handler main =
            new Handler(Looper.getMainLooper());

    /**
     * Integer.MIN_VALUE in temperatura marks "no reading"; esquecer resets to it.
     */
    static boolean temDados() { return temperatura != Integer.MIN_VALUE; }
    static String grau() { return temperatura + "°"; }

    /** Carrega a leitura guardada (sem rede). */
    static void carregarGuardado()
    {
        // Returns early once a reading exists, so the stored JSON is parsed only while there is no
        // data. Parse errors are swallowed.
        if (temDados()) return;
        try {
            String b = Prefs.sp.getString("clima_bruto", "");
            if (!b.isEmpty()) {
                ler(new JSONObject(b));
                quando = Prefs.sp.getLong("clima_quando", 0L);
            }
        } catch (Exception ignored) {}
    }

    private static void ler(JSONObject j) throws Exception
    {
        // current and daily are required: getJSONObject throws if either is missing and the read
        // is abandoned. hourly further down is optional.
        JSONObject cur = j.getJSONObject("current");
        JSONObject daily = j.getJSONObject("daily");

        temperatura = (int) Math.round(cur.getDouble("temperature_2m"));
        codigo = cur.getInt("weather_code");
        dia = cur.optInt("is_day", 1) == 1;
        // Optional current fields fall back to defaults: apparent temperature to the actual one,
        // humidity and wind to 0, and is_day to daytime.
        sensacao = (int) Math.round(cur.optDouble("apparent_temperature", temperatura));
        umidade = cur.optInt("relative_humidity_2m", 0);
        vento = (int) Math.round(cur.optDouble("wind_speed_10m", 0));

        JSONArray dMax = daily.getJSONArray("temperature_2m_max");
        JSONArray dMin = daily.getJSONArray("temperature_2m_min");
        JSONArray dCod = daily.getJSONArray("weather_code");
        JSONArray dTim = daily.getJSONArray("time");
        maxima = (int) Math.round(dMax.getDouble(0));
        minima = (int) Math.round(dMin.getDouble(0));
        // All daily arrays are sized from the length of time, so a shorter max, min or code array
        // throws partway through.
        int n = dTim.length();
        diaMax = new int[n];
        diaMin = new int[n];
        diaCod = new int[n];
        diaData = new long[n];
        SimpleDateFormat dfDia =
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        for (int i = 0; i < n; i++) {
            diaMax[i] = (int) Math.round(dMax.getDouble(i));
            diaMin[i] = (int) Math.round(dMin.getDouble(i));
            diaCod[i] = dCod.getInt(i);
            // SimpleDateFormat parses in the device's default time zone, which gives local
            // midnight for that date.
            diaData[i] = dfDia.parse(dTim.getString(i)).getTime();
        }

        // Próximas horas, vindas do hourly (opcional)
        JSONObject hourly = j.optJSONObject("hourly");
        if (hourly != null) {
            JSONArray hTim = hourly.getJSONArray("time");
            JSONArray hTmp = hourly.getJSONArray("temperature_2m");
            JSONArray hCod = hourly.getJSONArray("weather_code");
            JSONArray hDia = hourly.getJSONArray("is_day");
            int h = hTim.length();
            horaTemp = new int[h];
            horaCod = new int[h];
            horaDia = new boolean[h];
            horaNome = new String[h];
            horaData = new long[h];
            SimpleDateFormat dfHora =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT);
            for (int i = 0; i < h; i++) {
                horaTemp[i] = (int) Math.round(hTmp.getDouble(i));
                horaCod[i] = hCod.getInt(i);
                horaDia[i] = hDia.getInt(i) == 1;
                String s = hTim.getString(i); // formato yyyy-MM-ddTHH:mm
                // Keeps the two hour digits after 'T', so a time ending in T14:00 becomes "14h".
                horaNome[i] = s.substring(s.indexOf('T') + 1, s.indexOf('T') + 3) + "h";
                try {
                    // A bad timestamp stores 0 for that point instead of aborting the whole read.
                    horaData[i] = dfHora.parse(s).getTime();
                } catch (Exception e) {
                    horaData[i] = 0;
                }
            }
        }
    }

    static void atualizar(Context ctx, boolean forcar)
    {
        // Restores the cached reading first, so data and quando are available even when no
        // download follows.
        carregarGuardado();
        // Without saved coordinates there is nothing to fetch, and a running download blocks a
        // second one.
        if (Prefs.s("lat").isEmpty() || buscando) return;
        // Example: a reading from 20 minutes ago (1,200,000 ms < 1,800,000) is kept unless forcar
        // is true.
        if (!forcar && System.currentTimeMillis() - quando < 30 * 60 * 1000) return;

        buscando = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    final String lat = Prefs.s("lat");
                    final String lon = Prefs.s("lon");

                    String u = "https://api.open-meteo.com/v1/forecast"
                            + "?latitude=" + lat + "&longitude=" + lon
                            + "&current=temperature_2m,weather_code,is_day,"
                            + "apparent_temperature,relative_humidity_2m,"
                            + "wind_speed_10m&hourly=temperature_2m,"
                            + "weather_code,is_day&forecast_hours=12"
                            + "&daily=weather_code,temperature_2m_max,"
                            + "temperature_2m_min&timezone=auto&forecast_days=6";
                    // The unit is part of the request, so the stored raw JSON keeps whichever unit
                    // was active at fetch time.
                    if ("f".equals(Prefs.s("unidade"))) {
                        u += "&temperature_unit=fahrenheit";
                    }
                    final String bruto = baixar(u);
                    // Parsing on the worker thread means a malformed response fails here and
                    // nothing is posted.
                    final JSONObject j = new JSONObject(bruto);

                    main.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If ler fails, quando and the saved copy stay as they were and no
                            // listener runs.
                            try { ler(j); } catch (Exception e) { return; }
                            quando = System.currentTimeMillis();
                            // Stores the raw text for carregarGuardado and removes the clima_cache
                            // key.
                            Prefs.sp.edit()
                                    .putString("clima_bruto", bruto)
                                    .putLong("clima_quando", quando)
                                    .remove("clima_cache")
                                    .apply();
                            for (Runnable r : new ArrayList<>(ouvintes)) r.run();
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    // Cleared whether the download succeeded or failed, so a later atualizar can
                    // try again.
                    buscando = false;
                }
            }
        }).start();
    }

    /**
     * After this, carregarGuardado finds nothing and quando is 0, so the next atualizar fetches
     * straight away.
     */
    static void esquecer()
    {
        temperatura = Integer.MIN_VALUE;
        quando = 0;
        Prefs.sp.edit().remove("clima_cache").remove("clima_bruto")
                .remove("clima_quando").apply();
    }

    /** Geocoding Open-Meteo: cidade digitada → lista com coordenadas. */
    interface Cidades { void achou(List<String[]> cidades); } // {nome, lat, lon}

    static void buscarCidade(final String nome, final Cidades cb)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<String[]> r = new ArrayList<>();
                try {
                    String lang = T.espanhol ? "es" : "pt";
                    JSONObject j = new JSONObject(baixar(
                            "https://geocoding-api.open-meteo.com/v1/search?count=8"
                                    + "&language=" + lang + "&name="
                                    + URLEncoder.encode(nome, "UTF-8")));
                    JSONArray arr = j.optJSONArray("results");
                    // A missing results array means no matches. Each match becomes {label, lat,
                    // lon}, and region and country are added only when present: name A, admin1 B
                    // and country C give "A, B · C".
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        String cid = o.optString("name");
                        String est = o.optString("admin1", "");
                        String pais = o.optString("country", "");
                        r.add(new String[]{
                                cid + (est.isEmpty() ? "" : ", " + est)
                                        + (pais.isEmpty() ? "" : " · " + pais),
                                String.valueOf(o.getDouble("latitude")),
                                String.valueOf(o.getDouble("longitude"))});
                    }
                } catch (Exception ignored) {}
                // Posted even after an exception, so cb always gets a list on the main thread,
                // which may be partial or empty.
                main.post(new Runnable()
                {
                    @Override
                    public void run() { cb.achou(r); }
                });
            }
        }).start();
    }

    /**
     * Reads the whole response into memory and decodes it as UTF-8; an HTTP error status makes
     * getInputStream throw, which callers treat as a failure.
     */
    static String baixar(String url) throws Exception
    {
        HttpURLConnection c =
                (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 15 s per read, so a stalled server ends the worker thread with an
        // exception instead of hanging it.
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "Emerald-Launcher");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Runs whether reading succeeded or not, releasing the connection.
            c.disconnect();
        }
    }

    static String descricao(int c)
    {
        // Ranges are checked in order; a code that none of them covers, such as 4–44 or 58–60,
        // falls through to the generic label.
        if (c == 0) return T.t("Céu limpo");
        if (c <= 2) return T.t("Poucas nuvens");
        if (c == 3) return T.t("Nublado");
        if (c == 45 || c == 48) return T.t("Neblina");
        if (c >= 51 && c <= 57) return T.t("Garoa");
        if (c >= 61 && c <= 67) return T.t("Chuva");
        if (c >= 71 && c <= 77) return T.t("Neve");
        if (c >= 80 && c <= 82) return T.t("Pancadas de chuva");
        if (c >= 85 && c <= 86) return T.t("Neve");
        if (c >= 95) return T.t("Tempestade");
        return T.t("Tempo instável");
    }

    /** Tipo de ilustração: sol, lua, nuvem, chuva, neve, nevoa, raio. */
    static String glifo(int c)
    {
        // Only code 0 depends on the time: 06:00–17:59 on the device clock gives "sol" and any
        // other hour gives "lua", without looking at the dia field.
        if (c == 0) {
            // Céu limpo: sol ou lua conforme a hora atual.
            int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            return hora >= 6 && hora < 18 ? "sol" : "lua";
        }
        // Codes 1–3 give "nuvem"; any code not matched below, drizzle included, falls back to
        // "chuva".
        if (c <= 3) return "nuvem";
        if (c == 45 || c == 48) return "nevoa";
        if (c >= 71 && c <= 77 || c == 85 || c == 86) return "neve";
        if (c >= 95) return "raio";
        return "chuva";
    }

}
