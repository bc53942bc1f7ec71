/*
 * Finds installed icon packs by querying activities that answer known launcher theme actions. For
 * a chosen pack, it reads the appfilter XML into a component-to-drawable map, plus background,
 * mask, overlay and scale settings. Loaded packs are kept in a synchronized static cache keyed by
 * package name; abrir creates and loads an instance on a miss, and esquecer empties the cache.
 * After loading, desenhoPara picks a drawable name for an app component, and desenho or bitmap
 * turn that name into an image from the pack's own Resources.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lê um pacote de ícones instalado como recurso externo: pega o
 * appfilter.xml e resolve drawables por nome.
 */
final class IconPack {

    /**
     * One installed pack as built by instalados: its package name and its application label.
     */
    static final class Info {
        String pkg;
        String nome;
    }

    /** Ações usadas por pacotes de ícones/temas. */
    static final String[] ACOES = {
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.anddoes.launcher.THEME",
            "ginlemon.smartlauncher.THEMES",
            "com.dlto.atom.launcher.THEME",
            "net.oneplus.launcher.icons.ACTION_PICK_ICON",
            "app.lawnchair.icons.THEMED_ICON"
    };

    /** Lista os pacotes de ícones instalados (por ação). */
    static List<Info> instalados(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Keyed by package so that a pack answering several actions appears once, labelled from
        // the first ResolveInfo seen for it.
        Map<String, Info> mapa = new HashMap<>();
        for (String acao : ACOES) {
            List<ResolveInfo> ris = pm.queryIntentActivities(
                    new Intent(acao), PackageManager.GET_META_DATA);
            for (ResolveInfo ri : ris) {
                String pacote = ri.activityInfo.packageName;
                if (!mapa.containsKey(pacote)) {
                    Info i = new Info();
                    i.pkg = pacote;
                    i.nome = String.valueOf(
                            ri.activityInfo.applicationInfo.loadLabel(pm));
                    mapa.put(pacote, i);
                }
            }
        }
        List<Info> lista = new ArrayList<>(mapa.values());
        // HashMap iteration order is arbitrary, so this case-insensitive sort by label gives the
        // list its only stable order.
        Collections.sort(lista, new Comparator<Info>() {
            @Override public int compare(Info a, Info b) {
                return a.nome.compareToIgnoreCase(b.nome);
            }
        });
        return lista;
    }

    /**
     * Read and written only inside the synchronized abrir and esquecer. Instances whose Resources
     * could not be obtained are never stored here.
     */
    private static final Map<String, IconPack> abertos = new HashMap<>();

    final String pkg;
    Resources res;
    /** chave "pacote/Classe" -> nome do drawable. */
    final Map<String, String> mapa = new HashMap<>();
    /** Drawables do iconback, na ordem do pacote. */
    final List<String> fundos = new ArrayList<>();
    /** iconmask e iconupon. */
    String mascara;
    String sobreposicao;
    /** Fator do <scale>. */
    float escala = 1f;
    boolean carregado;

    IconPack(String pkg) { this.pkg = pkg; }

    /** Carrega o XML do pacote (uma vez por instância). */
    void carregar(Context ctx) {
        if (carregado) return;
        // Set before any work, so a failed or partial load is not retried on the same instance.
        carregado = true;
        try {
            res = ctx.getPackageManager().getResourcesForApplication(pkg);
        } catch (Exception e) { return; }
        InputStream in = null;
        XmlResourceParser xml = null;
        try {
            // A compiled res/xml/appfilter is preferred. Otherwise the assets file is read with a
            // generic pull parser as UTF-8.
            int id = res.getIdentifier("appfilter", "xml", pkg);
            XmlPullParser p;
            if (id != 0) {
                p = xml = res.getXml(id);
            } else {
                in = res.getAssets().open("appfilter.xml");
                p = XmlPullParserFactory.newInstance().newPullParser();
                p.setInput(in, "UTF-8");
            }
            // An exception while parsing ends the loop at the outer catch, so entries read up to
            // that point are kept.
            for (int ev = p.getEventType();
                 ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                String tag = p.getName();
                if ("item".equals(tag)) {
                    String c = p.getAttributeValue(null, "component");
                    String d = p.getAttributeValue(null, "drawable");
                    if (c != null && d != null) {
                        String chave = limparComponente(c);
                        // When the same component is listed twice, the first item wins and later
                        // ones are ignored.
                        if (chave != null && !mapa.containsKey(chave)) {
                            mapa.put(chave, d);
                        }
                    }
                } else if ("iconback".equals(tag)) {
                    // Every attribute whose name starts with "img" is appended in document order.
                    // A second iconback tag adds to the same list rather than replacing it.
                    for (int i = 0; i < p.getAttributeCount(); i++) {
                        if (p.getAttributeName(i).startsWith("img")) {
                            fundos.add(p.getAttributeValue(i));
                        }
                    }
                } else if ("iconmask".equals(tag)) {
                    // Only img1 is read, and a later iconmask tag overwrites an earlier one.
                    mascara = p.getAttributeValue(null, "img1");
                } else if ("iconupon".equals(tag)) {
                    sobreposicao = p.getAttributeValue(null, "img1");
                } else if ("scale".equals(tag)) {
                    try {
                        // A missing factor makes parseFloat throw on null, and bad text throws
                        // NumberFormatException. Both are swallowed, so escala keeps its previous
                        // value (1 by default).
                        escala = Float.parseFloat(
                                p.getAttributeValue(null, "factor"));
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The asset stream or the XML resource parser, whichever was opened, is closed.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (xml != null) xml.close();
        }
    }

    /**
     * Takes the text between the braces and expands a class name that starts with a dot, e.g.
     * "ComponentInfo{com.a/.Main}" becomes "com.a/com.a.Main". Returns null when there is no '{',
     * when '}' is missing or comes before '{', or when the content has no '/'.
     */
    static String limparComponente(String c) {
        int a = c.indexOf('{');
        int b = c.indexOf('}');
        if (a < 0 || b < a) return null;
        String s = c.substring(a + 1, b);
        int bar = s.indexOf('/');
        if (bar < 0) return null;
        String pkg = s.substring(0, bar);
        String cls = s.substring(bar + 1);
        if (cls.startsWith(".")) cls = pkg + cls;
        return pkg + "/" + cls;
    }

    /** Nome do drawable para um componente, ou o de outro componente do mesmo pacote. */
    String desenhoPara(String pacote, String classe) {
        // Exact key first. The fallback returns the first key with the same package prefix in
        // HashMap order, so the sibling chosen is arbitrary when several match.
        String d = mapa.get(pacote + "/" + classe);
        if (d == null) {
            // qualquer componente do mesmo pacote
            String prefixo = pacote + "/";
            for (Map.Entry<String, String> e : mapa.entrySet()) {
                if (e.getKey().startsWith(prefixo)) { d = e.getValue(); break; }
            }
        }
        return d;
    }

    /** Resolve um nome de drawable para Drawable do pacote externo. */
    Drawable desenho(String nome) {
        if (res == null || nome == null) return null;
        int id = res.getIdentifier(nome, "drawable", pkg);
        // Falls back to the mipmap type when no drawable has that name.
        if (id == 0) id = res.getIdentifier(nome, "mipmap", pkg);
        if (id == 0) return null;
        try { return res.getDrawable(id, null); }
        catch (Exception e) { return null; }
    }

    /** Resolve um nome de drawable para Bitmap decodificado. */
    Bitmap bitmap(String nome) {
        if (res == null || nome == null) return null;
        // Looks only in the drawable type, unlike desenho. decodeResource also returns null for
        // resources it cannot decode as a bitmap.
        int id = res.getIdentifier(nome, "drawable", pkg);
        if (id == 0) return null;
        try { return BitmapFactory.decodeResource(res, id); }
        catch (Exception e) { return null; }
    }

    /**
     * Devolve todos os drawables do pacote: os do drawable.xml e,
     * além deles, os do mapa.
     */
    List<String> todosDesenhos() {
        // Keeps the first occurrence of each name: names from drawable.xml come first, then map
        // values not already present.
        Set<String> nomes = new LinkedHashSet<>();
        if (res != null) {
            try {
                int id = res.getIdentifier("drawable", "xml", pkg);
                if (id != 0) {
                    // The parser is closed by try-with-resources. A parse error drops the rest of
                    // drawable.xml but still adds the map's names.
                    try (XmlResourceParser p = res.getXml(id)) {
                        for (int ev = p.getEventType();
                             ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                            if (ev != XmlPullParser.START_TAG) continue;
                            if ("item".equals(p.getName())) {
                                String d = p.getAttributeValue(null, "drawable");
                                if (d != null) nomes.add(d);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        nomes.addAll(mapa.values());
        return new ArrayList<>(nomes);
    }

    /** Obtém/abre o pacote (com cache). */
    static synchronized IconPack abrir(Context ctx, String pacote) {
        // Null or empty names return null without touching the cache.
        if (pacote == null || pacote.isEmpty()) return null;
        IconPack p = abertos.get(pacote);
        if (p == null) {
            p = new IconPack(pacote);
            p.carregar(ctx);
            // A failed load is not cached, so the next call retries with a fresh instance.
            if (p.res == null) return null;
            abertos.put(pacote, p);
        }
        return p;
    }

    /**
     * Later abrir calls reload packs from scratch. Instances already returned to callers keep
     * working.
     */
    static synchronized void esquecer() { abertos.clear(); }
}
