/*
 * Tests the backup screens. The first test fills preferences, a rename, a home item and stored
 * weather, and saves through SettingsActivity and SeletorDeArquivos. It then changes all of these,
 * restores the file and checks that each came back. The second test restores a JSON file without
 * the app's marker and expects a refusal with nothing applied.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Backup e restauração: o arquivo vai e volta pelo seletor de documentos (REQ 21 e 22). */
public class BackupTest extends Base {

    /**
     * Raw weather JSON whose current temperature is 21.4; after restore it must read back as 21.
     */
    static final String CLIMA = "{\"current\":{\"temperature_2m\":21.4,\"weather_code\":2},"
            + "\"daily\":{\"temperature_2m_max\":[25],\"temperature_2m_min\":[16],"
            + "\"weather_code\":[2],\"time\":[\"2026-12-16\"]}}";

    @Test public void salvarERestaurarDevolveAjustesAppsETela() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        // duas sequências de letras de 2 bytes, desencontradas em 1 byte: um limite de 8 KB cai
        // no meio de uma letra
        String nota = "ã".repeat(4100) + "o" + "ã".repeat(4100);
        Prefs.put("colunas", 5);
        Prefs.put("nota", nota);
        Prefs.sp.edit().putString("clima_bruto", CLIMA).putLong("clima_quando", 1765800000123L).commit();
        l.store.renomear(l.store.acharPacote("com.exemplo.camera"), "Câmera do João");
        l.adicionarNaTela(l.store.acharPacote("com.exemplo.notas"));
        rodar();
        SettingsActivity a = AjustesTest.abrir("backup");
        tocar(a.raiz, "Salvar backup");
        File arq = SeletorDeArquivos.responder(a, null);
        assertEquals("Backup salvo", ShadowToast.getTextOfLatestToast());
        assertTrue("passa de 16 KB", arq.length() > 2 * 8192);

        // tudo muda depois do backup
        Prefs.sp.edit().clear().putBoolean("iniciado", true).commit();
        l.store.renomear(l.store.acharPacote("com.exemplo.camera"), null);
        l.model.itens.removeIf(it -> "com.exemplo.notas".equals(it.pkg));
        l.model.salvar();

        tocar(a.raiz, "Restaurar backup");
        SeletorDeArquivos.responder(a, "emerald-backup.json");
        rodar();
        assertEquals("Backup restaurado", ShadowToast.getTextOfLatestToast());
        assertEquals(5, Prefs.i("colunas"));
        assertEquals(nota, Prefs.s("nota"));
        // Resetting the static values first proves they come from the stored preferences.
        Clima.temperatura = Integer.MIN_VALUE; // o app reaberto lê o clima guardado
        Clima.quando = 0;
        Clima.carregarGuardado();
        assertEquals(1765800000123L, Clima.quando);
        assertEquals(21, Clima.temperatura);
        // Pause and resume rebuild the home screen from the restored model.
        controle.pause().resume();
        rodar();
        assertNotNull("nome acentuado volta", achar(l.dockCaixa, "Câmera do João"));
        assertNotNull("o app volta à tela", achar(l.workspace, "Notas"));
    }

    @Test public void arquivoSemAMarcaDoEmeraldERecusado() throws Exception {
        iniciarSemBoasVindas();
        SettingsActivity a = AjustesTest.abrir("backup");
        try (FileOutputStream o = new FileOutputStream(new File(SeletorDeArquivos.pasta(), "outro.json"))) {
            o.write("{\"ajustes\":{\"colunas\":7}}".getBytes("UTF-8"));
        }
        tocar(a.raiz, "Restaurar backup");
        SeletorDeArquivos.responder(a, "outro.json");
        assertEquals("Não deu certo com este arquivo", ShadowToast.getTextOfLatestToast());
        // colunas stays at 4, so nothing from the refused file was applied.
        assertEquals(4, Prefs.i("colunas"));
    }
}
