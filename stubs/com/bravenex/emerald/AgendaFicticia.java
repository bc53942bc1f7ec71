/*
 * Imitates the calendar provider with an in-memory list. Events are numbered 1, 2, 3 in insertion
 * order.
 */
package com.bravenex.emerald;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * O provedor da agenda do celular (autoridade de CalendarContract): guarda os eventos que um
 * app de agenda insere em Events e responde às consultas de Instances (as ocorrências entre
 * dois instantes), com as colunas e a ordem pedidas.
 */
public class AgendaFicticia extends ContentProvider {

    final List<ContentValues> eventos = new ArrayList<>();

    /** Registra o provedor na autoridade da agenda e o devolve. */
    static AgendaFicticia instalar() {
        return Robolectric.setupContentProvider(AgendaFicticia.class, CalendarContract.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        ContentValues e = new ContentValues(v);
        e.put(CalendarContract.Events._ID, (long) eventos.size() + 1);
        eventos.add(e);
        getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventos.size());
    }

    /**
     * Unlike the real provider, the selection and its arguments are ignored, and only the time
     * window in the path filters.
     */
    @Override public Cursor query(Uri uri, String[] colunas, String sel, String[] args, String ordem) {
        // instances/when/<início>/<fim>: os eventos que cruzam a janela, na ordem crescente pedida
        List<String> p = uri.getPathSegments();
        long de = Long.parseLong(p.get(2)), ate = Long.parseLong(p.get(3));
        List<ContentValues> achados = new ArrayList<>();
        for (ContentValues e : eventos)
            if (e.getAsLong(CalendarContract.Events.DTSTART) < ate
                    && e.getAsLong(CalendarContract.Events.DTEND) > de) achados.add(e);
        if (ordem != null) achados.sort(Comparator.comparingLong(e -> numero(valor(e, ordem.trim().split("\\s+")[0]))));
        MatrixCursor c = new MatrixCursor(colunas);
        for (ContentValues e : achados) {
            Object[] linha = new Object[colunas.length];
            for (int i = 0; i < colunas.length; i++) linha[i] = valor(e, colunas[i]);
            c.addRow(linha);
        }
        return c;
    }

    /** A coluna de Instances tirada do evento: begin/end são o início/fim, event_id é o id. */
    static Object valor(ContentValues e, String coluna) {
        switch (coluna) {
            case CalendarContract.Instances.BEGIN: return e.get(CalendarContract.Events.DTSTART);
            case CalendarContract.Instances.END: return e.get(CalendarContract.Events.DTEND);
            case CalendarContract.Instances.EVENT_ID: return e.get(CalendarContract.Events._ID);
            default: return e.get(coluna);
        }
    }

    static long numero(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Delete and update change nothing and report zero rows, unlike the real provider.
     */
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
