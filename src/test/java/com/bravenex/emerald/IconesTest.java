package com.bravenex.emerald;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/** Issue 10: icon packs, glyphs, shapes and styles of the icons. */
public class IconesTest extends Base {

    static final int VERMELHO = 0xFFE53935, AZUL = 0xFF1E88E5, AMARELO = 0xFFFDD835,
            ESCURO = 0xFF212121, VERDE = 0xFF2E7D32, ROXO = 0xFF6A1B9A;
    String pacote;

    @Before public void instalarPacote() throws Exception { pacote = PacoteIcones.instalar(); }

    /** Espera a fila de ícones esvaziar e entrega o que ela postou. */
    static void esperarIcones() throws InterruptedException {
        ThreadPoolExecutor f = (ThreadPoolExecutor) IconProvider.get(RuntimeEnvironment.getApplication()).fila;
        do {
            for (int i = 0; i < 500 && f.getCompletedTaskCount() < f.getTaskCount(); i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (f.getCompletedTaskCount() < f.getTaskCount());
    }

    static int meio(Bitmap b, float fx, float fy) {
        return b.getPixel(Math.round(b.getWidth() * fx), Math.round(b.getHeight() * fy));
    }

    SettingsActivity ajustes(Launcher l) {
        controle.pause();
        l.executar("ajustes_emerald");
        return Robolectric.buildActivity(SettingsActivity.class, aberta()).setup().get();
    }

    static int cor(View raiz, String app, float fx, float fy) {
        return meio(((ItemView) achar(raiz, app)).icone, fx, fy);
    }

    /** Escolhe, nos ajustes de ícones, a opção do "Pacote em uso" e volta ao launcher. */
    void escolherPacote(SettingsActivity s, String opcao) throws Exception {
        controle.pause();
        tocar(s.getWindow().getDecorView(), "Pacote em uso");
        tocar(topo(), opcao);
        controle.resume();
        esperarIcones();
    }

    @Test public void pacoteEscolhidoRedesenhaTelaDockGavetaEPastas() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        l.adicionarNaTela(l.store.acharPacote("com.exemplo.telefone"));
        HomeModel.Item pasta = l.model.novo("pasta");
        pasta.x = 1; pasta.y = 2;
        l.model.item(pasta);
        String[] dentro = {"mensagens", "galeria"};
        for (int i = 0; i < 2; i++) {
            HomeModel.Item it = l.model.novo("app");
            it.chave = l.store.acharPacote("com.exemplo." + dentro[i]).chave();
            it.onde = "pasta:" + pasta.id;
            it.ordem = i;
            l.model.item(it);
        }
        SettingsActivity s = ajustes(l);
        tocar(s.getWindow().getDecorView(), "Ícones");
        escolherPacote(s, "Ícones Cristal");
        // Com desenho próprio no pacote: o desenho inteiro.
        assertEquals(VERMELHO, cor(l.dockCaixa, "Telefone", .5f, .5f));
        assertEquals(AZUL, cor(l.dockCaixa, "Mensagens", .5f, .5f));
        assertEquals(VERMELHO, cor(l.workspace, "Telefone", .5f, .5f));
        ItemView p = (ItemView) achar(l.workspace, "Pasta");
        assertEquals(AZUL, meio(p.minis.get(0), .5f, .5f));
        // Câmera (desenho que falta) e Galeria: fundo, frente a 70% cortada à esquerda pela máscara, faixa por cima.
        for (Bitmap b : new Bitmap[]{((ItemView) achar(l.dockCaixa, "Câmera")).icone, p.minis.get(1)}) {
            assertEquals(AMARELO, meio(b, .05f, .05f));
            assertEquals(AMARELO, meio(b, .4f, .5f));
            assertNotEquals(AMARELO, meio(b, .6f, .5f));
            assertEquals(ESCURO, meio(b, .5f, .95f));
        }
        assertEquals(ROXO, cor(l.dockCaixa, "Câmera", .6f, .5f));
        l.abrirGaveta(null);
        esperarIcones();
        assertEquals(VERMELHO, cor(l.gaveta.raiz, "Telefone", .5f, .5f));
        l.gaveta.fechar();
        // Nenhum: de volta ao ícone do app, na placa clara.
        escolherPacote(s, "Nenhum (ícones do sistema)");
        assertEquals(VERDE, cor(l.dockCaixa, "Telefone", .5f, .5f));
        assertEquals(0xFFF4F7F5, cor(l.dockCaixa, "Telefone", .2f, .2f));
    }
}
