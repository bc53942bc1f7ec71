package com.bravenex.emerald;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/** Issue 10: icon packs, glyphs, shapes and styles of the icons. */
public class IconesTest extends Base {

    static final int VERMELHO = 0xFFE53935, AZUL = 0xFF1E88E5, AMARELO = 0xFFFDD835,
            ESCURO = 0xFF212121, LARANJA = 0xFFFB8C00, VERDE = 0xFF2E7D32, ROXO = 0xFF6A1B9A;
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

    static GridView grade(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = grade(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        return null;
    }

    static int corDaCelula(GridView g, int i) {
        Drawable d = ((ImageView) g.getChildAt(i)).getDrawable();
        if (d == null) return 0;
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(b));
        return b.getPixel(4, 4);
    }

    @Test public void iconeDoPacoteEscolhidoAoEditarFicaAposReiniciar() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        achar(l.dockCaixa, "Navegador").performLongClick();
        rodar();
        tocar(topo(), "Editar");
        tocar(topo(), "Trocar ícone");
        tocar(topo(), "Ícones Cristal");
        esperarIcones();
        rodar();
        esperarIcones();
        GridView g = grade(topo());
        // Os do drawable.xml primeiro, depois os do appfilter; o que falta no pacote fica vazio.
        assertEquals(4, g.getAdapter().getCount());
        assertEquals(LARANJA, corDaCelula(g, 0));
        assertEquals(VERMELHO, corDaCelula(g, 1));
        assertEquals(0, corDaCelula(g, 2));
        assertEquals(AZUL, corDaCelula(g, 3));
        g.performItemClick(g.getChildAt(0), 0, 0);
        rodar();
        esperarIcones();
        assertEquals(LARANJA, cor(l.dockCaixa, "Navegador", .5f, .5f));
        // Reinício: o processo volta do zero e lê o que ficou salvo.
        controle.pause().stop().destroy();
        zerar(AppStore.class, "inst");
        zerar(IconProvider.class, "inst");
        IconPack.esquecer();
        Prefs.sp = null;
        l = iniciar();
        esperarIcones();
        assertEquals(LARANJA, cor(l.dockCaixa, "Navegador", .5f, .5f));
    }
}
