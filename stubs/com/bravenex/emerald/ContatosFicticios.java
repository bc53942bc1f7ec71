/*
 * Unlike the real contacts provider, this one answers only two queries: the name filter and the
 * phone numbers of one contact id. Any other URI, or a Phone selection other than "contact_id=?",
 * throws IllegalArgumentException. Rows are added only through adicionar, never through the
 * provider's insert.
 */
package com.bravenex.emerald;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (ContactsContract): holds the contacts that a test
 * adds and answers the two queries of the search: the contacts with a word of the name starting
 * with the filter (most contacted first when asked), and the numbers of one contact.
 */
public class ContatosFicticios extends ContentProvider {

    /** {id, nome, telefone ou null, vezes contatado} */
    private final List<Object[]> contatos = new ArrayList<>();

    long adicionar(String nome, String telefone, int vezes) {
        long id = contatos.size() + 1;
        contatos.add(new Object[]{id, nome, telefone, vezes});
        return id;
    }

    private static String simples(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] colunas, String sel, String[] args, String ordem) {
        List<Object[]> achados = new ArrayList<>();
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 3 && seg.get(0).equals("contacts") && seg.get(1).equals("filter")) {
            String f = simples(seg.get(2));
            for (Object[] c : contatos)
                for (String palavra : simples((String) c[1]).split("\\s+"))
                    if (palavra.startsWith(f)) { achados.add(c); break; }
            // Only this exact order string sorts, most contacted first. Any other sort order
            // leaves the rows in insertion order, whereas the real provider applies the order it
            // is given.
            if ((Contacts.TIMES_CONTACTED + " DESC").equals(ordem))
                achados.sort((a, b) -> (Integer) b[3] - (Integer) a[3]);
        } else if (uri.equals(Phone.CONTENT_URI) && (Phone.CONTACT_ID + "=?").equals(sel)) {
            for (Object[] c : contatos)
                if (String.valueOf(c[0]).equals(args[0]) && c[2] != null) achados.add(c);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        MatrixCursor r = new MatrixCursor(colunas);
        for (Object[] c : achados) {
            Object[] linha = new Object[colunas.length];
            for (int i = 0; i < colunas.length; i++) linha[i] = valor(c, colunas[i]);
            r.addRow(linha);
        }
        return r;
    }

    private static Object valor(Object[] c, String coluna) {
        switch (coluna) {
            case Contacts._ID: return c[0];
            case Contacts.DISPLAY_NAME: return c[1];
            case Contacts.HAS_PHONE_NUMBER: return c[2] == null ? 0 : 1;
            case Phone.NUMBER: return c[2];
            // Only four projection columns are served. Any other column throws here, while the
            // real provider offers many more.
            default: throw new IllegalArgumentException("Invalid column " + coluna);
        }
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Writes through the resolver throw UnsupportedOperationException here, whereas the real
     * contacts provider accepts them.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
